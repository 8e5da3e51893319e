/*
 * Drives the real game through EmulatorHarness, from key presses to field reads, and checks
 * combat. The tests run in name order (a to g) and share one game, so each test starts from the
 * state the last one left. Test a starts a new game and its hits build the rage that d needs. In e
 * the hero falls, f rests the hero and enters the dungeon, and g clears it. Helpers run script
 * lines through the game's interpreter, force random rolls, and poll for a limited number of ticks
 * before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combat in field play: attack and combo, dash and evade, skills, rage, monsters, kill rewards, stage clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends EmulatorHarness {

	/** Logos, sound off, title, 开始游戏, until field play (state 2) with no script running. */
	static void newGame() throws Exception {
		EmulatorHarness.start();
		// start runs once per JVM; if another test class already reached field play, nothing more
		// is needed.
		if (num("gameState") == 2) {
			return;
		}
		// Waits at most 200 ticks for gameState -1 before sending any keys.
		for (int i = 0; i < 200 && num("gameState") != -1; i++) {
			EmulatorHarness.waitTicks(1);
		}
		// A soft key, down, then fire, each followed by two ticks.
		key(-7);
		key(-2);
		key(-5);
		// At most 400 ticks for state 2 with an empty script queue.
		for (int i = 0; i < 400 && !(num("gameState") == 2 && ((Vector) get("scriptQueue")).size() == 0); i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("field play", 2, num("gameState"));
	}

	/** Runs one script line through the game's own interpreter (003 = spawn a fighter of a sprite.dat row). */
	static void script(String line) throws Exception {
		// Looked up in the canvas's own class, with the game's Fighter class from the MIDlet class
		// loader as the second parameter type; the test passes null as the fighter.
		Method m = EmulatorHarness.canvas().getClass().getDeclaredMethod("executeCommand", new Class[] {String.class, EmulatorHarness.cls("Fighter")});
		m.setAccessible(true);
		// A method handle: after 15 calls Method.invoke would make an accessor class the MIDlet class loader refuses.
		try {
			java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(EmulatorHarness.canvas(), line, null);
		} catch (Throwable t) {
			// invoke declares Throwable, so it is wrapped to fit the throws clause.
			throw new Exception(t);
		}
	}

	/** The first living monster (kind 1) in the scene, or null. */
	static Object monster() throws Exception {
		Vector sprites = (Vector) get("sprites");
		// Starts at element 1, so element 0 is never returned. The class is matched by name
		// because Fighter comes from the MIDlet class loader.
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
		// "003" + 11 joins into "00311": with the hero at 100,200 and dx 15 the line is
		// "00311,115,200,0,0,0,0|".
		script("003" + 11 + "," + (num("actors[0].posX") + dx) + "," + num("actors[0].posY") + ",0,0,0,0|");
		// One tick for the spawned fighter to join the sprite list.
		EmulatorHarness.waitTicks(1);
		return monster();
	}

	@Test
	public void a_attackComboHurtsAndKills() throws Exception {
		newGame();
		Object m = spawnInFront(15);
		assertTrue("a monster stands in front of the hero", m != null);
		int hp = ((Number) EmulatorHarness.get(m, "hp")).intValue();
		int exp = num("actors[0].exp");
		// At most 150 ticks of fire, one frame each, walking up to the monster again every 30th
		// tick.
		for (int i = 0; i < 150 && !((Boolean) EmulatorHarness.get(m, "dead")).booleanValue(); i++) {
			if (i % 30 == 29) {
				walkTo(m); // it fights back and moves
			}
			EmulatorHarness.hold(-5, 1);
			EmulatorHarness.waitTicks(1);
		}
		// Passes either on damage numbers on screen or on lost HP.
		assertTrue("hit numbers popped up", ((Vector) get("hpNumbers")).size() > 0 || ((Number) EmulatorHarness.get(m, "hp")).intValue() < hp);
		assertTrue("the monster died", ((Boolean) EmulatorHarness.get(m, "dead")).booleanValue());
		// A level-up can reset exp, so a level above 1 also passes.
		assertTrue("kill gives experience", num("actors[0].exp") > exp || num("actors[0].level") > 1);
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
	public void b_dashAndEvade() throws Exception {
		idle();
		// Right twice, a tick apart.
		EmulatorHarness.pressAndRelease(-4);
		EmulatorHarness.waitTicks(1);
		EmulatorHarness.pressAndRelease(-4);
		EmulatorHarness.waitTicks(1);
		assertEquals("the same side key twice dashes (state 8)", 8, num("actors[0].state"));
		idle();
		// top keeps the lowest heightOffset seen; negative means the hero is in the air.
		int x = num("actors[0].posX"), top = 0;
		key(42);
		assertEquals("* evades (state 15)", 15, num("actors[0].state"));
		for (int i = 0; i < 30 && num("actors[0].state") == 15; i++) {
			top = Math.min(top, num("actors[0].heightOffset"));
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("a hop", top < 0);
		// The dash went right, so the hero faces right and the evade moves to a smaller posX.
		assertTrue("backwards, away from where the hero faces", num("actors[0].posX") < x);
		assertEquals("and down again", 0, num("actors[0].heightOffset"));
	}

	/** Waits until skill 3 has cooled down. */
	static void cooled() throws Exception {
		for (int i = 0; i < 200 && num("skillCooldowns[2]") > 0; i++) {
			EmulatorHarness.waitTicks(1);
		}
	}

	@Test
	public void c_skillsCostMpAndCoolDown() throws Exception {
		idle();
		cooled();
		int mp = num("actors[0].mp");
		// 55 is the key code of '7'.
		key(55);
		assertEquals("skill 3 (row 4: 10 + 2*4 MP)", mp - 18, num("actors[0].mp"));
		assertEquals(11, num("actors[0].state"));
		idle();
		int left = num("skillCooldowns[2]");
		key(55);
		// The second press, during the cooldown, spends nothing.
		assertEquals("refused while it cools down (skill.dat row 3, column 3: 60 frames)", mp - 18, num("actors[0].mp"));
		assertTrue("counting down", left > 0 && num("skillCooldowns[2]") < left);
		cooled();
		// The touch bar casts the same skill.
		WorldTest.tap(225, 170, 1); // the third row of the touch skill bar
		assertEquals(mp - 36, num("actors[0].mp"));
		idle();
		cooled();
		key(55);
		assertEquals("魔法不足", msg());
		assertEquals("nothing spent when short", mp - 36, num("actors[0].mp"));
		script("0161,1|"); // a 蓝药水 (goods.dat row 1: 30 MP) in the bag
		idle();
		key(55);
		// The bag count of item 1 falls to 0 and its 30 MP arrive before the cost is paid.
		assertEquals("recharge: short of MP, the hero drinks it", 0, ScriptTest.bagCount(1));
		assertEquals(mp - 36 + 30, num("actors[0].mp"));
	}

	@Test
	public void d_rage() throws Exception {
		idle();
		// Rage comes from the hits in test a; run alone, this test fails here.
		int rage = num("rage");
		assertTrue("hits raised rage", rage > 0 && rage < 100);
		// 48 is the key code of '0'.
		key(48);
		assertEquals("怒气不足", msg());
		EmulatorHarness.set("rage", new Integer(100)); // a hundred hits' worth
		key(48);
		assertEquals("the burst spends 100 rage", 0, num("rage"));
		boolean burst = false;
		// At most 100 ticks for the hero to enter state 16.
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
		// -2 increases posY and -1 decreases it; then -4 or -3 moves along x to 15 px left of the
		// monster.
		WorldTest.walk(num("actors[0].posY") < my ? -2 : -1, "posY", my);
		WorldTest.walk(num("actors[0].posX") < mx - 15 ? -4 : -3, "posX", mx - 15);
		WorldTest.ticks(6); // (not a dash)
		// One frame of right after the pause turns the hero toward the monster without a double
		// tap.
		EmulatorHarness.hold(-4, 1); // face it
	}

	/** From town: to the trigger at 72,232 (/script/3.ms), from below as WorldTest does, and on into the dungeon (map 11). */
	static void toDungeon() throws Exception {
		WorldTest.walk(-2, "posY", 250); // below the wall column at x 112
		WorldTest.walk(num("actors[0].posX") < 72 ? -4 : -3, "posX", 72);
		WorldTest.walk(-1, "posY", 232);
		// At most 80 ticks for map 11 and field play.
		for (int i = 0; i < 80 && (num("mapNumber") != 11 || num("gameState") != 2); i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("the dungeon (hero at " + num("actors[0].posX") + "," + num("actors[0].posY") + ")", 11, num("mapNumber"));
		EmulatorHarness.waitTicks(6);
	}

	static boolean dead(Object f) throws Exception {
		return ((Boolean) EmulatorHarness.get(f, "dead")).booleanValue();
	}

	/** Fire (the combo) until m dies, walking up to it again when it moves off. */
	static void kill(Object m) throws Exception {
		// At most 200 ticks, walking up to the monster again every 20th.
		for (int i = 0; i < 200 && !dead(m); i++) {
			if (i % 20 == 19) {
				walkTo(m);
			}
			EmulatorHarness.hold(-5, 1);
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("killed (it is at " + num(m, "posX") + "," + num(m, "posY") + " with " + num(m, "hp") + " HP, the hero at " + num("actors[0].posX") + "," + num("actors[0].posY") + ")", dead(m));
	}

	/** Every random roll of the game gives value % range + min from now on; null goes back to a real generator. */
	static void rolls(final Integer value) throws Exception {
		// Only nextInt() is overridden; other Random methods keep giving real values.
		// java.util.Random comes from the shared system class loader, so this subclass fits the
		// game's field.
		EmulatorHarness.set("random", value == null ? new java.util.Random() : new java.util.Random() {
			public int nextInt() {
				return value.intValue();
			}
		});
	}

	/** Two fire presses after the results panel's first 30 frames: the first completes its counters, the second closes it. */
	static void closeResults() throws Exception {
		// At most 40 ticks for victoryTimer to pass 30.
		for (int i = 0; i < 40 && num("victoryTimer") <= 30; i++) {
			EmulatorHarness.waitTicks(1);
		}
		EmulatorHarness.hold(-5, 2);
		EmulatorHarness.hold(-5, 2);
		// At most 80 ticks to reach map 10 in field play.
		for (int i = 0; i < 80 && (num("mapNumber") != 10 || num("gameState") != 2); i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("back in town", 10, num("mapNumber"));
	}

	/** The hero carries status effect id (an exception.dat row). */
	static boolean hasEffect(int id) throws Exception {
		Vector effects = (Vector) get("actors[0].effects");
		for (int i = 0; i < effects.size(); i++) {
			if (num(effects.elementAt(i), "id") == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void e_monstersFightPoisonAndBeatTheHero() throws Exception {
		toDungeon();
		EmulatorHarness.set("actors[0].hp", new Integer(5000)); // outlasts the watching
		String seen = " ";
		// seen is a space-separated set such as " 0 7 1 ", searched with spaces around each state
		// so that 1 does not match 11. The loop ends once 0, 1 and 7 are all in it, or after 400
		// ticks.
		for (int t = 0; t < 400 && !(seen.indexOf(" 7 ") >= 0 && seen.indexOf(" 1 ") >= 0 && seen.indexOf(" 0 ") >= 0); t++) {
			if (t % 40 == 0) {
				walkTo(monster());
			}
			EmulatorHarness.waitTicks(1);
			Vector sprites = (Vector) get("sprites");
			for (int i = 1; i < sprites.size(); i++) {
				Object f = sprites.elementAt(i);
				if (f.getClass().getName().equals("Fighter") && num(f, "kind") == 1 && seen.indexOf(" " + num(f, "state") + " ") < 0) {
					seen += num(f, "state") + " ";
				}
			}
		}
		assertTrue("monsters stood (0), walked (1) and attacked (7):" + seen, seen.indexOf(" 0 ") >= 0 && seen.indexOf(" 1 ") >= 0 && seen.indexOf(" 7 ") >= 0);
		// sprite.dat row 12 (毒妖) carries exception.dat row 1 (中毒, or another row when it rolled stronger); its poison roll always wins here.
		script("00312," + (num("actors[0].posX") + 15) + "," + num("actors[0].posY") + ",0,0,0,0|");
		// The fighter just spawned is the last sprite.
		Object p = ((Vector) get("sprites")).lastElement();
		assertEquals(12, num(p, "typeId"));
		// effectChance is a byte field and Field.set does not narrow an Integer, so a Byte is
		// passed.
		EmulatorHarness.set(p, "effectChance", new Byte((byte) 100));
		// At most 900 ticks, walking up again every 40.
		for (int t = 0; t < 900 && !hasEffect(num(p, "statusEffect")); t++) {
			if (t % 40 == 0) {
				walkTo(p);
			}
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("the hero is poisoned", hasEffect(num(p, "statusEffect")));
		assertTrue("its hits hurt the hero", num("actors[0].hp") < 5000);
		EmulatorHarness.set("actors[0].hp", new Integer(1)); // one more hit beats the hero
		// Waits for the results panel, at most 600 ticks, and walks only while the hero is alive.
		for (int t = 0; t < 600 && !((Boolean) get("victory")).booleanValue(); t++) {
			if (t % 40 == 0 && !dead(get("actors[0]"))) {
				walkTo(p);
			}
			EmulatorHarness.waitTicks(1);
		}
		assertTrue("the hero fell", dead(get("actors[0]")));
		assertTrue("the results panel opens", ((Boolean) get("victory")).booleanValue());
		closeResults();
		assertEquals("revived at 1 HP", 1, num("actors[0].hp"));
		assertTrue(!dead(get("actors[0]")));
	}

	@Test
	public void f_killRewards() throws Exception {
		EmulatorHarness.set("actors[0].hp", get("actors[0].maxHp")); // rested after the defeat
		ScriptTest.talkToMenu();
		ScriptTest.choose(0); // 问路: the town NPC's script offers the kill mission (055, /mission.dat row 0)
		String said = "";
		// At most 6 fire presses, collecting each dialog text, until field play resumes with no
		// messages left.
		for (int i = 0; i < 6 && (num("gameState") != 2 || ((Vector) get("messages")).size() > 0); i++) {
			said += ScriptTest.dialog() + ";";
			key(-5);
		}
		assertTrue(said, said.indexOf("去击败3只小妖吧") > 0);
		assertEquals("mission 0 taken", 1, ScriptTest.variable("M0"));
		toDungeon();
		EmulatorHarness.set("actors[0].hp", new Integer(5000)); // the dungeon's own monsters join in
		int coins = num("coins"), potions = ScriptTest.bagCount(0), level = num("actors[0].level"), points = num("skillPoints");
		for (int kills = 0; kills < 3; kills++) {
			// Side 0 puts the monster 15 px to the right, any other side 15 px to the left.
			int dx = num("actors[0].side") == 0 ? 15 : -15; // in front of the hero
			script("00311," + (num("actors[0].posX") + dx) + "," + num("actors[0].posY") + ",0,0,0,0|");
			Object m = ((Vector) get("sprites")).lastElement();
			// The third kill is forced: 1 HP, no blocking and every roll at its minimum, so both
			// drop rolls win.
			if (kills == 2) { // its drop rolls (2 in 100 each) all win
				EmulatorHarness.set(m, "hp", new Integer(1));
				EmulatorHarness.set(m, "blockChance", new Integer(0));
				rolls(new Integer(0));
			}
			kill(m);
			// Real rolls are restored after each kill, forced or not.
			rolls(null);
			WorldTest.ticks(3); // the drops land within the hero's reach
		}
		assertTrue("gold picked up", num("coins") > coins);
		assertTrue("an item (row 11 drops goods.dat row 0) picked up", ScriptTest.bagCount(0) > potions);
		assertEquals("mission 0 done", 2, ScriptTest.variable("M0"));
		assertTrue("levels gained", num("actors[0].level") > level);
		// Two levels gained must give exactly 6 more points.
		assertEquals("3 skill points a level", points + 3 * (num("actors[0].level") - level), num("skillPoints"));
	}

	@Test
	public void g_clearingTheDungeonShowsResultsThenTown() throws Exception {
		EmulatorHarness.set("actors[0].hp", new Integer(5000));
		// Repeats until no living monster is left, moving each one 15 px right of the hero on its
		// row and facing it with one frame of right.
		for (Object m = monster(); m != null; m = monster()) {
			// brought before the hero: the dungeon's blocks can keep a straight walk from reaching it
			EmulatorHarness.set(m, "posX", new Integer(num("actors[0].posX") + 15));
			EmulatorHarness.set(m, "posY", get("actors[0].posY"));
			EmulatorHarness.hold(-4, 1);
			kill(m);
		}
		assertEquals("the dungeon's monsters are all dead", 0, num("enemiesAlive"));
		// The field holds the string "3", not a number.
		assertEquals("the dungeon's world-map node (-11) is cleared", "3", get("eventStates[1]"));
		EmulatorHarness.waitTicks(2);
		assertTrue("the results panel", ((Boolean) get("victory")).booleanValue());
		// Read before closing, since closing the panel pays out bonusExp.
		int exp = num("actors[0].exp"), level = num("actors[0].level"), bonus = num("bonusExp");
		assertTrue(bonus > 0);
		closeResults();
		// A level-up can reset exp, so a higher level also passes.
		assertTrue("the bonus experience", num("actors[0].exp") == exp + bonus || num("actors[0].level") > level);
		assertEquals(Boolean.FALSE, get("victory"));
	}
}
