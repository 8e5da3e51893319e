/**
 * Skill data from /skill.dat: one row per skill. Text column 0 is the name and text column 1 the
 * description; number column 6 is the upgrade cost in skill points and columns 7 to 9 the gains.
 */
public final class Rng {

	/**
	 * Shared by every instance: load must run before the constructor or description, or table is
	 * null and they throw.
	 */
	static BuyData table;
	int id;
	String name;
	int cost;
	int attackGain;
	int defenseGain;
	int rateGain;

	public static void load(String path) {
		table = new BuyData(path);
	}

	public static String description(int idx) {
		return table.getText(1, idx);
	}

	/**
	 * Note the argument order: getText takes the column first and the row second, while getValue
	 * takes the row first and the column second.
	 */
	public Rng(int idx) {
		id = idx;
		name = table.getText(0, idx);
		cost = table.getValue(idx, 6);
		attackGain = table.getValue(idx, 7);
		defenseGain = table.getValue(idx, 8);
		rateGain = table.getValue(idx, 9);
	}
}
