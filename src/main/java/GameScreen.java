import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen extends BaseCanvas implements Runnable {
	// Fighter-only state
	static int laserTicks;
	static int laserChargeMax;
	static int totalHits;
	static int lastSpawnLevel;
	static boolean bonusMode;
	int focusTimer;
	static int pausedState = -10;
	static final String[] MAIN_MENU_ITEMS = new String[]{"开始游戏", "继续游戏", "QQ游戏中心", "游戏帮助", "游戏关于", "游戏设置", "退出游戏"};
	static final String[] STATUS_TABS = new String[]{"状态", "物品", "技能", "任务", "系统"};

    Image bannerImage;
	static final String[] SYSTEM_MENU_ITEMS = new String[]{"返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"};
	static Menu mainMenu;
	static Menu statusTabMenu;
	static Menu systemMenu;
	static Menu optionMenu;
	static Menu upgradeMenu;
	static Menu itemPickerMenu;
	static Menu equipMenu;
	static Menu itemActionMenu;
	static Menu buyListMenu;
	static Menu sellListMenu;
	static Menu questMenu;
	static Menu dialogMenu;
	static Menu promptMenu;
	static Panel aboutPanel;
	static Panel helpPanel;
	static Panel questPanel;
	static Panel skillPanel;
	static Image overlayImage;
	static Image numImage1;
	static Image numImage2;
	static Image numImage3;
	static Image numImage4;
	static Image pewImage;
	static Vector sprites = new Vector();
	static Vector scriptQueue = new Vector();
	static Vector scriptVariables = new Vector();
	static Vector bagItems = new Vector();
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
	static Fighter pet;
	static boolean petOut;
	static boolean stopped;
	static int petFood;
	static Item[] items = new Item[10];
	static int selectedItem = -1;
	static int[] flagWords;
	static String mapTitle;
	static int titleTimer;
	static String scriptPath = "/1.ms";
	static String levelScript;
	static String currentScript = scriptPath;
	static String townReturnScript;
	static boolean musicOn;
	static int volume = 100;
	static MidiPlayer music;
    static int coins = 0;
	static int enemiesAlive;
	static int enemiesTotal;
	static Sprite textSprite;
	Sprite pointSprite;
	Sprite extraSprite;
	Sprite mainMenuSprite;
	static Sprite gameMenuSprite;
	Sprite itemIconSprite;
	Image cursorImage;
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
	static int rageLevel;
	static int inputDelay;
	static boolean inputLocked = false;
	int castingSkill;
	static byte comboStep;
	static byte comboRepeat;
	static byte comboRepeatMax;
	static byte laserPhase;
	static int mapX;
	static int mapY;
	static int chargeTicks;
	static boolean chargeKeyHeld;
	static byte direction;
	static boolean shaking;
	static byte combo;
	static int rage;
	Image portraitImage;
	static int comboTimer;
	static int comboHits;
	static int level;
	static int experience;
	static int nextExperience;
	static int money;
	int cursorX;
	int cursorY;
	int cursorIndex;
	int pageIndex;
	int pageCount;
	static int[] skillCooldowns;
	static int[] enp;
	static int[] skillLevels;
	static int[] def;
	static int skillPoints;
	static int skillCount;
	Image skillImage;
	int selectedSkill;
	Sprite skillSprite;

    static boolean flashing = false;
    static int flashTimer = 0;
	static int portraitStep = -1;
	/**
	 * This is read once, when the class is initialised, after BaseCanvas's own statics: the x
	 * position that puts the portrait just past the right edge of the screen.
	 */
	static int portraitX = BaseCanvas.screenWidth;
	static int portraitPhase = -1;
	String musicPath = "";
    static int bonusIndex = 0;
	static int[] bonusValues = new int[10];
	int listTop;
	int listBottom;
	int listOffset;
	int listIndex;
	int savedScrollX;
	int savedScrollY;
	int savedPosX;
	int savedPosY;
	int savedScreenX;
	int savedScreenY;
	int savedFacing;
	boolean positionSaved;
	static Image coinImage;
	static boolean coinBlink;
	static int coinBlinkCount;
	static int coinX;
	static int coinY;
	static Image cornerImage;
	static boolean burstActive;
	static int arrowTimer;
	static Image tipImage;
	static boolean tipVisible;
	static byte tipIndex;
	static boolean screenFlash;
	static byte screenFlashCount;
	boolean menuOpen;
	int titleBlink;
	int logoIndex;
	int logoTicks;
	SpeechBubble scene;
	static Sprite petSprite;
	static boolean petVisible;
	static Vector damageNumbers = new Vector();
	static Sprite[] markerSprites = new Sprite[3];
	static Vector hpNumbers = new Vector();
	Image[] breakImages;
	static Fighter hpBarTarget;
	int maxLevel = 2000;
	static int scriptWaiting;
	static int scriptLineIndex;
	public static String[] petPhrases = new String[]{"主人..我爱你!", "咕咕..呱呱!", "主人..!",
			"咕.好想休息哇!", "呱..飞的好累喔!"};
	public int keepDistance = 80;
	static String richText = "";
	static char[] richChars = "0".toCharArray();
	static int[] richColors;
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
	byte slideDir;
	int slideStep;
	boolean sliding;
	static int tileW;
	static int tileH;
	static int viewCols;
	static int viewRows;
	static int mapScrollX;
	static int mapScrollY;
	static int mapRows;
	static int mapCols;
	boolean firstRun = true;
	Camera scroller;
    int statusStr;
    int statusAgi;
    int statusInt;
    int shownBonusExp;
	int popupX;
	int popupY;
	int popupSpeed;
    int bonusExp;
    int cameraX;
    int cameraY;
    int viewX;
    int viewY;
	static boolean victory;
	static int victoryTimer;
	int worldTileW;
	int worldTileH;
	int worldRows;
	int worldCols;
	int mapNumber;
	int worldReadPos;
	boolean panelOpen;
	Image worldTileset;
	Image bossMarker;
	Image npcMarker;
	static Vector eventRecords = new Vector();
	String[] eventStates;
	static byte[] mapData;
	static byte[][] tileLayers;
	static byte[][] collisionLayers;
	static byte[][] objectLayers;
	static byte[][] eventLayers;
	static byte[] sceneData;
	static int sceneReadPos;
	static Vector mapEvents = new Vector();
	static boolean eventFired;
    static boolean markerShown = false;
	static boolean[] switches;
	static String clearScript;
	static boolean clearScriptRun;
	int townIndex;
	static Sprite bgSprite;
int bgIndex;
	int chosenSlot;
	int loadDelay;
	Menu enhanceMenu;
	Panel itemInfoPanel;
	Vector lineCache = new Vector();
	int cacheKey;
	static int shakeTick;
    static int levelIndex;
    static int maxStr;
    static int battleState;
    static int frameLimit;
	static int shakeLength;
	static boolean shakingScreen = false;
	static int shakeAmount;
	int screenFillColor = -1;
	public static int enhanceDefense;
	public static int enhanceAttack;
	Menu sellConfirmMenu;
	Menu buyConfirmMenu;
	static Vector shopStock = new Vector();
	static int loadEnd = -1;
	int[] validIds = new int[]{0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59, 61, 62,
			63, 64, 65, 66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 81, 82, 83, 84, 85, 87, 88, 89, 90, 91, 92, 93,
			94, 95, 96, 97, 98, 99, 100, 101};
	static boolean worldFrozen;
	int panTargetX;
	int panTargetY;
	int panSpeed;
	boolean panning;
	int panCount;
	int panStartX;
	int panStartY;
	int waitTime;
	boolean waiting;
	Menu packageMenu;
	static Panel tipPanel;
	static int promptCommand;
	int extraLines;
	static int scriptIfDepth;
	static int scriptIfTarget;
	int petTypeId = 3;
	static boolean dashReady;
	static boolean dashUsed;
	static int dashTicks;
	static int dashSpeed;
	static int lastDirection;
	boolean transitioning;
	int transitionTimer;
	public String scriptText;
	public int creditsScroll;
	Vector messages = new Vector();
	String messageText;
	public String speakerName;
	boolean messageOpen;
	boolean messageDone;
	int messageX = 0;
	int messageY = 0;
	public boolean skipMessages;

	public GameScreen() {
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
		for (int i = 0; i < DataUtil.missions.count; i++) {
			name = "M" + i;
			addVariable(name, 0);
		}
		// Rng.load must run first. The four stat arrays get one slot per skill.
		skillCount = Rng.table.count;
		skillCooldowns = new int[skillCount];
		enp = new int[skillCount];
		skillLevels = new int[skillCount];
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
		musicOn = false;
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
		clearMapData();
		clearData();
		sprites.removeAllElements();
		scriptQueue.removeAllElements();
		actors[0] = null;
		actors[1] = null;
		actors[2] = null;
	}

	private void initMainMenu() {
		rage = 0;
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
		switchMusic("/b1.mid");
	}

	public static Image getCachedImage(final String key) {
		int found = -1;
		for (int i = 0; i < imageCount; i++) {
			if (key.equals(imageKeys[i])) {
				found = i;
				break;
			}
		}
		// A miss appends at imageCount. A failed load stores null, so later calls with that key
		// return null without trying again.
		if (found == -1) {
			imageKeys[imageCount] = key;
			final Image image = loadImageFile(key);
			images[imageCount] = image;
			++imageCount;
			return image;
		}
		return images[found];
	}

	/**
	 * Only successful loads are cached. A missing resource returns null and is looked up again on
	 * the next call.
	 */
	public static Effect loadEffect(final String path) {
		for (int i = 0; i < effectCount; ++i) {
			if (path.equals(effectKeys[i])) {
				return effects[i];
			}
		}
		final byte[] data;
		if ((data = readResource(path)) != null) {
			final Effect effect = new Effect(data);
			effectKeys[effectCount] = path;
			effects[effectCount] = effect;
			++effectCount;
			return effects[effectCount - 1];
		}
		return null;
	}

	/**
	 * Paths are prefixed with "/image". For example, "/m1.png" loads "/image/m1.png".
	 */
	public static Image loadImage(final String path) {
		return loadImageFile(new StringBuffer().append("/image").append(path).toString());
	}

	private static Image loadMapImage(final String path) {
		return loadImageFile(new StringBuffer().append("/map").append(path).toString());
	}

	/**
	 * Any load error is printed as the path followed by "!!" and returns null. Callers must handle
	 * a null image.
	 */
	public static Image loadImageFile(final String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(path).append("!!").toString());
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
			if (sprite.spriteType != 0) {
				continue;
			}
			final Fighter fighter = (Fighter) sprite;
			if ((fighter.kind == 3 || fighter.kind == 4)
					&& (rectsOverlap(px, py, 32, 32, fighter.getCenterX() - 8, fighter.getCenterY() - 8 - 6, 16, 16))) {
				hoverIndex = i;
				if (fighter.kind == 3) {
					fighter.setFrame(fighter.defaultAction, 1);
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
				int row = -1;
				// There are four 24 px rows, and each hit area starts 10 px left of the bar. Rows
				// map to 49, 51, 55 and 57 in order.
				for (int i = 0; i < 4; i++) {
					if (isTouchIn(barX - 10, barY + i * 24, 34, 24)) {
						row = i;
						break;
					}
				}
				if (row >= 0) {
					switch (row) {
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
			if (isTouchIn(actors[0].screenX - 10, actors[0].screenY - 20, 20, 20)) {
				keyPressed(53);
				return;
			}

			// otherwise move towards the touched point along the dominant axis
			if (Math.abs(actors[0].screenX - x) > Math.abs(actors[0].screenY - y)) {
				if (actors[0].screenX < x) {
					keyPressed(54);
				} else if (actors[0].screenX >= x) {
					keyPressed(52);
				}
			} else {
				if (actors[0].screenY < y) {
					keyPressed(56);
				} else if (actors[0].screenY >= y) {
					keyPressed(50);
				}
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		if (chargeKeyHeld) {
			chargeKeyHeld = false;
		}
		clearInputFlags();
	}

	/**
	 * Gold is capped at 400. Negative amounts are added without a lower bound.
	 */
	public static void addRage(int amount) {
		rage += amount;
		if (rage >= 400) {
			rage = 400;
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
		if (InputQueue.queue.size() > 0) {
			InputQueue.handleKey(key);
			return;
		}
		// While the front event is still running, a press jumps it to its last step instead of
		// ending it; a press after it has run its length calls finish(). Messages are handled only
		// once the event queue is empty.
		if (EventTask.queue.size() > 0 || this.messages.size() > 0) {
			if (EventTask.queue.size() > 0) {
				EventTask e = (EventTask) EventTask.queue.elementAt(0);
				if (e.offset < e.limit) {
					e.offset = e.limit - 1;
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
	private void queueMovesById(int targetId, String data, int mode) {
		for (int i = 0; i < sprites.size(); ++i) {
			final Fighter fighter = (Fighter) sprites.elementAt(i);
			if (mode == 0) {
				if (fighter.typeId == targetId) {
					queueMoves(fighter, data);
				}
			} else if (fighter.groupId == targetId) {
				queueMoves(fighter, data);
			}
		}
	}

	/**
	 * Each '&'-separated token must hold an "a+b" pair, queued as int[2]. For example, "3+5&7+1"
	 * queues {3,5} and then {7,1}.
	 */
	private static void queueMoves(final Fighter fighter, final String data) {
		final String[] tokens = splitText(data, 9999, '&');
		for (int i = 0; i < tokens.length; ++i) {
			final String[] parts = splitText(tokens[i], 9999, '+');
			final int a = parseInt(parts[0]);
			final int b = parseInt(parts[1]);
			final int[] pair = new int[2];
			pair[0] = a;
			pair[1] = b;
			fighter.moveQueue.addElement(pair);
		}
	}

	private void handleKeyAction(final int action) {
		// Any open dialog, message, script, lock or blocking menu swallows game keys. No direction
		// or fire flag is set while one of them is active.
		if (dialogMenu != null || this.messages.size() > 0 || this.transitioning
				|| inputLocked || this.packageMenu != null) {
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
					&& (actors[0].hitStun == 0)
					&& (this.messages.size() == 0)
					&& (scriptQueue.size() == 0) && (gameState == 2)
					&& ((actors[0].state == 0) || (actors[0].state == 1) || (actors[0].state == 7))) {
					dashUsed = true;
					actors[0].state = 8;
					actors[0].frame = 0;
					actors[0].attackMode = 0;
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
		Hitbox box = gameMenuSprite.getRect(48 + this.selectedSkill - 1);
		upgradeMenu = new Menu(BaseCanvas.screenWidth / 2 + box.x + 16,
			BaseCanvas.screenHeight / 2 + box.y, null, options, options.length);
		upgradeMenu.moveBy(5, 0);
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

	private void handleKey(int key) {
		switch (gameState) {
			case -1:
				adjustVolume(key);
				// Volume keys act in every case. Only keys 5, 6, 7 and 53 go on to start the
				// title, and 5/53 leave musicOn as it was.
				if (key != 7 && key != 6 && key != 5 && key != 53)
					return;
				// swapKeys swaps which of keys 6 and 7 sets musicOn.
				if (BaseCanvas.swapKeys) {
					switch (key) {
						case 6:
							musicOn = false;
							break;
						case 7:
							musicOn = true;
							break;
					}
				} else {
					switch (key) {
						case 6:
							musicOn = true;
							break;
						case 7:
							musicOn = false;
							break;
					}
				}
				startTitle();
				return;
			case 1:
				if (mainMenu != null && menuOpen) {
					if (key == 3 || key == 4)
						return;
					if (!mainMenu.processKey(key)) {
						if (!menuOpen)
							menuOpen = !menuOpen;
						return;
					}
				}
				menuOpen = true;
				return;
			case 2: // '\002'
				if (inputLocked)
					return;
				if (scriptQueue.size() > 0)
					return;
				handleFieldKey(key);
				break;
			case 3: // '\003'
				if (statusTabMenu == null)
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
						if (!statusTabMenu.processKey(key)) {
							// Closing the status menu drops every panel opened from it and returns
							// to state 2.
							systemMenu = null;
							questPanel = null;
							skillPanel = null;
							itemPickerMenu = null;
							statusTabMenu = null;
							questMenu = null;
							scene = null;
							gameState = 2;
						}
						break;

					default:
						break;
				}
				return;
			case 4: // '\004'
				if (systemMenu != null && systemMenu.cursor == 0) {
					switch (key) {
						case 1:
						case 50:
							gameState = systemMenu.returnState;
							systemMenu = null;
							return;

						default:
							break;
					}
				}
				if (!systemMenu.processKey(key)) {
					gameState = systemMenu.returnState;
					systemMenu = null;
					return;
				}
				break;
			default:
				break;
			case 6: // '\006'
				if (aboutPanel != null) {
					// The panel stays open only while it accepts the key and the key is not a
					// confirm key.
					if (aboutPanel.acceptKey(key) && !isConfirmKey(key))
						break;
					gameState = aboutPanel.returnState;
					aboutPanel = null;
					return;
				}
				break;
			case 7: // '\007'
				switch (key) {
					case 5:
					case 53:
						musicOn = !musicOn;
						if (musicOn) {
							// An empty save name falls back to "/b1.mid".
							if (musicPath.equals("")) {
								playMusic("/b1.mid");
							} else {
								playMusic(musicPath);
							}
						} else {
							music.toggle();
						}
						return;
					case 7:
						gameState = subState;
						break;
				}
				return;
			case 8:
				if (equipMenu != null) {
					if (equipMenu.cursor == 0 && (key == 1 || key == 50)) {
						gameState = equipMenu.returnState;
						equipMenu = null;
						Item.popup = null;
						return;
					}
					if (!equipMenu.processKey(key)) {
						gameState = equipMenu.returnState;
						equipMenu = null;
						Item.popup = null;
						return;
					}
				}
				if (equipMenu != null) {
					// Empty equipment slots show no popup.
					Item item = items[equipMenu.cursor];
					if (item != null) {
						item.select(130);
						Item.popup.layout(true, 130, 100);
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
				if (skillPanel != null) {
					switch (key) {
						case 1:
						case 3:
						case 50:
						case 52:
							// Selection is 1-based and wraps over 1..Rng.table.count. Up keys 1/50
							// on entry 1 close the panel instead of wrapping; keys 3/52 wrap to
							// the last entry.
							if (key != 1 && key != 50 || selectedSkill != 1) {
								selectedSkill--;
								if (selectedSkill < 1)
									selectedSkill = Rng.table.count;
								break;
							}
							skillPanel = null;
							gameState = subState;
							return;
						case 2:
						case 4:
						case 54:
						case 56:
							selectedSkill++;
							if (selectedSkill > Rng.table.count)
								selectedSkill = 1;
							break;
						case 5:
						case 6:
						case 53:
							openUpgradeMenu();
							break;
						case 7:
							skillPanel = null;
							gameState = subState;
							return;
						default:
							break;
					}

					String skillName = Rng.table.getText(0, selectedSkill - 1);
					String skillText = Rng.table.getText(1, selectedSkill - 1);
					if (scene != null) {
						// Builds the label from the entry's column 0 text in braces, then its
						// skillLevels entry, then its column 1 text. The label is placed at height
						// 130 - charWidth.
						String levelText = (new StringBuffer())
								.append("{1")
								.append(skillLevels[selectedSkill - 1])
								.append("\u7ea7}|")
								.toString();
						skillName = (new StringBuffer()).append("{").append(skillName)
								.append("}").toString();
						scene.say((new StringBuffer()).append(skillName).append(levelText)
								.append(skillText).toString(), 130 - charWidth);
					}
					return;
				}
				break;
			case 13: // '\r'
				if (itemPickerMenu != null) {
					switch (key) {
						case 1:
						case 50:
							// Up from the first page (cursor < 6) closes the menu; otherwise it
							// jumps back 6, floored at 0.
							if (itemPickerMenu.cursor < 6) {
								gameState = itemPickerMenu.returnState;
								itemPickerMenu = null;
							} else {
								int target = itemPickerMenu.cursor - 6;
								if (target <= 0)
									target = 0;
								itemPickerMenu.scrollTo(target);
							}
							break;
						case 2:
						case 56:
							// Pages hold 6 entries. Down jumps 6 if a full jump still fits, e.g.
							// cursor 3 of 14 goes to 9. From cursor 9 it would reach 15, so the
							// equipment list opens instead.
							if (itemPickerMenu.cursor + 6 < itemPickerMenu.count) {
								int target = itemPickerMenu.cursor + 6;
								if (target >= itemPickerMenu.count)
									target = itemPickerMenu.count - 1;
								itemPickerMenu.scrollTo(target);
								break;
							}
							openEquipMenu();
							return;
						default:
							if (!itemPickerMenu.processKey(key)) {
								gameState = itemPickerMenu.returnState;
								itemPickerMenu = null;
							}
							break;
					}
					if (itemPickerMenu != null) {
						Item bagItem = (Item) bagItems.elementAt(itemPickerMenu.cursor);
						bagItem.select(130);
						Item.popup.layout(true, 130, 100);
					}
					return;
				}
				break;
			case 14: // '\016'
				if (itemActionMenu != null && !itemActionMenu.processKey(key)) {
					gameState = itemActionMenu.returnState;
					itemActionMenu = null;
					return;
				}
				break;
			case 15: // '\017'
				if (key == 7) {
					messageDone = true;
					return;
				}
				break;
			case 16: // '\020'
				if (optionMenu != null && !optionMenu.processKey(key)) {
					gameState = optionMenu.returnState;
					optionMenu = null;
					return;
				}
				break;
			case 17: // '\021'
				if (helpPanel != null) {
					if (helpPanel.acceptKey(key) && !isConfirmKey(key))
						break;
					gameState = helpPanel.returnState;
					helpPanel = null;
					return;
				}
				break;
			case 18: // '\022'
				if (buyListMenu != null) {
					switch (key) {
						case 1:
						case 50:
							if (!(buyListMenu.cursor < 6)) {
								int target = buyListMenu.cursor - 6;
								if (target <= 0)
									target = 0;
								buyListMenu.scrollTo(target);
							}
							break;
						case 2:
						case 56:
							// Down only scrolls while the cursor is before the last partial page:
							// count 14 gives 14 - 14 % 6 = 12, so cursors 12 and 13 stay put. When
							// count is a multiple of 6, the target is clamped to count - 1.
							if (!(buyListMenu.cursor >= buyListMenu.count - buyListMenu.count
									% 6)) {
								int target = buyListMenu.cursor + 6;
								if (target >= buyListMenu.count)
									target = buyListMenu.count - 1;
								buyListMenu.scrollTo(target);
							}
							break;
						case 35:
							openSellList();
							break;
						default:
							if (!buyListMenu.processKey(key)) {
								gameState = buyListMenu.returnState;
								buyListMenu = null;
							}
							break;
					}
				}
				if (buyListMenu != null) {
					Item stockItem = (Item) shopStock
							.elementAt(buyListMenu.cursor);
					stockItem.place(100, 0);

					Item.popup.layout(true, 100, 62);
					return;
				}
				break;
			case 19: // '\023'
				if (sellListMenu != null && !sellListMenu.processKey(key)) {
					gameState = sellListMenu.returnState;
					sellListMenu = null;
					return;
				}
				break;
			case 20: // '\024'
				if (buyConfirmMenu != null && !buyConfirmMenu.processKey(key)) {
					gameState = buyConfirmMenu.returnState;
					buyConfirmMenu = null;
					return;
				}
				break;
			case 21: // '\025'
				if (sellConfirmMenu != null && !sellConfirmMenu.processKey(key)) {
					gameState = sellConfirmMenu.returnState;
					sellConfirmMenu = null;
					return;
				}
				break;
			case 35: // '#'
				if (packageMenu != null && !packageMenu.processKey(key)) {
					gameState = packageMenu.returnState;
					packageMenu = null;
					return;
				}
				break;
			case 36: // '$'
				if (promptMenu != null && !promptMenu.processKey(key)) {
					gameState = promptMenu.returnState;
					promptMenu = null;
					return;
				}
				break;
			case 22: // '\026'
				if (tipPanel != null && !tipPanel.acceptKey(key)) {
					gameState = tipPanel.returnState;
					tipPanel = null;
				}
				// A panel that refused the key is already closed: nothing is sent.
				if (key == 6 && tipPanel != null) {
					String s3 = "01", s4 = "01", s5 = "01";
					switch (promptCommand) {
						case 1:
							s3 = "01";
							s4 = "01";
							s5 = "01";
							// Package 1 is refused if bonusValues[0] already records it; a success
							// sets it to 1 and saves settings.
							if (bonusValues[0] == 1) {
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
							// Package 3 is refused once level + 5 would pass maxLevel (2000 by
							// default).
							if (actors != null && actors[0] != null && actors[0].level + 5 > maxLevel) {
								addTextPanel("等级已满", 20);
								return;
							}
							break;
					}
					boolean flag = false;
					if (flag = DeviceInfo.check(s3, s4, s5)) {
						switch (promptCommand) {
							case 1:
								bonusValues[0] = 1;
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
									addExp(actors[0], 5);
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
					gameState = tipPanel.returnState;
					tipPanel = null;
					return;
				}
				break;
			case 29: // '\035'
				// Goes to the state held in pausedState (-10 unless changed elsewhere).
				gameState = (byte) pausedState;
				if (music != null) {
					music.stop();
					return;
				}
				break;

			case 30: // '\036'
				if (!upgradeMenu.processKey(key)) {
					gameState = upgradeMenu.returnState;
					upgradeMenu = null;
					return;
				}
				break;
			case 31: // '\037'
				if (questPanel != null) {
					if (questPanel.acceptKey(key) && !isConfirmKey(key)) {
						break;
					}
					questPanel = null;
					return;
				}
				if ((key == 1 || key == 50) && questMenu.cursor == 0) {
					gameState = questMenu.returnState;
					questMenu = null;
					return;
				}
				if (!questMenu.processKey(key)) {
					gameState = questMenu.returnState;
					questMenu = null;
					return;
				}
				break;
			case 32: // ' '
				// The chat panel never changes gameState here.
				if (!dialogMenu.processKey(key)) {
					return;
				}
				break;
			case 33: // '!'
				if (itemInfoPanel != null && !itemInfoPanel.acceptKey(key)) {
					gameState = itemInfoPanel.returnState;
					itemInfoPanel = null;
					return;
				}
				break;
			case 34: // '"'
				if (enhanceMenu != null && !enhanceMenu.processKey(key)) {
					gameState = enhanceMenu.returnState;
					enhanceMenu = null;
					return;
				}
				break;
		}
	}
	private void handleFieldKey(int key) {
		switch (key) {
			case 5:
			case 53:
				if (dialogMenu != null || messages.size() > 0
						|| transitioning || inputLocked
						|| InputQueue.queue.size() > 0 || victory)
					return;
				if (eventFired)
					return;
				if (hoverIndex >= 0) {
					Fighter fighter = (Fighter) sprites.elementAt(hoverIndex);
					// Only kind 3 with a script name other than "" or "-" runs "/<name>.ms", and
					// only while no event is queued. Kind 4 opens as a chest.
					if (fighter.kind == 3
							&& fighter.scriptName != null
							&& !fighter.scriptName.equals("")
							&& !fighter.scriptName.equals("-")) {
						String scriptFile = (new StringBuffer()).append("/")
								.append(fighter.scriptName).append(".ms").toString();
						if (scriptQueue.size() == 0) {
							loadScript(scriptFile);
						}
					}
					if (fighter.kind == 4)
						openChest(fighter);
					return;
				}
				if (!actors[0].canMove())
					return;
				if (actors[0].state == 8) {
					// In state 8, key 5 moves to attackMode 1 only once frame passes 3.
					if (actors[0].attackMode == 0 && actors[0].frame > 3) {
						actors[0].attackMode++;
						actors[0].frame = 0;
						actors[0].delay = 0;
						return;
					}
					break;
				} else {
					castAttack(0);
					return;
				}
			case 6:
				showGameMenu();
				return;
			case 7:
				createServiceMenu();
				return;
			case 35:
				panelOpen = !panelOpen;
				return;
			case 42:
				handleCommand(7);
				return;
			case 48:
				// Needs rage >= 100, no event pending (portraitPhase == -1) and the lead actor in
				// state 7, 0 or 1. The warning shows only when rage alone is the reason.
				if (rage < 100 || portraitPhase != -1
						|| actors[0].state != 7
						&& actors[0].state != 0
						&& actors[0].state != 1) {
					if (rage < 100 && (actors[0].state == 7
							|| actors[0].state == 0
							|| actors[0].state == 1))
						MessageBox.show("怒气不足",0xff0000);
					break;
				}
				arrowTimer = 5;
				// Uses rage before the 100 is taken: rage 350 gives rageLevel 2 and leaves 250.
				rageLevel = rage / 100 - 1;
				rage -= 100;
				portraitPhase = 1;
				freezeWorld(true);

				return;
			case 49:
				castAttack(1);
				return;
			case 51:
				castAttack(2);
				return;
			case 55:
				castAttack(3);
				return;
			case 57:
				castAttack(4);
				return;
			default:
				break;
		}
	}

	private static void openEquipMenu() {
        // Empty slots leave null names, so menu rows line up with items indices.
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                names[i] = items[i].name;
            }
        }
        equipMenu = new Menu(-1, -1, null, names, 0);
        // Saves the current state first so closing returns to it.
        equipMenu.returnState = gameState;
        gameState = 8;
        Item.popup = null;
    }
	private void castAttack(int skill) {
		if (!actors[0].canMove()) {
			return;
		}
		// Skills 1-4 are refused while their skillCooldowns entry (index skill - 1) is above zero.
		// Skill 0 skips that check.
		if (actors[0] == null || skill != 0 && skillCooldowns[skill - 1] > 0 || actors[0].dead || actors[0].hitStun != 0 || actors[0].state == 2 || actors[0].state == 8 || actors[0].state == 16) {
			
			return;
		}
		castingSkill = skill;
		// Repeated basic attacks in state 7 step the combo comboStep 0 -> 1 -> 2 -> 3. Each step
		// needs frame >= 3 and resets it; the last step sets delay 10 and comboRepeatMax 0.
		if (actors[0].state == 7 && castingSkill == 0) {
			int playerFrame = actors[0].frame;
			comboRepeat = 0;
			switch (comboStep) {
			case 0:
				if (playerFrame >= 3) {
					actors[0].frame = 0;
					comboStep = 1;
					comboRepeatMax = 1;
					actors[0].delay = 0;
					return;
				}
				break;

			case 1:
				if (playerFrame >= 3) {
					actors[0].frame = 0;
					comboStep = 2;
					comboRepeatMax = 2;
					actors[0].delay = 0;
					return;
				}
				break;

			case 2:
				if (playerFrame >= 3) {
					actors[0].frame = 0;
					comboStep = 3;
					comboRepeatMax = 0;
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
		if (castingSkill >= 1 && castingSkill <= 4) {
			// 检查魔法是否足够
			if (actors[0].mp < actors[0].maxMp * 25 / 100) {
				useItem(1);
			}
			int[] skillRows = { 2, 3, 4, 7 };
			// Cost uses row skillRows[i] of Rng.table: column 5 plus column 10 times the row number.
			// Example: for skill 2 the row is 3, so a column 5 of 10 and a column 10 of 4 give 10
			// + 4*3 = 22.
			int base = Rng.table.getValue(skillRows[castingSkill - 1], 5);
			int cost = base
					+ Rng.table.getValue(skillRows[castingSkill - 1], 10)
					* skillRows[castingSkill - 1];
			// After a shortfall this always returns without casting, even when useItem(1) brings
			// mp up to the cost; only the message depends on the recheck.
			if (actors[0].mp < cost) {
				useItem(1);
				if (actors[0].mp < cost) {
					MessageBox.show("魔法不足", 0xff0000);
				}
				return;
			}

			actors[0].mp -= cost;
			if (actors[0].mp <= 0) {
				actors[0].mp = 0;
			}
			// The skill cools down for column 3 of its row, the value resetSession starts it with.
			skillCooldowns[castingSkill - 1] = Rng.table.getValue(castingSkill, 3);

			
		}
		// With shaking set, the basic attack enters state 8 instead of starting the state 7 combo.
		switch (castingSkill) {
		case 0:
			if (shaking) {
				actors[0].state = 8;
				actors[0].delay = 13;
			} else {
				actors[0].state = 7;
				actors[0].delay = 6;
				comboStep = 0;
				comboRepeat = 0;
				comboRepeatMax = 1;
			}
			actors[0].frame = 0;
			
			break;
		case 1:
			
			actors[0].state = 9;
			actors[0].frame = 0;
			laserPhase = 0;
			chargeTicks = 0;
			chargeKeyHeld = false;

			// facing 0 slides with direction 2 and step -20; any other facing uses direction 3 and
			// step +20.
			if (actors[0].facing == 0) {
				slideDir = 2;
				slideStep = -20;
			} else {
				slideDir = 3;
				slideStep = 20;
			}
			sliding = true;

			break;
		case 2:
			
			actors[0].state = 10;
			actors[0].frame = 0;
			// Hit records from an earlier use are cleared before state 10 starts again.
			actors[0].hitRecords.removeAllElements();
			actors[0].delay = 18;
			break;
		case 3:
			
			actors[0].state = 11;
			actors[0].frame = 0;
			actors[0].delay = 20;
			break;
		case 4:
			
			actors[0].state = 19;
			actors[0].frame = 0;
			break;
		}
		return;
	}

	

	private static void adjustVolume(int key) {
		switch (key) {
		case 3:
		case 52:
			// Steps of 10, kept within 0..100.
			volume -= 10;
			break;

		case 4:
		case 54:
			volume += 10;
			break;
		}
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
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
		int centerX = (overlapRight - overlapLeft) / 2 + overlapLeft + Math.abs(mapScrollX);
		int centerY = (overlapBottom - overlapTop) / 2 + overlapTop + Math.abs(mapScrollY);
		return new HitResult(centerX, centerY);
	}

	public static HitResult overlapCenter(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return overlapCenter(new Hitbox(x1, y1, w1, h1), new Hitbox(x2, y2, w2, h2));
	}

    private void drawInventory(Graphics g) {
        if (gameMenuSprite == null || buyListMenu == null) {
            return;
        }
        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        int cursor = buyListMenu.cursor;
        gameMenuSprite.setFrame(11);
        gameMenuSprite.drawAt(g, centerX, centerY);
        Hitbox hitbox = gameMenuSprite.getRect(40);
        drawDigitString(g, numImage3,
                new StringBuffer().append("").append(coins).toString(),
                centerX + hitbox.x + hitbox.width + 1,
                centerY + hitbox.y + 5, 5, 0);

        for (int i = 0; i < shopStock.size(); i++) {
            Item item;
            if ((item = (Item)shopStock.elementAt(i)) == null) continue;
            Hitbox slotRect = gameMenuSprite.getRect(41 + i);
            Hitbox iconRect = itemIconSprite.getFrameBounds(item.iconId);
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
            itemIconSprite.drawFrame(g,
                    centerX + slotRect.x + (slotRect.width - width) / 2,
                    centerY + slotRect.y + (slotRect.height - height + 2) / 2,
                    item.iconId, 0);
            if (item.quality == 2) {
                drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                        centerY + slotRect.y + 3, 16, 16, 0, 1);
            }
            if (item.quality == 3) {
                drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                        centerY + slotRect.y + 3, 16, 16, 1, 1);
            }
            // Qualities above 3 alternate between badge frames 0 and 1 with tick parity.
            if (item.quality > 3) {
                drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                        centerY + slotRect.y + 3, 16, 16, frameCounter % 2, 1);
            }
            if (cursor == i) {
                // The cursor is drawn 9 px inside the slot and bobs by 1 px on odd ticks.
                g.drawImage(cursorImage,
                        centerX + slotRect.x - 3 + 3 * 4,
                        centerY + slotRect.y - 3 + 3 * 4 + frameCounter % 2, 0);
                hitbox = gameMenuSprite.getRect(59);
                // The tooltip is built on a frame when it is null and painted on the next frame,
                // so it is never built and painted in the same frame.
                if (Item.popup != null) {
                    Item.popup.draw(g,
                            centerX + hitbox.x + 2, centerY + hitbox.y + 2);
                } else {
                    item.place(100, 0);
                    Item.popup.layout(true, 100, 62);
                }
            }
        }
        if (buyConfirmMenu != null) {
            buyConfirmMenu.draw(g);
        }
    }

    private void drawPage(Graphics g) {
        // Nothing on the page is drawn while popups are queued.
        if (InputQueue.queue.size() > 0) {
            return;
        }
        if (gameMenuSprite == null || statusTabMenu == null || gameMenuSprite.image == null) {
            return;
        }
        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        // The page number is 1-based and doubles as the sprite action. For example, selection 0
        // draws action 1, which is the stats page.
        int page = statusTabMenu.cursor + 1;
        gameMenuSprite.setFrame(page);
        gameMenuSprite.drawAt(g, centerX, centerY);
        // Leaving a page drops the objects it built lazily, so each page builds them again the
        // next time it is opened.
        if (page != 5 && systemMenu != null) {
            systemMenu = null;
        }
        // selectedSkill is 1-based and is indexed as selectedSkill - 1. Resetting it to 1 keeps
        // that index at 0 whenever page 3 is opened again.
        if (page != 3) {
            selectedSkill = 1;
        }
        if (page != 4 && questPanel != null) {
            questPanel = null;
        }
        if (page != 2 && itemPickerMenu != null) {
            itemPickerMenu = null;
        }
        switch (page) {
        case 1:
            // Each stat value is drawn 3 px to the right of its label rect.
            Hitbox statRect = gameMenuSprite.getRect(63);
            drawDigitString(g, numImage1,
                    new StringBuffer().append("").append(actors[0].level).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 10, 0);
            statRect = gameMenuSprite.getRect(54);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].hp).append("/").append(actors[0].maxHp).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(55);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].mp).append("/").append(actors[0].maxMp).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(56);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].exp).append("/").append(levelCost(actors[0])).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(57);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].attack).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(58);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].defense).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(59);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].moveSpeed).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(60);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].effectChance).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(61);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].dodgeChance).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            statRect = gameMenuSprite.getRect(62);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(actors[0].critChance).toString(),
                    centerX + statRect.x + statRect.width + 3,
                    centerY + statRect.y, 5, 0);
            return;
        case 2:
            // The icon sprite is loaded the first time the equipment page is drawn.
            if (itemIconSprite == null) {
                itemIconSprite = new Sprite("/arm.png", "/arm.act", 0);
            }
            Hitbox poseRect = gameMenuSprite.getRect(35);
            actors[0].drawTrailSprite(g,
                    centerX + poseRect.x,
                    centerY + poseRect.y + 60, frameCounter % 4, actors[0].image);
            // The 10 equipment slots map to rects 61 to 70, and empty slots draw nothing.
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) continue;
                Hitbox slotRect = gameMenuSprite.getRect(61 + i);
                Hitbox iconRect = itemIconSprite.getFrameBounds(items[i].iconId);
                int width = 0;
                int height = 0;
                if (iconRect != null) {
                    width = iconRect.width;
                    height = iconRect.height;
                }
                itemIconSprite.drawFrame(g,
                        centerX + slotRect.x + (slotRect.width - width) / 2,
                        centerY + slotRect.y + (slotRect.height - height + 2) / 2,
                        items[i].iconId, 0);
                if (items[i].quality == 2) {
                    drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                            centerY + slotRect.y + 3, 16, 16, 0, 1);
                }
                if (items[i].quality == 3) {
                    drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                            centerY + slotRect.y + 3, 16, 16, 1, 1);
                }
                // Slots with quality 3 or lower stop here. Only higher qualities get the animated
                // badge.
                if (items[i].quality <= 3) {
                    continue;
                }
                drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                        centerY + slotRect.y + 3, 16, 16, frameCounter % 2, 1);
            }
            if (itemPickerMenu == null) {
                openItemPicker(statusTabMenu, "0+1+2+3+4+5+6+7+8+9+10+11+12+13");
            }
            if (gameMenuSprite != null) {
                Hitbox coinRect = gameMenuSprite.getRect(42);
                drawDigitString(g, numImage3,
                        new StringBuffer().append("").append(coins).toString(),
                        centerX + coinRect.x + coinRect.width + 1,
                        centerY + coinRect.y + 5, 5, 0);
            }
            if (itemPickerMenu != null) {
                // the bag shows 18 slots and scrolls by rows of 6
                int firstIndex = 0;
                // The bag shows rows 0 to 2 until the selection passes index 17. After that it
                // scrolls so the selected row is the last one shown. For example, selected 25
                // gives (25-18)/6+1 = 2, so the window starts at 12 and shows items 12 to 29.
                if (itemPickerMenu.cursor >= 18) {
                    firstIndex = (itemPickerMenu.cursor - 18) / 6 + 1;
                    firstIndex *= 6;
                }
                int endIndex = firstIndex + 18;
                if (bagItems.size() < endIndex) {
                    endIndex = bagItems.size();
                }
                if (endIndex > bagItems.size()) {
                    endIndex = bagItems.size();
                }
                for (int i = firstIndex; i < endIndex; i++) {
                    Item item;
                    if ((item = (Item)bagItems.elementAt(i)) == null) continue;
                    // The slot rect uses the position inside the window (43 to 60), while
                    // elementAt uses the absolute bag index.
                    Hitbox slotRect = gameMenuSprite.getRect(43 + i - firstIndex);
                    Hitbox iconRect = itemIconSprite.getFrameBounds(item.iconId);
                    int width = 0;
                    int height = 0;
                    if (iconRect != null) {
                        width = iconRect.width;
                        height = iconRect.height;
                    }
                    itemIconSprite.drawFrame(g,
                            centerX + slotRect.x + (slotRect.width - width) / 2,
                            centerY + slotRect.y + (slotRect.height - height + 2) / 2,
                            item.iconId, 0);
                    if (item.quality == 2) {
                        drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                                centerY + slotRect.y + 3, 16, 16, 0, 1);
                    }
                    if (item.quality == 3) {
                        drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                                centerY + slotRect.y + 3, 16, 16, 1, 1);
                    }
                    if (item.quality > 3) {
                        drawClippedFrame(g, pewImage, centerX + slotRect.x + 4,
                                centerY + slotRect.y + 3, 16, 16, frameCounter % 2, 1);
                    }
                    drawDigitString(g, numImage3,
                            new StringBuffer().append("").append(item.count).toString(),
                            centerX + slotRect.x + 2,
                            centerY + slotRect.y + 3, 5, 0);
                }
                // gameState 13 shows the detail panel for the selected bag item.
                if (itemPickerMenu != null && gameState == 13) {
                    // This reads the item by its absolute bag index but places it by the index
                    // relative to the window, matching the two different indexes used in the loop
                    // above.
                    Item item = (Item)bagItems.elementAt(itemPickerMenu.cursor);
                    Hitbox slotRect = gameMenuSprite.getRect(43 + itemPickerMenu.cursor - firstIndex);
                    int pointerX = centerX + slotRect.x + 10;
                    int panelTop = centerY + slotRect.y + 30;
                    g.drawImage(cursorImage, pointerX,
                            panelTop - 20 + frameCounter % 2, 0);
                    drawPanel(g, centerX - 65 - 3, panelTop - 3, 137, 105);
                    gameMenuSprite.getRect(60);
                    if (Item.popup != null) {
                        Item.popup.draw(g,
                                centerX - 65, panelTop);
                    } else {
                        item.select(130);
                        Item.popup.layout(true, 130, 100);
                    }
                }
                // gameState 8 shows equipment details 130 px above the slot. An empty slot shows
                // the cursor only.
                if (equipMenu != null && gameState == 8) {
                    Item item = items[equipMenu.cursor];
                    Hitbox slotRect = gameMenuSprite.getRect(61 + equipMenu.cursor);
                    int pointerX = centerX + slotRect.x + 10;
                    int panelTop = centerY + slotRect.y + 30;
                    g.drawImage(cursorImage, pointerX,
                            panelTop - 20 + frameCounter % 2, 0);
                    panelTop -= 130;
                    if (item != null) {
                        drawPanel(g, centerX - 65 - 3,
                                panelTop - 3,
                                137, 105);
                        if (Item.popup != null) {
                            Item.popup.draw(g, centerX - 65, panelTop);
                        } else {
                            item.select(130);
                            Item.popup.layout(true, 130, 100);
                        }
                    }
                }
                return;
            }
            break;
        case 3:
            // There are 10 skill slots in rects 48 to 57. The cursor appears only in gameState 12.
            for (int i = 0; i < 10; i++) {
                Hitbox slotRect = gameMenuSprite.getRect(48 + i);
                if (gameState != 12 || selectedSkill - 1 != i || cursorImage == null) {
                    continue;
                }
                g.drawImage(cursorImage, centerX + slotRect.x + 10, centerY + slotRect.y + 10 + frameCounter % 2, 0);
            }
            Hitbox skillRect = gameMenuSprite.getRect(37);
            drawDigitString(g, numImage3,
                    new StringBuffer().append("").append(skillLevels[selectedSkill - 1]).toString(),
                    centerX + skillRect.x + skillRect.width + 5,
                    centerY + skillRect.y, 5, 0);
            String levelText = "";
            String nameText = "";
            // The skill panel is built only once and always for skill 1. levelText and nameText are filled only
            // on the frame that builds it.
            if (skillPanel == null) {
                skillRect = gameMenuSprite.getRect(63);
                selectedSkill = 1;
                String skillName = Rng.table.getText(0, selectedSkill - 1);
                String tableDesc = Rng.table.getText(1, selectedSkill - 1);
                // The table text uses '+' for the separators that Panel and SpeechBubble receive
                // as '|'.
                String skillDesc = replaceCharWith(tableDesc, '+', "|");
                skillPanel = new Panel(skillName, skillDesc,
                        centerX + skillRect.x + skillRect.width - 5,
                        centerY + skillRect.y + skillRect.height - 5, 180, 170, 0);
                skillPanel.modal = false;
                levelText = new StringBuffer().append("{1").append(skillLevels[selectedSkill - 1]).append("\u7ea7}|").toString();
                nameText = new StringBuffer().append("{").append(skillName).append("}").toString();
                scene = new SpeechBubble(new StringBuffer().append(nameText).append(levelText).append(skillDesc).toString(), 100 - BaseCanvas.charWidth);
            }
            if (scene != null) {
                skillRect = gameMenuSprite.getRect(62);
                // The first argument to layout is true only when the bubble text is taller than
                // rect 62.
                if (scene.height > skillRect.height) {
                    scene.layout(true, 100, skillRect.height - BaseCanvas.fontHeight / 2);
                } else {
                    scene.layout(false, 100, skillRect.height - BaseCanvas.fontHeight / 2);
                }
                scene.draw(g, centerX + skillRect.x + BaseCanvas.charWidth / 4, centerY + skillRect.y + BaseCanvas.charWidth / 4);
            }
            skillRect = gameMenuSprite.getRect(65);
            drawDigitString(g, numImage1,
                    new StringBuffer().append("").append(skillPoints).toString(),
                    centerX + skillRect.x + skillRect.width + 5 - 4,
                    centerY + skillRect.y, 10, 0);
            if (upgradeMenu != null) {
                upgradeMenu.draw(g);
                return;
            }
            break;
        case 4:
            // The task list is built once, and only when there are tasks. It is left unfocused so
            // that this page only displays it.
            if (questMenu == null && DataUtil.rules.size() > 0) {
                String[] taskNames = DataUtil.getTaskNames();
                questMenu = new Menu(0, 0, null, taskNames, 0);
                if (questMenu != null) {
                    questMenu.x = (BaseCanvas.screenWidth - questMenu.width) / 2;
                    questMenu.y = (BaseCanvas.screenHeight - questMenu.height) / 2;
                    // The row height is a quarter more than the font size. For example, a font
                    // size of 16 gives a row height of 20.
                    questMenu.rowHeight = (byte)(BaseCanvas.lineHeight + BaseCanvas.lineHeight / 4);
                    questMenu.focused = false;
                }
            }
            if (questMenu != null) {
                for (int i = 0; i < questMenu.items.length; i++) {
                    // State 1 draws in white and state 2 in green. Any other state keeps the
                    // previous colour.
                    switch (DataUtil.getStatus(DataUtil.missions.indexOf(questMenu.items[i]))) {
                    case 1:
                        g.setColor(0xffffff);
                        break;
                    case 2:
                        g.setColor(0x00ff00);
                        break;
                    default:
                        break;
                    }
                    Hitbox taskRect = gameMenuSprite.getRect(52 + i);
                    g.drawString(questMenu.items[i], centerX + taskRect.x + taskRect.width, centerY + taskRect.y, 0);
                    int missionRow = DataUtil.missions.indexOf(questMenu.items[i]);
                    // Column 6 of the task row picks icon frame 1 or 74. Any other value draws no
                    // icon.
                    switch (DataUtil.missions.getValue(missionRow, 6)) {
                    case 0:
                        gameMenuSprite.drawFrame(g, centerX + taskRect.x - 30, centerY + taskRect.y, 1, 0);
                        break;
                    case 1:
                        gameMenuSprite.drawFrame(g, centerX + taskRect.x - 30, centerY + taskRect.y, 74, 0);
                        break;
                    default:
                        break;
                    }
                    if (questMenu.cursor != i) continue;
                    if (cursorImage == null) {
                        cursorImage = loadImage("/index.png");
                    }
                    // The task cursor appears only in gameState 31, which openQuestMenu sets.
                    if (gameState != 31 || cursorImage == null) {
                        continue;
                    }
                    g.drawImage(cursorImage, centerX + taskRect.x + 10, centerY + taskRect.y + 10 + frameCounter % 2, 0);
                }
                String statusText = "";
                switch (DataUtil.getStatus(DataUtil.missions.indexOf(questMenu.items[questMenu.cursor]))) {
                case 1:
                    statusText = "\u672a\u5b8c\u6210";
                    break;
                case 2:
                    statusText = "\u5b8c\u6210";
                    break;
                default:
                    break;
                }
                Hitbox stateRect = gameMenuSprite.getRect(49 + 2);
                g.drawString(statusText, centerX + stateRect.x + stateRect.width, centerY + stateRect.y, 0);
            }
            if (questPanel != null) {
                questPanel.draw(g);
                return;
            }
            break;
        case 5:
            if (systemMenu == null && gameMenuSprite != null) {
                Hitbox listRect = gameMenuSprite.getRect(33);
                // The six labels share 140 px, so each row is 140/6 = 23 px high after integer
                // division.
                systemMenu = new Menu(0, 0, null, SYSTEM_MENU_ITEMS, 140 / SYSTEM_MENU_ITEMS.length);
                if (systemMenu != null) {
                    systemMenu.width = 140;
                    systemMenu.x = (BaseCanvas.screenWidth - systemMenu.width) / 2;
                    systemMenu.y = centerY + listRect.y + 3;
                    systemMenu.rowHeight = (byte)(systemMenu.width / systemMenu.items.length);
                    systemMenu.focused = false;
                }
            }
            if (systemMenu != null) {
                systemMenu.draw(g);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The current gameState must be saved in returnState before it is overwritten with 31. When
     * there are no tasks, the state stays unchanged.
     */
    private static void openQuestMenu() {
        if (DataUtil.rules.size() > 0) {
            String[] taskNames = DataUtil.getTaskNames();
            questMenu = new Menu(0, 0, null, taskNames, 0);
            questMenu.focused = true;
            questMenu.returnState = gameState;
            gameState = 31;
        }
    }

    /**
     * The popup counts down once per paint. When it reaches 0, the value and the sprite state are
     * cleared so the popup is not drawn again.
     */
    private static void drawComboPopup(Graphics g) {
        if (comboTimer > 0 && textSprite != null) {
            comboTimer--;
            String digits = new StringBuffer().append("").append(comboHits).toString();
            textSprite.setFrame(0);
            // Resetting the sprite every frame with a long duration keeps it on the first frame of
            // action 0.
            textSprite.reset();
            textSprite.frameDelay = 100;
            textSprite.drawAt(g, 40, 90);
            drawDigitString(g, numImage2, digits, 65, 76, 25, 0);
            if (comboTimer <= 0) {
                textSprite.frame = 0;
                comboHits = 0;
            }
        }
    }

    // 1: slide the portrait in, 2: hold while it blinks, 3: slide it out again
    private void drawSlideAnimation(Graphics g) {
        if (portraitPhase == -1 || actors[0].state == 16) {
            return;
        }
        if (actors[0] == null || actors[0].extraImage == null) {
            return;
        }
        if (portraitStep == -1) {
            // The first step is half the portrait width. For example, an 80 px portrait moves in
            // by 40 px each frame.
            portraitStep = actors[0].extraImage.getWidth() / 2;
        }
        int portraitY = BaseCanvas.screenHeight - actors[0].extraImage.getHeight();
        g.drawImage(actors[0].extraImage, portraitX, portraitY, 0);
        tipVisible = true;
        switch (portraitPhase) {
        case 1:
            screenFillColor = 0;
            portraitX = portraitX - portraitStep;
            // Sliding in stops exactly where the portrait's right edge meets the screen edge. The
            // step is then reset to 5 for the slide back out.
            if (portraitX <= BaseCanvas.screenWidth - actors[0].extraImage.getWidth()) {
                portraitX = BaseCanvas.screenWidth - actors[0].extraImage.getWidth();
                portraitStep = 5;
                screenFlash = true;
                screenFlashCount = 1;
                portraitPhase = 2;
            }
            break;
        case 2:
            screenFillColor = -1;
            if (screenFlashCount <= 0) {
                portraitPhase = 3;
            }
            break;
        case 3:
            portraitX = portraitX + portraitStep;
            // Sliding out speeds up each frame: the step goes 5, 10, 20, 40 and so on.
            portraitStep *= 2;
            // Sliding out finishes only once the portrait is off screen and attackMode has
            // reached 0. Until then the portrait keeps being drawn.
            if (portraitX >= BaseCanvas.screenWidth && actors[0].attackMode == 0) {
                portraitStep = -1;
                portraitX = BaseCanvas.screenWidth;
                portraitPhase = -1;
                // These steps return the actor to idle and set state 16, which makes the
                // guard at the top skip the whole animation from then on.
                actors[0].hitRecords.removeAllElements();
                actors[0].state = 16;
                actors[0].frame = 0;
                freezeWorld(false);
                tipVisible = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * While chargeKeyHeld is set, the animation state changes after 12 ticks and changes again from tick 24
     * on. chargeTicks is not reset here.
     */
    private static void updateAnimationTimer() {
        if (chargeKeyHeld) {
            chargeTicks++;
            if (chargeTicks > 12) {
                if (chargeTicks < 24) {
                    startShake(1, 1);
                } else {
                    startShake(1, 2);
                }
            }
        } else if (laserPhase == 1) {
            actors[0].frame = 0;
            laserPhase = 2;
        }
    }

    /**
     * This does nothing while no music is playing. The old player is stopped and closed before the
     * new one starts, and musicPath is updated only after play is called.
     */
    private void playMusic(String saveName) {
        if (music == null) {
            return;
        }
        music.stop();
        music.player.close();
        music.player = null;
        music = null;
        music = new MidiPlayer(saveName);
        music.play();
        musicPath = saveName;
    }

    private void switchMusic(String saveName) {
        // Asking for the name already in use does not restart the music. Nothing changes unless
        // musicOn is set.
        if (musicPath != null && musicPath.equals(saveName)) {
            return;
        }
        if (!musicOn) {
            return;
        }
        playMusic(saveName);
    }

    private void openChest(Fighter chest) {
        int flagId;
        // A flag value of 0 marks the chest as already emptied. The flag is cleared only after
        // every loot entry has been granted.
        if (getFlag(flagId = chest.flagId) == 0) {
            addTextPanel("\u7bb1\u5b50\u5df2\u7a7a", 10);
            return;
        }
        if (chest.targetId <= 0) {
            // Loot is a '*'-separated list. For example, "-50*3" gives 50 gold and then item 3.
            String[] loot = splitText(chest.name, 9999, '*');
            for (int i = 0; i < loot.length; i++) {
                int entry;
                // negative entries are gold amounts, others are item ids
                if ((entry = parseInt(loot[i])) < 0) {
                    int amount;
                    addMoney(amount = absValue(entry));
                    addTextPanel(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(amount).toString(), 10);
                } else {
                    addItem(entry);
                    addTextPanel(new StringBuffer().append("\u83b7\u5f97").append(Item.table.getText(0, entry)).toString(), 10);
                }
            }
            setFlag(flagId, 0);
            chest.phase = 1;
        } else {
            Item item = new Item(chest.targetId);
            // A chest with a key opens only when the bag holds at least one of the targetId item.
            if (countInBag(chest.targetId) > 0) {
                addTextPanel(new StringBuffer().append("\u4f7f\u7528").append(item.name).toString(), 10);
                String[] loot = splitText(chest.name, 9999, '*');
                for (int i = 0; i < loot.length; i++) {
                    int entry;
                    if ((entry = parseInt(loot[i])) < 0) {
                        int amount;
                        addMoney(amount = absValue(entry));
                        addTextPanel(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(amount).toString(), 10);
                    } else {
                        addItem(entry);
                        addTextPanel(new StringBuffer().append("\u83b7\u5f97").append(Item.table.getText(0, entry)).toString(), 10);
                    }
                }
                setFlag(flagId, 0);
                chest.phase = 1;
            } else {
                addTextPanel(new StringBuffer().append("\u7f3a\u5c11").append(item.name).toString(), 10);
            }
        }
    }

    /**
     * This returns the count of the first bag item whose id matches skillId, or 0 when there is
     * none.
     */
    private static int countInBag(int skillId) {
        for (int i = 0; i < bagItems.size(); i++) {
            Item item;
            if ((item = (Item)bagItems.elementAt(i)).id != skillId) {
                continue;
            }
            return item.count;
        }
        return 0;
    }

    /**
     * Key codes 5 and 6 and the digit '5' all confirm.
     */
    public static boolean isConfirmKey(int keyCode) {
        switch (keyCode) {
            case 5:                         
            case 6:             
            case 53: //'5'
                return true;
        }
        return false;
    }

    private static String readTextResource(String path) {
        byte data[] = readResource(path);
        if (data == null) {
            return null;
        }
        String text = null;
        try {
            // The first 6 bytes of the resource are skipped and the rest is decoded as UTF-8. A
            // resource shorter than 6 bytes gives an invalid range; the exception is caught and
            // null is returned.
            text = new String(data, 6, data.length - 6, "UTF-8");
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("!").append(path).toString());
        }
        return text;
    }

    private static int countDelimiter(String text, char delimiter) {
        int count = 0;
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == delimiter) {
                count++;
            }
        }

        return count;
    }

    public static String[] loadStringArray(String path) {
        String[] entries = null;
        try {
            String text;
            if ((text = readTextResource(path)) == null) {
                return null;
            }
            entries = new String[countDelimiter(text, '|')];
            splitFields(text, entries, null, null, null, '|');
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return entries;
    }

    //显示游戏菜单
    private void showGameMenu() {
        // No menu opens while a comic, a shop list or a trade is pending.
        if (messages.size() > 0 || scriptQueue.size() > 0 || shakingScreen) {
            return;
        }
        if (gameMenuSprite == null) {
            // The pointer sprite is loaded once and kept for later openings.
            gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        // The tab menu is built anew on each opening.
        statusTabMenu = new Menu(0, 0, null, STATUS_TABS, 0);
        gameState = 3;
    }

    //显示固定菜单
    private static void showPauseMenu() {
        if (systemMenu == null) {
            systemMenu = new Menu(0, 0, null, SYSTEM_MENU_ITEMS, 4);
            // A width over 145 switches the six entries to 3 columns. This is decided only when
            // the menu is first built.
            if (systemMenu.width > 145) {
                systemMenu.cols = 3;
            }
        }
        if (systemMenu != null) {
            systemMenu.focused = true;
            // The state being left is kept in returnState before gameState becomes 4.
            systemMenu.returnState = gameState;
        }
        gameState = 4;
    }

    //释放按键
    public final void keyReleased(int key) {
        int gkey;
        // Releasing '1' ends chargeKeyHeld, in addition to the direction and fire releases below.
        if ((gkey = BaseCanvas.translateKey(key)) == 49) //'1'
        {
            chargeKeyHeld = false;
        }
        switch (gkey) {
            case 1:
            case 50: //'2'
                keyUp = false;
                break;
            case 2:
            case 56: //'8'
                keyDown = false;
                break;
            case 3:
            case 52: //'4'
                keyLeft = false;
                break;
            case 4:
            case 54: //'6'
                keyRight = false;
                break;
            case 5:                         
            case 53: //'5'
            	keyFire = false;
                break;
        }
    }

    private static void loadSettings() {
        try {
            String storeName = "ACT2_SET";
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is used. An empty store keeps the current values.
            if(recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return;
            }
            byte data[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // The read order and types must match saveSettings: bonusIndex, then volume,
            // then one int per bonusValues slot. That makes 48 bytes in all for 10 slots.
            bonusIndex = datainputstream.readInt();
            volume = datainputstream.readInt();
            for (int i = 0; i < bonusValues.length; i++) {
                bonusValues[i] = datainputstream.readInt();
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
            dataoutputstream.writeInt(bonusIndex);
            dataoutputstream.writeInt(volume);
            for (int i = 0; i < bonusValues.length; i++) {
                dataoutputstream.writeInt(bonusValues[i]);
            }

            String storeName = "ACT2_SET";
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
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
            dataoutputstream.writeUTF(scriptPath);
            // No count precedes these points. loadGame reads back exactly scriptVariables.size() pairs.
            for (int i = 0; i < scriptVariables.size(); i++) {
                Point point = (Point) scriptVariables.elementAt(i);
                dataoutputstream.writeInt(point.value);
                dataoutputstream.writeInt(point.tag);
            }

            // writeShort keeps only the low 16 bits and readShort sign-extends them, so these
            // values survive only in -32768..32767. For example, 40000 would load back as -25536.
            dataoutputstream.writeShort(mapScrollX);
            dataoutputstream.writeShort(mapScrollY);
            dataoutputstream.writeShort(listOffset);
            dataoutputstream.writeShort(listIndex);
            dataoutputstream.writeShort(listTop);
            dataoutputstream.writeShort(listBottom);
            dataoutputstream.writeShort(actors[0].posX);
            dataoutputstream.writeShort(actors[0].posY);
            dataoutputstream.writeShort(actors[0].screenX);
            dataoutputstream.writeShort(actors[0].screenY);
            // facing is stored as one signed byte, so only -128..127 round-trip. For example,
            // 200 loads back as -56.
            dataoutputstream.writeByte(actors[0].facing);
            dataoutputstream.writeInt(actors[0].hp);
            dataoutputstream.writeInt(actors[0].maxHp);
            dataoutputstream.writeInt(actors[0].mp);
            dataoutputstream.writeInt(actors[0].maxMp);
            dataoutputstream.writeInt(actors[0].attack);
            dataoutputstream.writeInt(actors[0].defense);
            dataoutputstream.writeInt(actors[0].range);
            dataoutputstream.writeInt(actors[0].dodgeChance);
            dataoutputstream.writeInt(actors[0].critChance);
            dataoutputstream.writeInt(actors[0].blockChance);
            dataoutputstream.writeInt(actors[0].level);
            dataoutputstream.writeInt(actors[0].exp);
            dataoutputstream.writeInt(rage);
            dataoutputstream.writeInt(coins);
            dataoutputstream.writeInt(skillPoints);
            for (int j = 0; j < skillCooldowns.length; j++) {
                dataoutputstream.writeInt(skillCooldowns[j]);
                dataoutputstream.writeInt(skillLevels[j]);
            }

            // An empty slot is a lone -1. A filled slot is the id followed by two level bytes, so
            // -1 cannot serve as a real id.
            for (int k = 0; k < items.length; k++) {
                if (items[k] == null) {
                    dataoutputstream.writeInt(-1);
                }
                else {
                    dataoutputstream.writeInt(items[k].id);
                    dataoutputstream.writeByte(items[k].enhanceLevel);
                    dataoutputstream.writeByte(items[k].quality);
                }
            }

            // Unlike the task points, this list is stored with its count, so loadGame can rebuild
            // any number of items.
            dataoutputstream.writeInt(bagItems.size());
            for (int i = 0; i < bagItems.size(); i++) {
                Item item = (Item) bagItems.elementAt(i);
                dataoutputstream.writeInt(item.id);
                dataoutputstream.writeInt(item.count);
                dataoutputstream.writeByte(item.enhanceLevel);
                dataoutputstream.writeByte(item.quality);
            }

            for (int i = 0; i < flagWords.length; i++) {
                dataoutputstream.writeInt(flagWords[i]);
            }

            // Only the first int of each comic entry is stored. loadGame rebuilds every entry as a
            // one-element array.
            dataoutputstream.writeInt(DataUtil.rules.size());
            for (int i = 0; i < DataUtil.rules.size(); i++) {
                int entry[] = (int[]) DataUtil.rules.elementAt(i);
                dataoutputstream.writeInt(entry[0]);
            }

            dataoutputstream.writeInt(selectedItem);
            dataoutputstream.writeBoolean(petOut);
            dataoutputstream.writeBoolean(stopped);
            dataoutputstream.writeInt(petFood);
            String storeName = "ACT2_NAME";
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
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
     * Splits text on separator and deals the fields in turn to col0, col1, col2 and col3, one row per cycle. With
     * col0 and col1 given, "a|1|b|2|" fills col0 = {"a", "b"} and col1 = {"1", "2"}. Each array must
     * have room for every row, and a trailing field without separator is not stored.
     */
    public static void splitFields(String text, String col0[], String col1[], String col2[], String col3[], char separator)

    {
        // columns is the number of arrays that take turns. It is set by the last non-null array among
        // col1, col2 and col3, so the arrays must be given without gaps.
        int columns = 4;
        if (col1 == null && col2 == null && col3 == null) {
            columns = 1;
        }
        else if (col2 == null && col3 == null) {
            columns = 2;
        }
        else if (col3 == null) {
            columns = 3;
        }
        int column = 0;
        int start = 0;
        int row = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != separator) {
                continue;
            }
            switch (column) {
                case 0:
                    col0[row] = new String(text.substring(start, i));
                    break;

                case 1:
                    col1[row] = new String(text.substring(start, i));
                    break;

                case 2:
                    col2[row] = new String(text.substring(start, i));
                    break;

                case 3:
                    col3[row] = new String(text.substring(start, i));
                    break;
            }
            if (++column >= columns) {
                column = 0;
                row++;
            }
            start = i + 1;
        }

    }

    //读取游戏进度
    private boolean loadGame() {
        try {
            String storeName = "ACT2_NAME";
            // Opening with create set turns a missing store into an empty one, so a first run
            // returns false here rather than throwing.
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            if(recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return false;
            }
            byte data[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            scriptPath = datainputstream.readUTF();
            // Only as many points are read as scriptVariables already holds, because the save stores no
            // count for this list. The list must have the same length here as when saveGame ran,
            // or every later field is read from the wrong offset.
            for (int i = 0; i < scriptVariables.size(); i++) {
                Point point;
                (point = (Point) scriptVariables.elementAt(i)).value = datainputstream.readInt();
                point.tag = datainputstream.readInt();
            }

            mapScrollX = datainputstream.readShort();
            mapScrollY = datainputstream.readShort();
            listOffset = datainputstream.readShort();
            listIndex = datainputstream.readShort();
            listTop = datainputstream.readShort();
            listBottom = datainputstream.readShort();
            actors[0].posX = datainputstream.readShort();
            actors[0].posY = datainputstream.readShort();
            actors[0].screenX = datainputstream.readShort();
            actors[0].screenY = datainputstream.readShort();
            actors[0].facing = datainputstream.readByte();
            actors[0].hp = datainputstream.readInt();
            actors[0].maxHp = datainputstream.readInt();
            actors[0].mp = datainputstream.readInt();
            actors[0].maxMp = datainputstream.readInt();
            actors[0].attack = datainputstream.readInt();
            actors[0].defense = datainputstream.readInt();
            actors[0].range = datainputstream.readInt();
            actors[0].dodgeChance = datainputstream.readInt();
            actors[0].critChance = datainputstream.readInt();
            actors[0].blockChance = datainputstream.readInt();
            actors[0].level = datainputstream.readInt();
            actors[0].exp = datainputstream.readInt();
            rage = datainputstream.readInt();
            coins = datainputstream.readInt();
            skillPoints = datainputstream.readInt();
            for (int j = 0; j < skillCooldowns.length; j++) {
                skillCooldowns[j] = datainputstream.readInt();
                skillLevels[j] = datainputstream.readInt();
            }

            for (int k = 0; k < items.length; k++) {
                int itemId;
                // Only slots stored with an id other than -1 are assigned. A stored empty slot
                // leaves items[k] as it is.
                if ((itemId = datainputstream.readInt()) != -1) {
                    items[k] = new Item(itemId);
                    items[k].enhanceLevel = datainputstream.readByte();
                    items[k].quality = datainputstream.readByte();
                }
            }

            int bagCount = datainputstream.readInt();
            for (int i = 0; i < bagCount; i++) {
                Item item;
                (item = new Item(datainputstream.readInt())).count = datainputstream.readInt();
                item.enhanceLevel = datainputstream.readByte();
                item.quality = datainputstream.readByte();
                item.updatePrice();
                // Loaded items are appended, so bagItems holds exactly the saved items only
                // if it was empty before loading.
                bagItems.addElement(item);
            }

            for (int i = 0; i < flagWords.length; i++) {
                flagWords[i] = datainputstream.readInt();
            }

            int ruleCount = datainputstream.readInt();
            for (int i = 0; i < ruleCount; i++) {
                int entry[] = {
                        datainputstream.readInt()
                };
                // Entries are appended to DataUtil.rules, the same as with bagItems.
                DataUtil.rules.addElement(entry);
            }

            selectedItem = datainputstream.readInt();
            petOut = datainputstream.readBoolean();
            stopped = datainputstream.readBoolean();
            petFood = datainputstream.readInt();
            // These copies are taken only after the whole record has been read, from the values
            // just loaded.
            savedScrollX = mapScrollX;
            savedScrollY = mapScrollY;
            savedPosX = actors[0].posX;
            savedPosY = actors[0].posY;
            savedScreenX = actors[0].screenX;
            savedScreenY = actors[0].screenY;
            savedFacing = actors[0].facing;
            datainputstream.close();
            bytearrayinputstream.close();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    //在界面上闪烁金币
    private static void drawCoinEff(Graphics g) {
        if (!coinBlink) {
            return;
        }
        if (coinImage != null) {
            // The coin is drawn only on even counts, so it blinks. Starting at 6, it shows on 3 of
            // 6 frames and then stops. The counter moves only while coinImage is loaded.
            if (coinBlinkCount % 2 == 0) {
                g.drawImage(coinImage, coinX, coinY, 0);
            }
            coinBlinkCount--;
            if (coinBlinkCount <= 0) {
                coinBlink = false;
            }
        }
    }

    //在屏幕四角绘制角图
    private static void drawCornerEff(Graphics g) {
        // While burstActive is set, the corners draw every frame and arrowTimer keeps falling
        // below zero. Once the flag is cleared, they draw only while the counter is still
        // positive.
        if (burstActive || arrowTimer > 0) {
            arrowTimer--;
            if (cornerImage != null) {
                int cornerWidth = cornerImage.getWidth();
                int cornerHeight = cornerImage.getHeight();
                drawWholeImage(g, cornerImage, 0, 0, 0);
                drawWholeImage(g, cornerImage, BaseCanvas.screenWidth - cornerWidth, 0, 2);
                drawWholeImage(g, cornerImage, 0, BaseCanvas.screenHeight - cornerHeight, 1);
                drawWholeImage(g, cornerImage, BaseCanvas.screenWidth - cornerWidth, BaseCanvas.screenHeight - cornerHeight, 3);
            }
        }
    }

    //平铺图片铺满屏幕
    private static void drawRegionEff(Graphics g) {
        if (tipImage == null) {
            return;
        }
        if (tipVisible || tipIndex > 0) {
            // tipIndex is a byte and is decremented even while tipVisible keeps the tiling on.
            tipIndex--;
            int tileWidth = tipImage.getWidth();
            int tileHeight = tipImage.getHeight();
            // The loops run to cols and rows inclusive so one more tile covers the remainder. For
            // example, 240 pixels wide with 64-pixel tiles gives 3, and the 4 columns drawn reach
            // 256.
            int cols = BaseCanvas.screenWidth / tileWidth;
            int rows = BaseCanvas.screenHeight / tileHeight;
            for (int row = 0; row <= rows; row++) {
                for (int col = 0; col <= cols; col++) {
                    g.drawImage(tipImage, col * tileWidth, row * tileHeight, 0);
                }

            }

        }
    }

    //黑白闪屏效果
    private static void drawFadeEff(Graphics g) {
        if (!screenFlash) {
            return;
        }
        // Even counts fill black and odd counts fill white. Starting at 4, the screen shows black,
        // white, black, white and then the effect ends.
        if (screenFlashCount % 2 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        screenFlashCount--;
        if (screenFlashCount <= 0) {
            screenFlash = false;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // Clears 40 pixels below the logical screen, then clips back to screenHeight so nothing
        // else draws there.
        g.setClip(0, 0, screenWidth, screenHeight + 40);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight + 40);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (gameState) {

            // Sound prompt. The left label is "yes", the right is "no", and the centre text says
            // the default is no.
            case -1: //显示声音
                String label = "是否声音？";
                String hint = "(关闭声音游戏更流畅)";
                g.setColor(0xff00);
                g.drawString(hint, (screenWidth - measureText(hint)) / 2, (screenHeight / 2 + fontHeight), 0);
                g.setColor(0xFFFFFF);
                g.drawString(label, (screenWidth - measureText(label)) / 2, screenHeight / 2, 0);
                g.drawString("是", 5, screenHeight - (fontHeight + 5), 0);
                label = "默认否";
                g.drawString(label, (screenWidth - measureText(label)) / 2, screenHeight - (fontHeight + 5), 0);
                g.drawString("否", screenWidth - charWidth - 5, screenHeight - (fontHeight + 5), 0);
                break;

            case 0: //显示开始画面
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // A null intro frame leaves the white background showing for that frame's 20
                // ticks.
                if (logos[logoIndex] != null) {
                    if (logoIndex < menuColors.length) {
                        g.setColor(menuColors[logoIndex]);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    g.drawImage(logos[logoIndex], (screenWidth - logos[logoIndex].getWidth()) / 2, (screenHeight - logos[logoIndex].getHeight()) / 2, 0);
                }
                // Each intro image stays up for 20 paints. With DeviceInfo.logoCount 3, the intro lasts 60
                // paints.
                if (++logoTicks % 20 == 0) {
                    logoIndex++;
                }
                // Moves on to the sound prompt and drops the intro images so their memory can be
                // reclaimed.
                if (logoTicks >= DeviceInfo.logoCount * 20) {
                    gameState = -1;
                    int i = 0;
                    while (i < logos.length) {
                        logos[i] = null;
                        i++;
                    }
                }
                break;
            case 1: //开始画面
                if (bgImage != null) {
                    drawWholeImage(g,
                            bgImage,
                            (screenWidth - bgImage.getWidth()) / 2,
                            (screenHeight - bgImage.getHeight()) / 2, 0);
                }
                if (mainMenu != null && menuOpen) {
                    mainMenu.draw(g);
                    mainMenuSprite.setFrame(mainMenu.cursor);
                    mainMenuSprite.animate();
                    mainMenuSprite.drawAt(g, screenWidth / 2, screenHeight);
                } else {
                    String prompt = "请按任意键!";
                    // The blink cycle for this 6-character prompt runs titleBlink 0..5, lifting
                    // one character by half a line. Values 6..9 draw the text flat, and 10..12
                    // draw nothing. At 13 it resets to 0, so that value is never drawn.
                    if (titleBlink < prompt.length() * 2 - 2) {
                        for (int i = 0; i < prompt.length(); i++) {
                            if (titleBlink == i) {
                                drawOutlinedText(g, prompt.charAt(i)
                                        + "",
                                        (screenWidth - measureText(prompt)) / 2 + charWidth * i,
                                        screenHeight - fontHeight * 2 - fontHeight / 2,
                                        0xff00ff, 0);
                            } else {
                                drawOutlinedText(g, prompt.charAt(i)
                                        + "",
                                        (screenWidth - measureText(prompt)) / 2 + charWidth * i,
                                        screenHeight - fontHeight * 2,
                                        0xff00ff, 0);
                            }
                        }
                    }
                    // titleBlink advances only on every other paint, which halves the blink speed.
                    if (frameCounter % 2 == 0) {
                        titleBlink += 1;
                    }
                    if (titleBlink > prompt.length() * 2) {
                        titleBlink = 0;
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
                if (gameState == 2) {
                    updateScene();
                }
                drawCoinEff(g);
                // Elements are removed during the walk, so i-- keeps the next element from being
                // skipped.
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite sprite = (Sprite) sprites.elementAt(i);

                    if (sprite != null && sprite.spriteType != 0) {  // 0 类型的不是 Arm，可能是 Fighter
                        Arm arm = (Arm) sprite;
                        if (arm != null) {
                            arm.update();
                            if (arm.done) {
                                sprites.removeElementAt(i);
                                i--;
                            }
                        }
                    } else {
                        Fighter fighter = (Fighter) sprite;
                        if (fighter != null) {

                            // A non-zero pauseTicks or attackTimer holds the fighter still. update()
                            // runs only once the matching counter passes its timer, and then the
                            // timer is cleared.
                            if (fighter.pauseTicks != 0 || fighter.attackTimer != 0) {
                                if (fighter.pauseTicks != 0) {
                                    fighter.hitCounter++;
                                }
                                if (fighter.hitCounter > fighter.pauseTicks) {
                                    fighter.hitCounter = 0;
                                    fighter.pauseTicks = 0;
                                    fighter.update();
                                }
                                if (fighter.attackTimer != 0) {
                                    fighter.attackCounter++;
                                }
                                if (fighter.attackCounter > fighter.attackTimer) {
                                    fighter.attackCounter = 0;
                                    fighter.attackTimer = 0;
                                    fighter.update();
                                }
                            } else {
                                fighter.update();
                            }

                            // Fighters of kind 1 stay in the list while waitTimer is running, even
                            // after they are marked for removal.
                            if (fighter.kind == 1) {
                                if (fighter.finished && fighter.waitTimer == 0) {
                                    sprites.removeElementAt(i);
                                    i--;
                                }
                            } else if (fighter.finished) {
                                sprites.removeElementAt(i);
                                i--;
                            }
                        }
                    }
                }
                if (isReady()) {
                    drawSceneTiles(g);
                }else{
                    drawGradientCircle(g, 0, 0, screenWidth, screenHeight, 12776445, 145918 << frameCounter);
                }
                // The sort key is the Y position, shifted by screenHeight according to facing.
                // Facing -1 always sorts behind facing 0, and facing 1 always sorts in front.
                // Fighters off screen are left out, but Arms are always included.
                int[] sortKeys = new int[sprites.size()];
                int[] order = new int[sprites.size()];
                int count = 0;
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.spriteType == 0) {
                        Fighter fighter = (Fighter) sprite;
                        if (isOnScreen(fighter)) {
                            switch (fighter.layer) {
                                case -1:
                                    sortKeys[count] = fighter.posY - screenHeight;
                                    break;
                                case 0:
                                    sortKeys[count] = fighter.posY;
                                    break;
                                case 1:
                                    sortKeys[count] = fighter.posY + screenHeight;
                                    break;
                                default:
                                    break;
                            }
                            order[count] = i;
                            count++;
                        }

                    } else {
                        Arm arm = (Arm) sprite;
                        switch (arm.facing) {
                            case -1:
                                sortKeys[count] = arm.y - screenHeight;
                                break;
                            case 0:
                                sortKeys[count] = arm.y;
                                break;
                            case 1:
                                sortKeys[count] = arm.y + screenHeight;
                                break;
                            default:
                                break;
                        }
                        order[count] = i;
                        count++;
                    }

                }
                // Selection sort by descending key. order moves with sortKeys, so each key keeps its sprite
                // index.
                for (int i = 0; i < count - 1; i++) {
                    int maxKey = sortKeys[i];
                    int maxIndex = order[i];
                    int maxPos = i;

                    for (int j = i + 1; j < count; j++) {
                        if (sortKeys[j] > maxKey) {
                            maxKey = sortKeys[j];
                            maxIndex = order[j];
                            maxPos = j;
                        }
                    }
                    sortKeys[maxPos] = sortKeys[i];
                    sortKeys[i] = maxKey;
                    order[maxPos] = order[i];
                    order[i] = maxIndex;
                }

                // Drawing runs from the smallest key to the largest, so lower or front-facing
                // objects are painted last and appear on top.
                for (int i = count - 1; i >= 0; i--) {
                    if (order[i] < sprites.size()) {
                        Sprite sprite = (Sprite) sprites.elementAt(order[i]);
                        if (sprite.spriteType == 0) {
                            Fighter fighter = (Fighter) sprite;
                            fighter.draw(g);
                        } else {
                            Arm arm = (Arm) sprite;
                            arm.draw(g);
                        }
                    }

                }
                int offCount = 0;
                // The marker sits above the active actor, using actors[0]'s sprite height.
                // autoLoad turns off once at least flags.length - 1 flags are false.
                if (markerShown) {
                    if (pointSprite != null) {
                        pointSprite.setFrame(0);
                        pointSprite.drawAt(g, actors[activeActor].getCenterX(), actors[activeActor].getCenterY() - actors[0].spriteH + 10);

                        pointSprite.animate();
                        for (int i = 0; i < switches.length; i++) {
                            if (!switches[i]) {
                                offCount++;
                            }
                            if (offCount == switches.length - 1) {
                                markerShown = false;
                            }
                        }
                    }
                }
                drawOverlays(g);

                if (gameState == 2) {
                    if (menuImage1 != null && menuImage2 != null) {
                        g.drawImage(menuImage1, 0, screenHeight - menuImage1.getHeight(), 0);
                        g.drawImage(menuImage2, screenWidth - menuImage2.getWidth(), screenHeight - menuImage2.getHeight(), 0);
                    }
                    // The side banner is drawn only on the listed device models.
                    if (skillBarImage != null && (DeviceInfo.isModel("E680") || DeviceInfo.isModel("E6") || DeviceInfo.isModel("N97") || DeviceInfo.isModel("N5800"))) {
                        g.drawImage(skillBarImage, screenWidth - skillBarImage.getWidth(), (screenHeight - skillBarImage.getHeight()) / 2, 0);
                    }
                }
                if (messageBox != null) {
                    MessageBox.draw(g, 0, screenHeight - 52 - fontHeight);
                }
                drawHelp(g);
                drawHpNumbers(g);
                drawDamageNumbers(g);
                drawComboPopup(g);
                drawFadeEff(g);
                drawRegionEff(g);
                updateHover();
                fillScreen(g);
                drawSlideAnimation(g);
                drawMapTiles(g);
                drawDialog(g);
                drawPage(g);

                if (itemActionMenu != null) {
                    itemActionMenu.draw(g);
                }
                if (optionMenu != null) {
                    optionMenu.draw(g);
                }
                if (dialogMenu != null) {
                    dialogMenu.draw(g);
                }
                if (packageMenu != null) {
                    packageMenu.draw(g);
                }
                if (sellListMenu != null) {
                    sellListMenu.draw(g);
                }
                if (sellConfirmMenu != null) {
                    sellConfirmMenu.draw(g);
                }
                if (enhanceMenu != null) {
                    enhanceMenu.draw(g);
                }
                if (promptMenu != null) {
                    promptMenu.draw(g);
                }
                drawToast(g);
                drawResultPanel(g);
                drawCornerEff(g);
                drawHudBars(g);
                break;

            case 5: //载入画面
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                // One step before the end marker, the coin image and the three skill sprites are
                // loaded.
                if (scriptLineIndex == loadEnd - 1) {
                    if (coinImage == null) {
                        coinImage = loadImage("/bj.png");
                    }
                    new Sprite("/sk1.png", "/sk1.act", 0);
                    new Sprite("/sk2.png", "/sk2.act", 0);
                    new Sprite("/sk3.png", "/sk3.act", 0);
                }

                if (scriptVariables != null) {
                    if (scriptQueue.size() > 0) {
                        // The bar's end is the end marker when one is set. Otherwise it is the
                        // last queued index.
                        int showEnd = scriptQueue.size() - 1;
                        if (loadEnd != -1) {
                            showEnd = loadEnd;
                        }

                        drawProgressBar(g, scriptLineIndex, showEnd, "加载资源中:");
                    }
                }
                break;
            case 6:
                aboutPanel.draw(g);
                break;
            case 7:
                drawPanel(g, 0, 0, screenWidth, screenHeight);
                String musicText = "音乐: ";
                if (musicOn) {
                    musicText += "开";
                } else {
                    musicText += "关";
                }
                g.drawString(musicText,
                        (screenWidth - measureText(musicText)) / 2,
                        screenHeight / 2, 0);
                g.drawString("返回",
                        screenWidth - measureText(musicText),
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
                // the next paint, from loadDelay 1, so the black screen is painted before loading
                // begins.
                if (loadDelay == 1) {
                    gameState = 5;
                    resetSession(chosenSlot);
                }
                loadDelay++;
                drawProgressBar(g, 0, 100, "加载资源中:");
                break;
            case 15:
                drawSkipBanner(g);
                break;
            case 17:
                if (helpPanel != null) {
                    helpPanel.draw(g);
                }
                break;
            case 22:
                if (tipPanel != null) {
                    tipPanel.draw(g);
                }
                break;
            case 25:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Scrolling text. It starts at the bottom and moves up by 5 or 2 pixels per paint.
                int lastLine = drawRichText(g, scriptText, charWidth * 2, screenHeight - creditsScroll, screenWidth - charWidth * 5);
                if (keyFire) {
                    creditsScroll += 5;
                } else {
                    creditsScroll += 2;
                }
                // The scroll ends once the text's full height, lines times lineHeight, has passed
                // the top. The screen then returns to subState.
                if (creditsScroll > screenHeight + lastLine * lineHeight) {
                    gameState = subState;
                    scriptWaiting = 0;
                }
                break;
            case 29:
                String backLabel = "按任意键返回";
                g.drawString(backLabel,
                        (screenWidth - font.stringWidth(backLabel)) / 2,
                        screenHeight / 2, 0);
                break;
            case 33:
                if (itemInfoPanel != null) {
                    itemInfoPanel.draw(g);
                }
                break;

        }

        InputQueue.draw(g);

        // Only the head of the event queue is drawn.
        if (EventTask.queue.size() > 0) {
            EventTask eventTask = (EventTask) EventTask.queue.elementAt(0);
            eventTask.draw(g);
        }
        if (skillImage != null) {
            g.drawImage(skillImage, 0, 0, 0);
        }

        // While flashing is set, an sk3 effect is spawned every 8 ticks near actor 0, within
        // -100..100 in x and -100..50 in y.
        if (flashing) {
            if (flashTimer % 8 == 0) {
                Arm arm = new Arm("/sk3", 0);
                arm.x = (actors[0].posX + randomRange(-100, 100));
                arm.y = actors[0].posY + randomRange(-100, 50);
                arm.delay = 0;
                arm.lifeFrames = 7;
                arm.setDirection(1);
                arm.facing = 0;
                addObject(arm);
            }
            flashTimer++;
            // The limit is rolled again on every paint. With skillLevels[7] = 2 it falls between 19
            // and 23 ticks, assuming the range is inclusive.
            int flashLimit = Rng.table.getValue(7, 11) + skillLevels[7] * 6;
            if (flashTimer > flashLimit) {
                flashTimer = 0;
                flashing = false;
            }
        }
        runEventQueue();
        frameCounter++;

        // When the countdown ends, scriptWaiting is cleared and pending scripts run a second time in
        // this paint.
        if (transitioning && transitionTimer > 0) {
            transitionTimer--;
            if (transitionTimer <= 0) {
                transitioning = false;
                transitionTimer = 0;
                scriptWaiting = 0;

                runEventQueue();
            }
        }

        // The ring grows as touchTimer shrinks by 2 per paint and stays centred on touchX, touchY. From
        // touchTimer 8, the next paint draws 8x4 and the one at 0 draws 20x10.
        if (touchTimer > 0) {

            touchTimer -= 2;
            int w = 20 - (touchTimer * 2);
            int h = 10 - (touchTimer);

            int x = touchX - (w / 2);
            int y = touchY - (h / 2);

            g.setColor(0x474BFF);
            g.drawArc(x, y, w, h, 0, 360);
        }

    }

    /**
     * An index of -1 hides the help sprite. Any other index loads the sprite on first use and
     * shows that frame.
     */
    static void showHelp(int frameIndex) {
        if (frameIndex == -1) {
            petVisible = false;
            return;
        }

        if (petSprite == null) {
            petSprite = new Sprite("/ahelp.png", "/ahelp.act", 1);
        }
        petSprite.setFrame(frameIndex);
        petVisible = true;
    }

    private static void drawHelp(Graphics g) {
        // The help sprite follows actor 0, offset by the scroll position.
        if (petVisible && petSprite != null && actors[0] != null) {
            petSprite.drawAt(g, actors[0].posX + mapScrollX, actors[0].posY + mapScrollY);
            petSprite.animate();
        }
    }

    private static boolean isReady() {
        return true;
    }

    /**
     * Each entry is a 7-int record. Slot 5 starts at 0 and holds the current frame for animated
     * entries.
     */
    public static void addDamageNumber(int kind, int x, int y, int value, int action, int spriteIndex, int actionOffset) {
        int[] entry = new int[]{kind, x, y, value, action + actionOffset, 0, spriteIndex};
        damageNumbers.addElement(entry);
    }

    private static void drawDamageNumbers(Graphics g) {
        for (int i = 0; i < damageNumbers.size(); i++) {
            int[] entry = (int[]) damageNumbers.elementAt(i);
            String text = null;
            switch (entry[0]) {
                case 0:
                    StringBuffer sb = new StringBuffer();
                    sb.append("-");
                    sb.append(entry[3]);
                    text = sb.toString();
                    // Width is estimated at 9 pixels per character to keep the number inside the
                    // screen.
                    int strWidth = 9 * text.length();
                    int x = mapScrollX + entry[1] - strWidth / 2;
                    if (x < 0) {
                        x = 0;
                    }
                    if (x > screenWidth - strWidth) {
                        x = screenWidth - strWidth;
                    }
                    drawNumberText(g, text, x, mapScrollY + entry[2] - entry[4], 3);
                    // The number rises 4 pixels per paint and is dropped once its offset passes
                    // 20.
                    entry[4] += 4;
                    if (entry[4] > 20) {
                        damageNumbers.removeElementAt(i);
                        i--;
                    }
                    break;
                case 1:
                    int spriteIndex = entry[6];
                    // A bad sprite index stops drawing the rest of the list for this paint.
                    if (isOutOfRange(spriteIndex, markerSprites)) {
                        return;
                    }
                    if (markerSprites != null) {
                        entry[5] = markerSprites[spriteIndex].frameOffset(entry[4], entry[3]);
                        markerSprites[spriteIndex].drawFrame(g, mapScrollX + entry[1], mapScrollY + entry[2], entry[5], markerSprites[spriteIndex].transform);
                    }
                    // While worldFrozen is set, the effect's frame stays put and the entry is
                    // never removed.
                    if (worldFrozen) {
                        break;
                    }
                    entry[3]++;
                    if (entry[3] >= markerSprites[spriteIndex].frameLength(entry[4])) {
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
     * Record layout is x, y, value, rise offset (starting at 0), and the crit flag.
     */
    public static void addHpNumber(int x, int y, int value, int crit) {
        int[] entry = new int[]{x, y, value, 0, crit};
        hpNumbers.addElement(entry);
    }

    private static void drawHpNumbers(Graphics g) {

        for (int i = 0; i < hpNumbers.size(); i++) {
            int[] entry = (int[]) hpNumbers.elementAt(i);
            String text = "-" + entry[2];
            drawDigitString(g, numImage4, text, mapScrollX + entry[0] - (text.length() * 10) / 2, mapScrollY + entry[1] - entry[3], 10, 0);
            // The number is drawn at offsets 0, 4, ... 20, which is six paints, and then removed.
            entry[3] += 4;
            if (entry[3] > 20) {
                hpNumbers.removeElementAt(i);
                i--;
            }
            // The crit icon shows only for the early part of the rise, while the offset is under
            // 15.
            if (entry[4] > 0 && entry[3] < 15) {
                g.drawImage(coinImage, mapScrollX + entry[0], mapScrollY + entry[1] - entry[3], 0);
            }
        }
    }

    /**
     * The screen test uses the magnitude of the scroll offsets. It allows a 40 pixel margin left
     * and right and 80 pixels top and bottom.
     */
    private static boolean isOnScreen(Fighter fighter) {
        return fighter.posX + fighter.spriteW + 40 > absValue(mapScrollX) && fighter.posY + fighter.spriteH + 80 > absValue(mapScrollY) && fighter.posX < absValue(mapScrollX) + screenWidth + 40 && fighter.posY < absValue(mapScrollY) + screenHeight + 80;
    }

    public static int calcDamageBetween(Fighter attacker, Fighter defender) {
        return reduceDamage(attacker.getAttackTotal(), defender.getDefenseTotal());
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
        // The title box stays in the top-right corner for titleTimer paints.
        if (titleTimer > 0) {
            titleTimer--;
            int w = measureText(mapTitle) + charWidth * 2;
            int h = fontHeight * 2;
            int x = screenWidth - w;
            int y = 0;

            drawPanel(g, x, y, w, h);

            g.setColor(0xff00ff);
            g.drawString(mapTitle, x + charWidth, y + fontHeight / 2, 0);
        }
    }

    private void drawOverlays(Graphics mainGraphics) {
        drawInventory(mainGraphics);
    }

   private void drawHudBars(Graphics graphics) {
      graphics.drawImage(breakImages[0], 0, 0, 0);
      // Each bar's clip width is its current value scaled to the image width, e.g. hp 30 of maxHp
      // 120 on a 60 px image gives 15 px. maxHp and maxMp must be non-zero.
      graphics.setClip(47, 5, actors[0].hp * breakImages[1].getWidth() / actors[0].maxHp, breakImages[1].getHeight());
      graphics.drawImage(breakImages[1], 47, 5, 0);
      graphics.setClip(47, 16, actors[0].mp * breakImages[2].getWidth() / actors[0].maxMp, breakImages[2].getHeight());
      graphics.drawImage(breakImages[2], 47, 16, 0);
      // levelCost can clamp level and clear exp, so drawing this bar may change the fighter.
      graphics.setClip(47, 26, actors[0].exp * breakImages[3].getWidth() / levelCost(actors[0]), breakImages[3].getHeight());
      graphics.drawImage(breakImages[3], 47, 26, 0);
      // The clip is reset before drawing the numbers so they are not cut off by the last bar's
      // clip.
      resetClip(graphics);
      drawDigitString(graphics, numImage3, new StringBuffer().append("").append(actors[0].hp).toString(), 51 + breakImages[1].getWidth(), 2, 5, 0);
      drawDigitString(graphics, numImage3, new StringBuffer().append("").append(actors[0].mp).toString(), 51 + breakImages[2].getWidth(), 14, 5, 0);
      drawDigitString(graphics, numImage3, new StringBuffer().append("").append(actors[0].exp).toString(), 51 + breakImages[3].getWidth(), 24, 5, 0);
      graphics.drawImage(breakImages[5], 3, 49, 0);
      drawDigitString(graphics, numImage1, new StringBuffer().append("").append(actors[0].level).toString(), 20, 49, 10, 0);
      if(enemiesAlive>0){
         drawDigitString(graphics, numImage3, new StringBuffer().append(enemiesAlive).append("/").append(enemiesTotal).toString(), 3, 60, 5, 0);
      }
   
      drawBossBar(graphics);
      drawGoldBar(graphics);
   }
   
   private static void drawBossBar(Graphics graphics)
   {
      if (hpBarTarget == null || hpBarTarget.hp <= 0 || !isOnScreen(hpBarTarget))
      {
         return;
      }
   
      final int segmentBase = hpBarTarget.maxHp;
      final int barWidth = 156;
      final int barHeight = 10;
      final int barX = (BaseCanvas.screenWidth - barWidth) / 2;
      final int bottomUiHeight = 34;
      // With a 320 px screen this gives a bar top of 320 - 34 - 10 - 2 = 274, leaving room for the
      // bottom UI.
      final int barY = BaseCanvas.screenHeight - bottomUiHeight - barHeight - 2;
   
      final int segmentFullHp = hpBarTarget.maxHp;
      // Both operands are maxHp, so the capacity always equals maxHp.
      final int segmentCapacity = segmentFullHp > segmentBase ? segmentBase : segmentFullHp;
      // Worked example: maxHp 200, hp 450 gives extraLoops 2 and mainFillW 156 * 50 / 200 = 39 px,
      // so the bar shows the remainder and the label reads "X2". maxHp must be non-zero.
      final int mainFillW = barWidth * (hpBarTarget.hp % segmentBase) / segmentCapacity;
      final int extraLoops = hpBarTarget.hp / segmentBase;
   
      if (extraLoops > 0)
      {
         graphics.setColor(0x444444);
         graphics.fillRect(barX, barY, barWidth, barHeight);
      }
   
      graphics.setColor(0x000000);
      graphics.drawLine(barX, barY - 1, barX + barWidth - 1, barY - 1);
      graphics.drawLine(barX, barY + barHeight, barX + barWidth - 1, barY + barHeight);
      graphics.drawLine(barX - 1, barY, barX - 1, barY + barHeight - 1);
      graphics.drawLine(barX + barWidth, barY, barX + barWidth, barY + barHeight - 1);
   
      // The clip keeps the main and burn fills inside the 156 x 10 box. The burn fill starts at
      // the main fill's right edge and may run past the box, so it relies on this clip.
      graphics.setClip(barX, barY, barWidth, barHeight);
      switch (hpBarTarget.tier)
      {
         case 3:
            graphics.setColor(0xCE00CC);
            break;
         default:
            graphics.setColor(0xEF0000);
            break;
      }
      graphics.fillRect(barX, barY, mainFillW, barHeight);
      graphics.setColor(0xF55B5B);
      graphics.drawRect(barX - 1, barY, mainFillW + 1, barHeight - 1);
   
      if (hpBarTarget.burnDamage > 0)
      {
         final int burnFillW = barWidth * (hpBarTarget.burnDamage % segmentBase) / segmentCapacity;
         graphics.setColor(0xFBA7A7);
         graphics.fillRect(barX + mainFillW, barY, burnFillW, barHeight);
      }
   
      // The clip is reset before the name and counter are drawn so the text is not cut to the bar
      // height.
      resetClip(graphics);
   
      graphics.setColor(0x00FFFF);
      graphics.drawString(hpBarTarget.displayName, barX + 1, barY + barHeight - BaseCanvas.fontHeight, 0);
   
      if (extraLoops > 0)
      {
         final String bonus = "X" + extraLoops;
         graphics.drawString(bonus, barX + barWidth - measureText(bonus) - 3, barY + barHeight - BaseCanvas.fontHeight, 0);
      }
   }

   public static void resetClip(Graphics graphics)
   {
      graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   private void drawGoldBar(Graphics graphics)
   {
      int barX = (BaseCanvas.screenWidth - breakImages[4].getWidth()) / 2;
      int barY = BaseCanvas.screenHeight - breakImages[4].getHeight();
      graphics.drawImage(breakImages[4], barX, barY, 0);

      // Each full 100 rage draws one icon, 27 px apart and starting 30 px in. The remainder sets
      // the fill, e.g. rage 250 gives two icons and a half-width fill.
      int loops = rage / 100;
      for (int i = 0; i < loops; ++i)
      {
         graphics.drawImage(breakImages[7], barX + 30 + i * 27, barY + 7, 0);
      }

      graphics.setClip(barX + 3, barY + 2, rage % 100 * breakImages[6].getWidth() / 100, breakImages[6].getHeight());
      graphics.drawImage(breakImages[6], barX + 3, barY + 2, 0);
      resetClip(graphics);
   }

   // cost of the next step up; at the cap the level is clamped and exp cleared
   private int levelCost(Fighter fighter)
   {
      int fighterLevel = fighter.level;
      if (fighter.level >= maxLevel)
      {
         fighter.level = maxLevel;
         fighter.exp = 0;
         return 13 * (fighterLevel * fighterLevel + 5) - 20;
      }
      return 13 * (fighterLevel * fighterLevel + 5) - 20;
   }

   private static void tryDashAttack(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 100, fighter.posY - 40, 100, 80,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         // The dash is tried only from states 0 or 1, and only when rollCast succeeds.
         if ((fighter.state == 0 || fighter.state == 1) && fighter.rollCast())
         {
            fighter.setFacing(2);
         }
      }
   }

   private void aiDispatch(Fighter fighter)
   {
      if (fighter.aiMode == 0)
      {
         chaseRange(fighter);
         return;
      }
      if (fighter.aiMode != 1)
      {
         if (fighter.aiMode != 2)
         {
            return;
         }
         // Mode 2 chases for the first 50 ticks of every 100 and uses the dash check for the rest.
         // Modes other than 0, 1 and 2 do nothing.
         if (frameCounter % 100 < 50)
         {
            chaseRange(fighter);
            return;
         }

      }
      tryDashAttack(fighter);
   }

   private void addExp(Fighter fighter, int exp)
   {
      int levels = absValue(exp);

      // A positive exp grants exactly that many levels by adding one level's cost at a time. Zero
      // or a negative value only raises the fighter to level |exp| and never lowers it.
      if (exp > 0)
      {
         for (int i = 0; i < levels; ++i)
         {
            fighter.exp += levelCost(fighter);
            applyLevelUp(fighter, false);
         }
         return;
      }
      while (fighter.level < levels)
      {
         fighter.exp += levelCost(fighter);
         applyLevelUp(fighter, false);
      }
   }

   private void applyLevelUp(Fighter fighter, boolean showMessage)
   {
      // The cap check comes before the subtraction, so exp is not spent once level reaches
      // maxLevel.
      while (fighter.exp >= levelCost(fighter))
      {
         if (fighter.level >= maxLevel)
         {
            fighter.level = maxLevel;
            return;
         }

         fighter.exp -= levelCost(fighter);
         fighter.maxHp += 20;
         fighter.maxMp += 10;
         fighter.attack += 40;
         fighter.defense += 30;
         fighter.range += 36;
         fighter.dodgeChance += 26;
         // A level up refills hp and mp to the new maxima.
         fighter.hp = fighter.maxHp;
         fighter.mp = fighter.maxMp;
         ++fighter.level;
         skillPoints += 3;
         // run counts inputDelay down by one per frame, so at the 80 ms frame pace this lasts
         // about 800 ms.
         inputDelay = 10;

      }
      // The message is shown even when the loop raised no level.
      if (showMessage)
      {
         addTextPanel(new StringBuffer().append("\u5347\u81f3").append(fighter.level).append("\u7ea7").toString(), 20);
      }
   }

   private boolean isInDataTable(int value)
   {
      for (int i = 0; i < validIds.length; ++i)
      {
         if (value == validIds[i])
         {
            return true;
         }
      }
      return false;
   }

   // runs queued lines at once while their three-digit prefix is a table entry
   private void skipPendingEvents(String line)
   {
      // Nothing is skipped while gameState is 5.
      if (line != null && line.length() > 0 && gameState != 5)
      {
         // The line must have at least three characters or substring throws.
         String prefix = line.substring(0, 3);
         int prefixValue = parseInt(prefix);
         boolean runNext = isInDataTable(prefixValue);
         while (runNext)
         {
            if (scriptLineIndex >= 0 && scriptLineIndex < scriptQueue.size())
            {
               String nextLine = (String)scriptQueue.elementAt(scriptLineIndex);
               executeCommand(nextLine, null);
               prefix = nextLine.substring(0, 3);
               prefixValue = parseInt(prefix);
               runNext = isInDataTable(prefixValue);
            }
            else
            {
               runNext = false;
            }
            // scriptLineIndex and extraLines also advance on the final pass, including the pass where the
            // index was out of range.
            ++scriptLineIndex;
            --extraLines;
         }
      }
   }
   
   public final void run()
   {
      for (;;)
      {
         long timeStart = System.currentTimeMillis();

         if (inputDelay > 0)
         {
            --inputDelay;
         }

         if (keyEntered)
         {
            handleKey(lastKey);
            keyEntered = false;
         }

         switch (gameState)
         {
            case 2: // game
               // Player input is read only while no dialog lines and no queued events are pending.
               // The fire key is handled as key code 53, the MIDP code for the 5 key.
               if (messages.size() == 0 && scriptQueue.size() == 0 && gameState == 2)
               {
                  handleInput(actors[activeActor]);
                  if (BaseCanvas.keyFire)
                  {
                     handleFieldKey(53);
                  }
               }
               // Pending exp is applied every frame without a message.
               applyLevelUp(actors[0], false);
               updateNpcs();
               // dashUsed and dashReady each clear themselves after five frames.
               if (dashUsed)
               {
                  ++dashTicks;
                  if (dashTicks >= 5)
                  {
                     dashTicks = 0;
                     dashUsed = false;
                  }
               }
               if (dashReady)
               {
                  ++dashSpeed;
                  if (dashSpeed >= 5)
                  {
                     dashSpeed = 0;
                     dashReady = false;
                  }
               }
               // Skill cooldowns count down in field play.
               for (int j = 0; j < skillCooldowns.length; j++)
               {
                  if (skillCooldowns[j] > 0)
                  {
                     --skillCooldowns[j];
                  }
               }
               updateAnimationTimer();
               updateSlide();
               break;

            default:
               break;
         }

         repaintCanvas();

         // hold each frame for at least 80 ms
         while (System.currentTimeMillis() - timeStart < 80L)
         {
            Thread.yield();
         }
      }
   }

   private void updateScene()
   {
      if (shakingScreen)
      {
         // The shake alternates +shakeAmount and -shakeAmount. It stops only after an even number of
         // steps, so mapScrollY returns to its start value if shakeAmount did not change.
         if (shakeTick % 2 == 0)
         {
            mapScrollY += shakeAmount;
         }
         else
         {
            mapScrollY -= shakeAmount;
         }
         ++shakeTick;
         if (shakeTick > shakeLength && shakeTick % 2 == 0)
         {
            shakeAmount = 0;
            shakingScreen = false;
            shakeTick = 0;
            shakeLength = 0;
         }
      }

      for (int i = 0; i < sprites.size(); ++i)
      {
         Fighter fighter;
         Sprite sprite;
         if ((sprite = (Sprite)sprites.elementAt(i)) == null || sprite.spriteType != 0)
            continue;
         fighter = (Fighter)sprite;

         if (fighter.effectTimer > 0)
         {
            --fighter.effectTimer;
            if (fighter.pendingFacing != -1)
            {
               fighter.facing = (byte)fighter.pendingFacing;
            }

            if (fighter.typeId == 0)
            {
               fighter.faceTurn(fighter.turnDir());
               moveActor(fighter, fighter.facing, true);
            }
            else
            {
               // Draw and logical positions move by the same step so they stay in sync during the
               // effect.
               fighter.screenX += fighter.knockX;
               fighter.screenY += fighter.knockY;

               fighter.posX += fighter.knockX;
               fighter.posY += fighter.knockY;
            }

            if (fighter.effectTimer <= 0)
            {
               // Speed and scriptWaiting are restored only for fighters that are not locked. Locked
               // fighters keep their effect speed.
               if (!fighter.locked)
               {
                  fighter.moveSpeed = fighter.baseSpeed;
                  scriptWaiting = 0;
               }
            }
         }
      }

      updateCamera();

      if (panning)
      {
         updateCameraBounds();

         int targetX = panTargetX;
         int targetY = panTargetY;
         boolean panXPlus = true;
         boolean panYPlus = true;
         boolean panXMinus = true;
         boolean panYMinus = true;

         // Each axis moves by one panSpeed step toward its target only while the target is more than
         // panSpeed away. The scroller is shifted the opposite way by the same amount. panSpeed must be
         // positive, or the pan never ends.
         if (mapScrollX + panSpeed < targetX)
         {
            panMap(panSpeed, 0);
            if (scroller != null)
            {
               scroller.shift(-panSpeed, 0);
            }
         }
         else
         {
            panXPlus = false;
         }

         if (mapScrollX - panSpeed > targetX)
         {
            panMap(-panSpeed, 0);
            if (scroller != null)
            {
               scroller.shift(panSpeed, 0);
            }
         }
         else
         {
            panXMinus = false;
         }

         if (mapScrollY + panSpeed < targetY)
         {
            panMap(0, panSpeed);
            if (scroller != null)
            {
               scroller.shift(0, -panSpeed);
            }
         }
         else
         {
            panYPlus = false;
         }

         if (mapScrollY - panSpeed > targetY)
         {
            panMap(0, -panSpeed);
            if (scroller != null)
            {
               scroller.shift(0, panSpeed);
            }
         }
         else
         {
            panYMinus = false;
         }

         // The pan ends only when no step was taken on either axis. Clearing scriptWaiting here lets
         // updateNpcs run the AI again.
         if (!panXPlus && !panXMinus && !panYMinus && !panYPlus)
         {
            panning = false;
            scriptWaiting = 0;
         }
      }
   }

   private void repaintCanvas()
   {
      repaint();
      // serviceRepaints waits for the paint to finish, so drawing counts toward the 80 ms frame
      // time.
      serviceRepaints();
   }

   private void updateNpcs()
   {
      // NPC AI pauses during a pan or effect (scriptWaiting 1), queued events, locked input, after
      // worldFrozen, or while InputQueue holds work.
      if (scriptWaiting == 1 || scriptQueue.size() > 0 || inputLocked || worldFrozen || InputQueue.queue.size() > 0)
      {
         return;
      }

      // Index 0 is never updated here.
      for (int i = 1; i < sprites.size(); ++i)
      {
         Fighter fighter;
         Sprite sprite;
         if ((sprite = (Sprite)sprites.elementAt(i)) == null || sprite.spriteType != 0)
         {
            continue;
         }

         fighter = (Fighter)sprite;
         if (fighter.kind != 1)
         {
            continue;
         }

         boolean handledBanner = processBanner(fighter);
         if (handledBanner)
         {
            continue;
         }

         // Fighters in these states finish their current action without new AI decisions.
         switch (fighter.state)
         {
            case 14:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
               continue;
         }

         updateAiState(fighter);
      }
   }

   private boolean processBanner(Fighter fighter)
   {
      boolean handled = false;

      // It returns true while the banner is waiting or running. When the banner ends it returns
      // false, so the AI still runs in the same frame.
      if (fighter.hitState == 1)
      {
         handled = true;
         if (fighter.scriptLines == null)
         {
            fighter.hitState = 0;
            return false;
         }

         if (fighter.stateTimer > 0)
         {
            --fighter.stateTimer;
         }
         else
         {
            if (fighter.scriptPos < 0 || fighter.scriptPos >= fighter.scriptLines.length)
            {
               fighter.hitState = 0;
               return false;
            }

            String line = fighter.scriptLines[fighter.scriptPos];
            runScriptLine(fighter, line);
            ++fighter.scriptPos;

            // Each line needs at least three characters for the prefix read.
            String prefix = line.substring(0, 3);
            int prefixValue = parseInt(prefix);

            boolean runNext = isInDataTable(prefixValue);
            // Lines whose prefix is in validIds run in the same tick as the line before them.
            while (runNext)
            {
               if (fighter.scriptPos < 0 || fighter.scriptPos >= fighter.scriptLines.length)
               {
                  fighter.hitState = 0;
                  fighter.scriptPos = 0;
                  return false;
               }

               String nextLine = fighter.scriptLines[fighter.scriptPos];
               runScriptLine(fighter, nextLine);
               ++fighter.scriptPos;

               prefix = nextLine.substring(0, 3);
               prefixValue = parseInt(prefix);
               runNext = isInDataTable(prefixValue);
            }

            // scriptPos is reset so the banner can be replayed from the start.
            if (fighter.scriptPos >= fighter.scriptLines.length)
            {
               fighter.hitState = 0;
               fighter.scriptPos = 0;
            }
         }
      }

      return handled;
   }

   private void runScriptLine(Fighter fighter, String line)
   {
      try
      {
         if (line == null || line.length() == 0)
         {
            return;
         }
         executeCommand(line, fighter);
      }
      catch (Exception ex) // ignore
      {
         ;
      }
   }

   private void updateAiState(Fighter fighter)
   {
      // A new random pattern and duration are chosen every patternTime ticks. patternTime must
      // be non-zero on the first call.
      if (fighter.patternTick % fighter.patternTime == 0)
      {
         fighter.patternTime = randomRange(5, 40);
         fighter.pattern = randomRange(0, 19);
         fighter.patternTick = 0;
      }
      ++fighter.patternTick;

      // A fighter that is mid-action keeps its previous pattern until it is back in state 0 or 1.
      if (fighter.state == 0 || fighter.state == 1)
      {
         fighter.currentPattern = fighter.pattern;
      }

      if (fighter.posX < actors[0].posX)
      {
         fighter.faceTurn(2);
      }
      else
      {
         fighter.faceTurn(3);
      }

      // Pattern values with no case leave the fighter's movement unchanged this tick. Case 10
      // falls into 11, which only returns.
      switch (fighter.currentPattern)
      {
         case 0:
            aiDispatch(fighter);
            return;

         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            aiDispatch(fighter);
            return;

         case 1:
            patrolState(fighter);
            return;

         case 2:
            moveTowardHero(fighter);
            return;

         case 3:
            moveVertical(fighter);
            return;

         case 4:
            moveDiagonal(fighter);
            return;

         case 5:
            guardState(fighter);
            return;

         case 6:
         case 7:
         case 12:
         case 13:
            attackState(fighter);
            return;

         case 8:
            faceHero(fighter);
            return;

         case 9:
            return;

         case 10:
            chaseState(fighter);
         case 11:
            return;
      }
   }

   private void chaseRange(Fighter fighter)
   {
      // Fighters in state 2 or higher are already acting and are left alone.
      if (fighter.state >= 2)
      {
         return;
      }

      if (rectsOverlap(fighter.posX - 20, fighter.posY - 20, 40, 20,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         if (fighter.rollCast())
         {
            fighter.setFacing(1);
         }
         return;
      }

      chaseTarget(fighter);
   }

   public static String randomDialog()
   {
      return petPhrases[randomRange(0, petPhrases.length)];
   }

   private static void stepTowardHero(Fighter fighter)
   {
      // Only idle or walking fighters are steered. A vertical step is always taken because the two
      // y tests cover every case.
      if (fighter.state != 0 && fighter.state != 1)
      {
         return;
      }

      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(3);
         fighter.faceTurn(2);
      }

      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(0);
      }

      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(2);
         fighter.faceTurn(3);
      }

      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(1);
      }
   }

   private void patrolState(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 50, fighter.posY - 50, 100, 50,
                       actors[0].posX - 25, actors[0].posY - 50, 50, 50))
      {
         fighter.state = 0;
      }
      else
      {
         fighter.state = 1;
         stepTowardHero(fighter);
      }

      if (fighter.posX - actors[0].posX > keepDistance)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
   }

   private void moveTowardHero(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }

      // Pushing on both sides keeps the fighter about keepDistance (80 px) off the hero
      // horizontally. A gap of 100 moves it with code 2, a gap of 30 with code 3, and exactly 80
      // moves nothing.
      if (fighter.posX - actors[0].posX > keepDistance)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if (fighter.posX - actors[0].posX < keepDistance)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
   }

   private void moveVertical(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }

      if(fighter.posX - actors[0].posX > keepDistance)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if(fighter.posX - actors[0].posX < keepDistance)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
   }

   private void moveDiagonal(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }

      // This uses half of keepDistance, so the fighter keeps a 40 px gap.
      if (fighter.posX - actors[0].posX > keepDistance/2)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if (fighter.posX - actors[0].posX < keepDistance/2)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }
   }

   private void guardState(Fighter fighter)
   {
      fighter.state = 1;
      if (rectsOverlap(fighter.posX - 40, fighter.posY - 40, 80, 40,
                       actors[0].posX - 20, actors[0].posY - 40, 40, 40))
      {
         if (rectsOverlap(fighter.posX - 80, fighter.posY - 80, 160, 80,
                          actors[0].posX - 40, actors[0].posY - 80, 80, 80))
         {
            if (fighter.posX < actors[0].posX)
            {
               fighter.stepDir(2);
            }
            if (fighter.posX > actors[0].posX)
            {
               fighter.stepDir(3);
            }
            if (fighter.posX < actors[0].posX)
            {
               fighter.stepDir(2);
            }
            if (fighter.posX > actors[0].posX)
            {
               fighter.stepDir(3);
            }
         }
      }
      else
      {
         // Outside the near box the direction codes are swapped relative to the branch above.
         if (fighter.posX < actors[0].posX)
         {
            fighter.stepDir(3);
         }
         if (fighter.posX > actors[0].posX)
         {
            fighter.stepDir(2);
         }
         if (fighter.posY <= actors[0].posY)
         {
            fighter.stepDir(1);
         }
         if (fighter.posY > actors[0].posY)
         {
            fighter.stepDir(0);
         }
      }

      if (fighter.posX - actors[0].posX > keepDistance)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
   }

   private void attackState(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 50, fighter.posY - 20, 50, 50,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         if ((fighter.state == 0 || fighter.state == 1) && fighter.rollCast())
         {
            fighter.setFacing(6);
         }
      }
      else
      {
         stepTowardHero(fighter);
      }
   }

   private void faceHero(Fighter fighter)
   {
      faceDirection(fighter, actors[0].posX);

      fighter.state = 0;
      // recoil drops by 2 on every tick this pattern is selected.
      fighter.recoil -= 2;
   }

   private void chaseState(Fighter fighter)
   {
      chaseTarget(fighter);
   }

   private void setStateIfChanged(Fighter fighter, int newState)
   {
      // Returning early on an unchanged state keeps the running animation from restarting at frame
      // 0.
      if (fighter.state == newState)
      {
         return;
      }
      faceDirection(fighter, actors[0].posX);
      fighter.frame = 0;
      fighter.state = (byte) newState;
   }

	private void chaseTarget(Fighter f) {
		f.state = 1;
		if (f.posX > this.actors[0].posX) {
			// Inside the attack band of 10 + maxRange, control passes to updateAiState.
			if (f.posX <= this.actors[0].posX + (10 + f.maxRange)) {
				approachTarget(f);
				return;
			}
			// While wanderFlag is set, the side direction chosen here is kept for 15 to 30 ticks.
			if (f.wanderFlag == 0) {
				f.faceTurn(3);
				f.sideDir = randomRange(0, 4);
				f.wanderFlag = 1;
				f.wanderTimer = randomRange(15, 30);
			}
		} else if (f.posX < this.actors[0].posX) {
			if (f.posX >= this.actors[0].posX - (10 + f.maxRange)) {
				approachTarget(f);
				return;
			}
			if (f.wanderFlag == 0) {
				f.faceTurn(2);
				f.sideDir = randomRange(0, 4);
				f.wanderFlag = 1;
				f.wanderTimer = randomRange(15, 30);
			}

		}
		if (f.wanderFlag == 1) {
			f.wanderTimer--;
			if (f.wanderTimer <= 0)
				f.wanderFlag = 0;
		}
		f.moveDir = Fighter.opposite(f.facing);
		if (canActorMove(f, f.moveDir))
			f.stepDir(f.moveDir);
		byte dir = Fighter.opposite(f.sideDir);
		if (canActorMove(f, dir) && f.canMoveTo(dir, f.moveSpeed))
			f.shiftPosition(f.sideDir, f.moveSpeed);
		// If nothing moved since prevX/prevY, the fighter drops back to state 0.
		if (f.prevX == f.posX && f.prevY == f.posY)
			f.state = 0;
	}

	private void approachTarget(Fighter f) {
		faceDirection(f, this.actors[0].posX);
		switch (f.aiPhase) {
		case 0:
			// Picks a slot 10 + maxRange to one side of actors[0]. When actors[0].state >= 7,
			// side 0 forces the left slot; otherwise it is a coin flip.
			f.targetX = this.actors[0].posX + (10 + f.maxRange);
			if (this.actors[0].state >= 7) {
				if (this.actors[0].side == 0)
					f.targetX = this.actors[0].posX - (10 + f.maxRange);
			} else if (randomRange(0, 100) > 50) {
				f.targetX = this.actors[0].posX - (10 + f.maxRange);
			}
			if (f.posX > f.targetX)
				f.moveDir = 2;
			else
				f.moveDir = 3;
			f.distX = Math.abs(f.posX - f.targetX);
			if (Math.abs(f.posY - this.actors[0].posY) > 2) {
				f.targetY = this.actors[0].posY;
				if (f.posY > f.targetY)
					f.sideDir = 0;
				else
					f.sideDir = 1;
				f.distY = Math.abs(f.posY - f.targetY);
			} else {
				// -1 marks the fighter as already within 2 of actors[0]'s row.
				f.sideDir = -1;
			}
			f.aiPhase = 1;
			f.phaseTimer = randomRange(30, 38);
			f.idleLimit = randomRange(5, 25);
			break;
		case 1:
			f.phaseTimer--;
			// Being too close horizontally or off-row by more than 5 burns the timer 7 per tick.
			// Re-planning happens only once the timer runs out while that is still true.
			if (Math.abs(f.posX - this.actors[0].posX) < 8
					|| Math.abs(f.posY - this.actors[0].posY) > 5) {
				f.phaseTimer -= 6;
				f.idleTicks = 0;
			}
			if (f.phaseTimer <= 0
					&& (Math.abs(f.posX - this.actors[0].posX) < 8 || Math
							.abs(f.posY - this.actors[0].posY) > 5)) {
				f.aiPhase = 0;
			}
			if (Math.abs(f.posX - f.targetX) > 5) {
				// Speed is cut to the remaining distance so the step does not overshoot, then
				// restored from baseSpeed.
				if (f.distX < f.moveSpeed)
					f.moveSpeed = (byte) f.distX;
				f.stepDir(f.moveDir);
				f.moveSpeed = f.baseSpeed;
			}
			if (Math.abs(f.posY - f.targetY) > 5) {
				int step = f.moveSpeed;
				if (f.distY < f.moveSpeed)
					step = f.distY;
				if (canActorMove(f, Fighter.opposite(f.sideDir)))
					f.shiftPosition(f.sideDir, step);
			}
			break;
		case 2:
			f.phaseTimer--;
			// While sidestepping, the fighter reverses when the way is not clear.
			if (canActorMove(f, Fighter.opposite(f.sideDir)))
				f.shiftPosition(f.sideDir, f.moveSpeed);
			else
				f.sideDir = Fighter.opposite(f.sideDir);
			if (f.phaseTimer <= 0)
				f.aiPhase = 0;
			break;
		default:

		}
		if (f.prevX == f.posX && f.prevY == f.posY) {
			f.state = 0;
			if (this.actors[0].state >= 7)
				return;
			// A fighter stuck for idleLimit ticks (5 to 25) while approaching switches to a
			// sidestep lasting 10 to 25 ticks. No idle count is kept while actors[0].state >= 7.
			if (f.aiPhase == 1) {
				f.idleTicks++;
				if (f.idleTicks >= f.idleLimit) {
					f.idleTicks = 0;
					f.aiPhase = 2;
					f.phaseTimer = randomRange(10, 25);
					f.sideDir = randomRange(0, 4);
				}
			}
		}
	}

	private static void faceDirection(Fighter f, int targetX) {
		// Kind 0 fighters never turn. Equal x leaves facing unchanged.
		if (f.kind == 0)
			return;
		int px = f.posX;
		if (px > targetX)
			f.faceTurn(3);
		if (px < targetX)
			f.faceTurn(2);
	}

	private void panMap(int dx, int dy) {
		this.mapScrollX += dx;
		this.mapScrollY += dy;
		// Keeps the actor's screen position in step with the map scroll.
		this.actors[0].screenX += dx;
		this.actors[0].screenY += dy;
	}

	private static void clearInputFlags() {
		// keyFire is cleared here but is not checked by hasInput.
		BaseCanvas.keyFire = false;
		BaseCanvas.keyLeft = false;
		BaseCanvas.keyRight = false;
		BaseCanvas.keyDown = false;
		BaseCanvas.keyUp = false;
	}

	static boolean hasInput() {
		if ((BaseCanvas.keyUp) || (BaseCanvas.keyDown) || (BaseCanvas.keyLeft)
				|| (BaseCanvas.keyRight))
			return true;
		return false;
	}

	private void handleInput(Fighter f) {
		if (f.state == 0 || f.state == 1 || f.state == 7 || f.state == 8 || f.state == 16) {
			if (BaseCanvas.keyLeft)
				f.faceTurn(3);
			if (BaseCanvas.keyRight)
				f.faceTurn(2);
		}
		// Movement is only allowed in states 0, 1, 9, 10 and 11. In states 9 and 10, holding left
		// or right suppresses all movement.
		if (f.state >= 2 && f.state != 11 && f.state != 9 && f.state != 10)
			return;
		if (f.state != 9 && f.state != 10 || !BaseCanvas.keyLeft && !BaseCanvas.keyRight) {
			if (BaseCanvas.keyUp) {
				f.faceTurn(1);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyDown) {
				f.faceTurn(0);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyLeft) {
				f.faceTurn(3);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyRight) {
				f.faceTurn(2);
				moveActor(f, f.facing, true);
			}
			// Keys are applied in the order up, down, left, right, so facing ends on the last one
			// held. The sideways probe then uses that final facing.
			if (BaseCanvas.keyUp || BaseCanvas.keyDown || BaseCanvas.keyLeft || BaseCanvas.keyRight) {
				int dir = findPathDirection(f);
				if (dir != -1)
					moveActor(f, dir, true);
			}
		}
	}

	// When blocked, picks a sideways direction that slides the fighter around the obstacle.
	private static int findPathDirection(Fighter f) {
		int result = -1;
		// When the facing direction passes canActorMove, moveActor has already taken the direct
		// step, so no sideways step is offered.
		if (canActorMove(f, f.facing))
			return -1;
		int tileX = f.posX / tileW;
		int tileY = f.posY / tileH;
		// Tile coordinates are clamped to mapCols columns and mapRows rows so lookups at the
		// far edge stay on the map.
		if (tileX >= mapCols)
			tileX = mapCols - 1;
		if (tileY >= mapRows)
			tileY = mapRows - 1;
		boolean firstOpen = false;
		boolean secondOpen = false;
		switch (f.turnDir()) {
		case 0:
			if (getSceneTile(tileX + 1, tileY - 1, 0) > 0
					&& getSceneTile(tileX + 1, tileY, 0) > 0) {
				firstOpen = true;
				result = 2;
			}
			if (getSceneTile(tileX - 1, tileY - 1, 0) > 0
					&& getSceneTile(tileX - 1, tileY, 0) > 0) {
				secondOpen = true;
				result = 3;
			}
			// If both sides are open, the fighter's position inside its tile picks a side. With
			// tileW 16 and posX % 16 = 7, result is 2.
			if (firstOpen && secondOpen) {
				if (f.posX % tileW < tileW / 2)
					result = 2;
				else
					result = 3;
			}
			break;
		case 1:
			if (getSceneTile(tileX + 1, tileY + 1, 0) > 0
					&& getSceneTile(tileX + 1, tileY, 0) > 0) {
				firstOpen = true;
				result = 2;
			}
			if (getSceneTile(tileX - 1, tileY + 1, 0) > 0
					&& getSceneTile(tileX - 1, tileY, 0) > 0) {
				secondOpen = true;
				result = 3;
			}
			if (firstOpen && secondOpen) {
				if (f.posX % tileW < tileW / 2)
					result = 2;
				else
					result = 3;
			}
			break;
		case 2:
			if (getSceneTile(tileX - 1, tileY + 1, 0) > 0
					&& getSceneTile(tileX, tileY + 1, 0) > 0) {
				firstOpen = true;
				result = 0;
			}
			if (getSceneTile(tileX - 1, tileY - 1, 0) > 0
					&& getSceneTile(tileX, tileY - 1, 0) > 0) {
				secondOpen = true;
				result = 1;
			}
			if (firstOpen && secondOpen) {
				if (f.posY % tileH <= tileH / 2)
					result = 1;
				else
					result = 0;
			}
			break;
		case 3:
			if (getSceneTile(tileX + 1, tileY + 1, 0) > 0
					&& getSceneTile(tileX, tileY + 1, 0) > 0) {
				firstOpen = true;
				result = 0;
			}
			if (getSceneTile(tileX + 1, tileY - 1, 0) > 0
					&& getSceneTile(tileX, tileY - 1, 0) > 0) {
				secondOpen = true;
				result = 1;
			}
			if (firstOpen && secondOpen) {
				if (f.posY % tileH <= tileH / 2)
					result = 1;
				else
					result = 0;
			}
			break;
		}
		return result;
	}

	private boolean isInRegion(Fighter f, int region) {
		int divisor = 3;
		if (this.firstRun)
			divisor = 2;
		// With screenWidth 176, firstRun gives zoneWidth = 88 and the right zone starts past x = 88.
		// Otherwise zoneWidth = 58 and it starts past x = 118.
		int zoneWidth = BaseCanvas.screenWidth / divisor;
		switch (region) {
		case 0:
			if (f.screenY > (BaseCanvas.screenHeight / 3) * 2)
				return true;
			return false;
		case 1:
			if (f.screenY < BaseCanvas.screenHeight / 2)
				return true;
			return false;
		case 2:
			if (f.screenX > BaseCanvas.screenWidth - zoneWidth)
				return true;
			return false;
		case 3:
			if (f.screenX < zoneWidth)
				return true;
			return false;
		default:
			break;
		}
		return false;
	}

	public final void moveActor(Fighter actor, int dir,
			boolean checkTerrain) {
		if (!actor.canStrike())
			return;
		if (checkTerrain && !canActorMove(actor, dir))
			return;
		// The map scrolls only while it still has room in that direction and the actor is inside
		// that direction's edge zone. Otherwise the actor moves on screen.
		if (isBeyondEdge(dir, actor.getMoveStep()))
			if (isInRegion(actor, dir))
				stepActor(actor, dir);
			else
				actor.clampMove(dir);
		else
			actor.clampMove(dir);
	}

	// Moves the actor and scrolls the map the opposite way so the view follows it.
	private void stepActor(Fighter actor, int dir) {
		int step = actor.getMoveStep();
		switch (dir) {
		case 0:
			this.mapScrollY -= step;
			actor.posY += step;
			if (this.scroller != null) {
				this.scroller.shift(0, step);
				return;
			}
			break;
		case 1:
			this.mapScrollY += step;
			actor.posY -= step;
			if (this.scroller != null)
				this.scroller.shift(0, -step);
			break;
		case 2:
			this.mapScrollX -= step;
			actor.posX += step;
			if (this.scroller != null) {
				this.scroller.shift(step, 0);
				return;
			}
			break;
		case 3:
			this.mapScrollX += step;
			actor.posX -= step;
			if (this.scroller != null) {
				this.scroller.shift(-step, 0);
				return;
			}
			break;
		default:
			break;
		}
	}

	private static boolean isBeyondEdge(int dir, int margin) {
		switch (dir) {
		case 0:
			if (mapScrollY > BaseCanvas.screenHeight - mapRows * tileH + margin)
				return true;
			return false;
		case 1:
			if (mapScrollY + margin <= 0)
				return true;
			return false;
		case 2:
			if (mapScrollX > BaseCanvas.screenWidth - mapCols * tileW + margin)
				return true;
			return false;
		case 3:
			if (mapScrollX + margin <= 0)
				return true;
			return false;
		}
		// Unknown directions count as scrollable.
		return true;
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int fillColor) {
		if (text == null)
			return;
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(fillColor);
		// The outline copies use anchor 0 and the fill uses 20 (TOP|LEFT). MIDP treats 0 as
		// TOP|LEFT, so all five copies line up.
		g.drawString(text, x, y, 20);
	}

	private void updateEvents(int frame) {
		DialogLine line;
		// messages must not be empty. The removed line still gets its tick this frame.
		// Emptying the queue resets scriptWaiting and runs pending scripts.
		if ((line = (DialogLine) this.messages.elementAt(0)).isFinished()) {
			this.messages.removeElementAt(0);
			if (this.messages.size() <= 0) {
				scriptWaiting = 0;
				runEventQueue();
			}
		}
		line.tick();
	}

	public static String replaceCharWith(String src, char target,
			String replacement) {
		// Example: replacing '{' with "" in "a{b}" gives "ab}". An empty source gives "".
		Vector parts = new Vector();
		int start = 0;
		int last = 0;
		for (int i = 0; i < src.length(); i++)
			if (src.charAt(i) == target) {
				String seg = src.substring(start, i);
				parts.addElement(seg + replacement);
				last = start = i + 1;
			}
		parts.addElement(src.substring(last, src.length()));
		String out = new String();
		for (int i = 0; i < parts.size(); i++)
			out = out + (String) parts.elementAt(i);
		parts.removeAllElements();
		return out;
	}

	// Draws text with {n...} colour markup, wrapping at maxW; returns the last line index.
	private static int drawRichText(Graphics g, String text, int ox, int oy,
			int maxW) {
		if (maxW <= 0)
			maxW = 176 - BaseCanvas.charWidth * 2;
		Vector markers = new Vector();
		if (text == null)
			return 0;
		// The parsed characters and colours are cached until a different string arrives. charCodes
		// stays sized to the marked-up text, which is never shorter than the stripped text.
		if (!richText.equals(text)) {
			richText = text;
			richChars = text.toCharArray();
			richColors = new int[richChars.length];
			for (int i = 0; i < richColors.length; i++)
				richColors[i] = -1;
			for (int i = 0; i < richChars.length; i++) {
				if ((richChars[i] == markupChars[0])
						|| (richChars[i] == markupChars[1])) {
					int color = -1;
					if (richChars[i] == markupChars[0]) {
						int index;
						if (((index = richChars[i + 1] - '0') >= 0)
								&& (index <= 9)) {
							color = index;
							// The digit is overwritten with '#' so the brace-removal pass deletes
							// it too. Any literal '#' in the text is also removed.
							richChars[i + 1] = markupChars[2];
						}
					}
					markers.addElement(new int[] { i, color });
				}
			}
			int hashCount = 0;
			// Markers are read as open/close pairs, so every '{' needs a matching '}', and a '{'
			// is never the last character.
			for (int i = 0; i < markers.size(); i += 2) {
				int[] first = (int[]) markers.elementAt(i);
				int[] second = (int[]) markers.elementAt(i + 1);
				int off = 0;
				if ((first[1] >= 0) && (first[1] <= 9)) {
					off = 1;
					hashCount++;
				}
				// Worked example: in "a{1bc}d" the '{' is at 1, its digit at 2 and '}' at 5, so
				// start = 1 - 0 - 1 + 1 = 1 and end = 1 + 5 - 1 - 1 - 1 = 3. That colours 'b' and
				// 'c' at indexes 1 and 2 of the stripped text "abcd". Subtracting i drops the
				// braces of earlier pairs, and hashCount drops their digits.
				int startIndex = first[0] - i - hashCount + off;
				int endIndex = startIndex + second[0] - first[0] - 1 - off;
				for (int k = startIndex; k < endIndex; k++) {
					if (first[1] >= 0)
						richColors[k] = textColors[first[1]];
					else {
						richColors[k] = textColors[0];
					}
				}
			}
			String stripped = new String(richChars);
			for (int i = 0; i < markupChars.length; i++)
				stripped = replaceCharWith(stripped, markupChars[i], "");
			richChars = stripped.toCharArray();
		}
		int x = 0;
		int y = 0;
		for (int i = 0; i < richChars.length; i++) {
			// Wrapping is checked before drawing, so a character can start just past maxW. '\n',
			// '\t' and '\\' each start a new line.
			if ((x > maxW) || (richChars[i] == '\n')
					|| (richChars[i] == '\t') || (richChars[i] == '\\')) {
				x = 0;
				y++;
			}
			// -1 means no markup covered this character, so the default colour is used.
			if (richColors[i] != -1) {
				g.setColor(richColors[i]);
				g.drawChar(richChars[i], ox + x, oy + y * BaseCanvas.lineHeight, 0);
			} else {
				g.setColor(4388624);
				g.drawChar(richChars[i], ox + x, oy + y * BaseCanvas.lineHeight, 0);
			}
			x += BaseCanvas.font.charWidth(richChars[i]);
		}
		return y;
	}

	private static String stripColorCodes(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == markupChars[0] || chars[i] == markupChars[1]) {
				if (chars[i] == markupChars[0]) {
					int index;
					if (((index = chars[i + 1] - '0') >= 0)
							&& (index < textColors.length)) {
						chars[i + 1] = markupChars[2];
					}
				}
			}
		}
		return new String(chars);
	}

	public static String[] splitRichLines(String text, int maxWidth) {
		// Markup is stripped first so line widths are measured without braces.
		return splitLines(stripMarkup(text), maxWidth);
	}

	/**
	 * Example: "a{1bc}d" becomes "abcd".
	 */
	public static String stripMarkup(String text) {
		String result = stripColorCodes(text);
		for (int i = 0; i < markupChars.length; i++)
			result = replaceCharWith(result, markupChars[i], "");
		return result;
	}

	public static int[] parseColorRuns(String text) {
		Vector markers = new Vector();
		char[] chars;
		int[] colors = new int[(chars = text.toCharArray()).length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = -1;
		int pipeCount = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '|')
				pipeCount++;
			if (chars[i] == markupChars[0] || chars[i] == markupChars[1]) {
				int color = -1;
				if (chars[i] == markupChars[0]) {
					int index;
					if (((index = chars[i + 1] - '0') >= 0)
							&& (index < textColors.length)) {
						color = index;
						chars[i + 1] = markupChars[2];
					}
				}
				markers.addElement(new int[] { i - pipeCount, color });
			}
		}
		// An odd marker count applies no runs, and every entry stays -1.
		if (markers.size() % 2 == 0) {
			int digitCount = 0;
			for (int i = 0; i < markers.size(); i += 2) {
				int[] first = (int[]) markers.elementAt(i);
				int[] second = (int[]) markers.elementAt(i + 1);
				int off = 0;
				if ((first[1] >= 0) && (first[1] < textColors.length)) {
					off = 1;
					digitCount++;
				}
				// Same index mapping as drawRichText. The indexes here have already had each '|'
				// subtracted, so colours line up with the text after '|' is removed.
				int startIndex = first[0] - i - digitCount + off;
				int endIndex = startIndex + second[0] - first[0] - 1 - off;
				for (int k = startIndex; k < endIndex; k++) {
					if (first[1] >= 0) {
						if (first[1] >= textColors.length)
							first[1] = 0;
						colors[k] = textColors[first[1]];
					} else {
						colors[k] = textColors[0];
					}
				}
			}
		}
		return colors;
	}

	private void drawProgressBar(Graphics g, int current, int total,
			String label) {
		// Guards the division below. The clamp keeps the percentage at most 100.
		if (total <= 0)
			return;
		int barWidth = BaseCanvas.screenWidth - 20;
		int filled;
		if ((filled = current * barWidth / total) > barWidth)
			filled = barWidth;
		if (this.dialogLines != null) {
			g.setColor(16777215);
			for (int i = 0; i < this.dialogLines.length; i++)
				g.drawString(this.dialogLines[i],
						(BaseCanvas.screenWidth - measureText(this.dialogLines[i])) / 2,
						BaseCanvas.screenHeight / 2 + BaseCanvas.fontHeight * i, 0);
		}
		if (label != null) {
			// With screenWidth 176, barWidth = 156. current 30 of total 60 gives filled = 78 and
			// percent = 50. No digit follows '{', so the text uses textColors[0].
			int percent = filled * 100 / barWidth;
			String text = label + "{ " + percent + "%}";
			drawRichText(g, text, BaseCanvas.screenWidth - measureText(text),
					BaseCanvas.screenHeight - BaseCanvas.lineHeight, BaseCanvas.screenWidth);
		}
	}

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
        // Twenty short arcs, 18 degrees apart, cover the full circle; frameCounter % 10 * 18 turns the
        // whole set by 18 degrees per tick.
        for (int i = 0; i < 20; i++) {
            g.setColor(c1);
            g.fillArc(x - xr + xr / 2, y - yr + yr / 2, xr * 2, yr * 2, (frameCounter % 10 * 18 + i * 18), 1 + (i % 3));
        }
    }

    /** 滚屏 */
    private void updateSlide() {
        if (!sliding) return;
        if (isSlideBlocked(slideDir, actors[0])) {
            sliding = false;
            return;
        }
        if (canScrollBy(slideDir, slideStep)) {
            // 更新滚屏坐标
            mapScrollX += slideStep;
            if (scroller != null) {
                scroller.shift(-slideStep, 0);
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
            case 2: return (mapScrollX + delta) > screenWidth - (mapCols * tileW);
            // 右移
            case 3: return (mapScrollX + delta) <= 0;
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
        if (tileW <= 0) return 0;
        // mapScrollX is kept at or below zero, so its magnitude gives the first visible column. For
        // example, -70 with 16 px tiles gives column 4.
        return Math.abs(mapScrollX) / tileW;
    }

    private static int getStartRow() {
        if (tileH <= 0) return 0;
        return Math.abs(mapScrollY) / tileH;
    }

    private static int getVisibleColumns() {
        // One extra column covers a partly visible tile, unless the scene's right edge lands
        // exactly on the screen edge.
        if (mapRows * tileW + mapScrollX == screenWidth) return viewCols;
        return viewCols + 1;
    }

    private static void setFlag(int index, int value) {
        // Each int holds only 30 flags, so bits 30 and 31 (including the sign bit) are never used.
        // Index 65 maps to word 2, bit 5.
        if (index < 0 || index >= flagWords.length * 30)
            return;
        int bit = index % 30;
        int word = index / 30;
        if (value == 0) {
            // XOR toggles the bit, so it is applied only when the bit is set, which makes it a
            // clear.
            if (getFlag(index) != 0)
                flagWords[word] = flagWords[word] ^ 1 << bit;
        } else {
            flagWords[word] = flagWords[word] | 1 << bit;
        }
    }

    private static int getFlag(int index) {
        if (index < 0 || index >= flagWords.length * 30)
            return -1;
        int bit = index % 30;
        int word = index / 30;
        // Returns the masked bit (1 << bit), not 1, so callers must test for non-zero. -1 means
        // the index is out of range.
        return flagWords[word] & 1 << bit;
    }

    public static int countEntitiesOfKind(int kind) {
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite != null && sprite.spriteType == 0) {
                Fighter fighter = (Fighter) sprite;
                if (fighter.kind == kind)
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
        if (mapCols * tileH + mapScrollY == screenHeight) return viewRows + 1;
        return viewRows + 1;
    }

    /**
     * 绘制地图块
     */
    private void drawMapTiles(Graphics g) {
        if (worldTileset == null || tileLayers == null) {
            return;
        }
        if (!panelOpen) {
            return;
        }
        if (statusTabMenu != null)
            return;
        // The panel is anchored to the top-right corner with a 2 px margin.
        int panelLeft = (screenWidth - worldCols * worldTileW - 2);
        int panelTop = 0;
        drawPanel(g, panelLeft - 2, panelTop, worldCols * worldTileW + 4,
                worldRows * worldTileH + 4);
        measureText(mapTitle);
        for (int _y = 0; _y < worldRows; _y++) {
            for (int _x = 0; _x < worldCols; _x++) {
                // 获取地形且绘制
                int tileIndex = getMapTile(_x, _y, 0);
                // Tile bytes are 1-based and their sign is ignored. A stored 0 becomes -1 and is
                // skipped as empty. For example, -5 gives sheet tile 4; with a 64 px sheet and 16
                // px cells that is column 0, row 1.
                tileIndex = Math.abs(tileIndex);
                tileIndex--;
                int imgX = tileIndex % (worldTileset.getWidth() / worldTileW);
                int imgY = tileIndex / (worldTileset.getWidth() / worldTileW);
                if (tileIndex >= 0) {
                    byte transform = getMapTile(_x, _y, 1);
                    drawRegionRaw(g, worldTileset, imgX * worldTileW, imgY * worldTileH,
                            worldTileW, worldTileH, _x
                                    * worldTileW + panelLeft, _y * worldTileH + 2,
                            transform);
                    if (tileIndex % 3 == 0) {
                        drawRegionRaw(g, worldTileset, imgX * worldTileW, imgY
                                * worldTileH, worldTileW, worldTileH, _x
                                * worldTileW + panelLeft, _y * worldTileH + 2, transform);
                    }
                }
            }
        }
        for (int i = 0; i < eventRecords.size(); i++) {
            String[] textNpc = (String[]) eventRecords.elementAt(i);
            if (textNpc == null)
                continue;

            int pos = parseInt(textNpc[0]);
            int id = parseInt(textNpc[1]);
            int type = parseInt(textNpc[2]);
            // pos is a row-major cell index. With 10 columns, pos 23 is x 3, y 2.
            int x = pos % worldCols;
            int y = pos / worldCols;
            if (type == 2) {
                if (bossMarker != null)
                    g.drawImage(bossMarker, x * worldTileW + panelLeft + 2, y
                            * worldTileH + 2 + 3, 0);
            }
            if (mapNumber == id && npcMarker != null) {
                // The marker is hidden on every fifth tick, so it blinks.
                if (frameCounter % 5 != 0)
                    g.drawImage(npcMarker, x * worldTileW + panelLeft + 1, y
                            * worldTileH + 2, 0);
            }
        }
    }

    /**
     * 绘制场景地图块
     */
    private void drawSceneTiles(Graphics g) {
        // This is cleared every frame before the triggers are checked, so it reports only contacts
        // made this frame.
        eventFired = false;
        if (overlayImage == null)
            return;
        if (objectLayers == null)
            return;
        int startX = getStartColumn();
        int startY = getStartRow();
        int endX = getVisibleColumns();
        int endY = getVisibleRows();
        if (scroller != null) {
            int shakeOffset = 0;
            if (shakingScreen) {
                if (shakeTick % 2 == 0) {
                    shakeOffset = shakeOffset + shakeAmount;
                } else {
                    shakeOffset = shakeOffset - shakeAmount;
                }
            }
            // With a scroller, drawing is delegated to it and its view and camera values are
            // copied back. Otherwise tiles are drawn by hand below.
            scroller.draw(g, 0, -shakeOffset);
            viewX = scroller.viewX;
            viewY = scroller.viewY;
            cameraX = scroller.cameraX;
            cameraY = scroller.cameraY;
        } else {
            // The counts become exclusive end bounds for the loops.
            endX += startX;
            endY += startY;
            for (int _y = startY; _y < endY; _y++) {
                for (int _x = startX; _x < endX; _x++) {
                    // 获取地形且绘制
                    int tileIndex = getSceneTile(_x, _y, 0);
                    tileIndex = Math.abs(tileIndex);
                    tileIndex--;
                    if (overlayImage == null)
                        return;
                    int imgX = tileIndex % (overlayImage.getWidth() / tileW);
                    int imgY = tileIndex / (overlayImage.getWidth() / tileW);
                    if (tileIndex >= 0) {
                        byte transform = getSceneTile(_x, _y, 1);
                        drawRegionRaw(g, overlayImage, imgX * tileW, imgY
                                * tileH, tileW, tileH, _x
                                * tileW + mapScrollX, _y * tileH
                                + mapScrollY, transform);
                    }
                }
            }
        }
        checkEventTriggers();
    }

    private void checkEventTriggers() {
        int matched = 0;
        int doneCount = 0;
        for (int i = 0; i < eventRecords.size(); i++) {
            String npc[] = (String[]) eventRecords.elementAt(i);
            if (npc == null)
                continue;
            int npcID = parseInt(npc[1]);
            // eventStates runs parallel to eventRecords, so it must have at least eventRecords.size() entries.
            if (eventStates[i].equals("1"))
                doneCount++;
            // A "3" entry loads clearScript only once, guarded by clearScriptRun, or opens the menu panel
            // when there is no file. Either way, the scan ends here.
            if (eventStates[i].equals("3")) {
                if (clearScript != null) {
                    if (!clearScriptRun) {
                        loadScript(clearScript);
                        clearScriptRun = true;
                    }
                } else {
                    victory = true;
                }
                return;
            }
            // This can only hold on the last entry, once every entry has been "1".
            if (doneCount != 0 && doneCount == eventRecords.size()) {
                victory = true;
                return;
            }
            if (mapNumber == npcID && (eventStates[i].equals("1") || (countEntitiesOfKind(1) <= 0 && hasPendingScript()))) {
                matched = 1;
                break;
            }
        }

        if (matched != 0 || !hasPendingScript()) {
            for (int i = 0; i < mapEvents.size(); i++) {
                String event[] = (String[]) mapEvents.elementAt(i);
                int eventCell = parseInt(event[0]);
                // eventCell is a row-major cell index with mapCols cells per row.
                int eventX = eventCell % mapCols * tileH + mapScrollX;
                int eventY = eventCell / mapCols * tileW + mapScrollY;
                int actorX = actors[activeActor].getCenterX();
                int actorY = actors[activeActor].getCenterY();
                // The trigger box is inset by 3 px at the sides and 6 px at top and bottom, and is
                // tested against a 14x8 box around the actor's centre. switches[i] latches so that
                // the event fires once per entry.
                if (!switches[i] && rectsOverlap(eventX + 3, eventY + 6, tileW - 6, tileH - 12, actorX - 7, actorY - 4,
                        14, 8)) {
                    switches[i] = true;
                    if (scriptQueue != null && scriptQueue.size() == 0) {
                        eventFired = true;
                        // A script starts only when no events are queued, gameState is 2 and the
                        // actor is in state 0, 1 or 7.
                        if (gameState == 2
                                && (
                                        actors[0].state == 0 || actors[0].state == 1 || actors[0].state == 7)) {
                            markerShown = false;
                            loadScript("/" + event[1] + ".ms");
                            return;
                        }
                    }
                }
                // The release test uses the wider, un-inset box, so an actor standing on the edge
                // of the inset box does not retrigger the event every frame.
                if (switches[i] && !rectsOverlap(eventX, eventY + 6, tileW, tileH - 12, actorX - 7, actorY - 4, 14, 8))
                    switches[i] = false;
            }
        }
    }

    private static boolean hasPendingScript() {
        if (townReturnScript != null)
            return true;
        else
            return false;
    }

    private void drawResultPanel(Graphics g) {
        if (!victory) {
            victoryTimer = 0;
            return;
        }
        if (gameMenuSprite == null) {
            gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act",
                    1);
            gameMenuSprite.frameDelay = 100;
            popupX = screenWidth;
            popupY = screenHeight;
            popupY = screenHeight / 2;
            popupSpeed = screenWidth / 4;
        }
        if (bannerImage == null)
            this.bannerImage = loadImage("/sr.png");
        victoryTimer++;
        if (gameMenuSprite == null)
            return;
        // The panel slides in from the right while its speed halves each frame. For width 240 the
        // speeds are 60, 30, 15, 7, 3, 1 and 0, so it settles at x 124.
        popupX -= popupSpeed;
        if (popupSpeed > 0)
            popupSpeed /= 2;
        if (popupX < screenWidth / 2) {
            popupX = screenWidth / 2;
            popupY = screenHeight / 2;
            popupSpeed = 0;
        }
        Hitbox strRect = gameMenuSprite.getRect(34);
        Hitbox agiRect = gameMenuSprite.getRect(36);
        Hitbox intRect = gameMenuSprite.getRect(38);
        Hitbox bannerRect = gameMenuSprite.getRect(35);
        Hitbox goldRowRect = gameMenuSprite.getRect(37);
        Hitbox goldColRect = gameMenuSprite.getRect(42);
        gameMenuSprite.setFrame(0);
        gameMenuSprite.drawAt(g, popupX, popupY);
        // Each shown value counts up by one per frame until it reaches its target.
        statusStr++;
        if (statusStr > maxStr)
            statusStr = maxStr;
        drawDigitString(g, numImage1, "" + statusStr,
                popupX + strRect.x + strRect.width + 10, popupY + strRect.y, 10, 0);
        statusAgi++;
        if (statusAgi > battleState)
            statusAgi = battleState;
        drawDigitString(g, numImage1, "" + statusAgi,
                popupX + agiRect.x + agiRect.width + 10, popupY + agiRect.y, 10, 0);
        statusInt++;
        if (statusInt > frameLimit)
            statusInt = frameLimit;
        drawDigitString(g, numImage1, "" + statusInt,
                popupX + intRect.x + intRect.width + 10, popupY + intRect.y, 10, 0);
        if (bannerImage != null)
            g.drawImage(bannerImage, popupX + bannerRect.x + bannerRect.width, popupY + bannerRect.y - 5,
                    0);
        shownBonusExp++;
        if (shownBonusExp > bonusExp)
            shownBonusExp = bonusExp;
        String goldText = "" + shownBonusExp;
        // The number is right-aligned, with 25 px per digit.
        drawDigitString(g, numImage2, goldText, popupX + goldColRect.x + 60 - goldText.length() * 25,
                popupY + goldRowRect.y + goldRowRect.height - 20,
                25, 0);
        // After 30 frames, a press first jumps the counters to their final values. Only a press
        // with all counters already complete closes the panel and applies the gold.
        if (keyFire && victoryTimer > 30) {
            victoryTimer = 50;
            if (statusStr != maxStr || statusAgi != battleState
                    || statusInt != frameLimit
                    || shownBonusExp != bonusExp) {
                statusStr = maxStr;
                statusAgi = battleState;
                statusInt = frameLimit;
                shownBonusExp = bonusExp;
                return;
            }
            victory = false;
            actors[0].dead = false;
            actors[0].exp += bonusExp;
            bannerImage = null;
            statusStr = 0;
            statusAgi = 0;
            statusInt = 0;
            shownBonusExp = 0;
            bonusExp = 0;
            // A dead actor comes back with 1 hp and 1 mp.
            if (actors[0].hp <= 0) {
                levelIndex = 0;
                actors[0].hp = 1;
                actors[0].mp = 1;
                actors[0].state = 0;
            }
            loadMap("/word1.map", "/lit.png");
            if (townReturnScript == null)
                loadScript("/2.ms");
            else
                loadScript(townReturnScript);
            // townReturnScript is cleared after use, so hasPendingScript turns false.
            townReturnScript = null;
            levelScript = null;
            return;
        }
    }

    /**
     * 获取场景地形
     */
    private static byte getSceneTile(int _x, int _y, int type) {
        // Any out-of-range cell reads as 0, which the drawing code treats as empty.
        if (objectLayers == null || _y < 0 || _y >= objectLayers.length || _x < 0
                || _x >= objectLayers[0].length)
            return 0;
        switch (type) {
            // 地形
            case 0:
                return objectLayers[_y][_x];
            case 1:
                return eventLayers[_y][_x];
        }
        return 0;
    }

    /**
     * 获取地形
     */
    private static byte getMapTile(int _x, int _y, int type) {
        // tileLayers must be non-null here; drawMapTiles checks it before calling. Both tables are
        // assumed rectangular and the same size.
        if (_y < 0 || _y >= tileLayers.length || _x < 0
                || _x >= tileLayers[0].length)
            return 0;
        switch (type) {
            // 地形
            case 0:
                return tileLayers[_y][_x];
            case 1:
                return collisionLayers[_y][_x];
        }
        return 0;
    }

    private static byte readScriptByte() {
        byte b = sceneData[sceneReadPos];
        sceneReadPos += 1;
        return b;
    }

    private static short readScriptShort() {
        byte hi = sceneData[sceneReadPos];
        byte lo = sceneData[sceneReadPos + 1];
        // The value is big-endian. 0x01 0x2C gives 300, and 0xFF 0xFE gives -2 after the cast.
        int ret = (hi & 0xFF) << 8 | lo & 0xFF;
        sceneReadPos += 2;
        return (short) ret;
    }

    private static String readScriptString() {
        String str = null;
        // The string has a 2-byte unsigned length followed by that many UTF-8 bytes. The cursor
        // moves past it even if decoding fails and null is returned.
        int len = (sceneData[sceneReadPos] & 0xFF) << 8 | sceneData[sceneReadPos + 1] & 0xFF;
        sceneReadPos += 2;
        int pos = sceneReadPos;
        sceneReadPos += len;
        try {
            str = new String(sceneData, pos, len, "UTF-8");
        } catch (Exception exception) {
        }
        return str;
    }

    private byte readMapByte() {
        byte b = mapData[worldReadPos];
        worldReadPos += 1;
        return b;
    }

    private short readMapShort() {
        byte hi = mapData[worldReadPos];
        byte lo = mapData[worldReadPos + 1];
        int ret = (hi & 0xFF) << 8 | lo & 0xFF;
        worldReadPos += 2;
        return (short) ret;
    }

    private String readMapString() {
        String str = null;
        // This uses the same layout as readScriptString, over mapData and worldReadPos.
        int len = (mapData[worldReadPos] & 0xFF) << 8 | mapData[worldReadPos + 1] & 0xFF;
        worldReadPos += 2;
        int pos = worldReadPos;
        worldReadPos += len;
        try {
            str = new String(mapData, pos, len, "UTF-8");
        } catch (Exception exception) {
        }
        return str;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
                                       int y2, int w2, int h2) {
        // Rectangles are (x, y, width, height). Edges that only touch do not count as overlapping.
        return !(y2 + h2 <= y1 || y2 >= y1 + h1 || x2 + w2 <= x1 || x2 >= x1
                + w1);
    }

    public static HitResult getOverlapRegion(int x1, int y1, int w1, int h1, int x2,
                                             int y2, int w2, int h2) {
        // Unlike rectsOverlap, touching edges count here. Null means there is no overlap.
        if (h2 + y2 < y1 || y2 > y1 + h1 || w2 + x2 < x1 || x2 > x1 + w1)
            return null;
        else
            return overlapCenter(
                    x1, y1, w1, h1, x2, y2, w2, h2);
    }

    private void loadMap(String mapFile, String tilesetPath) {
        worldReadPos = 0;
        if (eventStates != null) {
            for (int k = 0; k < eventStates.length; k++)
                eventStates[k] = null;
            // eventStates is dropped here, so the check below always rebuilds it with every entry
            // set to "0".
            eventStates = null;
        }
        clearData();
        worldTileset = null;
        bossMarker = null;
        npcMarker = null;
        mapFile = "/map" + mapFile;
        worldTileset = loadMapImage(tilesetPath);
        bossMarker = loadImage("/ltbos.png");
        npcMarker = loadImage("/ltnpc.png");
        try {
            mapData = readResource(mapFile);
            if (mapData != null) {
                // The layout is: two shorts and a string, all skipped; rows; columns; cell width
                // and height as signed bytes (so at most 127); layer 0 then layer 1 as rows x
                // columns bytes; the entry count; then for each entry a short cell index and an id
                // string.
                readMapShort();
                readMapShort();
                readMapString();
                worldRows = readMapShort(); // y
                worldCols = readMapShort(); // x
                worldTileW = readMapByte();
                worldTileH = readMapByte();
                tileLayers = new byte[worldRows][worldCols];
                collisionLayers = new byte[worldRows][worldCols];
                for (int i = 0; i < worldRows; i++) {
                    for (int j = 0; j < worldCols; j++)
                        tileLayers[i][j] = readMapByte();

                }
                for (int i = 0; i < worldRows; i++) {
                    for (int j = 0; j < worldCols; j++)
                        collisionLayers[i][j] = readMapByte();

                }
                short npcCount = readMapShort();
                if (eventStates == null) {
                    eventStates = new String[npcCount];
                    for (int i = 0; i < eventStates.length; i++)
                        eventStates[i] = "0";

                }
                for (int i = 0; i < npcCount; i++) {
                    int cell = readMapShort();
                    String idText = readMapString();
                    String npc[] = {"" + cell, "" + idText, eventStates[i]};
                    eventRecords.addElement(npc);
                }

                for (int i = 0; i < eventRecords.size(); i++)
                    if (eventStates[i].equals("0")) {
                        String npc[] = (String[]) eventRecords.elementAt(i);
                        int npcID = parseInt(npc[1]);
                        // Ids below -1 mark type "2" entries. The id is stored as its absolute
                        // value.
                        if (npcID < -1) {
                            npcID = absValue(npcID);
                            eventStates[i] = "2";
                            String bossNpc[] = {npc[0], npcID + "",
                                    eventStates[i]};
                            eventRecords.setElementAt(bossNpc, i);
                        }
                    }

                // The raw buffer is released once parsed. After an exception, whatever was already
                // read stays in place.
                mapData = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

// Load map data and tileset 加载地图
private void loadMapData(String mapKey, String tilesetPath){
   // The id is the text between the first character and the first dot, e.g. "/12.map" gives 12 and
   // the file path "/map/12.map".
   mapNumber  = parseInt(mapKey.substring(1, mapKey.indexOf(".")));
   String mapFilePath = new StringBuffer().append("/map").append(mapKey).toString(); // 路径- 地 图地址
    overlayImage = null;
     objectLayers = null;
    sceneReadPos = 0;
    mapEvents.removeAllElements();
    objectLayers = null;eventLayers = null;
   overlayImage = loadMapImage(tilesetPath); // map tileset 地图贴图
    // -------------------- Load map data file (.map) --------------------
           try{
            sceneData = readResource(mapFilePath); // map binary data 数据
            if(sceneData != null){
            // header fields
            readScriptShort();
            readScriptShort();
            readScriptString();
             mapRows = readScriptShort();
             mapCols = readScriptShort();
           tileW = readScriptByte(); 
           tileH = readScriptByte();
          // One extra column covers a tile cut by the screen edge: a 176-px screen with 16-px
          // tiles gives 176 / 16 + 1 = 12. The cast to byte limits these counts to 127.
          viewCols = (byte)(screenWidth / tileW + 1);
          viewRows = (byte)(screenHeight / tileH + 1);
        
            // two tile layers
            objectLayers = new byte[mapRows][mapCols];
            eventLayers = new byte[mapRows][mapCols];

            // Both layers are stored row by row, bossLevel bytes per row, the first layer followed
            // by the second.
            for(int m = 0; m < mapRows; m++)
              for(int n = 0; n < mapCols; n++)
                objectLayers[m][n] = readScriptByte();

           for(int i = 0; i < mapRows; i++)
              for(int j = 0; j < mapCols; j++)
                eventLayers[i][j] = readScriptByte();

            
             short flagCount;
             switches = new boolean[flagCount = readScriptShort()];
              // map event entries: tile index and event string
             for(int i = 0; i < flagCount; i++){
              short tile = readScriptShort();//tile index
              String eventText = readScriptString();
              String event[] = { (new StringBuffer()).append("").append(tile).toString(), (new StringBuffer()).append("").append(eventText).toString() };
              mapEvents.addElement(event);
                       int eventNum = parseInt(eventText);
                     // Only events whose text parses to a non-negative number or starts with "w"
                     // get a drop spawned on their tile.
                     if(eventNum >= 0 ||eventText.substring(0, 1).endsWith("w"))
                     {
                       // Tile indices are row-major. With 20 columns and 16-px tiles, index 45 is
                       // column 5, row 2, so the drop spawns at the tile's center (88, 40).
                       int tileX = tile % mapCols * tileW;
                       int tileY = tile / mapCols * tileH;
                      spawnDrop(10, tileX + tileW / 2, tileY + tileH / 2, 0);
                     } 
               }
           short objectCount = readScriptShort();
            for(int i = 0; i < objectCount; i++){
            short  objX = readScriptShort();
             short objY = readScriptShort();
             String objText = readScriptString();
            
            // Entry text is split on '+'. Field 0 is the object number, field 1 an index, and
            // later fields depend on the branch.
            String[] fields = splitText(objText, 9999, '+');
            int number = parseInt(fields[0]);
                  int  index= 0;
            if(fields.length > 1)
                index = parseInt(fields[1]);
            // The number 9898998 routes the entry to the conditional branch below. Any other
            // number is spawned now and the loop moves on.
            if(number != 9898998){
             // type 4 entries carry extra parameters
            int type = Fighter.dataTable.getValue(number, 1);
            // Type 4 from column 1 of Fighter.dataTable takes fields 1 to 3 as extra parameters.
            // Every other type is spawned with just its index.
            if(type != 4){
               spawnDrop(number, objX, objY, index);
               } 
            else{
              String name = "";
               int flagIndex = 0, targetId = 0;
              if(fields.length > 1)
              flagIndex = parseInt(fields[1]);
              if(fields.length > 2)
               name = fields[2];
              if(fields.length > 3)
               targetId = parseInt(fields[3]);
              spawnEntity(number, flagIndex, objX, objY, name, targetId);
              }
               continue;
            } 
                String displayName = fields[0];
                String spriteDesc = "";
                String scriptName = "";
                String condition = "";
                int defaultAction = 0;
               if(fields.length > 2)
               spriteDesc = fields[2];
              if(fields.length > 3)
               scriptName = fields[3];
              if(fields.length > 4)
              condition = fields[4];// condition
              if(fields.length > 5)
             defaultAction = parseInt(fields[5]);
              String operators[] = { "<", "=", ">", "!"};
             int opPos = -1;
            // entries without a comparison operator are always created
            for(int j = 0; j < operators.length && (opPos = condition.indexOf(operators[j])) < 0; j++);
            if(opPos < 0 || evalCondition(condition))
                createSpriteEntry(displayName, objX, objY, index, spriteDesc, scriptName, defaultAction);
               } 
            // This is cleared only when parsing reaches the end. An exception skips it, but the
            // map setup below still runs with whatever was read.
            sceneData = null;
                }
              }
           catch(Exception exception){
              exception.printStackTrace();
              }
              
              // The camera is built only while firstRun is true; otherwise the previous scroller is
              // kept.
              if(firstRun)
               {
                scroller = new Camera(screenWidth, screenHeight, tileW);
                scroller.setMap(overlayImage, objectLayers, eventLayers);
             }
              clearScript=null;
              clearScriptRun = false;
              renewCache(false, townIndex);
}

// Toggle background setting mode -- 开启背景盘
private void startBgSprite(String actPath,String imagePath ){
 bgSprite = new Sprite(imagePath, actPath, 1);//背景图片
 if(bgSprite != null){
     bgSprite.screenX = screenWidth / 2;
     bgSprite.screenY = screenHeight / 2;}
 bgIndex = 0;// selected background
 // "wr" holds the selected action plus one, so 1 is the first background. Key 7 in handleBgKey
 // resets it to 0.
 setVariableValue("wr", 1);
 gameState = 9; // 9--背景
 scriptWaiting =1;
 
}

// Draw background customization screen 背景

private void drawBgSprite(Graphics g ){
    
    bgSprite.setFrame(bgIndex);
    bgSprite.drawAt(g, bgSprite.screenX, bgSprite.screenY);
}

private void handleBgKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 50: // '2'
                bgIndex--;
                // Selection wraps in both directions over bgSprite.hitboxes.
                if (bgIndex < 0)
                    bgIndex = bgSprite.hitboxes.length - 1;
                setVariableValue("wr", bgIndex + 1);
                return;

            case 2:
            case 56: // '8'
                bgIndex++;
                if (bgIndex > bgSprite.hitboxes.length - 1)
                    bgIndex = 0;
                setVariableValue("wr", bgIndex + 1);
                return;

            // Confirm keeps the current "wr" value and drops the preview sprite. Key 7 instead
            // resets "wr" to 0 and returns to menu state 2.
            case 5:
            case 6:
            case 53: // '5'
                bgSprite = null;
                actors[0].bubbleTimer = 0;
                resetScene();
                scriptWaiting = 0;
                break;
              case 7:
              setVariableValue("wr", 0);
              scriptWaiting = 0;
              actors[0].bubbleTimer = 0;
              gameState = 2;
		break;
        }
}


// ====================================================================
// Terrain query and movement validation 碰撞检测结构
// --------------------------------------------------------------------

// Check if pixel (px, py) is solid wall 获取地 图数据



private static boolean isBlockedPixel(int px, int py){
    // If tile index < 0, the cell is not walkable
  return  (getSceneTile(px / tileW, py / tileH, 0)<0)?true : false;
}

// Test if actor can move from (bx,by) by distance 'spd' in direction 'dir' 
public static boolean canMoveInDirection(int bx, int by, int spd, int dir){
  boolean canMove = true;
  // A direction outside 0 to 3 is never rejected.
  switch(dir){
  case 0: // down: check (bx, by + spd) and that it stays within the map
    // Margins differ per side. Moving down needs 10 px of room above the map's bottom edge, moving
    // right 4 px before the right edge, left keeps x at 4 or more, and up only keeps y
    // non-negative.
    if(isBlockedPixel(bx, by + spd) || by + spd + 10 > mapRows * tileH)
            canMove = false;
      break;

  case 1: // up: check (bx, by - spd)
   if(isBlockedPixel(bx, by - spd) || by - spd < 0)
           canMove = false;
         break;

  case 2: // right: check (bx + spd, by)
        if(isBlockedPixel(bx + spd, by) || bx + spd + 4 > mapCols * tileW)
             canMove = false;
       break;

  case 3: // left: check (bx - spd, by)
          if(isBlockedPixel(bx - spd, by) || bx - spd < 4)
           canMove = false;
        break;
    }

    return canMove;
}

// Test if actor can move at its current speed in direction 'dir' 
public static boolean canActorMove(Fighter actor, int dir)
{
    return canMoveInDirection(actor.posX, actor.posY, actor.moveSpeed, dir);
}

// Test if actor can move by a given distance 'spd' in direction 'dir' 
public static boolean canActorMoveBy(Fighter actor, int dir, int spd)
{
    return canMoveInDirection(actor.posX, actor.posY, spd, dir);
}



// ====================================================================
// Low-level drawing helpers 绘制工具
// --------------------------------------------------------------------

// Draw one frame of a strip image through a clip rectangle

public static void drawClippedFrame(Graphics g, final Image img, int dstX, int dstY, int w, int h, int frameIdx, int flipMode)
{
    g.setClip(dstX, dstY, w, h);  //裁剪 动画

    // Any flipMode other than 0 or 1 draws nothing but still changes the clip.
    switch(flipMode){
        case 0: // frames stacked vertically

            // Shifting the strip by frameIdx * h puts the wanted frame under the clip: frame 2 of
            // 16-px frames is drawn at dstY - 32.
            g.drawImage(img, dstX, dstY - frameIdx * h, 0);
            break;

        case 1: // frames laid out horizontally

            g.drawImage(img, dstX - frameIdx * w, dstY, 0);
            break;
    }

    // The clip is reset to the full screen, not restored, so a caller's own clip is lost.
    g.setClip(0, 0, screenWidth, screenHeight);
}



// Draw a full image at (dstX, dstY) 画贴图

private static  void drawWholeImage(Graphics g, final Image img, int dstX, int dstY, int flipMode){
       drawImageMaybeClip(g, img, 0, 0, img.getWidth(), img.getHeight(), dstX, dstY, flipMode, false);
}

// Draw an image only if non-null (safe wrapper)

private static void drawImageAt(Graphics g, final Image img, int x, int y){
       if(img != null)
       g.drawImage(img, x, y, 0);
}



// Draw an image region with optional clipping bounds

public static void drawImageClippedTo(Graphics g, final Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode, final Hitbox bounds)
{
    int clipX = dstX;
    int clipY = dstY;
    int clipW = w;
    int clipH = h;

   // Only the right and bottom sides are trimmed to bounds. With dstX 100, w 30 and bounds
   // spanning x 0 to 120, the clip width becomes 20.
   if(flipMode < 4){
      if(bounds != null){
        if(clipX + clipW > bounds.x + bounds.width)
           clipW -= (clipX + clipW) - (bounds.x + bounds.width);
        if(clipY + clipH > bounds.y + bounds.height)
           clipH -= (clipY + clipH) - (bounds.y + bounds.height);
            }

            g.setClip(clipX, clipY, clipW, clipH);
    } 
    else{
         // rotated transforms swap width and height
         int rotW = h;
         // For transforms 4 and up the drawn footprint is h wide and w tall, so the clip uses the
         // swapped sizes.
         int rotH = w;
         if(bounds != null){
           if(clipX + rotW > bounds.x + bounds.width)
               rotW -= (clipX + rotW) - (bounds.x + bounds.width);
           if(clipY + rotH > bounds.y + bounds.height)
             rotH -= (clipY + rotH) - (bounds.y + bounds.height);
           }
          g.setClip(clipX, clipY, rotW, rotH);
         }
         drawRegionRaw(g, img, srcX, srcY, w, h, dstX, dstY, flipMode);
        g.setClip(0, 0, screenWidth, screenHeight);
}

// Draw an image region, optionally applying graphics clip

public static void drawImageMaybeClip(Graphics g, final Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode, boolean clip)
{
  if(clip){
    if(flipMode < 4){
        g.setClip(dstX, dstY, w, h);
        g.clipRect(dstX, dstY, w, h);
    } 
    else{
         g.setClip(dstX, dstY, h, w);
         g.clipRect(dstX, dstY, h, w);
     }
}
 drawRegionRaw(g, img, srcX, srcY, w, h, dstX, dstY, flipMode);

     if(clip)
       g.setClip(0, 0, screenWidth, screenHeight);
}



// Raw draw-region implementation with firmware compatibility checks
// Try Graphics.drawRegion; fall back to DirectGraphics with proper rotation when needed

private static void drawRegionRaw(Graphics g, final Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode)
{
    // Safety bounds check
    if(img == null || w + srcX > img.getWidth() || h + srcY > img.getHeight() || srcX > img.getWidth() || srcY > img.getHeight() || srcX < 0 ||srcY < 0)
          return;

    // Check device list for known bad implementations
    boolean useDirect = true;
    // A source rectangle outside the image has already returned without drawing. These two models
    // always take the DirectGraphics path below, and every other device uses Graphics.drawRegion.
    if(DeviceInfo.isModel("N7610") || DeviceInfo.isModel("X800"))
        useDirect = false;

    if(useDirect){


        // Any exception from drawRegion is printed and swallowed, so a failed draw leaves the area
        // unchanged.
        try
        {
            g.drawRegion(img, srcX, srcY, w, h, flipMode, dstX, dstY, 0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return;
    }
     DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // DirectGraphics rotations run counterclockwise, so MIDP transform 5 (clockwise 90) maps to
      // 270 and transform 6 maps to 90. The whole image is drawn, shifted so the source region
      // lands on (dstX, dstY), and only the caller's clip hides the rest.
      switch(flipMode)
        {
        default:
            dg.drawImage(img, dstX - srcX, dstY - srcY, 0, 0);
            break;

        case 2: // '\002'
            // After a horizontal flip the region starts at width - w - srcX. For a 100-px image
            // with srcX 20 and w 30 that is 50, so the image is drawn at dstX - 50.
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - srcY, 0, 8192);
            break;

        case 1: // '\001'
            dg.drawImage(img, dstX - srcX, dstY - (img.getHeight() - h - srcY), 0, 16384);
            break;

        case 3: // '\003'
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - (img.getHeight() - h - srcY), 0, 180);
            break;

        // Transforms 4 to 7 are the quarter-turn ones, so the source offsets swap axes here. 8462
        // is FLIP_HORIZONTAL (8192) plus a 270 rotation, and 8282 is 8192 plus 90.
        case 4: // '\004'
            dg.drawImage(img, dstX - srcY, dstY - srcX, 0, 8462);
            break;

        case 5: // '\005'
            dg.drawImage(img, dstX - (img.getHeight() - h - srcY), dstY - srcX, 0, 270);
            break;

        case 6: // '\006'
            dg.drawImage(img, dstX - srcY, dstY - (img.getWidth() - w - srcX), 0, 90);
            break;

        case 7: // '\007'
            dg.drawImage(img, dstX - (img.getHeight() - h - srcY), dstY - (img.getWidth() - w - srcX), 0, 8282);
            break;
    }
}


// Draw a numeric string using a bitmap-font style sheet 数字图
private static  void drawNumberText(Graphics g, String text, int x, int y, int style){
            // Cell widths are 10 px for styles 0 and 1, 25 for style 2 and 5 for style 3.
            switch(style){
              case 0:   // small font    小字体
             case 1:
               drawDigitString(g, numImage1, text, x, y, 10, 0);
                break;

           case 2://counterFont 数字 图
           drawDigitString(g, numImage2, text, x, y, 25, 0);
           break;

           case 3:
           drawDigitString(g, numImage3, text, x, y, 5, 0);
          break;
       }
}


private static void drawDigitString(Graphics g, Image digits, String text, int startX, int y, int cellWidth, int shiftLeft)
{
    if(digits == null)
        return;

    int offset = 0;
    // A positive shiftLeft moves the whole string left by 5 px per character.
    if(shiftLeft > 0)
        offset = text.length() * 5;
    int cellX = offset;
    int cellY = 0;

        for(int i = 0; i < text.length(); i++)
        {
            char  digitChar = text.charAt(i);
            cellX = i * cellWidth + startX;
            cellY = y;
            // Cells 0 to 9 hold the digits, then '+', '-', '*', '/' and '.' in cells 10 to 14. Any
            // other character keeps its code minus 48 as a cell index.
            int digit = digitChar - 48;
            switch(digitChar)
            {
            default:
                break;

            case 45: // '-'
                digit = 11;
                break;

            case 42: // '*'
                digit = 12;
                break;

            case 43: // '+'
                digit = 10;
                break;

            case 47: // '/'
                digit = 13;
                break;

            case 46: // '.'
                digit = 14;
                break;
            }
            g.setClip(cellX - offset, cellY, cellWidth, digits.getHeight());
            // The sheet is drawn left by digit cells so only that glyph shows through the one-cell
            // clip: '2' at x 60 with 10-px cells draws the sheet at x 40.
            drawImageAt(g, digits, cellX - digit * cellWidth - offset, cellY);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
}
// Draw a framed rectangle (9-slice border sprite) 绘制边框
public static void drawPanelFrame(Graphics g,  int x, int y, int w, int h)
{
    // The frame sprite is loaded on first use and kept for later calls.
    if(gameMenuSprite == null)
        gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
    if(gameMenuSprite == null)
        return;
    // Frame 88 is the fill tile, 89 the top corner, 90 the top edge tile, 91 the side edge tile
    // and 92 the bottom corner. Transform 2 mirrors a piece for the right side.
    final Hitbox topCorner = gameMenuSprite.getFrameBounds(89);
    final  Hitbox bottomCorner = gameMenuSprite.getFrameBounds(92);
    final Hitbox topEdge = gameMenuSprite.getFrameBounds(90);
   final Hitbox sideEdge = gameMenuSprite.getFrameBounds(91);
    final Hitbox centerTileBounds = gameMenuSprite.getFrameBounds(88);
    Hitbox clipBounds = null;
    // Top-left corner
    g.setClip(x, y, w, h < topCorner.height ? h - sideEdge.width : h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    gameMenuSprite.drawFrame(g, x, y, 89, 0, clipBounds);
    // Top-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topCorner.width, y, 89, 2, clipBounds);
    // Reset clip
    g.setClip(0, 0, screenWidth, screenHeight);
    // Bottom-left corner
    gameMenuSprite.drawFrame(g, x, (y + h) - bottomCorner.height, 92, 0, clipBounds);
    // Bottom-right corner
    gameMenuSprite.drawFrame(g, (x + w) - bottomCorner.width, (y + h) - bottomCorner.height, 92, 2, clipBounds);
    // Inner fill region
    g.setClip(x + topCorner.width, y + topEdge.height, w - topCorner.width * 2, (h - topEdge.height) - sideEdge.width);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Fill with the center tile
    for(int i = 0; i < h / centerTileBounds.height + 1; i++)
    {
        // Each tiling loop runs one extra step so a partial tile covers the remainder, and the
        // clip trims the overhang.
        for(int j = 0; j < w / centerTileBounds.width + 1; j++)
            gameMenuSprite.drawFrame(g, x + j * centerTileBounds.width, y + i * centerTileBounds.height, 88, 0, clipBounds);

    }
    // Top edge
    g.setClip(x + topCorner.width, y, w - topCorner.width * 2, h < topEdge.height ? h - sideEdge.width : h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Top edge tiles (9-slice border)
    for(int i = 0; i < w / topEdge.width + 1; i++)
        gameMenuSprite.drawFrame(g, x + i * topEdge.width + topCorner.width, y, 90, 0, clipBounds);

    // Left edge
    g.setClip(x, y + topCorner.height, sideEdge.width, h - topCorner.height - bottomCorner.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Left edge tiles (9-slice border)
    for(int i = 0; i < h / sideEdge.height + 1; i++)
        gameMenuSprite.drawFrame(g, x, y + i * sideEdge.height + topCorner.height, 91, 0, clipBounds);

    // Right edge
    g.setClip((x + w) - sideEdge.width, y + topCorner.height, sideEdge.width, h - topCorner.height - bottomCorner.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Right edge tiles (9-slice border)
    for(int i = 0; i < h / sideEdge.height + 1; i++)
        gameMenuSprite.drawFrame(g, (x + w) - sideEdge.width, y + i * sideEdge.height + topCorner.height, 91, 2, clipBounds);

    // Bottom edge
    g.setClip(x + bottomCorner.width, (y + h) - sideEdge.width, w - bottomCorner.width * 2, sideEdge.width);
    // The bottom edge reuses frame 91 with transform 6, so its height steps the tiles along x and
    // its width is the strip's thickness.
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Bottom edge tiles (9-slice border)
    for(int i = 0; i < w / sideEdge.height + 1; i++)
        gameMenuSprite.drawFrame(g, x + bottomCorner.width + i * sideEdge.height, (y + h) - sideEdge.width, 91, 6, clipBounds);

    // Corners are drawn again last so they sit on top of the fill and edges painted after the
    // first pass.
    g.setClip(x, y, w, h - bottomCorner.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Top-left corner
   gameMenuSprite.drawFrame(g, x, y, 89, 0, clipBounds);
    // Top-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topCorner.width, y, 89, 2, clipBounds);
    g.setClip(x, y, w, h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Bottom-left corner
    gameMenuSprite.drawFrame(g, x, (y + h) - bottomCorner.height, 92, 0, clipBounds);
    // Bottom-right corner
    gameMenuSprite.drawFrame(g, (x + w) - bottomCorner.width, (y + h) - bottomCorner.height, 92, 2, clipBounds);
    g.setClip(0, 0, screenWidth, screenHeight);
}


public static  void drawPanel(Graphics g, int x, int y, int w, int h){
       drawPanelFrame(g, x, y, w, h);
}



// ====================================================================
// Event handling 事件
// --------------------------------------------------------------------

// Stop type-10 fighters for the current map's unfinished events
private void disableActorsOnEvent(String condition){
 // This runs only for the exact string "true". eventStates is indexed in step with eventRecords, and each
 // matching entry whose choice text is not "1" disables every type-10 fighter.
 if(condition.equals("true")){
              
         for(int i = 0; i < eventRecords.size(); i++){
                String npc[] = (String[])eventRecords.elementAt(i);
                 if(npc != null){
                    int event = parseInt(npc[1]);
                 if(mapNumber == event && !eventStates[i].equals("1")){
                     for(int j = 0; j < sprites.size(); j++){
                         Sprite sprite;
                         // Only spriteType 0 entries are cast to Fighter; other sprites are
                         // skipped.
                         if((sprite=(Sprite)sprites.elementAt(j)).spriteType != 0)
                         continue;
                          Fighter fighter;
                       if((fighter=(Fighter)sprite).typeId ==10)
                            fighter. canAct = false;
                       }
           }
       }
     }
   }
}


// Initialize a new game
private void resetSession(int saveSlot){
 rage = 0;
 coins = 0;
 skillPoints = 0;
 selectedItem = -1;
 petOut = false;
 stopped = false;
 petFood = 0;
 enhanceAttack = 0;
 enhanceDefense = 0;
 bagItems.removeAllElements();
 for(int i = 0; i < items.length; i++)
  items[i] = null;
 DataUtil.rules.removeAllElements();
 // skillCooldowns must already exist and skillLevels must be at least as long. Each cooldown
 // starts at column 3 of Rng.table row j + 1.
 for(int j = 0; j < skillCooldowns.length; j++){
  skillCooldowns[j] = Rng.table.getValue(j + 1, 3);
  skillLevels[j] = 1;
 }
 positionSaved = false;
 actors[0] = new Fighter(0);
 actors[0].canAct = true;
 addObject(actors[0]);
 pet = new Fighter(petTypeId);
 if(petOut)
  addObject(pet);
 flagWords = new int[5];
 // Every flag word starts at Integer.MAX_VALUE, all 31 low bits set.
 for(int k = 0; k < flagWords.length; k++)
  flagWords[k] = 2147483647;
 for(int varIndex = 0; varIndex < scriptVariables.size(); varIndex++){
  Point variable;
  (variable =(Point)scriptVariables.elementAt(varIndex)).value = 0;
  variable.tag = 0;
 }
 // Any non-negative slot tries loadGame. A failed load falls back to the new-game script "/b.ms",
 // the same as a negative slot.
 if(saveSlot >= 0){
   positionSaved = loadGame();
   if(positionSaved){
    if(mainMenuSprite != null)
      mainMenuSprite = null;
    mainMenu = null;
    bgImage = null;
    loadScript(scriptPath);
 }
   else{
     loadScript("/b.ms");
     }
 } 
else{
   if(mainMenuSprite != null)
   mainMenuSprite = null;
   mainMenu = null;
     loadScript("/b.ms");
     }
      // The item panel defaults to open only on screens at least 240 px wide.
      if(screenWidth < 240)
         panelOpen = false;
     else
    panelOpen = true;
   // The first map is loaded on every path after the script, including after a successful load.
   loadMap("/word1.map","/lit.png");
    }

    public static void addObject(Object obj) {
        sprites.addElement(obj);
    }

    public final void onMenuAction(Menu menu, int action) {
        if (menu.equals(mainMenu)) {
            switch (action) {
                case 0:
                    startNewGame();
                    return;
                case 1:
                    continueGame();
                    return;
                case 2:
                    XMidlet.openLink(DeviceInfo.getLink());
                    return;
                case 3:
                    openHelp();
                    return;
                case 4:
                    openAbout();
                    return;
                case 5:
                    openSettings();
                    return;
                case 6:
                    quitGame();
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu.equals(enhanceMenu)) {
            // returnState is read before the field is cleared, because it cannot be reached
            // afterwards.
            gameState = enhanceMenu.returnState;
            enhanceMenu = null;
            if (action == 0) {
                Item enhancedItem = (Item) bagItems.elementAt(itemPickerMenu.cursor);
                // Enhancing costs twice the item price, for example price 50 costs 100. The money
                // is taken whatever the outcome, and it must stay equal to the figure shown in the
                // prompt built in beginEnhance.
                int cost = enhancedItem.price * 2;
                if (coins < cost) {
                    showMessage("\u8d39\u7528\u4e0d\u8db3!");
                    return;
                }
                coins -= cost;
                int result = enhancedItem.enhance();
                // Result 3 means the item is destroyed and has its own tip, so the progress tip is
                // shown only for results 0 to 2.
                if (result != 3) {
                    showMessage("\u5f3a\u5316\u4e2d");
                }
                switch (result) {
                    case 0:
                        enhancedItem.enhanceLevel++;
                        showMessage("\u5f3a\u5316\u6210\u529fLV+1");
                        return;
                    case 1:
                        enhancedItem.enhanceLevel--;
                        showMessage("\u5f3a\u5316\u5931\u8d25LV-1");
                        return;
                    case 2:
                        enhancedItem.enhanceLevel = 0;
                        showMessage("\u5f3a\u5316\u5931\u8d25LV\u5f52\u96f6");
                        return;
                    case 3:
                        // the item broke
                        bagItems.removeElementAt(itemPickerMenu.cursor);
                        // Sorting may close the item menu once the inventory is empty. The action
                        // popup is closed as well and its saved state restored.
                        sortItems();
                        showMessage("\u5931\u8d25!\u88c5\u5907\u788e\u4e86!");
                        gameState = itemActionMenu.returnState;
                        itemActionMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (menu.equals(promptMenu)) {
                switch (action) {
                    case 0:
                        backToTitle();
                        promptMenu = null;
                        return;
                    case 1:
                        promptMenu = null;
                        // Cancel returns to state 4 rather than to a saved returnState.
                        gameState = 4;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(dialogMenu)) {
                // The chosen option index is handed to the script through the variable "menuid".
                setVariableValue("menuid", action);
                gameState = dialogMenu.returnState;
                dialogMenu = null;
                // Resetting scriptWaiting makes the next dialog start at its first message.
                scriptWaiting = 0;
                return;
            }
            if (menu.equals(sellListMenu)) {
                openSellConfirm();
                return;
            }
            if (menu.equals(sellConfirmMenu)) {
                // 出售 sells one piece of the chosen bag entry for a tenth of its price, as the bag's 卖掉.
                if (action == 0) {
                    Item soldItem = (Item) bagItems.elementAt(sellListMenu.cursor);
                    soldItem.updatePrice();
                    removeOneItem(sellListMenu.cursor);
                    coins += soldItem.price / 10;
                    showMessage("\u5356\u51fa\u91d1\u94b1" + soldItem.price / 10);
                }
                gameState = sellListMenu.returnState;
                sellListMenu = null;
                sellConfirmMenu = null;
                return;
            }
            if (menu.equals(buyConfirmMenu)) {
                if (action != 0) {
                    gameState = buyConfirmMenu.returnState;
                    buyConfirmMenu = null;
                    return;
                }
                // The purchase reads the selection of buyListMenu, which stays open under this popup.
                // The price is refreshed before the money check.
                Item boughtItem = (Item) shopStock.elementAt(buyListMenu.cursor);
                boughtItem.updatePrice();
                if (coins < boughtItem.price) {
                    addTextPanel("\u91d1\u94b1\u4e0d\u8db3!", 20);
                    gameState = buyConfirmMenu.returnState;
                    buyConfirmMenu = null;
                    return;
                }
                coins -= boughtItem.price;
                // A successful purchase leaves buyConfirmMenu set and gameState unchanged. Only cancel and
                // lack of money close it.
                addItemToInventory(boughtItem);
                addTextPanel("\u5df2\u6dfb\u52a0:" + boughtItem.name, 30);
            } else {
                if (menu.equals(buyListMenu)) {
                    openBuyConfirm();
                    return;
                }
                if (menu.equals(upgradeMenu)) {
                    // selectedSkill counts skills from 1, while skillLevels and Rng use the 0-based idx.
                    int idx = selectedSkill - 1;
                    Rng skill = new Rng(idx);
                    switch (action) {
                        case 0:
                            {
                                int skillpointcost = skill.cost;
                                if (skillPoints >= skillpointcost) {
                                    skillPoints -= skillpointcost;
                                    skillLevels[idx]++;
                                    switch (idx) {
                                        case 5:
                                            // The gain is multiplied by the new level, so it grows
                                            // with each upgrade. With defenseGain 2, levels 1, 2
                                            // and 3 add 2, 4 and 6, which is 12 in total.
                                            actors[0].defense += skill.defenseGain * skillLevels[idx];
                                            actors[0].dodgeChance += skill.defenseGain * skillLevels[idx];
                                            break;
                                        case 8:
                                            actors[0].attack += skill.attackGain * skillLevels[idx];
                                            actors[0].range += skill.attackGain * skillLevels[idx];
                                            break;
                                        case 9:
                                            // Rate gains are flat per level and share the caps
                                            // used for items: crit 40 and dodge 30.
                                            actors[0].critChance += skill.rateGain;
                                            actors[0].blockChance += skill.rateGain;
                                            if (actors[0].critChance > 40) {
                                                actors[0].critChance = 40;
                                            }
                                            if (actors[0].blockChance > 30) {
                                                actors[0].blockChance = 30;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    showMessage(skill.name + "\u5347\u4e3a" + skillLevels[idx] + "\u7ea7");
                                    return;
                                }
                                showMessage("\u6280\u80fd\u70b9\u4e0d\u8db3" + skillpointcost);
                                return;
                            }
                        case 1:
                            InputQueue.showText(Rng.description(idx), skill.name);
                            return;
                        case 2:
                            gameState = upgradeMenu.returnState;
                            upgradeMenu = null;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(optionMenu)) {
                    String helpcmd = optionMenu.items[optionMenu.cursor];
                    Rng.table.indexOf(helpcmd);
                    return;
                }
                if (menu.equals(itemActionMenu)) {
                    switch (action) {
                        case 0:
                            if (actors[0].level < itemActionMenu.item.requiredLevel) {
                                showMessage("\u7b49\u7ea7\u4e0d\u8db3");
                                return;
                            }
                            // The item is applied before one is removed. Removal can delete the
                            // entry and re-sort the list, after which the selected index no longer
                            // points at it.
                            applyItem(actors[0], itemActionMenu.item);
                            removeOneItem(itemPickerMenu.cursor);
                            // Removing the last item runs sortItems, which can set itemPickerMenu
                            // to null and restore gameState itself.
                            if (itemPickerMenu != null) {
                                refreshItemPicker();
                            }
                            itemActionMenu = null;
                            break;
                        case 1:
                            {
                                itemActionMenu.item.updatePrice();
                                // Sells one piece for a tenth of the refreshed price, rounded
                                // down: price 95 sells for 9.
                                int sale = itemActionMenu.item.price / 10;
                                removeOneItem(itemPickerMenu.cursor);
                                coins += sale;
                                if (itemPickerMenu != null) {
                                    refreshItemPicker();
                                    // The saved state is restored here only while the item menu
                                    // survives. Otherwise sortItems has already restored it.
                                    gameState = itemActionMenu.returnState;
                                }
                                itemActionMenu = null;
                                showMessage("\u5356\u51fa\u91d1\u94b1" + sale);
                                break;
                            }
                        case 2:
                            viewItemInfo(itemActionMenu.item);
                            break;
                        case 3:
                            beginEnhance(itemActionMenu.item);
                            break;
                        case 4:
                            gameState = itemActionMenu.returnState;
                            itemActionMenu = null;
                            break;
                        default:
                            break;
                    }
                    // The list is re-sorted after every popup action, cancel included.
                    sortItems();
                    return;
                }
                if (menu.equals(itemPickerMenu)) {
                    Item pickedItem = (Item) bagItems.elementAt(action);
                    openItemActionMenu(pickedItem);
                    return;
                }
                if (menu.equals(questMenu)) {
                    String questName = questMenu.items[questMenu.cursor];
                    int questId = DataUtil.missions.indexOf(questName);
                    DataUtil quest = new DataUtil(questId);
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
                if (menu.equals(statusTabMenu)) {
                    switch (action) {
                        case 1:
                            if (itemPickerMenu != null) {
                                // The item tab reuses an existing item menu. When there is none
                                // this tab does nothing.
                                itemPickerMenu.returnState = gameState;
                                itemPickerMenu.focused = true;
                                gameState = 13;
                                return;
                            }
                            break;
                        case 2:
                            if (cursorImage == null) {
                                // The index image is loaded on first use and kept afterwards.
                                cursorImage = loadImage("/index.png");
                            }
                            // subState keeps the state to return to, as openSettings does.
                            subState = gameState;
                            gameState = 12;
                            return;
                        case 3:
                            openQuestMenu();
                            return;
                        case 4:
                            showPauseMenu();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(packageMenu)) {
                    switch (action) {
                        case 0:
                            loadScript("/Buy0.ms");
                            return;
                        case 1:
                            loadScript("/Buy2.ms");
                            return;
                        case 2:
                            loadScript("/Buy3.ms");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menu.equals(equipMenu)) {
                    return;
                }
                if (menu.equals(systemMenu)) {
                    switch (action) {
                        case 0:
                            gameState = 2;
                            systemMenu = null;
                            optionMenu = null;
                            statusTabMenu = null;
                            return;
                        case 1:
                            // only possible outside of town
                            if (townReturnScript != null) {
                                gameState = 2;
                                systemMenu = null;
                                optionMenu = null;
                                statusTabMenu = null;
                                // The town map is loaded before the saved script runs. The script
                                // is then cleared, so townReturnScript == null afterwards means
                                // the player is in town.
                                loadMap("/word1.map", "/lit.png");
                                loadScript(townReturnScript);
                                townReturnScript = null;
                                levelScript = null;
                                return;
                            }
                            showMessage("\u5df2\u5728\u57ce\u9547\u4e2d");
                            return;
                        case 2:
                            // saving is only allowed in town
                            if (townReturnScript == null) {
                                saveGame();
                                addTextPanel("\u4fdd\u5b58\u5b8c\u6bd5!", 10);
                                gameState = 2;
                                systemMenu = null;
                                optionMenu = null;
                                statusTabMenu = null;
                                return;
                            }
                            addTextPanel("\u53ea\u80fd\u5728\u57ce\u9547\u4fdd\u5b58!", 10);
                            return;
                        case 3:
                            openSettings();
                            return;
                        case 4:
                            openHelp();
                            return;
                        case 5:
                            {
                                // Option 0 returns to the title and option 1 cancels, as handled
                                // in the promptMenu branch.
                                String[] choices = {"\u662f", "\u5426"};
                                promptMenu = new Menu(0, 0, "\u56de\u4e3b\u83dc\u5355", choices, 0);
                                promptMenu.modal = true;
                                gameState = 36;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void continueGame() {
        // The two entry paths differ only in the sign of chosenSlot.
        loadDelay = 0;
        gameState = 11;
        chosenSlot = 1;
        inputDelay = 5;
    }

    private void startNewGame() {
        loadDelay = 0;
        gameState = 11;
        chosenSlot = -1;
        inputDelay = 5;
    }

    private static void openHelp() {
        String text = null;
        if (DeviceInfo.isModel("E680") || DeviceInfo.isModel("E6")
                || DeviceInfo.isModel("N97") || DeviceInfo.isModel("N5800")) {
            text = readTextResource("/help1.ms");
        } else {
            text = readTextResource("/help.ms");
        }
        helpPanel = new Panel(
                "\u5e2e\u52a9", text, 0, 0,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight,
                0);
        // The current state is saved before gameState changes, so the panel can restore it.
        helpPanel.returnState = gameState;
        gameState = 17;
    }

    private static void openAbout() {
        String text = null;
        text = readTextResource("/about.ms");
        text = text.replace('+', '|');
        aboutPanel = new Panel(
                "\u5173\u4e8e", text, 0, 0,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight,
                0);
        aboutPanel.returnState = gameState;
        gameState = 6;
    }

    private static void openSettings() {
        subState = gameState;
        gameState = 7;
    }

    private void quitGame() {
        mainMenu = null;
        exitGame();
    }

    private void beginEnhance(Item item) {
        if (item.canEnhance()) {
            // This cost must match the amount charged in the enhanceMenu branch of
            // onMenuAction.
            int cost = item.price * 2;
            String[] choices = {"\u5f3a\u5316", "\u53d6\u6d88"};
            enhanceMenu = new Menu(-1, -1, "\u9700\u8981" + cost + "\u91d1\u94b1", choices, 0);
            enhanceMenu.moveBy(10, 0);
            enhanceMenu.returnState = gameState;
            gameState = 34;
        } else {
            showMessage("\u4e0d\u80fd\u5f3a\u5316\u7684\u7269\u54c1");
        }
    }

    private void viewItemInfo(Item item) {
        String info = item.describe(1);
        itemInfoPanel = new Panel(item.name, info, -1, -1,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        itemInfoPanel.returnState = gameState;
        gameState = 33;
    }

    private void backToTitle() {
        if (gameMenuSprite != null) {
            gameMenuSprite = null;
        }
        systemMenu = null;
        questPanel = null;
        skillPanel = null;
        itemPickerMenu = null;
        statusTabMenu = null;
        questMenu = null;
        cornerImage = null;
        tipImage = null;
        coinImage = null;
        worldTileset = null;
        bossMarker = null;
        npcMarker = null;
        clearAll();
        startTitle();
    }

    private static void exitGame() {
        XMidlet.exitApp();
    }

    /** Drops the cached lines when the key changes. */
    private void renewCache(boolean force, int key) {
        if (cacheKey != key) {
            lineCache.removeAllElements();
        }
        cacheKey = key;
    }

    /**
     * Multiplies before dividing, so the result truncates: percentOf(250, 30) is 75 and
     * percentOf(7, 10) is 0. A large value times percent can overflow int.
     */
    public static int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    /**
     * Ignored while shakingScreen is set. Negative arguments become 0.
     */
    public static void startShake(int swings, int amplitude) {
        if (shakingScreen) {
            return;
        }
        if (amplitude < 0) {
            amplitude = 0;
        }
        if (swings < 0) {
            swings = 0;
        }
        shakeAmount = amplitude;
        shakingScreen = true;
        shakeTick = 0;
        // An odd shakeLength moves the new value up by one: shakeLength 3 with swings 4 gives 5, and
        // shakeLength 2 with swings 4 gives 4.
        if (shakeLength % 2 == 0) {
            shakeLength = swings;
        } else {
            shakeLength = swings + 1;
        }
    }

    /** Picks the full-screen fill colour; -1 means no fill. */
    private void setFillColor(int type) {
        // Unknown types leave screenFillColor unchanged.
        switch (type) {
            case -1:
                screenFillColor = -1;
                break;
            case 0:
                screenFillColor = 0;
                break;
            case 1:
                screenFillColor = 0xffffff;
                break;
            case 2:
                screenFillColor = 0xff0000;
                break;
            default:
                break;
        }
    }

    private void fillScreen(Graphics g) {
        if (screenFillColor != -1) {
            g.setColor(screenFillColor);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    /** Uses the first fitting potion: type 0 restores hp, type 1 restores mp. */
    public void useItem(int type) {
        if (bagItems == null) {
            return;
        }
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            // An item restoring both hp and mp qualifies for either type. Because the list is
            // sorted, the lowest id that fits is used first.
            if (type == 0 && (item.hpRestore > 0 || item.hpRestorePercent > 0) && actors[0].level >= item.requiredLevel) {
                applyItem(actors[0], item);
                removeOneItem(i);
                messageBox.show("\u4f7f\u7528" + item.name);
                Arm.spawnFx(9, actors[0].posX, actors[0].posY - 30);
                return;
            }
            if (type == 1 && (item.mpRestore > 0 || item.mpRestorePercent > 0) && actors[0].level >= item.requiredLevel) {
                applyItem(actors[0], item);
                removeOneItem(i);
                messageBox.show("\u4f7f\u7528" + item.name);
                Arm.spawnFx(9, actors[0].posX, actors[0].posY - 30);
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
        Item item = new Item(itemType);
        addItemToInventory(item);
    }

    /** Stacks onto an existing entry when the item is stackable, else appends it. */
    private static void addItemToInventory(Item newItem) {
        boolean addAsNew = true;
        for (int i = 0; i < bagItems.size(); i++) {
            Item entry = (Item) bagItems.elementAt(i);
            if (entry.id != newItem.id) {
                continue;
            }
            if (newItem.maxStack > 1) {
                entry.count++;
                addAsNew = false;
                break;
            }
        }
        if (addAsNew) {
            // A new entry always starts with a count of at least 1.
            if (newItem.count <= 0) {
                newItem.count = 1;
            }
            bagItems.addElement(newItem);
        }
    }

    /**
     * Keeps the inventory and its menu consistent after a change. It first fixes the selection and
     * closes the menu if the list is empty, then sorts by id, refreshes prices and lays out the
     * selected item's info.
     */
    private static void sortItems() {
        if (itemPickerMenu != null) {
            // After the last entry is removed the selection can sit one past the end. Key 3 moves
            // it back inside the list.
            if (itemPickerMenu.cursor == bagItems.size()) {
                itemPickerMenu.processKey(3);
            }

            if (bagItems.size() == 0 && itemPickerMenu != null) {
                gameState = itemPickerMenu.returnState;
                itemPickerMenu = null;
            }
        }
        if (bagItems.size() > 1) {
            Item current = null;
            Item next = null;
            // bubble sort by item id
            for (int i = 0; i < bagItems.size(); i++) {
                for (int j = 0; j < bagItems.size() - 1; j++) {
                    current = (Item) bagItems.elementAt(j);
                    next = (Item) bagItems.elementAt(j + 1);
                    if (current.id > next.id) {
                        bagItems.setElementAt(next, j);
                        bagItems.setElementAt(current, j + 1);
                    }
                }
            }
            for (int i = 0; i < bagItems.size(); i++) {
                Item itemInfo = (Item) bagItems.elementAt(i);
                itemInfo.updatePrice();
            }
        }
        if (itemPickerMenu != null) {
            Item selected = (Item) bagItems.elementAt(itemPickerMenu.cursor);
            selected.select(130);
            Item.popup.layout(true, 130, 100);
        }
    }

    /**
     * Applies an item by kind. Kind 0 restores hp and mp and then also applies kind 1's permanent
     * bonuses, kind 2 adds an effect, kind 3 cures one, and kinds 4 to 13 are equipment.
     */
    private static void applyItem(Fighter fighter, Item item) {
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
                fighter.dodgeChance += item.defenseBonus;
                fighter.critChance += item.critBonus;
                fighter.blockChance += item.dodgeBonus;
                // Crit is capped at 40 and dodge at 30, the same caps the skill upgrades use.
                if (fighter.critChance > 40) {
                    fighter.critChance = 40;
                }
                if (fighter.blockChance > 30) {
                    fighter.blockChance = 30;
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
                if (items[i] == null) {
                    items[i] = item;
                    applyEquipBonuses(fighter, item, 0);
                } else {
                    // The old piece goes back to the inventory before its bonuses are taken off.
                    // The removal call also clamps hp and mp to the lowered maxima, and only then
                    // are the new piece's bonuses added.
                    addItemToInventory(items[i]);
                    applyEquipBonuses(fighter, items[i], -1);
                    items[i] = item;
                    applyEquipBonuses(fighter, item, 0);
                }
                Item.clearSetBonus();
                enhanceAttack = 0;
                enhanceDefense = 0;
                // Enhancement totals are rebuilt from every slot on each equip rather than
                // adjusted. Kind 13 adds to enhanceDefense, and every other kind adds to enhanceAttack.
                for (i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].enhanceLevel > 0) {
                        if (items[i].kind == 13) {
                            enhanceDefense += items[i].enhanceHsp(items[i].enhanceLevel);
                        } else {
                            enhanceAttack += items[i].enhanceDamage(items[i].enhanceLevel);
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
        if (index < 0 || index >= bagItems.size()) {
            return;
        }
        Item itemInfo = (Item) bagItems.elementAt(index);
        if (itemInfo.count > 0) {
            itemInfo.count--;
            if (itemInfo.count <= 0) {
                bagItems.removeElementAt(index);
                sortItems();
            }
        }
    }

    /**
     * Only the sign of addRemove matters. A negative value removes the new item's bonuses and
     * anything else adds them.
     */
    public static void applyItemBonuses(Fighter target, int itemType, int addRemove) {
        Item item = new Item(itemType);
        applyEquipBonuses(target, item, addRemove);
    }

    /** Applies the equipment bonuses when addRemove is not negative, else takes them away. */
    private static void applyEquipBonuses(Fighter fighter, Item item, int addRemove) {
        if (addRemove >= 0) {
            fighter.maxHp += item.maxHpBonus;
            fighter.maxMp += item.maxMpBonus;
            fighter.critChance += item.critBonus;
            fighter.blockChance += item.dodgeBonus;

            fighter.attack += item.equipAttack;
            fighter.defense += item.equipDefense;
            fighter.range += item.equipRange;
            fighter.dodgeChance += item.equipMaxDefense;
            fighter.moveSpeed += item.speedBonus;
        } else {
            fighter.maxHp -= item.maxHpBonus;
            fighter.maxMp -= item.maxMpBonus;
            fighter.critChance -= item.critBonus;
            fighter.blockChance -= item.dodgeBonus;
            fighter.attack -= item.equipAttack;
            fighter.defense -= item.equipDefense;
            fighter.range -= item.equipRange;
            fighter.dodgeChance -= item.equipMaxDefense;
            fighter.moveSpeed -= item.speedBonus;
            if (fighter.hp > fighter.maxHp) {
                fighter.hp = fighter.maxHp;
            }
            if (fighter.mp > fighter.maxMp) {
                fighter.mp = fighter.maxMp;
            }
        }
    }

    /** Opens the action popup next to the selected inventory cell. */
    private static void openItemActionMenu(Item item) {
        String[] choices = {"\u4f7f\u7528", "\u5356\u6389", "\u67e5\u770b", "\u5f3a\u5316", "\u53d6\u6d88"};
        // The popup is anchored to a layout element chosen by page position. From selection 18 on,
        // each run of six maps onto elements 55 to 60. Selection 20 gives startIndex (2 / 6 + 1) *
        // 6 = 6 and element 43 + 20 - 6 = 57, and selection 26 gives startIndex 12 and element 57
        // again.
        int startIndex = (itemPickerMenu.cursor - 18) / 6 + 1;
        startIndex = startIndex * 6;
        Hitbox cell = gameMenuSprite.getRect(43 + itemPickerMenu.cursor - startIndex);

        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        int px = centerX + cell.x + 20;
        int py = centerY + cell.y + 3;
        itemActionMenu = new Menu(px, py, null, choices, 0);
        itemActionMenu.modal = true;
        // The popup flips to the left of the cell when it would start right of the screen centre.
        // It is then clamped inside the screen.
        if (itemActionMenu.x > centerX) {
            itemActionMenu.x = px - itemActionMenu.width - 15;
        }
        if (itemActionMenu.x + itemActionMenu.width > BaseCanvas.screenWidth) {
            itemActionMenu.x = BaseCanvas.screenWidth - itemActionMenu.width;
        }
        if (itemActionMenu.y + itemActionMenu.height > BaseCanvas.screenHeight) {
            itemActionMenu.y = BaseCanvas.screenHeight - itemActionMenu.height;
        }
        itemActionMenu.item = item;
        itemActionMenu.returnState = gameState;
        gameState = 14;
    }

    private void openSellConfirm() {
        String[] choices = {"\u51fa\u552e", "\u53d6\u6d88"};
        sellConfirmMenu = new Menu(0, 0, null, choices, 0);
        // The sell confirmation sits 8 pixels below the sell menu.
        sellConfirmMenu.y = sellListMenu.y + sellListMenu.height + 8;
        sellConfirmMenu.returnState = gameState;
        gameState = 21;
    }

    /** Shop, key '#': the bag as the shop's sell list, "name $sale" (state 19). */
    private void openSellList() {
        if (bagItems.size() > 0) {
            String[] labels = new String[bagItems.size()];
            for (int i = 0; i < labels.length; i++) {
                Item item = (Item) bagItems.elementAt(i);
                item.updatePrice();
                labels[i] = new StringBuffer().append(item.name).append(" $").append(item.price / 10).toString();
            }
            sellListMenu = new Menu(0, 0, null, labels, 4);
            sellListMenu.returnState = gameState;
            gameState = 19;
        }
    }

    private void openBuyConfirm() {
        String[] choices = {"\u8d2d\u4e70", "\u53d6\u6d88"};
        buyConfirmMenu = new Menu(0, 0, null, choices, 0);
        // The buy popup is centred horizontally, with its top at the vertical centre.
        int px = BaseCanvas.screenWidth / 2 - buyConfirmMenu.width / 2;
        int py = BaseCanvas.screenHeight / 2;
        buyConfirmMenu.x = px;
        buyConfirmMenu.y = py;
        buyConfirmMenu.modal = true;
        buyConfirmMenu.returnState = gameState;
        gameState = 20;
    }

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
        if (itemIconSprite == null) {
            itemIconSprite = new Sprite("/arm.png", "/arm.act", 0);
        }
        if (cursorImage == null) {
            cursorImage = loadImage("/index.png");
        }
        String[] ids = splitText(itemList, 9999, '+');
        String[] labels = new String[ids.length];
        shopStock.removeAllElements();
        Item.popup = null;
        for (int i = 0; i < ids.length; i++) {
            int itemId = parseInt(ids[i]);
            Item item = new Item(itemId);
            shopStock.addElement(item);
            labels[i] = item.name;
            labels[i] = new StringBuffer().append(labels[i]).append(" $").append(item.price).toString();
        }
        buyListMenu = new Menu(0, 0, null, labels, 4);
        // The state before the shop is kept so closing it can return there.
        buyListMenu.returnState = gameState;
        gameState = 18;
    }

    /**
     * Opens only if the bag is non-empty and at least one item matches the filter; otherwise
     * nothing changes and the parent stays active.
     */
    private void openItemPicker(Menu parent, String filter) {
        if (bagItems.size() > 0) {
            if (itemIconSprite == null) {
                itemIconSprite = new Sprite("/arm.png", "/arm.act", 0);
            }
            if (cursorImage == null) {
                cursorImage = loadImage("/index.png");
            }
            int matchCount;
            if ((matchCount = countMatchingItems(filter)) <= 0) {
                return;
            }
            Item[] matches = findMatchingItems(filter);
            String[] labels = new String[matches.length];
            for (int i = 0; i < matches.length; i++) {
                labels[i] = new StringBuffer().append(matches[i].name).append(" x ").append(matches[i].count).toString();
            }
            itemPickerMenu = new Menu(0, 0, null, labels, 0);
            // The count is cast to byte, so it is exact only up to 127 matches.
            itemPickerMenu.count = (byte) matchCount;
            itemPickerMenu.returnState = gameState;
            itemPickerMenu.filter = filter;
            itemPickerMenu.closable = false;
            Item.popup = null;
            refreshItemPicker();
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
        String[] ids = splitText(filter, 9999, '+');
        int count = 0;
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            int matched = 0;
            for (int k = 0; k < ids.length; k++) {
                if (item.id == parseInt(ids[k])) {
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
        String[] ids = splitText(filter, 9999, '+');
        Vector found = new Vector();
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            int matched = 0;
            for (int k = 0; k < ids.length; k++) {
                if (item.id == parseInt(ids[k])) {
                    matched = 1;
                    break;
                }
            }
            if (matched != 0) {
                found.addElement(item);
            }
        }
        Item[] matches = new Item[found.size()];
        for (int i = 0; i < found.size(); i++) {
            matches[i] = (Item) found.elementAt(i);
        }
        return matches;
    }

    /**
     * When no match is left, the previous state is restored and the picker is dropped (set to
     * null); otherwise its labels are rebuilt and an open item action menu (itemActionMenu, state 14)
     * gives back its state. On the picker's first opening no action menu is open yet.
     */
    private void refreshItemPicker() {
        int matchCount;
        if ((matchCount = countMatchingItems(itemPickerMenu.filter)) > 0) {
            Item[] matches = findMatchingItems(itemPickerMenu.filter);
            String[] labels = new String[matchCount];
            for (int i = 0; i < matches.length; i++) {
                labels[i] = new StringBuffer().append(matches[i].name).append(" x ").append(matches[i].count).toString();
            }
            itemPickerMenu.setItems(labels);
            if (itemActionMenu != null) {
                gameState = itemActionMenu.returnState;
            }
            return;
        }
        gameState = itemPickerMenu.returnState;
        itemPickerMenu = null;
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
            if ((sprite = (Sprite) sprites.elementAt(i)).spriteType == 0) {
                Fighter actor;
                if ((actor = (Fighter) sprite).state == 0 || actor.state == 1) {
                    actor.lastState = actor.state;
                    actor.savedFrame = actor.frame;
                    actor.state = 2;
                }
                // mode 0 matches the actor id, otherwise the position in the list
                if (mode == 0) {
                    if (actor.typeId == target) {
                        actor.setFrame(action);
                    }
                } else if (i == target) {
                    actor.setFrame(action);
                }
            }
        }
    }

    /**
     * Clears the camera column, the scroller and the current role's offsets, then walks actors[0]
     * from its start pixel by pixel.
     */
    private void moveLeaderTo(int x, int y, int mode) {
        mapScrollY = 0;
        mapScrollX = 0;
        if (scroller != null) {
            scroller.reset();
        }
        Fighter role = actors[activeActor];
        role.screenY = 0;
        role.screenX = 0;
        role.posY = 0;
        role.posX = 0;
        // Example: tile x 3 with tileWidth 16 gives 3*16 + 8 = 56.
        if (mode == 0) {
            // tile coordinates: aim at the tile's centre
            int left = x * tileW;
            int top = y * tileH;
            x = left + tileW / 2;
            y = top + tileH / 2;
        }
        // A non-positive speed is replaced by 4 first, so the speed restored below is always
        // positive.
        if (actors[0].moveSpeed <= 0) {
            actors[0].moveSpeed = 4;
        }
        byte savedSpeed = actors[0].moveSpeed;
        // At speed 1 each stepActor call moves one pixel, so the loops take exactly x steps in
        // direction 2, then y steps in direction 0.
        actors[0].moveSpeed = 1;
        for (int step = 0; step < x; step += actors[0].moveSpeed) {
            moveActor(actors[0], 2, false);
        }
        for (int step = 0; step < y; step += actors[0].moveSpeed) {
            moveActor(actors[0], 0, false);
        }
        actors[0].moveSpeed = savedSpeed;
        // The camera actor follows the leader's final position.
        pet.posX = actors[0].posX;
        pet.posY = actors[0].posY;
    }

    /**
     * An "ex" script such as "/ex12.txt" is skipped when getFlag(12) is 0; the number is the
     * text between index 3 and the dot. ifDepth is reset only for paths of six or more characters.
     */
    private static void loadScript(String path) {
        if (path == null) {
            return;
        }
        if (path.length() >= 6) {
            int dot = path.indexOf(".");
            scriptIfDepth = 0;
            int flagId;
            if (path.substring(1, 3).equals("ex") && (flagId = parseInt(path.substring(3, dot))) >= 0 && getFlag(flagId) == 0) {
                return;
            }
        }
        loadEnd = -1;
        currentScript = null;
        int dot;
        // 9898998 marks text that is not a number
        if ((dot = path.indexOf(".")) > 1 && parseInt(path.substring(1, dot - 1)) != 9898998) {
            currentScript = path;
        }
        try {
            String[] lines;
            if ((lines = loadStringArray(new StringBuffer().append("/script").append(path).toString())) == null) {
                return;
            }
            resetScriptState();
            // With scriptLineIndex at 0 the old lines are kept and the new ones are appended; any other
            // position clears the list and sets scriptLineIndex to -1.
            if (scriptLineIndex != 0) {
                scriptLineIndex = -1;
                scriptQueue.removeAllElements();
            }
            for (int i = 0; i < lines.length; i++) {
                // If several lines are "010", the last one wins. The index counts from the start
                // of the file just read.
                if (lines[i].equals("010")) {
                    loadEnd = i;
                }
                scriptQueue.addElement(lines[i]);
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
    private void executeCommand(String command, Fighter actor) {
        if (command != null && command.length() != 0) {
            switch (parseInt(command.substring(0, 3))) {
                case 0:
                case 60:
                    {
                        // Argument 3 is read but not used.
                        int x = resolveArg(command, 1, actor);
                        int y = resolveArg(command, 2, actor);
                        resolveArg(command, 3, actor);
                        setCamera(x, y);
                        return;
                    }
                case 1:
                    {
                        if (countArgs(command) <= 1) {
                            addDialogLine(getScriptArg(command, 1));
                            return;
                        }
                        String speaker;
                        int speakerId;
                        // With two or more arguments, a non-numeric speaker is kept as speakerName
                        // and shown as id 0.
                        if ((speakerId = parseInt(speaker = getScriptArg(command, 1))) == 9898998) {
                            messageText = speaker;
                            speakerId = 0;
                        }
                        addDialogEntry(speakerId, getScriptArg(command, 2), resolveArg(command, 3, actor), resolveArg(command, 4, actor));
                        return;
                    }
                case 2:
                    loadMapData(getScriptArg(command, 1), getScriptArg(command, 2));
                    return;
                case 3:
                    spawnEntityAt(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor), resolveArg(command, 4, actor),
                            resolveArg(command, 5, actor), resolveArg(command, 6, actor), resolveArg(command, 7, actor), actor);
                    return;
                case 4:
                    // condition: when false, skip forward to the matching end (command 5)
                    if (actor != null) {
                        if (!evalScriptCondition(getScriptArg(command, 1), actor)) {
                            if (actor.scriptPos < actor.scriptLines.length - 1) {
                                actor.scriptPos++;
                            }
                            for (int pos = actor.scriptPos; pos < actor.scriptLines.length; pos++) {
                                String line;
                                int code = parseInt((line = actor.scriptLines[actor.scriptPos]).substring(0, 3));
                                if (parseInt(line.substring(0, 3)) == 4) {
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
                    if (!evalCondition(getScriptArg(command, 1))) {
                        if (scriptLineIndex < scriptQueue.size() - 1) {
                            scriptLineIndex++;
                        }
                        for (int pos = scriptLineIndex; pos < scriptQueue.size(); pos++) {
                            String line;
                            int code = parseInt((line = (String) scriptQueue.elementAt(pos)).substring(0, 3));
                            if (parseInt(line.substring(0, 3)) == 4) {
                                scriptIfDepth++;
                            }
                            if (code == 5) {
                                if (scriptIfDepth > 0) {
                                    scriptIfDepth--;
                                }
                                if (scriptIfDepth == scriptIfTarget) {
                                    return;
                                }
                                scriptLineIndex++;
                            } else {
                                scriptLineIndex++;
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
                        int op = resolveArg(command, 3, actor);
                        int value = resolveArg(command, 2, actor);
                        switch (op) {
                            case 1:
                                value += getVariable(getScriptArg(command, 1));
                                break;
                            case 2:
                                value -= getVariable(getScriptArg(command, 1));
                                break;
                            case 3:
                                value = getVariable(getScriptArg(command, 2));
                                break;
                            case 4:
                                value = getVariable(getScriptArg(command, 1)) + getVariable(getScriptArg(command, 2));
                                break;
                            default:
                                break;
                        }
                        setVariableValue(getScriptArg(command, 1), value);
                        return;
                    }
                case 7:
                    addVariable(getScriptArg(command, 1), resolveArg(command, 2, actor));
                    return;
                case 8:
                    Audio.play(resolveArg(command, 1, actor));
                    return;
                case 9:
                    enterMap(getScriptArg(command, 1));
                    return;
                case 10:
                    resetScene();
                    return;
                case 11:
                    loadScript(getScriptArg(command, 1));
                    return;
                case 12:
                    setSpriteBounds(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor), resolveArg(command, 4, actor),
                            resolveArg(command, 5, actor), resolveArg(command, 6, actor), resolveArg(command, 7, actor));
                    return;
                case 13:
                    moveLeaderTo(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor));
                    return;
                case 14:
                    openShop(getScriptArg(command, 1));
                    return;
                case 15:
                    return;
                case 16:
                    addItems(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 17:
                    moveCamera(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 18:
                    setActorFrame(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 19:
                    extraLines = resolveArg(command, 1, actor);
                    return;
                case 20:
                    return;
                case 21:
                    showText(getScriptArg(command, 1));
                    return;
                case 22:
                    removeItem(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 23:
                    // Clears the script and rewinds to 0, so the next loadScript appends to an
                    // empty list.
                    scriptLineIndex = 0;
                    scriptQueue.removeAllElements();
                    return;
                case 24:
                    showPrompt(getScriptArg(command, 1), getScriptArg(command, 2), resolveArg(command, 3, actor));
                    return;
                case 25:
                    {
                        startWait(resolveArg(command, 1, actor));
                        return;
                    }
                case 26:
                    showHelp(resolveArg(command, 1, actor));
                    return;
                case 27:
                    startMove(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor), resolveArg(command, 4, actor));
                    return;
                case 28:
                    setActorsAction(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor));
                    return;
                case 29:
                    return;
                case 30:
                    setNpcFacing(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 31:
                    clearActors();
                    return;
                case 32:
                    setNpcVisible(resolveArg(command, 2, actor), isScriptTrue(command, 1) ? 1 : 0);
                    return;
                case 33:
                    return;
                case 34:
                    return;
                case 35:
                    shakeScreen(resolveArg(command, 1, actor));
                    return;
                case 36:
                    showGameMenu();
                    return;
                case 37:
                    moveSpritesById(resolveArg(command, 1, actor), resolveArg(command, 2, actor), resolveArg(command, 3, actor), resolveArg(command, 4, actor), resolveArg(command, 5, actor));
                    return;
                case 38:
                    return;
                case 39:
                    {
                        resolveArg(command, 1, actor);
                        return;
                    }
                case 40:
                    // Argument 1 is passed twice, as the first and the last parameter.
                    queueMovesById(resolveArg(command, 1, actor), getScriptArg(command, 2), resolveArg(command, 1, actor));
                    return;
                case 41:
                    switchMusic(getScriptArg(command, 1));
                    return;
                case 42:
                    inputLocked = isScriptTrue(command, 1);
                    return;
                case 43:
                    setHpBarTarget(null, 0);
                    return;
                case 44:
                    Audio.play(resolveArg(command, 1, actor));
                    return;
                case 45:
                    Audio.stop(resolveArg(command, 1, actor));
                    return;
                case 46:
                    Audio.playLoop(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 47:
                    return;
                case 48:
                    {
                        addRage(resolveArg(command, 1, actor));
                        return;
                    }
                case 49:
                    addExp(actors[0], resolveArg(command, 1, actor));
                    return;
                case 50:
                    levelUpPet();
                    return;
                case 51:
                    feedPet();
                    return;
                case 52:
                    setActorHp(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                    return;
                case 53:
                    // The random result is stored in the script variable "rnd".
                    setVariableValue("rnd", randomRange(resolveArg(command, 1, actor), resolveArg(command, 2, actor)));
                    return;
                case 54:
                    showMessage(getScriptArg(command, 1));
                    return;
                case 55:
                    loadMissionMap(resolveArg(command, 1, actor));
                    return;
                case 56:
                    return;
                case 57:
                    createSpriteEntry(getScriptArg(command, 1), resolveArg(command, 2, actor), resolveArg(command, 3, actor), resolveArg(command, 4, actor), getScriptArg(command, 5), getScriptArg(command, 6), resolveArg(command, 7, actor));
                    return;
                case 58:
                    freezeWorld(isScriptTrue(command, 1));
                    return;
                case 59:
                    setFillColor(resolveArg(command, 1, actor));
                    return;
                case 61:
                    setVariableTag(getScriptArg(command, 1), resolveArg(command, 2, actor));
                    return;
                case 62:
                    startBgSprite(getScriptArg(command, 1), getScriptArg(command, 2));
                    return;
                case 63:
                    townReturnScript = getScriptArg(command, 1);
                    return;
                case 64:
                    spawnRandomEntities(resolveArg(command, 1, actor), getScriptArg(command, 2));
                    return;
                case 65:
                    setVariableValue("gut", resolveArg(command, 1, actor));
                    scriptWaiting = 1;
                    return;
                case 66:
                    return;
                case 67:
                    // Energy is refilled before refreshLeader runs.
                    actors[0].mp = actors[0].maxMp;
                    refreshLeader(resolveArg(command, 1, actor));
                    return;
                case 68:
                    speakerName = getScriptArg(command, 1);
                    startSkipBanner();
                    return;
                case 69:
                    {
                        resolveArg(command, 1, actor);
                        return;
                    }
                // Commands 70 and 74-79 read the running actor's fields directly, so they need a
                // non-null actor.
                case 70:
                    setStateIfChanged(actor, resolveArg(command, 1, actor));
                    actor.aiTick = 10;
                    return;
                case 71:
                    if (actors == null) {
                        return;
                    }
                    setVariableValue("rolex", actors[0].posX);
                    setVariableValue("roley", actors[0].posY);
                    return;
                case 72:
                    if (actor == null) {
                        return;
                    }
                    setVariableValue("npcx", actor.posX);
                    setVariableValue("npcy", actor.posY);
                    return;
                case 73:
                    setVariableValue("rolehp", actors[0].hp);
                    return;
                case 74:
                    setVariableValue("npchp", actor.hp);
                    return;
                case 75:
                    setVariableValue("npcnum", countEntitiesOfKind(resolveArg(command, 1, actor)));
                    return;
                case 76:
                    actor.stateTimer = resolveArg(command, 1, actor);
                    return;
                case 77:
                    // Remembers the position of this line and the repeat count; command 78 jumps
                    // back to it while the count is above 0, decrementing each time.
                    actor.loopStart = actor.scriptPos;
                    actor.loopCount = resolveArg(command, 1, actor);
                    return;
                case 78:
                    if (actor.loopCount > 0) {
                        actor.loopCount--;
                        actor.scriptPos = actor.loopStart;
                        return;
                    }
                    break;
                case 79:
                    actor.eventId = resolveArg(command, 1, actor);
                    return;
                case 80:
                    showSelectMenu(getScriptArg(command, 1), getScriptArg(command, 2), resolveArg(command, 3, actor), resolveArg(command, 4, actor));
                    return;
                case 81:
                    levelScript = getScriptArg(command, 1);
                    return;
                case 82:
                    removeSprites(resolveArg(command, 1, actor), 0);
                    return;
                case 83:
                    showToast(getScriptArg(command, 1));
                    return;
                case 84:
                    jumpToLabel(getScriptArg(command, 1), actor);
                    return;
                case 85:
                    return;
                case 86:
                    victory = isScriptTrue(command, 1);
                    return;
                case 87:
                    clearScript = getScriptArg(command, 1);
                    return;
                case 88:
                    ensurePet();
                    return;
                case 89:
                    dismissPet();
                    return;
                case 90:
                    {
                        // Every '+' in the first argument is turned into "|" before it is passed
                        // to Storage.save.
                        Storage.save(replaceCharWith(getScriptArg(command, 1), '+', "|"), getScriptArg(command, 2));
                        return;
                    }
                case 91:
                    saveGame();
                    return;
                case 92:
                    loadGame();
                    return;
                case 93:
                    openSettings();
                    return;
                case 94:
                    backToTitle();
                    return;
                case 95:
                    if (actor != null) {
                        actor.moveBy(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
                        return;
                    }
                    break;
                case 96:
                    if (actor != null) {
                        int speed;
                        // Speeds outside 1..100 fall back to baseSpeed, which also keeps the byte
                        // cast from overflowing.
                        if ((speed = resolveArg(command, 1, actor)) <= 0 || speed > 100) {
                            speed = actor.baseSpeed;
                        }
                        actor.moveSpeed = (byte) speed;
                        return;
                    }
                    break;
                case 97:
                    return;
                case 98:
                    if (actor != null) {
                        int value = resolveArg(command, 1, actor);
                        // Argument 2 selects the axis, 0 for X. The limit is only ever raised,
                        // never lowered.
                        if (resolveArg(command, 2, actor) == 0) {
                            if (value > actor.right) {
                                actor.right = value;
                                break;
                            }
                        } else if (value > actor.bottom) {
                            actor.bottom = value;
                        }
                        return;
                    }
                    break;
                case 99:
                    if (actor != null) {
                        int value = resolveArg(command, 1, actor);
                        // Unlike command 98, the minimum is replaced outright, even if lower.
                        if (resolveArg(command, 2, actor) == 0) {
                            actor.left = value;
                            break;
                        }
                        actor.top = value;
                        return;
                    }
                    break;
                case 100:
                    return;
                case 101:
                    if (actor != null) {
                        actor.randomValue = randomRange(resolveArg(command, 1, actor), resolveArg(command, 2, actor));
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
                keyPressed(53);
                break;
            case 1:
                keyPressed(49);
                chargeKeyHeld = false;
                break;
            case 2:
                keyPressed(51);
                break;
            case 3:
                keyPressed(55);
                break;
            case 4:
                keyPressed(57);
                break;
            case 5:
                arrowTimer = 5;
                portraitPhase = 1;
                freezeWorld(true);
                break;
            case 6:
                dashUsed = true;
                actors[0].state = 8;
                actors[0].frame = 0;
                actors[0].attackMode = 0;
                break;
            case 7:
                actors[0].startBlock();
                break;
            // Command 8 opens the same menu as command 0.
            case 8:
                keyPressed(53);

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
                int event = parseInt(line.substring(0, 0 + 3));
                String lineLabel = line.substring(3, line.length());
                if (event == 85 && lineLabel != null && lineLabel.length() > 0 && lineLabel.equals(label)) {
                    npc.scriptPos = i;
                }
            }
        } else {
            for (int i = 0; i < scriptQueue.size(); i++) {
                line = (String) scriptQueue.elementAt(i);
                int event = parseInt(line.substring(0, 0 + 3));
                String lineLabel = line.substring(3, line.length());
                if (event == 85 && lineLabel != null && lineLabel.length() > 0 && lineLabel.equals(label)) {
                    // When this runs from a queued line, the increment in runEventQueue moves
                    // execution to the line after the label.
                    scriptLineIndex = i;
                }
            }
        }
    }

    private static void logLine(String msg) {
        System.out.println(msg);
    }

    /**
     * menuid is reset to -1 so a script can tell that no choice has been made yet. scriptWaiting
     * pauses the queue while the menu, state 32, is open.
     */
    private static void showSelectMenu(String items, String title, int x, int y) {
        setVariableValue("menuid", -1);
        String options[] = splitText(items, 9999, '+');
        String menuTitle = title;
        if (title == null) {
            menuTitle = "请选择";
        }
        dialogMenu = new Menu(x, y, menuTitle, options, 0);
        dialogMenu.moveBy(10, 0);
        dialogMenu.returnState = gameState;
        gameState = 32;
        scriptWaiting = 1;
    }

    private static void addVariable(String name, int value) {
        Point p = new Point();
        p.name = name;
        p.value = value;
        scriptVariables.addElement(p);
    }

    public static void freezeWorld(boolean frozen) {
        worldFrozen = frozen;
    }

    /**
     * One queued line runs per call, and only while scriptWaiting is 0. The first elementAt needs
     * scriptLineIndex to be inside the queue. Lines covered by extraLines run in the same call, but only
     * the in-range ones.
     */
    private void runEventQueue() {
        String line;
        if (scriptQueue.size() > 0) {
            if (scriptWaiting == 0) {
                line = (String) scriptQueue.elementAt(scriptLineIndex);
                executeCommand(line, null);
                scriptLineIndex++;
                while (extraLines > 0) {
                    if (scriptLineIndex >= 0 && scriptLineIndex < scriptQueue.size()) {
                        line = (String) scriptQueue.elementAt(scriptLineIndex);
                        executeCommand(line, null);
                    }
                    scriptLineIndex++;
                    extraLines--;
                }

                skipPendingEvents(line);

                // When the end is passed, the queue is emptied and the index is rewound, so a new
                // script starts at line 0.
                if (scriptLineIndex >= scriptQueue.size()) {
                    scriptLineIndex = 0;
                    scriptQueue.removeAllElements();
                }
            }

        }

    }

    private static Fighter findNpcById(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.spriteType == 0) {
                Fighter npc = (Fighter) s;
                if (npc.typeId == id) {
                    return npc;
                }
            }
        }
        return null;
    }

    private void setNpcVisible(int id, int visible) {
        Fighter npc = findNpcById(id);
        if (npc != null) {
            if (visible == 0) {
                npc.canAct = false;
            } else {
                npc.canAct = true;
            }
        }
    }

    private static void moveSpritesById(int id, int x, int y, int layer, int path) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.spriteType == 0) {
                Fighter npc = (Fighter) s;
                if (npc.typeId == id) {
                    npc.moveTo(x, y, layer, path);
                }
            }
        }
    }

    private static void restorePlayer() {
        actors[0].hp = actors[0].maxHp;
        actors[0].mp = actors[0].maxMp;
        actors[0].locked = false;
    }

    private void stepMove() {
        if (panning) {
            updateCameraBounds();

            // Camera offsets are negative pixels, so a target tile of 10 with 16-pixel tiles gives
            // targetX = -160. With cameraX = -100 and speed 6, only the second horizontal branch fires,
            // scrolling to -106.
            int targetX = -this.panTargetX * tileW;
            int targetY = -this.panTargetY * tileH;
            int scrollX = absValue(mapScrollX);
            int scrollY = absValue(mapScrollY);
            int maxScrollX = mapCols * tileW - BaseCanvas.screenWidth;
            int maxScrollY = mapRows * tileH - BaseCanvas.screenHeight;

            boolean canMoveLeft = true;
            boolean canMoveRight = true;
            boolean canMoveUp = true;
            boolean canMoveDown = true;

            // Each axis moves a full step only while more than moveSpeed pixels remain and the
            // step stays inside the 0..maxScrollX or 0..maxScrollY scroll range. The camera can therefore stop up
            // to moveSpeed pixels short of the target.
            if (mapScrollX + panSpeed < targetX && scrollX - panSpeed >= 0) {
                panMap(panSpeed, 0);
                if (scroller != null) {
                    scroller.shift(-panSpeed, 0);
                }
            } else {
                canMoveLeft = false;
            }

            if (mapScrollX - panSpeed > targetX && scrollX + panSpeed <= maxScrollX) {
                panMap(-panSpeed, 0);
                if (scroller != null) {
                    scroller.shift(panSpeed, 0);
                }
            } else {
                canMoveRight = false;
            }

            if (mapScrollY + panSpeed < targetY && scrollY - panSpeed >= 0) {
                panMap(0, panSpeed);
                if (scroller != null) {
                    scroller.shift(0, -panSpeed);
                }
            } else {
                canMoveUp = false;
            }

            if (mapScrollY - panSpeed > targetY && scrollY + panSpeed <= maxScrollY) {
                panMap(0, -panSpeed);
                if (scroller != null) {
                    scroller.shift(0, panSpeed);
                }
            } else {
                canMoveDown = false;
            }

            // The move ends only when no axis can step. Clearing scriptWaiting then lets the event
            // queue resume.
            if (canMoveLeft == false && canMoveRight == false && canMoveUp == false && canMoveDown == false) {
                panning = false;
                scriptWaiting = 0;
            }
        }
    }

    private void startMove(int x, int y, int speed, int isSync) {
        this.panTargetX = x;
        this.panTargetY = y;
        // This turns the target tile into the camera's top-left tile so the target ends up
        // centered. With a 240-pixel screen and 16-pixel tiles, 240/16/2 = 7, so tile 20 becomes
        // 13.
        this.panTargetX -= BaseCanvas.screenWidth / tileW / 2;
        this.panTargetY -= BaseCanvas.screenHeight / tileH / 2;
        if (speed <= 0) {
            speed = 6;
        }
        this.panSpeed = speed;
        panning = true;
        scriptWaiting = 1;

        // The start position is recorded only on the first move since the last startWait, which
        // resets panCount.
        if (panCount == 0) {
            this.panStartX = mapScrollX;
            this.panStartY = mapScrollY;
        }
        panCount++;
        // A synchronous move runs stepMove in a loop right away. Once panning turns false, the
        // remaining calls do nothing.
        if (isSync == 1) {
            int step = absValue(this.panTargetX * tileW + this.panTargetY * tileH - (x + y));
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
        scriptWaiting = 1;
        panCount = 0;
    }

    public static void showMessage(String text) {
        XMidlet.screen.messageBox.show(text);
    }

    public static void showNotice(String msg, int frame) {
        MessageBox.show(msg, frame);
    }

    private static void addMoney(int n) {
        coins += n;
    }

    private void createServiceMenu() {
        String[] items = {"随身商店", "金钱5万", "连升5级"};
        this.packageMenu = new Menu(0, 0, "增值服务", items, 0);
        this.packageMenu.serviceMode = true;
        this.packageMenu.returnState = gameState;
        gameState = 35;
    }

    /**
     * autoClose is off, so the panel stays until answered. promptCommand holds the command to act
     * on.
     */
    private static void showPrompt(String title, String content, int cmd) {
        promptCommand = cmd;
        tipPanel = new Panel(title, content, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        tipPanel.autoClose = false;
        tipPanel.okLabel = "确定";
        tipPanel.cancelLabel = "取消";
        tipPanel.returnState = gameState;
        gameState = 22;
    }

    /**
     * After a removal, i is stepped back so the element that shifted into slot i is still checked.
     * hoverIndex is reset because indices shift. Type 0 matches id, and any other type matches
     * groupId.
     */
    private static void removeSprites(int id, int type) {
        hoverIndex = -1;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.spriteType == 0) {
                Fighter npc = (Fighter) s;
                if (type == 0) {
                    if (npc.typeId == id) {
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
    private static void setPlayerVisible(int index, int visible) {
        if (visible == 0) {
            actors[index].canAct = true;
        } else {
            actors[index].canAct = false;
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
            if (sprite.spriteType == 0) {
                Fighter candidate = (Fighter) sprite;
                boolean matches = false;
                if (type == 0) {
                    matches = candidate.typeId == id;
                } else {
                    matches = candidate.groupId == id;
                }
                if (matches) {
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
                npc.moveSpeed = (byte) speed;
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
        coins -= n;
        if (coins < 0) {
            coins = 0;
        }
    }

    /**
     * The result is also written to the "money" script variable, but only if that variable already
     * exists.
     */
    private static boolean hasMoney(int n) {
        if (coins >= n) {
            setVariableValue("money", 1);
            return true;
        } else {
            setVariableValue("money", 0);
            return false;
        }
    }

    /**
     * An npcId of 0 means the player. Any other npcId is taken as an NPC id, so an NPC with id 0
     * cannot be turned from here.
     */
    private static void setNpcFacing(int npcId, int facing) {
        if (npcId == 0) {
            actors[0].facing = Fighter.directionOf(facing);
        } else {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                if (s.spriteType == 0) {
                    Fighter npc = (Fighter) s;
                    if (npc.typeId == npcId) {
                        npc.facing = Fighter.directionOf(facing);
                    }
                }
            }
        }

    }

    private static boolean evalCondition(String cond) {
        return evalScriptCondition(cond, null);
    }

    // Compares "left<op>right" where op is one of < = > ! and each side is a number or a variable
    private static boolean evalScriptCondition(String cond, Fighter npc) {
        int leftValue;
        int rightValue;
        String leftName;
        String rightName;
        int opIndex;

        scriptIfTarget = scriptIfDepth;
        scriptIfDepth++;
        String[] signs;

        if (npc != null) {
            npc.ifTarget = npc.ifDepth;
            npc.ifDepth++;

        }

        if (cond == null || cond.equals("")) {
            return false;
        }

        signs = new String[]{"<", "=", ">", "!"};
        opIndex = 0;
        int opPos = 0;
        for (int i = 0; i < signs.length; i++) {
            opPos = cond.indexOf(signs[i]);
            if (opPos >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opPos < 0) {
            return false;
        }
        leftName = cond.substring(0, opPos);
        leftValue = 0;
        if (hasVariable(leftName)) {
            leftValue = getVariable(leftName);

        } else {
            String refName = parseVarRef(leftName);
            if (refName != null) {
                leftValue = resolveValue(refName, npc);

            }
        }

        rightName = cond.substring(opPos + 1,
                cond.length());
        // 9898998 is the "not a number" result, so a literal 9898998 on the right is looked up as
        // a variable name instead. A left side that is neither a variable nor a &reference counts
        // as 0.
        rightValue = parseInt(rightName);
        if (rightValue == 9898998) {
            if (hasVariable(rightName)) {
                rightValue = getVariable(rightName);
            } else {
                String refName = parseVarRef(rightName);
                if (refName != null) {
                    rightValue = resolveValue(refName, npc);
                }
            }
        }

        if (opPos < 0) {
            return false;
        }

        switch (opIndex) {
            case 0:
                if (leftValue < rightValue) {
                    return true;
                }
                return false;
            case 1:
                if (leftValue == rightValue) {
                    return true;
                }
                return false;
            case 2:
                if (leftValue > rightValue) {
                    return true;
                }
                return false;
            case 3:
                if (leftValue != rightValue) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // 9898998 marks a value that could not be resolved
    private static int resolveValue(String name, Fighter npc) {
        int value = 9898998;
        if (name.equals("npcstate")) {
            if (npc != null) {
                value = npc.spriteSet;
            }
        } else if (name.equals("actstate")) {
            value = npc.state;
        } else if (name.equals("suffernum")) {
            value = npc.stepCount;

        } else if (name.equals("hp")) {
            value = npc.hp;
        } else if (name.equals("nrnd")) {
            value = npc.randomValue;
        } else if (name.equals("rx")) {
            value = actors[0].posX;
        } else if (name.equals("ry")) {
            value = actors[0].posY;
        } else if (name.equals("nx")) {
            if (npc != null) {
                value = npc.posX;
            }
        } else if (name.equals("ny")) {
            if (npc != null) {
                value = npc.posY;
            }
        } else if (name.equals("rlevel")) {
            value = actors[0].level;
        } else if (name.equals("nlevel")) {
            if (npc != null) {
                value = npc.level;
            }
        } else if (name.equals("buy0")) {
            return bonusValues[0];

        }
        return value;
    }

    /**
     * Only existing variables change, since nothing here creates one. With duplicate names, every
     * copy is updated.
     */
    public static void setVariableValue(String name, int value) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            Point p = (Point) scriptVariables.elementAt(i);
            if (p.name.equals(name)) {
                p.value = value;
            }
        }
    }

    public static void setVariableTag(String name, int tag) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            Point p = (Point) scriptVariables.elementAt(i);
            if (p.name.equals(name)) {
                p.tag = tag;
            }
        }
    }

    private static boolean hasVariable(String name) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            Point p = (Point) scriptVariables.elementAt(i);
            if (p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing variable reads as 0, the same as a stored 0, so use hasVariable to tell them
     * apart. With duplicates, the first match wins.
     */
    public static int getVariable(String name) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            Point p = (Point) scriptVariables.elementAt(i);
            if (p.name.equals(name)) {
                return p.value;
            }
        }
        return 0;
    }

    public static int getVariableTag(String name) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            Point p = (Point) scriptVariables.elementAt(i);
            if (p.name.equals(name)) {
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
    private boolean isScriptTrue(String line, int index) {
        String arg = getScriptArg(line, index);
        if (arg != null
                && (arg.equals("TRUE") || arg.equals("true") || arg.equals("真") || arg.equals("开"))) {
            return true;
        }
        return false;
    }

    /**
     * An argument may be a number, a variable name, or &name. Exceptions are swallowed, and value
     * keeps its last value, which can be 9898998 if the failure came after parsing.
     */
    private int resolveArg(String line, int index, Fighter npc) {
        int value = 0;
        try {
            String arg = getScriptArg(line, index);
            value = parseInt(arg);
            if (value == 9898998) {

                if (hasVariable(arg)) {
                    value = getVariable(arg);
                } else {
                    String refName = parseVarRef(arg);
                    if (refName != null) {
                        value = resolveValue(refName, npc);
                    } else {
                        System.out.println("变量值错误!");
                    }
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * s must be non-empty, because charAt(0) is read before any length check.
     */
    private static String parseVarRef(String s) {
        if (s.charAt(0) == '&') {
            return s.substring(1, s.length());
        }
        return null;
    }

    private void enterMap(String mapName) {
        mapTitle = mapName;
        gameState = 5;
        // The index is clamped in case randomRange returns its upper bound.
        this.hintIndex = randomRange(0, hints.length);
        if (this.hintIndex >= hints.length) {
            this.hintIndex = hints.length - 1;
        }
        this.dialogLines = splitLines(hints[this.hintIndex], BaseCanvas.screenWidth - 30);
        clearMapData();
        this.bgImage = null;
        if (this.mainMenuSprite != null) {
            this.mainMenuSprite = null;
        }
        enemiesAlive = 0;
        if (this.skillSprite != null) {
            this.skillSprite = null;
        }
        if (actors[0] != null) {
            actors[0].locked = false;
        }
        startTransition(3);
    }

    /**
     * Arrays are reallocated at full capacity rather than cleared. The player is re-added, and so
     * is the pet while petOut is set.
     */
    private static void clearMapData() {
        imageCount = 0;
        imageKeys = null;
        images = null;
        imageKeys = new String[cacheSize];
        images = new Image[cacheSize];

        effectCount = 0;
        effectKeys = null;
        effects = null;
        effectKeys = new String[effectCacheSize];
        effects = new Effect[effectCacheSize];

        sprites.removeAllElements();
        addObject(actors[0]);
        if (petOut) {
            addObject(pet);
        }
        overlayImage = null;
        objectLayers = null;

        sceneReadPos = 0;

        mapEvents.removeAllElements();

        objectLayers = null;
        eventLayers = null;

    }

    /**
     * The pet is found by heroId. Setting petOut marks it as out, which clearMapData and
     * dismissPet depend on. It appears on the player's tile.
     */
    private void ensurePet() {
        if (findEntityById(petTypeId) == null) {
            petOut = true;
            addObject(pet);
            String msgs[] = {"呱呱..主人!我来啦!", "HOHO出来啦!",
                "主人我来了!", "咕...", pet.level + "级宠物"};
            pet.say(msgs[randomRange(0, msgs.length)]);
            pet.bubbleTimer = 25;
            pet.posX = actors[0].posX;
            pet.posY = actors[0].posY;

        }
    }

    private void dismissPet() {
        if (petOut) {
            petOut = false;
            removeSprites(petTypeId, 0);
            pet.aiState = 0;
        }
    }

    private void levelUpPet() {
        if (petOut) {
            pet.level++;
            showToast("宠物升为" + pet.level + "级");
        }
    }

    /**
     * Pet food is capped at 2 and only counts while the pet is out.
     */
    private static void feedPet() {
        if (petOut) {
            petFood++;
            if (petFood > 2) {
                petFood = 2;
            }
        }
    }

    private static void clearData() {
        eventRecords.removeAllElements();
        mapData = null;
        tileLayers = null;
        collisionLayers = null;
    }

    private void resetScene() {
        if (getVariable("d") > 50) {
            switchMusic("/b2.mid");
        } else {
            switchMusic("/b1.mid");
        }
        // A saved position is applied only once, and positionSaved is cleared first.
        if (currentScript != null) {
            scriptPath = currentScript;
        }
        titleTimer = 20;
        inputDelay = 5;

        if (positionSaved) {
            positionSaved = false;
            if (this.scroller != null) {
                moveLeaderTo(savedPosX, savedPosY, 1);
            }
            mapScrollX = savedScrollX;
            mapScrollY = savedScrollY;
            actors[0].posX = savedPosX;
            actors[0].posY = savedPosY;
            actors[0].screenX = savedScreenX;
            actors[0].screenY = savedScreenY;
            actors[0].facing = (byte) savedFacing;
        }

        actors[0].state = 0;
        actors[0].frame = 0;
        actors[0].canAct = true;
        actors[0].dead = false;
        actors[0].deathTick = 0;
        actors[0].aiState = 0;

        gameState = 2;
        flashing = false;
        dashTicks = 0;
        dashUsed = false;
        hpBarTarget = null;
        burstActive = false;
        arrowTimer = 0;

        panCount = 0;
        victory = false;
        actors[0].canAct = true;
        actors[0].state = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s != null && s.spriteType == 1) {
                sprites.removeElementAt(i--);
            }
        }
        if (countEntitiesOfKind(1) > 0) {
            disableActorsOnEvent("true");
        }
    }

    public static void showToast(String msg) {
        addTextPanel(msg, 30);
    }

	private static void addTextPanel(String text, int limit) {
		EventTask task = new EventTask();
		task.limit = limit;
		task.text = text;
		task.type = 2;
		task.offset = 0;
		// A limit of 0 falls back to 40.
		if (limit == 0) {
			task.limit = 40;
		}
		task.lines = splitLines(task.text, BaseCanvas.screenWidth - BaseCanvas.charWidth * 3);
		for (int i = 0; i < task.lines.length; i++) {
			int lineWidth;
			if ((lineWidth = measureText(task.lines[i])) > task.maxWidth) {
				task.maxWidth = lineWidth;
			}
		}
		scriptWaiting = 1;
		EventTask.queue.addElement(task);
	}

	private static void setBoxState(int flagIndex) {
		if (getFlag(flagIndex) == 0) {
			GameScreen.setVariableValue("box", 0);
			return;
		}
		GameScreen.setVariableValue("box", 1);
	}

	private void startTransition(int duration) {
		transitioning = true;
		transitionTimer = duration;
		scriptWaiting = 1;
	}

	private static void spawnEntity(int id, int flagIndex, int x, int y, String name, int targetId) {
		Fighter entity;
		(entity = new Fighter(id)).spawnX = x;
		entity.spawnY = y;
		entity.posX = entity.spawnX;
		entity.posY = entity.spawnY;
		entity.phase = 0;
		entity.flagId = flagIndex;
		entity.name = name;
		entity.targetId = targetId;
		if (getFlag(flagIndex) == 0) {
			entity.phase = 1;
		}
		addObject(entity);
	}

	private void spawnEntityAt(int type, int x, int y, int phase, int knockX, int knockY, int lifeTime, Fighter spawner) {
		if (Fighter.dataTable.getValue(type, 1) == 1) {
			for (int i = 0; i < eventRecords.size(); i++) {
				String[] data;
				// A tracked type is not spawned again, and enemiesAlive is not raised, once the current
				// event's entry is marked "1".
				if ((data = (String[]) eventRecords.elementAt(i)) != null && this.mapNumber == parseInt(data[1]) && this.eventStates[i].equals("1")) {
					return;
				}
			}
			enemiesAlive += 1;
		}
		Fighter entity = new Fighter(type);
		entity.screenX = entity.posX = entity.spawnX = x;
		entity.screenY = entity.posY = entity.spawnY = y;
		entity.knockX = knockX;
		entity.knockY = knockY;
		entity.lifeTimer = lifeTime;
		entity.phase = (byte) phase;
		if (spawner != null) {
			entity.attack = spawner.attack;
			entity.range = spawner.range;
		}
		addObject(entity);
	}

	private void spawnDrop(int type, int x, int y, int phase) {
		if (Fighter.dataTable.getValue(type, 1) == 1) {
			for (int i = 0; i < eventRecords.size(); i++) {
				String[] data;
				if ((data = (String[]) eventRecords.elementAt(i)) != null && this.mapNumber == parseInt(data[1])) {
					if (eventStates != null) {
						if (eventStates[i].equals("1")) {
							return;
						}
					}
				}
			}
			enemiesAlive += 1;
		}
		Fighter drop = new Fighter(type);
		drop.screenX = drop.posX = drop.spawnX = x;
		drop.screenY = drop.posY = drop.spawnY = y;
		drop.phase = (byte) phase;
		addObject(drop);
	}

	private static void createSpriteEntry(String displayName, int x, int y, int phase, String imageSpec, String scriptName, int facing) {
		Fighter entity = new Fighter();
		entity.screenX = entity.posX = entity.spawnX = x;
		entity.screenY = entity.posY = entity.spawnY = y;
		entity.phase = (byte) phase;
		// An entry with no name text gets kind 2, and one with text gets kind 3.
		if (scriptName == null || scriptName.length() <= 0) {
			entity.kind = 2;
		}
		else {
			entity.kind = 3;
		}
		entity.typeId = 9999;
		entity.defaultAction = facing;
		entity.displayName = displayName;
		entity.scriptName = scriptName;
		String[] imgParts;
		// Only the first '|' field of imageSpec names the files: "npc|..." loads "/npc.png" and
		// "/npc.act".
		entity.spritePath = "/" + (imgParts = splitText(imageSpec, 9999, '|'))[0] + ".png";
		entity.actPath = "/" + imgParts[0] + ".act";
		entity.loadSprite(entity.spritePath, entity.actPath, 0);
		addObject(entity);
	}

	private static void spawnRandomEntities(int count, String monsterList) {
		String[] typeNames = splitText(monsterList, 100, '+');
		for (int i = 0; i < count; i++) {
			int spawnRx = 15;
			int spawnRy = BaseCanvas.screenHeight / 2 - 20;
			// Positions are chosen relative to the player's screen origin (posX - spawnX) and kept
			// spawnRx pixels in from the sides.
			int x = actors[0].posX - actors[0].spawnX + randomRange(spawnRx, BaseCanvas.screenWidth - spawnRx * 2);
			int y = actors[0].posY - actors[0].screenY + randomRange(spawnRy, BaseCanvas.screenHeight);
			// pick new random positions until a free spot is found
			while (isBlockedPixel(x, y)) {
				x = actors[0].posX - actors[0].spawnX + randomRange(spawnRx, BaseCanvas.screenWidth - spawnRx * 2);
				y = actors[0].posY - actors[0].screenY + randomRange(spawnRy, BaseCanvas.screenHeight);
			}
			int type = parseInt(typeNames[randomRange(0, typeNames.length)]);
			Fighter entity;
			(entity = new Fighter(type)).screenX = entity.posX = entity.spawnX = x;
			entity.screenY = entity.posY = entity.spawnY = y;
			if (entity.kind == 1) {
				enemiesAlive += 1;
			}
			addObject(entity);
		}
	}

	private void showText(String content) {
		this.scriptText = GameScreen.replaceChar(content, '\\', '\n');
		this.creditsScroll = 0;
		scriptWaiting = 1;
		// This keeps the state to return to when showText is called again while text is already
		// showing, so 25 never overwrites it.
		if (subState != 25) {
			subState = gameState;
		}
		gameState = 25;
	}

	private void addDialogLine(String text) {
		DialogLine line = new DialogLine(replaceCharWith(text, '+', "|"));
		messages.addElement(line);
		messageText = null;
		scriptWaiting = 1;
	}

	private void addDialogEntry(int speakerId, String text, int yPos, int xPos) {
		// The tag comes from row 0 of the data table and is cleared after each entry, so every
		// entry looks it up again. With no tag, the entry becomes a plain line.
		if (messageText == null) {
			messageText = Fighter.dataTable.getText(0, speakerId);
		}
		String value = replaceCharWith(text, '+', "|");
		DialogLine line = null;
		line = messageText == null ? new DialogLine(value) : new DialogLine(messageText, value, xPos, yPos);
		messages.addElement(line);
		messageText = null;
		scriptWaiting = 1;
	}

	private void drawDialog(Graphics g) {
		if (messages == null || messages.size() == 0) {
			return;
		}
		DialogLine dialog = null;
		// Only the first queued line is drawn. Fighter bubble timers from sprite index 3 on are
		// reset every frame while a line is showing.
		dialog = (DialogLine) messages.elementAt(0);
		if (dialog != null) {
			dialog.draw(g);
			for (int i = 3; i < sprites.size(); i++) {
				Sprite sprite;
				if ((sprite = (Sprite) sprites.elementAt(i)).spriteType == 0) {
					Fighter npc = (Fighter) sprite;
					npc.bubbleTimer = 0;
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

	private static String[] splitLines(String text, int maxWidth) {
		return splitText(text, maxWidth, '\n');
	}

	// splits on sep, '\n' and '|', and wraps lines wider than xLimit pixels
	public static String[] splitText(String text, int xLimit, char sep) {
		if (xLimit == -1) {
			xLimit = 9999;
		}
		if (xLimit == 0) {
			xLimit = BaseCanvas.screenWidth - BaseCanvas.charWidth;
		}
		int tokenStart = 0;
		int lineWidth = 0;
		Vector tokens = new Vector();
		// Adding sep at the end flushes the last token, so the vector always holds at least one
		// element when the empty-tail check below runs.
		String workLine = text + sep;
		for (int index = 0; index < workLine.length(); index++) {
			if (lineWidth >= xLimit || workLine.charAt(index) == sep || workLine.charAt(index) == '\n' || workLine.charAt(index) == '|') {
				{
					tokens.addElement(new String(workLine.substring(tokenStart, index)));
				}
				tokenStart = index;
				// Only sep is dropped. A '\n' or '|' that is not sep stays as the first character
				// of the next token, and so does the character where a width break happens.
				if (workLine.charAt(index) == sep) {
					tokenStart += 1;
				}
				lineWidth = 0;
			}
			if (workLine.charAt(index) != sep && workLine.charAt(index) != '\n' && workLine.charAt(index) != '|' && workLine.charAt(index) != markupChars[0] && workLine.charAt(index) != markupChars[1] && workLine.charAt(index) != markupChars[2]) {
				lineWidth += BaseCanvas.font.charWidth(workLine.charAt(index));
			}
		}
		String lastToken;
		// A trailing separator leaves an empty last token, which is removed: "ab," with sep ','
		// gives {"ab"}, not {"ab", ""}.
		if ((lastToken = (String) tokens.elementAt(tokens.size() - 1)).equals("") || lastToken.length() == 0) {
			tokens.removeElementAt(tokens.size() - 1);
		}
		String[] result = new String[tokens.size()];
		for (int j = 0; j < tokens.size(); j++) {
			result[j] = (String) tokens.elementAt(j);
		}
		tokens.removeAllElements();
		return result;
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
		messageDone = false;
		messageY = 0;
		messageX = 0;
		messageOpen = true;
		skipMessages = false;
		scriptWaiting = 1;
		subState = gameState;
		gameState = 15;
	}

	private void drawSkipBanner(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (skipMessages) {
			gameState = subState;
			scriptWaiting = 0;
		}
		String[] lines = splitLines(speakerName, BaseCanvas.screenWidth - BaseCanvas.charWidth * 3);
		if (messageOpen) {
			// Text scrolls up 2 pixels per frame while the banner grows 3 per frame. Once it
			// passes two line heights, the height is held there.
			messageY += 2;
			if (messageDone) {
				messageX -= 3;
				// After shrinking below 0, skipMessages is set, so the next frame restores the saved
				// state.
				if (messageX < 0) {
					skipMessages = true;
					messageOpen = false;
				}
			} else {
				messageX += 3;
			}
			int bannerY = (BaseCanvas.screenHeight >> 1) - messageX - 20;
			g.setColor(16777215);
			g.fillRect(-1, bannerY, BaseCanvas.screenWidth + 2, messageX * 3);
			g.setClip(0, bannerY + 3, BaseCanvas.screenWidth, messageX * 3 - 5);
			if (messageX > BaseCanvas.lineHeight * 2) {
				messageX = BaseCanvas.lineHeight * 2;
				g.setColor(16776960);
				for (int k = 0; k < lines.length; k++) {
					int lineW = BaseCanvas.font.stringWidth(lines[k]);
					// The subtraction binds tighter than >>, so each line is centred: (screenWidth
					// - lineW) / 2.
					drawOutlinedText(g, lines[k], BaseCanvas.screenWidth - lineW >> 1, bannerY + messageX * 4 - BaseCanvas.lineHeight + (BaseCanvas.lineHeight + 2) * k - messageY, 16575715, 5310036);
				}
				// The banner closes once the text has scrolled past the box. With lineHeight 16
				// and 2 lines, that is at 32*3 + 18*2 = 132.
				if (messageY >= messageX * 3 + (BaseCanvas.lineHeight + 2) * lines.length) {
					messageDone = true;
				}
			}
		}
		// The clip is reset so the skip label can draw outside the banner.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (!skipMessages) {
			g.drawString("跳过", BaseCanvas.screenWidth - (BaseCanvas.charWidth + 2) * 2, BaseCanvas.screenHeight - BaseCanvas.lineHeight - BaseCanvas.lineHeight / 2, 0);
		}
	}

	public final void triggerEntity(Fighter entity) {
		// Only entities with no hp left are handled.
		if (entity == null || entity.hp > 0) {
			return;
		}
		entity.dead = true;
		if (entity.kind == 1) {
			if (entity.heightOffset == 0) {
				entity.heightOffset = -10;
			}
			entity.attackDist = 7;
			entity.hopStep = 25;
			entity.stepIndex = 0;
			entity.stepLimit = 5;
			entity.deathFrames = 5;
			entity.state = 4;
			entity.setFrame(entity.side + 6);
			// money and item drops depend on the enemy's tier
			switch (entity.tier) {
			case 0: {
				int drops = randomRange(3, 6);
				for (int i = 0; i < drops; i++) {
					if (chanceRoll(100, 2)) {
						// Money shares are passed negated. entity.dropId and the item values further
						// down are passed unchanged.
						int share = (entity.rewardGold + percentOf(entity.rewardGold, 10)) / drops;
						spawnArmEffect(-(share + randomRange(0, 4)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 2)) {
						spawnArmEffect(entity.dropId, entity.posX, entity.posY);
					}
				}
				break;
			}
			case 1: {
				int drops = randomRange(5, 11);
				for (int i = 0; i < drops; i++) {
					if (chanceRoll(100, 5)) {
						int share = (entity.rewardGold + percentOf(entity.rewardGold, 10)) / drops;
						spawnArmEffect(-(share + randomRange(1, 6)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 5)) {
						spawnArmEffect(entity.dropId, entity.posX, entity.posY);
					}
				}
				break;
			}
			case 2: {
				int drops = randomRange(8, 15);
				for (int i = 0; i < drops; i++) {
					if (chanceRoll(100, 7)) {
						int share = entity.rewardGold + percentOf(entity.rewardGold, 10) / drops;
						spawnArmEffect(-(share + randomRange(5, 10)), entity.posX, entity.posY);
					}
					if (chanceRoll(100, 5)) {
						spawnArmEffect(entity.dropId, entity.posX, entity.posY);
					}
				}
				int roll;
				if ((roll = randomRange(0, 1000)) < 5) {
					spawnArmEffect(randomRange(178, 203), entity.posX, entity.posY);
				}
				break;
			}
			case 3: {
				int drops = randomRange(12, 18);
				for (int i = 0; i < drops; i++) {
					if (chanceRoll(100, 10)) {
						int amount = entity.rewardGold + percentOf(entity.rewardGold, 10);
						spawnArmEffect(-(amount + randomRange(5, 10)), entity.posX, entity.posY);
					}
				}
				int[] dropTable;
				if ((dropTable = Item.getDropTable(entity.dropId)) != null && chanceRoll(100, 5)) {
					spawnArmEffect(randomRange(0, dropTable.length), entity.posX, entity.posY);
				}
				break;
			}
			default:
				break;
			}
			// With bonusValues[2] set to 1, exp 30 gives the player 60 and bonusExp 15.
			// Otherwise it gives 30 and 10.
			if (GameScreen.bonusValues != null && GameScreen.bonusValues[2] == 1) {
				actors[0].exp += entity.exp * 2;
				bonusExp += entity.exp / 2;
			}
			else {
				actors[0].exp += entity.exp;
				bonusExp += entity.exp / 3;
			}
			// enemiesAlive counts living tracked enemies. It goes up when one is spawned and reaches 0
			// when the last one dies.
			enemiesAlive -= 1;
			if (enemiesAlive <= 0) {
				if (levelScript != null) {
					int curLevel = GameScreen.getVariable("level");
					int lvMax = GameScreen.getVariable("levelmax");
					// The level goes up before it is compared, so level 2 of levelmax 3 becomes 3
					// and sets victory instead of loading the script.
					GameScreen.setVariableValue("level", ++curLevel);
					if (curLevel >= lvMax) {
						victory = true;
					}
					else {
						loadScript(levelScript);
					}
				}
				else {
					for (int i = 0; i < eventRecords.size(); i++) {
						String[] eventData;
						if ((eventData = (String[]) eventRecords.elementAt(i)) != null) {
							// eventStates is indexed in step with eventRecords. Only the first entry for
							// the current event that is not already "1" is updated. "2" becomes
							// "3" and anything else becomes "1", and the same value goes into
							// eventData[2].
							if (mapNumber == parseInt(eventData[1]) && !eventStates[i].equals("1")) {
								if (eventStates[i].equals("2")) {
									eventStates[i] = "3";
									eventData[2] = "3";
								}
								else {
									eventStates[i] = "1";
									eventData[2] = "1";
								}
								eventRecords.setElementAt(eventData, i);
								for (int j = 0; j < sprites.size(); j++) {
									Sprite sprite;
									Fighter npc;
									if ((sprite = (Sprite) sprites.elementAt(j)).spriteType == 0 && (npc = (Fighter) sprite).typeId == 10) {
										npc.canAct = true;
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
				int targetType = DataUtil.missions.getValue(ruleId, 2);
				int refreshCount = DataUtil.missions.getValue(ruleId, 3);
				String missionName = DataUtil.missions.getText(0, ruleId);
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

	private static void spawnArmEffect(int value, int x, int y) {
		Arm arm;
		(arm = new Arm("/arm", 0)).x = x;
		arm.y = y;
		arm.size = 6;
		arm.setValue(value);
		addObject(arm);
	}

	public final void hideNotify() {
		// remember the current state and switch to the pause state
		if (XMidlet.screen != null && gameState != 29) {
			pausedState = gameState;
			gameState = 29;
			if (music != null) {
				music.pause();
			}
		}
	}

	public final void showNotify() {
	}

    // updateScene, once per field paint after the knock-back steps. The view already follows the
    // leader in moveActor/stepActor, and the pans shift the Camera themselves; the screen shake is
    // added to the tiles by drawSceneTiles. Nothing is left to bring up to date here.
    private void updateCamera() {
    }

    /**
     * loadScript, before the new lines are queued: the if target of command 004 starts again from
     * depth 0.
     */
    private static void resetScriptState() {
        scriptIfTarget = 0;
    }

    // Command 000/060: centres the view on tile x,y at once; startMove pans there step by step.
    private void setCamera(int x, int y) {
        moveCamera(-(x - BaseCanvas.screenWidth / tileW / 2) * tileW - mapScrollX,
                -(y - BaseCanvas.screenHeight / tileH / 2) * tileH - mapScrollY);
    }

    // Command 017: scrolls the map and the camera by dx,dy pixels, as one stepMove step does.
    private void moveCamera(int dx, int dy) {
        panMap(dx, dy);
        if (scroller != null) {
            scroller.shift(-dx, -dy);
        }
    }

    // Command 018: the NPC with this id shows the given frame.
    private static void setActorFrame(int id, int frame) {
        Fighter npc = findNpcById(id);
        if (npc != null) {
            npc.setFrame(frame);
        }
    }

    // Command 022: takes count pieces of item id out of the bag; an emptied entry is dropped.
    private static void removeItem(int id, int count) {
        for (int i = 0; i < bagItems.size() && count > 0; i++) {
            Item item = (Item) bagItems.elementAt(i);
            if (item.id == id) {
                while (count > 0 && item.count > 0) {
                    item.count--;
                    count--;
                }
                if (item.count <= 0) {
                    bagItems.removeElementAt(i--);
                }
            }
        }
    }

    // Command 031: removes every sprite but the leader, and the pet while it is out.
    private static void clearActors() {
        sprites.removeAllElements();
        addObject(actors[0]);
        if (petOut) {
            addObject(pet);
        }
    }

    // Command 035: n swings of n pixels (startShake takes the swings, then the amplitude).
    private static void shakeScreen(int n) {
        startShake(n, n);
    }

    // Command 043: the fighter whose hp bar is shown; null hides the bar.
    private static void setHpBarTarget(Fighter target, int mode) {
        hpBarTarget = target;
    }

    // Command 052: sets the hp of the NPC with this id.
    private static void setActorHp(int id, int skillCooldowns) {
        Fighter npc = findNpcById(id);
        if (npc != null) {
            npc.hp = skillCooldowns;
        }
    }

    // Command 067: party slot index becomes the leader (actors[activeActor]).
    private static void refreshLeader(int index) {
        activeActor = index;
    }


    // stepMove: the camera is put back in step with the map scroll before the next step.
    private void updateCameraBounds() {
        if (scroller != null) {
            scroller.cameraX = mapScrollX;
            scroller.cameraY = mapScrollY;
        }
    }
}
