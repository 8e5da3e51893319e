/*
 * Covers the services reached through the shop NPC's choice menu: buying and selling, paid extras,
 * summoning and levelling the pet, and picking an appearance. It also checks the pause on
 * hideNotify. The tests run in name order on one game, started only in a_, so each continues from
 * the coins, bag and pet the previous one left. The local key helper hides the harness key so that
 * every press first waits out floating texts. lastText reads the newest of those texts to check
 * messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop NPC (buy, sell), 增值服务 behind the unpaid billing stand-in, the pet, the appearance
 * picker and the interruption pause. One JVM: the methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends EmulatorHarness {

	/** A key, then two ticks; floating texts (EventTask) first run out, since they take the keys. */
	static void key(int code) throws Exception {
		// Waits up to 100 ticks for EventTask.queue to empty, then presses and releases, then
		// waits two ticks for the game to react.
		Vector q = (Vector) EmulatorHarness.getStatic("EventTask", "queue");
		for (int i = 0; i < 100 && q.size() > 0; i++) {
			EmulatorHarness.waitTicks(1);
		}
		EmulatorHarness.pressAndRelease(code);
		EmulatorHarness.waitTicks(2);
	}

	/** The text of the newest floating text, or "". */
	static String lastText() throws Exception {
		Vector q = (Vector) EmulatorHarness.getStatic("EventTask", "queue");
		// Returns the empty string when no text is showing, so asserts compare against "" rather
		// than null.
		return q.size() == 0 ? "" : (String) EmulatorHarness.get(q.lastElement(), "text");
	}

	static void waitState(int s) throws Exception {
		for (int i = 0; i < 60 && num("gameState") != s; i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals(s, num("gameState"));
	}

	/** Walks to the shop NPC (town tile 1,2), talks, and picks entry n of its menu. */
	static void shopNpc(int n) throws Exception {
		// Going up to posY 40 and left to posX 40 puts the hero by the NPC. hoverIndex >= 0 shows
		// something is in reach before fire starts the talk.
		WorldTest.walk(-1, "posY", 40);
		WorldTest.walk(-3, "posX", 40);
		assertTrue("the shop NPC is in reach", num("hoverIndex") >= 0);
		key(-5);
		waitState(32);
		// Entry n is reached by n downs from the top, so n counts from entry 0.
		for (int i = 0; i < n; i++) {
			key(-2);
		}
		key(-5);
	}

	@Test
	public void a_shopBuysAndSells() throws Exception {
		EmulatorHarness.start();
		WorldTest.startFromMenu(0);
		shopNpc(0);
		waitState(18);
		assertEquals("红药水 $20", ((String[]) get("buyListMenu.items"))[0]);
		// With the starting coins, the 20-coin potion fails with a note and the game returns to
		// the buy list (18). Once coins are set to 100, buying leaves 100 - 20 = 80.
		key(-5);
		assertEquals(20, num("gameState"));
		key(-5);
		assertEquals("金钱不足!", lastText());
		assertEquals(18, num("gameState"));
		EmulatorHarness.set("coins", new Integer(100));
		key(-5);
		key(-5);
		assertEquals("已添加:红药水", lastText());
		assertEquals(80, num("coins"));
		assertEquals(1, ((Vector) get("bagItems")).size());
		key(-7);
		// Key 35 switches to the sell list (19). Selling pays 2, so coins become 80 + 2 = 82.
		key(35);
		assertEquals("the sell list", 19, num("gameState"));
		assertEquals("红药水 $2", ((String[]) get("sellListMenu.items"))[0]);
		key(-5);
		assertEquals("出售/取消", 21, num("gameState"));
		key(-5);
		assertEquals(82, num("coins"));
		assertEquals(0, ((Vector) get("bagItems")).size());
		assertEquals("back in the shop", 18, num("gameState"));
		key(-7);
		waitState(2);
	}

	@Test
	public void b_servicesStayUnpaid() throws Exception {
		// key(-7) in field play opens gameState 35. Each fire there opens an offer panel (22), and
		// the left soft key tries to pay.
		key(-7);
		assertEquals(35, num("gameState"));
		key(-5);
		waitState(22);
		assertEquals("随身商店", get("tipPanel.title"));
		key(-6);
		assertEquals("发送失败!", lastText());
		// The request fails, bonusValues[0] stays 0 and coins stay 82.
		assertEquals("the activation is not granted", 0, num("bonusValues[0]"));
		assertEquals(35, num("gameState"));
		key(-2);
		key(-5);
		waitState(22);
		key(-6);
		assertEquals("发送失败!", lastText());
		assertEquals(82, num("coins"));
		key(-5);
		waitState(22);
		// DeviceInfo.setPaid(true) is set around a single left-soft press and reset right after,
		// so only this purchase goes through: 82 + 50000 = 50082.
		EmulatorHarness.cls("DeviceInfo").getMethod("setPaid", new Class[] {boolean.class}).invoke(null, new Object[] {Boolean.TRUE});
		key(-6);
		EmulatorHarness.cls("DeviceInfo").getMethod("setPaid", new Class[] {boolean.class}).invoke(null, new Object[] {Boolean.FALSE});
		assertEquals("paid by the test's own call: 金钱5万", 50082, num("coins"));
		key(-7);
		waitState(2);
	}

	@Test
	public void c_petSummonLevelDismiss() throws Exception {
		// Entry 1 puts the pet into sprites, entry 2 raises pet.level by one and entry 4 removes
		// it. The pet object is kept so its removal can be checked.
		shopNpc(1);
		EmulatorHarness.waitTicks(3);
		assertEquals(Boolean.TRUE, get("petOut"));
		Object pet = get("pet");
		assertTrue("the pet is on the map", ((Vector) get("sprites")).contains(pet));
		int level = num("pet.level");
		shopNpc(2);
		EmulatorHarness.waitTicks(3);
		assertEquals(level + 1, num("pet.level"));
		// Moving the hero away and waiting 40 ticks lets the pet follow. The squared distance is
		// compared with 60 squared, so no square root is needed.
		WorldTest.walk(-4, "posX", 100);
		WorldTest.walk(-2, "posY", 150);
		EmulatorHarness.waitTicks(40);
		int dx = num("pet.posX") - num("actors[0].posX"), dy = num("pet.posY") - num("actors[0].posY");
		assertTrue("the pet followed the hero: " + dx + "," + dy, dx * dx + dy * dy < 60 * 60);
		shopNpc(4);
		EmulatorHarness.waitTicks(3);
		assertEquals(Boolean.FALSE, get("petOut"));
		assertTrue("the pet is gone", !((Vector) get("sprites")).contains(pet));
	}

	@Test
	public void d_appearancePicker() throws Exception {
		// Entry 5 opens the picker (gameState 9). One down sets the script variable wr to 2, and
		// fire returns to field play.
		shopNpc(5);
		waitState(9);
		key(-2);
		Object wr = EmulatorHarness.cls("GameScreen").getMethod("getVariable", new Class[] {String.class}).invoke(null, new Object[] {"wr"});
		assertEquals("the second look is picked", 2, ((Number) wr).intValue());
		key(-5);
		waitState(2);
	}

	@Test
	public void e_interruptionPauses() throws Exception {
		EmulatorHarness.waitTicks(6); // keys are dropped for 5 ticks after resetScene
		// Calls hideNotify on the canvas by reflection. The game must switch to 29 and keep the
		// previous state 2 in pausedState.
		EmulatorHarness.canvas().getClass().getMethod("hideNotify", new Class[0]).invoke(EmulatorHarness.canvas(), new Object[0]);
		EmulatorHarness.waitTicks(2);
		assertEquals(29, num("gameState"));
		assertEquals("what it was doing is kept", 2, num("pausedState"));
		key(-5);
		assertEquals("any key resumes field play", 2, num("gameState"));
	}
}
