package IxtaTia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The #TEMP tables of a connection, held in memory: the rows a bulk write reads (name#TEMP) and
 * ResultInfo.TABLE_NAME. Names match in any case, with or without "#TEMP".
 */
public class TempTableSource {
	private final Hashtable<String, ColumnDef[]> columns = new Hashtable<>();
	private final Hashtable<String, List<Object[]>> rows = new Hashtable<>();
	private String current;

	private static String key(String name) {
		String key = name.toLowerCase();
		return key.endsWith("#temp") ? key : key + "#temp";
	}

	public RowSet openTable(TableReference table) {
		return openTable(table.getName());
	}

	/**
	 * The rows the table holds now (none for an unknown table); the table becomes the one
	 * createTable makes.
	 */
	public RowSet openTable(String name) {
		current = key(name);
		return new RowSet(columns.getOrDefault(current, new ColumnDef[0]), new ArrayList<>(rows.getOrDefault(current, new ArrayList<>())));
	}

	/**
	 * Makes the table last opened anew, empty, with these columns; ResultInfo.TABLE_NAME gets its
	 * own columns first.
	 */
	public void createTable(ColumnDef[] columns) {
		this.columns.put(current, current.equals(key(ResultInfo.TABLE_NAME)) ? ResultInfo.getColumns(columns) : columns);
		rows.put(current, new ArrayList<>());
	}

	/**
	 * Adds a row, its values in the order of the table's columns.
	 */
	public void insertRow(String table, Vector values) {
		rows.get(key(table)).add(values.toArray());
	}
}
