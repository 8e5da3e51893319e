/*
 * Plays the scripted town events with keys and reads their results from game fields. Chest loot
 * shows in floating texts, NPC talk in the messages list, and the choice-menu answer in the script
 * variable menuid. A scrolling text is followed by a chapter banner. Waiting is wrapped in small
 * helpers that poll tick by tick with a cap. The tests run in name order on one game, so each
 * relies on the hero's position and bag left by the one before. t3 needs the key handed over by
 * choice 1 before the locked chest opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's NPC 老村长 (/script/npc1.ms, left of the hero's start) and its two chests below him
 * (the second one locked by 铜钥匙), played with keys from a new game.
 * Reaching the map and walking are WorldTest.startFromMenu and WorldTest.walk.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends EmulatorHarness {

	/** 开始游戏 (main menu entry 0) once; later tests go on from where the last one left the town. */
	static void newGame() throws Exception {
		// start is called by every test, but a new game is begun only when field play (gameState
		// 2) is not already running. A second call therefore keeps the town as the last test left
		// it.
		EmulatorHarness.start();
		if (num("gameState") != 2) {
			WorldTest.startFromMenu(0);
		}
	}

	/** Waits up to n ticks for gameState s. */
	static void waitState(int s, int n) throws Exception {
		for (int i = 0; i < n && num("gameState") != s; i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals(s, num("gameState"));
	}

	/** The texts of the floating text boxes (EventTask.queue), then waits until they are gone. */
	static String toasts() throws Exception {
		// One tick first, so that a box raised by the preceding key is in the queue before it is
		// read. The second loop waits up to 100 ticks for all boxes to expire, since they take the
		// keys.
		EmulatorHarness.waitTicks(1);
		Vector q = (Vector) EmulatorHarness.getStatic("EventTask", "queue");
		String all = "";
		for (int i = 0; i < q.size(); i++) {
			// Each text is followed by a semicolon, so two boxes read as "a;b;" and none as "".
			all += EmulatorHarness.get(q.elementAt(i), "text") + ";";
		}
		for (int i = 0; i < 100 && q.size() > 0; i++) {
			EmulatorHarness.waitTicks(1);
		}
		return all;
	}

	/** Speaker and text of the dialogue line on screen, after waiting up to 20 ticks for one. */
	static String dialog() throws Exception {
		Vector m = (Vector) get("messages");
		// Stops waiting early if the game leaves field play, for example when the choice menu
		// replaces the dialogue. Returns null when no line came within 20 ticks.
		for (int i = 0; i < 20 && m.size() == 0 && num("gameState") == 2; i++) {
			EmulatorHarness.waitTicks(1);
		}
		if (m.size() == 0) {
			return null;
		}
		Object line = m.elementAt(0);
		String[] lines = (String[]) EmulatorHarness.get(line, "lines");
		String text = "";
		for (int i = 0; i < lines.length; i++) {
			text += lines[i];
		}
		// The result is the speaker tag, a colon, then the wrapped lines joined with no separator.
		return EmulatorHarness.get(line, "tag") + ":" + text;
	}

	/** Walks to the NPC, talks (5) and answers each line with 5 until the choice menu (state 32). */
	static String talkToMenu() throws Exception {
		// From the start position, going up to posY 88 and then left to posX 40 puts the hero next
		// to the NPC.
		WorldTest.walk(-1, "posY", 88);
		WorldTest.walk(-3, "posX", 40);
		key(-5);
		String said = "";
		// Reads up to six lines, answering each with fire, and adds one "speaker:text;" per line
		// to the transcript.
		for (int i = 0; i < 6 && num("gameState") != 32; i++) {
			said += dialog() + ";";
			key(-5);
			EmulatorHarness.waitTicks(2);
		}
		waitState(32, 20);
		assertEquals("请选择", get("dialogMenu.title"));
		return said;
	}

	static void choose(int item) throws Exception {
		// Moves the cursor down at most four times. After fire, the chosen index must be stored in
		// the script variable menuid.
		for (int n = 0; n < 4 && num("dialogMenu.cursor") != item; n++) {
			key(-2);
		}
		key(-5);
		assertEquals("the answer is in menuid", item, variable("menuid"));
	}

	static int variable(String name) throws Exception {
		// Reads a script variable through the static GameScreen.getVariable(String) and converts
		// the returned Number to int.
		return ((Number) EmulatorHarness.cls("GameScreen").getMethod("getVariable", new Class[] {String.class})
				.invoke(null, new Object[] {name})).intValue();
	}

	/**
	 * Sums count over every bag entry with the given id, so stacks of the same item add up.
	 */
	static int bagCount(int id) throws Exception {
		Vector bag = (Vector) get("bagItems");
		int n = 0;
		for (int i = 0; i < bag.size(); i++) {
			if (((Number) EmulatorHarness.get(bag.elementAt(i), "id")).intValue() == id) {
				n += ((Number) EmulatorHarness.get(bag.elementAt(i), "count")).intValue();
			}
		}
		return n;
	}

	@Test
	public void t1_chestsGiveLootOnceAndNeedTheirKey() throws Exception {
		newGame();
		// Left to posX 40 and down to posY 184 reaches the lower, locked chest first. Without 铜钥匙
		// it only shows a note, and coins do not change.
		WorldTest.walk(-3, "posX", 40);
		WorldTest.walk(-2, "posY", 184);
		int coins = num("coins");
		key(-5);
		assertEquals("locked chest", "缺少铜钥匙;", toasts());
		assertEquals(coins, num("coins"));
		// Up at posY 136, the first fire gives 100 coins and item 6. A second fire only reports
		// the chest empty, so the loot comes once.
		WorldTest.walk(-1, "posY", 136);
		key(-5);
		assertEquals("获得金钱100;获得灵芝;", toasts());
		assertEquals(coins + 100, num("coins"));
		assertEquals(1, bagCount(6));
		key(-5);
		assertEquals("箱子已空;", toasts());
		assertEquals(coins + 100, num("coins"));
	}

	@Test
	public void t2_npcTalksWithSpeakerNameByKeys() throws Exception {
		newGame();
		String said = talkToMenu();
		assertTrue(said, said.startsWith("老村长:年轻人，欢迎来到村子！;老村长:今天"));
		// The menu bounds are read before choose removes the menu. Both screenshots are then
		// scanned only inside that rectangle for the cursor-row colour 0x3060a0, which must be
		// present while the menu is shown and absent once an entry is chosen.
		int x = num("dialogMenu.x"), y = num("dialogMenu.y"), w = num("dialogMenu.width"), h = num("dialogMenu.height");
		EmulatorHarness.waitTicks(3); // the menu's first frame is painted
		int[] shown = EmulatorHarness.screenshot();
		choose(3);
		int[] gone = EmulatorHarness.screenshot();
		int lit = 0, left = 0;
		for (int i = 0; i < shown.length; i++) {
			// Pixel index i maps to x = i % WIDTH and y = i / WIDTH, row by row.
			int px = i % EmulatorHarness.WIDTH, py = i / EmulatorHarness.WIDTH;
			if (px >= x && px < x + w && py >= y && py < y + h) {
				lit += (shown[i] & 0xffffff) == 0x3060a0 ? 1 : 0; // the cursor row's colour
				left += (gone[i] & 0xffffff) == 0x3060a0 ? 1 : 0;
			}
		}
		assertTrue("the choice menu was drawn " + lit + " " + left, lit > 0 && left == 0);
		assertEquals("离开 ends the script", null, dialog());
		assertEquals(0, ((Vector) get("scriptQueue")).size());
		assertEquals(2, num("gameState"));
	}

	@Test
	public void t3_choiceBranchesOnMenuid() throws Exception {
		talkToMenu();
		choose(1);
		// Choice 1 yields this line and puts item 5 in the bag. The test then uses it on the
		// locked chest at posY 184, which pays 200.
		assertEquals("老村长:这把铜钥匙能打开村里上锁的宝箱。", dialog());
		assertEquals("016 gave the key", 1, bagCount(5));
		key(-5);
		WorldTest.walk(-2, "posY", 184);
		int coins = num("coins");
		key(-5);
		assertEquals("使用铜钥匙;获得金钱200;获得铁剑;", toasts());
		assertEquals(coins + 200, num("coins"));
	}

	@Test
	public void t4_variablesSteerTheScript() throws Exception {
		// d is read before talking, since the script adds one per talk. The second greeting line
		// shows that this is not the first visit.
		int d = variable("d");
		String said = talkToMenu();
		assertEquals("006 counts the talks", d + 1, variable("d"));
		// The weather line depends on the script variable rnd, read after the talk, so both
		// outcomes are accepted.
		String weather = variable("rnd") == 0 ? "今天天气不错。" : "今天有点冷。";
		assertEquals("老村长:年轻人，欢迎来到村子！;老村长:又见面了，今天过得好吗？;老村长:" + weather + ";", said);
		// Choice 3 leaves the script, so the next test starts from field play.
		choose(3);
	}

	@Test
	public void t5_scrollingTextThenChapterBannerSkipped() throws Exception {
		// Two rounds show that choice 2 can be replayed: scrolling text (gameState 25), then the
		// banner (15), whose speakerName is the chapter title.
		for (int round = 0; round < 2; round++) {
			talkToMenu();
			choose(2);
			waitState(25, 5);
			EmulatorHarness.press(-5); // fire scrolls faster
			waitState(15, 150);
			EmulatorHarness.release(-5);
			assertEquals("第一章 村庄的危机", get("speakerName"));
			EmulatorHarness.waitTicks(3);
			int lit = 0;
			// The 40 by 40 block at x 200..239, y 280..319 must hold more than ten non-black
			// pixels. key(-7) then skips back to field play with an empty script queue.
			for (int y = 280; y < 320; y++) {
				for (int x = 200; x < 240; x++) {
					lit += (EmulatorHarness.pixel(x, y) & 0xffffff) != 0 ? 1 : 0;
				}
			}
			assertTrue("跳过 is drawn at the bottom right", lit > 10);
			key(-7);
			waitState(2, 30);
			assertEquals(0, ((Vector) get("scriptQueue")).size());
		}
	}
}
