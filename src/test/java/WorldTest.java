/*
 * Walks the hero through the two maps with held keys and taps, and checks the world-map overlay,
 * the trigger into the dungeon, saving and continuing. It also checks that the dungeon exit works
 * only after its monsters die. Its static helpers startFromMenu, walk and waitState are also
 * called by the other game tests, so they must work from the title or from the logos. The tests
 * run in name order on one game: a_ continues with no save, and each later test starts where the
 * last left the hero. f_ saves and reloads, and g_ starts a new game over that save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 继续游戏 with no save, walking, the world-map overlay, a trigger to the dungeon, its exit, save and
 * 继续游戏, then 开始游戏 over a save. One JVM: the methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends EmulatorHarness {

	/** Waits up to n ticks for gameState s; true if the loading screen (5) showed on the way. */
	static boolean waitState(int s, int n) throws Exception {
		// Records whether gameState 5 showed at any tick while waiting.
		boolean loading = false;
		for (int i = 0; i < n && num("gameState") != s; i++) {
			loading |= num("gameState") == 5;
			EmulatorHarness.waitTicks(1);
		}
		assertEquals(s, num("gameState"));
		return loading;
	}

	/** From the title (or the logos on the first call): main menu entry i, then the map it leads to. */
	static void startFromMenu(int i) throws Exception {
		// On the first call the game is still on its logos. The helper waits for the sound prompt
		// (-1) and dismisses it with key(-7), which leads to the title (1).
		if (num("gameState") != 1) {
			waitState(-1, 200);
			key(-7);
		}
		waitState(1, 20);
		// The first down only opens the menu, with the cursor on 0. The loop then steps down, at
		// most seven times, until entry i.
		key(-2);
		for (int n = 0; n < 7 && num("mainMenu.cursor") != i; n++) {
			key(-2);
		}
		key(-5);
		assertTrue("the loading screen shows", waitState(2, 100));
		EmulatorHarness.waitTicks(6); // keys are dropped for 5 ticks after a map loads
	}

	/**
	 * Set by ticks whenever state 5 is seen. A test clears it just before the move it wants to
	 * check.
	 */
	static boolean sawLoading;

	/** Waits n ticks, noting the loading screen (state 5) if it shows. */
	static void ticks(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			EmulatorHarness.waitTicks(1);
			sawLoading |= num("gameState") == 5;
		}
	}

	/** Holds a direction key until posX (or posY) reaches v, or it stops moving. */
	static void walk(int rawKey, String axis, int v) throws Exception {
		// Six ticks separate this press from the last one so that two presses of the same key are
		// not read as a dash.
		ticks(6); // two quick presses of one side key would dash
		if (num("gameState") != 2) {
			return;
		}
		String f = "actors[0]." + axis;
		// sign tells which way the coordinate must move. The loop runs while sign * (v - pos) > 0,
		// so it stops on reaching or passing v; from 72 to 40, for example, sign is -1.
		int sign = num(f) < v ? 1 : -1;
		EmulatorHarness.press(rawKey);
		int last = num(f), still = 0;
		// The walk also ends after five ticks without movement (a wall), after 150 ticks, or when
		// field play ends, as on a map change.
		for (int i = 0; i < 150 && sign * (v - num(f)) > 0 && still < 5 && num("gameState") == 2; i++) {
			ticks(1);
			still = num(f) == last ? still + 1 : 0;
			last = num(f);
		}
		EmulatorHarness.release(rawKey);
		EmulatorHarness.waitTicks(1);
	}

	/**
	 * Counts sprites of class Fighter whose kind is 1.
	 */
	static int kind1Count() throws Exception {
		Vector sprites = (Vector) get("sprites");
		int n = 0;
		for (int i = 0; i < sprites.size(); i++) {
			Object s = sprites.elementAt(i);
			if (s.getClass().getName().equals("Fighter") && ((Number) EmulatorHarness.get(s, "kind")).intValue() == 1) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void a_continueWithNoSaveStartsNewGame() throws Exception {
		EmulatorHarness.start();
		startFromMenu(1);
		assertEquals("town", 10, num("mapNumber"));
		assertEquals(72, num("actors[0].posX"));
		assertEquals(88, num("actors[0].posY"));
		assertTrue(((Vector) get("sprites")).contains(get("actors[0]")));
	}

	/**
	 * Presses at (x, y), holds for the given ticks, releases, then waits one tick.
	 */
	static void tap(int x, int y, int ticks) {
		EmulatorHarness.display().pointerPressed(x, y);
		EmulatorHarness.flush();
		EmulatorHarness.waitTicks(ticks);
		EmulatorHarness.display().pointerReleased(x, y);
		EmulatorHarness.flush();
		EmulatorHarness.waitTicks(1);
	}

	@Test
	public void b_walkBlockScrollTap() throws Exception {
		// Walking right toward 200 is stopped at 108 by the wall column.
		walk(-4, "posX", 200);
		assertEquals("the wall column at tile x 7 (px 112) stops the hero", 108, num("actors[0].posX"));
		walk(-2, "posY", 250);
		assertTrue(num("actors[0].posY") >= 250);
		assertTrue("the camera followed down", num("mapScrollY") < 0);
		walk(-4, "posX", 280);
		assertTrue(num("actors[0].posX") >= 280);
		assertTrue("the camera scrolled right", num("mapScrollX") < 0);
		// screenX equals posX plus mapScrollX, so a negative scroll shifts the map left on screen.
		assertEquals(num("actors[0].posX") + num("mapScrollX"), num("actors[0].screenX"));
		// A tap to the right of the hero on screen (left of its map x) steps it right.
		int x = num("actors[0].posX"), tx = (num("actors[0].screenX") + 240) / 2;
		assertTrue(tx > num("actors[0].screenX") + 3 && tx < x);
		tap(tx, num("actors[0].screenY"), 3);
		assertTrue("a tap right of the hero moves it right", num("actors[0].posX") > x);
		x = num("actors[0].posX");
		tap(num("actors[0].screenX") - 60, num("actors[0].screenY"), 3);
		assertTrue("a tap left of the hero moves it left", num("actors[0].posX") < x);
	}

	@Test
	public void c_worldMapOverlay() throws Exception {
		assertEquals(Boolean.TRUE, get("panelOpen"));
		Vector nodes = (Vector) get("eventRecords");
		int here = 0;
		for (int i = 0; i < nodes.size(); i++) {
			// Each non-null entry of eventRecords is a String array whose index 1 holds a map
			// number. Exactly one entry must be "10".
			here += nodes.elementAt(i) != null && ((String[]) nodes.elementAt(i))[1].equals("10") ? 1 : 0;
		}
		assertEquals("'you are here': the town (10) is a node", 1, here);
		int f = num("frameCounter");
		EmulatorHarness.waitTicks(6);
		// frameCounter must advance by at least five over six ticks.
		assertTrue("its blink timer runs (hidden on every 5th tick)", num("frameCounter") >= f + 5);
		// Key 35 hides the overlay, and a tap near the top-right corner (230, 10) shows it again.
		key(35);
		assertEquals(Boolean.FALSE, get("panelOpen"));
		tap(230, 10, 1);
		assertEquals("a tap in the top-right corner shows it again", Boolean.TRUE, get("panelOpen"));
	}

	@Test
	public void d_triggerToDungeon() throws Exception {
		walk(-3, "posX", 72);
		// Cleared just before walking up onto the trigger, so only this map change counts.
		sawLoading = false;
		walk(-1, "posY", 232);
		for (int i = 0; i < 80 && (num("mapNumber") != 11 || num("gameState") != 2); i++) {
			ticks(1);
		}
		assertTrue("the loading screen shows", sawLoading);
		assertEquals(2, num("gameState"));
		assertEquals("the dungeon map", 11, num("mapNumber"));
		assertEquals("地牢", get("mapTitle"));
		assertTrue("its title is shown", num("titleTimer") > 0);
		// townReturnScript holds the script that leads back to town, and the dungeon must hold two
		// monsters.
		assertEquals("/1.ms", get("townReturnScript"));
		assertEquals(2, kind1Count());
		assertEquals(56, num("actors[0].posX"));
		assertEquals(72, num("actors[0].posY"));
		EmulatorHarness.waitTicks(6);
	}

	/** The first living monster (kind 1) in the scene, or null. */
	static Object monster() throws Exception {
		Vector sprites = (Vector) get("sprites");
		// Starts at index 1, skipping index 0, and returns the first Fighter of kind 1 that is not
		// dead.
		for (int i = 1; i < sprites.size(); i++) {
			Object s = sprites.elementAt(i);
			if (s.getClass().getName().equals("Fighter") && ((Number) EmulatorHarness.get(s, "kind")).intValue() == 1
					&& !((Boolean) EmulatorHarness.get(s, "dead")).booleanValue()) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void e_exitOpensOnlyWhenCleared() throws Exception {
		// Standing on the exit at posY 136 while monsters live must neither change the map nor
		// queue a script.
		walk(-2, "posY", 136);
		EmulatorHarness.waitTicks(5);
		assertEquals("monsters alive: the exit does not fire", 11, num("mapNumber"));
		assertEquals(0, ((Vector) get("scriptQueue")).size());
		walk(-1, "posY", 100);
		Object m;
		// For up to 30 rounds, the hero lines up vertically with the next living monster, stands
		// 15 pixels to its left and presses fire six times. The 4-pixel slack avoids walking for
		// tiny offsets.
		for (int i = 0; i < 30 && (m = monster()) != null; i++) {
			int my = ((Number) EmulatorHarness.get(m, "posY")).intValue();
			int mx = ((Number) EmulatorHarness.get(m, "posX")).intValue();
			if (Math.abs(num("actors[0].posY") - my) > 4) {
				walk(num("actors[0].posY") < my ? -2 : -1, "posY", my);
			}
			if (Math.abs(num("actors[0].posX") - (mx - 15)) > 4) {
				walk(num("actors[0].posX") < mx - 15 ? -4 : -3, "posX", mx - 15);
			}
			for (int k = 0; k < 6; k++) {
				EmulatorHarness.hold(-5, 1);
				EmulatorHarness.waitTicks(1);
			}
		}
		assertEquals("both monsters killed", 0, num("enemiesAlive"));
		assertEquals("the dungeon's world-map node (-11, the last) is cleared", "3", get("eventStates[1]"));
		Vector sprites = (Vector) get("sprites");
		for (int i = 0; i < sprites.size(); i++) {
			Object s = sprites.elementAt(i);
			// Every Fighter of typeId 10 must have canAct set once the monsters are dead.
			if (s.getClass().getName().equals("Fighter") && ((Number) EmulatorHarness.get(s, "typeId")).intValue() == 10) {
				assertEquals("the exit opens", Boolean.TRUE, EmulatorHarness.get(s, "canAct"));
			}
		}
		ticks(32); // the results panel, then fire twice (CombatTest tests it)
		EmulatorHarness.hold(-5, 2);
		EmulatorHarness.hold(-5, 2);
		for (int i = 0; i < 80 && (num("mapNumber") != 10 || num("gameState") != 2); i++) {
			ticks(1);
		}
		assertEquals("back in town", 10, num("mapNumber"));
		assertEquals("新手村", get("mapTitle"));
		assertNull("in town again", get("townReturnScript"));
		// Leaving the dungeon puts the hero back at the town start, 72 and 88.
		assertEquals(72, num("actors[0].posX"));
		assertEquals(88, num("actors[0].posY"));
	}

	/** Left soft key, the last status tab (the system menu), entry i of it. */
	static void systemMenu(int i) throws Exception {
		// The left soft key opens the tabs, left wraps to the last tab, and down enters the system
		// menu (gameState 4). Entry i is then reached by downs.
		key(-6);
		key(-3);
		key(-2);
		assertEquals("the system menu", 4, num("gameState"));
		for (int n = 0; n < 6 && num("systemMenu.cursor") != i; n++) {
			key(-2);
		}
		key(-5);
	}

	/** 回主菜单, 是. */
	static void backToTitle() throws Exception {
		// Entry 5 asks (36), and fire confirms, reaching the title within 20 ticks.
		systemMenu(5);
		assertEquals(36, num("gameState"));
		key(-5);
		waitState(1, 20);
	}

	@Test
	public void f_saveThenContinue() throws Exception {
		// Moves to a new spot and records it, then saves with system entry 2. After the note
		// fades, the test returns to the title and continues with menu entry 1, which must restore
		// that exact position.
		walk(-2, "posY", 140);
		walk(-4, "posX", 96);
		int x = num("actors[0].posX"), y = num("actors[0].posY");
		systemMenu(2);
		assertEquals(2, num("gameState"));
		EmulatorHarness.waitTicks(15); // the "saved" note
		backToTitle();
		startFromMenu(1);
		assertEquals("the town", 10, num("mapNumber"));
		assertEquals("the saved place", x, num("actors[0].posX"));
		assertEquals(y, num("actors[0].posY"));
		assertTrue(((Vector) get("sprites")).contains(get("actors[0]")));
	}

	/** Job 1, and 开始游戏 over a save does not load it. */
	@Test
	public void g_newGame() throws Exception {
		backToTitle();
		// Entry 0 over the save starts fresh at 72, 88 on map 10 and makes the pet, whose typeId
		// is 3.
		startFromMenu(0);
		assertEquals(2, num("gameState"));
		assertEquals("the first map", 10, num("mapNumber"));
		assertEquals("the start, not the saved place", 72, num("actors[0].posX"));
		assertEquals(88, num("actors[0].posY"));
		assertEquals("新手村", get("mapTitle"));
		Vector sprites = (Vector) get("sprites");
		assertTrue("the hero is in the scene", sprites.contains(get("actors[0]")));
		assertEquals("the pet (sprite.dat row 3) is made", 3, num("pet.typeId"));
	}
}
