import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int initialOffset = -10;
    static final String[] tabNames = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    static final String[] menuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    static MenuWindow panelWindow;
    static MenuWindow infoWindow;
    static MenuWindow itemPickWindow;
    static MenuWindow detailWindow;
    static MenuWindow previousWindow;
    static MenuWindow shopWindow;
    static MenuWindow confirmWindow;
    static MenuWindow dialogWindow;
    static MenuWindow optionWindow;
    static MenuWindow helpWindow;
    static Panel topPanel;
    static Panel bottomPanel;
    static Panel sidePanel;
    static Vector sprites = new Vector();
    static Vector scriptLines = new Vector();
    static Vector bagItems = new Vector();
    /**
     * Read once when the class loads to size slotNames and slotImages; changing it later does not
     * resize them.
     */
    static byte maxSlots = 40;
    static String[] slotNames = new String[maxSlots];
    static Image[] slotImages = new Image[maxSlots];
    static byte subState;
    static byte gameState;
    static int partyCount;
    static int currentRole;
    /**
     * Three role slots; roles[0] is the one moved and read by commands 13, 67 and 71-73.
     */
    static Actor[] roles = new Actor[3];
    static Actor cameraActor;
    static boolean scriptFlag;
    static String noticeText;
    static String currentScript = defaultScript;
    static String titleText;
    static boolean soundEnabled;
    static Sprite gameMenuSprite;
    Sprite armSprite;
    Image bgImage;
    static Image cachedImage;
    static int hoverIndex = -1;
    static int hitX;
    static int hitY;
    int hitFlash;
    static boolean inputLocked = false;
    static int battleState;
    int allocGold;
    static int lastKey2 = -1;
    /**
     * Copied when the class loads; later changes to BaseCanvas.screenHeight are not seen.
     */
    static int screenHeightRef = BaseCanvas.screenHeight;
    static int plotMode;
    static int scriptPos;
    static int tileWidth;
    static int tileHeight;
    static int columnX;
    static int columnY;
    Camera scroller;
    static boolean cutsceneMode;
    static String pendingMap;
    static Vector shopItems = new Vector();
    /**
     * -1 while the loaded script has no "010" line.
     */
    static int endMarkerIndex = -1;
    int waitTicks;
    static int ifDepth;
    static int ifTarget;
    String speakerName;
    public String promptText;

    /**
     * Builds the shop from a '+' separated id list. Labels read "name $price". A null list returns
     * without changing the state.
     */
    private void openShop(String itemList) {
        if (itemList == null) {
            return;
        }
        // Sprites and the background are loaded once and then reused.
        if (gameMenuSprite == null) {
            gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        if (armSprite == null) {
            armSprite = new Sprite("/arm.png", "/arm.act", 0);
        }
        if (bgImage == null) {
            bgImage = loadImage("/index.png");
        }
        String[] ids = split(itemList, 9999, '+');
        String[] labels = new String[ids.length];
        shopItems.removeAllElements();
        Item.selected = null;
        for (int i = 0; i < ids.length; i++) {
            int itemId = parseNumber(ids[i]);
            Item item = new Item(itemId);
            shopItems.addElement(item);
            labels[i] = item.name;
            labels[i] = new StringBuffer().append(labels[i]).append(" $").append(item.price).toString();
        }
        shopWindow = new MenuWindow(0, 0, null, labels, 4);
        // The state before the shop is kept so closing it can return there.
        shopWindow.returnState = gameState;
        gameState = 18;
    }

    /**
     * Opens only if the bag is non-empty and at least one item matches the filter; otherwise
     * nothing changes and the parent stays active.
     */
    private void openItemPicker(MenuWindow parent, String filter) {
        if (bagItems.size() > 0) {
            if (armSprite == null) {
                armSprite = new Sprite("/arm.png", "/arm.act", 0);
            }
            if (bgImage == null) {
                bgImage = loadImage("/index.png");
            }
            int matchCount;
            if ((matchCount = countMatchingItems(filter)) <= 0) {
                return;
            }
            Item[] items = findMatchingItems(filter);
            String[] labels = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                labels[i] = new StringBuffer().append(items[i].name).append(" x ").append(items[i].count).toString();
            }
            itemPickWindow = new MenuWindow(0, 0, null, labels, 0);
            // The count is cast to byte, so it is exact only up to 127 matches.
            itemPickWindow.itemCount = (byte) matchCount;
            itemPickWindow.returnState = gameState;
            itemPickWindow.filter = filter;
            itemPickWindow.closable = false;
            Item.selected = null;
            refreshBagView();
            if (parent != null) {
                parent.setActive(false);
            }
        }
    }

    /**
     * A bag entry counts once, even if its id appears several times in the filter. It must use the
     * same rule as findMatchingItems, since callers size arrays from this count.
     */
    private static int countMatchingItems(String filter) {
        String[] ids = split(filter, 9999, '+');
        int count = 0;
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            int matched = 0;
            for (int k = 0; k < ids.length; k++) {
                if (item.id == parseNumber(ids[k])) {
                    matched = 1;
                    break;
                }
            }
            if (matched != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps bag order. The result is empty when nothing matches.
     */
    private static Item[] findMatchingItems(String filter) {
        String[] ids = split(filter, 9999, '+');
        Vector vector = new Vector();
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            int matched = 0;
            for (int k = 0; k < ids.length; k++) {
                if (item.id == parseNumber(ids[k])) {
                    matched = 1;
                    break;
                }
            }
            if (matched != 0) {
                vector.addElement(item);
            }
        }
        Item[] items = new Item[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            items[i] = (Item) vector.elementAt(i);
        }
        return items;
    }

    /**
     * When no match is left, the previous state is restored and the picker is dropped (set to
     * null); otherwise only its labels are rebuilt.
     */
    private void refreshItemPicker() {
        int matchCount;
        if ((matchCount = countMatchingItems(itemPickWindow.filter)) > 0) {
            Item[] items = findMatchingItems(itemPickWindow.filter);
            String[] labels = new String[matchCount];
            for (int i = 0; i < items.length; i++) {
                labels[i] = new StringBuffer().append(items[i].name).append(" x ").append(items[i].count).toString();
            }
            itemPickWindow.setItems(labels);
            gameState = previousWindow.returnState;
            return;
        }
        gameState = itemPickWindow.returnState;
        itemPickWindow = null;
    }

    /**
     * Reads a whole resource into one array. Any exception is caught and only logged with the
     * path, so callers get null on failure; a resource that really is empty yields a zero-length
     * array.
     */
    public static byte[] readResource(String path) {
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            int available = stream.available();
            if (available == 0) {
                // available() is not reliable everywhere, so count the bytes and reopen
                while (stream.read() != -1) {
                    available++;
                }
                stream.close();
                // The counting loop above consumed the stream, so it is reopened before the real
                // read.
                stream = new DataInputStream("".getClass().getResourceAsStream(path));
            }
            data = new byte[available];
            stream.read(data);
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("!!:  ").append(path).toString());
        }
        return data;
    }

    /**
     * Every actor (a sprite of kind 0) in state 0 or 1 has its state and frame saved and is set to
     * state 2, not only the target.
     */
    private static void setActorsAction(int target, int action, int mode) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            if ((sprite = (Sprite) sprites.elementAt(i)).kind == 0) {
                Actor actor;
                if ((actor = (Actor) sprite).state == 0 || actor.state == 1) {
                    actor.savedState = actor.state;
                    actor.savedFrame = actor.frame;
                    actor.state = 2;
                }
                // mode 0 matches the actor id, otherwise the position in the list
                if (mode == 0) {
                    if (actor.id == target) {
                        actor.setAction(action);
                    }
                } else if (i == target) {
                    actor.setAction(action);
                }
            }
        }
    }

    /**
     * Clears the camera column, the scroller and the current role's offsets, then walks roles[0]
     * from its start pixel by pixel.
     */
    private void moveLeaderTo(int x, int y, int mode) {
        columnY = 0;
        columnX = 0;
        if (scroller != null) {
            scroller.reset();
        }
        Actor role = roles[currentRole];
        role.moveY = 0;
        role.moveX = 0;
        role.posY = 0;
        role.posX = 0;
        // Example: tile x 3 with tileWidth 16 gives 3*16 + 8 = 56.
        if (mode == 0) {
            // tile coordinates: aim at the tile's centre
            int left = x * tileWidth;
            int top = y * tileHeight;
            x = left + tileWidth / 2;
            y = top + tileHeight / 2;
        }
        // A non-positive speed is replaced by 4 first, so the speed restored below is always
        // positive.
        if (roles[0].speed <= 0) {
            roles[0].speed = 4;
        }
        byte savedSpeed = roles[0].speed;
        // At speed 1 each stepActor call moves one pixel, so the loops take exactly x steps in
        // direction 2, then y steps in direction 0.
        roles[0].speed = 1;
        for (int step = 0; step < x; step += roles[0].speed) {
            stepActor(roles[0], 2, false);
        }
        for (int step = 0; step < y; step += roles[0].speed) {
            stepActor(roles[0], 0, false);
        }
        roles[0].speed = savedSpeed;
        // The camera actor follows the leader's final position.
        cameraActor.posX = roles[0].posX;
        cameraActor.posY = roles[0].posY;
    }

    /**
     * An "ex" script such as "/ex12.txt" is skipped when exitState(12) is 0; the number is the
     * text between index 3 and the dot. ifDepth is reset only for paths of six or more characters.
     */
    private static void loadScript(String path) {
        if (path == null) {
            return;
        }
        if (path.length() >= 6) {
            int dot = path.indexOf(".");
            ifDepth = 0;
            int exitId;
            if (path.substring(1, 3).equals("ex") && (exitId = parseNumber(path.substring(3, dot))) >= 0 && exitState(exitId) == 0) {
                return;
            }
        }
        endMarkerIndex = -1;
        currentScript = null;
        int dot;
        // 9898998 marks text that is not a number
        if ((dot = path.indexOf(".")) > 1 && parseNumber(path.substring(1, dot - 1)) != 9898998) {
            currentScript = path;
        }
        try {
            String[] lines;
            if ((lines = readLines(new StringBuffer().append("/script").append(path).toString())) == null) {
                return;
            }
            resetScriptState();
            // With scriptPos at 0 the old lines are kept and the new ones are appended; any other
            // position clears the list and sets scriptPos to -1.
            if (scriptPos != 0) {
                scriptPos = -1;
                scriptLines.removeAllElements();
            }
            for (int i = 0; i < lines.length; i++) {
                // If several lines are "010", the last one wins. The index counts from the start
                // of the file just read.
                if (lines[i].equals("010")) {
                    endMarkerIndex = i;
                }
                scriptLines.addElement(lines[i]);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Replaces every occurrence and returns a new string.
     */
    private static String replaceChar(String text, char from, char to) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == from) {
                chars[i] = to;
            }
        }
        return new String(chars);
    }

    // Runs one script line; its first three characters are the command number.
    private void executeCommand(String command, Actor actor) {
        if (command != null && command.length() != 0) {
            switch (parseNumber(command.substring(0, 3))) {
                case 0:
                case 60:
                    {
                        // Argument 3 is read but not used.
                        int x = argInt(command, 1, actor);
                        int y = argInt(command, 2, actor);
                        argInt(command, 3, actor);
                        setCamera(x, y);
                        return;
                    }
                case 1:
                    {
                        if (countArgs(command) <= 1) {
                            showMessage(argString(command, 1));
                            return;
                        }
                        String speaker;
                        int speakerId;
                        // With two or more arguments, a non-numeric speaker is kept as speakerName
                        // and shown as id 0.
                        if ((speakerId = parseNumber(speaker = argString(command, 1))) == 9898998) {
                            speakerName = speaker;
                            speakerId = 0;
                        }
                        showDialog(speakerId, argString(command, 2), argInt(command, 3, actor), argInt(command, 4, actor));
                        return;
                    }
                case 2:
                    showCaption(argString(command, 1), argString(command, 2));
                    return;
                case 3:
                    spawnEffect(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor), argInt(command, 4, actor),
                            argInt(command, 5, actor), argInt(command, 6, actor), argInt(command, 7, actor), actor);
                    return;
                case 4:
                    // condition: when false, skip forward to the matching end (command 5)
                    if (actor != null) {
                        if (!evalActorCondition(argString(command, 1), actor)) {
                            if (actor.scriptPos < actor.scriptLines.length - 1) {
                                actor.scriptPos++;
                            }
                            for (int pos = actor.scriptPos; pos < actor.scriptLines.length; pos++) {
                                String line;
                                int code = parseNumber((line = actor.scriptLines[actor.scriptPos]).substring(0, 3));
                                if (parseNumber(line.substring(0, 3)) == 4) {
                                    actor.ifDepth++;
                                }
                                if (code == 5) {
                                    if (actor.ifDepth > 0) {
                                        actor.ifDepth--;
                                    }
                                    if (actor.ifDepth == actor.ifTarget) {
                                        return;
                                    }
                                    actor.scriptPos++;
                                } else {
                                    actor.scriptPos++;
                                }
                            }
                        }
                        return;
                    }
                    if (!evalCondition(argString(command, 1))) {
                        if (scriptPos < scriptLines.size() - 1) {
                            scriptPos++;
                        }
                        for (int pos = scriptPos; pos < scriptLines.size(); pos++) {
                            String line;
                            int code = parseNumber((line = (String) scriptLines.elementAt(pos)).substring(0, 3));
                            if (parseNumber(line.substring(0, 3)) == 4) {
                                ifDepth++;
                            }
                            if (code == 5) {
                                if (ifDepth > 0) {
                                    ifDepth--;
                                }
                                if (ifDepth == ifTarget) {
                                    return;
                                }
                                scriptPos++;
                            } else {
                                scriptPos++;
                            }
                        }
                        return;
                    }
                    break;
                // No-op: command 5 is only a marker for the skip in command 4.
                case 5:
                    return;
                case 6:
                    {
                        // Argument 2 is the value and argument 3 the operation. Op 1 adds variable
                        // 1. Op 2 gives argument 2 minus variable 1, so 3 with a variable of 10
                        // stores -7. Op 3 copies the variable named by argument 2. Op 4 sums both
                        // variables. Any other op stores argument 2 as given.
                        int op = argInt(command, 3, actor);
                        int value = argInt(command, 2, actor);
                        switch (op) {
                            case 1:
                                value += getVariable(argString(command, 1));
                                break;
                            case 2:
                                value -= getVariable(argString(command, 1));
                                break;
                            case 3:
                                value = getVariable(argString(command, 2));
                                break;
                            case 4:
                                value = getVariable(argString(command, 1)) + getVariable(argString(command, 2));
                                break;
                            default:
                                break;
                        }
                        setVariable(argString(command, 1), value);
                        return;
                    }
                case 7:
                    setFlag(argString(command, 1), argInt(command, 2, actor));
                    return;
                case 8:
                    playSound(argInt(command, 1, actor));
                    return;
                case 9:
                    changeMap(argString(command, 1));
                    return;
                case 10:
                    finishEvent();
                    return;
                case 11:
                    loadScript(argString(command, 1));
                    return;
                case 12:
                    placeActor(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor), argInt(command, 4, actor),
                            argInt(command, 5, actor), argInt(command, 6, actor), argInt(command, 7, actor));
                    return;
                case 13:
                    moveLeaderTo(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor));
                    return;
                case 14:
                    openShop(argString(command, 1));
                    return;
                case 15:
                    return;
                case 16:
                    giveItem(argString(command, 1), argInt(command, 2, actor));
                    return;
                case 17:
                    moveCamera(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 18:
                    setActorFrame(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 19:
                    waitTicks = argInt(command, 1, actor);
                    return;
                case 20:
                    return;
                case 21:
                    playAnimation(argString(command, 1));
                    return;
                case 22:
                    removeItem(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 23:
                    // Clears the script and rewinds to 0, so the next loadScript appends to an
                    // empty list.
                    scriptPos = 0;
                    scriptLines.removeAllElements();
                    return;
                case 24:
                    showChoice(argString(command, 1), argString(command, 2), argInt(command, 3, actor));
                    return;
                case 25:
                    {
                        argInt(command, 1, actor);
                        waitForInput();
                        return;
                    }
                case 26:
                    showBackground(argInt(command, 1, actor));
                    return;
                case 27:
                    setActorPosition(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor), argInt(command, 4, actor));
                    return;
                case 28:
                    setActorsAction(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor));
                    return;
                case 29:
                    return;
                case 30:
                    setActorDirection(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 31:
                    clearActors();
                    return;
                case 32:
                    setActorVisible(argBool(command, 1), argInt(command, 2, actor));
                    return;
                case 33:
                    return;
                case 34:
                    return;
                case 35:
                    shakeScreen(argInt(command, 1, actor));
                    return;
                case 36:
                    openStatus();
                    return;
                case 37:
                    flashScreen(argInt(command, 1, actor), argInt(command, 2, actor), argInt(command, 3, actor), argInt(command, 4, actor), argInt(command, 5, actor));
                    return;
                case 38:
                    return;
                case 39:
                    {
                        argInt(command, 1, actor);
                        return;
                    }
                case 40:
                    // Argument 1 is passed twice, as the first and the last parameter.
                    setActorName(argInt(command, 1, actor), argString(command, 2), argInt(command, 1, actor));
                    return;
                case 41:
                    playMusic(argString(command, 1));
                    return;
                case 42:
                    inputLocked = argBool(command, 1);
                    return;
                case 43:
                    startBattle((Actor) null, 0);
                    return;
                case 44:
                    Audio.play(argInt(command, 1, actor));
                    return;
                case 45:
                    Audio.stop(argInt(command, 1, actor));
                    return;
                case 46:
                    Audio.playLoop(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 47:
                    return;
                case 48:
                    {
                        addGold(argInt(command, 1, actor));
                        return;
                    }
                case 49:
                    addExp(argInt(command, 1, actor));
                    return;
                case 50:
                    return;
                case 51:
                    return;
                case 52:
                    setActorHp(argInt(command, 1, actor), argInt(command, 2, actor));
                    return;
                case 53:
                    // The random result is stored in the script variable "rnd".
                    setVariable("rnd", randomInt(argInt(command, 1, actor), argInt(command, 2, actor)));
                    return;
                case 54:
                    showNotice(argString(command, 1));
                    return;
                case 55:
                    triggerEvent(argInt(command, 1, actor));
                    return;
                case 56:
                    return;
                case 57:
                    addQuest(argString(command, 1), argInt(command, 2, actor), argInt(command, 3, actor), argInt(command, 4, actor), argString(command, 5), argString(command, 6), argInt(command, 7, actor));
                    return;
                case 58:
                    setControlLocked(argBool(command, 1));
                    return;
                case 59:
                    setScreenEffect(argInt(command, 1, actor));
                    return;
                case 61:
                    setStringVariable(argString(command, 1), argString(command, 2));
                    return;
                case 62:
                    showLabel(argString(command, 1), argString(command, 2));
                    return;
                case 63:
                    titleText = argString(command, 1);
                    return;
                case 64:
                    setRoleName(argInt(command, 1, actor), argString(command, 2));
                    return;
                case 65:
                    setVariable("gut", argInt(command, 1, actor));
                    plotMode = 1;
                    return;
                case 66:
                    return;
                case 67:
                    // Energy is refilled before refreshLeader runs.
                    roles[0].energy = roles[0].maxEnergy;
                    refreshLeader(argInt(command, 1, actor));
                    return;
                case 68:
                    promptText = argString(command, 1);
                    openInput();
                    return;
                case 69:
                    {
                        argInt(command, 1, actor);
                        return;
                    }
                // Commands 70 and 74-79 read the running actor's fields directly, so they need a
                // non-null actor.
                case 70:
                    setActorTarget(actor, argInt(command, 1, actor));
                    actor.aiTimer = 10;
                    return;
                case 71:
                    if (roles == null) {
                        return;
                    }
                    setVariable("rolex", roles[0].posX);
                    setVariable("roley", roles[0].posY);
                    return;
                case 72:
                    if (actor == null) {
                        return;
                    }
                    setVariable("npcx", actor.posX);
                    setVariable("npcy", actor.posY);
                    return;
                case 73:
                    setVariable("rolehp", roles[0].hp);
                    return;
                case 74:
                    setVariable("npchp", actor.hp);
                    return;
                case 75:
                    setVariable("npcnum", countActors(argInt(command, 1, actor)));
                    return;
                case 76:
                    actor.waitTime = argInt(command, 1, actor);
                    return;
                case 77:
                    // Remembers the position of this line and the repeat count; command 78 jumps
                    // back to it while the count is above 0, decrementing each time.
                    actor.loopStart = actor.scriptPos;
                    actor.loopCount = argInt(command, 1, actor);
                    return;
                case 78:
                    if (actor.loopCount > 0) {
                        actor.loopCount--;
                        actor.scriptPos = actor.loopStart;
                        return;
                    }
                    break;
                case 79:
                    actor.eventId = argInt(command, 1, actor);
                    return;
                case 80:
                    showPopup(argString(command, 1), argString(command, 2), argInt(command, 3, actor), argInt(command, 4, actor));
                    return;
                case 81:
                    noticeText = argString(command, 1);
                    return;
                case 82:
                    removeActor(argInt(command, 1, actor));
                    return;
                case 83:
                    showTip(argString(command, 1));
                    return;
                case 84:
                    setActorScript(argString(command, 1), actor);
                    return;
                case 85:
                    return;
                case 86:
                    cutsceneMode = argBool(command, 1);
                    return;
                case 87:
                    pendingMap = argString(command, 1);
                    return;
                case 88:
                    addPartyMember(argInt(command, 1, actor));
                    return;
                case 89:
                    removePartyMember(argInt(command, 1, actor));
                    return;
                case 90:
                    {
                        // Every '+' in the first argument is turned into "|" before it is passed
                        // to Storage.save.
                        Storage.save(replace(argString(command, 1), '+', "|"), argString(command, 2));
                        return;
                    }
                case 91:
                    openSaveScreen();
                    return;
                case 92:
                    openLoadScreen();
                    return;
                case 93:
                    openOptions();
                    return;
                case 94:
                    returnToTitle();
                    return;
                case 95:
                    if (actor != null) {
                        actor.moveBy(argInt(command, 1, actor), argInt(command, 2, actor));
                        return;
                    }
                    break;
                case 96:
                    if (actor != null) {
                        int speed;
                        // Speeds outside 1..100 fall back to baseSpeed, which also keeps the byte
                        // cast from overflowing.
                        if ((speed = argInt(command, 1, actor)) <= 0 || speed > 100) {
                            speed = actor.baseSpeed;
                        }
                        actor.speed = (byte) speed;
                        return;
                    }
                    break;
                case 97:
                    return;
                case 98:
                    if (actor != null) {
                        int value = argInt(command, 1, actor);
                        // Argument 2 selects the axis, 0 for X. The limit is only ever raised,
                        // never lowered.
                        if (argInt(command, 2, actor) == 0) {
                            if (value > actor.maxX) {
                                actor.maxX = value;
                                break;
                            }
                        } else if (value > actor.maxY) {
                            actor.maxY = value;
                        }
                        return;
                    }
                    break;
                case 99:
                    if (actor != null && actor != null) {
                        int value = argInt(command, 1, actor);
                        // Unlike command 98, the minimum is replaced outright, even if lower.
                        if (argInt(command, 2, actor) == 0) {
                            actor.minX = value;
                            break;
                        }
                        actor.minY = value;
                        return;
                    }
                    break;
                case 100:
                    return;
                case 101:
                    if (actor != null) {
                        actor.randomValue = randomInt(argInt(command, 1, actor), argInt(command, 2, actor));
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Number of arguments after the command: no comma gives 0, otherwise commas + 1.
    private static int countArgs(String command) {
        int count = 0;
        if (command == null) {
            return -1;
        }
        for (int i = 0; i < command.length(); i++) {
            if (command.charAt(i) == ',') {
                if (count == 0) {
                    count = 2;
                } else {
                    count++;
                }
            }
        }
        return count;
    }
}
