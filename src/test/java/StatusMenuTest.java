/*
 * Exercises the status menu of field play: opening and closing it by key and by tap, then the
 * item, skill, mission and system tabs. Items and a mission are added by running script commands
 * through CombatTest.script. Values such as hp, coins and skillPoints are set directly so that
 * each branch can be reached. The tests depend on name order: each starts in field play with the
 * menu closed, b_ relies on the bag as it leaves it, and e_ ends on the title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The status menu of field play (key 6): tabs 状态 物品 技能 任务 系统. One game, methods in name order.
 * Setup that play would bring (items, a mission) goes through the game's script interpreter
 * (CombatTest.script); new game: CombatTest.newGame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusMenuTest extends EmulatorHarness {

	/**
	 * Reads a field of the i-th bag entry.
	 */
	static Object bag(int i, String field) throws Exception {
		return EmulatorHarness.get(((Vector) get("bagItems")).elementAt(i), field);
	}

	/**
	 * The static MessageBox.text is where the menu's short notes, such as a cost or a result, are
	 * checked.
	 */
	static Object message() throws Exception {
		return EmulatorHarness.getStatic("MessageBox", "text");
	}

	/** Opens the menu on tab t (0 状态 .. 4 系统) and lets the page build itself. */
	static void tab(int t) throws Exception {
		// The left soft key opens the menu (gameState 3) on the first tab, and t presses of right
		// move to tab t.
		key(-6);
		assertEquals(3, num("gameState"));
		for (int i = 0; i < t; i++) {
			key(-4);
		}
		assertEquals(t, num("statusTabMenu.cursor"));
	}

	@Test
	public void a_menuOpensSwitchesTabsAndCloses() throws Exception {
		CombatTest.newGame();
		EmulatorHarness.waitTicks(6); // keys are dropped for 5 ticks after a map loads
		key(-6);
		assertEquals("6 opens the menu", 3, num("gameState"));
		assertEquals("on 状态", 0, num("statusTabMenu.cursor"));
		key(-4);
		assertEquals(1, num("statusTabMenu.cursor"));
		// From tab 1, the first left goes to 0 and the second wraps to 4.
		key(-3);
		key(-3);
		assertEquals("left wraps to 系统", 4, num("statusTabMenu.cursor"));
		key(-7);
		assertEquals("7 closes it", 2, num("gameState"));
		assertNull(get("statusTabMenu"));
		// A press and release at (5, 315), the bottom-left corner, must open the menu just as the
		// key does.
		EmulatorHarness.display().pointerPressed(5, 315);
		EmulatorHarness.flush();
		EmulatorHarness.display().pointerReleased(5, 315);
		EmulatorHarness.waitTicks(2);
		assertEquals("the bottom-left tap opens it", 3, num("gameState"));
		key(-7);
	}

	@Test
	public void b_itemsUseEquipEnhanceSellView() throws Exception {
		// Script commands put items in the bag before the tab opens. hp is lowered to 10 so the
		// potion's effect shows.
		CombatTest.script("0160,2");
		CombatTest.script("0163,1");
		CombatTest.script("0167,1");
		EmulatorHarness.set("actors[0].hp", new Integer(10));
		int attack = num("actors[0].attack");
		tab(1);
		key(-2);
		assertEquals("the bag cursor", 13, num("gameState"));
		key(-5);
		assertEquals("the item popup", 14, num("gameState"));
		// The sample point lies half a character width plus one inside the popup's top-left
		// corner, on its first row, and must be the cursor colour 0x3060a0.
		int x = num("itemActionMenu.x") + num("charWidth") / 2 + 1, y = num("itemActionMenu.y") + num("charWidth") / 2 + 1;
		assertEquals("it is drawn, 使用 under the cursor bar", 0x3060a0, EmulatorHarness.pixel(x, y) & 0xffffff);
		key(-5);
		// The potion raises hp from 10 to 60, and the bag entry's count drops from 2 to 1.
		assertEquals("使用 a potion", 60, num("actors[0].hp"));
		assertEquals(13, num("gameState"));
		assertEquals(1, ((Number) bag(0, "count")).intValue());
		// Equipping 铁剑 adds 10 attack. Equipping 钢剑 over it makes the bonus 20 and puts 铁剑 back in
		// the bag at index 1.
		key(-4);
		key(-5);
		key(-5);
		assertEquals("铁剑", get("items[0].name"));
		assertEquals(attack + 10, num("actors[0].attack"));
		key(-5);
		key(-5);
		assertEquals("钢剑", get("items[0].name"));
		assertEquals(attack + 20, num("actors[0].attack"));
		assertEquals("the old one went back", "铁剑", bag(1, "name"));
		key(-5);
		// Three downs reach 强化 in the popup (gameState 34). The first try fails on cost; with 1000
		// coins it succeeds for 200, leaving 800 and enhanceLevel 1.
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-5);
		assertEquals("强化 asks", 34, num("gameState"));
		key(-5);
		assertEquals("费用不足!", message());
		EmulatorHarness.set("coins", new Integer(1000));
		key(-5);
		key(-5);
		assertEquals("twice the price", 800, num("coins"));
		assertEquals("强化成功LV+1", message());
		assertEquals(1, ((Number) bag(1, "enhanceLevel")).intValue());
		key(-1);
		key(-5);
		assertEquals("查看", 33, num("gameState"));
		assertEquals("铁剑", get("itemInfoPanel.title"));
		key(-7);
		key(-1);
		key(-5);
		// Selling 铁剑 pays a tenth of 150, so coins go from 800 to 815 and one bag entry is left.
		assertEquals("卖掉 for a tenth of 150", 815, num("coins"));
		assertEquals("卖出金钱15", message());
		assertEquals(1, ((Vector) get("bagItems")).size());
		key(-1);
		assertEquals(3, num("gameState"));
		key(-7);
	}

	@Test
	public void c_skillsUpgradeAndView() throws Exception {
		tab(2);
		// Down enters the skill list (12), another down selects skill 2, and fire opens its
		// options (30).
		key(-2);
		assertEquals("the skill cursor", 12, num("gameState"));
		key(-2);
		assertEquals(2, num("selectedSkill"));
		key(-5);
		assertEquals(30, num("gameState"));
		key(-5);
		assertEquals("技能点不足1", message());
		// With 2 points, upgrading spends one and raises skillLevels[1] by one. The message names
		// the new level.
		EmulatorHarness.set("skillPoints", new Integer(2));
		int level = num("skillLevels[1]");
		key(-5);
		assertEquals("升级 spends a point", 1, num("skillPoints"));
		assertEquals(level + 1, num("skillLevels[1]"));
		assertEquals("冲刺强化升为" + (level + 1) + "级", message());
		key(-2);
		key(-5);
		// 查看 puts one box on InputQueue.queue, and its first line is the description.
		Vector boxes = (Vector) EmulatorHarness.getStatic("InputQueue", "queue");
		assertEquals("查看 shows the description", 1, boxes.size());
		assertEquals("冲刺攻击更强", EmulatorHarness.get(boxes.elementAt(0), "lines[0]"));
		key(-5);
		// Fire closes the box, then two backs leave the options and the skill list, ending on the
		// tabs (3).
		key(-7);
		key(-7);
		assertEquals(3, num("gameState"));
		key(-7);
	}

	@Test
	public void d_missionsListAndPanel() throws Exception {
		// Script 0550 starts the mission. The loop presses fire, at most 20 times, until both
		// messages and the script queue are empty.
		CombatTest.script("0550");
		for (int i = 0; i < 20 && ((Vector) get("messages")).size() + ((Vector) get("scriptQueue")).size() > 0; i++) {
			key(-5);
		}
		tab(3);
		assertEquals("讨伐小妖", get("questMenu.items[0]"));
		int green = greenPixels();
		// After script 006M0,2 the mission name is redrawn in green, so the count of green pixels
		// must rise.
		CombatTest.script("006M0,2");
		EmulatorHarness.waitTicks(2);
		assertTrue("完成: the name turns green", greenPixels() > green);
		key(-2);
		assertEquals(31, num("gameState"));
		key(-5);
		assertEquals("讨伐小妖", get("questPanel.title"));
		key(-7);
		assertNull(get("questPanel"));
		key(-1);
		key(-7);
		assertEquals(2, num("gameState"));
	}

	/** Pixels of (anti-aliased) green text. */
	static int greenPixels() {
		int[] screen = EmulatorHarness.screenshot();
		int n = 0;
		for (int i = 0; i < screen.length; i++) {
			int g = screen[i] >> 8 & 0xff;
			if (g - (screen[i] >> 16 & 0xff) > 0x80 && g - (screen[i] & 0xff) > 0x80) {
				n++;
			}
		}
		return n;
	}

	/** 系统 in town, then in the dungeon; last, 回主菜单 leaves field play. */
	@Test
	public void e_system() throws Exception {
		// In town, the second entry reports being in town already, and the third saves and returns
		// to field play.
		tab(4);
		key(-2);
		assertEquals(4, num("gameState"));
		key(-2);
		key(-5);
		assertEquals("已在城镇中", message());
		key(-2);
		key(-5);
		assertEquals("保存完毕!", EmulatorHarness.get(((Vector) EmulatorHarness.getStatic("EventTask", "queue")).elementAt(0), "text"));
		assertEquals(2, num("gameState"));
		EmulatorHarness.waitTicks(60);
		// Script 011/3.ms loads map 11. The loop waits up to 100 ticks for it, then six more ticks
		// pass before keys are accepted.
		CombatTest.script("011/3.ms");
		for (int i = 0; i < 100 && !(num("gameState") == 2 && num("mapNumber") == 11); i++) {
			EmulatorHarness.waitTicks(1);
		}
		EmulatorHarness.waitTicks(6);
		tab(4);
		// In the dungeon, saving is refused with a floating text, which is waited out before the
		// next choice.
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		assertEquals("只能在城镇保存!", EmulatorHarness.get(((Vector) EmulatorHarness.getStatic("EventTask", "queue")).elementAt(0), "text"));
		EmulatorHarness.waitTicks(40);
		key(-2);
		key(-5);
		assertEquals("游戏设置", 7, num("gameState"));
		key(-7);
		key(-2);
		key(-5);
		assertEquals("游戏帮助", 17, num("gameState"));
		key(-7);
		assertEquals(4, num("gameState"));
		// Four ups from the help entry reach entry 0, 返回游戏, which returns to field play.
		key(-1);
		key(-1);
		key(-1);
		key(-1);
		key(-5);
		assertEquals("返回游戏", 2, num("gameState"));
		tab(4);
		// Entry 2 in the dungeon returns to town (map 10) and clears townReturnScript.
		key(-2);
		key(-2);
		key(-5);
		for (int i = 0; i < 100 && !(num("gameState") == 2 && num("mapNumber") == 10); i++) {
			EmulatorHarness.waitTicks(1);
		}
		assertEquals("返回城镇 from the dungeon", 10, num("mapNumber"));
		assertNull(get("townReturnScript"));
		EmulatorHarness.waitTicks(6);
		tab(4);
		// Six downs reach the last entry, 回主菜单, which asks (36). Right then fire picks 否 and
		// returns to the system menu. Fire twice reopens the question and picks 是, which shows the
		// title.
		for (int i = 0; i < 6; i++) {
			key(-2);
		}
		key(-5);
		assertEquals("回主菜单 asks", 36, num("gameState"));
		key(-4);
		key(-5);
		assertEquals("否", 4, num("gameState"));
		key(-5);
		key(-5);
		assertEquals("是: the title", 1, num("gameState"));
	}
}
