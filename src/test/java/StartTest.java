/*
 * Launches the MIDlet and waits up to 200 ticks for the sound prompt (gameState -1). A screenshot
 * then shows whether the prompt was painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator: logos, then the sound prompt is painted. */
public class StartTest extends EmulatorHarness {

	@Test
	public void logosThenSoundPrompt() throws Exception {
		EmulatorHarness.start();
		assertTrue(EmulatorHarness.waitTicks(2));
		for (int i = 0; i < 200 && num("gameState") != -1; i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals(-1, num("gameState"));
		EmulatorHarness.waitTicks(2);
		int[] screen = EmulatorHarness.screenshot();
		// Counts pixels that differ from the top-left one, which is taken as the background. More
		// than 100 means text was drawn.
		int background = screen[0], drawn = 0;
		for (int i = 0; i < screen.length; i++) {
			if (screen[i] != background) {
				drawn++;
			}
		}
		assertTrue("the prompt's text is drawn", drawn > 100);
	}
}
