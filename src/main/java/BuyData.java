import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A data table read from a .dat resource. The file is UTF-8 text: the first line holds
 * "numberColumns,textColumns", every further non-empty line is one row of numberColumns ints
 * followed by textColumns texts, all separated by TAB. Numbers are read by (row, column), texts by
 * (column, row).
 */
public final class BuyData {

	int count;
	int[][] values;
	String[][] texts;

	public BuyData(String path) {
		String data = null;
		try {
			InputStream in = "".getClass().getResourceAsStream(path);
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				data = new String(out.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data == null) {
			System.out.println(path + "!!");
			data = "0,0\n";
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			String line = data.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			start = end + 1;
		}
		int numberColumns = 0;
		int textColumns = 0;
		if (lines.size() > 0) {
			String header = (String) lines.elementAt(0);
			int comma = header.indexOf(',');
			numberColumns = Integer.parseInt(header.substring(0, comma).trim());
			textColumns = Integer.parseInt(header.substring(comma + 1).trim());
		}
		count = lines.size() > 0 ? lines.size() - 1 : 0;
		values = new int[count][numberColumns];
		texts = new String[textColumns][count];
		for (int row = 0; row < count; row++) {
			String line = (String) lines.elementAt(row + 1);
			int pos = 0;
			for (int col = 0; col < numberColumns + textColumns; col++) {
				String field = "";
				if (pos <= line.length()) {
					int tab = line.indexOf('\t', pos);
					if (tab < 0) {
						tab = line.length();
					}
					field = line.substring(pos, tab);
					pos = tab + 1;
				}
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
			if (texts[0][row].equals(name)) {
				return row;
			}
		}
		return -1;
	}
}
