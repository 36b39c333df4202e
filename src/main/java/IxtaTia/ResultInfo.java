package IxtaTia;

import java.sql.Types;

/**
 * The LastResultInfo#TEMP table: one row per row of the last bulk write, telling whether it
 * succeeded, its HTTP status, its error and the rows it affected, then the write's key columns.
 */
public class ResultInfo {
	public static final String TABLE_NAME = "LastResultInfo#TEMP";

	static ColumnDef[] getColumns(ColumnDef[] keys) {
		// Sizes are 1 for the flag, 10 for the integers and 2000 for the error texts.
		ColumnDef[] columns = {new ColumnDef("Success", Types.BOOLEAN, 1), new ColumnDef("Status", Types.INTEGER, 10), new ColumnDef("ErrorType", Types.VARCHAR, 2000),
				new ColumnDef("ErrorReason", Types.VARCHAR, 2000), new ColumnDef("AffectedRows", Types.INTEGER, 10)};
		// The five status columns come first and the keys after them. With two keys there are 7
		// columns, and the keys are at indexes 5 and 6.
		ColumnDef[] all = new ColumnDef[columns.length + keys.length];
		System.arraycopy(columns, 0, all, 0, columns.length);
		System.arraycopy(keys, 0, all, columns.length, keys.length);
		return all;
	}
}
