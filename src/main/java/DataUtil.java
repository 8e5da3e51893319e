/*
 * Mission state lives in GameScreen variables keyed by row, while the row data comes from the
 * table that load() reads. load must therefore run before anything else here. getMissionIds lists
 * the untaken missions of a group, and pickIndex accepts one of them at random. An instance
 * describes one mission.
 */
import java.util.Vector;

/**
 * Missions from /mission.dat. Each mission row has a GameScreen variable "M<row>": its value is
 * the mission state (0 not taken, 1 open, 2 done) and its tag the kills counted so far. rules
 * holds the accepted missions as int[] {missionId}.
 */
public final class DataUtil {

	static BuyData missions;
	static Vector rules = new Vector();
	int id;
	String title;

	public static void load(String path) {
		missions = new BuyData(path);
	}

	public static int getStatus(int id) {
		return GameScreen.getVariable("M" + id);
	}

	public static void setStatus(int id, int status) {
		GameScreen.setVariableValue("M" + id, status);
	}

	public static int getProgress(int id) {
		return GameScreen.getVariableTag("M" + id);
	}

	public static void setProgress(int id, int progress) {
		GameScreen.setVariableTag("M" + id, progress);
	}

	public static String[] getTaskNames() {
		String[] names = new String[rules.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = missions.getText(0, ((int[]) rules.elementAt(i))[0]);
		}
		return names;
	}

	public static int[] getMissionIds(int group) {
		Vector found = new Vector();
		for (int row = 0; row < missions.count; row++) {
			// Column 1 of a mission row is its group; only missions in state 0 are offered.
			if (missions.getValue(row, 1) == group && getStatus(row) == 0) {
				found.addElement(new Integer(row));
			}
		}
		int[] ids = new int[found.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) found.elementAt(i)).intValue();
		}
		return ids;
	}

	public static int pickIndex(int[] ids) {
		if (ids == null || ids.length == 0) {
			return -1;
		}
		int id = ids[GameScreen.randomRange(0, ids.length)];
		// Accepting sets state 1 and resets the kill count, so getMissionIds no longer offers this
		// mission.
		rules.addElement(new int[] { id });
		setStatus(id, 1);
		setProgress(id, 0);
		return id;
	}

	public DataUtil(int id) {
		this.id = id;
		title = missions.getText(0, id);
	}

	public final String describe() {
		// Gives the description lines, then the progress over the target in column 3, ending for
		// example in "|3/10".
		return new StringBuffer().append(missions.getText(1, id).replace('+', '|')).append('|').append(getProgress(id)).append('/').append(missions.getValue(id, 3)).toString();
	}
}
