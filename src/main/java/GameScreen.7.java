import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static final String[] tabNames = {"\u72b6\u6001",
                                      "\u7269\u54c1",
                                      "\u6280\u80fd",
                                      "\u4efb\u52a1",
                                      "\u7cfb\u7edf"};

    Image bannerImage;

    static Vector cache    = new Vector();
    static Vector sprites  = new Vector();
    static Vector eventQueue = new Vector();
    static Vector eventQueue2 = new Vector();
    static Panel fontSmall;
    static Image cursorImage;
    static Image digitImage;
    static Image counterFont;
    static boolean touchedEvent;
    static Panel battleScreen;
    static Panel dialogPanel;
    static Panel infoPanel;
    static Sprite gameMenuSprite;
    static byte menuState;
    static int animTick;
    static int activeIndex;
    static Fighter[] actors = new Fighter[3];
    static boolean autoLoad;
    static boolean[] flags;
    static String currentTitle;
    static String lastMessage;
    static String pendingMap;
    static String lastFile;
    static boolean loadedFlag;
    static int[] flagBits;
    static boolean flagEnabled;
    static Menu mainMenu;
    static Menu statusMenu;
    static Menu itemMenu2;
    static Menu skillMenu;
    static Menu taskMenu;
    static Menu systemMenu;
    static Menu listMenu;
    static Menu bagPanel;
    static Menu confirmMenu;
    static Menu chatPanel;
    static Menu bagPanel2;
    static int score;
    static int levelIndex;
    static int maxStr;
    static int battleState;
    static int frameLimit;
    static int menuFrame;
    static int tileWidth;
    static int tileHeight;
    static int bossHp;
    static int bossMaxHp;
    static int scrollX;                 // 滚屏X偏移
    static int scrollY;                 // 滚屏Y偏移
    static int bossState;
    static int bossLevel;
    Camera scroller;
    int statusStr;
    int statusAgi;
    int statusInt;
    int statusGold;
    int menuX;
    int menuY;
    int menuSpeed;
    int bonusCounter;
    int cameraX;
    int cameraY;
    int viewX;
    int viewY;
    byte slideDirection;
    int slideStep;
    boolean sliding;
    int itemSlot;
    int itemCount2;
    int itemMax;
    int itemIndex;
    int currentEventId;
    int itemCursor;
    static byte[] dataBlock;
    static byte[][] dataChunks;
    static byte[][] dataTable2;
    static byte[][] dataTable3;
    static byte[][] dataTable4;
    Image iconBuy;
    Image eventIcon;
    Image iconUse;
    String[] choiceTexts;
    static byte[] dataBytes;
    boolean itemOpen;
    static int dataCount;
    static int initialOffset = -10;

    static boolean debugMode = false;
    static int frameTick;

    /** 径向渐变圆形 */
    private static void drawGradientCircle(Graphics g, int x, int y, int xr, int yr, int c1, int c2) {
        int r1 = (c1 & 0xFF0000) >> 16,g1 = (c1 & 0xFF00) >> 8,b1 = (c1 & 0xFF);
        int r2 = (c2 & 0xFF0000) >> 16,g2 = (c2 & 0xFF00) >> 8,b2 = (c2 & 0xFF);
        // yr must be at least 15, or yr / 15 is zero and these divisions throw. Each ring is 15 px
        // smaller per side, so yr = 60 gives 4 rings; for c1 = 0xFF0000 and c2 = 0 the red step is
        // 255 / 4 = 63.
        int rStep = Math.abs(r1 - r2) / (yr / 15);
        int gStep = Math.abs(g1 - g2) / (yr / 15);
        int bStep = Math.abs(b1 - b2) / (yr / 15);
        if (rStep <= 0) rStep = 1;
        if (gStep <= 0) gStep = 1;
        if (bStep <= 0) bStep = 1;
        for (int i = 0; i < yr/15; i++) {
            if (r1 > r2) r1 -= rStep; else r1 += rStep;
            if (g1 > g2) g1 -= gStep; else g1 += gStep;
            if (b1 > b2) b1 -= bStep; else b1 += bStep;
            if (r1 < 0) r1 = 0; if (r1 > 0xff) r1 = 0xff;
            if (g1 < 0) g1 = 0; if (g1 > 0xff) g1 = 0xff;
            if (b1 < 0) b1 = 0; if (b1 > 0xff) b1 = 0xff;
            g.setColor(r1, g1, b1);
            g.fillArc((x - xr + xr / 2) + i * 15, (y - yr + yr / 2) + i * 15, xr * 2 - i * 15 * 2, yr * 2 - i * 15 * 2, 0, 360);
        }
        // Twenty short arcs, 18 degrees apart, cover the full circle; animTick % 10 * 18 turns the
        // whole set by 18 degrees per tick.
        for (int i = 0; i < 20; i++) {
            g.setColor(c1);
            g.fillArc(x - xr + xr / 2, y - yr + yr / 2, xr * 2, yr * 2, (animTick % 10 * 18 + i * 18), 1 + (i % 3));
        }
    }

    /** 滚屏 */
    private void updateSlide() {
        if (!sliding) return;
        if (isSlideBlocked(slideDirection, actors[0])) {
            sliding = false;
            return;
        }
        if (canScrollBy(slideDirection, slideStep)) {
            // 更新滚屏坐标
            scrollX += slideStep;
            if (scroller != null) {
                scroller.move(-slideStep, 0);
            }
            // Fighters shift by the same amount as the scroll so they keep their place on the map.
            // Only spriteType 0 entries are Fighters and may be cast.
            for (int j = 0; j < sprites.size(); j++) {
                Sprite sprite = (Sprite) sprites.elementAt(j);
                if (sprite.spriteType == 0) {
                    Fighter fighter = (Fighter) sprite;
                    fighter.posX += slideStep;
                }
            }
            // The step moves one toward 2 each frame (5, 4, 3, 2; 1, 2), so a fast start eases
            // into a steady 2 px scroll.
            if (slideStep > 2) slideStep--;
            if (slideStep < 2) slideStep++;
        } else {
            sliding = false;
        }
    }

    private static boolean canScrollBy(int direction, int delta) {
        switch (direction) {
            // 左移
            case 2: return (scrollX + delta) > screenWidth - (bossLevel * tileWidth);
            // 右移
            case 3: return (scrollX + delta) <= 0;
            default: return true;
        }
    }

    private static boolean isSlideBlocked(byte direction, Fighter fighter) {
        switch (direction) {
            // 左移
            case 2: return (fighter.posX < 50);
            // 右移
            case 3: return (fighter.posX > screenWidth - 50);
            default: return false;
        }
    }

    private static int getStartColumn() {
        if (tileWidth <= 0) return 0;
        // scrollX is kept at or below zero, so its magnitude gives the first visible column. For
        // example, -70 with 16 px tiles gives column 4.
        return Math.abs(scrollX) / tileWidth;
    }

    private static int getStartRow() {
        if (tileHeight <= 0) return 0;
        return Math.abs(scrollY) / tileHeight;
    }

    private static int getVisibleColumns() {
        // One extra column covers a partly visible tile, unless the scene's right edge lands
        // exactly on the screen edge.
        if (bossState * tileWidth + scrollX == screenWidth) return bossHp;
        return bossHp + 1;
    }

    private static void setFlag(int index, int value) {
        // Each int holds only 30 flags, so bits 30 and 31 (including the sign bit) are never used.
        // Index 65 maps to word 2, bit 5.
        if (index < 0 || index >= flagBits.length * 30)
            return;
        int bit = index % 30;
        int word = index / 30;
        if (value == 0) {
            // XOR toggles the bit, so it is applied only when the bit is set, which makes it a
            // clear.
            if (getFlag(index) != 0)
                flagBits[word] = flagBits[word] ^ 1 << bit;
        } else {
            flagBits[word] = flagBits[word] | 1 << bit;
        }
    }

    private static int getFlag(int index) {
        if (index < 0 || index >= flagBits.length * 30)
            return -1;
        int bit = index % 30;
        int word = index / 30;
        // Returns the masked bit (1 << bit), not 1, so callers must test for non-zero. -1 means
        // the index is out of range.
        int value = flagBits[word] & 1 << bit;
        return value;
    }

    public static int countEntitiesOfKind(int kind) {
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite != null && sprite.spriteType == 0) {
                Fighter fighter = (Fighter) sprite;
                if (fighter.faction == kind)
                    count++;
            }
        }

        return count;
    }

    public static Fighter findEntityById(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite.spriteType == 0) {
                Fighter fighter = (Fighter) sprite;
                if (fighter.typeId == id)
                    return fighter;
            }
        }

        return null;
    }

    private static int getVisibleRows() {
        if (bossLevel * tileHeight + scrollY == screenHeight) return bossMaxHp + 1;
        return bossMaxHp + 1;
    }

    /**
     * 绘制地图块
     */
    private void drawMapTiles(Graphics g) {
        if (iconBuy == null || dataChunks == null) {
            return;
        }
        if (!itemOpen) {
            return;
        }
        if (statusMenu != null)
            return;
        // The panel is anchored to the top-right corner with a 2 px margin.
        int offsetX = (screenWidth - itemIndex * itemSlot - 2);
        int offsetY = 0;
        drawPanelBox(g, offsetX - 2, offsetY, itemIndex * itemSlot + 4,
                itemMax * itemCount2 + 4);
        measureText(currentTitle);
        for (int _y = 0; _y < itemMax; _y++) {
            for (int _x = 0; _x < itemIndex; _x++) {
                // 获取地形且绘制
                int tileIndex = getMapTile(_x, _y, 0);
                // Tile bytes are 1-based and their sign is ignored. A stored 0 becomes -1 and is
                // skipped as empty. For example, -5 gives sheet tile 4; with a 64 px sheet and 16
                // px cells that is column 0, row 1.
                tileIndex = Math.abs(tileIndex);
                tileIndex--;
                int imgX = tileIndex % (iconBuy.getWidth() / itemSlot);
                int imgY = tileIndex / (iconBuy.getWidth() / itemSlot);
                if (tileIndex >= 0) {
                    byte ani = getMapTile(_x, _y, 1);
                    drawMapTile(g, iconBuy, imgX * itemSlot, imgY * itemCount2,
                            itemSlot, itemCount2, _x
                                    * itemSlot + offsetX, _y * itemCount2 + 2,
                            ani);
                    if (tileIndex % 3 == 0) {
                        drawMapTile(g, iconBuy, imgX * itemSlot, imgY
                                * itemCount2, itemSlot, itemCount2, _x
                                * itemSlot + offsetX, _y * itemCount2 + 2, ani);
                    }
                }
            }
        }
        for (int i = 0; i < cache.size(); i++) {
            String[] textNpc = (String[]) cache.elementAt(i);
            if (textNpc == null)
                continue;

            int pos = parseIntOrDefault(textNpc[0]);
            int id = parseIntOrDefault(textNpc[1]);
            int type = parseIntOrDefault(textNpc[2]);
            // pos is a row-major cell index. With 10 columns, pos 23 is x 3, y 2.
            int x = pos % itemIndex;
            int y = pos / itemIndex;
            if (type == 2) {
                if (eventIcon != null)
                    g.drawImage(eventIcon, x * itemSlot + offsetX + 2, y
                            * itemCount2 + 2 + 3, 0);
            }
            if (currentEventId == id && iconUse != null) {
                // The marker is hidden on every fifth tick, so it blinks.
                if (animTick % 5 != 0)
                    g.drawImage(iconUse, x * itemSlot + offsetX + 1, y
                            * itemCount2 + 2, 0);
            }
        }
    }

    /**
     * 绘制场景地图块
     */
    private void drawSceneTiles(Graphics g) {
        // This is cleared every frame before the triggers are checked, so it reports only contacts
        // made this frame.
        touchedEvent = false;
        if (cursorImage == null)
            return;
        if (dataTable3 == null)
            return;
        int startX = getStartColumn();
        int startY = getStartRow();
        int drawX = getVisibleColumns();
        int drawY = getVisibleRows();
        if (scroller != null) {
            int offsetY = 0;
            if (debugMode) {
                if (score % 2 == 0) {
                    offsetY = offsetY + frameTick;
                } else {
                    offsetY = offsetY - frameTick;
                }
            }
            // With a scroller, drawing is delegated to it and its view and camera values are
            // copied back. Otherwise tiles are drawn by hand below.
            scroller.draw(g, 0, -offsetY);
            viewX = scroller.viewX;
            viewY = scroller.viewY;
            cameraX = scroller.cameraX;
            cameraY = scroller.cameraY;
        } else {
            // The counts become exclusive end bounds for the loops.
            drawX += startX;
            drawY += startY;
            for (int _y = startY; _y < drawY; _y++) {
                for (int _x = startX; _x < drawX; _x++) {
                    // 获取地形且绘制
                    int tileIndex = getSceneTile(_x, _y, 0);
                    tileIndex = Math.abs(tileIndex);
                    tileIndex--;
                    if (cursorImage == null)
                        return;
                    int imgX = tileIndex % (cursorImage.getWidth() / tileWidth);
                    int imgY = tileIndex / (cursorImage.getWidth() / tileWidth);
                    if (tileIndex >= 0) {
                        byte ani = getSceneTile(_x, _y, 1);
                        drawMapTile(g, cursorImage, imgX * tileWidth, imgY
                                * tileHeight, tileWidth, tileHeight, _x
                                * tileWidth + scrollX, _y * tileHeight
                                + scrollY, ani);
                    }
                }
            }
        }
        checkEventTriggers();
    }

    private void checkEventTriggers() {
        int j = 0;
        int k = 0;
        for (int i = 0; i < cache.size(); i++) {
            String npc[] = (String[]) cache.elementAt(i);
            if (npc == null)
                continue;
            int npcID = parseIntOrDefault(npc[1]);
            // choiceTexts runs parallel to cache, so it must have at least cache.size() entries.
            if (choiceTexts[i].equals("1"))
                k++;
            // A "3" entry loads lastFile only once, guarded by loadedFlag, or opens the menu panel
            // when there is no file. Either way, the scan ends here.
            if (choiceTexts[i].equals("3")) {
                if (lastFile != null) {
                    if (!loadedFlag) {
                        loadScript(lastFile);
                        loadedFlag = true;
                    }
                } else {
                    flagEnabled = true;
                }
                return;
            }
            // This can only hold on the last entry, once every entry has been "1".
            if (k != 0 && k == cache.size()) {
                flagEnabled = true;
                return;
            }
            if (currentEventId == npcID && (choiceTexts[i].equals("1") || (countEntitiesOfKind(1) <= 0 && hasPendingScript()))) {
                j = 1;
                break;
            }
        }

        if (j != 0 || !hasPendingScript()) {
            for (int i = 0; i < eventQueue2.size(); i++) {
                String npc[] = (String[]) eventQueue2.elementAt(i);
                int eventID = parseIntOrDefault(npc[0]);
                // eventID is a row-major cell index with bossLevel cells per row.
                int eventX = eventID % bossLevel * tileHeight + scrollX;
                int eventY = eventID / bossLevel * tileWidth + scrollY;
                int bossX = actors[activeIndex].getCenterX();
                int bossY = actors[activeIndex].getCenterY();
                // The trigger box is inset by 3 px at the sides and 6 px at top and bottom, and is
                // tested against a 14x8 box around the actor's centre. flags[i] latches so that
                // the event fires once per entry.
                if (!flags[i] && rectsOverlap(eventX + 3, eventY + 6, tileWidth - 6, tileHeight - 12, bossX - 7, bossY - 4,
                        14, 8)) {
                    flags[i] = true;
                    if (eventQueue != null && eventQueue.size() == 0) {
                        touchedEvent = true;
                        // A script starts only when no events are queued, menuState is 2 and the
                        // actor is in state 0, 1 or 7.
                        if (menuState == 2
                                && (
                                        actors[0].state == 0 || actors[0].state == 1 || actors[0].state == 7)) {
                            autoLoad = false;
                            loadScript("/" + npc[1] + ".ms");
                            return;
                        }
                    }
                }
                // The release test uses the wider, un-inset box, so an actor standing on the edge
                // of the inset box does not retrigger the event every frame.
                if (flags[i] && !rectsOverlap(eventX, eventY + 6, tileWidth, tileHeight - 12, bossX - 7, bossY - 4, 14, 8))
                    flags[i] = false;
            }
        }
    }

    private static boolean hasPendingScript() {
        if (pendingMap != null)
            return true;
        else
            return false;
    }

    private void drawMenuPanel(Graphics g) {
        if (!flagEnabled) {
            menuFrame = 0;
            return;
        }
        if (gameMenuSprite == null) {
            gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act",
                    1);
            gameMenuSprite.zOrder = 100;
            menuX = screenWidth;
            menuY = screenHeight;
            menuY = screenHeight / 2;
            menuSpeed = screenWidth / 4;
        }
        if (bannerImage == null)
            this.bannerImage = loadImage("/sr.png");
        menuFrame++;
        if (gameMenuSprite == null)
            return;
        // The panel slides in from the right while its speed halves each frame. For width 240 the
        // speeds are 60, 30, 15, 7, 3, 1 and 0, so it settles at x 124.
        menuX -= menuSpeed;
        if (menuSpeed > 0)
            menuSpeed /= 2;
        if (menuX < screenWidth / 2) {
            menuX = screenWidth / 2;
            menuY = screenHeight / 2;
            menuSpeed = 0;
        }
        Hitbox td1 = gameMenuSprite.getFrameRect(34);
        Hitbox td2 = gameMenuSprite.getFrameRect(36);
        Hitbox td3 = gameMenuSprite.getFrameRect(38);
        Hitbox td4 = gameMenuSprite.getFrameRect(35);
        Hitbox td5 = gameMenuSprite.getFrameRect(37);
        Hitbox td6 = gameMenuSprite.getFrameRect(42);
        gameMenuSprite.setFrame(0);
        gameMenuSprite.draw(g, menuX, menuY);
        // Each shown value counts up by one per frame until it reaches its target.
        statusStr++;
        if (statusStr > maxStr)
            statusStr = maxStr;
        drawDigits(g, digitImage, "" + statusStr,
                menuX + td1.x + td1.width + 10, menuY + td1.y, 10, 0);
        statusAgi++;
        if (statusAgi > battleState)
            statusAgi = battleState;
        drawDigits(g, digitImage, "" + statusAgi,
                menuX + td2.x + td2.width + 10, menuY + td2.y, 10, 0);
        statusInt++;
        if (statusInt > frameLimit)
            statusInt = frameLimit;
        drawDigits(g, digitImage, "" + statusInt,
                menuX + td3.x + td3.width + 10, menuY + td3.y, 10, 0);
        if (bannerImage != null)
            g.drawImage(bannerImage, menuX + td4.x + td4.width, menuY + td4.y - 5,
                    0);
        statusGold++;
        if (statusGold > bonusCounter)
            statusGold = bonusCounter;
        String coin_text = "" + statusGold;
        // The number is right-aligned, with 25 px per digit.
        drawDigits(g, counterFont, coin_text, menuX + td6.x + 60 - coin_text.length() * 25,
                menuY + td5.y + td5.height - 20,
                25, 0);
        // After 30 frames, a press first jumps the counters to their final values. Only a press
        // with all counters already complete closes the panel and applies the gold.
        if (actionPressed && menuFrame > 30) {
            menuFrame = 50;
            if (statusStr != maxStr || statusAgi != battleState
                    || statusInt != frameLimit
                    || statusGold != bonusCounter) {
                statusStr = maxStr;
                statusAgi = battleState;
                statusInt = frameLimit;
                statusGold = bonusCounter;
                return;
            }
            flagEnabled = false;
            actors[0].dead = false;
            actors[0].stamina += bonusCounter;
            bannerImage = null;
            statusStr = 0;
            statusAgi = 0;
            statusInt = 0;
            statusGold = 0;
            bonusCounter = 0;
            // A dead actor comes back with 1 hp and 1 armor.
            if (actors[0].hp <= 0) {
                levelIndex = 0;
                actors[0].hp = 1;
                actors[0].armor = 1;
                actors[0].state = 0;
            }
            loadMap("/word1.map", "/lit.png");
            if (pendingMap == null)
                loadScript("/2.ms");
            else
                loadScript(pendingMap);
            // pendingMap is cleared after use, so hasPendingScript turns false.
            pendingMap = null;
            lastMessage = null;
            return;
        }
    }

    /**
     * 获取场景地形
     */
    private static byte getSceneTile(int _x, int _y, int type) {
        // Any out-of-range cell reads as 0, which the drawing code treats as empty.
        if (dataTable3 == null || _y < 0 || _y >= dataTable3.length || _x < 0
                || _x >= dataTable3[0].length)
            return 0;
        switch (type) {
            // 地形
            case 0:
                return dataTable3[_y][_x];
            case 1:
                return dataTable4[_y][_x];
        }
        return 0;
    }

    /**
     * 获取地形
     */
    private static byte getMapTile(int _x, int _y, int type) {
        // dataChunks must be non-null here; drawMapTiles checks it before calling. Both tables are
        // assumed rectangular and the same size.
        if (_y < 0 || _y >= dataChunks.length || _x < 0
                || _x >= dataChunks[0].length)
            return 0;
        switch (type) {
            // 地形
            case 0:
                return dataChunks[_y][_x];
            case 1:
                return dataTable2[_y][_x];
        }
        return 0;
    }

    private static byte readScriptByte() {
        byte b = dataBytes[dataCount];
        dataCount += 1;
        return b;
    }

    private static short readScriptShort() {
        byte b1 = dataBytes[dataCount];
        byte b2 = dataBytes[dataCount + 1];
        // The value is big-endian. 0x01 0x2C gives 300, and 0xFF 0xFE gives -2 after the cast.
        int ret = (b1 & 0xFF) << 8 | b2 & 0xFF;
        dataCount += 2;
        return (short) ret;
    }

    private static String readScriptString() {
        String str = null;
        // The string has a 2-byte unsigned length followed by that many UTF-8 bytes. The cursor
        // moves past it even if decoding fails and null is returned.
        int len = (dataBytes[dataCount] & 0xFF) << 8 | dataBytes[dataCount + 1] & 0xFF;
        dataCount += 2;
        int pos = dataCount;
        dataCount += len;
        try {
            str = new String(dataBytes, pos, len, "UTF-8");
        } catch (Exception exception) {
        }
        return str;
    }

    private byte readMapByte() {
        byte b = dataBlock[itemCursor];
        itemCursor += 1;
        return b;
    }

    private short readMapShort() {
        byte b1 = dataBlock[itemCursor];
        byte b2 = dataBlock[itemCursor + 1];
        int ret = (b1 & 0xFF) << 8 | b2 & 0xFF;
        itemCursor += 2;
        return (short) ret;
    }

    private String readMapString() {
        String str = null;
        // This uses the same layout as readScriptString, over dataBlock and itemCursor.
        int len = (dataBlock[itemCursor] & 0xFF) << 8 | dataBlock[itemCursor + 1] & 0xFF;
        itemCursor += 2;
        int pos = itemCursor;
        itemCursor += len;
        try {
            str = new String(dataBlock, pos, len, "UTF-8");
        } catch (Exception exception) {
        }
        return str;
    }

    public static boolean rectsOverlap(int a1, int b1, int a2, int b2, int a3,
                                       int b3, int a4, int b4) {
        // Rectangles are (x, y, width, height). Edges that only touch do not count as overlapping.
        return !(b3 + b4 <= b1 || b3 >= b1 + b2 || a3 + a4 <= a1 || a3 >= a1
                + a2);
    }

    public static HitResult getOverlapRegion(int i, int j, int k, int l, int i1,
                                             int j1, int k1, int l1) {
        // Unlike rectsOverlap, touching edges count here. Null means there is no overlap.
        if (l1 + j1 < j || j1 > j + l || k1 + i1 < i || i1 > i + k)
            return null;
        else
            return overlapCenter(
                    i, j, k, l, i1, j1, k1, l1);
    }

    private void loadMap(String maps, String res) {
        itemCursor = 0;
        if (choiceTexts != null) {
            for (int k = 0; k < choiceTexts.length; k++)
                choiceTexts[k] = null;
            // choiceTexts is dropped here, so the check below always rebuilds it with every entry
            // set to "0".
            choiceTexts = null;
        }
        clearData();
        iconBuy = null;
        eventIcon = null;
        iconUse = null;
        maps = "/map" + maps;
        iconBuy = loadMapImage(res);
        eventIcon = loadImage("/ltbos.png");
        iconUse = loadImage("/ltnpc.png");
        try {
            dataBlock = readResourceBytes(maps);
            if (dataBlock != null) {
                // The layout is: two shorts and a string, all skipped; rows; columns; cell width
                // and height as signed bytes (so at most 127); layer 0 then layer 1 as rows x
                // columns bytes; the entry count; then for each entry a short cell index and an id
                // string.
                readMapShort();
                readMapShort();
                readMapString();
                itemMax = readMapShort(); // y
                itemIndex = readMapShort(); // x
                itemSlot = readMapByte();
                itemCount2 = readMapByte();
                dataChunks = new byte[itemMax][itemIndex];
                dataTable2 = new byte[itemMax][itemIndex];
                for (int i4 = 0; i4 < itemMax; i4++) {
                    for (int i5 = 0; i5 < itemIndex; i5++)
                        dataChunks[i4][i5] = readMapByte();

                }
                for (int i6 = 0; i6 < itemMax; i6++) {
                    for (int i7 = 0; i7 < itemIndex; i7++)
                        dataTable2[i6][i7] = readMapByte();

                }
                short npcC = readMapShort();
                if (choiceTexts == null) {
                    choiceTexts = new String[npcC];
                    for (int k2 = 0; k2 < choiceTexts.length; k2++)
                        choiceTexts[k2] = "0";

                }
                for (int i7 = 0; i7 < npcC; i7++) {
                    int npcX = readMapShort();
                    String npcMS = readMapString();
                    String npc[] = {"" + npcX, "" + npcMS, choiceTexts[i7]};
                    cache.addElement(npc);
                }

                for (int k2 = 0; k2 < cache.size(); k2++)
                    if (choiceTexts[k2].equals("0")) {
                        String npc[] = (String[]) cache.elementAt(k2);
                        int npcID = parseIntOrDefault(npc[1]);
                        // Ids below -1 mark type "2" entries. The id is stored as its absolute
                        // value.
                        if (npcID < -1) {
                            npcID = absValue(npcID);
                            choiceTexts[k2] = "2";
                            String npc2[] = {npc[0], npcID + "",
                                    choiceTexts[k2]};
                            cache.setElementAt(npc2, k2);
                        }
                    }

                // The raw buffer is released once parsed. After an exception, whatever was already
                // read stays in place.
                dataBlock = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
