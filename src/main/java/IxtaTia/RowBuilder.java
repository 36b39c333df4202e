package IxtaTia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Collects the columns of the rows a JSON parser finds. A row opens at a repeat element; a row
 * with rows inside it stands for them, each taking the enclosing row's values where it has none of
 * its own. Values outside every row go to one outer row. All rows share one column layout: each
 * column name has one index.
 */
public class RowBuilder {
	private final HashMap<String, Integer> columnIndexes = new HashMap<>();
	private final ArrayList<String> rowPaths = new ArrayList<>();
	private final ArrayList<Vector<String>> rows = new ArrayList<>();
	private final ArrayList<ArrayList<Vector<String>>> children = new ArrayList<>();
	private Vector<String> outer = new Vector<>();
	private final ArrayDeque<Vector<String>> completed = new ArrayDeque<>();
	private Vector<String> current = new Vector<>();

	public boolean isActive() {
		return !rows.isEmpty();
	}

	/**
	 * The path of the innermost open row, or "".
	 */
	public String getRowPath() {
		return rowPaths.isEmpty() ? "" : rowPaths.get(rowPaths.size() - 1);
	}

	public void startRow(String path) {
		// A nested row starts with a copy of the values its enclosing row had so far.
		rows.add(isActive() ? new Vector<>(rows.get(rows.size() - 1)) : new Vector<>());
		rowPaths.add(path);
		children.add(new ArrayList<>());
	}

	public void setColumn(String path, String name, String value) {
		Integer index = columnIndexes.get(name);
		if (index == null) {
			// Indexes are handed out in first-seen order, starting at 0, and are shared by all
			// rows.
			index = columnIndexes.size();
			columnIndexes.put(name, index);
		}
		Vector<String> row = isActive() ? rows.get(rows.size() - 1) : outer;
		// Pads with nulls, because a row may be shorter than the newest index.
		while (row.size() <= index) {
			row.add(null);
		}
		row.set(index, value);
	}

	/**
	 * Sets a value that no column is mapped to, named by its path below the row: "/json/_shards/
	 * total" in the row "/json" becomes "_shards.total".
	 */
	public void setValue(String path, String value) {
		String base = isActive() ? getRowPath() : "/json";
		// Below the row the name is the rest of the path. Otherwise it is the last segment only,
		// so "/a/b" outside "/json" gives "b".
		String name = path.length() > base.length() && path.startsWith(base) ? path.substring(base.length() + 1) : path.substring(path.lastIndexOf('/') + 1);
		setColumn(path, name.replace('/', '.'), value);
	}

	/**
	 * Closes the innermost row so that nextRow hands it on; with no open row the outer row becomes
	 * the current one at once.
	 */
	public void completeRow() {
		if (isActive()) {
			rowPaths.remove(rowPaths.size() - 1);
			Vector<String> row = rows.remove(rows.size() - 1);
			ArrayList<Vector<String>> inner = children.remove(children.size() - 1);
			// Each child fills its gaps from this row: indexes past its end and indexes holding
			// null.
			for (Vector<String> child : inner) {
				for (int i = 0; i < row.size(); i++) {
					if (i >= child.size()) {
						child.add(row.get(i));
					}
					else if (child.get(i) == null) {
						child.set(i, row.get(i));
					}
				}
			}
			// A row with no child rows stands for itself.
			if (inner.isEmpty()) {
				inner.add(row);
			}
			if (isActive()) {
				// When an enclosing row is still open, the finished rows go into it and are not
				// yet handed on.
				children.get(children.size() - 1).addAll(inner);
			}
			else {
				completed.addAll(inner);
			}
		}
		else {
			// The outer row becomes current at once, and a fresh outer row starts.
			current = outer;
			outer = new Vector<>();
		}
	}

	/**
	 * Moves to the next completed row, if there is one.
	 */
	public boolean nextRow() {
		if (completed.isEmpty()) {
			return false;
		}
		// Rows are handed on in the order they were completed.
		current = completed.poll();
		return true;
	}

	/**
	 * Returns the live vector; it may be shorter than the number of columns.
	 */
	public Vector getValues() {
		return current;
	}

	public HashMap getColumnIndexes() {
		return columnIndexes;
	}
}
