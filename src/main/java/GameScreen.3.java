import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//游戏的主要界面
public final class GameScreen extends BaseCanvas implements Runnable {
    static int SCROLL_EDGE = -10;
    static final String[] MENU_TABS = {
            "状态", "物品", "技能", "任务", "系统"
    };
    static final String[] MENU_PAUSE = {
            "返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"
    };
    static Menu menu_save;
    static Menu menu_pause;
    static Menu menu_items;
    static Menu menu_skills;
    static Menu menu_system;
    static Menu menu_smelt;
    static Panel menu_select;
    static Image menu_use;
    static Image menu_box;
    static Vector menu_buy = new Vector();
    static Vector menu_tasks = new Vector();
    static Vector menu_smelthas = new Vector();
    static byte menu_state;
    static Fighter[] menu_cursor = new Fighter[3];
    static boolean pausing;
    static boolean gaming;
    static int saveBuyIdx;
    static Item[] skillEquipped = new Item[10];
    static int saveMsgIdx = -1;
    static int[] charHp;
    static String COND_ITEM_SCREEN = "/1.ms";
    static int HP_ANIM_SPEED = 100;
    static int chapter = 0;
    static Sprite menu_point;
    static boolean menu_rotate;
    static int saveItemIdx;
    static int saveTaskIdx;
    static int[] eatEffect = new int[10];
    static int smeltState = -1;
    static int[] saveSyncVal1;
    static int scroller_y2 = BaseCanvas.screenWidth;
    static int saveChapter = 0;
    static int[] saveSyncVal2;
    int sorceryState;
    int charDir;
    int charIdx;
    int charFrame;

    int charX;
    int charY;
    int charX2;
    int charY2;

    int scroll_x2;
    int scroll_y2;

    int scroll_xto;
    int scroll_yto;

    static Image coinImg;

    static boolean IAmDrawCoin;
    static int IAmDrawCoinFlash;
    static int IAmDrawCoinX;
    static int IAmDrawCoinY;
    static Image corner;
    static boolean cornerFlash;
    static int cornerCounter;
    static Image region;
    static boolean regionInit;
    static byte regionAni;
    static boolean fadeState;
    static byte fadeInit;

    static int cursor_x;
    static int cursor_y;
    static boolean trade_my = false;
    Vector menu_comics = new Vector();

    /**
     * Key codes 5 and 6 and the digit '5' all confirm.
     */
    public static boolean isConfirmKey(int i) {
        switch (i) {
            case 5:                         
            case 6:             
            case 53: //'5'
                return true;
        }
        return false;
    }

