package IxtaTia;

import java.util.List;

/**
 * The rows of a #TEMP table, read one after another.
 */
public class RowSet {
	private final ColumnDef[] columns;
	private final List<Object[]> rows;
	/**
	 * Starts before the first row, so the first next() lands on row 0.
	 */
	private int position = -1;

	public RowSet(ColumnDef[] columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public ColumnDef[] getColumns() {
		return columns;
	}

	public String[] getColumnNames() {
		String[] names = new String[columns.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns[i].getName();
		}
		return names;
	}

	/**
	 * The position of the named column in any case, or -1.
	 */
	public int getColumnIndex(String name) {
		return new FieldMetadata(columns).getIndex(name);
	}

	/**
	 * Moves to the next row; false past the last.
	 */
	public boolean next() {
		// Keeps advancing past the end, so later calls keep returning false.
		return ++position < rows.size();
	}

	/**
	 * The value of the current row's column at that position.
	 */
	public Object getValue(int index) {
		// Call only after next() returned true.
		Object[] row = rows.get(position);
		// A row shorter than the columns reads as null in its missing positions.
		return index < row.length ? row[index] : null;
	}

	public int getRowCount() {
		return rows.size();
	}
}
