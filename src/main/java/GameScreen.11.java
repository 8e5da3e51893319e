import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int initY = -10;
    static final String[] tabNames = {"状态", "物品", "技能", "任务", "系统"};
    static final String[] menuLabels = {"返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"};
    static Menu statusMenu;
    static Menu itemMenu;
    static Menu skillMenu;
    static Menu taskMenu;
    static Menu systemMenu;
    static Menu settingMenu;
    static Menu helpMenu;
    static Menu shopMenu;
    static Menu tradeMenu;
    static Menu selectMenu;
    static Menu listMenu;
    static Panel infoPanel;
    static Panel textPanel;
    static Image cursorImage;
    static Vector sprites = new Vector();
    static Vector eventQueue = new Vector();
    static Vector variables = new Vector();
    static byte imageCount;
    static byte imageCapacity = 40;
    static String[] imageNames = new String[imageCapacity];
    static Image[] images = new Image[imageCapacity];
    static byte itemCount;
    static final byte itemCapacity = imageCapacity;
    static String[] itemNames = new String[itemCapacity];
    static Effect[] itemEffects = new Effect[itemCapacity];
    static byte menuState;
    static int offsetX;
    static int offsetY;
    static Fighter[] actors = new Fighter[3];
    static Fighter cursorActor;
    static boolean paused;
    static int petFood;
    static String curTitle;
    static int musicDelay;
    static String scriptPath = "/1.ms";
    static String currentScript = scriptPath;
    static int money;
    static int loadStep;
    Sprite buddySprite;
    Image bg;
    static int selectedIndex = -1;
    static int blockInput;
    static boolean shortcutMenuOpen;
    Sprite focusSprite;
    static boolean dialogOpen;
    static int command = -1;
    static int[] itemIds = new int[10];
    int savedCameraX;
    int savedCameraY;
    int savedTileX;
    int savedTileY;
    int posX;
    int posY;
    int savedState;
    boolean hasSavedPos;
    static boolean busy;
    static int cornerFrames;
    static Fighter targetActor;
    static int scriptWait;
    static int scriptLine;
    int mapIndex = 0;
    String[] loadingLines;
    static int tileWidth;
    static int tileHeight;
    static int cameraX;
    static int cameraY;
    static int mapRows;
    static int mapCols;
    Camera camera;
    static boolean flagEnabled;
    static Vector cache = new Vector();
    static byte[] dataBlock;
    static byte[][] dataChunks;
    static byte[][] dataTable2;
    static byte[][] dataTable3;
    static byte[][] dataTable4;
    static int dataCount;
    static Vector eventQueue2 = new Vector();
    static boolean gameStarted;
    int moveTargetX;
    int moveTargetY;
    int moveSpeed;
    boolean moving;
    int moveCount;
    int moveStartX;
    int moveStartY;
    int waitTime;
    boolean waiting;
    Menu mainMenu;
    static Panel promptPanel;
    static int promptCommand;
    int skipLines;
    static int evalCounter;
    static int lastEvalCounter;
    int heroId = 3;
    static boolean dashUsed;
    static int chainMax;

    /**
     * missid is written before the check, so scripts also see a negative result when no mission is
     * picked.
     */
    private static void loadMissionMap(int index) {
        int missionIndex = DataUtil.pickIndex(DataUtil.getMissionIds(index));
        setVariableValue("missid", missionIndex);
        if (missionIndex < 0) {
            return;
        }
        loadScript("/M" + missionIndex + ".ms");
    }

    private static void loadMapById(int id) {
        if (id < 0) {
            return;
        }
        loadScript("M" + id);
    }

    private void handleCommand(int cmd) {
        switch (cmd) {
            case 0:
                openMenu(53);
                break;
            case 1:
                openMenu(49);
                shortcutMenuOpen = false;
                break;
            case 2:
                openMenu(51);
                break;
            case 3:
                openMenu(55);
                break;
            case 4:
                openMenu(57);
                break;
            case 5:
                cornerFrames = 5;
                command = 1;
                setRunning(true);
                break;
            case 6:
                dashUsed = true;
                actors[0].actionState = 8;
                actors[0].animFrame = 0;
                actors[0].animTick = 0;
                break;
            case 7:
                actors[0].startBlock();
                break;
            // Command 8 opens the same menu as command 0.
            case 8:
                openMenu(53);

        }

    }

    /**
     * A label line has event code 85 and the label text after the 3-character code. Every line
     * needs at least 3 characters. The loop does not stop at a match, so the last matching label
     * wins.
     */
    private static void jumpToLabel(String label, Fighter npc) {
        String line;
        if (npc != null) {
            for (int i = 0; i < npc.scriptLines.length; i++) {
                line = npc.scriptLines[i];
                int event = parseIntOrDefault(line.substring(0, 0 + 3));
                String labelx = line.substring(3, line.length());
                if (event == 85 && labelx != null && labelx.length() > 0 && labelx.equals(label)) {
                    npc.scriptIndex = i;
                }
            }
        } else {
            for (int i = 0; i < eventQueue.size(); i++) {
                line = (String) eventQueue.elementAt(i);
                int event = parseIntOrDefault(line.substring(0, 0 + 3));
                String labelx = line.substring(3, line.length());
                if (event == 85 && labelx != null && labelx.length() > 0 && labelx.equals(label)) {
                    // When this runs from a queued line, the increment in runEventQueue moves
                    // execution to the line after the label.
                    scriptLine = i;
                }
            }
        }
    }

    private static void logLine(String msg) {
        System.out.println(msg);
    }

    /**
     * menuid is reset to -1 so a script can tell that no choice has been made yet. scriptWait
     * pauses the queue while the menu, state 32, is open.
     */
    private static void showSelectMenu(String items, String title, int xz, int yz) {
        setVariableValue("menuid", -1);
        String textes[] = splitText(items, 9999, '+');
        String title1 = title;
        if (title == null) {
            title1 = "请选择";
        }
        selectMenu = new Menu(xz, yz, title1, textes, 0);
        selectMenu.setOffset(10, 0);
        selectMenu.prevState = menuState;
        menuState = 32;
        scriptWait = 1;
    }

    private static void addVariable(String name, int value) {
        Point p = new Point();
        p.name = name;
        p.value = value;
        variables.addElement(p);
    }

    public static void setRunning(boolean r) {
        gameStarted = r;
    }

    /**
     * One queued line runs per call, and only while scriptWait is 0. The first elementAt needs
     * scriptLine to be inside the queue. Lines covered by skipLines run in the same call, but only
     * the in-range ones.
     */
    private void runEventQueue() {
        String line;
        if (eventQueue.size() > 0) {
            if (scriptWait == 0) {
                line = (String) eventQueue.elementAt(scriptLine);
                executeLine(line, (Fighter) null);
                scriptLine++;
                while (skipLines > 0) {
                    if (scriptLine >= 0 && scriptLine < eventQueue.size()) {
                        line = (String) eventQueue.elementAt(scriptLine);
                        executeLine(line, (Fighter) null);
                    }
                    scriptLine++;
                    skipLines--;
                }

                logScriptLine(line);

                // When the end is passed, the queue is emptied and the index is rewound, so a new
                // script starts at line 0.
                if (scriptLine >= eventQueue.size()) {
                    scriptLine = 0;
                    eventQueue.removeAllElements();
                }
            }

        }

    }

    private static Fighter findNpcById(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.kind == 0) {
                Fighter npc = (Fighter) s;
                if (npc.id == id) {
                    return npc;
                }
            }
        }
        return null;
    }

    private void setNpcVisible(int id, int vis) {
        Fighter npc = findNpcById(id);
        if (npc != null) {
            if (vis == 0) {
                npc.visible = false;
            } else {
                npc.visible = true;
            }
        }
    }

    private static void moveSpritesById(int id, int x, int y, int layer, int path) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.kind == 0) {
                Fighter npc = (Fighter) s;
                if (npc.id == id) {
                    npc.moveTo(x, y, layer, path);
                }
            }
        }
    }

    private static void syncPlayerPosition() {
        actors[0].hp = actors[0].maxHp;
        actors[0].mp = actors[0].maxMp;
        actors[0].locked = false;
    }

    private void stepMove() {
        if (moving) {
            updateCameraBounds();

            // Camera offsets are negative pixels, so a target tile of 10 with 16-pixel tiles gives
            // mx = -160. With cameraX = -100 and speed 6, only the second horizontal branch fires,
            // scrolling to -106.
            int mx = -this.moveTargetX * tileWidth;
            int my = -this.moveTargetY * tileHeight;
            int a = absValue(cameraX);
            int b = absValue(cameraY);
            int a2 = mapCols * tileWidth - BaseCanvas.screenWidth;
            int b2 = mapRows * tileHeight - BaseCanvas.screenHeight;

            boolean canMoveLeft = true;
            boolean canMoveRight = true;
            boolean canMoveUp = true;
            boolean canMoveDown = true;

            // Each axis moves a full step only while more than moveSpeed pixels remain and the
            // step stays inside the 0..a2 or 0..b2 scroll range. The camera can therefore stop up
            // to moveSpeed pixels short of the target.
            if (cameraX + moveSpeed < mx && a - moveSpeed >= 0) {
                scrollBy(moveSpeed, 0);
                if (camera != null) {
                    camera.shift(-moveSpeed, 0);
                }
            } else {
                canMoveLeft = false;
            }

            if (cameraX - moveSpeed > mx && a + moveSpeed <= a2) {
                scrollBy(-moveSpeed, 0);
                if (camera != null) {
                    camera.shift(moveSpeed, 0);
                }
            } else {
                canMoveRight = false;
            }

            if (cameraY + moveSpeed < my && b - moveSpeed >= 0) {
                scrollBy(0, moveSpeed);
                if (camera != null) {
                    camera.shift(0, -moveSpeed);
                }
            } else {
                canMoveUp = false;
            }

            if (cameraY - moveSpeed > my && b + moveSpeed <= b2) {
                scrollBy(0, -moveSpeed);
                if (camera != null) {
                    camera.shift(0, moveSpeed);
                }
            } else {
                canMoveDown = false;
            }

            // The move ends only when no axis can step. Clearing scriptWait then lets the event
            // queue resume.
            if (canMoveLeft == false && canMoveRight == false && canMoveUp == false && canMoveDown == false) {
                moving = false;
                scriptWait = 0;
            }
        }
    }

    private void startMove(int x, int y, int speed, int isSync) {
        this.moveTargetX = x;
        this.moveTargetY = y;
        // This turns the target tile into the camera's top-left tile so the target ends up
        // centered. With a 240-pixel screen and 16-pixel tiles, 240/16/2 = 7, so tile 20 becomes
        // 13.
        this.moveTargetX -= BaseCanvas.screenWidth / tileWidth / 2;
        this.moveTargetY -= BaseCanvas.screenHeight / tileHeight / 2;
        if (speed <= 0) {
            speed = 6;
        }
        this.moveSpeed = speed;
        moving = true;
        scriptWait = 1;

        // The start position is recorded only on the first move since the last startWait, which
        // resets moveCount.
        if (moveCount == 0) {
            this.moveStartX = cameraX;
            this.moveStartY = cameraY;
        }
        moveCount++;
        // A synchronous move runs stepMove in a loop right away. Once moving turns false, the
        // remaining calls do nothing.
        if (isSync == 1) {
            int step = absValue(this.moveTargetX * tileWidth + this.moveTargetY * tileHeight - (x + y));
            for (int i = 0; i < step; i++) {
                stepMove();
            }
        }
    }

    private void startWait(int time) {
        if (time <= 0) {
            time = 6;
        }
        this.waitTime = time;
        this.waiting = true;
        scriptWait = 1;
        moveCount = 0;
    }

    public static void showMessage(String text) {
        XMidlet.instance.messageBar.show(text);
    }

    public static void showNotice(String msg, int frame) {
        MessageBox.show(msg, frame);
    }

    private static void addMoney(int n) {
        money += n;
    }

    private void createServiceMenu() {
        String[] items = {"随身商店", "金钱5万", "连升5级"};
        this.mainMenu = new Menu(0, 0, "增值服务", items, 0);
        this.mainMenu.serviceMode = true;
        this.mainMenu.prevState = menuState;
        menuState = 35;
    }

    /**
     * autoClose is off, so the panel stays until answered. promptCommand holds the command to act
     * on.
     */
    private static void showPrompt(String title, String content, int cmd) {
        promptCommand = cmd;
        promptPanel = new Panel(title, content, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        promptPanel.autoClose = false;
        promptPanel.okLabel = "确定";
        promptPanel.cancelLabel = "取消";
        promptPanel.prevState = menuState;
        menuState = 22;
    }

    /**
     * After a removal, i is stepped back so the element that shifted into slot i is still checked.
     * selectedIndex is reset because indices shift. Type 0 matches id, and any other type matches
     * groupId.
     */
    private static void removeSprites(int id, int type) {
        selectedIndex = -1;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.kind == 0) {
                Fighter npc = (Fighter) s;
                if (type == 0) {
                    if (npc.id == id) {
                        sprites.removeElementAt(i--);
                    }
                } else if (npc.groupId == id) {
                    sprites.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * This is the reverse of setNpcVisible: 0 here shows the actor.
     */
    private static void setPlayerVisible(int index, int vis) {
        if (vis == 0) {
            actors[index].visible = true;
        } else {
            actors[index].visible = false;
        }
    }

    /**
     * Only the first matching NPC is changed. A speed of 0 or less leaves the old speed and marks
     * the NPC stationary. The byte cast wraps speeds above 127.
     */
    private static void setSpriteBounds(int id, int leftBound, int rightBound, int topBound, int bottomBound, int speed, int type) {
        Fighter npc = null;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite.kind == 0) {
                Fighter candidate = (Fighter) sprite;
                boolean correct = false;
                if (type == 0) {
                    correct = candidate.id == id;
                } else {
                    correct = candidate.groupId == id;
                }
                if (correct) {
                    npc = candidate;
                    break;
                }
            }
        }
        if (npc != null) {
            npc.left = leftBound;
            npc.right = rightBound;
            npc.top = topBound;
            npc.bottom = bottomBound;
            if (speed > 0) {
                npc.speed = (byte) speed;
                npc.stationary = false;
            } else {
                npc.stationary = true;
            }
        }
    }

    /**
     * Negative amounts are ignored, and the balance is clamped at 0 rather than going negative.
     */
    private static void spendMoney(int n) {
        if (n < 0) {
            return;
        }
        money -= n;
        if (money < 0) {
            money = 0;
        }
    }

    /**
     * The result is also written to the "money" script variable, but only if that variable already
     * exists.
     */
    private static boolean hasMoney(int n) {
        if (money >= n) {
            setVariableValue("money", 1);
            return true;
        } else {
            setVariableValue("money", 0);
            return false;
        }
    }

    /**
     * A type of 0 means the player. Any other type is taken as an NPC id, so an NPC with id 0
     * cannot be turned from here.
     */
    private static void setSpriteFrame(int type, int id) {
        if (type == 0) {
            actors[0].direction = Fighter.directionOf(id);
        } else {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                if (s.kind == 0) {
                    Fighter npc = (Fighter) s;
                    if (npc.id == type) {
                        npc.direction = Fighter.directionOf(id);
                    }
                }
            }
        }

    }

    private static boolean evalCondition(String cond) {
        return evalScriptCondition(cond, (Fighter) null);
    }

    // Compares "left<op>right" where op is one of < = > ! and each side is a number or a variable
    private static boolean evalScriptCondition(String cond, Fighter npc) {
        int v1;
        int v2;
        String leftName;
        String rightName;
        int gType;

        lastEvalCounter = evalCounter;
        evalCounter++;
        String[] signs;

        if (npc != null) {
            npc.lastEvalCount = npc.evalCount;
            npc.evalCount++;

        }

        if (cond == null || cond.equals("")) {
            return false;
        }

        signs = new String[]{"<", "=", ">", "!"};
        gType = 0;
        int idx = 0;
        for (int i = 0; i < signs.length; i++) {
            idx = cond.indexOf(signs[i]);
            if (idx >= 0) {
                gType = i;
                break;
            }
        }
        if (idx < 0) {
            return false;
        }
        leftName = cond.substring(0, idx);
        v1 = 0;
        if (hasVariable(leftName)) {
            v1 = getVariable(leftName);

        } else {
            String szStr = parseVarRef(leftName);
            if (szStr != null) {
                v1 = resolveValue(szStr, npc);

            }
        }

        rightName = cond.substring(idx + 1,
                cond.length());
        // 9898998 is the "not a number" result, so a literal 9898998 on the right is looked up as
        // a variable name instead. A left side that is neither a variable nor a &reference counts
        // as 0.
        v2 = parseIntOrDefault(rightName);
        if (v2 == 9898998) {
            if (hasVariable(rightName)) {
                v2 = getVariable(rightName);
            } else {
                String szStr = parseVarRef(rightName);
                if (szStr != null) {
                    v2 = resolveValue(szStr, npc);
                }
            }
        }

        if (idx < 0) {
            return false;
        }

        switch (gType) {
            case 0:
                if (v1 < v2) {
                    return true;
                }
                return false;
            case 1:
                if (v1 == v2) {
                    return true;
                }
                return false;
            case 2:
                if (v1 > v2) {
                    return true;
                }
                return false;
            case 3:
                if (v1 != v2) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // 9898998 marks a value that could not be resolved
    private static int resolveValue(String szStr, Fighter npc) {
        int v = 9898998;
        if (szStr.equals("npcstate")) {
            if (npc != null) {
                v = npc.npcState;
            }
        } else if (szStr.equals("actstate")) {
            v = npc.actionState;
        } else if (szStr.equals("suffernum")) {
            v = npc.sufferCount;

        } else if (szStr.equals("hp")) {
            v = npc.hp;
        } else if (szStr.equals("nrnd")) {
            v = npc.randomValue;
        } else if (szStr.equals("rx")) {
            v = actors[0].tileX;
        } else if (szStr.equals("ry")) {
            v = actors[0].tileY;
        } else if (szStr.equals("nx")) {
            if (npc != null) {
                v = npc.tileX;
            }
        } else if (szStr.equals("ny")) {
            if (npc != null) {
                v = npc.tileY;
            }
        } else if (szStr.equals("rlevel")) {
            v = actors[0].level;
        } else if (szStr.equals("nlevel")) {
            if (npc != null) {
                v = npc.level;
            }
        } else if (szStr.equals("buy0")) {
            return itemIds[0];

        }
        return v;
    }

    /**
     * Only existing variables change, since nothing here creates one. With duplicate names, every
     * copy is updated.
     */
    public static void setVariableValue(String szName, int nValue) {
        for (int i = 0; i < variables.size(); i++) {
            Point p = (Point) variables.elementAt(i);
            if (p.name.equals(szName)) {
                p.value = nValue;
            }
        }
    }

    public static void setVariableTag(String szName, int nTag) {
        for (int i = 0; i < variables.size(); i++) {
            Point p = (Point) variables.elementAt(i);
            if (p.name.equals(szName)) {
                p.tag = nTag;
            }
        }
    }

    private static boolean hasVariable(String szName) {
        for (int i = 0; i < variables.size(); i++) {
            Point p = (Point) variables.elementAt(i);
            if (p.name.equals(szName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing variable reads as 0, the same as a stored 0, so use hasVariable to tell them
     * apart. With duplicates, the first match wins.
     */
    public static int getVariable(String szName) {
        for (int i = 0; i < variables.size(); i++) {
            Point p = (Point) variables.elementAt(i);
            if (p.name.equals(szName)) {
                return p.value;
            }
        }
        return 0;
    }

    public static int getVariableTag(String szName) {
        for (int i = 0; i < variables.size(); i++) {
            Point p = (Point) variables.elementAt(i);
            if (p.name.equals(szName)) {
                return p.tag;
            }
        }
        return 0;
    }

    /**
     * idx is 1-based and counts comma-separated fields after the 3-character event code. An
     * out-of-range idx gives null.
     */
    private static String getScriptArg(String line, int idx) {
        idx--;
        String body;
        body = line.substring(3,
                0 + line.length());
        String[] parts = splitText(body, -1, ',');
        if (idx >= 0 && idx < parts.length) {
            return parts[idx];
        }
        return null;
    }

    /**
     * Only these four spellings count as true. A missing argument is false.
     */
    private boolean isScriptTrue(String s, int nIndex) {
        String d = getScriptArg(s, nIndex);
        if (d != null
                && (d.equals("TRUE") || d.equals("true") || d.equals("真") || d.equals("开"))) {
            return true;
        }
        return false;
    }

    /**
     * An argument may be a number, a variable name, or &name. Exceptions are swallowed, and v
     * keeps its last value, which can be 9898998 if the failure came after parsing.
     */
    private int resolveArg(String line, int id, Fighter npc) {
        int v = 0;
        try {
            String data = getScriptArg(line, id);
            v = parseIntOrDefault(data);
            if (v == 9898998) {

                if (hasVariable(data)) {
                    v = getVariable(data);
                } else {
                    String szStr = parseVarRef(data);
                    if (szStr != null) {
                        v = resolveValue(szStr, npc);
                    } else {
                        System.out.println("变量值错误!");
                    }
                }
            }
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * s must be non-empty, because charAt(0) is read before any length check.
     */
    private static String parseVarRef(String s) {
        if (s.charAt(0) == '&') {
            String tName = s.substring(1, s.length());
            return tName;
        }
        return null;
    }

    private void enterMap(String mapName) {
        curTitle = mapName;
        menuState = 5;
        // The index is clamped in case randomRange returns its upper bound.
        this.mapIndex = randomRange(0, loadingTips.length);
        if (this.mapIndex >= loadingTips.length) {
            this.mapIndex = loadingTips.length - 1;
        }
        this.loadingLines = splitLines(loadingTips[this.mapIndex], BaseCanvas.screenWidth - 30);
        clearMapData();
        this.bg = null;
        if (this.buddySprite != null) {
            this.buddySprite = null;
        }
        loadStep = 0;
        if (this.focusSprite != null) {
            this.focusSprite = null;
        }
        if (actors[0] != null) {
            actors[0].locked = false;
        }
        startTransition(3);
    }

    /**
     * Arrays are reallocated at full capacity rather than cleared. The player is re-added, and so
     * is the pet while paused is set.
     */
    private static void clearMapData() {
        imageCount = 0;
        imageNames = null;
        images = null;
        imageNames = new String[imageCapacity];
        images = new Image[imageCapacity];

        itemCount = 0;
        itemNames = null;
        itemEffects = null;
        itemNames = new String[itemCapacity];
        itemEffects = new Effect[itemCapacity];

        sprites.removeAllElements();
        addEntity((Object) actors[0]);
        if (paused) {
            addEntity((Object) cursorActor);
        }
        cursorImage = null;
        dataTable3 = (byte[][]) null;

        dataCount = 0;

        eventQueue2.removeAllElements();

        dataTable3 = (byte[][]) null;
        dataTable4 = (byte[][]) null;

    }

    /**
     * The pet is found by heroId. Setting paused marks it as out, which clearMapData and
     * dismissPet depend on. It appears on the player's tile.
     */
    private void ensurePet() {
        if (findEntityById(heroId) == null) {
            paused = true;
            addEntity((Object) cursorActor);
            String msgs[] = {"呱呱..主人!我来啦!", "HOHO出来啦!",
                "主人我来了!", "咕...", cursorActor.level + "级宠物"};
            cursorActor.say(msgs[randomRange(0, msgs.length)]);
            cursorActor.speechTime = 25;
            cursorActor.tileX = actors[0].tileX;
            cursorActor.tileY = actors[0].tileY;

        }
    }

    private void dismissPet() {
        if (paused) {
            paused = false;
            removeSprites(heroId, 0);
            cursorActor.aiState = 0;
        }
    }

    private void levelUpPet() {
        if (paused) {
            cursorActor.level++;
            showToast("宠物升为" + cursorActor.level + "级");
        }
    }

    /**
     * Pet food is capped at 2 and only counts while the pet is out.
     */
    private static void feedPet() {
        if (paused) {
            petFood++;
            if (petFood > 2) {
                petFood = 2;
            }
        }
    }

    private static void clearData() {
        cache.removeAllElements();
        dataBlock = null;
        dataChunks = (byte[][]) null;
        dataTable2 = (byte[][]) null;
    }

    private void resetScene() {
        if (getVariable("d") > 50) {
            switchSave("/b2.mid");
        } else {
            switchSave("/b1.mid");
        }
        // A saved position is applied only once, and hasSavedPos is cleared first.
        if (currentScript != null) {
            scriptPath = currentScript;
        }
        musicDelay = 20;
        blockInput = 5;

        if (hasSavedPos) {
            hasSavedPos = false;
            if (this.camera != null) {
                walkTo(savedTileX, savedTileY, 1);
            }
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            actors[0].tileX = savedTileX;
            actors[0].tileY = savedTileY;
            actors[0].posX = posX;
            ((Sprite) actors[0]).posY = posY;
            actors[0].direction = (byte) savedState;
        }

        actors[0].actionState = 0;
        actors[0].animFrame = 0;
        actors[0].visible = true;
        actors[0].dying = false;
        actors[0].dieTimer = 0;
        actors[0].aiState = 0;

        menuState = 2;
        dialogOpen = false;
        chainMax = 0;
        dashUsed = false;
        targetActor = null;
        busy = false;
        cornerFrames = 0;

        moveCount = 0;
        flagEnabled = false;
        actors[0].visible = true;
        actors[0].actionState = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s != null && s.kind == 1) {
                sprites.removeElementAt(i--);
            }
        }
        if (countEntitiesOfKind(1) > 0) {
            applyFlag("true");
        }
    }

    public static void showToast(String msg) {
        addTextPanel(msg, 30);
    }

}
