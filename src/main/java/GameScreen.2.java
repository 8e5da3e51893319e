import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    static int initialOffset = -10;

    static final String[] tabNames = {
        "\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"
    };

    static final String[] menuLabels = {
        "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
    };

    static Menu mainMenu;

    static Menu statusMenu;

    static Menu itemMenu;

    static Menu itemMenu2;

    static Menu skillMenu;

    static Menu taskMenu;

    static Menu listMenu;

    static Menu confirmMenu;

    static Panel dialogPanel;

    static Panel skillPanel;

    static Image digitImage;

    static Image counterFont;

    static Image digitImage3;

    static Image badgeImage;

    static Vector bagItems;
    static {
        bagItems = new Vector();
    }

    static byte menuState;

    static int animTick;

    static Fighter[] actors;
    static {
        // Only index 0, the player, is read in this file.
        actors = new Fighter[3];
    }

    static Item[] equipSlots;
    static {
        equipSlots = new Item[10];
    }

    static boolean loading;

    static MidiPlayer music;

    static int currentLevel;

    static Sprite dialogSprite;

    static Sprite gameMenuSprite;

    Sprite armSprite;

    Image bgImage;

    static byte moveState;

    static int tickCounter;

    static boolean dragging;

    static int popupTimer;

    static int popupValue;

    static int[] atkValues;

    static int enemyCount;

    int selectedSkill;

    static int lastKey2;
    static {
        lastKey2 = -1;
    }

    static int screenHeightRef;
    static {
        // This value is captured when the class is initialised, so BaseCanvas.screenWidth must
        // already be set by then. It is the x position that puts the portrait just past the right
        // edge of the screen.
        screenHeightRef = BaseCanvas.screenWidth;
    }

    static int lastEvent;
    static {
        lastEvent = -1;
    }

    String currentSaveName = "";

    static boolean iconVisible;

    static boolean blinkActive;

    static byte blinkFrames;

    SpeechBubble inputBox;

    int selectedLine = -1;

    Menu menuB;

    static Vector itemList;
    static {
        itemList = new Vector();
    }

    private void drawInventory(Graphics g1) {
        if (gameMenuSprite == null || listMenu == null) {
            return;
        }
        int i = BaseCanvas.screenWidth / 2;
        int i2 = BaseCanvas.screenHeight / 2;
        int i3 = listMenu.selected;
        gameMenuSprite.setAction(11);
        gameMenuSprite.paint(g1, i, i2);
        Hitbox hitbox = gameMenuSprite.getRect(40);
        drawText(g1, digitImage3,
                new StringBuffer().append("").append(currentLevel).toString(),
                i + hitbox.x + hitbox.width + 1,
                i2 + hitbox.y + 5, 5, 0);

        for (int i4 = 0; i4 < itemList.size(); i4++) {
            Item item;
            if ((item = (Item)itemList.elementAt(i4)) == null) continue;
            Hitbox hitbox2 = gameMenuSprite.getRect(41 + i4);
            Hitbox iconRect = armSprite.getFrameRect(item.iconId);
            short width;
            short height;
            width = height = 0;
            if (iconRect != null) {
                width = iconRect.width;
                height = iconRect.height;
            }
            // If the icon has no frame rect, its size is treated as 0, so the icon is anchored at
            // the slot's centre. For example, a 24 px slot with a 16 px icon gives offsets of 4
            // across and 5 down.
            armSprite.drawFrame(g1,
                    i + hitbox2.x + (hitbox2.width - width) / 2,
                    i2 + hitbox2.y + (hitbox2.height - height + 2) / 2,
                    item.iconId, 0);
            if (item.quality == 2) {
                drawBadge(g1, badgeImage, i + hitbox2.x + 4,
                        i2 + hitbox2.y + 3, 16, 16, 0, 1);
            }
            if (item.quality == 3) {
                drawBadge(g1, badgeImage, i + hitbox2.x + 4,
                        i2 + hitbox2.y + 3, 16, 16, 1, 1);
            }
            // Qualities above 3 alternate between badge frames 0 and 1 with tick parity.
            if (item.quality > 3) {
                drawBadge(g1, badgeImage, i + hitbox2.x + 4,
                        i2 + hitbox2.y + 3, 16, 16, animTick % 2, 1);
            }
            if (i3 == i4) {
                // The cursor is drawn 9 px inside the slot and bobs by 1 px on odd ticks.
                g1.drawImage(bgImage,
                        i + hitbox2.x - 3 + 3 * 4,
                        i2 + hitbox2.y - 3 + 3 * 4 + animTick % 2, 0);
                hitbox = gameMenuSprite.getRect(59);
                // The tooltip is built on a frame when it is null and painted on the next frame,
                // so it is never built and painted in the same frame.
                if (Item.tooltip != null) {
                    Item.tooltip.paint(g1,
                            i + hitbox.x + 2, i2 + hitbox.y + 2);
                } else {
                    item.buildTooltip(100, 0);
                    Item.tooltip.layout(true, 100, 62);
                }
            }
        }
        if (menuB != null) {
            menuB.paint(g1);
        }
    }

    private void drawPage(Graphics g1) {
        // Nothing on the page is drawn while popups are queued.
        if (Popup.queue.size() > 0) {
            return;
        }
        if (gameMenuSprite == null || statusMenu == null || gameMenuSprite.image == null) {
            return;
        }
        int i = BaseCanvas.screenWidth / 2;
        int i2 = BaseCanvas.screenHeight / 2;
        // The page number is 1-based and doubles as the sprite action. For example, selection 0
        // draws action 1, which is the stats page.
        int i3 = statusMenu.selected + 1;
        gameMenuSprite.setAction(i3);
        gameMenuSprite.paint(g1, i, i2);
        // Leaving a page drops the objects it built lazily, so each page builds them again the
        // next time it is opened.
        if (i3 != 5 && itemMenu != null) {
            itemMenu = null;
        }
        // selectedSkill is 1-based and is indexed as selectedSkill - 1. Resetting it to 1 keeps
        // that index at 0 whenever page 3 is opened again.
        if (i3 != 3) {
            selectedSkill = 1;
        }
        if (i3 != 4 && dialogPanel != null) {
            dialogPanel = null;
        }
        if (i3 != 2 && skillMenu != null) {
            skillMenu = null;
        }
        switch (i3) {
        case 1:
            // Each stat value is drawn 3 px to the right of its label rect.
            Hitbox statRect = gameMenuSprite.getRect(63);
            drawText(g1, digitImage,
                    new StringBuffer().append("").append(actors[0].level).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 10, 0);
            statRect = gameMenuSprite.getRect(54);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].hp).append("/").append(actors[0].maxHp).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(55);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].mp).append("/").append(actors[0].maxMp).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(56);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].stamina).append("/").append(getMaxStamina(actors[0])).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(57);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].attack).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(58);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].defense).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(59);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].speed).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(60);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].accuracy).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(61);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].evasion).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(62);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(actors[0].critical).toString(),
                    i + statRect.x + statRect.width + 3,
                    i2 + statRect.y, 5, 0);
            return;
        case 2:
            // The icon sprite is loaded the first time the equipment page is drawn.
            if (armSprite == null) {
                armSprite = new Sprite("/arm.png", "/arm.act", 0);
            }
            Hitbox poseRect = gameMenuSprite.getRect(35);
            actors[0].drawPose(g1,
                    i + poseRect.x,
                    i2 + poseRect.y + 60, animTick % 4, actors[0].image);
            // The 10 equipment slots map to rects 61 to 70, and empty slots draw nothing.
            for (int i4 = 0; i4 < equipSlots.length; i4++) {
                if (equipSlots[i4] == null) continue;
                Hitbox slotRect = gameMenuSprite.getRect(61 + i4);
                Hitbox hitbox3 = armSprite.getFrameRect(equipSlots[i4].iconId);
                int width = 0;
                int height = 0;
                if (hitbox3 != null) {
                    width = hitbox3.width;
                    height = hitbox3.height;
                }
                armSprite.drawFrame(g1,
                        i + slotRect.x + (slotRect.width - width) / 2,
                        i2 + slotRect.y + (slotRect.height - height + 2) / 2,
                        equipSlots[i4].iconId, 0);
                if (equipSlots[i4].quality == 2) {
                    drawBadge(g1, badgeImage, i + slotRect.x + 4,
                            i2 + slotRect.y + 3, 16, 16, 0, 1);
                }
                if (equipSlots[i4].quality == 3) {
                    drawBadge(g1, badgeImage, i + slotRect.x + 4,
                            i2 + slotRect.y + 3, 16, 16, 1, 1);
                }
                // Slots with quality 3 or lower stop here. Only higher qualities get the animated
                // badge.
                if (equipSlots[i4].quality <= 3) {
                    continue;
                }
                drawBadge(g1, badgeImage, i + slotRect.x + 4,
                        i2 + slotRect.y + 3, 16, 16, animTick % 2, 1);
            }
            if (skillMenu == null) {
                showFilteredList(statusMenu, "0+1+2+3+4+5+6+7+8+9+10+11+12+13");
            }
            if (gameMenuSprite != null) {
                Hitbox levelRect = gameMenuSprite.getRect(42);
                drawText(g1, digitImage3,
                        new StringBuffer().append("").append(currentLevel).toString(),
                        i + levelRect.x + levelRect.width + 1,
                        i2 + levelRect.y + 5, 5, 0);
            }
            if (skillMenu != null) {
                // the bag shows 18 slots and scrolls by rows of 6
                int i4 = 0;
                // The bag shows rows 0 to 2 until the selection passes index 17. After that it
                // scrolls so the selected row is the last one shown. For example, selected 25
                // gives (25-18)/6+1 = 2, so the window starts at 12 and shows items 12 to 29.
                if (skillMenu.selected >= 18) {
                    i4 = (skillMenu.selected - 18) / 6 + 1;
                    i4 *= 6;
                }
                int i5 = i4 + 18;
                if (bagItems.size() < i5) {
                    i5 = bagItems.size();
                }
                if (i5 > bagItems.size()) {
                    i5 = bagItems.size();
                }
                for (int i6 = i4; i6 < i5; i6++) {
                    Item item;
                    if ((item = (Item)bagItems.elementAt(i6)) == null) continue;
                    // The slot rect uses the position inside the window (43 to 60), while
                    // elementAt uses the absolute bag index.
                    Hitbox slotRect = gameMenuSprite.getRect(43 + i6 - i4);
                    Hitbox iconRect = armSprite.getFrameRect(item.iconId);
                    int width = 0;
                    int height = 0;
                    if (iconRect != null) {
                        width = iconRect.width;
                        height = iconRect.height;
                    }
                    armSprite.drawFrame(g1,
                            i + slotRect.x + (slotRect.width - width) / 2,
                            i2 + slotRect.y + (slotRect.height - height + 2) / 2,
                            item.iconId, 0);
                    if (item.quality == 2) {
                        drawBadge(g1, badgeImage, i + slotRect.x + 4,
                                i2 + slotRect.y + 3, 16, 16, 0, 1);
                    }
                    if (item.quality == 3) {
                        drawBadge(g1, badgeImage, i + slotRect.x + 4,
                                i2 + slotRect.y + 3, 16, 16, 1, 1);
                    }
                    if (item.quality > 3) {
                        drawBadge(g1, badgeImage, i + slotRect.x + 4,
                                i2 + slotRect.y + 3, 16, 16, animTick % 2, 1);
                    }
                    drawText(g1, digitImage3,
                            new StringBuffer().append("").append(item.count).toString(),
                            i + slotRect.x + 2,
                            i2 + slotRect.y + 3, 5, 0);
                }
                // menuState 13 shows the detail panel for the selected bag item.
                if (skillMenu != null && menuState == 13) {
                    // This reads the item by its absolute bag index but places it by the index
                    // relative to the window, matching the two different indexes used in the loop
                    // above.
                    Item item = (Item)bagItems.elementAt(skillMenu.selected);
                    Hitbox slotRect = gameMenuSprite.getRect(43 + skillMenu.selected - i4);
                    int i7 = i + slotRect.x + 10;
                    int i8 = i2 + slotRect.y + 30;
                    g1.drawImage(bgImage, i7,
                            i8 - 20 + animTick % 2, 0);
                    drawPanelBox(g1, i - 65 - 3, i8 - 3, 137, 105);
                    gameMenuSprite.getRect(60);
                    if (Item.tooltip != null) {
                        Item.tooltip.paint(g1,
                                i - 65, i8);
                    } else {
                        item.buildDetail(130);
                        Item.tooltip.layout(true, 130, 100);
                    }
                }
                // menuState 8 shows equipment details 130 px above the slot. An empty slot shows
                // the cursor only.
                if (taskMenu != null && menuState == 8) {
                    Item item = equipSlots[taskMenu.selected];
                    Hitbox slotRect = gameMenuSprite.getRect(61 + taskMenu.selected);
                    int i9 = i + slotRect.x + 10;
                    int i10 = i2 + slotRect.y + 30;
                    g1.drawImage(bgImage, i9,
                            i10 - 20 + animTick % 2, 0);
                    i10 -= 130;
                    if (item != null) {
                        drawPanelBox(g1, i - 65 - 3,
                                i10 - 3,
                                137, 105);
                        if (Item.tooltip != null) {
                            Item.tooltip.paint(g1, i - 65, i10);
                        } else {
                            item.buildDetail(130);
                            Item.tooltip.layout(true, 130, 100);
                        }
                    }
                }
                return;
            }
            break;
        case 3:
            // There are 10 skill slots in rects 48 to 57. The cursor appears only in menuState 12.
            for (int i11 = 0; i11 < 10; i11++) {
                Hitbox slotRect = gameMenuSprite.getRect(48 + i11);
                if (menuState != 12 || selectedSkill - 1 != i11 || bgImage == null) {
                    continue;
                }
                g1.drawImage(bgImage, i + slotRect.x + 10, i2 + slotRect.y + 10 + animTick % 2, 0);
            }
            Hitbox skillRect = gameMenuSprite.getRect(37);
            drawText(g1, digitImage3,
                    new StringBuffer().append("").append(atkValues[selectedSkill - 1]).toString(),
                    i + skillRect.x + skillRect.width + 5,
                    i2 + skillRect.y, 5, 0);
            String s = "";
            String s2 = "";
            // The skill panel is built only once and always for skill 1. s and s2 are filled only
            // on the frame that builds it.
            if (skillPanel == null) {
                skillRect = gameMenuSprite.getRect(63);
                selectedSkill = 1;
                String s3 = SkillData.table.getText(0, selectedSkill - 1);
                String s4 = SkillData.table.getText(1, selectedSkill - 1);
                // The table text uses '+' for the separators that Panel and SpeechBubble receive
                // as '|'.
                String s5 = replaceCharWith(s4, '+', "|");
                skillPanel = new Panel(s3, s5,
                        i + skillRect.x + skillRect.width - 5,
                        i2 + skillRect.y + skillRect.height - 5, 180, 170, 0);
                skillPanel.modal = false;
                s = new StringBuffer().append("{1").append(atkValues[selectedSkill - 1]).append("\u7ea7}|").toString();
                s2 = new StringBuffer().append("{").append(s3).append("}").toString();
                inputBox = new SpeechBubble(new StringBuffer().append(s2).append(s).append(s5).toString(), 100 - BaseCanvas.margin);
            }
            if (inputBox != null) {
                skillRect = gameMenuSprite.getRect(62);
                // The first argument to layout is true only when the bubble text is taller than
                // rect 62.
                if (inputBox.height > skillRect.height) {
                    inputBox.layout(true, 100, skillRect.height - BaseCanvas.fontHeight / 2);
                } else {
                    inputBox.layout(false, 100, skillRect.height - BaseCanvas.fontHeight / 2);
                }
                inputBox.paint(g1, i + skillRect.x + BaseCanvas.margin / 4, i2 + skillRect.y + BaseCanvas.margin / 4);
            }
            skillRect = gameMenuSprite.getRect(65);
            drawText(g1, digitImage,
                    new StringBuffer().append("").append(enemyCount).toString(),
                    i + skillRect.x + skillRect.width + 5 - 4,
                    i2 + skillRect.y, 10, 0);
            if (itemMenu2 != null) {
                itemMenu2.paint(g1);
                return;
            }
            break;
        case 4:
            // The task list is built once, and only when there are tasks. It is left unfocused so
            // that this page only displays it.
            if (confirmMenu == null && DataUtil.tasks.size() > 0) {
                String[] taskNames = DataUtil.getTaskNames();
                confirmMenu = new Menu(0, 0, null, taskNames, 0);
                if (confirmMenu != null) {
                    confirmMenu.x = (BaseCanvas.screenWidth - confirmMenu.width) / 2;
                    confirmMenu.y = (BaseCanvas.screenHeight - confirmMenu.height) / 2;
                    // The row height is a quarter more than the font size. For example, a font
                    // size of 16 gives a row height of 20.
                    confirmMenu.rowHeight = (byte)(BaseCanvas.fontSize + BaseCanvas.fontSize / 4);
                    confirmMenu.focused = false;
                }
            }
            if (confirmMenu != null) {
                for (int i12 = 0; i12 < confirmMenu.items.length; i12++) {
                    int i4;
                    // State 1 draws in white and state 2 in green. Any other state keeps the
                    // previous colour.
                    switch (DataUtil.getTaskState(i4 = DataUtil.table.indexOf(confirmMenu.items[i12]))) {
                    case 1:
                        g1.setColor(0xffffff);
                        break;
                    case 2:
                        g1.setColor(0x00ff00);
                        break;
                    default:
                        break;
                    }
                    Hitbox taskRect = gameMenuSprite.getRect(52 + i12);
                    g1.drawString(confirmMenu.items[i12], i + taskRect.x + taskRect.width, i2 + taskRect.y, 0);
                    int i5 = DataUtil.table.indexOf(confirmMenu.items[i12]);
                    // Column 6 of the task row picks icon frame 1 or 74. Any other value draws no
                    // icon.
                    switch (DataUtil.table.getInt(i5, 6)) {
                    case 0:
                        gameMenuSprite.drawFrame(g1, i + taskRect.x - 30, i2 + taskRect.y, 1, 0);
                        break;
                    case 1:
                        gameMenuSprite.drawFrame(g1, i + taskRect.x - 30, i2 + taskRect.y, 74, 0);
                        break;
                    default:
                        break;
                    }
                    if (confirmMenu.selected != i12) continue;
                    if (bgImage == null) {
                        bgImage = loadImage("/index.png");
                    }
                    // The task cursor appears only in menuState 31, which openItemMenu2 sets.
                    if (menuState != 31 || bgImage == null) {
                        continue;
                    }
                    g1.drawImage(bgImage, i + taskRect.x + 10, i2 + taskRect.y + 10 + animTick % 2, 0);
                }
                String s6 = "";
                switch (DataUtil.getTaskState(DataUtil.table.indexOf(confirmMenu.items[confirmMenu.selected]))) {
                case 1:
                    s6 = "\u672a\u5b8c\u6210";
                    break;
                case 2:
                    s6 = "\u5b8c\u6210";
                    break;
                default:
                    break;
                }
                Hitbox stateRect = gameMenuSprite.getRect(49 + 2);
                g1.drawString(s6, i + stateRect.x + stateRect.width, i2 + stateRect.y, 0);
            }
            if (dialogPanel != null) {
                dialogPanel.paint(g1);
                return;
            }
            break;
        case 5:
            if (itemMenu == null && gameMenuSprite != null) {
                Hitbox hitbox5 = gameMenuSprite.getRect(33);
                int i15 = 0;
                // The six labels share 140 px, so each row is 140/6 = 23 px high after integer
                // division.
                itemMenu = new Menu(i15, i15, null, menuLabels, 140 / menuLabels.length);
                if (itemMenu != null) {
                    itemMenu.width = 140;
                    itemMenu.x = (BaseCanvas.screenWidth - itemMenu.width) / 2;
                    itemMenu.y = i2 + hitbox5.y + 3;
                    itemMenu.rowHeight = (byte)(itemMenu.width / itemMenu.items.length);
                    itemMenu.focused = false;
                }
            }
            if (itemMenu != null) {
                itemMenu.paint(g1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The current menuState must be saved in returnState before it is overwritten with 31. When
     * there are no tasks, the state stays unchanged.
     */
    private static void openItemMenu2() {
        if (DataUtil.tasks.size() > 0) {
            String[] dataArr = DataUtil.getTaskNames();
            confirmMenu = new Menu(0, 0, null, dataArr, 0);
            confirmMenu.focused = true;
            confirmMenu.returnState = menuState;
            menuState = 31;
        }
    }

    /**
     * The popup counts down once per paint. When it reaches 0, the value and the sprite state are
     * cleared so the popup is not drawn again.
     */
    private static void drawGoldPopup(Graphics g1) {
        if (popupTimer > 0 && dialogSprite != null) {
            popupTimer--;
            String s = new StringBuffer().append("").append(popupValue).toString();
            dialogSprite.setAction(0);
            // Resetting the sprite every frame with a long duration keeps it on the first frame of
            // action 0.
            dialogSprite.reset();
            dialogSprite.duration = 100;
            dialogSprite.paint(g1, 40, 90);
            drawText(g1, counterFont, s, 65, 76, 25, 0);
            if (popupTimer <= 0) {
                dialogSprite.state = 0;
                popupValue = 0;
            }
        }
    }

    // 1: slide the portrait in, 2: hold while it blinks, 3: slide it out again
    private void drawSlideAnimation(Graphics g1) {
        if (lastEvent == -1 || actors[0].actionState == 16) {
            return;
        }
        if (actors[0] == null || actors[0].portrait == null) {
            return;
        }
        if (lastKey2 == -1) {
            // The first step is half the portrait width. For example, an 80 px portrait moves in
            // by 40 px each frame.
            lastKey2 = actors[0].portrait.getWidth() / 2;
        }
        int i = screenHeightRef;
        int i2 = BaseCanvas.screenHeight - actors[0].portrait.getHeight();
        g1.drawImage(actors[0].portrait, i, i2, 0);
        iconVisible = true;
        switch (lastEvent) {
        case 1:
            selectedLine = 0;
            screenHeightRef = screenHeightRef - lastKey2;
            // Sliding in stops exactly where the portrait's right edge meets the screen edge. The
            // step is then reset to 5 for the slide back out.
            if (screenHeightRef <= BaseCanvas.screenWidth - actors[0].portrait.getWidth()) {
                screenHeightRef = BaseCanvas.screenWidth - actors[0].portrait.getWidth();
                lastKey2 = 5;
                blinkActive = true;
                blinkFrames = 1;
                lastEvent = 2;
            }
            break;
        case 2:
            selectedLine = -1;
            if (blinkFrames <= 0) {
                lastEvent = 3;
            }
            break;
        case 3:
            screenHeightRef = screenHeightRef + lastKey2;
            // Sliding out speeds up each frame: the step goes 5, 10, 20, 40 and so on.
            lastKey2 *= 2;
            // Sliding out finishes only once the portrait is off screen and actionTimer has
            // reached 0. Until then the portrait keeps being drawn.
            if (screenHeightRef >= BaseCanvas.screenWidth && actors[0].actionTimer == 0) {
                lastKey2 = -1;
                screenHeightRef = BaseCanvas.screenWidth;
                lastEvent = -1;
                // These steps return the actor to idle and set actionState 16, which makes the
                // guard at the top skip the whole animation from then on.
                actors[0].commands.removeAllElements();
                actors[0].actionState = 16;
                actors[0].state = 0;
                setRunning(false);
                iconVisible = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * While dragging, the animation state changes after 12 ticks and changes again from tick 24
     * on. tickCounter is not reset here.
     */
    private static void updateAnimationTimer() {
        if (dragging) {
            tickCounter++;
            if (tickCounter > 12) {
                if (tickCounter < 24) {
                    setAnimState(1, 1);
                } else {
                    setAnimState(1, 2);
                }
            }
        } else if (moveState == 1) {
            actors[0].state = 0;
            moveState = 2;
        }
    }

    /**
     * This does nothing while no music is playing. The old player is stopped and closed before the
     * new one starts, and currentSaveName is updated only after play is called.
     */
    private void loadSave(String saveName) {
        if (music == null) {
            return;
        }
        music.stop();
        music.player.close();
        music.player = null;
        music = null;
        music = new MidiPlayer(saveName);
        music.play();
        currentSaveName = saveName;
    }

    private void switchSave(String saveName) {
        // Asking for the name already in use does not restart the music. Nothing changes unless
        // loading is set.
        if (currentSaveName != null && currentSaveName.equals(saveName)) {
            return;
        }
        if (!loading) {
            return;
        }
        loadSave(saveName);
    }

    private void openChest(Fighter chest) {
        int i;
        // A flag value of 0 marks the chest as already emptied. The flag is cleared only after
        // every loot entry has been granted.
        if (getFlag(i = chest.flagId) == 0) {
            addTextPanel("\u7bb1\u5b50\u5df2\u7a7a", 10);
            return;
        }
        if (chest.keyId <= 0) {
            // Loot is a '*'-separated list. For example, "-50*3" gives 50 gold and then item 3.
            String[] loot = splitString(chest.loot, 9999, '*');
            for (int i2 = 0; i2 < loot.length; i2++) {
                int i4;
                // negative entries are gold amounts, others are item ids
                if ((i4 = parseIntOrDefault(loot[i2])) < 0) {
                    int i3;
                    addMoney(i3 = absValue(i4));
                    addTextPanel(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(i3).toString(), 10);
                } else {
                    addItemToBag(i4);
                    addTextPanel(new StringBuffer().append("\u83b7\u5f97").append(Item.table.getText(0, i4)).toString(), 10);
                }
            }
            setFlag(i, 0);
            chest.openState = 1;
        } else {
            Item item = new Item(chest.keyId);
            // A chest with a key opens only when the bag holds at least one of the keyId item.
            if (findSkillLevel(chest.keyId) > 0) {
                addTextPanel(new StringBuffer().append("\u4f7f\u7528").append(item.name).toString(), 10);
                String[] loot = splitString(chest.loot, 9999, '*');
                for (int i5 = 0; i5 < loot.length; i5++) {
                    int i7;
                    if ((i7 = parseIntOrDefault(loot[i5])) < 0) {
                        int i6;
                        addMoney(i6 = absValue(i7));
                        addTextPanel(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(i6).toString(), 10);
                    } else {
                        addItemToBag(i7);
                        addTextPanel(new StringBuffer().append("\u83b7\u5f97").append(Item.table.getText(0, i7)).toString(), 10);
                    }
                }
                setFlag(i, 0);
                chest.openState = 1;
            } else {
                addTextPanel(new StringBuffer().append("\u7f3a\u5c11").append(item.name).toString(), 10);
            }
        }
    }

    /**
     * This returns the count of the first bag item whose id matches skillId, or 0 when there is
     * none.
     */
    private static int findSkillLevel(int skillId) {
        for (int i = 0; i < bagItems.size(); i++) {
            Item item;
            if ((item = (Item)bagItems.elementAt(i)).id != skillId) {
                continue;
            }
            return item.count;
        }
        return 0;
    }

}
