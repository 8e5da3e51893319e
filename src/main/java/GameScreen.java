import java.util.Vector;

public final class GameScreen extends BaseCanvas implements Runnable {
	static int initialOffset = -10;
	static final String[] tabNames = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
	static Menu mainMenu;
	static Menu statusMenu;
	static Menu itemMenu;
	static Menu helpMenu;
	static Menu itemMenu2;
	static Menu skillMenu;
	static Menu taskMenu;
	static Menu systemMenu;
	static Menu listMenu;
	static Menu bagPanel;
	static Menu confirmMenu;
	static Menu chatPanel;
	static Menu bagPanel2;
	static Panel fontSmall;
	static Panel battleScreen;
	static Panel dialogPanel;
	static Panel bottomPanel;
	static Vector sprites = new Vector();
	static Vector eventQueue = new Vector();
	static Vector shopItems = new Vector();
	static String[] itemNames = new String[itemCount];
	static byte menuState;
	static byte menuState2;
	static Fighter[] actors = new Fighter[3];
	static Item[] equipSlots = new Item[10];
	static boolean loading;
	static int soundVolume = 100;
	static MidiPlayer music;
	static int hoverIndex = -1;
	static int dialogDelay;
	static boolean inputLocked = false;
	int cursorFrame;
	static byte mapState;
	static byte hitState;
	static byte attackState;
	static byte moveState;
	static int tickCounter;
	static boolean dragging;
	static boolean soundOn;
	static int gold;
	static int[] hpValues;
	static int[] atkValues;
	int selectedIndex;
	static int lastEvent = -1;
	String currentSaveName = "";
	static int[] buyCounts = new int[10];
	int animFrame;
	static int cornerFrames;
	boolean inited;
	SpeechBubble inputBox;
	int maxDelay = 2000;
	byte slideDirection;
	int slideStep;
	boolean sliding;
	static int scrollX;
	static int scrollY;
	static boolean flagEnabled;
	boolean itemOpen;
	static boolean touchedEvent;
	static Sprite bgSprite;
	Menu effectPanel;
	Panel infoScreen;
	Menu menuA;
	Menu menuB;
	static Vector itemList = new Vector();
	Menu activeMenu;
	static Panel activeSprite;
	static int gridCols;
	boolean blockFlag;
	Vector dialogLines2 = new Vector();
	boolean bannerClosed;

