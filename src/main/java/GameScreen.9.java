import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int baseOffset = -10;
    static final String[] tabLabels = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    static final String[] subMenuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    static Menu topMenu;
    static Menu tabMenu;
    static Menu systemMenu;
    static Menu skillListMenu;
    static Menu subMenuSkill;
    static Menu subMenuItem;
    static Menu statusMenu;
    static Menu bgMenu;
    static Menu shopMenu;
    static Menu sellMenu;
    static Menu questMenu;
    static Menu chatDialog;
    static Menu exitConfirm;
    static Panel detailPanel;
    static Panel statusPanel;
    static Panel questPanel;
    static Panel tipPanel;
    static Image controlPad;
    static Image healthBarFrame;
    static Image levelDigits;
    static Image pauseOverlay;
    static Image statsIcon;
    static Image itemListBackground;
    static Vector objects = new Vector();
    static Vector monsters = new Vector();
    static Vector effects = new Vector();
    static Vector items = new Vector();
    static byte lineCount;
    static byte lineCapacity = 40;
    /**
     * The array is sized from lineCapacity once, so a later change to lineCapacity does not resize
     * it.
     */
    static String[] lines = new String[lineCapacity];
    /**
     * The current screen state. Menus and panels save it in returnState when they open and put it
     * back when they close.
     */
    static byte index;
    static byte index2;
    /**
     * actors[0] is the fighter all menu and item actions apply to.
     */
    static Fighter[] actors = new Fighter[3];
    /** Equipped items, one slot per equipment kind (kinds 4 to 13). */
    static Item[] playerItems = new Item[10];
    static String dialogMessage;
    static String conversationScript;
    /**
     * The money balance checked and changed by buying, selling and enhancing.
     */
    static int coinChange;
    static UiLayout uiLayout;
    Image indexImage;
    MessageBox hintText = new MessageBox();
    static int fadeSteps;
    /**
     * Per-skill levels indexed by the 0-based skill number. The array must be allocated before the
     * skill menu is used.
     */
    static int[] atkValues;
    /**
     * The skill point pool spent on skill upgrades.
     */
    static int coinChangeAlt;
    int curIndex;
    static Image coinImg;
    static Image howToPlayImg;
    static Image saveGameImg;
    static int dialogMsgIndex;
    Image buyImg;
    Image shopViewImg;
    Image shopFrameImg;
    int defaultAddPress;
    int mapIndex;
    Menu enhanceConfirm;
    Panel itemInfoPanel;
    Vector cachedLines = new Vector();
    int cachedKey;
    static int wr;
    static int background;
    static boolean auBlock = false;
    static int monsterLevel;
    int wt = -1;
    public static int hsp;
    public static int itemDamage;
    Menu listMenu2;
    Menu listMenu;
    static Vector shopItems = new Vector();
    Menu purchaseMenu;

    public static void addObject(Object obj) {
        objects.addElement(obj);
    }

    public final void onMenuAction(Menu menu, int action) {
        if (menu.equals(topMenu)) {
            switch (action) {
                case 0:
                    _mainMenuRight();
                    return;
                case 1:
                    _mainMenuToSubMenu();
                    return;
                case 2:
                    XMidlet.openLink(DeviceInfo.getLink());
                    return;
                case 3:
                    _openHelpMenu();
                    return;
                case 4:
                    _openAboutMenu();
                    return;
                case 5:
                    _openSettingMenu();
                    return;
                case 6:
                    _closeMainMenu();
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu.equals(enhanceConfirm)) {
            // returnState is read before the field is cleared, because it cannot be reached
            // afterwards.
            index = enhanceConfirm.returnState;
            enhanceConfirm = null;
            if (action == 0) {
                Item myitems = (Item) items.elementAt(subMenuItem.selected);
                // Enhancing costs twice the item price, for example price 50 costs 100. The money
                // is taken whatever the outcome, and it must stay equal to the figure shown in the
                // prompt built in _beginEnhance.
                int coin = myitems.price * 2;
                if (coinChange < coin) {
                    showTip("\u8d39\u7528\u4e0d\u8db3!");
                    return;
                }
                coinChange -= coin;
                int result = myitems.enhance();
                // Result 3 means the item is destroyed and has its own tip, so the progress tip is
                // shown only for results 0 to 2.
                if (result != 3) {
                    showTip("\u5f3a\u5316\u4e2d");
                }
                switch (result) {
                    case 0:
                        myitems.enhanceLevel++;
                        showTip("\u5f3a\u5316\u6210\u529fLV+1");
                        return;
                    case 1:
                        myitems.enhanceLevel--;
                        showTip("\u5f3a\u5316\u5931\u8d25LV-1");
                        return;
                    case 2:
                        myitems.enhanceLevel = 0;
                        showTip("\u5f3a\u5316\u5931\u8d25LV\u5f52\u96f6");
                        return;
                    case 3:
                        // the item broke
                        items.removeElementAt(subMenuItem.selected);
                        // Sorting may close the item menu once the inventory is empty. The action
                        // popup is closed as well and its saved state restored.
                        _sortingItems();
                        showTip("\u5931\u8d25!\u88c5\u5907\u788e\u4e86!");
                        index = bgMenu.returnState;
                        bgMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (menu.equals(exitConfirm)) {
                switch (action) {
                    case 0:
                        _backToTitle();
                        exitConfirm = null;
                        return;
                    case 1:
                        exitConfirm = null;
                        // Cancel returns to state 4 rather than to a saved returnState.
                        index = 4;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(chatDialog)) {
                // The chosen option index is handed to the script through the variable "menuid".
                setScriptValue("menuid", action);
                index = chatDialog.returnState;
                chatDialog = null;
                // Resetting dialogMsgIndex makes the next dialog start at its first message.
                dialogMsgIndex = 0;
                return;
            }
            if (menu.equals(sellMenu)) {
                _sellItem();
                return;
            }
            if (menu.equals(listMenu)) {
                if (action != 0) {
                    index = listMenu.returnState;
                    listMenu = null;
                    return;
                }
                // The purchase reads the selection of shopMenu, which stays open under this popup.
                // The price is refreshed before the money check.
                Item mi = (Item) shopItems.elementAt(shopMenu.selected);
                mi.updatePrice();
                if (coinChange < mi.price) {
                    addDialog("\u91d1\u94b1\u4e0d\u8db3!", 20);
                    index = listMenu.returnState;
                    listMenu = null;
                    return;
                }
                coinChange -= mi.price;
                // A successful purchase leaves listMenu set and index unchanged. Only cancel and
                // lack of money close it.
                addItemToInventory(mi);
                addDialog("\u5df2\u6dfb\u52a0:" + mi.name, 30);
            } else {
                if (menu.equals(shopMenu)) {
                    _buyItemMenu();
                    return;
                }
                if (menu.equals(subMenuSkill)) {
                    // curIndex counts skills from 1, while atkValues and Rng use the 0-based idx.
                    int idx = curIndex - 1;
                    Rng ai = new Rng(idx);
                    switch (action) {
                        case 0:
                            {
                                int skillpointcost = ai.cost;
                                if (coinChangeAlt >= skillpointcost) {
                                    coinChangeAlt -= skillpointcost;
                                    atkValues[idx]++;
                                    switch (idx) {
                                        case 5:
                                            // The gain is multiplied by the new level, so it grows
                                            // with each upgrade. With defenseGain 2, levels 1, 2
                                            // and 3 add 2, 4 and 6, which is 12 in total.
                                            actors[0].defense += ai.defenseGain * atkValues[idx];
                                            actors[0].maxDefense += ai.defenseGain * atkValues[idx];
                                            break;
                                        case 8:
                                            actors[0].attack += ai.attackGain * atkValues[idx];
                                            actors[0].range += ai.attackGain * atkValues[idx];
                                            break;
                                        case 9:
                                            // Rate gains are flat per level and share the caps
                                            // used for items: crit 40 and dodge 30.
                                            actors[0].critRate += ai.rateGain;
                                            actors[0].dodgeRate += ai.rateGain;
                                            if (actors[0].critRate > 40) {
                                                actors[0].critRate = 40;
                                            }
                                            if (actors[0].dodgeRate > 30) {
                                                actors[0].dodgeRate = 30;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    showTip(ai.name + "\u5347\u4e3a" + atkValues[idx] + "\u7ea7");
                                    return;
                                }
                                showTip("\u6280\u80fd\u70b9\u4e0d\u8db3" + skillpointcost);
                                return;
                            }
                        case 1:
                            InputQueue.showText(Rng.description(idx), ai.name);
                            return;
                        case 2:
                            index = subMenuSkill.returnState;
                            subMenuSkill = null;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(skillListMenu)) {
                    String helpcmd = skillListMenu.labels[skillListMenu.selected];
                    Rng.nameTable.indexOf(helpcmd);
                    int offset = 0;
                    return;
                }
                if (menu.equals(bgMenu)) {
                    switch (action) {
                        case 0:
                            if (actors[0].level < bgMenu.item.requiredLevel) {
                                showTip("\u7b49\u7ea7\u4e0d\u8db3");
                                return;
                            }
                            // The item is applied before one is removed. Removal can delete the
                            // entry and re-sort the list, after which the selected index no longer
                            // points at it.
                            _markSkillPoints(actors[0], bgMenu.item);
                            removeOneItem(subMenuItem.selected);
                            // Removing the last item runs _sortingItems, which can set subMenuItem
                            // to null and restore index itself.
                            if (subMenuItem != null) {
                                refreshItemMenu();
                            }
                            bgMenu = null;
                            break;
                        case 1:
                            {
                                bgMenu.item.updatePrice();
                                // Sells one piece for a tenth of the refreshed price, rounded
                                // down: price 95 sells for 9.
                                int sale = bgMenu.item.price / 10;
                                removeOneItem(subMenuItem.selected);
                                coinChange += sale;
                                if (subMenuItem != null) {
                                    refreshItemMenu();
                                    // The saved state is restored here only while the item menu
                                    // survives. Otherwise _sortingItems has already restored it.
                                    index = bgMenu.returnState;
                                }
                                bgMenu = null;
                                showTip("\u5356\u51fa\u91d1\u94b1" + sale);
                                break;
                            }
                        case 2:
                            _viewItemInfo(bgMenu.item);
                            break;
                        case 3:
                            _beginEnhance(bgMenu.item);
                            break;
                        case 4:
                            index = bgMenu.returnState;
                            bgMenu = null;
                            break;
                        default:
                            break;
                    }
                    // The list is re-sorted after every popup action, cancel included.
                    _sortingItems();
                    return;
                }
                if (menu.equals(subMenuItem)) {
                    Item ai2 = (Item) items.elementAt(action);
                    _draw6Alpha(ai2);
                    return;
                }
                if (menu.equals(questMenu)) {
                    String questName = questMenu.labels[questMenu.selected];
                    int questId = Quest.nameTable.indexOf(questName);
                    Quest quest = new Quest(questId);
                    String text = quest.describe();
                    // The quest panel is at most 140 by 150 and is centred. On a 176 by 208 screen
                    // it sits at 18, 29.
                    int width = 140;
                    int height = 150;
                    if (140 > BaseCanvas.screenWidth) {
                        width = BaseCanvas.screenWidth;
                    }
                    if (150 > BaseCanvas.screenHeight) {
                        height = BaseCanvas.screenHeight;
                    }
                    int px = (BaseCanvas.screenWidth - width) / 2;
                    int py = (BaseCanvas.screenHeight - height) / 2;
                    questPanel = new Panel(quest.title, text, px, py, width, height, 0);
                    return;
                }
                if (menu.equals(tabMenu)) {
                    switch (action) {
                        case 1:
                            if (subMenuItem != null) {
                                // The item tab reuses an existing item menu. When there is none
                                // this tab does nothing.
                                subMenuItem.returnState = index;
                                subMenuItem.active = true;
                                index = 13;
                                return;
                            }
                            break;
                        case 2:
                            if (indexImage == null) {
                                // The index image is loaded on first use and kept afterwards.
                                indexImage = loadImage("/index.png");
                            }
                            // index2 keeps the state to return to, as _openSettingMenu does.
                            index2 = index;
                            index = 12;
                            return;
                        case 3:
                            openQuestMenu();
                            return;
                        case 4:
                            openSystemMenu();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(purchaseMenu)) {
                    switch (action) {
                        case 0:
                            _load1Map("/Buy0.ms");
                            return;
                        case 1:
                            _load1Map("/Buy2.ms");
                            return;
                        case 2:
                            _load1Map("/Buy3.ms");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(statusMenu)) {
                    return;
                }
                if (menu.equals(systemMenu)) {
                    switch (action) {
                        case 0:
                            index = 2;
                            systemMenu = null;
                            skillListMenu = null;
                            tabMenu = null;
                            return;
                        case 1:
                            // only possible outside of town
                            if (conversationScript != null) {
                                index = 2;
                                systemMenu = null;
                                skillListMenu = null;
                                tabMenu = null;
                                // The town map is loaded before the saved script runs. The script
                                // is then cleared, so conversationScript == null afterwards means
                                // the player is in town.
                                loadMap("/word1.map", "/lit.png");
                                _load1Map(conversationScript);
                                conversationScript = null;
                                dialogMessage = null;
                                return;
                            }
                            showTip("\u5df2\u5728\u57ce\u9547\u4e2d");
                            return;
                        case 2:
                            // saving is only allowed in town
                            if (conversationScript == null) {
                                saveGame();
                                addDialog("\u4fdd\u5b58\u5b8c\u6bd5!", 10);
                                index = 2;
                                systemMenu = null;
                                skillListMenu = null;
                                tabMenu = null;
                                return;
                            }
                            addDialog("\u53ea\u80fd\u5728\u57ce\u9547\u4fdd\u5b58!", 10);
                            return;
                        case 3:
                            _openSettingMenu();
                            return;
                        case 4:
                            _openHelpMenu();
                            return;
                        case 5:
                            {
                                // Option 0 returns to the title and option 1 cancels, as handled
                                // in the exitConfirm branch.
                                String[] ccs = {"\u662f", "\u5426"};
                                exitConfirm = new Menu(0, 0, "\u56de\u4e3b\u83dc\u5355", ccs, 0);
                                exitConfirm.modal = true;
                                index = 36;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void _mainMenuToSubMenu() {
        // The two entry paths differ only in the sign of defaultAddPress.
        mapIndex = 0;
        index = 11;
        defaultAddPress = -1;
        fadeSteps = 5;
    }

    private void _mainMenuRight() {
        mapIndex = 0;
        index = 11;
        defaultAddPress = 1;
        fadeSteps = 5;
    }

    private static void _openHelpMenu() {
        String s = null;
        if (DeviceInfo.isModel("E680") || DeviceInfo.isModel("E6")
                || DeviceInfo.isModel("N97") || DeviceInfo.isModel("N5800")) {
            s = loadTextResource("/help1.ms");
        } else {
            s = loadTextResource("/help.ms");
        }
        statusPanel = new Panel(
                "\u5e2e\u52a9", s, 0, 0,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight,
                0);
        // The current state is saved before index changes, so the panel can restore it.
        statusPanel.returnState = index;
        index = 17;
    }

    private static void _openAboutMenu() {
        String s = null;
        s = loadTextResource("/about.ms");
        s = s.replace('+', '|');
        detailPanel = new Panel(
                "\u5173\u4e8e", s, 0, 0,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight,
                0);
        detailPanel.returnState = index;
        index = 6;
    }

    private static void _openSettingMenu() {
        index2 = index;
        index = 7;
    }

    private void _closeMainMenu() {
        topMenu = null;
        _exitGame();
    }

    private void _beginEnhance(Item myitems) {
        if (myitems.canEnhance()) {
            // This cost must match the amount charged in the enhanceConfirm branch of
            // onMenuAction.
            int coin = myitems.price * 2;
            String[] ccs = {"\u5f3a\u5316", "\u53d6\u6d88"};
            enhanceConfirm = new Menu(-1, -1, "\u9700\u8981" + coin + "\u91d1\u94b1", ccs, 0);
            enhanceConfirm.moveBy(10, 0);
            enhanceConfirm.returnState = index;
            index = 34;
        } else {
            showTip("\u4e0d\u80fd\u5f3a\u5316\u7684\u7269\u54c1");
        }
    }

    private void _viewItemInfo(Item mi) {
        String inf = mi.describe(1);
        itemInfoPanel = new Panel(mi.name, inf, -1, -1,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        itemInfoPanel.returnState = index;
        index = 33;
    }

    private void _backToTitle() {
        if (uiLayout != null) {
            uiLayout = null;
        }
        systemMenu = null;
        questPanel = null;
        tipPanel = null;
        subMenuItem = null;
        tabMenu = null;
        questMenu = null;
        howToPlayImg = null;
        saveGameImg = null;
        coinImg = null;
        buyImg = null;
        shopViewImg = null;
        shopFrameImg = null;
        clearSprites();
        startTitle();
    }

    private static void _exitGame() {
        XMidlet.exitApp();
    }

    /** Drops the cached lines when the key changes. */
    private void _renewTimer(boolean force, int key) {
        if (cachedKey != key) {
            cachedLines.removeAllElements();
        }
        cachedKey = key;
    }

    /**
     * Multiplies before dividing, so the result truncates: percentOf(250, 30) is 75 and
     * percentOf(7, 10) is 0. A large value times percent can overflow int.
     */
    public static int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    /**
     * Ignored while auBlock is set. Negative arguments become 0.
     */
    public static void startFrameTimer(int step, int percent) {
        if (auBlock) {
            return;
        }
        if (percent < 0) {
            percent = 0;
        }
        if (step < 0) {
            step = 0;
        }
        monsterLevel = percent;
        auBlock = true;
        wr = 0;
        // An odd background moves the new value up by one: background 3 with step 4 gives 5, and
        // background 2 with step 4 gives 4.
        if (background % 2 == 0) {
            background = step;
        } else {
            background = step + 1;
        }
    }

    /** Picks the full-screen fill colour; -1 means no fill. */
    private void setPlayerType(int type) {
        // Unknown types leave wt unchanged.
        switch (type) {
            case -1:
                wt = -1;
                break;
            case 0:
                wt = 0;
                break;
            case 1:
                wt = 0xffffff;
                break;
            case 2:
                wt = 0xff0000;
                break;
            default:
                break;
        }
    }

    private void drawLineBackground(Graphics g) {
        if (wt != -1) {
            g.setColor(wt);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    /** Uses the first fitting potion: type 0 restores hp, type 1 restores mp. */
    public void useItem(int type) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            // An item restoring both hp and mp qualifies for either type. Because the list is
            // sorted, the lowest id that fits is used first.
            if (type == 0 && (item.hpRestore > 0 || item.hpRestorePercent > 0) && actors[0].level >= item.requiredLevel) {
                _markSkillPoints(actors[0], item);
                removeOneItem(i);
                hintText.show("\u4f7f\u7528" + item.name);
                EffectManager.spawn(9, actors[0].posX, actors[0].posY - 30);
                return;
            }
            if (type == 1 && (item.mpRestore > 0 || item.mpRestorePercent > 0) && actors[0].level >= item.requiredLevel) {
                _markSkillPoints(actors[0], item);
                removeOneItem(i);
                hintText.show("\u4f7f\u7528" + item.name);
                EffectManager.spawn(9, actors[0].posX, actors[0].posY - 30);
                return;
            }
        }
    }

    public static void addItems(int itemType, int count) {
        // A count of zero or less still adds one item.
        if (count <= 0) {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            addItem(itemType);
        }
    }

    public static void addItem(int itemType) {
        Item mi = new Item(itemType);
        addItemToInventory(mi);
    }

    /** Stacks onto an existing entry when the item is stackable, else appends it. */
    private static void addItemToInventory(Item newbie) {
        boolean addAsNew = true;
        for (int i = 0; i < items.size(); i++) {
            Item info = (Item) items.elementAt(i);
            if (info.id != newbie.id) {
                continue;
            }
            if (newbie.maxStack > 1) {
                info.count++;
                addAsNew = false;
                break;
            }
        }
        if (addAsNew) {
            // A new entry always starts with a count of at least 1.
            if (newbie.count <= 0) {
                newbie.count = 1;
            }
            items.addElement(newbie);
        }
    }

    /**
     * Keeps the inventory and its menu consistent after a change. It first fixes the selection and
     * closes the menu if the list is empty, then sorts by id, refreshes prices and lays out the
     * selected item's info.
     */
    private static void _sortingItems() {
        if (subMenuItem != null) {
            // After the last entry is removed the selection can sit one past the end. Key 3 moves
            // it back inside the list.
            if (subMenuItem.selected == items.size()) {
                subMenuItem.handleKey(3);
            }

            if (items.size() == 0 && subMenuItem != null) {
                index = subMenuItem.returnState;
                subMenuItem = null;
            }
        }
        if (items.size() > 1) {
            Item info1 = null;
            Item info2 = null;
            Item info3 = null;
            // bubble sort by item id
            for (int i = 0; i < items.size(); i++) {
                for (int j = 0; j < items.size() - 1; j++) {
                    info1 = (Item) items.elementAt(j);
                    info3 = (Item) items.elementAt(j + 1);
                    if (info1.id > info3.id) {
                        info2 = info1;
                        items.setElementAt(info3, j);
                        items.setElementAt(info2, j + 1);
                    }
                }
            }
            for (int i = 0; i < items.size(); i++) {
                Item itemInfo = (Item) items.elementAt(i);
                itemInfo.updatePrice();
            }
        }
        if (subMenuItem != null) {
            int depth = 0;
            int leftnumer = 0;
            Item info = (Item) items.elementAt(subMenuItem.selected);
            info.layoutInfo(130);
            Item.infoBox.layout(true, 130, 100);
        }
    }

    /**
     * Applies an item by kind. Kind 0 restores hp and mp and then also applies kind 1's permanent
     * bonuses, kind 2 adds an effect, kind 3 cures one, and kinds 4 to 13 are equipment.
     */
    private static void _markSkillPoints(Fighter fighter, Item item) {
        switch (item.kind) {
            case 0:
                fighter.hp += item.hpRestore;
                fighter.mp += item.mpRestore;
                // The percent restore is taken from maxHp and maxMp before the kind 1 bonuses
                // below raise them. For example, maxHp 200 with hpRestorePercent 25 restores 50.
                fighter.hp += percentOf(fighter.maxHp, item.hpRestorePercent);
                fighter.mp += percentOf(fighter.maxMp, item.mpRestorePercent);
                // The clamp runs before the fall-through, so a consumable that also raises maxHp
                // leaves hp below the new maximum.
                if (fighter.hp > fighter.maxHp) {
                    fighter.hp = fighter.maxHp;
                }
                if (fighter.mp > fighter.maxMp) {
                    fighter.mp = fighter.maxMp;
                }
                // falls through: the permanent bonuses below apply as well
            case 1:
                fighter.maxHp += item.maxHpBonus;
                fighter.maxMp += item.maxMpBonus;
                fighter.attack += item.attackBonus;
                fighter.defense += item.defenseBonus;
                fighter.range += item.attackBonus;
                fighter.maxDefense += item.defenseBonus;
                fighter.critRate += item.critBonus;
                fighter.dodgeRate += item.dodgeBonus;
                // Crit is capped at 40 and dodge at 30, the same caps the skill upgrades use.
                if (fighter.critRate > 40) {
                    fighter.critRate = 40;
                }
                if (fighter.dodgeRate > 30) {
                    fighter.dodgeRate = 30;
                }
                break;
            case 2:
                fighter.addEffect(item.effectId, item.effectTurns);
                break;
            case 3:
                fighter.removeEffect(item.curedEffectId);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // equipment: swap into its slot, the old piece goes back to the inventory
                int i = item.kind - 4;
                if (playerItems[i] == null) {
                    playerItems[i] = item;
                    _makeItems(fighter, item, 0);
                } else {
                    // The old piece goes back to the inventory before its bonuses are taken off.
                    // The removal call also clamps hp and mp to the lowered maxima, and only then
                    // are the new piece's bonuses added.
                    addItemToInventory(playerItems[i]);
                    _makeItems(fighter, playerItems[i], -1);
                    playerItems[i] = item;
                    _makeItems(fighter, item, 0);
                }
                Item.clearSetBonus();
                itemDamage = 0;
                hsp = 0;
                // Enhancement totals are rebuilt from every slot on each equip rather than
                // adjusted. Kind 13 adds to hsp, and every other kind adds to itemDamage.
                for (i = 0; i < playerItems.length; i++) {
                    if (playerItems[i] != null && playerItems[i].enhanceLevel > 0) {
                        if (playerItems[i].kind == 13) {
                            hsp += playerItems[i].enhanceHsp(playerItems[i].enhanceLevel);
                        } else {
                            itemDamage += playerItems[i].enhanceDamage(playerItems[i].enhanceLevel);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes one piece off a stack and drops the entry only when its count reaches zero.
     * Out-of-range indices are ignored, and an entry whose count is already 0 is left as it is.
     */
    private static void removeOneItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        Item itemInfo = (Item) items.elementAt(index);
        if (itemInfo.count > 0) {
            itemInfo.count--;
            if (itemInfo.count <= 0) {
                items.removeElementAt(index);
                _sortingItems();
            }
        }
    }

    /**
     * Only the sign of turnsAdd matters. A negative value removes the new item's bonuses and
     * anything else adds them.
     */
    public static void giveItem(Fighter target, int itemType, int turnsAdd) {
        Item item = new Item(itemType);
        _makeItems(target, item, turnsAdd);
    }

    /** Applies the equipment bonuses when add_remove is not negative, else takes them away. */
    private static void _makeItems(Fighter player, Item curInfo, int add_remove) {
        if (add_remove >= 0) {
            player.maxHp += curInfo.maxHpBonus;
            player.maxMp += curInfo.maxMpBonus;
            player.critRate += curInfo.critBonus;
            player.dodgeRate += curInfo.dodgeBonus;

            player.attack += curInfo.equipAttack;
            player.defense += curInfo.equipDefense;
            player.range += curInfo.equipRange;
            player.maxDefense += curInfo.equipMaxDefense;
            player.moveSpeed += curInfo.speedBonus;
        } else {
            player.maxHp -= curInfo.maxHpBonus;
            player.maxMp -= curInfo.maxMpBonus;
            player.critRate -= curInfo.critBonus;
            player.dodgeRate -= curInfo.dodgeBonus;
            player.attack -= curInfo.equipAttack;
            player.defense -= curInfo.equipDefense;
            player.range -= curInfo.equipRange;
            player.maxDefense -= curInfo.equipMaxDefense;
            player.moveSpeed -= curInfo.speedBonus;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
    }

    /** Opens the action popup next to the selected inventory cell. */
    private static void _draw6Alpha(Item item) {
        String[] ccs = {"\u4f7f\u7528", "\u5356\u6389", "\u67e5\u770b", "\u5f3a\u5316", "\u53d6\u6d88"};
        // The popup is anchored to a layout element chosen by page position. From selection 18 on,
        // each run of six maps onto elements 55 to 60. Selection 20 gives startIndex (2 / 6 + 1) *
        // 6 = 6 and element 43 + 20 - 6 = 57, and selection 26 gives startIndex 12 and element 57
        // again.
        int startIndex = (subMenuItem.selected - 18) / 6 + 1;
        startIndex = startIndex * 6;
        CFont tmpFont = uiLayout.element(43 + subMenuItem.selected - startIndex);

        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        int px = centerX + tmpFont.offsetX + 20;
        int py = centerY + tmpFont.offsetY + 3;
        bgMenu = new Menu(px, py, null, ccs, 0);
        bgMenu.modal = true;
        // The popup flips to the left of the cell when it would start right of the screen centre.
        // It is then clamped inside the screen.
        if (bgMenu.x > centerX) {
            bgMenu.x = px - bgMenu.width - 15;
        }
        if (bgMenu.x + bgMenu.width > BaseCanvas.screenWidth) {
            bgMenu.x = BaseCanvas.screenWidth - bgMenu.width;
        }
        if (bgMenu.y + bgMenu.height > BaseCanvas.screenHeight) {
            bgMenu.y = BaseCanvas.screenHeight - bgMenu.height;
        }
        bgMenu.item = item;
        bgMenu.returnState = index;
        index = 14;
    }

    private void _sellItem() {
        String[] ccs = {"\u51fa\u552e", "\u53d6\u6d88"};
        listMenu2 = new Menu(0, 0, null, ccs, 0);
        // The sell confirmation sits 8 pixels below the sell menu.
        listMenu2.y = sellMenu.y + sellMenu.height + 8;
        listMenu2.returnState = index;
        index = 21;
    }

    private void _buyItemMenu() {
        String[] ccs = {"\u8d2d\u4e70", "\u53d6\u6d88"};
        listMenu = new Menu(0, 0, null, ccs, 0);
        // The buy popup is centred horizontally, with its top at the vertical centre.
        int px = BaseCanvas.screenWidth / 2 - listMenu.width / 2;
        int py = BaseCanvas.screenHeight / 2;
        listMenu.x = px;
        listMenu.y = py;
        listMenu.modal = true;
        listMenu.returnState = index;
        index = 20;
    }
}
