/**
 * Status effects from /exception.dat. A Fighter keeps the live ones in its effects Vector; each
 * starts with the values of its table row and counts its duration down.
 */
public final class ExceptionData {

	/**
	 * load must set this before any instance is built.
	 */
	static BuyData table;
	int id;
	int type;
	int duration;
	int interval;
	int value;
	int icon;
	int anchor;
	String label;
	int frozen;
	int noMove;
	int noAttack;

	public static void load(String path) {
		table = new BuyData(path);
	}

	public ExceptionData(int id) {
		this.id = id;
		// Columns 0 to 8 of the row fill the numbers in order, and the label is text column 1. An
		// id outside the table gives all zeros and an empty label.
		type = table.getValue(id, 0);
		duration = table.getValue(id, 1);
		interval = table.getValue(id, 2);
		value = table.getValue(id, 3);
		icon = table.getValue(id, 4);
		anchor = table.getValue(id, 5);
		frozen = table.getValue(id, 6);
		noMove = table.getValue(id, 7);
		noAttack = table.getValue(id, 8);
		label = table.getText(1, id);
	}
}
