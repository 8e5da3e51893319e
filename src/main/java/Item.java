/**
 * Goods from /goods.dat: one row per item. The static popup is the one tooltip/detail box that
 * place and select rebuild for the item under the cursor.
 */
public final class Item {

	static BuyData table;
	static SpeechBubble popup;
	/**
	 * setBonus is only cleared in this class, never computed here.
	 */
	static int setBonus;
	int id;
	String name;
	int basePrice;
	int price;
	/**
	 * A new item counts as a stack of one.
	 */
	int count = 1;
	int enhanceLevel;
	int quality;
	int iconId;
	int kind;
	int requiredLevel;
	int maxStack;
	int hpRestore;
	int hpRestorePercent;
	int mpRestore;
	int mpRestorePercent;
	int maxHpBonus;
	int maxMpBonus;
	int attackBonus;
	int defenseBonus;
	int critBonus;
	int dodgeBonus;
	int effectId;
	int effectTurns;
	int curedEffectId;
	int equipAttack;
	int equipDefense;
	int equipRange;
	int equipMaxDefense;
	int speedBonus;
	int enhanceStep;
	int maxEnhance;

	public static void load(String path) {
		table = new BuyData(path);
	}

	public static void clearSetBonus() {
		setBonus = 0;
	}

	/**
	 * Drop table id is text column 2 of goods row id: item ids separated by '*'. Returns null when
	 * the row has none.
	 */
	public static int[] getDropTable(int id) {
		// Text column 2 is a list of ids separated by '*': "3*7*12" gives {3, 7, 12}.
		String list = table.getText(2, id);
		if (list == null || list.length() == 0) {
			return null;
		}
		String[] parts = GameScreen.splitText(list, 9999, '*');
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// trim allows spaces around ids, but a part that is not a number makes parseInt throw.
			ids[i] = Integer.parseInt(parts[i].trim());
		}
		return ids;
	}

	public Item(int id) {
		this.id = id;
		name = table.getText(0, id);
		// Number columns 0 to 25 fill the fields below in order; an id outside the table reads all
		// zeros and an empty name.
		basePrice = table.getValue(id, 0);
		kind = table.getValue(id, 1);
		iconId = table.getValue(id, 2);
		quality = table.getValue(id, 3);
		requiredLevel = table.getValue(id, 4);
		maxStack = table.getValue(id, 5);
		hpRestore = table.getValue(id, 6);
		hpRestorePercent = table.getValue(id, 7);
		mpRestore = table.getValue(id, 8);
		mpRestorePercent = table.getValue(id, 9);
		maxHpBonus = table.getValue(id, 10);
		maxMpBonus = table.getValue(id, 11);
		attackBonus = table.getValue(id, 12);
		defenseBonus = table.getValue(id, 13);
		critBonus = table.getValue(id, 14);
		dodgeBonus = table.getValue(id, 15);
		effectId = table.getValue(id, 16);
		effectTurns = table.getValue(id, 17);
		curedEffectId = table.getValue(id, 18);
		equipAttack = table.getValue(id, 19);
		equipDefense = table.getValue(id, 20);
		equipRange = table.getValue(id, 21);
		equipMaxDefense = table.getValue(id, 22);
		speedBonus = table.getValue(id, 23);
		enhanceStep = table.getValue(id, 24);
		maxEnhance = table.getValue(id, 25);
		// price is derived, so it must be recomputed whenever enhanceLevel changes.
		updatePrice();
	}

	/** The price grows by half the base price for every enhance level. */
	public final void updatePrice() {
		// Integer arithmetic: base 100 at level 3 gives 100 + 300 / 2 = 250.
		price = basePrice + basePrice * enhanceLevel / 2;
	}

	/** Mode 0: name and price. Mode 1: name, description and price. Lines are separated by '|'. */
	public final String describe(int mode) {
		StringBuffer sb = new StringBuffer().append(name);
		if (enhanceLevel > 0) {
			sb.append(" +").append(enhanceLevel);
		}
		if (mode == 1) {
			// The description is text column 1, with each '+' turned into a line break.
			sb.append('|').append(table.getText(1, id).replace('+', '|'));
		}
		// The price ends the text after a '$', on its own line.
		sb.append("|$").append(price);
		return sb.toString();
	}

	public final void place(int width, int mode) {
		// Every call replaces the one shared popup, so only one item box exists at a time.
		popup = new SpeechBubble(describe(mode), width);
	}

	public final void select(int width) {
		place(width, 1);
	}

	public final boolean canEnhance() {
		// Only kinds 4 and up can be enhanced, and only up to maxEnhance levels.
		return kind >= 4 && enhanceLevel < maxEnhance;
	}

	/**
	 * Rolls one enhancement; the caller applies the result. 0 success (+1), 1 failure (-1),
	 * 2 failure (back to 0), 3 the item breaks. The success chance drops by 10 per level, and the
	 * failures get worse from level 4 and level 7 on.
	 */
	public final int enhance() {
		// At level 3, a roll under 70 succeeds; a higher level lowers the threshold by 10 each.
		if (GameScreen.randomRange(0, 100) < 100 - enhanceLevel * 10) {
			return 0;
		}
		if (enhanceLevel < 4) {
			return 1;
		}
		if (enhanceLevel < 7) {
			return 2;
		}
		return 3;
	}

	public final int enhanceDamage(int level) {
		// Grows linearly: enhanceStep 5 at level 4 gives 20.
		return enhanceStep * level;
	}

	public final int enhanceHsp(int level) {
		return enhanceDamage(level);
	}
}
