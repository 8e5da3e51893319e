/*
 * Represents every actor in the fight scene as a sprite whose behaviour depends on kind. The
 * player is kind 0 and always sits at index 0 of GameScreen.sprites; kind 1 covers scaled,
 * scripted foes, 6, 7 and 11 are objects and traps, 8 follows the player, and 9 and 10 are
 * damaging hazards. Stats come from rows of the static BuyData table, so loadData must run before
 * the index constructor. Each tick, update runs a state machine per kind and calls the collision
 * routines that apply damage and start hit reactions through beginAttack. finishAction chooses the
 * next state once an animation ends, and draw both paints the fighter and advances status effects,
 * regeneration, burn decay and cooldowns. Many GameScreen statics (scroll, combo step, laser
 * phase) and the static attackBox are shared by all fighters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fighter extends Sprite {

	/**
	 * Shared by all instances. Fighter(int) reads its rows, so loadData must run first or the
	 * constructor throws a NullPointerException.
	 */
	static BuyData dataTable;
	/**
	 * Trail of {posX, posY, heightOffset, action} arrays kept by drawHitTrail while showHits or
	 * hitFrames is set. It is cleared when a hit lands or a new attack starts.
	 */
	Vector hitRecords = new Vector();
	/**
	 * Waypoints as int[] {x, y}. processMoveQueue walks them in order using moveIndex and clears
	 * the whole queue after the last one. While the queue is not empty, update keeps a kind 0
	 * fighter walking.
	 */
	Vector moveQueue = new Vector();
	/**
	 * Active ExceptionData entries, at most one per id through addEffect. drawStatus counts them
	 * down and removes them, and the has... and can... checks scan them.
	 */
	Vector effects = new Vector();
	int layer = -1;
	int typeId;
	/**
	 * hp and mp are copied into maxHp and maxMp only after tier scaling, so a scaled foe starts at
	 * full health.
	 */
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int attack;
	int defense;
	int range;
	int dodgeChance;
	int critChance;
	int blockChance;
	int level;
	int exp;
	int statusEffect;
	int wanderRange;
	int dropId;
	int flagId;
	int targetId = -1;
	int lifeTimer;
	String name;
	int knockX;
	int knockY;
	/**
	 * While positive, and the state is below 2, update keeps a kind 0 fighter in walking state 1
	 * even without input.
	 */
	int pauseTicks;
	int hitCounter;
	int targetX;
	int targetY;
	/**
	 * Frame index of the last collision pass that did not land. attackPlayer and chaseTarget
	 * refuse a hit while frame still equals it.
	 */
	int lastHitFrame;
	byte healHp;
	byte healMp;
	/**
	 * Ground level that heightOffset decays back to in states 0 and 1.
	 */
	byte restHeight;
	byte effectChance;
	/**
	 * Set to 30 for kind 1. rollCast uses it both as the percent chance and as the upper bound of
	 * the random cooldown.
	 */
	byte castChance;
	int castCooldown;
	/**
	 * takeDamage adds every hit here and resets burnStep to 1. draw later subtracts a doubling
	 * burnStep, and heal subtracts healed amounts with a floor of 0.
	 */
	int burnDamage;
	int burnTicks;
	int burnStep;
	/**
	 * Defaults to 16 by 16 and is replaced by the size of frame 0's hitbox when the sprite has
	 * one.
	 */
	int spriteW = 16;
	int spriteH = 16;
	int stateTimer;
	int maxRange;
	int idleTicks;
	int hitCooldown;
	int comboCount;
	int stunTicks;
	int healTicks;
	int spawnCount;
	int rewardGold;
	int deathTicks;
	int spawnX;
	int spawnY;
	int aiTick;
	int attackInterval;
	int armorDamage;
	int hitCount;
	int patternTime = 20;
	int stepCount;
	/**
	 * Base shadow size used by draw. updateTrap also uses the player's values as a foot box for
	 * kind 7 traps.
	 */
	byte shadowWidth = 10;
	byte shadowHeight = 6;
	byte idleTimer;
	byte lastState;
	byte phase;
	/**
	 * For kinds 0 and 1, update treats 0 as standing, 1 as walking, 2 as the hit pause before
	 * startAttack and 3 as a slide. It treats 4, 5 and 6 as rising, falling and landing, and most
	 * higher values select attack animations. finishAction returns most of them to 0.
	 */
	byte state;
	byte moveSpeed;
	byte baseSpeed;
	/**
	 * Direction code 0 to 3. For kinds 6, 7, 10 and 11 it is also the frame set, and 2 marks an
	 * object that is spent or expired.
	 */
	byte facing;
	byte nextFacing;
	/**
	 * Chooses between paired frames, which are added as side + base index. turnDir sets it to 0
	 * for facing 2 and to 1 for facing 3, and side 0 sends bullets toward larger x.
	 */
	byte side;
	byte kind;
	/**
	 * When not -1, finishAction switches kind and facing to nextKind and nextFacing at the end of
	 * the current animation.
	 */
	byte nextKind = -1;
	boolean finished;
	boolean hidden;
	/**
	 * Cleared when a trap finishes or the burst skill fires. While it is false, isShown returns
	 * false and draw skips the body sprite.
	 */
	boolean canAct = true;
	/**
	 * Latched true by approachPlayer at the first overlap with the player. Nothing in this class
	 * clears it.
	 */
	boolean hasApproached;
	boolean dead;
	/**
	 * While true, drawHitTrail records a trail entry on every draw. A hit landing on this fighter
	 * clears it together with the records.
	 */
	boolean showHits;
	int hitFrames;
	String displayName;
	String spriteSpec;
	String spritePath;
	String actPath;
	String scriptName;
	int hitsLanded;
	int hitState;
	int scriptPos;
	int prevX;
	int prevY;
	String[] scriptLines;
	/**
	 * Trap cooldown. updateTrap counts waitTicks up while waitLimit is non-zero, and once the
	 * count passes the limit it resets both and sets facing back to 1.
	 */
	int waitLimit;
	int waitTicks;
	/**
	 * Set by setFacing, which also resets the script position through resetState.
	 */
	byte spriteSet;
	byte hitSound;
	int sightLimit = 20;
	/**
	 * Chooses the state 8 move: 0 uses frame set 20 and lunges 50 at frame 2, and 1 uses set 18
	 * and lunges 30 at frame 3.
	 */
	byte attackMode;
	/**
	 * Set by resetDirection on the fighter that lands a hit. It becomes 6 after state 17, stays
	 * unchanged in state 16, and becomes 1 otherwise.
	 */
	byte idleMode = 0;
	byte hitMode;
	/**
	 * Hit-pause counters for state 2. hopTick counts up each tick, and startAttack runs once it
	 * exceeds hopMax. Traps reuse hopTick as a blink countdown after being hit.
	 */
	byte hopCount = 0;
	byte hopTimer;
	byte hopMax = 0;
	byte hopTick = 0;
	/**
	 * Direction 2 or 3 along which knockback slides and jumps move. beginAttack picks it from the
	 * attacker's side and turns facing the other way.
	 */
	byte hopDir;
	/**
	 * Per-tick slide distance for dodgeTo and tryStep. Most states halve it each tick, so 15
	 * slides 15, 7, 3 and then 1.
	 */
	byte attackDist;
	/**
	 * Number of ticks state 3 lasts before returning to state 0. beginAttack resets it to 5.
	 */
	byte frameLimit = 5;
	byte frameCount;
	/**
	 * Callers of beginAttack pass the attacker's kind, frame and state, so attackLevel holds a
	 * frame index and attackType a state number. pickAttackPhase reads all three. attackerKind
	 * returns to -1 after resetDirection or when a trap's blink ends.
	 */
	int attackerKind;
	int attackType;
	int attackLevel;
	/**
	 * Vertical step for jumps. It is halved after each rising tick and doubled after each falling
	 * tick.
	 */
	int hopStep;
	int stepLimit = 2;
	int stepIndex;
	/**
	 * Ticks spent in state 5. During the first two, fallDown still rises, giving a small bounce.
	 */
	int jumpTick;
	/**
	 * Vertical lift, negative above ground. It is added to the drawn y and to this fighter's
	 * hitbox y in collision tests.
	 */
	int heightOffset;
	/**
	 * Horizontal draw offset of 0 or 2, toggled every tick to make a struck sprite shake.
	 */
	int blinkFrame;
	/**
	 * Number of ticks finishHop waits in the landing state before it acts.
	 */
	int deathFrames = 5;
	int deathTick;
	/**
	 * 0 for a normal fighter, and 1 to 3 from the kind 1 roll in the constructor. draw prefixes
	 * the name label according to it.
	 */
	int tier = 0;
	/**
	 * Counted down once per draw. While it is positive, attackPlayer and canTarget will not hit
	 * this fighter, and state 17 also uses it as its charge timer.
	 */
	int hitStun;
	Image extraImage;
	/**
	 * Scratch slot shared by every fighter. attackPlayer, chaseTarget, updateTrap and
	 * approachPlayer overwrite it with the current attack hitbox before reading it, so its value
	 * means something only within one call.
	 */
	static Hitbox attackBox;
	int bubbleTimer;
	SpeechBubble bubble;
	Sprite effectSprite;
	boolean hasEffectSprite;
	int effectKind;
	int effectOffsetX;
	int effectOffsetY;
	int moveIndex;
	// Driven only by GameScreen: NPC entries, hover and groups (createSpriteEntry, updateHover, removeSprites).
	int defaultAction;
	int groupId;
	// Driven only by GameScreen: the player's attack keys and the update hold in the sprite loop.
	int delay;
	int attackTimer;
	int attackCounter;
	int waitTimer;
	// Driven only by GameScreen: enemy AI (updateAiState, chaseTarget, approachTarget) and its move effect.
	int aiMode;
	int effectTimer;
	int pendingFacing = -1;
	boolean locked;
	int patternTick;
	int pattern;
	int currentPattern;
	int recoil;
	int wanderFlag;
	int wanderTimer;
	int sideDir;
	int moveDir;
	int aiPhase;
	int phaseTimer;
	int idleLimit;
	int distX;
	int distY;
	// Driven only by GameScreen: the script interpreter (executeCommand, evalScriptCondition, resolveValue).
	int savedFrame;
	int ifDepth;
	int ifTarget;
	int loopStart;
	int loopCount;
	int eventId;
	int randomValue;
	int left;
	int top;
	int right;
	int bottom;
	boolean stationary;
	int aiState;
	// Driven only by GameScreen: a killed chest or breakable (kinds 11 and 6).
	int animTimer;
	int lootCount;

	/**
	 * Draws at the scrolled anchor without the shadow, lift, blink or status icons that draw adds.
	 */
	public final void render(Graphics g) {
		drawAt(g, getCenterX(), getCenterY());
	}

	/**
	 * World position (posX, posY) and screen position (screenX, screenY) move together here and in
	 * every other mover of this class, so the gap between the two pairs never changes.
	 */
	public final void moveBy(int dx, int dy) {
		posX += dx;
		screenX += dx;
		posY += dy;
		screenY += dy;
	}

	/**
	 * Ignores mapLayer and path. It jumps straight to (x, y) by moving the difference.
	 */
	public final void moveTo(int x, int y, int mapLayer, int path) {
		moveBy(x - posX, y - posY);
	}

	/**
	 * Narrows to a byte, so ids outside -128 to 127 wrap.
	 */
	public static byte directionOf(int id) {
		return (byte) id;
	}

	/**
	 * 加载数据表。
	 */
	public static void loadData(String path) {
		dataTable = new BuyData(path);
	}

	public Fighter() {
	}

	/**
	 * Fills stats from row index, using columns 0 to 21 except 9. The text tables are indexed by
	 * typeId rather than by the row, so typeId must be a valid text column.
	 */
	public Fighter(int index) {

		typeId = dataTable.getValue(index, 0);
		kind = (byte) dataTable.getValue(index, 1);
		level = (byte) dataTable.getValue(index, 2);
		hp = dataTable.getValue(index, 3);
		mp = dataTable.getValue(index, 4);
		attack = dataTable.getValue(index, 5);
		defense = dataTable.getValue(index, 6);
		range = dataTable.getValue(index, 7);
		dodgeChance = dataTable.getValue(index, 8);
		critChance = dataTable.getValue(index, 10);
		blockChance = dataTable.getValue(index, 11);
		rewardGold = dataTable.getValue(index, 12);
		dropId = dataTable.getValue(index, 13);
		exp = dataTable.getValue(index, 14);
		statusEffect = (byte) dataTable.getValue(index, 15);
		moveSpeed = (byte) dataTable.getValue(index, 16);
		healHp = (byte) dataTable.getValue(index, 17);
		healMp = (byte) dataTable.getValue(index, 18);
		restHeight = (byte) dataTable.getValue(index, 19);
		hitSound = (byte) dataTable.getValue(index, 20);
		effectChance = (byte) dataTable.getValue(index, 21);
		displayName = dataTable.texts[0][typeId];
		spriteSpec = dataTable.texts[1][typeId];
		scriptName = dataTable.texts[2][typeId];
		// Only the first '|' field of spriteSpec is used. It builds both paths, so a spec of
		// "abc|2" gives /abc.png and /abc.act.
		String[] parts = GameScreen.splitText(spriteSpec, 9999, '|');
		spritePath = new StringBuffer().append("/").append(parts[0]).append(".png").toString();
		actPath = new StringBuffer().append("/").append(parts[0]).append(".act").toString();
		// These four sheets also load a second image named after the same base with "img.png"
		// appended.
		if (spritePath.equals("/njs.png") || spritePath.equals("/nan.png") || spritePath.equals("/sr.png") || spritePath.equals("/role.png")) {
			extraImage = GameScreen.loadImage(new StringBuffer().append("/").append(parts[0]).append("img.png").toString());
		}
		int roll;
		if (kind == 1) {
			// Roll values 3 to 7 give tier 1 and 0 to 2 give tier 2. Tier 3 comes only from typeId
			// 81 to 91 and changes only effectChance.
			roll = GameScreen.randomRange(0, 100);
			if (roll >= 3 && roll <= 7) {
				tier = 1;
			} else if (roll >= 0 && roll <= 2) {
				tier = 2;
			}
			if (typeId >= 81 && typeId <= 91) {
				tier = 3;
			}
			castChance = 30;
			// Tier 3 keeps its table stats and only raises effectChance. Tiers 1 and 2 scale hp,
			// attack, range and exp, add random speed, and roll a random statusEffect.
			switch (tier) {
			case 1:
				hp = GameScreen.percentOf(hp, 150);
				attack = GameScreen.percentOf(attack, 150);
				range = GameScreen.percentOf(range, 130);
				exp = GameScreen.percentOf(exp, 200);
				moveSpeed += GameScreen.randomRange(0, 4);
				statusEffect = GameScreen.randomRange(1, 6);
				effectChance = (byte) GameScreen.randomRange(20, 40);
				break;
			case 2:
				hp = GameScreen.percentOf(hp, 250);
				exp = GameScreen.percentOf(exp, 300);
				attack = GameScreen.percentOf(attack, 200);
				range = GameScreen.percentOf(range, 180);
				moveSpeed += GameScreen.randomRange(2, 6);
				statusEffect = GameScreen.randomRange(1, 12);
				effectChance = (byte) GameScreen.randomRange(40, 60);
				break;
			case 3:
				effectChance = (byte) GameScreen.randomRange(60, 80);
			}
		}
		// Base speed and maxima are captured after scaling. Temporary speed changes therefore fall
		// back to the scaled speed, and hp starts full.
		baseSpeed = moveSpeed;
		maxHp = hp;
		maxMp = mp;
		// The sprite must be loaded before getFrameHitbox(0) below can size it.
		loadSprite(spritePath, actPath, 0);
		// typeId below 3 gets a fixed crit chance of 20. Other kinds except 6 and 7 using the two
		// npc sheets start in state 14, and a kind 6 or 7 using /eldi.png gets fixedFlag -1.
		if (typeId < 3) {
			critChance = 20;
		} else if (kind != 6 && kind != 7) {
			if (spritePath.equals("/npc3.png")) {
				state = 14;
			}
			if (spritePath.equals("/npc2.png")) {
				state = 14;
			}
		} else if (spritePath.equals("/eldi.png")) {
			fixedFlag = -1;
		}
		Hitbox frameBox;
		if ((frameBox = getFrameHitbox(0)) != null) {
			spriteW = frameBox.width;
			spriteH = frameBox.height;
		}
		// Records GameScreen.coins into lastSpawnLevel. A kind 1 fighter always ends with a
		// script: its named /script/<name>.ms, or /script/A1.ms when the name is "-" or empty or
		// the load returns null.
		if (kind == 1) {
			GameScreen.lastSpawnLevel = GameScreen.coins;
			if (!scriptName.equals("-") && scriptName.length() > 0) {
				scriptLines = GameScreen.loadStringArray(new StringBuffer().append("/script/").append(scriptName).append(".ms").toString());
			}
			if (scriptLines == null) {
				scriptLines = GameScreen.loadStringArray("/script/A1.ms");
			}
		}
		// setFacing(0) also resets scriptPos through resetState, so the script starts from its
		// first line.
		if (!scriptName.equals("-") && scriptName.length() > 0) {
			setFacing(0);
		}
	}


	/**
	 * Only codes 0 and 1 move, with no collision check. Any other code does nothing.
	 */
	public final void shiftPosition(int dir, int amount) {
		switch (dir) {
		case 0:
			posY -= amount;
			screenY -= amount;
			break;
		case 1:
			posY += amount;
			screenY += amount;
			return;
		}
	}
	/**
	 * Direction codes here are 0 up, 1 down, 2 left and 3 right. With check set, the step happens
	 * only when canActorMoveBy returns true for the opposite direction; a false result cancels
	 * the move.
	 */
	private void tryMove(int dir, int amount, boolean check) {
		if (check && !GameScreen.canActorMoveBy(this, opposite(dir), amount)) {
			return;
		}
		switch (dir) {
		case 0:
			posY -= amount;
			screenY -= amount;
			return;
		case 1:
			posY += amount;
			screenY += amount;
			return;
		case 2:
			posX -= amount;
			screenX -= amount;
			break;
		case 3:
			posX += amount;
			screenX += amount;
			return;
		}
	}

	public final void moveChecked(int dir, int amount) {
		tryMove(dir, amount, true);
	}

	/**
	 * Uses the raw moveSpeed, unlike getMoveStep, which applies slow and speed effects.
	 */
	public final void stepDir(int dir) {
		moveChecked(dir, moveSpeed);
	}
	/**
	 * Moves by getMoveStep but stays inside the screen rectangle from (0, 0) to the screen size.
	 */
	public final void clampMove(int dir) {
		moveBounded(dir, getMoveStep(), 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}
	/**
	 * Example: moveSpeed 5, a slow of 3 and no haste give 2. Any result of 0 or below becomes 1,
	 * so a slowed fighter still creeps.
	 */
	public final int getMoveStep() {
		int step;
		if ((step = moveSpeed - getSlowAmount() + getSpeedBonus()) <= 0) {
			step = 1;
		}
		return step;
	}

	/**
	 * 按方向限制移动范围，确保精灵不越出视口边界。
	 */
	private void moveBounded(int dir, int amount, int leftEdge, int topEdge, int rightEdge, int bottomEdge) {
		// Here 0 increases y, 1 decreases it, 2 increases x and 3 decreases it, with a 10 pixel
		// margin on the right and 15 on the left. A blocked step does nothing. Example: with
		// rightEdge 240 and amount 5, x grows only while screenX is below 225.
		switch (dir) {
				case 0:
					if (screenY < bottomEdge - amount) {
						screenY += amount;
						posY += amount;
						return;
					}
					break;

				case 1:
					if (screenY > topEdge) {
						screenY -= amount;
						posY -= amount;
						return;
					}
					break;

				case 2:
					if (screenX < rightEdge - amount - 10) {
						screenX += amount;
						posX += amount;
						return;
					}
					break;

				case 3:
					if (screenX > leftEdge + 15) {
						screenX -= amount;
						posX -= amount;
					}
					break;
		}
	}
	/**
	 * 判断指定方向的移动后是否仍在关卡地图范围内。
	 */
	public final boolean canMoveTo(int dir, int amount) {
		// Direction 1 has no case, so it always returns false. Example: bonusSpeed -100 with width
		// 240 allows x up to 340.
		boolean ok = false;
		switch (dir) {
		case 0:
			if (posY + amount < GameScreen.absValue(GameScreen.mapScrollY) + BaseCanvas.screenHeight) {
				ok = true;
			}
			break;
		case 2:
			if (posX + amount < GameScreen.absValue(GameScreen.mapScrollX) + BaseCanvas.screenWidth) {
				ok = true;
			}
			break;
		case 3:
			if (posX - amount > 0) {
				ok = true;
			}
			break;
		}
		return ok;
	}
	public final int getCenterX() {
		// World position shifted by the map scroll gives the screen anchor used for drawing and
		// every hitbox test.
		return posX + GameScreen.mapScrollX;
	}
	public final int getCenterY() {
		return posY + GameScreen.mapScrollY;
	}
	/**
	 * Resets only when hitState is not already 1, so repeated calls do not restart the script.
	 * resetHitCounters sets hitState back to 0, which re-enables the reset.
	 */
	private void resetState() {
		if (hitState != 1) {
			hitState = 1;
			scriptPos = 0;
			stateTimer = 0;
		}
	}
	/**
	 * Codes outside 0 to 3 come back unchanged.
	 */
	public static byte opposite(int dir) {
		switch (dir) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		}
		return (byte) dir;
	}
	/**
	 * Besides returning the reverse of facing, it syncs side from facings 2 and 3. update and
	 * canHitFighter call it only for that side effect.
	 */
	public final byte turnDir() {
		switch (facing) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			side = 0;
			return 3;
		case 3:
			side = 1;
			return 2;
		}
		return facing;
	}

	/**
	 * Tests this fighter's hitbox set baseBox + side against the other fighter's body box. An
	 * index out of range falls back to set 0, and a part whose rect fields sum to 0 counts as
	 * empty. Mode 0 returns at the first overlap and any other mode scans every part, with the
	 * same result. Fighters more than 10 apart in posY never hit.
	 */
	private boolean canHitFighter(int baseBox, Fighter other, int mode) {
		if (hitboxes == null) {
			return false;
		}
		turnDir();
		int box;
		if ((box = baseBox + side) < 0 || box >= hitboxes.length) { // 超出范围时回退到主碰撞盒
			box = 0;
		}
		if (Math.abs(posY - other.posY) > 10) {
			return false;
		}

		boolean hit = false;
		int count = hitboxes[box].parts.length;
		for (int i = 0; i < count; i++) {
			int part = hitboxes[box].parts[i]; // 获取此碰撞盒中的碰撞矩形索引
			if (hitParts[part].rect.x + hitParts[part].rect.y + hitParts[part].rect.width + hitParts[part].rect.height != 0) {
				int partX = hitParts[part].rect.x + posX + GameScreen.mapScrollX;
				int partY = hitParts[part].rect.y + posY + GameScreen.mapScrollY;
				short partW = hitParts[part].rect.width;
				short partH = hitParts[part].rect.height;
				Hitbox otherBox;
				if ((otherBox = other.getHitbox()) != null && GameScreen.rectsOverlap(otherBox.x + other.posX + GameScreen.mapScrollX, otherBox.y + other.posY + GameScreen.mapScrollY + other.heightOffset, otherBox.width, otherBox.height, partX, partY, partW, partH)) {
					if (mode == 0) {
						return true;
					}
					hit = true;
				}
			}
		}
		return hit;
	}
	/**
	 * Returns 4 for a jump reaction, 3 for a slide or 0 for none. A fighter already in states 4 to
	 * 6 always gets 4. Example: a hit from the player in state 10 on frame 50 gives 4, and on
	 * frame 40 gives 3. Against a kind 1 attacker, the eleventh hit since the last landing forces
	 * 4 and resets stepCount.
	 */
	private byte pickAttackPhase() {
		int picked = 0;
		switch (phase) {
		case 4:
		case 5:
		case 6:
			return 4;
		default:
			if (attackerKind == 0) {
				switch (attackType) {
				case 7:
					if (GameScreen.comboStep == 3) {
						picked = 4;
					} else {
						picked = 3;
					}
					break;
				case 8:
				case 9:
					picked = 4;
					break;
				case 10:
				case 16:
					if (attackLevel > 48) {
						picked = 4;
					} else {
						picked = 3;
					}
					break;
				}
			} else if (attackerKind == 1) {
				if (attackType == 17) {
					picked = 3;
				}
				if (stepCount > 10) {
					picked = 4;
					stepCount = 0;
				}
			} else if (attackerKind == 6 || attackerKind == 7) {
				picked = 3;
			} else {
				if (attackerKind == -1 || GameScreen.randomRange(0, 100) < 10) {
					// 仅消耗一次随机数
				}
				picked = 3;
			}
		}

		return (byte) picked;
	}

	/**
	 * Copies phase into state and sets up its motion. Phase 4 primes a jump with lift -10 and
	 * hopStep 20, adjusted for attacker states 16, 9 and 10 (10 also by GameScreen.direction). Any
	 * other phase sets a slide distance, which for phase 3 depends on comboStep. With phase 0,
	 * state becomes 0 after the setup.
	 */
	private void startAttack() {
		frame = 0;
		state = phase;
		switch (state) {
		case 4:
			setFrame(side + 6);
			if (heightOffset == 0) {
				heightOffset = -10;
			}
			attackDist = 6;
			hopStep = 20;
			stepIndex = 0;
			stepLimit = 5;
			deathFrames = 5;
			if (attackType == 16) {
				attackDist = 6;
				hopStep = 25;
				stepLimit = 8;
			}
			if (attackType == 9) {
				attackDist = 7;
				hopStep = 32;
			}
			if (attackType == 10) {
				if (GameScreen.direction == 0) {
					attackDist = 8;
					hopStep = 28;
					stepLimit = 7;
					return;
				}
				if (GameScreen.direction == 1) {
					attackDist = 3;
					hopStep = 15;
					stepLimit = 7;
					return;
				}
			}
			break;
		default:
			setFrame(side + 4);
			attackDist = 5;
			if (attackType == 16) {
				attackDist = 10;
			}
			if (state == 3) {
				switch (GameScreen.comboStep) {
				case 0:
					attackDist = 15;
					return;
				case 1:
					attackDist = 6;
					return;
				case 2:
					attackDist = 15;
					return;
				case 3:
					attackDist = 15;
				}
			}
		}
	}
	/**
	 * Example: attack 57 with effect 15 adds 57 * 10 / 100 = 5, since integer division drops the
	 * remainder.
	 */
	private int getAttackBonus() {
		if (hasEffect(15)) {
			return attack * 10 / 100;
		}
		return 0;
	}
	private int getDefenseBonus() {
		if (hasEffect(16)) {
			return defense * 10 / 100;
		}
		return 0;
	}
	/**
	 * While confused, the direction is shifted by +1 during the first 15 of every 30 frames and by
	 * -1 otherwise, wrapping 3 to 0 and 0 to 3.
	 */
	public final void faceTurn(int dir) {
		if (isConfused()) {
			if (GameScreen.frameCounter % 30 < 15) {
				if (++dir == 4) {
					dir = 0;
				}
			} else if (--dir == -1) {
				dir = 3;
			}
		}
		facing = (byte) dir;
	}
	public final void say(String text) {
		say(text, 20);
	}
	/**
	 * A duration of 0 or less falls back to 20 ticks. Wrap width is the measured text width capped
	 * at 100 pixels.
	 */
	public final void say(String text, int ticks) {
		if (ticks <= 0) {
			ticks = 20;
		}
		bubbleTimer = ticks;
		int width;
		if ((width = GameScreen.measureText(text)) > 100) {
			width = 100;
		}
		bubble = new SpeechBubble(text, width);
	}
	/**
	 * The bubble sits 50 pixels above the feet plus the lift, padded by half a character width. It
	 * is clamped at the left, top and right screen edges but not the bottom, and each call draws
	 * it and uses up one tick.
	 */
	public final void drawBubble(Graphics graphics) {
		if (bubbleTimer > 0) {
			int x = posX + GameScreen.mapScrollX - bubble.width / 2;
			int y = posY + GameScreen.mapScrollY - bubble.height - 50 + heightOffset;
			int bx = x - BaseCanvas.charWidth / 2;
			int by = y - BaseCanvas.charWidth / 2;
			int bw = bubble.width + BaseCanvas.charWidth / 2 + 4;
			int bh = bubble.height + BaseCanvas.charWidth / 2;
			if (bx < 0) {
				bx = 0;
			}
			if (by < 0) {
				by = 0;
			}
			if (bx + bw > BaseCanvas.screenWidth) {
				bx = BaseCanvas.screenWidth - bw;
			}
			GameScreen.drawPanel(graphics, bx, by, bw, bh);
			bubble.draw(graphics, bx + BaseCanvas.charWidth / 2, by + BaseCanvas.charWidth / 2);
			bubbleTimer--;
		}
	}

	/**
	 * Tests only sprite 0. Returns false while the player is stunned, in states 4, 5, 6 or 16, or
	 * more than 10 pixels off in y counting the player's lift. On overlap the player may block;
	 * otherwise damage is raised by 50% on a crit, doubled if the player has effect 4, and
	 * replaced by 1 to 10 if this fighter has effect 6.
	 */
	private boolean attackPlayer() {
		attackBox = null;
		Hitbox box;
		if ((box = getAttackHitbox()) != null) {
			attackBox = box;
		}
		if (attackBox != null) {
			Fighter player;
			if ((player = (Fighter) GameScreen.sprites.elementAt(0)).hitStun > 0 || player.state == 4 || player.state == 5 || player.state == 6 || player.state == 16) {
				return false;
			}
			Hitbox playerBox = player.getHitbox();
			if (Math.abs(posY - (player.posY + player.heightOffset)) > 10) {
				return false;
			}
			if (playerBox != null) {
				int boxX = attackBox.x + posX + GameScreen.mapScrollX;
				int boxY = attackBox.y + posY + GameScreen.mapScrollY + heightOffset;
				short boxW = attackBox.width;
				short boxH = attackBox.height;
				HitResult hit;
				// The lastHitFrame check allows at most one hit per animation frame index. lastHitFrame is
				// updated only on paths that return without a hit.
				if ((hit = GameScreen.getOverlapRegion(playerBox.x + player.posX + GameScreen.mapScrollX, playerBox.y + player.posY + GameScreen.mapScrollY + player.heightOffset, playerBox.width, playerBox.height, boxX, boxY, boxW, boxH)) != null && lastHitFrame != frame) {
					if (player.rollBlock()) {
						Arm.spawnFx(2, hit.x, hit.y);
						return false;
					}
					Arm.spawnFx(7, hit.x, hit.y);
					if (player.showHits) {
						player.showHits = false;
						player.hitRecords.removeAllElements();
					}
					if (!player.dead) {
						// Example: base 40 becomes 60 on a crit, and 120 if the player also has
						// effect 4.
						int dmg = GameScreen.calcDamageBetween(this, player);
						int crit = 0;
						if (rollCrit()) { // 暴击增加伤害
							dmg += dmg * 50 / 100;
							crit = 1;
						}

						if (player.hasStrength()) {
							dmg *= 2;
						}
						if (hasRandomDamage()) {
							dmg = GameScreen.randomRange(1, 10);
						}
						// The status effect lands with a chance of effectChance percent.
						if (statusEffect > 0 && GameScreen.randomRange(0, 100) < effectChance) {
							player.addEffectNow(statusEffect);
						}
						GameScreen.addHpNumber(hit.x, hit.y - 30, dmg, crit);
						player.hp -= dmg;
						player.hitStun = 10;
						player.frame = 0;
						GameScreen.totalHits++;
						// Unless the player has effect 7, this attacker's reaction fields are
						// reset and the player starts a hit reaction on this attacker's side.
						// applyHit then checks for low health and death.
						if (!player.hasShield()) {
							resetDirection();
							player.beginAttack(side, kind, frame, state);
						}
						applyHit(player);
					}
					return true;
				}
			}
		}
		// 用记录值避免同一帧执行多次判定
		if (lastHitFrame != frame) {
			lastHitFrame = frame;
		}
		return false;
	}
	/**
	 * Shows help 0 when the target falls below a quarter of maxHp using integer maths, so maxHp 10
	 * gives a threshold of 2. At 0 or below the target is marked dead, held at 0 and sent into the
	 * state 4 jump as its fall. This fighter's own effects list is cleared, not the target's.
	 */
	private void applyHit(Fighter target) {
		if (target.hp < target.maxHp * 25 / 100) {
			XMidlet.screen.showHelp(0);
		}

		if (target.hp <= 0) {
			effects.removeAllElements();
			target.dead = true;
			XMidlet.screen.focusTimer = 0;
			target.hp = 0;
			target.state = 4;
			if (target.heightOffset == 0) {
				target.heightOffset = -10;
			}
			target.attackDist = 6;
			target.hopStep = 20;
			target.stepIndex = 0;
			target.stepLimit = 5;
			target.deathFrames = 5;
		}
	}
	/**
	 * The y limit of 20 is lifted in state 9. Only kinds 1, 6 and 11 return true, and every other
	 * kind ends in false.
	 */
	private boolean canTarget(Fighter target) {
		if (Math.abs(target.posY - posY) > 20 && state != 9) {
			return false;
		}
		if (target.hitStun > 0) {
			return false;
		}
		if (target.state == 4 || target.state == 5 || target.state == 6 || target.state == 16) {
			return false;
		}
		if (target.kind == 1 || target.kind == 6 || target.kind == 11) {
			return true;
		}
		if (!target.isShown()) {
			return false;
		}
		return false;
	}
	/**
	 * Tests this fighter's attack box against every sprite with spriteType 0 except index 0,
	 * setting the hp bar target on each hit. Kind 1 goes through hitTarget. Kind 6 loses a flat 20
	 * hp and starts blinking. Kind 11 takes this fighter's attack as damage and is pushed away at
	 * 10, 15 or 20 per tick depending on its own attack (200 gives 15).
	 */
	private boolean chaseTarget() {
		boolean found = false;
		attackBox = null;
		Hitbox box;
		if ((box = getAttackHitbox()) != null) {
			attackBox = box;
		}
		if (attackBox != null) {
			for (int i = 1; i < GameScreen.sprites.size(); i++) {
				Sprite other;
				if ((other = (Sprite) GameScreen.sprites.elementAt(i)).spriteType == 0) {
					Fighter target = (Fighter) other;
					Hitbox targetBox;
					HitResult hit;
					if (canTarget(target) && (targetBox = target.getHitbox()) != null && (hit = GameScreen.getOverlapRegion(attackBox.x + posX + GameScreen.mapScrollX, attackBox.y + posY + GameScreen.mapScrollY + heightOffset, attackBox.width, attackBox.height, targetBox.x + target.posX + GameScreen.mapScrollX, targetBox.y + target.posY + GameScreen.mapScrollY + target.heightOffset, targetBox.width, targetBox.height)) != null && lastHitFrame != frame) {
						found = true;
						GameScreen.hpBarTarget = target;
						// Every overlap adds 1 rage, including hits on kinds 6 and 11.
						GameScreen.addRage(1);
						if (target.kind == 1) {
							hitTarget(target, hit);
						} else {
							if (target.kind == 6) {
								target.hp -= 20;
								resetDirection();
								target.attackerKind = kind;
								target.hopTick = 5;
							} else {
								if (target.kind != 11) {
									continue;
								}
								int speed = 10;
								if (target.attack > 100) {
									speed = 15;
								}
								if (target.attack > 500) {
									speed = 20;
								}
								// Example: speed 15 with this fighter on the right gives knockX
								// -15 and knockY -3, since Java division truncates toward zero.
								int push = speed;
								if (posX > target.posX) {
									push = -speed;
								}
								target.takeDamage(attack);
								target.knockX = push;
								target.knockY = push / 4;
								if (target.hp <= 0) {
									facing = 2;
									frame = 0;
								}
							}

							Arm.spawnFx(0, hit.x, hit.y);
						}
					}
				}
			}
		}
		if (lastHitFrame != frame) {
			lastHitFrame = frame;
		}
		return found;
	}
	/**
	 * The impact effect spawns before the block roll, so a blocked hit still shows it. Otherwise
	 * damage follows attackPlayer's rules, but effect 4 is read from this fighter and the damage
	 * goes through takeDamage. The fourth combo step shakes for 5 ticks, or 10 on a crit, and a
	 * kill is passed to triggerEntity.
	 */
	private void hitTarget(Fighter target, HitResult hit) {
		int hx = hit.x;
		int hy = hit.y;
		Arm.spawnFx(0, hx, hy);
		if (target.rollBlock()) {
			Arm.spawnFx(2, hit.x, hit.y);
			return;
		}
		target.resetHitCounters();
		if (target.showHits) {
			target.showHits = false;
			target.hitRecords.removeAllElements();
		}
		if (!target.dead) {
			if (target.state >= 7) {
				Arm.spawnFx(1, hx, hy);
			}
			if (!target.hasShield()) {
				resetDirection();
				target.beginAttack(side, kind, frame, state);
			}
			int dmg = GameScreen.calcDamageBetween(this, target);
			int crit = 0;
			int beats = 5;
			if (rollCrit()) { // 暴击增加伤害
				dmg += dmg * 50 / 100;
				crit = 1;
				beats = 10;
			}
			switch (GameScreen.comboStep) {
			case 3:
				GameScreen.startShake(2, beats);
			}
			if (hasStrength()) {
				dmg *= 2;
			}
			if (hasRandomDamage()) {
				dmg = GameScreen.randomRange(1, 10);
			}
			if (statusEffect > 0 && GameScreen.randomRange(0, 100) < effectChance) {
				target.addEffectNow(statusEffect);
			}
			GameScreen.addHpNumber(hx, hy - 30, dmg, crit);
			target.takeDamage(dmg);
			// An extra effect is drawn when the target is off its rest height (restHeight).
			if (target.heightOffset != restHeight) { // 受击者离地时额外显示特效
				Arm.spawnFx(3, hx, hy + 20);
			}
			if (target.hp <= 0) {
				XMidlet.screen.triggerEntity(target);
			}
		}
	}
	private boolean rollBlock() {
		if (GameScreen.randomRange(0, 100) < blockChance) {
			return true;
		}
		return false;
	}
	public final boolean rollCrit() {
		if (GameScreen.randomRange(0, 100) < critChance) {
			return true;
		}
		return false;
	}
	/**
	 * Serves kinds 6, 7 and 11. Facing 2 means spent and stops all work, and reaching 0 hp sets it
	 * and spawns five death effects. With facing 1, the attack box hits the player: kinds 6 and 11
	 * knock the player away from this object, and kind 7 applies effect 17 for 2 ticks using the
	 * foot box.
	 */
	private void updateTrap() {
		if (facing == 2) {
			return;
		}
		if (hp <= 0) {
			facing = 2;
			frame = 0;
			spawnDeathEffects(5);
			return;
		}
		if (attackerKind != -1) {
			if (hopTick % 2 == 0) {
				blinkFrame = 2;
			} else {
				blinkFrame = 0;
			}
			hopTick--;
			if (hopTick <= 0) {
				blinkFrame = 0;
				attackerKind = -1;
			}
		}
		Fighter player = (Fighter) GameScreen.sprites.elementAt(0);

		int boxX;
		int boxY;
		short boxW;
		short boxH;

		// 构建并检测攻击判定
		attackBox = null;
		Hitbox box;
		if (facing == 1 && (box = getAttackHitbox()) != null) {
			attackBox = box;
		}
		if (attackBox != null) {
			boxX = attackBox.x + posX + GameScreen.mapScrollX;
			boxY = attackBox.y + posY + GameScreen.mapScrollY + heightOffset;
			boxW = attackBox.width;
			boxH = attackBox.height;
			int pX;
			int pY;
			short pW;
			short pH;
			Hitbox playerBox = player.getHitbox();
			if (player.hitStun > 0 || player.state == 4 || player.state == 5 || player.state == 6 || player.state == 16) {
				return;
			}
			if (playerBox != null) {
				pX = playerBox.x + player.posX + GameScreen.mapScrollX;
				pY = playerBox.y + player.posY + GameScreen.mapScrollY + player.heightOffset;
				pW = playerBox.width;
				pH = playerBox.height;
				if (kind == 7) { // 检测脚部的碰撞
					pX = player.posX + GameScreen.mapScrollX;
					pY = player.posY + GameScreen.mapScrollY;
					pW = player.shadowWidth;
					pH = player.shadowHeight;
				}
				HitResult hit;
				if ((hit = GameScreen.getOverlapRegion(pX, pY, pW, pH, boxX, boxY, boxW, boxH)) != null) {
					if (kind == 6 || kind == 11) {
						knockY = 0;
						knockX = 0;
						Arm.spawnFx(6, player.posX + pW, player.posY - pH / 2);
						resetDirection();
						int dir = 0;
						if (posX > player.posX) {
							dir = 1;
						}

						player.beginAttack((byte) dir, kind, frame, state);
						Arm.spawnFx(7, hit.x, hit.y);
					} else if (kind == 7) {
						player.addEffect(17, 2);
					}
				}
			}
		}
		// A kind 6 resting at facing 0 arms a 10-tick wait when box set 1 reaches the player.
		// waitTicks must pass 10, so it springs to facing 1 on the eleventh tick. Every other kind
		// is held at facing 1.
		if (kind == 6) {
			if (canHitFighter(1, player, 1) && waitTicks == 0 && facing == 0) {
				waitLimit = 10;
			}
		} else {
			facing = 1;
		}

		if (waitLimit != 0) {
			waitTicks++;
		}

		if (waitTicks > waitLimit) {
			waitTicks = 0;
			waitLimit = 0;
			facing = 1;
			setFrame(facing);
			canAct = true;
		}
	}
	/**
	 * Resets frame to 0 each tick, holding the first frame of the state 14 animation until the
	 * attack box touches the player. From then on hasApproached makes it return at once.
	 */
	private void approachPlayer() {
		if (hasApproached) {
			return;
		}
		attackBox = null;
		Hitbox box;
		if ((box = getAttackHitbox()) != null) {
			attackBox = box;
		}
		frame = 0;
		if (attackBox != null) {
			int boxX = attackBox.x + posX + GameScreen.mapScrollX;
			int boxY = attackBox.y + posY + GameScreen.mapScrollY + heightOffset;
			short boxW = attackBox.width;
			short boxH = attackBox.height;
			Fighter player;
			Hitbox playerBox;
			if ((playerBox = (player = (Fighter) GameScreen.sprites.elementAt(0)).getHitbox()) != null && GameScreen.rectsOverlap(playerBox.x + player.posX + GameScreen.mapScrollX, playerBox.y + player.posY + GameScreen.mapScrollY + player.heightOffset, playerBox.width, playerBox.height, boxX, boxY, boxW, boxH)) {
				hasApproached = true;
			}
		}
	}
	/**
	 * A kind 1 fighter also gets one fx 4 before the count of fx 5.
	 */
	private void spawnDeathEffects(int count) {
		if (kind == 1) {
			Arm.spawnFx(4, posX, posY);
		}
		for (int i = 0; i < count; i++) {
			Arm.spawnFx(5, posX, posY);
		}
	}
	/**
	 * Skipped entirely whenever canUpdate refuses. Otherwise it runs the state machine for the
	 * kind and ends with animate.
	 */
	public final void update() {
		if (!canUpdate()) {
			return;
		}
		turnDir();
		if (kind == 0) {
			// Kind 0 walks when there is input, a pause or queued moves, unless already in state 2
			// or above. Going idle from walking restores baseSpeed and stops shaking, except for
			// typeId 1 and 2.
			if (!GameScreen.hasInput() && pauseTicks <= 0 && moveQueue.size() <= 0 || state >= 2) {
				if (state == 1 && typeId != 1 && typeId != 2) {
					GameScreen.shaking = false;
					moveSpeed = baseSpeed;
					state = 0;
				}
			} else {
				state = 1;
			}
		}
		// 跳跃状态复位
		if (state == 0 || state == 1) {
			// Decays 4 per tick toward restHeight: an offset of 10 with restHeight 0 goes 10, 6, 2, 0.
			if (heightOffset > restHeight) {
				heightOffset -= 4;
				if (heightOffset < restHeight) {
					heightOffset = restHeight;
				}
			}
		}

		if (kind == 0 || kind == 1) {
			switch (state) {
			case 0:
				setFrame(side + 0);
				break;
			case 1:
				setFrame(side + 2);
				lastWalkX = posX;
				lastWalkY = posY;
				break;
			case 2:
				// The hit pause blinks every other tick, except against attacker state 16. Once
				// hopTick passes hopMax or the fighter is airborne, it sets a 2-tick stun and
				// starts the reaction. Example: with hopMax 3, the reaction starts on the fifth
				// tick.
				if (heightOffset == 0) {
					setFrame(side + 4);
				}
				if (attackType != 16) {
					if (hopTick % 2 == 0) {
						blinkFrame = 2;
					} else {
						blinkFrame = 0;
					}
				}
				if (hopTick > hopMax || heightOffset != 0) {
					blinkFrame = 0;
					hitStun = 2;
					startAttack();
				}
				hopTick++;
				break;
			case 3:
				// Slides along hopDir with a halving distance for frameLimit ticks, then stands.
				setFrame(side + 4);
				dodgeTo(hopDir);
				if (attackDist > 0) {
					attackDist /= 2;
				}
				frameCount++;
				if (frameCount >= frameLimit) {
					state = 0;
					frameCount = 0;
				}
				break;
			case 4: // 上升
				jumpUp();
				dodgeTo(hopDir);
				break;
			case 5: // 下降
				fallDown();
				dodgeTo(hopDir);
				break;
			case 6: // 落地
				setFrame(side + 10);
				finishHop();
				break;
			case 7:
				// Combo frames step by two per comboStep. Steps 0 to 2 slide only during frames 1
				// and 2, and step 3 slides every frame until frame 5 zeroes the distance.
				if (kind == 0) {
					setFrame(side + 12 + GameScreen.comboStep * 2);
					switch (GameScreen.comboStep) {
						case 0:
						case 1:
						case 2:
							if (frame >= 1 && frame <= 2) {
								dodgeTo(side);
								if (attackDist > 1) {
									attackDist /= 2;
								}
							}
							break;
						case 3:
							if (frame == 5) {
								attackDist = 0;
							}
							dodgeTo(side);
							if (attackDist > 1) {
								attackDist /= 2;
							}
					}
					// When nothing is hit but the fourth combo step has an active attack box, the
					// screen still shakes.
					if (!chaseTarget()) {
						if (getAttackHitbox() != null && GameScreen.comboStep == 3) {
							GameScreen.startShake(2, 2);
						}
					}
				} else {
					setFrame(side + 12);
					attackPlayer();
				}
				break;
			case 8:
				if (attackMode == 0) {
					setFrame(side + 20);
					if (frame == 2) {
						attackDist = 50;
						hitRecords.removeAllElements();
					}
				} else if (attackMode == 1) {
					setFrame(side + 18);
					if (frame == 3) {
						attackDist = 30;
					}
				}
				dodgeTo(facing);
				if (attackDist > 0) {
					attackDist /= 2;
				}
				chaseTarget();
				break;
			case 9:
				// GameScreen.laserPhase drives the laser: below 2 it charges, 2 fires a /sk1
				// bullet on every even frame, and 3 fires one faster bullet at frame 3.
				// finishAction moves the phases along.
				if (GameScreen.laserPhase < 2) {
					setFrame(side + 22);
				}
				if (GameScreen.laserPhase == 2) {
					GameScreen.startShake(4, 3);
					setFrame(side + 36);
					if (GameScreen.frameCounter % 2 == 0) {
						Arm bullet = new Arm("/sk1", 0);
						if (side == 0) {
							bullet.x = posX + 40;
							bullet.speedX = 25;
						} else {
							bullet.x = posX - 40;
							bullet.speedX = -25;
						}
						bullet.y = posY + GameScreen.randomRange(-10, 10);
						bullet.dir = side;
						bullet.setDirection(side);
						bullet.animFrames = 2;
						bullet.damage = 2;
						bullet.behavior = 9;
						bullet.fixedFlag = 0;
						GameScreen.addObject(bullet);
					}
					GameScreen.laserTicks++;

					// The instance is not kept. The wait is then read from row 2, column 11 of
					// Rng.table and extended by skill level 2.
					new Rng(2);
					int waitLen = Rng.table.getValue(2, 11);
					if (GameScreen.laserTicks > waitLen + GameScreen.skillLevels[2]) {
						GameScreen.laserTicks = 0;
						GameScreen.laserPhase = 3;
					}
				}
				if (GameScreen.laserPhase == 3) {
					GameScreen.startShake(4, 3);
					setFrame(side + 38);
					if (frame == 3) {
						Arm bullet = new Arm("/sk1", 0);
						if (side == 0) {
							bullet.x = posX + 40;
							bullet.speedX = 35;
						} else {
							bullet.x = posX - 40;
							bullet.speedX = -35;
						}
						bullet.y = posY;
						bullet.dir = side;
						bullet.behavior = 9;
						bullet.damage = 2;
						bullet.setDirection(2 + side);
						bullet.fixedFlag = 0;
						GameScreen.addObject(bullet);
					}
				}

				if (kind == 0) {
					chaseTarget();
				}
				break;
			case 10:
				setFrame(side + 26);
				// Lunges of 20 start at frames 10 and 16, and each decays by halving.
				if (frame == 10) {
					attackDist = 20;
				}
				if (frame == 16) {
					attackDist = 20;
					showHits = false;
				}
				dodgeTo(side);
				if (attackDist > 1) {
					attackDist /= 2;
				}
				chaseTarget();
				break;
			case 11:
				setFrame(side + 28);
				if (frame == 3) {
					GameScreen.startShake(2, 5);
				}
				dodgeTo(side);
				if (attackDist > 1) {
					attackDist /= 2;
				}

				// No hit checks run while a burst is active.
				if (!GameScreen.burstActive) {
					chaseTarget();
				}
				break;
			case 14:
				setFrame(side + 16);
				approachPlayer();
				break;
			case 15:
				// Moves along direction 3 for side 0 and direction 2 for side 1, rising during
				// frames 1 to 4 and falling from frame 5.
				setFrame(side + 42);
				int dodgeDir;
				dodgeDir = 2;
				if (side == 0) {
					dodgeDir = 3;
				}
				if (frame >= 1 && frame < 5) {
					riseStep();
					dodgeTo((byte) dodgeDir);
					if (attackDist > 1) {
						attackDist /= 2;
					}
					if (frame == 4) {
						attackDist = 10;
					}
				}
				if (frame >= 5) {
					dodgeTo((byte) dodgeDir);
					fallStep();
				}
				break;
			case 16:
				// The frame set follows GameScreen.rageLevel. The fighter slides 3 per tick along
				// facing until frame 45.
				switch (GameScreen.rageLevel) {
				case 0:
					setFrame(side + 32);
					break;
				case 1:
					setFrame(side + 44);
					break;
				case 2:
					setFrame(side + 46);
					break;
				case 3:
					setFrame(side + 48);
				}
				if (frame < 45) {
					attackDist = 3;
				} else {
					attackDist = 0;
				}
				dodgeTo(facing);
				chaseTarget();
				break;
			case 17:
				setFrame(side + 12);
				// While charging, frame is pulled back by one whenever it is above 1 and the
				// sprite blinks. When the charge ends, the dash distance is half the x gap to
				// actors[0], so a gap of 100 dashes 50, then 25 and so on through tryStep.
				if (hitStun > 0) { // 蓄力
					hitStun--;

					if (frame > 1) {
						frame--;
					}
					if (GameScreen.frameCounter % 2 == 0) {
						blinkFrame = 2;
					} else {
						blinkFrame = 0;
					}

					if (hitStun == 0) {
						showHits = true;
						hitRecords.removeAllElements(); // 开始攻击时清空记录
						int dist = Math.abs(posX - GameScreen.actors[0].posX);
						attackDist = (byte) (dist / 2);
					}
				} else { // 攻击
					tryStep(2 + side, attackDist);
					if (attackDist > 1) {
						attackDist /= 2;
					}

					attackPlayer();
				}
				break;
			case 19:
				setFrame(side + 30);
				if (frame == 4) {
					GameScreen.startShake(2, 8);
				}
				chaseTarget();
				break;
			case 20: // 随机移动
				// Each tick places the fighter at a random x within 60 of actors[0], on its y,
				// lifted about 50 to 110. finishAction turns this into a state 4 drop.
				setFrame(6 + GameScreen.frameCounter % 6);
				posX = GameScreen.actors[0].posX + GameScreen.randomRange(-60, 60);
				posY = GameScreen.actors[0].posY;
				heightOffset = -80 + GameScreen.randomRange(-30, 30);
				break;
			}

		} else if (kind == 6 || kind == 7) {
			// Traps and breakables use facing as the frame set and run updateTrap.
			setFrame(facing);
			updateTrap();
		} else if (kind == 8) {
			// Follows actors[0]. Every fifth frame it faces and retargets it, copying its side
			// while it attacks in state 7. It moves at 3, 6 or 8 when more than 30, 60 or 100 away
			// by summed x and y distance, and distances of exactly 60 or 100 fall through to the
			// idle branch.
			switch (state) {
			case 7:
				setFrame(facing + 12);
				attackNearbyTargets();
				break;
			case 17:
				setFrame(facing + 14);
				attackNearbyTargets();
				break;
			case 21:
				setFrame(facing + 16);
				attackNearbyTargets();
				break;
			default: {
				if (GameScreen.frameCounter % 5 == 0) {
					if (posX > GameScreen.actors[0].posX) {
						facing = 1;
					} else {
						facing = 0;
					}
					if (GameScreen.actors[0].state == 7) {
						facing = GameScreen.actors[0].side;
					}
				}
				setFrame(facing);
				int dist = GameScreen.absValue(posX - GameScreen.actors[0].posX) + GameScreen.absValue(posY - GameScreen.actors[0].posY);
				byte savedSpeed = moveSpeed;
				if (GameScreen.frameCounter % 5 == 0) {
					targetX = GameScreen.actors[0].posX;
					targetY = GameScreen.actors[0].posY;
				}
				// 距离越远跟随越快
				if (dist > 30 && dist < 60) {
					moveSpeed = 3;
					reachTarget(targetX, targetY);
					moveSpeed = savedSpeed;
					break;
				}
				if (dist > 60 && dist < 100) {
					moveSpeed = 6;
					reachTarget(targetX, targetY);
					moveSpeed = savedSpeed;
					break;
				}
				if (dist > 100) {
					moveSpeed = 8;
					reachTarget(targetX, targetY);
					moveSpeed = savedSpeed;
					break;
				}
				// Speaks a random line at random intervals of 1 to 200 frames while no bubble is
				// showing.
				if (bubbleTimer == 0) {
					if (attackInterval == 0) {
						attackInterval = GameScreen.randomRange(1, 200);
					}
					if (GameScreen.frameCounter % attackInterval == 0) {
						attackInterval = GameScreen.randomRange(1, 200);
						say(GameScreen.randomDialog());
					}
				}
				// Every fifth frame, while kind 1 fighters exist and no script is queued, it picks
				// state 17, 21 or 7. The roll is randomRange(0, skillCount + 1).
				if (GameScreen.frameCounter % 5 == 0 && GameScreen.countEntitiesOfKind(1) > 0 && GameScreen.scriptQueue.size() == 0) {
					switch (GameScreen.randomRange(0, GameScreen.skillCount + 1)) {
					case 1:
						state = 17;
						break;
					case 2:
						state = 21;
						break;
					default:
						state = 7;
						break;
					}
				}
				if (GameScreen.frameCounter % 10 == 0) {
					// side is reused here as a random wander direction for an unchecked 1-pixel
					// step.
					side = (byte) GameScreen.randomRange(0, 4);
				}
				tryMove(side, 1, false);
				break;
			}
			}
		} else if (kind == 9) {
			// Hits the player every tick and shakes while an attack box is active. finishAction
			// finishes it after one play.
			setFrame(facing);
			attackPlayer();
			if (getAttackHitbox() != null) {
				GameScreen.startShake(4, 4);
			}
		} else if (kind == 10) {
			// Moves by its knockback with no collision check and hits the player. lifeTimer counts
			// down, and once it goes below 0 the hazard turns to facing 2, so a start of 3 lasts 4
			// ticks.
			setFrame(facing);
			screenX += knockX;
			posX += knockX;
			screenY += knockY;
			posY += knockY;
			attackPlayer();
			if (getAttackHitbox() != null) {
				GameScreen.startShake(4, 4);
			}
			if (lifeTimer >= 0) {
				lifeTimer--;
				if (lifeTimer < 0) {
					facing = 2;
					frame = 0;
				}
			}
		} else if (kind == 11) {
			// Slides by its knockback, which drops by 1 per axis each tick toward 0. A component
			// is reversed when canMoveInDirection refuses the remaining speed, so knockX 10 moves
			// 10, 9, 8 and so on, and bounces off walls.
			setFrame(facing);
			screenX += knockX;
			posX += knockX;
			screenY += knockY;
			posY += knockY;
			// 撞到障碍时反弹
			if (knockX > 0) {
				knockX--;
				if (!GameScreen.canMoveInDirection(screenX, screenY, GameScreen.absValue(knockX), 2)) {
					knockX = -knockX;
				}
			}
			if (knockX < 0) {
				knockX++;
				if (!GameScreen.canMoveInDirection(screenX, screenY, GameScreen.absValue(knockX), 3)) {
					knockX = GameScreen.absValue(knockX);
				}
			}
			if (knockY > 0) {
				knockY--;
				if (!GameScreen.canMoveInDirection(screenX, screenY, GameScreen.absValue(knockY), 0)) {
					knockY = -knockY;
				}
			}
			if (knockY < 0) {
				knockY++;
				if (!GameScreen.canMoveInDirection(screenX, screenY, GameScreen.absValue(knockY), 1)) {
					knockY = GameScreen.absValue(knockY);
				}
			}
			if (getSlowAmount() > 0 && hasEffect(14)) {
				slowedFlag = 1;
			} else {
				slowedFlag = 0;
			}
			updateTrap();
			attackNearbyTargets();
		} else {
			setFrame(facing);
		}
		animate();
	}
	/**
	 * Used by kinds 8 and 11. While this fighter is not stunned, every kind 1 sprite overlapping
	 * the attack box starts a hit reaction and loses calcDamageBetween hp directly, with no block,
	 * crit or floor. An airborne target also spawns a /cz effect above this fighter.
	 */
	private void attackNearbyTargets() {
		Hitbox box;
		if ((box = getAttackHitbox()) != null) {
			for (int i = 1; i < GameScreen.sprites.size(); i++) {
				Sprite other;
				if ((other = (Sprite) GameScreen.sprites.elementAt(i)).spriteType == 0) {
					Fighter target = (Fighter) other;
					Hitbox targetBox;
					if (hitStun <= 0 && (target.kind == 1 || target.kind == 6) && (targetBox = target.getHitbox()) != null) {
						int boxX = box.x + posX + GameScreen.mapScrollX;
						int boxY = box.y + posY + GameScreen.mapScrollY + heightOffset;
						short boxW = box.width;
						short boxH = box.height;
						int tX = targetBox.x + target.posX + GameScreen.mapScrollX;
						int tY = targetBox.y + target.posY + GameScreen.mapScrollY + target.heightOffset;
						short tW = targetBox.width;
						short tH = targetBox.height;
						if (GameScreen.rectsOverlap(boxX, boxY, boxW, boxH, tX, tY, tW, tH) && target.kind == 1) {
							resetHitCounters();
							// The overlap centre is in screen space, so adding the absolute scroll
							// converts it back to world coordinates for the effect.
							Arm.spawnFx(0, GameScreen.overlapCenter(boxX, boxY, boxW, boxH, tX, tY, tW, tH).x + Math.abs(GameScreen.mapScrollX), GameScreen.overlapCenter(boxX, boxY, boxW, boxH, tX, tY, tW, tH).y + Math.abs(GameScreen.mapScrollY));
							if (!target.dead) {
								resetDirection();
								target.beginAttack(side, kind, frame, state);
								target.hp -= GameScreen.calcDamageBetween(this, target);
								if (target.heightOffset < 0) {
									Arm hitFx;
									(hitFx = new Arm("/cz", 0)).x = posX;
									hitFx.y = posY + heightOffset - spriteH - 50;
									hitFx.behavior = 5;
									hitFx.setDirection(0);
									hitFx.fixedFlag = 1;
									GameScreen.addObject(hitFx);
								}
								if (target.hp <= 0) {
									XMidlet.screen.triggerEntity(target);
								}
							}
						}
					}

				}
			}
		}
	}
	/**
	 * Enters state 15 as a short rise and slide, with the trail records cleared.
	 */
	public final void startBlock() {
		state = 15;
		frame = 0;
		stepIndex = 0;
		stepLimit = 2;
		hopStep = 15;
		attackDist = 17;
		attackMode = 0;
		hitRecords.removeAllElements();
	}
	/**
	 * For kind 0 the attack is scaled by move. Combo steps use 30, 40, 80 and 120 percent, and
	 * skill states take a percent from column 4 of their Rng.table row, with row 4 divided by 4
	 * and row 7 doubled. typeId 0 also adds GameScreen.enhanceAttack. Example: attack 100 on combo
	 * step 2 gives percentOf(100, 80) before bonuses.
	 */
	public final int getAttackTotal() {
		int result = attack;
		if (kind == 0) {
			switch (state) {
			case 7:
				switch (GameScreen.comboStep) {
				case 0:
					result = GameScreen.percentOf(attack, 30);
					break;
				case 1:
					result = GameScreen.percentOf(attack, 40);
					break;
				case 2:
					result = GameScreen.percentOf(attack, 80);
					break;
				case 3:
					result = GameScreen.percentOf(attack, 120);
					break;
				}
				break;
			case 8:
				if (GameScreen.bonusMode) {
					int roll = Rng.table.getValue(0, 4);
					result = GameScreen.percentOf(attack, roll);
				} else {
					int roll = Rng.table.getValue(1, 4);
					result = GameScreen.percentOf(attack, roll);
				}
				break;
			case 10:
				int roll = Rng.table.getValue(3, 4);
				result = GameScreen.percentOf(attack, roll);
				break;
			case 11:
				roll = Rng.table.getValue(4, 4);
				result = GameScreen.percentOf(attack, roll / 2 / 2);
				break;
			case 16:
				roll = Rng.table.getValue(6, 4);
				result = GameScreen.percentOf(attack, roll);
				break;
			case 19:
				roll = Rng.table.getValue(7, 4);
				result = GameScreen.percentOf(attack, roll * 2);
			}
		}
		if (typeId == 0) {
			return result + getAttackBonus() + GameScreen.enhanceAttack;
		}
		return result + getAttackBonus();
	}
	public final int getDefenseTotal() {
		if (typeId == 0) {
			return defense + getDefenseBonus() + GameScreen.enhanceDefense;
		}
		return defense + getDefenseBonus();
	}
	private void resetHitCounters() {
		hitsLanded = 0;
		hitState = 0;
		scriptPos = 0;
	}
	/**
	 * Here dir 2 adds to posX and dir 3 subtracts from it, the reverse of tryMove. The step needs
	 * both canActorMove to return true and canMoveTo to allow the distance.
	 */
	private void tryStep(int dir, int amount) {
		if (GameScreen.canActorMove(this, dir)) {
			if (canMoveTo(dir, amount)) {
				switch (dir) {
				case 2:
					posX += amount;
					screenX += amount;
					return;
				case 3:
					posX -= amount;
					screenX -= amount;
					break;
				}
			}
		}
	}
	/**
	 * Starts a hit reaction and counts it in stepCount, which finishHop clears on landing. When
	 * the attacker was in state 16, the previous hop timers are kept. typeId 0 skips most of the
	 * pause (hopMax 0) and gets 10 stun ticks. setFacing(3) at the end resets the script position.
	 */
	public final void beginAttack(byte dir, int attackerKind, int attackLevel, int attackType) {
		stepCount++;
		if (dir == 0) {
			hopDir = 2;
		} else {
			hopDir = 3;
		}
		facing = opposite(hopDir);
		this.attackerKind = attackerKind;
		this.attackLevel = attackLevel;
		this.attackType = attackType;
		phase = pickAttackPhase();
		frameCount = 0;
		frameLimit = 5;
		if (this.attackType != 16) {
			hopTimer = 0;
			hopCount = 2;
			hopMax = 3;
			hopTick = 0;
			switch (phase) {
			case 4:
			case 5:
			case 6:
				hopMax = 1;
				break;
			}

			switch (this.attackType) {
			case 7:
				switch (GameScreen.comboStep) {
				case 0:
					hopMax = 0;
					break;
				case 1:
					hopMax = 1;
				}
				break;
			}
		}
		state = 2;
		if (typeId == 0) {
			hopMax = 0;
			hopTick = 0;
			hitStun = 10;
		}
		setFacing(3);
	}
	/**
	 * Runs on the attacker after it lands a hit. It clears the stored reaction data and sets
	 * idleMode from the attack state, as described at idleMode.
	 */
	private void resetDirection() {
		attackerKind = -1;
		attackLevel = -1;
		hitMode = 0;
		switch (state) {
		case 7:
			if (GameScreen.comboStep == 2 || GameScreen.comboStep == 3) {
				break;
			}
			idleMode = 1;
			return;
		case 16:
			return;
		case 17:
			idleMode = 6;
			return;
		}
		idleMode = 1;
	}
	/**
	 * Example from startBlock: with hopStep 15 and stepLimit 2, the fighter rises 15 and then 7 to
	 * a lift of -22, leaving hopStep 3 for fallStep to drop 3, 6 and 12 until it reaches 0.
	 */
	private void riseStep() {
		if (stepIndex < stepLimit) {
			heightOffset = heightOffset - hopStep; // 向上移动
			if (hopStep > 1) {
				hopStep /= 2;
			}
		}
		stepIndex++;
	}
	private void fallStep() {
		heightOffset = heightOffset + hopStep; // 向下移动
		hopStep = hopStep * 2;
		if (heightOffset >= 0) {
			heightOffset = 0;
		}
	}
	/**
	 * Rises for stepLimit ticks with halving steps, then falls with doubling steps. Example:
	 * hopStep 20 and limit 5 rise to -38, then fall 1, 2, 4, 8, 16 and 32, landing on the eleventh
	 * tick. Landing switches to state 5 with hopStep 4.
	 */
	private void jumpUp() {
		if (stepIndex < stepLimit) {
			setFrame(side + 6);
			heightOffset -= hopStep; // 向上移动
			if (hopStep > 1) {
				hopStep /= 2;
			}
		} else {
			setFrame(side + 8);
			heightOffset += hopStep; // 向下移动
			hopStep *= 2;
		}
		stepIndex++;
		if (heightOffset >= 0) {
			heightOffset = 0;
			jumpTick = 0;
			hopStep = 4;
			state = 5;
		}
	}
	/**
	 * Example: hopStep 4 rises 4 and 2 to a lift of -6, then falls 1, 2 and 4 and lands in state
	 * 6.
	 */
	private void fallDown() {
		if (jumpTick < 2) {
			setFrame(side + 6);
			heightOffset -= hopStep; // 向上移动
			if (hopStep > 1) {
				hopStep /= 2;
			}
		} else {
			setFrame(side + 8);
			heightOffset += hopStep; // 向下移动
			hopStep *= 2;
		}
		if (heightOffset >= 0) {
			heightOffset = 0;
			state = 6;
		}
		jumpTick++;
	}
	/**
	 * Waits deathFrames ticks after landing. A dead player opens the results panel (victory). Any other dead fighter
	 * is marked finished once and spawns effects. A living fighter returns to state 0.
	 */
	private void finishHop() {
		deathTick++;
		if (deathTick >= deathFrames) {
			deathTick = 0;
			if (dead) {
				if (kind == 0) {
					GameScreen.victory = true;
					return;
				}
				if (!finished) {
					finished = true;
					spawnDeathEffects(5);
					return;
				}
			} else {
				// A living fighter stands again; typeId 0 gets 10 stun ticks, and setFacing(4)
				// resets the script position.
				stepCount = 0;
				state = 0;
				if (typeId == 0) {
					hitStun = 10;
				}
				setFacing(4);
			}
		}
	}
	/**
	 * For typeId below 3, vertical codes become 2 or 3 from side, and the step goes through
	 * moveActor with moveSpeed briefly set to attackDist; only typeId 0 moves on this path. Other
	 * fighters move by attackDist, 2 adding to x and 3 subtracting, when both collision checks
	 * allow.
	 */
	private void dodgeTo(byte dir) {
		if (typeId < 3) {
			if ((dir == 0 || dir == 1) && side == 0) {
				dir = 2;
			}
			if ((dir == 0 || dir == 1) && side == 1) {
				dir = 3;
			}
			byte savedMove = moveSpeed;
			moveSpeed = attackDist; // 移动速度等于攻击距离
			if (typeId == 0 && GameScreen.canActorMove(this, dir)) {
				XMidlet.screen.moveActor(this, dir, false);
			}
			moveSpeed = savedMove;
		} else {
			if (attackDist > 0) {
				if (GameScreen.canActorMoveBy(this, dir, attackDist)) {
					if (canMoveTo(dir, attackDist)) {
						switch (dir) {
							case 2:
								posX += attackDist;
								screenX += attackDist;
								return;
							case 3:
								posX -= attackDist;
								screenX -= attackDist;
						}
					}
				}
			}
		}

	}
	/**
	 * Does its end-of-animation work only once frame has passed frameTotal. frame wraps to
	 * loopFrame, which is capped at the last frame, and then the next state is chosen by kind.
	 */
	public final void finishAction() {
		if (frame >= frameTotal) {
			if (loopFrame >= frameTotal) {
				loopFrame = frameTotal - 1;
			}
			frame = loopFrame;

			if (kind == 0) {
				if (typeId != 1 && typeId != 2) {
					switch (state) {
					case 7:
						// Combo steps 0 to 2 hold their last frame. comboRepeat counts repeats and
						// returns to standing after comboRepeatMax.
						if (GameScreen.comboStep == 0) {
							frame = frameTotal - 1;
						} else if (GameScreen.comboStep == 1) {
							frame = frameTotal - 1;
						} else if (GameScreen.comboStep == 2) {
							frame = frameTotal - 1;
						}
						GameScreen.comboRepeat++;
						if (GameScreen.comboRepeat >= GameScreen.comboRepeatMax) {
							GameScreen.comboRepeat = 0;
							state = 0;
						}

						break;
					case 8:
						GameScreen.shaking = false;
						moveSpeed = baseSpeed;
						state = 0;
						attackMode = 0;
						showHits = false;
						break;
					case 9:
						// Phase 3 ends the laser. Holding the charge key past laserChargeMax
						// restarts phase 1, and releasing it moves to phase 2.
						if (GameScreen.laserPhase == 3) {
							state = 0;
						}
						if (GameScreen.chargeKeyHeld) {
							if (GameScreen.chargeTicks >= GameScreen.laserChargeMax) {
								GameScreen.laserPhase = 1;
								frame = 0;
							}
						} else {
							GameScreen.laserPhase = 2;
						}
						break;
					case 10:
						state = 0;
						break;
					case 11:
						// burstActive stays set here, so a second burst waits until it is cleared.
						if (!GameScreen.burstActive) {
							canAct = false;
							GameScreen.burstActive = true;
							int burstDamage = Rng.table.getValue(4, 11);
							burstDamage += GameScreen.skillLevels[4] / 2;
							Arm burst;
							(burst = new Arm("/sk2", 0)).x = posX;
							burst.y = posY;
							burst.dir = 0;
							burst.animFrames = 4;
							burst.behavior = 8;
							burst.extra2 = 4;
							burst.setDirection(3);
							burst.damage = burstDamage;
							burst.fixedFlag = 0;
							GameScreen.addObject(burst);
						}
						break;
					case 15:
						state = 0;
						if (heightOffset == 0) {
							frame = frameTotal - 1;
							if (attackDist > 1) {
								attackDist /= 2;
							}
							if (attackDist <= 1) {
								state = 0;
							}
							showHits = false;
						} else {
							frame = frameTotal - 1;
							return;
						}

						break;

					case 16:
						state = 0;
						showHits = false;
						break;
					case 19:
						GameScreen.flashing = true;
						state = 0;
						break;
					}
				}

			} else if (kind == 1) {
				// Ends the random hover with a random side and a state 4 drop using hopStep 50.
				// posX is clamped into the map width with a 4-pixel margin, so 20 columns of 16
				// allow 4 to 316.
				if (state == 20) {
					side = (byte) GameScreen.randomRange(0, 2);
					stepIndex = 0;
					attackDist = 6;
					hopStep = 50;
					stepLimit = 10;
					state = 4; // 上升

					if (posX > GameScreen.mapCols * GameScreen.tileW - 4) {
						posX = GameScreen.mapCols * GameScreen.tileW - 4;
					}
					if (posX < 4) {
						posX = 4;
					}
				} else if (state == 17) {
					state = 0;
					showHits = false;
				} else if (state >= 7) {
					state = 0;
				}
			} else if (kind == 6 || kind == 7) {
				// A trap destroyed at facing 2 holds its last frame, stops acting and is marked
				// finished.
				if (facing == 2 && frameTotal > 1) {
					finished = true;
					canAct = false;
					frame = frameTotal - 1; // 留在最后一帧
					return;
				}
				if (spritePath.equals("/elshi.png")) {
					if (facing == 1) {
						finished = true;
					}
					facing = 0;
				}
				// A sprung kind 6 resets to facing 0 once box set 1 no longer reaches the player.
				if (kind == 6 && facing == 1 && !canHitFighter(1, (Fighter) GameScreen.sprites.elementAt(0), 1)) {
					facing = 0;
				}
			} else if (kind == 8) {
				state = 0;
			} else if (kind == 9) {
				finished = true;
				return;
			} else if (kind == 10) {
				state = 0;
				if (facing == 2) {
					finished = true;
					return;
				}
			} else if (kind == 11) {
				state = 0;
				if (facing == 2) {
					finished = true;
					return;
				}
			} else {
				frame = 0;
			}

			// 更新到目标种类
			if (nextKind != -1) {
				kind = nextKind;
				facing = nextFacing;
			}
		}

		// phase is reset whenever the state is 0, even if the animation has not ended.
		if (state == 0) {
			phase = -1;
		}
	}


	/**
	 * 自身是否处于可以攻击的状态。
	 */
	private boolean isShown() {
		if (hasEffect(12)) {
			return false;
		}

		if (!canAct) {
			return false;
		}
		return true;
	}
	/**
	 * Besides drawing, it advances per-draw bookkeeping: the trail, queued moves, status effects
	 * in gameState 2, burn decay, regeneration, cast cooldown and hitStun. All of these therefore
	 * run only while draw is called.
	 */
	public final void draw(Graphics graphics) {
		if (image == null || hitboxes == null) {
			return;
		}
		int cx = getCenterX();
		int cy = getCenterY();

		// 绘制阴影
		if (kind != 2) {
			graphics.setColor(6513507);
			int shadowW;
			// The shadow shrinks as the fighter rises. shadowWidth 10 at lift -28 gives 30 - 4 =
			// 26 wide, and width and height never go below 3 and 5.
			if ((shadowW = shadowWidth * 3 + heightOffset / 7) <= 3) {
				shadowW = 3;
			}
			int shadowH;
			if ((shadowH = shadowHeight + heightOffset / 7) <= 5) {
				shadowH = 5;
			}
			graphics.fillArc(cx - shadowWidth, cy - shadowHeight / 2 - 2, shadowW, shadowH, 0, 360);
		}
		if (isShown()) {
			drawHitTrail(graphics, actionIndex);
			drawAt(graphics, cx + blinkFrame, cy + heightOffset);
		}
		processMoveQueue();
		drawEffect(graphics, cx, cy);
		if (GameScreen.gameState == 2) {
			drawStatus(graphics, cx, cy);
		}
		// Example: after a hit of 20, nothing changes for five draws; from the sixth, burnStep
		// doubles, so burnDamage goes 18, 14, 6 and then -2, which stops the decay.
		if (hp > 0 && burnDamage > 0) {
			burnTicks++;
			if (burnTicks >= 6) {
				burnTicks = 6;
				burnStep *= 2;
				burnDamage -= burnStep;
			}
		}
		// Every fifth frame in play, living fighters other than kind 0 regain healHp and healMp up
		// to their maxima. Negative table values are ignored by heal and restoreMp.
		if (GameScreen.gameState == 2 && !dead && canUpdate() && GameScreen.frameCounter % 5 == 0 && kind != 0) {
			if (hp > 0) {
				heal(healHp);
			}
			if (mp > 0) {
				restoreMp(healMp);
			}
		}
		String suffix = "";
		if (statusEffect > 0) {
			suffix = new StringBuffer().append("·").append(ExceptionData.table.getText(0, statusEffect)).toString();
		}
		String label = null;
		switch (tier) {
		case 1:
			label = new StringBuffer().append("强·").append(displayName).append(suffix).toString();
			GameScreen.drawOutlinedText(graphics, label, cx - GameScreen.measureText(label) / 2, cy - 60 + heightOffset, 0, 7863838);
			break;
		case 2:
			label = new StringBuffer().append("力·").append(displayName).append(suffix).toString();
			GameScreen.drawOutlinedText(graphics, new StringBuffer().append("力·").append(displayName).append(suffix).toString(), cx - GameScreen.measureText(label) / 2, cy - 60 + heightOffset, 0, 9469116);
			break;
		case 3:
			label = new StringBuffer().append("BOSS·").append(displayName).append(suffix).toString();
			GameScreen.drawOutlinedText(graphics, new StringBuffer().append("BOSS·").append(displayName).append(suffix).toString(), cx - GameScreen.measureText(label) / 2, cy - 60 + heightOffset, 0, 16646383);
		}
		drawBubble(graphics);
		if (castCooldown > 0) {
			castCooldown--;
		}
		if (hitStun > 0) {
			hitStun--;
		}
	}
	/**
	 * Appends the current position on each call and draws every record for fighters other than
	 * typeId 0. It then drops the oldest once there are 4 or more, so at most 4 are drawn.
	 * hitFrames keeps the trail running for a while after showHits is cleared.
	 */
	private void drawHitTrail(Graphics graphics, int action) {
		if (showHits || hitFrames > 0) {
			if (hitFrames > 0) {
				hitFrames--;
			}
			int[] record = { posX, posY, heightOffset, action };
			hitRecords.addElement(record);
			if (hitRecords.size() > 0) {
				for (int i = 0; i < hitRecords.size(); i++) {
					int[] entry;
					int recX = (entry = (int[]) hitRecords.elementAt(i))[0];
					int recY = entry[1];
					int recOff = entry[2];
					int recAction = entry[3];
					if (typeId != 0) {
						drawTrailSprite(graphics, recX + GameScreen.mapScrollX, recY + recOff + GameScreen.mapScrollY, recAction, image);
					}
				}
			}
			if (hitRecords.size() >= 4) {
				hitRecords.removeElementAt(0);
			}
		}

	}
	/**
	 * Only sprite kinds 0 and 1 pick a sprite, marker sprite 0. It restarts at frame 0, switches
	 * to effectFrame, and drawEffect draws it at the given offset from the screen anchor.
	 */
	public final void setEffect(int effectFrame, int offsetX, int offsetY, int spriteKind) {
		hasEffectSprite = true;
		effectKind = spriteKind;
		effectSprite = null;
		switch (effectKind) {
		case 0:
		case 1:
			effectSprite = GameScreen.markerSprites[0];
		}
		// Only sprite kinds 0 and 1 assign itemIconSprite.
		effectSprite.frame = 0;
		effectSprite.setFrame(effectFrame);
		effectOffsetX = offsetX;
		effectOffsetY = offsetY;
	}
	private void drawEffect(Graphics graphics, int x, int y) {
		if (hasEffectSprite && effectSprite != null) {
			effectSprite.drawAt(graphics, x + effectOffsetX, y + effectOffsetY);
		}
	}
	/**
	 * Status effects tick here, once per draw. Icons are drawn at the feet, the top (anchor 1) or
	 * the middle (anchor 2); types 2, 3 and 11 deal value damage whenever duration is a multiple
	 * of interval, and types 8 and 10 force the hit frame. Example: duration 30, interval 10 and
	 * value 5 deal 15 in total. For typeId 0 each entry also runs applyHit on this fighter, so
	 * effect damage can kill.
	 */
	private void drawStatus(Graphics graphics, int cx, int cy) {
		if (effectSprite == null) {
			effectSprite = GameScreen.markerSprites[0];
		}
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff = (ExceptionData) effects.elementAt(i);
			if (effectSprite != null) {
				if (eff.icon > 0) {
					effectSprite.setFrame(eff.icon);
					int lift = 0;
					switch (eff.anchor) {
					case 1:
						lift = spriteH;
						break;
					case 2:
						lift = spriteH / 2;
						break;
					}
					effectSprite.drawAt(graphics, cx, cy + heightOffset - lift);
				}
			}

			switch (eff.type) {
			case 2:
			case 3:
			case 11:
				if (eff.duration % eff.interval == 0) { // 按间隔扣血
					hp -= eff.value;
					GameScreen.addHpNumber(posX, posY, eff.value, 0);
				}
				break;
			case 8:
			case 10:
				setFrame(side + 4);
				break;
			}
			eff.duration--;
			if (eff.duration <= 0) {
				effects.removeElementAt(i--); // 注意回退
			}
			graphics.drawString(eff.label, cx, cy + i * BaseCanvas.lineHeight, 0);
			if (typeId == 0) {
				applyHit(this);
			}
		}
		if (effectSprite != null) {
			effectSprite.animate();
		}
	}
	public final void addEffectNow(int effectId) {
		addEffect(effectId, 0);
	}
	/**
	 * Ids outside 0 to table.count are ignored. A new id keeps the duration its ExceptionData
	 * constructor gave it unless a positive duration is passed. An id already present only has its
	 * duration refreshed, so each id appears once.
	 */
	public final void addEffect(int effectId, int duration) {
		if (effectId < 0 || effectId > ExceptionData.table.count) {
			return;
		}
		if (!hasEffect(effectId)) {
			ExceptionData eff = new ExceptionData(effectId);
			if (duration > 0) {
				eff.duration = duration;
			}
			effects.addElement(eff);
		} else {
			for (int i = 0; i < effects.size(); i++) {
				ExceptionData eff;
				if ((eff = (ExceptionData) effects.elementAt(i)).id == effectId && duration > 0) {
					eff.duration = duration;
				}
			}
		}

	}
	public final void removeEffect(int effectId) {
		// 需要删除所有
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).id == effectId) {
				effects.removeElementAt(i--); // 删除后自动向前移动一个
			}
		}
	}
	private boolean hasEffect(int effectId) {
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).id == effectId) {
				return true;
			}
		}
		return false;
	}
	private int getSpeedBonus() {
		if (hasEffect(13)) {
			return 7;
		}
		return 0;
	}
	/**
	 * Only the first effect of type 14 or 17 counts, and one at least as large as moveSpeed is cut
	 * to 4. Example: moveSpeed 6 with value 3 gives 3, and with value 8 gives 4.
	 */
	private byte getSlowAmount() {
		int i = 0;
		while (i < effects.size()) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).type == 14 || eff.type == 17) {
				if (eff.value >= moveSpeed) {
					return 4;
				}
				return (byte) eff.value;
			}
			i++;
		}
		return 0;
	}
	/**
	 * Any effect with frozen set stops updates for every kind.
	 */
	private boolean canUpdate() {
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).frozen == 1) {
				return false;
			}
		}
		// Kind 11 updates only while it has knockback. All other kinds need worldFrozen false and
		// gameState 2.
		if (kind == 11) {
			if (knockX == 0 && knockY == 0) {
				return false;
			}
		} else {
			if (GameScreen.worldFrozen) {
				return false;
			}
			if (GameScreen.gameState != 2) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Example with castChance 30: a roll under 30 while the cooldown is 0 or less succeeds and
	 * sets a cooldown of randomRange(0, 30), which draw counts down.
	 */
	public final boolean rollCast() {
		if (GameScreen.randomRange(0, 100) < castChance && castCooldown <= 0) {
			castCooldown = GameScreen.randomRange(0, castChance);
			return true;
		}
		return false;
	}
	public final boolean canMove() {
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).noMove == 1) {
				return false;
			}
		}
		return true;
	}
	public final boolean canStrike() {
		for (int i = 0; i < effects.size(); i++) {
			ExceptionData eff;
			if ((eff = (ExceptionData) effects.elementAt(i)).noAttack == 1) {
				return false;
			}
		}
		// Strikes are also refused while GameScreen.portraitPhase is not -1.
		if (GameScreen.portraitPhase != -1) {
			return false;
		}
		return true;
	}
	public final boolean hasStrength() {
		if (hasEffect(4)) {
			return true;
		}
		return false;
	}
	private boolean hasShield() {
		if (hasEffect(7)) {
			return true;
		}
		return false;
	}
	private boolean isConfused() {
		if (hasEffect(9)) {
			return true;
		}
		return false;
	}
	public final boolean hasRandomDamage() {
		if (hasEffect(6)) {
			return true;
		}
		return false;
	}
	/**
	 * Unlike the direct hp subtractions elsewhere, this floors hp at 0 and feeds burnDamage. A
	 * kind 1 victim also restarts the combo window at 25 and counts one combo hit.
	 */
	public final void takeDamage(int amount) {
		if (typeId == 0) {
			hitStun = 10;
		}
		hp -= amount;
		burnDamage += amount;
		burnStep = 1;
		if (hp < 0) {
			hp = 0;
		}
		if (kind == 1) {
			GameScreen.comboTimer = 25;
			GameScreen.comboHits++;
			GameScreen.textSprite.frame = 0;
		}
	}
	/**
	 * Healing also cancels the same amount of pending burn damage, with a floor of 0.
	 */
	private void heal(int amount) {
		if (amount < 0) {
			return;
		}
		hp += amount;
		if (burnDamage > 0) {
			burnDamage -= amount;
		}
		if (burnDamage < 0) {
			burnDamage = 0;
		}
		if (hp > maxHp) {
			hp = maxHp;
		}
	}
	private void restoreMp(int amount) {
		if (amount < 0) {
			return;
		}
		mp += amount;
		if (mp > maxMp) {
			mp = maxMp;
		}
	}
	public final void setFacing(int index) {
		spriteSet = (byte) index;
		resetState();
	}
	/**
	 * Called from draw, so waypoints advance at draw rate. Reaching the last one resets moveIndex
	 * and empties the queue.
	 */
	private void processMoveQueue() {
		int[] entry;
		if (moveQueue.size() > 0) {
			entry = (int[]) moveQueue.elementAt(moveIndex);
			if (reachTarget(entry[0], entry[1])) {
				moveIndex++;
				if (moveIndex >= moveQueue.size()) {
					moveIndex = 0;
					moveQueue.removeAllElements();
				}
			}
		}
	}
	/**
	 * Steps toward (tx, ty) on each axis and returns true only when no axis moved. y stops within
	 * moveSpeed of ty on either side, and x stops anywhere from tx to tx + moveSpeed: with
	 * moveSpeed 4 and tx 50, posX 53 stops and 49 still steps. typeId 0 moves through moveActor;
	 * others use stepDir and face the target on every call.
	 */
	private boolean reachTarget(int tx, int ty) {
		boolean moveUp = true;
		boolean moveDown = true;
		boolean moveRight = true;
		boolean moveLeft = true;

		if (posY + moveSpeed < ty) {
			if (typeId == 0) {
				XMidlet.screen.moveActor(this, 0, false);
			} else {
				stepDir(1);
			}
		} else {
			moveDown = false;
		}

		if (posY - moveSpeed > ty) {
			if (typeId == 0) {
				XMidlet.screen.moveActor(this, 1, false);
			} else {
				stepDir(0);
			}
		} else {
			moveUp = false;
		}

		if (posX < tx) {
			if (typeId == 0) {
				XMidlet.screen.moveActor(this, 2, false);
				faceTurn(2);
			} else {
				stepDir(3);
			}
		} else {
			moveRight = false;
		}
		if (posX - moveSpeed > tx) {
			if (typeId == 0) {
				XMidlet.screen.moveActor(this, 3, false);
				faceTurn(3);
			} else {
				stepDir(2);
			}
		} else {
			moveLeft = false;
		}

		if (typeId != 0) {
			if (posX < tx) {
				faceTurn(2);
			} else {
				faceTurn(3);
			}
		}

		if (!moveRight && !moveLeft && (!moveUp && !moveDown)) {
			return true;
		}
		return false;
	}
}
