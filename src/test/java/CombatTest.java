import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combat in field play: attack and combo, dash, skills, rage, monsters, kill rewards, stage clear. */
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
		m.invoke(EmulatorHarness.canvas(), new Object[] {line, null});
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
		for (int i = 0; i < 60 && !((Boolean) EmulatorHarness.get(m, "dead")).booleanValue(); i++) {
			EmulatorHarness.hold(-5, 1);
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("hit numbers popped up", ((Vector) get("hitList")).size() > 0 || ((Number) EmulatorHarness.get(m, "hp")).intValue() < hp);
		assertTrue("the monster died", ((Boolean) EmulatorHarness.get(m, "dead")).booleanValue());
		assertTrue("kill gives experience", num("actors[0].stamina") > exp || num("actors[0].size") > 1);
	}
}
