/**
 * A data table read from a .dat resource. The file is UTF-8 text: the first line holds
 * "numberColumns,textColumns", every further line is one row of numberColumns ints followed by
 * textColumns texts, all separated by TAB (split by GameScreen.splitText, which also breaks at '|':
 * no '|' in texts). Numbers are read by (row, column), texts by (column, row).
 */
public final class BuyData {

	int count;
	int[][] values;
	String[][] texts;

	public BuyData(String path) {
		// If the resource can't be read, data stays "0,0", which gives an empty table with count
		// 0.
		String data = "0,0";
		try {
			data = new String(GameScreen.readResource(path), "UTF-8");
		} catch (Exception e) {
			System.out.println(path + "!!");
		}
		String[] lines = GameScreen.splitText(data, 9999, '\n');
		int numberColumns = 0;
		int textColumns = 0;
		if (lines.length > 0) {
			String[] header = GameScreen.splitText(lines[0], 9999, ',');
			numberColumns = Integer.parseInt(header[0].trim());
			textColumns = Integer.parseInt(header[1].trim());
		}
		// The header line is not a row: a file of 11 lines gives 10 rows.
		count = lines.length > 0 ? lines.length - 1 : 0;
		values = new int[count][numberColumns];
		// texts is column-major, so texts[0] is the whole first text column, the one indexOf
		// searches.
		texts = new String[textColumns][count];
		for (int row = 0; row < count; row++) {
			String[] fields = GameScreen.splitText(lines[row + 1], 9999, '\t');
			for (int col = 0; col < numberColumns + textColumns; col++) {
				// Short rows are padded: missing number fields become 0 and missing texts become
				// the empty string.
				String field = col < fields.length ? fields[col] : "";
				if (col < numberColumns) {
					field = field.trim();
					values[row][col] = field.length() > 0 ? Integer.parseInt(field) : 0;
				} else {
					texts[col - numberColumns][row] = field;
				}
			}
		}
	}

	public final int getValue(int row, int col) {
		// Out-of-range reads give 0 instead of throwing, so callers may read columns a row lacks.
		if (row < 0 || row >= count || col < 0 || col >= values[row].length) {
			return 0;
		}
		return values[row][col];
	}

	public final String getText(int col, int row) {
		if (col < 0 || col >= texts.length || row < 0 || row >= count) {
			return "";
		}
		return texts[col][row];
	}

	public final int indexOf(String name) {
		if (texts.length == 0) {
			return -1;
		}
		for (int row = 0; row < count; row++) {
			// Names must match exactly; with duplicates, the first row wins.
			if (texts[0][row].equals(name)) {
				return row;
			}
		}
		return -1;
	}
}