    private static String readTextResource(String s) {
        byte abyte0[] = readResourceBytes(s);
        if (abyte0 == null) {
            return null;
        }
        String s1 = null;
        try {
            // The first 6 bytes of the resource are skipped and the rest is decoded as UTF-8. A
            // resource shorter than 6 bytes gives an invalid range; the exception is caught and
            // null is returned.
            s1 = new String(abyte0, 6, abyte0.length - 6, "UTF-8");
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("!").append(s).toString());
        }
        return s1;
    }

    private static int countDelimiter(String s, char c) {
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            if (s.charAt(j) == c) {
                i++;
            }
        }

        return i;
    }

    public static String[] loadStringArray(String s) {
        String[] as = null;
        try {
            String s1;
            if ((s1 = readTextResource(s)) == null) {
                return null;
            }
            int i;
            as = new String[i = countDelimiter(s1, '|')];
            splitFields(s1, as, null, null, null, '|');
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return as;
    }

    //显示游戏菜单
    private void showGameMenu() {
        // No menu opens while a comic, a shop list or a trade is pending.
        if (menu_comics.size() > 0 || menu_buy.size() > 0 || trade_my) {
            return;
        }
        if (menu_point == null) {
            // The pointer sprite is loaded once and kept for later openings.
            menu_point = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        // The tab menu is built anew on each opening.
        menu_pause = new Menu(0, 0, null, MENU_TABS, 0);
        menu_state = 3;
    }

    //显示固定菜单
    private static void showPauseMenu() {
        if (menu_system == null) {
            menu_system = new Menu(0, 0, null, MENU_PAUSE, 4);
            // A width over 145 switches the six entries to 3 columns. This is decided only when
            // the menu is first built.
            if (menu_system.w > 145) {
                menu_system.cols = 3;
            }
        }
        if (menu_system != null) {
            menu_system.enabled = true;
            // The state being left is kept in lastState before menu_state becomes 4.
            menu_system.lastState = menu_state;
        }
        menu_state = 4;
    }

    //释放按键
    public final void keyReleased(int key) {
        int gkey;
        // Releasing '1' ends menu_rotate, in addition to the direction and fire releases below.
        if ((gkey = BaseCanvas.toGameKey(key)) == 49) //'1'
        {
            menu_rotate = false;
        }
        switch (gkey) {
            case 1:
            case 50: //'2'
                up = false;
                break;
            case 2:
            case 56: //'8'
                down = false;
                break;
            case 3:
            case 52: //'4'
                left = false;
                break;
            case 4:
            case 54: //'6'
                right = false;
                break;
            case 5:                         
            case 53: //'5'
            	actFire = false;
                break;
        }
    }

    private static void loadSettings() {
        try {
            String s = "ACT2_SET";
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            // Only record 1 is used. An empty store keeps the current values.
            if(recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return;
            }
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // The read order and types must match saveSettings: saveChapter, then HP_ANIM_SPEED,
            // then one int per eatEffect slot. That makes 48 bytes in all for 10 slots.
            saveChapter = datainputstream.readInt();
            HP_ANIM_SPEED = datainputstream.readInt();
            for (int i = 0; i < eatEffect.length; i++) {
                eatEffect[i] = datainputstream.readInt();
            }
            datainputstream.close();
            bytearrayinputstream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(saveChapter);
            dataoutputstream.writeInt(HP_ANIM_SPEED);
            for (int i = 0; i < eatEffect.length; i++) {
                dataoutputstream.writeInt(eatEffect[i]);
            }

            String s = "ACT2_SET";
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            // Record ids in a new store start at 1, so the first addRecord creates the record that
            // setRecord and loadSettings use afterwards.
            if(recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
                
            }
            else {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    //保存游戏进度
    private void saveGame() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The field order below is the record layout. loadGame reads the same fields in the
            // same order and types, so any change must be made in both methods.
            dataoutputstream.writeUTF(COND_ITEM_SCREEN);
            // No count precedes these points. loadGame reads back exactly menu_tasks.size() pairs.
            for (int i = 0; i < menu_tasks.size(); i++) {
                Point point = (Point) menu_tasks.elementAt(i);
                dataoutputstream.writeInt(point.x);
                dataoutputstream.writeInt(point.y);
            }

            // writeShort keeps only the low 16 bits and readShort sign-extends them, so these
            // values survive only in -32768..32767. For example, 40000 would load back as -25536.
            dataoutputstream.writeShort(cursor_x);
            dataoutputstream.writeShort(cursor_y);
            dataoutputstream.writeShort(scroll_xto);
            dataoutputstream.writeShort(scroll_yto);
            dataoutputstream.writeShort(scroll_x2);
            dataoutputstream.writeShort(scroll_y2);
            dataoutputstream.writeShort(menu_cursor[0].x);
            dataoutputstream.writeShort(menu_cursor[0].y);
            dataoutputstream.writeShort(menu_cursor[0].dir);
            dataoutputstream.writeShort(((Sprite) menu_cursor[0]).iFrame);
            // strength is stored as one signed byte, so only -128..127 round-trip. For example,
            // 200 loads back as -56.
            dataoutputstream.writeByte(menu_cursor[0].strength);
            dataoutputstream.writeInt(menu_cursor[0].vitality);
            dataoutputstream.writeInt(menu_cursor[0].vitalityMax);
            dataoutputstream.writeInt(menu_cursor[0].strong);
            dataoutputstream.writeInt(menu_cursor[0].strongMax);
            dataoutputstream.writeInt(menu_cursor[0].atk);
            dataoutputstream.writeInt(menu_cursor[0].shield);
            dataoutputstream.writeInt(menu_cursor[0].ai);
            dataoutputstream.writeInt(menu_cursor[0].attackDelayMax);
            dataoutputstream.writeInt(menu_cursor[0].target);
            dataoutputstream.writeInt(menu_cursor[0].searchEnemy);
            dataoutputstream.writeInt(menu_cursor[0].patrol);
            dataoutputstream.writeInt(menu_cursor[0].sleepWalk);
            dataoutputstream.writeInt(saveItemIdx);
            dataoutputstream.writeInt(chapter);
            dataoutputstream.writeInt(saveTaskIdx);
            for (int j = 0; j < saveSyncVal1.length; j++) {
                dataoutputstream.writeInt(saveSyncVal1[j]);
                dataoutputstream.writeInt(saveSyncVal2[j]);
            }

            // An empty slot is a lone -1. A filled slot is the id followed by two level bytes, so
            // -1 cannot serve as a real itemId.
            for (int k = 0; k < skillEquipped.length; k++) {
                if (skillEquipped[k] == null) {
                    dataoutputstream.writeInt(-1);
                }
                else {
                    dataoutputstream.writeInt(skillEquipped[k].itemId);
                    dataoutputstream.writeByte(skillEquipped[k].itemLevel);
                    dataoutputstream.writeByte(skillEquipped[k].item_level);
                }
            }

            // Unlike the task points, this list is stored with its count, so loadGame can rebuild
            // any number of items.
            dataoutputstream.writeInt(menu_smelthas.size());
            for (int l = 0; l < menu_smelthas.size(); l++) {
                Item item = (Item) menu_smelthas.elementAt(l);
                dataoutputstream.writeInt(item.itemId);
                dataoutputstream.writeInt(item.appraise);
                dataoutputstream.writeByte(item.itemLevel);
                dataoutputstream.writeByte(item.item_level);
            }

            for (int i1 = 0; i1 < charHp.length; i1++) {
                dataoutputstream.writeInt(charHp[i1]);
            }

            // Only the first int of each comic entry is stored. loadGame rebuilds every entry as a
            // one-element array.
            dataoutputstream.writeInt(Comic.comics.size());
            for (int j1 = 0; j1 < Comic.comics.size(); j1++) {
                int ai[] = (int[]) Comic.comics.elementAt(j1);
                dataoutputstream.writeInt(ai[0]);
            }

            dataoutputstream.writeInt(saveMsgIdx);
            dataoutputstream.writeBoolean(pausing);
            dataoutputstream.writeBoolean(gaming);
            dataoutputstream.writeInt(saveBuyIdx);
            String s = "ACT2_NAME";
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            // As in saveSettings, record 1 is overwritten once it exists.
            if(recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            }
            else {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Splits s on c and deals the fields in turn to as, as1, as2 and as3, one row per cycle. With
     * as and as1 given, "a|1|b|2|" fills as = {"a", "b"} and as1 = {"1", "2"}. Each array must
     * have room for every row, and a trailing field without c is not stored.
     */
    public static void splitFields(String s, String as[], String as1[], String as2[], String as3[], char c)

    {
        // k is the number of arrays that take turns. It is set by the last non-null array among
        // as1, as2 and as3, so the arrays must be given without gaps.
        int k = 4;
        if (as1 == null && as2 == null && as3 == null) {
            k = 1;
        }
        else if (as2 == null && as3 == null) {
            k = 2;
        }
        else if (as3 == null) {
            k = 3;
        }
        int l = 0;
        int j = 0;
        int j1 = 0;
        for (int i1 = 0; i1 < s.length(); i1++) {
            if (s.charAt(i1) != c) {
                continue;
            }
            switch (l) {
                case 0:
                    as[j1] = new String(s.substring(j, i1));
                    break;

                case 1:
                    as1[j1] = new String(s.substring(j, i1));
                    break;

                case 2:
                    as2[j1] = new String(s.substring(j, i1));
                    break;

                case 3:
                    as3[j1] = new String(s.substring(j, i1));
                    break;
            }
            if (++l >= k) {
                l = 0;
                j1++;
            }
            j = i1 + 1;
        }

    }

    //读取游戏进度
    private boolean loadGame() {
        try {
            String s = "ACT2_NAME";
            // Opening with create set turns a missing store into an empty one, so a first run
            // returns false here rather than throwing.
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            if(recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return false;
            }
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            COND_ITEM_SCREEN = datainputstream.readUTF();
            // Only as many points are read as menu_tasks already holds, because the save stores no
            // count for this list. The list must have the same length here as when saveGame ran,
            // or every later field is read from the wrong offset.
            for (int i = 0; i < menu_tasks.size(); i++) {
                Point point;
                (point = (Point) menu_tasks.elementAt(i)).x = datainputstream.readInt();
                point.y = datainputstream.readInt();
            }

            cursor_x = datainputstream.readShort();
            cursor_y = datainputstream.readShort();
            scroll_xto = datainputstream.readShort();
            scroll_yto = datainputstream.readShort();
            scroll_x2 = datainputstream.readShort();
            scroll_y2 = datainputstream.readShort();
            menu_cursor[0].x = datainputstream.readShort();
            menu_cursor[0].y = datainputstream.readShort();
            menu_cursor[0].dir = datainputstream.readShort();
            ((Sprite) menu_cursor[0]).iFrame = datainputstream.readShort();
            menu_cursor[0].strength = datainputstream.readByte();
            menu_cursor[0].vitality = datainputstream.readInt();
            menu_cursor[0].vitalityMax = datainputstream.readInt();
            menu_cursor[0].strong = datainputstream.readInt();
            menu_cursor[0].strongMax = datainputstream.readInt();
            menu_cursor[0].atk = datainputstream.readInt();
            menu_cursor[0].shield = datainputstream.readInt();
            menu_cursor[0].ai = datainputstream.readInt();
            menu_cursor[0].attackDelayMax = datainputstream.readInt();
            menu_cursor[0].target = datainputstream.readInt();
            menu_cursor[0].searchEnemy = datainputstream.readInt();
            menu_cursor[0].patrol = datainputstream.readInt();
            menu_cursor[0].sleepWalk = datainputstream.readInt();
            saveItemIdx = datainputstream.readInt();
            chapter = datainputstream.readInt();
            saveTaskIdx = datainputstream.readInt();
            for (int j = 0; j < saveSyncVal1.length; j++) {
                saveSyncVal1[j] = datainputstream.readInt();
                saveSyncVal2[j] = datainputstream.readInt();
            }

            for (int k = 0; k < skillEquipped.length; k++) {
                int itemId;
                // Only slots stored with an id other than -1 are assigned. A stored empty slot
                // leaves skillEquipped[k] as it is.
                if ((itemId = datainputstream.readInt()) != -1) {
                    skillEquipped[k] = new Item(itemId);
                    skillEquipped[k].itemLevel = datainputstream.readByte();
                    skillEquipped[k].item_level = datainputstream.readByte();
                }
            }

            int l = datainputstream.readInt();
            for (int i1 = 0; i1 < l; i1++) {
                Item item;
                (item = new Item(datainputstream.readInt())).appraise = datainputstream.readInt();
                item.itemLevel = datainputstream.readByte();
                item.item_level = datainputstream.readByte();
                item.refresh();
                // Loaded items are appended, so menu_smelthas holds exactly the saved items only
                // if it was empty before loading.
                menu_smelthas.addElement(item);
            }

            for (int j1 = 0; j1 < charHp.length; j1++) {
                charHp[j1] = datainputstream.readInt();
            }

            int k1 = datainputstream.readInt();
            for (int l1 = 0; l1 < k1; l1++) {
                int ai[] = {
                        datainputstream.readInt()
                };
                // Entries are appended to Comic.comics, the same as with menu_smelthas.
                Comic.comics.addElement(ai);
            }

            saveMsgIdx = datainputstream.readInt();
            pausing = datainputstream.readBoolean();
            gaming = datainputstream.readBoolean();
            saveBuyIdx = datainputstream.readInt();
            // These copies are taken only after the whole record has been read, from the values
            // just loaded.
            charDir = cursor_x;
            charIdx = cursor_y;
            charFrame = menu_cursor[0].x;
            charX = menu_cursor[0].y;
            charY = menu_cursor[0].dir;
            charX2 = ((Sprite) menu_cursor[0]).iFrame;
            charY2 = menu_cursor[0].strength;
            datainputstream.close();
            bytearrayinputstream.close();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    //在界面上闪烁金币
    private static void drawCoinEff(Graphics g2) {
        if (!IAmDrawCoin) {
            return;
        }
        if (coinImg != null) {
            // The coin is drawn only on even counts, so it blinks. Starting at 6, it shows on 3 of
            // 6 frames and then stops. The counter moves only while coinImg is loaded.
            if (IAmDrawCoinFlash % 2 == 0) {
                g2.drawImage(coinImg, IAmDrawCoinX, IAmDrawCoinY, 0);
            }
            IAmDrawCoinFlash--;
            if (IAmDrawCoinFlash <= 0) {
                IAmDrawCoin = false;
            }
        }
    }

    //在屏幕四角绘制角图
    private static void drawCornerEff(Graphics g2) {
        // While cornerFlash is set, the corners draw every frame and cornerCounter keeps falling
        // below zero. Once the flag is cleared, they draw only while the counter is still
        // positive.
        if (cornerFlash || cornerCounter > 0) {
            cornerCounter--;
            if (corner != null) {
                int i = corner.getWidth();
                int j = corner.getHeight();
                drawCornerImage(g2, corner, 0, 0, 0);
                drawCornerImage(g2, corner, BaseCanvas.screenWidth - i, 0, 2);
                drawCornerImage(g2, corner, 0, BaseCanvas.screenHeight - j, 1);
                drawCornerImage(g2, corner, BaseCanvas.screenWidth - i, BaseCanvas.screenHeight - j, 3);
            }
        }
    }

    //平铺图片铺满屏幕
    private static void drawRegionEff(Graphics g2) {
        if (region == null) {
            return;
        }
        if (regionInit || regionAni > 0) {
            // regionAni is a byte and is decremented even while regionInit keeps the tiling on.
            regionAni--;
            int i = region.getWidth();
            int j = region.getHeight();
            // The loops run to i1 and j1 inclusive so one more tile covers the remainder. For
            // example, 240 pixels wide with 64-pixel tiles gives 3, and the 4 columns drawn reach
            // 256.
            int i1 = BaseCanvas.screenWidth / i;
            int j1 = BaseCanvas.screenHeight / j;
            for (int k1 = 0; k1 <= j1; k1++) {
                for (int l1 = 0; l1 <= i1; l1++) {
                    g2.drawImage(region, l1 * i, k1 * j, 0);
                }

            }

        }
    }

    //黑白闪屏效果
    private static void drawFadeEff(Graphics g) {
        if (!fadeState) {
            return;
        }
        // Even counts fill black and odd counts fill white. Starting at 4, the screen shows black,
        // white, black, white and then the effect ends.
        if (fadeInit % 2 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        fadeInit--;
        if (fadeInit <= 0) {
            fadeState = false;
        }
    }
   
}
