import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combat in field play: attack and combo, dash, skills, rage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

	static Object get(String path) throws Exception {
		return EmulatorHarness.get(path);
	}

	static int num(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	static void key(int code) {
		EmulatorHarness.key(code);
		EmulatorHarness.waitTicks(2);
	}

	/** Logos, sound off, title, 开始游戏, until field play (state 2) with no script running. */
	static void newGame() throws Exception {
		EmulatorHarness.start();
		if (num("gameState") == 2) {
			return;
		}
		for (int i = 0; i < 200 && num("gameState") != -1; i++) {
			EmulatorHarness.waitTicks(1);
		}
		key(-7);
		key(-2);
		key(-5);
		for (int i = 0; i < 400 && !(num("gameState") == 2 && ((Vector) get("scriptQueue")).size() == 0); i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("field play", 2, num("gameState"));
	}

	/** Runs one script line through the game's own interpreter (003 = spawn a fighter of a sprite.dat row). */
	static void script(String line) throws Exception {
		Method m = EmulatorHarness.canvas().getClass().getDeclaredMethod("executeCommand", new Class[] {String.class, EmulatorHarness.cls("Fighter")});
		m.setAccessible(true);
		// A method handle: after 15 calls Method.invoke would make an accessor class the MIDlet class loader refuses.
		try {
			java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(EmulatorHarness.canvas(), line, null);
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	/** The first living monster (kind 1) in the scene, or null. */
	static Object monster() throws Exception {
		Vector sprites = (Vector) get("sprites");
		for (int i = 1; i < sprites.size(); i++) {
			Object s = sprites.elementAt(i);
			if (s.getClass().getName().equals("Fighter") && ((Number) EmulatorHarness.get(s, "kind")).intValue() == 1
					&& !((Boolean) EmulatorHarness.get(s, "dead")).booleanValue()) {
				return s;
			}
		}
		return null;
	}

	/** A monster of row 11 right in front of the hero (hero's world position + dx). */
	static Object spawnInFront(int dx) throws Exception {
		script("003" + 11 + "," + (num("actors[0].posX") + dx) + "," + num("actors[0].posY") + ",0,0,0,0|");
		EmulatorHarness.waitTicks(1);
		return monster();
	}

	@Test
	public void a_attackComboHurtsAndKills() throws Exception {
		newGame();
		Object m = spawnInFront(15);
		assertTrue("a monster stands in front of the hero", m != null);
		int hp = ((Number) EmulatorHarness.get(m, "hp")).intValue();
		int exp = num("actors[0].stamina");
		for (int i = 0; i < 150 && !((Boolean) EmulatorHarness.get(m, "dead")).booleanValue(); i++) {
			if (i % 30 == 29) {
				walkTo(m); // it fights back and moves
			}
			EmulatorHarness.hold(-5, 1);
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("hit numbers popped up", ((Vector) get("hitList")).size() > 0 || ((Number) EmulatorHarness.get(m, "hp")).intValue() < hp);
		assertTrue("the monster died", ((Boolean) EmulatorHarness.get(m, "dead")).booleanValue());
		assertTrue("kill gives experience", num("actors[0].stamina") > exp || num("actors[0].size") > 1);
	}

	static Object msg() throws Exception {
		return EmulatorHarness.getStatic("MessageBox", "text");
	}

	/** Waits until the hero stands idle or walks again (state 0 or 1). */
	static void idle() throws Exception {
		for (int i = 0; i < 100 && num("actors[0].state") > 1; i++) {
			EmulatorHarness.waitTicks(1);
		}
	}

	@Test
	public void b_dash() throws Exception {
		idle();
		EmulatorHarness.key(-4);
		EmulatorHarness.waitTicks(1);
		EmulatorHarness.key(-4);
		EmulatorHarness.waitTicks(1);
		assertEquals("the same side key twice dashes (state 8)", 8, num("actors[0].state"));
	}

	@Test
	public void c_skillsCostMp() throws Exception {
		idle();
		int mp = num("actors[0].armor");
		key(55);
		assertEquals("skill 3 (row 4: 10 + 2*4 MP)", mp - 18, num("actors[0].armor"));
		assertEquals(11, num("actors[0].state"));
		idle();
		WorldTest.tap(225, 170, 1); // the third row of the touch skill bar
		assertEquals(mp - 36, num("actors[0].armor"));
		idle();
		key(55);
		assertEquals("魔法不足", msg());
		assertEquals("nothing spent when short", mp - 36, num("actors[0].armor"));
	}

	@Test
	public void d_rage() throws Exception {
		idle();
		int rage = num("gold");
		assertTrue("hits raised rage", rage > 0 && rage < 100);
		key(48);
		assertEquals("怒气不足", msg());
		EmulatorHarness.set("gold", new Integer(100)); // a hundred hits' worth
		key(48);
		assertEquals("the burst spends 100 rage", 0, num("gold"));
		boolean burst = false;
		for (int i = 0; i < 100 && !burst; i++) {
			EmulatorHarness.waitTicks(1);
			burst = num("actors[0].state") == 16;
		}
		assertTrue("the hero's rage attack (state 16)", burst);
		idle();
	}

	static int num(Object o, String path) throws Exception {
		return ((Number) EmulatorHarness.get(o, path)).intValue();
	}

	/** Walks up to 15 px left of monster m, on its row. */
	static void walkTo(Object m) throws Exception {
		int my = num(m, "posY"), mx = num(m, "posX");
		WorldTest.walk(num("actors[0].posY") < my ? -2 : -1, "posY", my);
		WorldTest.walk(num("actors[0].posX") < mx - 15 ? -4 : -3, "posX", mx - 15);
		WorldTest.ticks(6); // (not a dash)
		EmulatorHarness.hold(-4, 1); // face it
	}

}
