import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable {

	static int initialOffset = -10;
	static final String[] tabNames = { "状态", "物品", "技能", "任务", "系统" };
	static final String[] menuLabels = { "返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单" };
	static Layer bgLayer;
	static Layer mapLayer;
	static Layer fgLayer;
	static Layer uiLayer;
	static Layer menuLayer;
	static Surface iconSurface;
	static Surface headSurface;
	static Surface frameSurface;

	static Vector sprites = new Vector();
	static byte menuState;
	static byte menuState2;
	static Fighter[] actors = new Fighter[3];
	static boolean sceneReady;
	static String lastMessage;
	static MidiPlayer music;
	static int kills;
	int bonusCounter;
	static int[] buyCounts = new int[10];
	static int columnX;
	static char[] braceChars = { '{', '}', '#' };
	static boolean flagEnabled;
	int currentEventId;
	static Vector cache = new Vector();
	String[] choiceTexts;

	boolean blockFlag;
	int flashTimer;

	public String playerText;
	public int playerNumber;
	Vector dialogLines2 = new Vector();
	String lastTag;

	public String bannerText;
	boolean bannerOpening;
	boolean bannerClosed;
	int bannerHeight = 0;
	int bannerScroll = 0;
	public boolean publicFlag;

	private static void addTextPanel(String text, int limit) {
		EventTask le = new EventTask();
		le.limit = limit;
		le.text = text;
		le.type = 2;
		le.offset = 0;
		// A limit of 0 falls back to 40.
		if (limit == 0) {
			le.limit = 40;
		}
		le.lines = splitLines(le.text, BaseCanvas.screenWidth - BaseCanvas.cell * 3);
		for (int i = 0; i < le.lines.length; i++) {
			int w;
			if ((w = measureText(le.lines[i])) > le.maxWidth) {
				le.maxWidth = w;
			}
		}
		columnX = 1;
		EventTask.tasks.addElement(le);
	}

	private static void setBoxState(int flagIndex) {
		if (getFlag(flagIndex) == 0) {
			GameScreen.setVariableValue("box", 0);
			return;
		}
		GameScreen.setVariableValue("box", 1);
	}

	private void startTransition(int duration) {
		blockFlag = true;
		flashTimer = duration;
		columnX = 1;
	}

	private static void spawnEntity(int id, int flag, int x, int y, String running, int wait) {
		Fighter lm;
		(lm = new Fighter(id)).spawnX = x;
		lm.spawnY = y;
		lm.posX = lm.spawnX;
		lm.posY = lm.spawnY;
		lm.phase = 0;
		lm.extra = flag;
		lm.name = running;
		lm.targetId = wait;
		if (getFlag(flag) == 0) {
			lm.phase = 1;
		}
	}

	private void spawnEntityAt(int type, int x, int y, int phase, int knockX, int knockY, int direction, Fighter spawnerLm) {
		if (Fighter.dataTable.getInt(type, 1) == 1) {
			for (int i = 0; i < cache.size(); i++) {
				String[] data;
				// A tracked type is not spawned again, and kills is not raised, once the current
				// event's entry is marked "1".
				if ((data = (String[]) cache.elementAt(i)) != null && this.currentEventId == parseInt(data[1]) && this.choiceTexts[i].equals("1")) {
					return;
				}
			}
			kills += 1;
		}
		Fighter entity = new Fighter(type);
		entity.homeX = entity.posX = entity.spawnX = x;
		entity.homeY = entity.posY = entity.spawnY = y;
		entity.knockX = knockX;
		entity.knockY = knockY;
		entity.lifeTimer = direction;
		entity.phase = (byte) phase;
		if (spawnerLm != null) {
			entity.attack = spawnerLm.attack;
			entity.range = spawnerLm.range;
		}
		addObject(entity);
	}

	private void spawnDrop(int type, int x, int y, int direction) {
		if (Fighter.dataTable.getInt(type, 1) == 1) {
			for (int i = 0; i < cache.size(); i++) {
				String[] data;
				if ((data = (String[]) cache.elementAt(i)) != null && this.currentEventId == parseInt(data[1])) {
					if (choiceTexts != null) {
						if (choiceTexts[i].equals("1")) {
							return;
						}
					}
				}
			}
			kills += 1;
		}
		Fighter lm = new Fighter(type);
		lm.homeX = lm.posX = lm.spawnX = x;
		lm.homeY = lm.posY = lm.spawnY = y;
		lm.phase = (byte) direction;
		addObject(lm);
	}

	private static void createSpriteEntry(String path, int hp, int sX, int sprite, String posDesc, String nameText, int facing) {
		Fighter entity = new Fighter();
		entity.homeX = entity.posX = entity.spawnX = hp;
		entity.homeY = entity.posY = entity.spawnY = sX;
		entity.phase = (byte) sprite;
		// An entry with no name text gets kind 2, and one with text gets kind 3.
		if (nameText == null || nameText.length() <= 0) {
			entity.kind = 2;
		}
		else {
			entity.kind = 3;
		}
		entity.typeId = 9999;
		entity.width = facing;
		entity.label = path;
		entity.text = nameText;
		String[] imgParts;
		// Only the first '|' field of posDesc names the files: "npc|..." loads "/npc.png" and
		// "/npc.act".
		entity.imagePath = "/" + (imgParts = splitText(posDesc, 9999, '|'))[0] + ".png";
		entity.actPath = "/" + imgParts[0] + ".act";
		entity.loadSprites(entity.imagePath, entity.actPath, 0);
		addObject(entity);
	}

	private static void spawnRandomEntities(int persist, String monsterList) {
		String[] typeNames = splitText(monsterList, 100, '+');
		for (int i = 0; i < persist; i++) {
			int spawnRx = 15;
			int spawnRy = BaseCanvas.screenHeight / 2 - 20;
			// Positions are chosen relative to the player's screen origin (posX - spawnX) and kept
			// spawnRx pixels in from the sides.
			int x = actors[0].posX - actors[0].spawnX + randomRange(spawnRx, BaseCanvas.screenWidth - spawnRx * 2);
			int y = actors[0].posY - ((Sprite) actors[0]).baseY + randomRange(spawnRy, BaseCanvas.screenHeight);
			// pick new random positions until a free spot is found
			while (isOccupied(x, y)) {
				x = actors[0].posX - actors[0].spawnX + randomRange(spawnRx, BaseCanvas.screenWidth - spawnRx * 2);
				y = actors[0].posY - ((Sprite) actors[0]).baseY + randomRange(spawnRy, BaseCanvas.screenHeight);
			}
			int type = parseInt(typeNames[randomRange(0, typeNames.length)]);
			Fighter entity;
			(entity = new Fighter(type)).homeX = entity.posX = entity.spawnX = x;
			entity.homeY = entity.posY = entity.spawnY = y;
			if (entity.kind == 1) {
				kills += 1;
			}
			addObject(entity);
		}
	}

	private void showText(String content) {
		this.playerText = GameScreen.replaceChar(content, '\\', '\n');
		this.playerNumber = 0;
		columnX = 1;
		// This keeps the state to return to when showText is called again while text is already
		// showing, so 25 never overwrites it.
		if (menuState2 != 25) {
			menuState2 = menuState;
		}
		menuState = 25;
	}

	private void addDialogLine(String param) {
		DialogLine lq = new DialogLine(replaceCharWith(param, '+', "|"));
		dialogLines2.addElement(lq);
		lastTag = null;
		columnX = 1;
	}

	private void addDialogEntry(int someId, String param, int yPos, int xPos) {
		// The tag comes from row 0 of the data table and is cleared after each entry, so every
		// entry looks it up again. With no tag, the entry becomes a plain line.
		if (lastTag == null) {
			lastTag = Fighter.dataTable.getString(0, someId);
		}
		String value = replaceCharWith(param, '+', "|");
		DialogLine lq = null;
		lq = lastTag == null ? new DialogLine(value) : new DialogLine(lastTag, value, xPos, yPos);
		dialogLines2.addElement(lq);
		lastTag = null;
		columnX = 1;
	}

	private void drawDialog(Graphics graphics) {
		if (dialogLines2 == null || dialogLines2.size() == 0) {
			return;
		}
		DialogLine dialog = null;
		// Only the first queued line is drawn. Fighter bubble timers from sprite index 3 on are
		// reset every frame while a line is showing.
		dialog = (DialogLine) dialogLines2.elementAt(0);
		if (dialog != null) {
			dialog.draw(graphics);
			for (int i = 3; i < sprites.size(); i++) {
				Sprite d;
				if ((d = (Sprite) sprites.elementAt(i)).type == 0) {
					Fighter displayedLayer = (Fighter) d;
					displayedLayer.bubbleTimer = 0;
				}
			}
		}
	}

	public static int parseInt(String str) {
		if (str == null || str.equals("")) {
			return 0;
		}
		try {
			return Integer.valueOf(str).intValue();
		}
		catch (Exception e) {
			// Text that is not a number gives this fixed value instead of throwing. Null or empty
			// text gives 0.
			return 9898998;
		}
	}

	public static int absValue(int value) {
		return Math.abs(value);
	}

	private static String[] splitLines(String text, int x) {
		return splitText(text, x, '\n');
	}

	// splits on sep, '\n' and '|', and wraps lines wider than xLimit pixels
	public static String[] splitText(String text, int xLimit, char sep) {
		if (xLimit == -1) {
			xLimit = 9999;
		}
		if (xLimit == 0) {
			xLimit = BaseCanvas.screenWidth - BaseCanvas.cell;
		}
		int lastIndex = 0;
		int lim = 0;
		int nextPos = 0;
		Vector split = new Vector();
		// Adding sep at the end flushes the last token, so the vector always holds at least one
		// element when the empty-tail check below runs.
		String workLine = text + sep;
		for (int index = 0; index < workLine.length(); index++) {
			if (nextPos >= xLimit || workLine.charAt(index) == sep || workLine.charAt(index) == '\n' || workLine.charAt(index) == '|') {
				{
					split.addElement(new String(workLine.substring(lastIndex, index)));
				}
				lastIndex = index;
				// Only sep is dropped. A '\n' or '|' that is not sep stays as the first character
				// of the next token, and so does the character where a width break happens.
				if (workLine.charAt(index) == sep) {
					lastIndex += 1;
				}
				nextPos = 0;
			}
			if (workLine.charAt(index) != sep && workLine.charAt(index) != '\n' && workLine.charAt(index) != '|' && workLine.charAt(index) != braceChars[0] && workLine.charAt(index) != braceChars[1] && workLine.charAt(index) != braceChars[2]) {
				nextPos += BaseCanvas.font.charWidth(workLine.charAt(index));
			}
		}
		String lastToken;
		// A trailing separator leaves an empty last token, which is removed: "ab," with sep ','
		// gives {"ab"}, not {"ab", ""}.
		if ((lastToken = (String) split.elementAt(split.size() - 1)).equals("") || lastToken.length() == 0) {
			split.removeElementAt(split.size() - 1);
		}
		String[] r = new String[split.size()];
		for (int j = 0; j < split.size(); j++) {
			r[j] = (String) split.elementAt(j);
		}
		split.removeAllElements();
		return r;
	}

	public static int randomRange(int min, int max) {
		// The result lies in min..max-1, so randomRange(3, 6) gives 3, 4 or 5. When max is 0 or
		// equals min it returns 0, not min.
		if (max == 0 || max - min == 0) {
			return 0;
		}
		return Math.abs(BaseCanvas.random.nextInt() % (max - min)) + min;
	}

	public static int measureText(String text) {
		if (text == null) {
			return 0;
		}
		return BaseCanvas.font.stringWidth(text);
	}

	private void startSkipBanner() {
		bannerClosed = false;
		bannerScroll = 0;
		bannerHeight = 0;
		bannerOpening = true;
		columnX = 1;
		menuState2 = menuState;
		menuState = 15;
	}

	private void drawSkipBanner(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (publicFlag) {
			menuState = menuState2;
			columnX = 0;
		}
		String[] lines = splitLines(bannerText, BaseCanvas.screenWidth - BaseCanvas.cell * 3);
		if (bannerOpening) {
			// Text scrolls up 2 pixels per frame while the banner grows 3 per frame. Once it
			// passes two line heights, the height is held there.
			bannerScroll += 2;
			if (bannerClosed) {
				bannerHeight -= 3;
				// After shrinking below 0, publicFlag is set, so the next frame restores the saved
				// state.
				if (bannerHeight < 0) {
					publicFlag = true;
					bannerOpening = false;
				}
			} else {
				bannerHeight += 3;
			}
			int bannerY = (BaseCanvas.screenHeight >> 1) - bannerHeight - 20;
			g.setColor(16777215);
			g.fillRect(-1, bannerY, BaseCanvas.screenWidth + 2, bannerHeight * 3);
			g.setClip(0, bannerY + 3, BaseCanvas.screenWidth, bannerHeight * 3 - 5);
			if (bannerHeight > BaseCanvas.lineHeight * 2) {
				bannerHeight = BaseCanvas.lineHeight * 2;
				g.setColor(16776960);
				for (int k = 0; k < lines.length; k++) {
					int lineW = BaseCanvas.font.stringWidth(lines[k]);
					// The subtraction binds tighter than >>, so each line is centred: (screenWidth
					// - lineW) / 2.
					drawOutlinedText(g, lines[k], BaseCanvas.screenWidth - lineW >> 1, bannerY + bannerHeight * 4 - BaseCanvas.lineHeight + (BaseCanvas.lineHeight + 2) * k - bannerScroll, 16575715, 5310036);
				}
				// The banner closes once the text has scrolled past the box. With lineHeight 16
				// and 2 lines, that is at 32*3 + 18*2 = 132.
				if (bannerScroll >= bannerHeight * 3 + (BaseCanvas.lineHeight + 2) * lines.length) {
					bannerClosed = true;
				}
			}
		}
		// The clip is reset so the skip label can draw outside the banner.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (!publicFlag) {
			g.drawString("跳过", BaseCanvas.screenWidth - (BaseCanvas.cell + 2) * 2, BaseCanvas.screenHeight - BaseCanvas.lineHeight - BaseCanvas.lineHeight / 2, 0);
		}
	}

	public final void triggerEntity(Fighter entity) {
		// Only entities with no hp left are handled.
		if (entity == null || entity.hp > 0) {
			return;
		}
		entity.dead = true;
		if (entity.kind == 1) {
			if (entity.battleState == 0) {
				entity.battleState = -10;
			}
			entity.dragging = 7;
			entity.popupTimer = 25;
			entity.levelIndex = 0;
			entity.popupValue = 5;
			entity.allocStr = 5;
			entity.state = 4;
			entity.addXp(entity.xp + 6);
			// money and item drops depend on the enemy's variant
			switch (entity.variant) {
			case 0: {
				int dropArms = randomRange(3, 6);
				for (int i = 0; i < dropArms; i++) {
					if (chanceRoll(100, 2)) {
						// Money shares are passed negated. entity.drop and the item values further
						// down are passed unchanged.
						int share = (entity.power + randomBonus(entity.power, 10)) / dropArms;
						spawnArmEffect(-(share + randomRange(0, 4)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 2)) {
						spawnArmEffect(entity.drop, entity.posX, entity.posY);
					}
				}
				break;
			}
			case 1: {
				int dropArms2 = randomRange(5, 11);
				for (int i = 0; i < dropArms2; i++) {
					if (chanceRoll(100, 5)) {
						int share = (entity.power + randomBonus(entity.power, 10)) / dropArms2;
						spawnArmEffect(-(share + randomRange(1, 6)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 5)) {
						spawnArmEffect(entity.drop, entity.posX, entity.posY);
					}
				}
				break;
			}
			case 2: {
				int n = randomRange(8, 15);
				for (int i = 0; i < n; i++) {
					if (chanceRoll(100, 7)) {
						int share = entity.power + randomBonus(entity.power, 10) / n;
						spawnArmEffect(-(share + randomRange(5, 10)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 5)) {
						spawnArmEffect(entity.drop, entity.posX, entity.posY);
					}
				}
				int hazardLevel;
				if ((hazardLevel = randomRange(0, 1000)) < 5) {
					spawnArmEffect(randomRange(178, 203), entity.posX, entity.posY);
				}
				break;
			}
			case 3: {
				int n2 = randomRange(12, 18);
				for (int i = 0; i < n2; i++) {
					if (chanceRoll(100, 10)) {
						int amount = entity.power + randomBonus(entity.power, 10);
						spawnArmEffect(-(amount + randomRange(5, 10)), entity.posX, entity.posY);
					}
				}
				int[] dropTable;
				if ((dropTable = Item.getDropTable(entity.drop)) != null && chanceRoll(100, 5)) {
					int itemId;
					spawnArmEffect(itemId = randomRange(0, dropTable.length), entity.posX, entity.posY);
				}
				break;
			}
			default:
				break;
			}
			// With buyCounts[2] set to 1, stamina 30 gives the player 60 and bonusCounter 15.
			// Otherwise it gives 30 and 10.
			if (GameScreen.buyCounts != null && GameScreen.buyCounts[2] == 1) {
				actors[0].stamina += entity.stamina * 2;
				bonusCounter += entity.stamina / 2;
			}
			else {
				actors[0].stamina += entity.stamina;
				bonusCounter += entity.stamina / 3;
			}
			// kills counts living tracked enemies. It goes up when one is spawned and reaches 0
			// when the last one dies.
			kills -= 1;
			if (kills <= 0) {
				if (lastMessage != null) {
					int curLevel = GameScreen.getVariable("level");
					int lvMax = GameScreen.getVariable("levelmax");
					// The level goes up before it is compared, so level 2 of levelmax 3 becomes 3
					// and sets flagEnabled instead of loading the script.
					GameScreen.setVariableValue("level", ++curLevel);
					if (curLevel >= lvMax) {
						flagEnabled = true;
					}
					else {
						loadScript(lastMessage);
					}
				}
				else {
					for (int i = 0; i < cache.size(); i++) {
						String[] eventData;
						if ((eventData = (String[]) cache.elementAt(i)) != null) {
							// choiceTexts is indexed in step with cache. Only the first entry for
							// the current event that is not already "1" is updated. "2" becomes
							// "3" and anything else becomes "1", and the same value goes into
							// eventData[2].
							if (currentEventId == parseInt(eventData[1]) && !choiceTexts[i].equals("1")) {
								if (choiceTexts[i].equals("2")) {
									choiceTexts[i] = "3";
									eventData[2] = "3";
								}
								else {
									choiceTexts[i] = "1";
									eventData[2] = "1";
								}
								cache.setElementAt(eventData, i);
								for (int i2 = 0; i2 < sprites.size(); i2++) {
									Sprite invisible;
									Fighter target;
									if ((invisible = (Sprite) sprites.elementAt(i2)).type == 0 && (target = (Fighter) invisible).typeId == 10) {
										target.canAct = true;
									}
								}
								break;
							}
						}
					}
				}
			}
			entity.setFacing(7);
		}
		else if (entity.kind == 11 || entity.kind == 6) {
			entity.phase = 2;
			entity.animTimer = 0;
			entity.lootCount = 0;
		}
		if (DataUtil.rules.size() > 0) {
			for (int i = 0; i < DataUtil.rules.size(); i++) {
				int[] rule = (int[]) DataUtil.rules.elementAt(i);
				int ruleId = rule[0];
				int targetType = DataUtil.table.getInt(ruleId, 2);
				int refreshCount = DataUtil.table.getInt(ruleId, 3);
				String missionName = DataUtil.table.getString(0, ruleId);
				int status = DataUtil.getStatus(ruleId);
				// Only rules with status 1 count the kill. Reaching the required count sets status
				// 2, so later kills of that type no longer add to it.
				if (entity.typeId == targetType && status == 1) {
					int missionCount = DataUtil.getProgress(ruleId);
					DataUtil.setProgress(ruleId, missionCount + 1);
					MessageBox.show(missionName + "" + (missionCount + 1) + "/" + refreshCount, 7863838);
					if (DataUtil.getProgress(ruleId) >= refreshCount) {
						MessageBox.show(missionName + "完成!", 7863838);
						DataUtil.setStatus(ruleId, 2);
					}
				}
			}
		}
	}

	private static boolean chanceRoll(int max, int threshold) {
		// chanceRoll(100, 2) is true about 2 times in 100.
		if (randomRange(0, max) < threshold) {
			return true;
		}
		return false;
	}

	private static void spawnArmEffect(int value, int ax, int ay) {
		Arm arm;
		(arm = new Arm("/arm", 0)).x = ax;
		arm.y = ay;
		arm.size = 6;
		arm.setValue(value);
		addObject(arm);
	}

	public final void hideNotify() {
		// remember the current state and switch to the pause state
		if (XMidlet.instance != null && menuState != 29) {
			initialOffset = menuState;
			menuState = 29;
			if (music != null) {
				music.pause();
			}
		}
	}

	public final void showNotify() {
	}

}