	private void handleKey(int key) {
		switch (menuState) {
			case -1:
				adjustVolume(key);
				// Volume keys act in every case. Only keys 5, 6, 7 and 53 go on to start the
				// title, and 5/53 leave loading as it was.
				if (key != 7 && key != 6 && key != 5 && key != 53)
					return;
				// swapKeys swaps which of keys 6 and 7 sets loading.
				if (BaseCanvas.swapKeys) {
					switch (key) {
						case 6:
							loading = false;
							break;
						case 7:
							loading = true;
							break;
					}
				} else {
					switch (key) {
						case 6:
							loading = true;
							break;
						case 7:
							loading = false;
							break;
					}
				}
				startTitle();
				return;
			case 1:
				if (mainMenu != null && inited) {
					if (key == 3 || key == 4)
						return;
					if (!mainMenu.processKey(key)) {
						if (!inited)
							inited = !inited;
						return;
					}
				}
				inited = true;
				return;
			case 2: // '\002'
				if (inputLocked)
					return;
				if (eventQueue.size() > 0)
					return;
				handleMenuKey(key);
				break;
			case 3: // '\003'
				if (statusMenu == null)
					break;
				switch (key) {
					case 2:
					case 3:
					case 4:
					case 7:
					case 52:
					case 54:
					case 56:
						// Keys 2 and 56 reach the status menu as key 5.
						if (key == 2 || key == 56)
							key = 5;
						if (!statusMenu.processKey(key)) {
							// Closing the status menu drops every panel opened from it and returns
							// to state 2.
							itemMenu = null;
							dialogPanel = null;
							bottomPanel = null;
							skillMenu = null;
							statusMenu = null;
							confirmMenu = null;
							inputBox = null;
							menuState = 2;
						}
						break;

					default:
						break;
				}
				return;
			case 4: // '\004'
				if (itemMenu != null && itemMenu.cursor == 0) {
					switch (key) {
						case 1:
						case 50:
							menuState = itemMenu.returnState;
							itemMenu = null;
							return;

						default:
							break;
					}
				}
				if (!itemMenu.processKey(key)) {
					menuState = itemMenu.returnState;
					itemMenu = null;
					return;
				}
				break;
			default:
				break;
			case 6: // '\006'
				if (fontSmall != null) {
					// The panel stays open only while it accepts the key and the key is not a
					// confirm key.
					if (fontSmall.acceptKey(key) && !isConfirmKey(key))
						break;
					menuState = fontSmall.returnState;
					fontSmall = null;
					return;
				}
				break;
			case 7: // '\007'
				switch (key) {
					case 5:
					case 53:
						loading = !loading;
						if (loading) {
							// An empty save name falls back to "/b1.mid".
							if (currentSaveName.equals("")) {
								loadSave("/b1.mid");
							} else {
								loadSave(currentSaveName);
							}
						} else {
							music.toggle();
						}
						return;
					case 7:
						menuState = menuState2;
						break;
				}
				return;
			case 8:
				if (taskMenu != null) {
					if (taskMenu.cursor == 0 && (key == 1 || key == 50)) {
						menuState = taskMenu.returnState;
						taskMenu = null;
						Item.popup = null;
						return;
					}
					if (!taskMenu.processKey(key)) {
						menuState = taskMenu.returnState;
						taskMenu = null;
						Item.popup = null;
						return;
					}
				}
				if (taskMenu != null) {
					// Empty equipment slots show no popup.
					Item item = equipSlots[taskMenu.cursor];
					if (item != null) {
						item.select(130);
						Item.popup.show(true, 130, 100);
					}
					return;
				}
				break;
			case 9: // '\t'
				if (bgSprite != null) {
					handleBgKey(key);
					return;
				}
				break;
			case 12: // '\f'
				if (bottomPanel != null) {
					switch (key) {
						case 1:
						case 3:
						case 50:
						case 52:
							// Selection is 1-based and wraps over 1..Rng.table.count. Up keys 1/50
							// on entry 1 close the panel instead of wrapping; keys 3/52 wrap to
							// the last entry.
							if (key != 1 && key != 50 || selectedIndex != 1) {
								selectedIndex--;
								if (selectedIndex < 1)
									selectedIndex = Rng.table.count;
								break;
							}
							bottomPanel = null;
							menuState = menuState2;
							return;
						case 2:
						case 4:
						case 54:
						case 56:
							selectedIndex++;
							if (selectedIndex > Rng.table.count)
								selectedIndex = 1;
							break;
						case 5:
						case 6:
						case 53:
							openUpgradeMenu();
							break;
						case 7:
							bottomPanel = null;
							menuState = menuState2;
							return;
						default:
							break;
					}

					String s = Rng.table.text(0, selectedIndex - 1);
					String s2 = Rng.table.text(1, selectedIndex - 1);
					if (inputBox != null) {
						// Builds the label from the entry's column 0 text in braces, then its
						// atkValues level, then its column 1 text. The label is placed at height
						// 130 - lineSpacing.
						String s1 = (new StringBuffer())
								.append("{1")
								.append(atkValues[selectedIndex - 1])
								.append("\u7ea7}|")
								.toString();
						s = (new StringBuffer()).append("{").append(s)
								.append("}").toString();
						inputBox.say((new StringBuffer()).append(s).append(s1)
								.append(s2).toString(), 130 - lineSpacing);
					}
					return;
				}
				break;
			case 13: // '\r'
				if (skillMenu != null) {
					switch (key) {
						case 1:
						case 50:
							// Up from the first page (cursor < 6) closes the menu; otherwise it
							// jumps back 6, floored at 0.
							if (skillMenu.cursor < 6) {
								menuState = skillMenu.returnState;
								skillMenu = null;
							} else {
								int s = skillMenu.cursor - 6;
								if (s <= 0)
									s = 0;
								skillMenu.scrollTo(s);
							}
							break;
						case 2:
						case 56:
							// Pages hold 6 entries. Down jumps 6 if a full jump still fits, e.g.
							// cursor 3 of 14 goes to 9. From cursor 9 it would reach 15, so the
							// equipment list opens instead.
							if (skillMenu.cursor + 6 < skillMenu.count) {
								int s = skillMenu.cursor + 6;
								if (s >= skillMenu.count)
									s = skillMenu.count - 1;
								skillMenu.scrollTo(s);
								break;
							}
							openItemMenu();
							return;
						default:
							if (!skillMenu.processKey(key)) {
								menuState = skillMenu.returnState;
								skillMenu = null;
							}
							break;
					}
					if (skillMenu != null) {
						Item item2 = (Item) shopItems.elementAt(skillMenu.cursor);
						item2.select(130);
						Item.popup.show(true, 130, 100);
					}
					return;
				}
				break;
			case 14: // '\016'
				if (systemMenu != null && !systemMenu.processKey(key)) {
					menuState = systemMenu.returnState;
					systemMenu = null;
					return;
				}
				break;
			case 15: // '\017'
				if (key == 7) {
					bannerClosed = true;
					return;
				}
				break;
			case 16: // '\020'
				if (helpMenu != null && !helpMenu.processKey(key)) {
					menuState = helpMenu.returnState;
					helpMenu = null;
					return;
				}
				break;
			case 17: // '\021'
				if (battleScreen != null) {
					if (battleScreen.acceptKey(key) && !isConfirmKey(key))
						break;
					menuState = battleScreen.returnState;
					battleScreen = null;
					return;
				}
				break;
			case 18: // '\022'
				if (listMenu != null) {
					switch (key) {
						case 1:
						case 50:
							if (!(listMenu.cursor < 6)) {
								int s = listMenu.cursor - 6;
								if (s <= 0)
									s = 0;
								listMenu.scrollTo(s);
							}
							break;
						case 2:
						case 56:
							// Down only scrolls while the cursor is before the last partial page:
							// count 14 gives 14 - 14 % 6 = 12, so cursors 12 and 13 stay put. When
							// count is a multiple of 6, the target is clamped to count - 1.
							if (!(listMenu.cursor >= listMenu.count - listMenu.count
									% 6)) {
								int s = listMenu.cursor + 6;
								if (s >= listMenu.count)
									s = listMenu.count - 1;
								listMenu.scrollTo(s);
							}
							break;
						default:
							if (!listMenu.processKey(key)) {
								menuState = listMenu.returnState;
								listMenu = null;
							}
							break;
					}
				}
				if (listMenu != null) {
					Item item1 = (Item) itemList
							.elementAt(listMenu.cursor);
					item1.place(100, 0);

					Item.popup.show(true, 100, 62);
					return;
				}
				break;
			case 19: // '\023'
				if (bagPanel != null && !bagPanel.processKey(key)) {
					menuState = bagPanel.returnState;
					bagPanel = null;
					return;
				}
				break;
			case 20: // '\024'
				if (menuB != null && !menuB.processKey(key)) {
					menuState = menuB.returnState;
					menuB = null;
					return;
				}
				break;
			case 21: // '\025'
				if (menuA != null && !menuA.processKey(key)) {
					menuState = menuA.returnState;
					menuA = null;
					return;
				}
				break;
			case 35: // '#'
				if (activeMenu != null && !activeMenu.processKey(key)) {
					menuState = activeMenu.returnState;
					activeMenu = null;
					return;
				}
				break;
			case 36: // '$'
				if (bagPanel2 != null && !bagPanel2.processKey(key)) {
					menuState = bagPanel2.returnState;
					bagPanel2 = null;
					return;
				}
				break;
			case 22: // '\026'
				if (activeSprite != null && !activeSprite.acceptKey(key)) {
					menuState = activeSprite.returnState;
					activeSprite = null;
				}
				if (key == 6) {
					String s3 = "01", s4 = "01", s5 = "01";
					switch (gridCols) {
						case 1:
							s3 = "01";
							s4 = "01";
							s5 = "01";
							// Package 1 is refused if buyCounts[0] already records it; a success
							// sets it to 1 and saves settings.
							if (buyCounts[0] == 1) {
								addTextPanel("关卡已激活", 20);
								return;
							}
							break;
						case 2:
							s3 = "02";
							s4 = "06";
							s5 = "02";
							break;
						case 3:
							s3 = "03";
							s4 = "05";
							s5 = "03";
							// Package 3 is refused once size + 5 would pass maxDelay (2000 by
							// default).
							if (actors != null && actors[0] != null && actors[0].size + 5 > maxDelay) {
								addTextPanel("等级已满", 20);
								return;
							}
							break;
					}
					boolean flag = false;
					if (flag = DeviceInfo.check(s3, s4, s5)) {
						switch (gridCols) {
							case 1:
								buyCounts[0] = 1;
								addTextPanel("发送成功!", 20);
								addTextPanel("关卡激活成功", 20 * 2);
								saveSettings();
								break;
							case 2:
								addTextPanel("获得金钱5万", 40);
								addMoney(50000);
								break;
							case 3:
								if (actors != null && actors[0] != null) {
									actors[0].attack += 2000;
									actors[0].range += 2000;
									levelUp(actors[0], 5);
								}
								addTextPanel("等级已提升", 20 * 2);
								break;
							default:
								break;
						}
						addTextPanel("购买成功,请及时保存!", 20);
					} else {
						addTextPanel("发送失败!", 20);
					}
					// Success or failure, the panel closes and the previous state comes back.
					menuState = activeSprite.returnState;
					activeSprite = null;
					return;
				}
				break;
			case 29: // '\035'
				// Goes to the state held in initialOffset (-10 unless changed elsewhere).
				menuState = (byte) initialOffset;
				if (music != null) {
					music.stop();
					return;
				}
				break;

			case 30: // '\036'
				if (!itemMenu2.processKey(key)) {
					menuState = itemMenu2.returnState;
					itemMenu2 = null;
					return;
				}
				break;
			case 31: // '\037'
				if (dialogPanel != null) {
					if (dialogPanel.acceptKey(key) && !isConfirmKey(key)) {
						break;
					}
					dialogPanel = null;
					return;
				}
				if ((key == 1 || key == 50) && confirmMenu.cursor == 0) {
					menuState = confirmMenu.returnState;
					confirmMenu = null;
					return;
				}
				if (!confirmMenu.processKey(key)) {
					menuState = confirmMenu.returnState;
					confirmMenu = null;
					return;
				}
				break;
			case 32: // ' '
				// The chat panel never changes menuState here.
				if (!chatPanel.processKey(key)) {
					return;
				}
				break;
			case 33: // '!'
				if (infoScreen != null && !infoScreen.acceptKey(key)) {
					menuState = infoScreen.returnState;
					infoScreen = null;
					return;
				}
				break;
			case 34: // '"'
				if (effectPanel != null && !effectPanel.processKey(key)) {
					menuState = effectPanel.returnState;
					effectPanel = null;
					return;
				}
				break;
		}
	}
	private void handleMenuKey(int key) {
		switch (key) {
			case 5:
			case 53:
				if (chatPanel != null || dialogLines2.size() > 0
						|| blockFlag || inputLocked
						|| InputQueue.queue.size() > 0 || flagEnabled)
					return;
				if (touchedEvent)
					return;
				if (hoverIndex >= 0) {
					Fighter p1 = (Fighter) sprites.elementAt(hoverIndex);
					// Only kind 3 with a script name other than "" or "-" runs "/<name>.ms", and
					// only while no event is queued. Kind 4 opens as a chest.
					if (p1.kind == 3
							&& p1.scriptName != null
							&& !p1.scriptName.equals("")
							&& !p1.scriptName.equals("-")) {
						String s = (new StringBuffer()).append("/")
								.append(p1.scriptName).append(".ms").toString();
						if (eventQueue.size() == 0) {
							loadScript(s);
						}
					}
					if (p1.kind == 4)
						openChest(p1);
					return;
				}
				if (!actors[0].canMove())
					return;
				if (actors[0].state == 8) {
					// In state 8, key 5 moves to step 1 only once timer passes 3.
					if (actors[0].step == 0 && actors[0].timer > 3) {
						actors[0].step++;
						actors[0].timer = 0;
						actors[0].delay = 0;
						return;
					}
					break;
				} else {
					cjgj(0);
					return;
				}
			case 6:
				showGameMenu();
				return;
			case 7:
				createServiceMenu();
				return;
			case 35:
				itemOpen = !itemOpen;
				return;
			case 42:
				return;
			case 48:
				// Needs gold >= 100, no event pending (lastEvent == -1) and the lead actor in
				// state 7, 0 or 1. The warning shows only when gold alone is the reason.
				if (gold < 100 || lastEvent != -1
						|| actors[0].state != 7
						&& actors[0].state != 0
						&& actors[0].state != 1) {
					if (gold < 100 && (actors[0].state == 7
							|| actors[0].state == 0
							|| actors[0].state == 1))
						MessageBox.show("怒气不足",0xff0000);
					break;
				}
				cornerFrames = 5;
				// Uses gold before the 100 is taken: gold 350 gives dialogDelay 2 and leaves 250.
				dialogDelay = gold / 100 - 1;
				gold -= 100;
				lastEvent = 1;
				setRunning(true);

				return;
			case 49:
				cjgj(1);
				return;
			case 51:
				cjgj(2);
				return;
			case 55:
				cjgj(3);
				return;
			case 57:
				cjgj(4);
				return;
			default:
				break;
		}
	}

