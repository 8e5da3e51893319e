/*
 * Drives the game from launch through the main menu with simulated keys, and checks state by
 * reading game fields through the harness helpers num and get. The tests share one running MIDlet
 * and depend on name order. a_ leaves the title menu open with the cursor on entry 0. Each later
 * test picks an entry with choose and returns to gameState 1. z_ must run last, because choosing
 * entry 6 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start to the main menu, then each main-menu entry but the two that start a game; exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends EmulatorHarness {

	/** Moves the main-menu cursor down to entry i. */
	static void moveTo(int i) throws Exception {
		// The cap of 7 steps matches the seven entries 0..6, and down wraps from 6 to 0, so any
		// target can be reached from any start. The assert after the loop catches a target that
		// was never hit.
		for (int n = 0; n < 7 && num("mainMenu.cursor") != i; n++) {
			key(-2);
		}
		assertEquals(i, num("mainMenu.cursor"));
	}

	static void choose(int i) throws Exception {
		moveTo(i);
		// key(-5) confirms the highlighted entry.
		key(-5);
	}

	@Test
	public void a_logosSoundPromptTitleMenu() throws Exception {
		EmulatorHarness.start();
		assertEquals("logos first", 0, num("gameState"));
		// Waits up to 200 ticks for the logos (gameState 0) to give way to the sound prompt (-1).
		// The assert after the loop reports a timeout.
		for (int i = 0; i < 200 && num("gameState") != -1; i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("then the sound prompt", -1, num("gameState"));
		// On the prompt, key(-3) lowers the volume to 90 and key(-4) raises it back to 100. The
		// left soft key (-6) then accepts with music on.
		key(-3);
		assertEquals(90, num("volume"));
		key(-4);
		assertEquals(100, num("volume"));
		key(-6);
		assertEquals("the title", 1, num("gameState"));
		assertEquals("left soft key: music on", Boolean.TRUE, get("musicOn"));
		assertEquals("/b1.mid", get("musicPath"));
		assertEquals(Boolean.FALSE, get("menuOpen"));
		key(-2);
		assertEquals("any key opens the menu", Boolean.TRUE, get("menuOpen"));
		assertEquals(0, num("mainMenu.cursor"));
		key(-2);
		assertEquals(1, num("mainMenu.cursor"));
		// From cursor 1, the first up goes to 0 and the second wraps to 6, the last entry.
		key(-1);
		key(-1);
		assertEquals("up wraps to the last entry", 6, num("mainMenu.cursor"));
		key(-2);
		assertEquals(0, num("mainMenu.cursor"));
	}

	@Test
	public void b_helpScrollsAndCloses() throws Exception {
		choose(3);
		assertEquals(17, num("gameState"));
		assertEquals("帮助", get("helpPanel.title"));
		assertEquals("【按键】", get("helpPanel.lines[0]"));
		// Two downs from the top scroll helpPanel.top to 2, and one up brings it back to 1.
		// key(-7) closes the panel and clears the field.
		key(-2);
		key(-2);
		assertEquals(2, num("helpPanel.top"));
		key(-1);
		assertEquals(1, num("helpPanel.top"));
		key(-7);
		assertEquals(1, num("gameState"));
		assertNull(get("helpPanel"));
	}

	@Test
	public void c_helpOnTouchModel() throws Exception {
		// Sets the static DeviceInfo.model by reflection so that the help text is chosen for a
		// touch device. It is reset to the empty string right after choose, so later tests see the
		// default model.
		java.lang.reflect.Field model = EmulatorHarness.cls("DeviceInfo").getDeclaredField("model");
		model.setAccessible(true);
		model.set(null, "N97");
		choose(3);
		model.set(null, "");
		// The lines are copied out before key(-5) closes the panel and nulls helpPanel.
		String[] lines = (String[]) get("helpPanel.lines");
		key(-5);
		assertEquals(1, num("gameState"));
		String text = "";
		for (int i = 0; i < lines.length; i++) {
			text += lines[i];
		}
		assertTrue("the touch line of /help1.ms", text.indexOf("触屏") >= 0);
	}

	@Test
	public void d_aboutPlusIsLineBreak() throws Exception {
		choose(4);
		assertEquals(6, num("gameState"));
		assertEquals("关于", get("aboutPanel.title"));
		// Two lines show that the about text was split at its plus sign.
		assertEquals(2, ((String[]) get("aboutPanel.lines")).length);
		key(-5);
		assertEquals(1, num("gameState"));
		assertNull(get("aboutPanel"));
	}

	@Test
	public void e_settingsMusicOffOnAndBack() throws Exception {
		choose(5);
		assertEquals(7, num("gameState"));
		// Each fire press toggles musicOn, so two presses end where they started.
		key(-5);
		assertEquals(Boolean.FALSE, get("musicOn"));
		key(-5);
		assertEquals(Boolean.TRUE, get("musicOn"));
		key(-7);
		assertEquals("back to the title menu", 1, num("gameState"));
	}

	@Test
	public void f_gameCenterLink() throws Exception {
		// System.out is swapped for a buffer while the entry is chosen, so the emulator's
		// platformRequest line can be searched. The finally block restores it even when choose
		// fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			choose(2);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().indexOf("platformRequest http://localhost/") >= 0);
		assertEquals("the menu stays", 1, num("gameState"));
		assertEquals(Boolean.TRUE, get("menuOpen"));
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		moveTo(6);
		EmulatorHarness.pressAndRelease(-5); // no paints follow: the game is gone
		// Polls up to 100 times, sleeping 20 ms each, until MIDletBridge no longer reports this
		// MIDlet as current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == EmulatorHarness.midlet; i++) {
			EmulatorHarness.sleep(20);
		}
		assertNotSame(EmulatorHarness.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
