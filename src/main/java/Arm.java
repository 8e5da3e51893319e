/*
 * Each instance is a bullet, burst, pickup or timed effect. update() advances it one tick and
 * decides when it is done. hit() applies damage to enemy Fighters found in GameScreen.sprites.
 * draw() places it on screen using the map scroll. A positive delay holds back both update and
 * draw, so a spawned object can start late. A burst also releases the hero once
 * GameScreen.burstActive is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A projectile, hit effect or pickup. It lives in GameScreen.sprites beside the fighters (its
 * spriteType is not 0), is moved by update() each tick and removed once done is set. x and y are
 * world coordinates; draw adds the GameScreen scroll. behavior: 9 bullet (hits the first enemy
 * it touches), 8 burst (hits every enemy within extra2 * 20 px once), 1 pickup (gold or item,
 * taken when the player comes within size * 4 px), anything else a plain effect.
 */
public final class Arm extends Sprite {

	int x;
	int y;
	int speedX;
	byte dir;
	int animFrames;
	int damage;
	int behavior;
	int extra2;
	int delay;
	/**
	 * Only the plain-effect branch reads lifeFrames: with the default 10, an effect is done on its
	 * tenth active tick.
	 */
	int lifeFrames = 10;
	int facing;
	boolean done;
	int size;
	int value;
	int age;

	public Arm(String base, int mode) {
		super(base + ".png", base + ".act", mode);
		spriteType = 1;
	}

	/** A short effect of action kind at world x, y, drawn in front. */
	public static void spawnFx(int kind, int x, int y) {
		Arm fx = new Arm("/cz", 0);
		fx.x = x;
		fx.y = y;
		fx.setDirection(kind);
		fx.facing = 1;
		GameScreen.addObject(fx);
	}

	public final void setDirection(int action) {
		setFrame(action);
	}

	/** Makes this a pickup: a negative value is that much gold, any other an item id. */
	public final void setValue(int value) {
		this.value = value;
		behavior = 1;
		setFrame(value < 0 ? 0 : 1);
	}

	public final void update() {
		// While delay counts down, neither the animation nor age advances, so every age threshold
		// below counts from the first active tick.
		if (delay > 0) {
			delay--;
			return;
		}
		animate();
		age++;
		switch (behavior) {
		case 1:
			Fighter player = GameScreen.actors[0];
			// The pickup box is square and the test is strict: size 5 takes the player within 19
			// px on both axes.
			if (player != null && Math.abs(player.posX - x) < size * 4 && Math.abs(player.posY - y) < size * 4) {
				if (value < 0) {
					// Gold values are negative, so subtracting adds coins: value -30 gives 30
					// coins.
					GameScreen.coins -= value;
				} else {
					GameScreen.addItem(value);
				}
				done = true;
			}
			return;
		case 9:
			x += speedX;
			for (int i = 0; i < GameScreen.sprites.size(); i++) {
				Sprite s = (Sprite) GameScreen.sprites.elementAt(i);
				// Reach grows with the target's width, so a 40 px wide enemy is hit within 30 px.
				// Returning at the first hit keeps one bullet from damaging two enemies.
				if (s.spriteType == 0 && hit((Fighter) s, 10 + ((Fighter) s).spriteW / 2)) {
					done = true;
					return;
				}
			}
			// With animFrames 4, a bullet that hits nothing is done on its 41st active tick.
			if (age > animFrames * 10) {
				done = true;
			}
			return;
		case 8:
			// age is 1 only on the first active tick, so the burst deals its damage once, however
			// long it plays.
			if (age == 1) {
				for (int i = 0; i < GameScreen.sprites.size(); i++) {
					Sprite s = (Sprite) GameScreen.sprites.elementAt(i);
					if (s.spriteType == 0) {
						// Every enemy in range is hit; with extra2 3 the horizontal reach is 60
						// px.
						hit((Fighter) s, extra2 * 20);
					}
				}
			}
			if (age > animFrames * 5) {
				done = true;
				// the hero's skill-3 burst (Fighter state 11) holds the hero until it has played
				if (GameScreen.burstActive) {
					GameScreen.burstActive = false;
					GameScreen.actors[0].canAct = true;
					GameScreen.actors[0].state = 0;
				}
			}
			return;
		default:
			if (age >= lifeFrames) {
				done = true;
			}
			return;
		}
	}

	/** Damages f when it is a live enemy within reach px of x and 20 px of y. */
	private boolean hit(Fighter f, int reach) {
		// Dead or zero-hp enemies are skipped, so a corpse still in the list takes no further
		// damage and triggers nothing.
		if (f.kind != 1 || f.dead || f.hp <= 0 || Math.abs(f.posX - x) > reach || Math.abs(f.posY - y) > 20) {
			return false;
		}
		f.hp -= damage;
		GameScreen.addHpNumber(f.posX, f.posY - 30, damage, 0);
		spawnFx(0, f.posX, f.posY);
		if (f.hp <= 0) {
			// triggerEntity runs only on the hit that takes hp to 0 or below, because later hits
			// fail the hp check above.
			XMidlet.screen.triggerEntity(f);
		}
		return true;
	}

	public final void draw(Graphics g) {
		if (delay > 0) {
			return;
		}
		drawAt(g, x + GameScreen.mapScrollX, y + GameScreen.mapScrollY);
	}
}
