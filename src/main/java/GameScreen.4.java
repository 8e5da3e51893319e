import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. paint() draws the screen chosen by menuState and also advances animation,
 * timers and sprite lists, so every repaint counts as one game tick.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    static int initialOffset = -10;
    static final String[] tabNames = {"状态", "物品", "技能", "任务", "系统"};

    static Menu mainMenu;
    static Menu optionMenu;
    static Menu taskMenu;
    static Menu popupMenu;
    static Menu selectMenu;
    static Menu dialogMenu;
    static Menu helpMenu;
    static Menu extraMenu;
    static Menu skillMenu;
    static Menu chatPanel;
    static Menu bagPanel2;
    static Panel fontSmall;
    static Panel battleScreen;
    static Image digitImage4;

    static Vector sprites = new Vector();
    static Vector eventQueue = new Vector();
    static Vector effectSprites = new Vector();
    static Image[] images = new Image[GameScreen.imageCount];

    static byte menuState;
    static byte menuState2;
    static int animTick;
    static int activeIndex;
    static Fighter[] actors = new Fighter[3];

    static String currentTitle;
    static int musicDelay;

    static boolean loading;
    Sprite markerSprite;
    Sprite mainMenuSprite;
    Image backgroundImage;

    MessageBox hudBar = new MessageBox();

    /**
     * Background fills for the first four intro frames. Later frames keep the white fill.
     */
    int[] colors = {16749568, 16777215, 16777215, 16777215};

    Image[] introImages;
    static Image leftCorner;
    static Image cachedImage;
    static Image bottomBanner;
    static int hitX;
    static int hitY;
    int hitFlash;

    static int[] atkValues;

    Image flashImage;

    static boolean inBattle = false;
    static int lastTick = 0;
    static Image coinImage;

    boolean inited;
    int blinkIndex;
    int introFrame;
    int introTick;

    static Sprite focusSprite2;
    static boolean focusFlag;
    static Vector damageNumbers = new Vector();
    static Sprite[] effectSprites2 = new Sprite[3];
    static Vector hpNumbers = new Vector();

    static int columnX;
    static int columnY;
    static int scrollX;
    static int scrollY;
    static boolean autoLoad = false;
    static boolean[] flags;
    static Sprite bgSprite;

    int pendingState;
    int delayTicks;
    Menu effectPanel;
    Panel infoScreen;
    Menu menuA;
    static int endMarkerIndex = -1;
    static boolean gameStarted;
    Menu activeMenu;
    static Panel activeSprite;
    boolean blockFlag;
    int flashTimer;
    public String playerText;
    public int playerNumber;

    public final void paint(Graphics g) {
        g.setFont(font);
        // Clears 40 pixels below the logical screen, then clips back to screenHeight so nothing
        // else draws there.
        g.setClip(0, 0, screenWidth, screenHeight + 40);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight + 40);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (menuState) {

            // Sound prompt. The left label is "yes", the right is "no", and the centre text says
            // the default is no.
            case -1: //显示声音
                String s1 = "是否声音？";
                String s2 = "(关闭声音游戏更流畅)";
                g.setColor(0xff00);
                g.drawString(s2, (screenWidth - measureText(s2)) / 2, (screenHeight / 2 + fontHeight), 0);
                g.setColor(0xFFFFFF);
                g.drawString(s1, (screenWidth - measureText(s1)) / 2, screenHeight / 2, 0);
                g.drawString("是", 5, screenHeight - (fontHeight + 5), 0);
                s1 = "默认否";
                g.drawString(s1, (screenWidth - measureText(s1)) / 2, screenHeight - (fontHeight + 5), 0);
                g.drawString("否", screenWidth - charWidth - 5, screenHeight - (fontHeight + 5), 0);
                break;

            case 0: //显示开始画面
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // A null intro frame leaves the white background showing for that frame's 20
                // ticks.
                if (introImages[introFrame] != null) {
                    if (introFrame < colors.length) {
                        g.setColor(colors[introFrame]);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    g.drawImage(introImages[introFrame], (screenWidth - introImages[introFrame].getWidth()) / 2, (screenHeight - introImages[introFrame].getHeight()) / 2, 0);
                }
                // Each intro image stays up for 20 paints. With splashCount 3, the intro lasts 60
                // paints.
                if (++introTick % 20 == 0) {
                    introFrame++;
                }
                // Moves on to the sound prompt and drops the intro images so their memory can be
                // reclaimed.
                if (introTick >= DeviceInfo.splashCount * 20) {
                    menuState = -1;
                    int a = 0;
                    while (a < introImages.length) {
                        introImages[a] = null;
                        a++;
                    }
                }
                break;
            case 1: //开始画面
                if (backgroundImage != null) {
                    drawImageAt(g,
                            backgroundImage,
                            (screenWidth - backgroundImage.getWidth()) / 2,
                            (screenHeight - backgroundImage.getHeight()) / 2, 0);
                }
                if (mainMenu != null && inited) {
                    mainMenu.draw(g);
                    mainMenuSprite.setFrame(mainMenu.selectedIndex);
                    mainMenuSprite.nextFrame();
                    mainMenuSprite.drawAt(g, screenWidth / 2, screenHeight);
                } else {
                    String s = "请按任意键!";
                    // The blink cycle for this 6-character prompt runs blinkIndex 0..5, lifting
                    // one character by half a line. Values 6..9 draw the text flat, and 10..12
                    // draw nothing. At 13 it resets to 0, so that value is never drawn.
                    if (blinkIndex < s.length() * 2 - 2) {
                        for (int i = 0; i < s.length(); i++) {
                            if (blinkIndex == i) {
                                drawOutlinedText(g, s.charAt(i)
                                        + "",
                                        (screenWidth - measureText(s)) / 2 + charWidth * i,
                                        screenHeight - fontHeight * 2 - fontHeight / 2,
                                        0xff00ff, 0);
                            } else {
                                drawOutlinedText(g, s.charAt(i)
                                        + "",
                                        (screenWidth - measureText(s)) / 2 + charWidth * i,
                                        screenHeight - fontHeight * 2,
                                        0xff00ff, 0);
                            }
                        }
                    }
                    // blinkIndex advances only on every other paint, which halves the blink speed.
                    if (animTick % 2 == 0) {
                        blinkIndex += 1;
                    }
                    if (blinkIndex > s.length() * 2) {
                        blinkIndex = 0;
                    }
                }
                break;


            case 2:
            case 3:
            case 4:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:

                //主游戏
                if (menuState == 2) {
                    refreshMenus();
                }
                drawBlink(g);
                // Elements are removed during the walk, so i-- keeps the next element from being
                // skipped.
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite a = (Sprite) sprites.elementAt(i);

                    if (a != null && a.entityType != 0) {  // 0 类型的不是 Arm，可能是 Fighter
                        Arm crossArm = (Arm) a;
                        if (crossArm != null) {
                            crossArm.update();
                            if (crossArm.done) {
                                sprites.removeElementAt(i);
                                i--;
                            }
                        }
                    } else {
                        Fighter b = (Fighter) a;
                        if (b != null) {

                            // A non-zero hitTimer or attackTimer holds the fighter still. update()
                            // runs only once the matching counter passes its timer, and then the
                            // timer is cleared.
                            if (b.hitTimer != 0 || b.attackTimer != 0) {
                                if (b.hitTimer != 0) {
                                    b.hitCounter++;
                                }
                                if (b.hitCounter > b.hitTimer) {
                                    b.hitCounter = 0;
                                    b.hitTimer = 0;
                                    b.update();
                                }
                                if (b.attackTimer != 0) {
                                    b.attackCounter++;
                                }
                                if (b.attackCounter > b.attackTimer) {
                                    b.attackCounter = 0;
                                    b.attackTimer = 0;
                                    b.update();
                                }
                            } else {
                                b.update();
                            }

                            // Fighters of kind 1 stay in the list while waitTimer is running, even
                            // after they are marked for removal.
                            if (b.kind == 1) {
                                if (b.remove && b.waitTimer == 0) {
                                    sprites.removeElementAt(i);
                                    i--;
                                }
                            } else if (b.remove) {
                                sprites.removeElementAt(i);
                                i--;
                            }
                        }
                    }
                }
                if (isReady()) {
                    drawSceneTiles(g);
                }else{
                    fillBackground(g, 0, 0, screenWidth, screenHeight, 12776445, 145918 << animTick);
                }
                // The sort key is the Y position, shifted by screenHeight according to facing.
                // Facing -1 always sorts behind facing 0, and facing 1 always sorts in front.
                // Fighters off screen are left out, but Arms are always included.
                int[] f = new int[sprites.size()];
                int[] m = new int[sprites.size()];
                int front = 0;
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite displayObject = (Sprite) sprites.elementAt(i);
                    if (displayObject.entityType == 0) {
                        Fighter b = (Fighter) displayObject;
                        if (isOnScreen(b)) {
                            switch (b.facing) {
                                case -1:
                                    f[front] = b.posY - screenHeight;
                                    break;
                                case 0:
                                    f[front] = b.posY;
                                    break;
                                case 1:
                                    f[front] = b.posY + screenHeight;
                                    break;
                                default:
                                    break;
                            }
                            m[front] = i;
                            front++;
                        }

                    } else {
                        Arm a = (Arm) displayObject;
                        switch (a.facing) {
                            case -1:
                                f[front] = a.y - screenHeight;
                                break;
                            case 0:
                                f[front] = a.y;
                                break;
                            case 1:
                                f[front] = a.y + screenHeight;
                                break;
                            default:
                                break;
                        }
                        m[front] = i;
                        front++;
                    }

                }
                // Selection sort by descending key. m moves with f, so each key keeps its sprite
                // index.
                for (int i = 0; i < front - 1; i++) {
                    int g5 = f[i];
                    int depth = m[i];
                    int id = i;

                    for (int h3 = i + 1; h3 < front; h3++) {
                        if (f[h3] > g5) {
                            g5 = f[h3];
                            depth = m[h3];
                            id = h3;
                        }
                    }
                    f[id] = f[i];
                    f[i] = g5;
                    m[id] = m[i];
                    m[i] = depth;
                }

                // Drawing runs from the smallest key to the largest, so lower or front-facing
                // objects are painted last and appear on top.
                for (int i = front - 1; i >= 0; i--) {
                    if (m[i] < sprites.size()) {
                        Sprite a = (Sprite) sprites.elementAt(m[i]);
                        if (a.entityType == 0) {
                            Fighter b = (Fighter) a;
                            b.draw(g);
                        } else {
                            Arm a2 = (Arm) a;
                            a2.draw(g);
                        }
                    }

                }
                int switchTipMax = 0;
                // The marker sits above the active actor, using actors[0]'s sprite height.
                // autoLoad turns off once at least flags.length - 1 flags are false.
                if (autoLoad) {
                    if (markerSprite != null) {
                        markerSprite.setFrame(0);
                        markerSprite.drawAt(g, actors[activeIndex].getCenterX(), actors[activeIndex].getCenterY() - actors[0].spriteH + 10);

                        markerSprite.nextFrame();
                        for (int s5 = 0; s5 < flags.length; s5++) {
                            if (!flags[s5]) {
                                switchTipMax++;
                            }
                            if (switchTipMax == flags.length - 1) {
                                autoLoad = false;
                            }
                        }
                    }
                }
                drawOverlays(g);

                if (menuState == 2) {
                    if (leftCorner != null && cachedImage != null) {
                        g.drawImage(leftCorner, 0, screenHeight - leftCorner.getHeight(), 0);
                        g.drawImage(cachedImage, screenWidth - cachedImage.getWidth(), screenHeight - cachedImage.getHeight(), 0);
                    }
                    // The side banner is drawn only on the listed device models.
                    if (bottomBanner != null && (DeviceInfo.matches("E680") || DeviceInfo.matches("E6") || DeviceInfo.matches("N97") || DeviceInfo.matches("N5800"))) {
                        g.drawImage(bottomBanner, screenWidth - bottomBanner.getWidth(), (screenHeight - bottomBanner.getHeight()) / 2, 0);
                    }
                }
                if (hudBar != null) {
                    MessageBox.draw(g, 0, screenHeight - 52 - fontHeight);
                }
                drawHelp(g);
                drawHpNumbers(g);
                drawDamageNumbers(g);
                drawGoldPopup(g);
                drawFlash(g);
                drawTiles(g);
                updateHover();
                drawMessages(g);
                drawSlideAnimation(g);
                drawMapTiles(g);
                drawDialog(g);
                drawPage(g);

                if (helpMenu != null) {
                    helpMenu.draw(g);
                }
                if (taskMenu != null) {
                    taskMenu.draw(g);
                }
                if (chatPanel != null) {
                    chatPanel.draw(g);
                }
                if (activeMenu != null) {
                    activeMenu.draw(g);
                }
                if (skillMenu != null) {
                    skillMenu.draw(g);
                }
                if (menuA != null) {
                    menuA.draw(g);
                }
                if (effectPanel != null) {
                    effectPanel.draw(g);
                }
                if (bagPanel2 != null) {
                    bagPanel2.draw(g);
                }
                drawToast(g);
                drawMenuPanel(g);
                drawCorners(g);
                drawInventory(g);
                break;

            case 5: //载入画面
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                // One step before the end marker, the coin image and the three skill sprites are
                // loaded.
                if (columnY == endMarkerIndex - 1) {
                    if (coinImage == null) {
                        coinImage = loadImage("/bj.png");
                    }
                    new Sprite("/sk1.png", "/sk1.act", 0);
                    new Sprite("/sk2.png", "/sk2.act", 0);
                    new Sprite("/sk3.png", "/sk3.act", 0);
                }
                int tipHeight = 0;

                if (effectSprites != null) {
                    if (eventQueue.size() > 0) {
                        // The bar's end is the end marker when one is set. Otherwise it is the
                        // last queued index.
                        int showEnd = eventQueue.size() - 1;
                        if (endMarkerIndex != -1) {
                            showEnd = endMarkerIndex;
                        }

                        drawProgressBar(g, columnY, showEnd, "加载资源中:");
                    }
                }
                break;
            case 6:
                fontSmall.draw(g);
                break;
            case 7:
                drawBox(g, 0, 0, screenWidth, screenHeight);
                String s = "音乐: ";
                if (loading) {
                    s += "开";
                } else {
                    s += "关";
                }
                g.drawString(s,
                        (screenWidth - measureText(s)) / 2,
                        screenHeight / 2, 0);
                g.drawString("返回",
                        screenWidth - measureText(s),
                        screenHeight - fontHeight - 5,
                        0);
                break;
            case 9:
                if (bgSprite != null) {
                    drawBgSprite(g);
                    actors[0].render(g);

                }
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The first paint in this state only shows the empty bar. The transition starts on
                // the next paint, from delayTicks 1, so the black screen is painted before loading
                // begins.
                if (delayTicks == 1) {
                    menuState = 5;
                    startTransition(pendingState);
                }
                delayTicks++;
                drawProgressBar(g, 0, 100, "加载资源中:");
                break;
            case 15:
                drawSkipBanner(g);
                break;
            case 17:
                if (battleScreen != null) {
                    battleScreen.draw(g);
                }
                break;
            case 22:
                if (activeSprite != null) {
                    activeSprite.draw(g);
                }
                break;
            case 25:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Scrolling text. It starts at the bottom and moves up by 5 or 2 pixels per paint.
                int fm = drawRichText(g, playerText, charWidth * 2, screenHeight - playerNumber, screenWidth - charWidth * 5);
                if (fastScroll) {
                    playerNumber += 5;
                } else {
                    playerNumber += 2;
                }
                // The scroll ends once the text's full height, lines times lineHeight, has passed
                // the top. The screen then returns to menuState2.
                if (playerNumber > screenHeight + fm * lineHeight) {
                    menuState = menuState2;
                    columnX = 0;
                }
                break;
            case 29:
                String mizi = "按任意键返回";
                g.drawString(mizi,
                        (screenWidth - font.stringWidth(mizi)) / 2,
                        screenHeight / 2, 0);
                break;
            case 33:
                if (infoScreen != null) {
                    infoScreen.draw(g);
                }
                break;

        }

        InputQueue.draw(g);

        // Only the head of the event queue is drawn.
        if (EventTask.queue.size() > 0) {
            EventTask eventTask = (EventTask) EventTask.queue.elementAt(0);
            eventTask.draw(g);
        }
        if (flashImage != null) {
            g.drawImage(flashImage, 0, 0, 0);
        }

        // While inBattle is set, an sk3 effect is spawned every 8 ticks near actor 0, within
        // -100..100 in x and -100..50 in y.
        if (inBattle) {
            if (lastTick % 8 == 0) {
                Arm crossArm = new Arm("/sk3", 0);
                crossArm.x = (actors[0].posX + randomRange(-100, 100));
                crossArm.y = actors[0].posY + randomRange(-100, 50);
                crossArm.delay = 0;
                crossArm.lifeFrames = 7;
                crossArm.setState(1);
                crossArm.facing = 0;
                addArm(crossArm);
            }
            lastTick++;
            // The limit is rolled again on every paint. With atkValues[7] = 2 it falls between 19
            // and 23 ticks, assuming the range is inclusive.
            int switchTipMax = Rng.instance.range(7, 11) + atkValues[7] * 6;
            if (lastTick > switchTipMax) {
                lastTick = 0;
                inBattle = false;
            }
        }
        runPendingScripts();
        animTick++;

        // When the countdown ends, columnX is cleared and pending scripts run a second time in
        // this paint.
        if (blockFlag && flashTimer > 0) {
            flashTimer--;
            if (flashTimer <= 0) {
                blockFlag = false;
                flashTimer = 0;
                columnX = 0;

                runPendingScripts();
            }
        }

        // The ring grows as hitFlash shrinks by 2 per paint and stays centred on hitX, hitY. From
        // hitFlash 8, the next paint draws 8x4 and the one at 0 draws 20x10.
        if (hitFlash > 0) {

            hitFlash -= 2;
            int w = 20 - (hitFlash * 2);
            int h = 10 - (hitFlash);

            int x = hitX - (w / 2);
            int y = hitY - (h / 2);

            g.setColor(0x474BFF);
            g.drawArc(x, y, w, h, 0, 360);
        }

    }

    /**
     * An index of -1 hides the help sprite. Any other index loads the sprite on first use and
     * shows that frame.
     */
    private static void showHelp(int i) {
        if (i == -1) {
            focusFlag = false;
            return;
        }

        if (focusSprite2 == null) {
            focusSprite2 = new Sprite("/ahelp.png", "/ahelp.act", 1);
        }
        focusSprite2.setFrame(i);
        focusFlag = true;
    }

    private static void drawHelp(Graphics g) {
        // The help sprite follows actor 0, offset by the scroll position.
        if (focusFlag && focusSprite2 != null && actors[0] != null) {
            focusSprite2.drawAt(g, actors[0].posX + scrollX, actors[0].posY + scrollY);
            focusSprite2.stepFrame();
        }
    }

    private static boolean isReady() {
        return true;
    }

    /**
     * Each entry is a 7-int record. Slot 5 starts at 0 and holds the current frame for animated
     * entries.
     */
    public static void addDamageNumber(int x, int y, int type, int speed, int life, int id, int iid) {
        int[] item = new int[]{x, y, type, speed, life + iid, 0, id};
        damageNumbers.addElement(item);
    }

    private static void drawDamageNumbers(Graphics g) {
        for (int i = 0; i < damageNumbers.size(); i++) {
            int[] item = (int[]) damageNumbers.elementAt(i);
            String s = null;
            switch (item[0]) {
                case 0:
                    StringBuffer sb = new StringBuffer();
                    sb.append("-");
                    sb.append(item[3]);
                    s = sb.toString();
                    // Width is estimated at 9 pixels per character to keep the number inside the
                    // screen.
                    int strWidth = 9 * s.length();
                    int x = scrollX + item[1] - strWidth / 2;
                    if (x < 0) {
                        x = 0;
                    }
                    if (x > screenWidth - strWidth) {
                        x = screenWidth - strWidth;
                    }
                    drawStyledText(g, s, x, scrollY + item[2] - item[4], 3);
                    // The number rises 4 pixels per paint and is dropped once its offset passes
                    // 20.
                    item[4] += 4;
                    if (item[4] > 20) {
                        damageNumbers.removeElementAt(i);
                        i--;
                    }
                    break;
                case 1:
                    int index = item[6];
                    // A bad sprite index stops drawing the rest of the list for this paint.
                    if (isOutOfRange(index, effectSprites2)) {
                        return;
                    }
                    if (effectSprites2 != null) {
                        item[5] = effectSprites2[index].frameOffset(item[4], item[3]);
                        effectSprites2[index].drawFrame(g, scrollX + item[1], scrollY + item[2], item[5], effectSprites2[index].layer);
                    }
                    // While gameStarted is set, the effect's frame stays put and the entry is
                    // never removed.
                    if (gameStarted) {
                        break;
                    }
                    item[3]++;
                    if (item[3] >= effectSprites2[index].frameLength(item[4])) {
                        damageNumbers.removeElementAt(i);
                        i--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean isOutOfRange(int index, Object[] array) {
        return array == null || index < 0 || index >= array.length;
    }

    /**
     * Record layout is x, y, value, rise offset (starting at 0), and the coin flag.
     */
    public static void addHpNumber(int x, int y, int value, int val) {
        int[] hp = new int[]{x, y, value, 0, val};
        hpNumbers.addElement(hp);
    }

    private static void drawHpNumbers(Graphics g) {

        for (int i = 0; i < hpNumbers.size(); i++) {
            int[] tip = (int[]) hpNumbers.elementAt(i);
            String s = "-" + tip[2];
            drawNumber(g, digitImage4, s, scrollX + tip[0] - (s.length() * 10) / 2, scrollY + tip[1] - tip[3], 10, 0);
            // The number is drawn at offsets 0, 4, ... 20, which is six paints, and then removed.
            tip[3] += 4;
            if (tip[3] > 20) {
                hpNumbers.removeElementAt(i);
                i--;
            }
            // The coin icon shows only for the early part of the rise, while the offset is under
            // 15.
            if (tip[4] > 0 && tip[3] < 15) {
                g.drawImage(coinImage, scrollX + tip[0], scrollY + tip[1] - tip[3], 0);
            }
        }
    }

    /**
     * The screen test uses the magnitude of the scroll offsets. It allows a 40 pixel margin left
     * and right and 80 pixels top and bottom.
     */
    private static boolean isOnScreen(Fighter a) {
        return a.posX + a.spriteW + 40 > absValue(scrollX) && a.posY + a.spriteH + 80 > absValue(scrollY) && a.posX < absValue(scrollX) + screenWidth + 40 && a.posY < absValue(scrollY) + screenHeight + 80;
    }

    public static int calcDamageBetween(Fighter attacker, Fighter defender) {
        return reduceDamage(attacker.getAttackBonus(), defender.getDefenseTotal());
    }

    /**
     * Defence reduces damage by def / (def + 300) percent. For example, def 300 gives 50%, so base
     * 80 becomes 40. A random bonus of up to 10% of the result, here 0..4, is then added. With def
     * 0 there is no reduction.
     */
    public static int reduceDamage(int baseDamage, int def) {
        int reduction = def * 100 / (def + 300);

        int finalDamage = baseDamage - baseDamage * reduction / 100;

        return finalDamage + randomRange(0, finalDamage * 10 / 100);
    }

    private static void drawToast(Graphics g) {
        // The title box stays in the top-right corner for musicDelay paints.
        if (musicDelay > 0) {
            musicDelay--;
            int w = measureText(currentTitle) + charWidth * 2;
            int h = fontHeight * 2;
            int x = screenWidth - w;
            int y = 0;

            drawBox(g, x, y, w, h);

            g.setColor(0xff00ff);
            g.drawString(currentTitle, x + charWidth, y + fontHeight / 2, 0);
        }
    }

    private void drawOverlays(Graphics mainGraphics) {
        drawOverlaysPart(mainGraphics);
    }
}
