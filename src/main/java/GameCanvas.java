import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Most game state is static and shared by every instance. The canvas is also the Runnable its own
 * loading thread runs.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
	static int startOffset = -10;
	static final String[] MAIN_MENU_ITEMS = new String[]{"开始游戏", "继续游戏", "QQ游戏中心", "游戏帮助", "游戏关于", "游戏设置", "退出游戏"};
	static final String[] STATUS_TABS = new String[]{"状态", "物品", "技能", "任务", "系统"};
	static final String[] SYSTEM_MENU_ITEMS = new String[]{"返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"};
	static Menu mainMenu;
	static Menu subMenu;
	static Menu listMenu;
	static Menu optionMenu;
	static Menu upgradeMenu;
	static Menu confirmMenu;
	static Menu shopMenu;
	static Menu taskMenu;
	static Menu systemMenu;
	static Menu selectMenu;
	static Menu popupMenu;
	static Menu dialogMenu;
	static Menu promptMenu;
	static Panel statusPanel;
	static Panel itemPanel;
	static Panel skillPanel;
	static Panel hudPanel;
	static Image overlayImage;
	static Image numImage1;
	static Image numImage2;
	static Image numImage3;
	static Image numImage4;
	static Image pewImage;
	static Vector sprites = new Vector();
	static Vector pendingSprites = new Vector();
	static Vector layerList = new Vector();
	static Vector overlayList = new Vector();
	static byte imageCount;
	static byte cacheSize = 40;
	static String[] imageKeys = new String[cacheSize];
	static Image[] images = new Image[cacheSize];
	static byte effectCount;
	/**
	 * Sized from cacheSize once, at class initialisation. Changing cacheSize later resizes neither
	 * cache.
	 */
	static final byte effectCacheSize = cacheSize;
	static String[] effectKeys = new String[effectCacheSize];
	static Effect[] effects = new Effect[effectCacheSize];
	static byte gameState;
	static byte subState;
	static int frameCounter;
	static int activeActor;
	static Fighter[] actors = new Fighter[3];
	static Fighter targetActor;
	static boolean started;
	static boolean stopped;
	static int tick;
	static Item[] items = new Item[10];
	static int selectedItem = -1;
	static int[] slotValues;
	static String currentText;
	static int textIndex;
	static String scriptPath = "/1.ms";
	static String nextScript;
	static String currentScript = scriptPath;
	static String pendingScript;
	static boolean paused;
	static int volume = 100;
	static MidiPlayer music;
	static int offsetX;
	static int offsetY;
	static int offsetStep;
	static Sprite textSprite;
	Sprite pointSprite;
	Sprite extraSprite;
	Sprite mainMenuSprite;
	static Sprite gameMenuSprite;
	Sprite effectSprite;
	Image splashImage;
	Image bgImage;
	MessageBox messageBox = new MessageBox();
	int[] menuColors = new int[]{16749568, 16777215, 16777215, 16777215};
	Image[] logos;
	static Image menuImage1;
	static Image menuImage2;
	static Image skillBarImage;
	static int hoverIndex = -1;
	static int touchX;
	static int touchY;
	int touchTimer;
	static boolean keyEntered;
	static int lastKey;
	static int keyHoldTime;
	static int inputDelay;
	static boolean inputLocked = false;
	int loadProgress;
	static byte soundOption;
	static byte musicOption;
	static byte vibrateOption;
	static byte speedOption;
	static int mapX;
	static int mapY;
	static int mapIndex;
	static boolean dragging;
	static byte direction;
	static boolean shaking;
	static byte combo;
	static int gold;
	Image portraitImage;
	static int statPoints;
	static int skillPoints;
	static int level;
	static int experience;
	static int nextExperience;
	static int money;
	int cursorX;
	int cursorY;
	int cursorIndex;
	int pageIndex;
	int pageCount;
	static int[] hp;
	static int[] enp;
	static int[] att;
	static int[] def;
	static int skillIndex;
	static int skillCount;
	Image skillImage;
	int selectedSkill;
	Sprite skillSprite;
	static boolean flashing;
	static int flashTimer;
	static int lastSelected = -1;
	/**
	 * This is read once, when the class is initialised, after BaseCanvas's own statics.
	 */
	static int marqueeX = BaseCanvas.screenWidth;
	static int pendingIndex = -1;
	String inputText = "";
	static int bonusIndex;
	static int[] bonusValues = new int[10];
	int listTop;
	int listBottom;
	int listOffset;
	int listIndex;
	int listCount;
	int pageTop;
	int pageSize;
	int scrollPos;
	int scrollMax;
	int boxWidth;
	int boxHeight;
	boolean boxVisible;
	static Image mapImage;
	static boolean mapVisible;
	static int mapCursorX;
	static int mapCursorY;
	static int mapSelection;
	static Image arrowImage;
	static boolean arrowVisible;
	static int arrowTimer;
	static Image tipImage;
	static boolean tipVisible;
	static byte tipIndex;
	static boolean saving;
	static byte saveSlot;
	boolean menuOpen;
	int menuX;
	int menuY;
	int menuIndex;
	Scene scene;
	static Sprite petSprite;
	static boolean petVisible;
	static Vector dropList = new Vector();
	static Sprite[] markerSprites = new Sprite[3];
	static Vector hitList = new Vector();
	Image[] breakImages;
	static Fighter companion;
	int messageDelay = 2000;
	static int shakeOffsetX;
	static int shakeOffsetY;
	public static String[] petPhrases = new String[]{"主人..我爱你!", "咕咕..呱呱!", "主人..!",
			"咕.好想休息哇!", "呱..飞的好累喔!"};
	public int talkInterval = 80;
	static String numberText = "";
	static char[] digitChars = "0".toCharArray();
	static int[] digitWidths;
	static char[] markupChars = new char[]{'{', '}', '#'};
	static int[] textColors = new int[]{16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116, 16646383, 16691200,
			7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157};
	String[] hints = new String[]{"技能升级可增加攻击力或攻击时间",
			"套装只有集齐后才会发挥效果",
			"怪物会有各种属性，可以用相应药水解除",
			"靠近雷怪和蝙蝠才能唤醒它",
			"当受击，倒地，攻击时按反方向键可以躲避",
			"通关后经验奖励更丰富",
			"破坏场景里的元素可以积攒怒气",
			"避开场景里的泥潭，地刺和暗夜火炉",
			"强化装备后，可以减少伤害",
			"强化武器后，可以增加攻击"};
	int hintIndex = 0;
	String[] dialogLines;
	byte dialogType;
	int dialogLine;
	boolean dialogWaiting;
	static int bonusAttack;
	static int bonusDefense;
	static int bonusHp;
	static int bonusMp;
	static int bonusSpeed;
	static int bonusCrit;
	static int bonusDodge;
	static int bonusLuck;
	boolean firstRun = true;
	Popup popup;
	int popupX;
	int popupY;
	int popupTimer;
	static boolean victory;
	static int victoryTimer;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	int panelIndex;
	int panelPage;
	boolean panelOpen;
	Image frameImage;
	Image cornerImage;
	Image titleImage;
	static Vector floatingNumbers = new Vector();
	String[] optionTexts;
	static byte[] mapData;
	static byte[][] tileLayers;
	static byte[][] collisionLayers;
	static byte[][] objectLayers;
	static byte[][] eventLayers;
	static byte[] tileFlags;
	static int tileSize;
	static Vector mapEvents = new Vector();
	static boolean mapLoaded;
	static boolean mapChanged;
	static boolean[] switches;
	static String mapName;
	static boolean inTown;
	int townIndex;
	static Sprite townSprite;
	int gateX;
	int gateY;
	Menu shopItemMenu;
	Panel shopPanel;
	Vector shopItems = new Vector();
	int shopIndex;
	static int bossHp;
	static int bossMaxHp;
	static boolean bossFight = false;
	static int bossIndex;
	int targetIndex = -1;
	public static int score;
	public static int highScore;
	Menu buyMenu;
	Menu sellMenu;
	static Vector taskList = new Vector();
	static int taskIndex = -1;
	int[] validIds = new int[]{0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59, 61, 62,
			63, 64, 65, 66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 81, 82, 83, 84, 85, 87, 88, 89, 90, 91, 92, 93,
			94, 95, 96, 97, 98, 99, 100, 101};
	static boolean taskComplete;
	int rewardGold;
	int rewardExp;
	int rewardItem;
	boolean rewardShown;
	int fadeAlpha;
	int fadeStep;
	int fadeTarget;
	int fadeColor;
	boolean fading;
	Menu blockingMenu;
	static Panel tipPanel;
	static int tipTimer;
	int messageIndex;
	static int dashTimer;
	static int dashCount;
	int dashDistance = 3;
	static boolean dashReady;
	static boolean dashUsed;
	static int dashTicks;
	static int dashSpeed;
	static int lastDirection;
	boolean scriptRunning;
	int scriptLine;
	public String scriptText;
	public int scriptIndex;
	Vector messages = new Vector();
	String messageText;
	public String speakerName;
	boolean messageOpen;
	boolean messageDone;
	int messageX = 0;
	int messageY = 0;
	public boolean skipMessages;

	public GameCanvas() {
		DeviceInfo.init();
		DeviceInfo.detect();
		menuImage1 = loadImage("/m1.png");
		menuImage2 = loadImage("/m2.png");
		skillBarImage = loadImage("/skpl.png");
		music = new MidiPlayer("/b1.mid");
		numImage1 = loadImage("/num-1.png");
		numImage2 = loadImage("/num-2.png");
		numImage3 = loadImage("/num-3.png");
		numImage4 = loadImage("/num-4.png");
		pewImage = loadImage("/pew.png");
		loadScript("/a.ms");
		new BuyData("/buy.dat");
		Fighter.loadData("/sprite.dat");
		ExceptionData.load("/exception.dat");
		Item.load("/goods.dat");
		Rng.load("/skill.dat");
		DataUtil.load("/mission.dat");
		String name;
		// DataUtil.load must run first, because it fills the missions list that sizes this loop.
		// Each mission gets a variable "M0", "M1", and so on, starting at 0.
		for (int i = 0; i < DataUtil.missions.size; i++) {
			name = "M" + i;
			addVariable(name, 0);
		}
		// Rng.load must run first. The four stat arrays get one slot per skill.
		skillCount = Rng.skills.size;
		hp = new int[skillCount];
		enp = new int[skillCount];
		att = new int[skillCount];
		def = new int[skillCount];
		markerSprites[0] = new Sprite("/sji.png", "/sji.act", 1);
		markerSprites[1] = new Sprite("/cz.png", "/cz.act", 1);
		// Slot 2 shares the same Sprite instance as slot 0.
		markerSprites[2] = markerSprites[0];
		this.pointSprite = new Sprite("/pt.png", "/pt.act", 0);
		if (textSprite == null) {
			textSprite = new Sprite("/zi.png", "/zi.act", 0);
		}
		if (this.breakImages == null) {
			this.breakImages = new Image[8];
			for (int i = 0; i < this.breakImages.length; i++) {
				this.breakImages[i] = loadImage(new StringBuffer().append("/br").append(i + 1).append(".png").toString());
			}
		}
		resetKeys();
		DeviceInfo.logoCount = 2;
		if (DeviceInfo.logoCount > 0) {
			logos = new Image[DeviceInfo.logoCount];
			for (int i = 0; i < DeviceInfo.logoCount; i++) {
				logos[i] = loadImageFile(new StringBuffer().append("/logo").append(i + 1).append(".png").toString());
			}
			gameState = 0;
		} else {
			gameState = -1;
		}
		loadSettings();
		// The loading thread runs this canvas's run(). It starts only after data and settings are
		// loaded.
		Thread loading = new Thread(this);
		loading.start();
		paused = false;
	}

	private static void resetKeys() {
		BaseCanvas.keyRight = false;
		BaseCanvas.keyLeft = false;
		BaseCanvas.keyDown = false;
		BaseCanvas.keyUp = false;
	}

	private void startTitle() {
		initMainMenu();
		gameState = 1;
	}

	/**
	 * The scene and data are cleared before the sprite lists, and all three actor slots are
	 * emptied.
	 */
	private static void clearAll() {
		clearScene();
		clearData();
		sprites.removeAllElements();
		pendingSprites.removeAllElements();
		actors[0] = null;
		actors[1] = null;
		actors[2] = null;
	}

	private void initMainMenu() {
		gold = 0;
		mainMenu = new Menu(0, 0, null, MAIN_MENU_ITEMS, 1);
		mainMenu.setArrowsVisible(false);
		mainMenu.setFrameVisible(false);
		mainMenu.setTitleVisible(false);
		// The background is chosen once and then reused. Each width class falls back to the other
		// generic image if its first choice is missing.
		if (this.bgImage == null) {
			if ((BaseCanvas.screenWidth <= 208)) {
				this.bgImage = loadImage("/main208.png");
				if (this.bgImage == null) {
					this.bgImage = loadImage("/main.png");
				}
			} else if (BaseCanvas.screenWidth == 320) {
				this.bgImage = loadImage("/main320.png");
			} else if (((BaseCanvas.screenWidth == 360))
					|| (DeviceInfo.isModel("N97")) || (DeviceInfo.isModel("N5800"))) {
				this.bgImage = loadImage("/main360.png");
			} else {
				this.bgImage = loadImage("/main.png");
				if (this.bgImage == null) {
					this.bgImage = loadImage("/main208.png");
				}
			}
		}
		this.mainMenuSprite = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
		this.mainMenuSprite.frameDelay = 100;
		mainMenu.rowHeight = 25;
		mainMenu.y = (BaseCanvas.screenHeight - 45);
		mainMenu.setCentered(true);
		playMusic("/b1.mid");
	}

	public static Image getCachedImage(final String key) {
		int i = -1;
		for (int i2 = 0; i2 < imageCount; i2++) {
			if (key.equals(imageKeys[i2])) {
				i = i2;
				break;
			}
		}
		// A miss appends at imageCount. A failed load stores null, so later calls with that key
		// return null without trying again.
		if (i == -1) {
			imageKeys[imageCount] = key;
			final Image loadImageFile = loadImageFile(key);
			images[imageCount] = loadImageFile;
			++imageCount;
			return loadImageFile;
		}
		return images[i];
	}

	/**
	 * Only successful loads are cached. A missing resource returns null and is looked up again on
	 * the next call.
	 */
	public static Effect loadEffect(final String s) {
		for (int i = 0; i < effectCount; ++i) {
			if (s.equals(effectKeys[i])) {
				return effects[i];
			}
		}
		final byte[] readResourceBytes;
		if ((readResourceBytes = readResourceBytes(s)) != null) {
			final Effect effect = new Effect(readResourceBytes);
			effectKeys[effectCount] = s;
			effects[effectCount] = effect;
			++effectCount;
			return effects[effectCount - 1];
		}
		return null;
	}

	/**
	 * Paths are prefixed with "/image". For example, "/m1.png" loads "/image/m1.png".
	 */
	public static Image loadImage(final String s) {
		return loadImageFile(new StringBuffer().append("/image").append(s).toString());
	}

	private static Image loadMapImage(final String s) {
		return loadImageFile(new StringBuffer().append("/map").append(s).toString());
	}

	/**
	 * Any load error is printed as the path followed by "!!" and returns null. Callers must handle
	 * a null image.
	 */
	public static Image loadImageFile(final String s) {
		try {
			return Image.createImage(s);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(s).append("!!").toString());
			return null;
		}
	}

	/**
	 * Index 0 is never tested. The player box is 32x32 centred on the active actor, and each
	 * target box is 16x16 centred 6 px above the fighter's centre. Only kinds 3 and 4 count, and
	 * the first overlap wins.
	 */
	private static void updateHover() {
		hoverIndex = -1;
		int px = actors[activeActor].getCenterX() - 16, py = actors[activeActor].getCenterY() - 16;
		for (int i = 1; i < sprites.size(); ++i) {
			final Sprite sprite = (Sprite) sprites.elementAt(i);
			if (sprite.category != 0) {
				continue;
			}
			final Fighter fighter = (Fighter) sprite;
			if ((fighter.kind == 3 || fighter.kind == 4)
					&& (rectsOverlap(px, py, 32, 32, fighter.getCenterX() - 8, fighter.getCenterY() - 8 - 6, 16, 16))) {
				hoverIndex = i;
				if (fighter.kind == 3) {
					fighter.setAction(fighter.defaultAction, 1);
				}
				return;
			}
		}
	}

	/**
	 * Bounds are inclusive, so the area is w+1 by h+1 pixels.
	 */
	private static boolean isTouchIn(int x, int y, int w, int h) {
		return touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h;
	}

	public final void pointerDragged(int x, int y) {

	}

	public final void pointerPressed(int x, int y) {
		handlePress(x, y);
	}

	private void handlePress(int x, int y) {
		touchX = x;
		touchY = y;
		this.touchTimer = 10;

		// bottom corners act as the soft keys
		if (isTouchIn(0, BaseCanvas.screenHeight - 40, 40, 40)) {
			keyPressed(6);
			return;
		}
		if (isTouchIn(BaseCanvas.screenWidth - 40, BaseCanvas.screenHeight - 40, 40, 40)) {
			keyPressed(7);
			return;
		}

		if (gameState == 2) {
			if (skillBarImage != null) {
				int barX = BaseCanvas.screenWidth - skillBarImage.getWidth();
				int barY = (BaseCanvas.screenHeight - skillBarImage.getHeight()) / 2;
				int idx = -1;
				// There are four 24 px rows, and each hit area starts 10 px left of the bar. Rows
				// map to 49, 51, 55 and 57 in order.
				for (int i = 0; i < 4; i++) {
					if (isTouchIn(barX - 10, barY + i * 24, 34, 24)) {
						idx = i;
						break;
					}
				}
				if (idx >= 0) {
					switch (idx) {
						case 0: keyPressed(49); return;
						case 1: keyPressed(51); return;
						case 2: keyPressed(55); return;
						case 3: keyPressed(57); break;
						default: break;
					}
					return;
				}
			}

			if (isTouchIn(BaseCanvas.screenWidth - 40, 0, 40, 40)) {
				keyPressed(35);
				return;
			}
			if (isTouchIn(BaseCanvas.screenWidth / 2 - 50, BaseCanvas.screenHeight - 20, 100, 20)) {
				keyPressed(48);
				return;
			}
			// This 20x20 box sits just above and to the left of the player's position and sends
			// the fire key 53.
			if (isTouchIn(actors[0].posX - 10, ((Sprite) actors[0]).posY - 20, 20, 20)) {
				keyPressed(53);
				return;
			}

			// otherwise move towards the touched point along the dominant axis
			if (Math.abs(actors[0].posX - x) > Math.abs(((Sprite) actors[0]).posY - y)) {
				if (actors[0].posX < x) {
					keyPressed(54);
				} else if (actors[0].posX >= x) {
					keyPressed(52);
				}
			} else {
				if (((Sprite) actors[0]).posY < y) {
					keyPressed(56);
				} else if (((Sprite) actors[0]).posY >= y) {
					keyPressed(50);
				}
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		if (dragging) {
			dragging = false;
		}
		releaseInput();
	}

	/**
	 * Gold is capped at 400. Negative amounts are added without a lower bound.
	 */
	public static void addGold(int amount) {
		gold += amount;
		if (gold >= 400) {
			gold = 400;
		}
	}

	/**
	 * Touch input also lands here, so presses pass the same gates in order: inputDelay drops the
	 * key, then a pending Order, an Event or a message consumes it. Only a key that gets past all
	 * of them sets keyEntered and lastKey.
	 */
	public final void keyPressed(int keyCode) {
		int key = BaseCanvas.translateKey(keyCode);

		if (inputDelay > 0) return;
		if (Order.queue.size() > 0) {
			Order.handleKey(key);
			return;
		}
		// While the front event is still running, a press jumps it to its last step instead of
		// ending it; a press after it has run its length calls finish(). Messages are handled only
		// once the event queue is empty.
		if (Event.queue.size() > 0 || this.messages.size() > 0) {
			if (Event.queue.size() > 0) {
				Event e = (Event) Event.queue.elementAt(0);
				if (e.progress < e.length) {
					e.progress = e.length - 1;
					return;
				}
				e.finish();
				return;
			}
			if (this.messages.size() > 0) {
				updateEvents(key);
				return;
			}
		}
		keyEntered = true;
		lastKey = key;
		handleKeyAction(key);
	}

	/**
	 * Mode 0 matches on typeId and any other mode matches on groupId. Every element of sprites is
	 * cast to Fighter.
	 */
	private void applyStringToSprites(int targetId, String data, int mode) {
		for (int i = 0; i < sprites.size(); ++i) {
			final Fighter sprite = (Fighter) sprites.elementAt(i);
			if (mode == 0) {
				if (sprite.typeId == targetId) {
					parseAttributes(sprite, data);
				}
			} else if (sprite.groupId == targetId) {
				parseAttributes(sprite, data);
			}
		}
	}

	/**
	 * Each '&'-separated token must hold an "a+b" pair, queued as int[2]. For example, "3+5&7+1"
	 * queues {3,5} and then {7,1}.
	 */
	private static void parseAttributes(final Fighter fighter, final String data) {
		final String[] tokens = splitText(data, 9999, '&');
		for (int i = 0; i < tokens.length; ++i) {
			final String[] tokens2 = splitText(tokens[i], 9999, '+');
			final int a = parseIntOrDefault(tokens2[0]);
			final int a2 = parseIntOrDefault(tokens2[1]);
			final int[] array = new int[2];
			array[0] = a;
			array[1] = a2;
			fighter.moveQueue.addElement(array);
		}
	}

	private void handleKeyAction(final int action) {
		// Any open dialog, message, script, lock or blocking menu swallows game keys. No direction
		// or fire flag is set while one of them is active.
		if (dialogMenu != null || this.messages.size() > 0 || this.scriptRunning
				|| inputLocked || this.blockingMenu != null) {
			return;
		}

		// Both the game-action codes 1 to 5 and the numeric key codes drive the same flags. Only
		// horizontal presses raise combo.
		switch (action) {
			case 1:
			case 50:
				BaseCanvas.keyUp = true;
				break;
			case 2:
			case 56:
				BaseCanvas.keyDown = true;
				break;
			case 3:
			case 52:
				BaseCanvas.keyLeft = true;
				combo++;
				break;
			case 4:
			case 54:
				BaseCanvas.keyRight = true;
				combo++;
				break;
			case 5:
			case 53:
				BaseCanvas.keyFire = true;
				break;
			default:
				break;
		}

		// A dash needs two presses of the same action code in a row: the first press only arms
		// dashReady and records lastDirection. Key 4 and code 52 count as different, so mixing
		// them never dashes.
		switch (action) {
			case 3:
			case 4:
			case 52:
			case 54:
				// a repeated press of the same horizontal key starts a dash
				if ((dashReady)
					&& (lastDirection == action) && (actors[0] != null)
					&& (actors[0].stunTimer == 0)
					&& (this.messages.size() == 0)
					&& (pendingSprites.size() == 0) && (gameState == 2)
					&& ((actors[0].state == 0) || (actors[0].state == 1) || (actors[0].state == 7))) {
					dashUsed = true;
					actors[0].state = 8;
					actors[0].actionFrame = 0;
					actors[0].actionTimer = 0;
				}
				dashReady = true;
				lastDirection = action;
				break;
			default:
				break;
		}
	}

	private void openUpgradeMenu() {
		String[] options = new String[]{"升级", "查看", "取消"};
		// The hitbox id is offset by 47. For example, selectedSkill 1 uses hitbox 48.
		Hitbox box = gameMenuSprite.getHitbox(48 + this.selectedSkill - 1);
		upgradeMenu = new Menu(BaseCanvas.screenWidth / 2 + box.x + 16,
			BaseCanvas.screenHeight / 2 + box.y, null, options, options.length);
		upgradeMenu.setPadding(5, 0);
		// The menu is pulled back inside the right and bottom edges only.
		if (upgradeMenu.x + upgradeMenu.width > BaseCanvas.screenWidth) {
			upgradeMenu.x = (BaseCanvas.screenWidth - upgradeMenu.width);
		}
		if (upgradeMenu.y + upgradeMenu.height > BaseCanvas.screenHeight) {
			upgradeMenu.y = (BaseCanvas.screenHeight - upgradeMenu.height);
		}
		// The current state is kept so that closing the menu can restore it.
		upgradeMenu.returnState = gameState;
		gameState = 30;
	}

}