	private static void openItemMenu() {
        // Empty slots leave null names, so menu rows line up with equipSlots indices.
        String[] names = new String[equipSlots.length];
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] != null) {
                names[i] = equipSlots[i].name;
            }
        }
        taskMenu = new Menu(-1, -1, null, names, 0);
        // Saves the current state first so closing returns to it.
        taskMenu.returnState = menuState;
        menuState = 8;
        Item.popup = null;
    }
	private void cjgj(int skillIndex) {
		if (!actors[0].canMove()) {
			return;
		}
		// Skills 1-4 are refused while their hpValues entry (index skillIndex - 1) is above zero.
		// Skill 0 skips that check.
		if (actors[0] == null || skillIndex != 0 && hpValues[skillIndex - 1] > 0 || actors[0].dead || actors[0].busy != 0 || actors[0].state == 2 || actors[0].state == 8 || actors[0].state == 16) {
			
			return;
		}
		cursorFrame = skillIndex;
		// Repeated basic attacks in state 7 step the combo mapState 0 -> 1 -> 2 -> 3. Each step
		// needs timer >= 3 and resets it; the last step sets delay 10 and attackState 0.
		if (actors[0].state == 7 && cursorFrame == 0) {
			int clipDelay = actors[0].timer;
			hitState = 0;
			switch (mapState) {
			case 0:
				if (clipDelay >= 3) {
					actors[0].timer = 0;
					mapState = 1;
					attackState = 1;
					actors[0].delay = 0;
					return;
				}
				break;

			case 1:
				if (clipDelay >= 3) {
					actors[0].timer = 0;
					mapState = 2;
					attackState = 2;
					actors[0].delay = 0;
					return;
				}
				break;

			case 2:
				if (clipDelay >= 3) {
					actors[0].timer = 0;
					mapState = 3;
					attackState = 0;
					actors[0].delay = 10;
				}
				break;
			}
			return;
		}
		if (actors[0].state == 9) {
			return;
		}
		if (actors[0].state == 10) {
			return;
		}
		if (actors[0].state == 11) {
			return;
		}
		if (actors[0].state == 19) {
			return;
		}
		if (cursorFrame >= 1 && cursorFrame <= 4) {
			// 检查魔法是否足够
			if (actors[0].armor < actors[0].maxArmor * 25 / 100) {
				recharge(1);
			}
			int[] costs = { 2, 3, 4, 7 };
			// Cost uses row costs[i] of Rng.table: column 5 plus column 10 times the row number.
			// Example: for skill 2 the row is 3, so a column 5 of 10 and a column 10 of 4 give 10
			// + 4*3 = 22.
			int base = Rng.table.value(costs[cursorFrame - 1], 5);
			int cost = base
					+ Rng.table.value(costs[cursorFrame - 1], 10)
					* costs[cursorFrame - 1];
			// After a shortfall this always returns without casting, even when recharge(1) brings
			// armor up to the cost; only the message depends on the recheck.
			if (actors[0].armor < cost) {
				recharge(1);
				if (actors[0].armor < cost) {
					MessageBox.show("魔法不足", 0xff0000);
				}
				return;
			}

			actors[0].armor -= cost;
			if (actors[0].armor <= 0) {
				actors[0].armor = 0;
			}

			
		}
		// With soundOn set, the basic attack enters state 8 instead of starting the state 7 combo.
		switch (cursorFrame) {
		case 0:
			if (soundOn) {
				actors[0].state = 8;
				actors[0].delay = 13;
			} else {
				actors[0].state = 7;
				actors[0].delay = 6;
				mapState = 0;
				hitState = 0;
				attackState = 1;
			}
			actors[0].timer = 0;
			
			break;
		case 1:
			
			actors[0].state = 9;
			actors[0].timer = 0;
			moveState = 0;
			tickCounter = 0;
			dragging = false;

			// facing 0 slides with direction 2 and step -20; any other facing uses direction 3 and
			// step +20.
			if (actors[0].facing == 0) {
				slideDirection = 2;
				slideStep = -20;
			} else {
				slideDirection = 3;
				slideStep = 20;
			}
			sliding = true;

			break;
		case 2:
			
			actors[0].state = 10;
			actors[0].timer = 0;
			// Hit records from an earlier use are cleared before state 10 starts again.
			actors[0].hitRecords.removeAllElements();
			actors[0].delay = 18;
			break;
		case 3:
			
			actors[0].state = 11;
			actors[0].timer = 0;
			actors[0].delay = 20;
			break;
		case 4:
			
			actors[0].state = 19;
			actors[0].timer = 0;
			break;
		}
		return;
	}

	

	private static void adjustVolume(int key) {
		switch (key) {
		case 3:
		case 52:
			// Steps of 10, kept within 0..100.
			soundVolume -= 10;
			break;

		case 4:
		case 54:
			soundVolume += 10;
			break;
		}
		if (soundVolume < 0) {
			soundVolume = 0;
		}
		if (soundVolume > 100) {
			soundVolume = 100;
		}
	}

	private static int max(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

	private static int min(int a, int b) {
		if (a > b) {
			return b;
		}
		return a;
	}

	/**
	 * 计算两个矩形重叠区域的中心位置
	 * 
	 * @param hitbox1
	 *            矩形1
	 * @param hitbox2
	 *            矩形2
	 * @return 重叠区域中心点
	 */
	private static HitResult overlapCenter(Hitbox hitbox1, Hitbox hitbox2) {
		// 计算重叠区域边界
		int overlapLeft = max(hitbox1.x, hitbox2.x);
		int overlapTop = max(hitbox1.y, hitbox2.y);
		int overlapRight = min(hitbox1.x + hitbox1.width, hitbox2.x + hitbox2.width);
		int overlapBottom = min(hitbox1.y + hitbox1.height, hitbox2.y + hitbox2.height);
		// Adds the absolute scroll offsets to the midpoint of the intersection. Example:
		// (0,0,10,10) and (5,5,10,10) overlap from 5 to 10, giving (7,7) before scroll. Disjoint
		// boxes are not rejected and give a point between them.
		int centerX = (overlapRight - overlapLeft) / 2 + overlapLeft + Math.abs(scrollX);
		int centerY = (overlapBottom - overlapTop) / 2 + overlapTop + Math.abs(scrollY);
		return new HitResult(centerX, centerY);
	}

	public static HitResult overlapCenter(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return overlapCenter(new Hitbox(x1, y1, w1, h1), new Hitbox(x2, y2, w2, h2));
	}

}
