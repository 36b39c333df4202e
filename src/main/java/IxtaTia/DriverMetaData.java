/*
 * Serves the DatabaseMetaData calls of a dynamic proxy. invoke dispatches on the method name: it
 * answers identity, version and naming questions directly, and it builds the getTables, getColumns
 * and getPrimaryKeys rows from the connection's cached tables and columns. Every result set goes
 * through result, which types each column by its name and wraps the rows in a MemoryResultSet
 * bound to the connection. A method not named in the switch gets a value chosen from its return
 * type, so the proxy answers the whole interface without a case for each method.
 */
package IxtaTia;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers DatabaseMetaData for a connection: the product names and versions from DriverInfo and
 * the server, the tables and their columns. Any other list is empty, any other answer false, 0 or
 * "".
 */
class DriverMetaData implements InvocationHandler {
	/**
	 * Each of these arrays names a result's columns in the order its rows fill them, and result
	 * types each column from its name.
	 */
	private static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
	private static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
	private static final String[] KEY_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"};
	/**
	 * The tables, columns, properties, URL and server version come from here, and getConnection
	 * returns this same object.
	 */
	private final ElasticsearchConnection connection;

	DriverMetaData(ElasticsearchConnection connection) {
		this.connection = connection;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// The proxy routes hashCode, equals and toString here too, and they are answered below
			// by identity. args holds the interface method's parameters, so args[2] is the table
			// name pattern of getTables and getColumns and the table name of getPrimaryKeys. The
			// catalog and schema arguments are not read.
			switch (method.getName()) {
				case "getDatabaseProductName": return DriverInfo.getInfo("Datasource");
				case "getDatabaseProductVersion": return connection.getServerVersion();
				case "getDriverName": return DriverInfo.getInfo("Product");
				case "getDriverVersion": return DriverInfo.getInfo("Version");
				// Versions are split at dots and one part is parsed, so "8.11.3" gives major 8 and
				// minor 11.
				case "getDriverMajorVersion": return Integer.parseInt(StringUtils.split(DriverInfo.getInfo("Version"), ".")[0]);
				case "getDriverMinorVersion": return Integer.parseInt(StringUtils.split(DriverInfo.getInfo("Version"), ".")[1]);
				case "getDatabaseMajorVersion": return Integer.parseInt(StringUtils.split(connection.getServerVersion(), ".")[0]);
				case "getDatabaseMinorVersion": return Integer.parseInt(StringUtils.split(connection.getServerVersion(), ".")[1]);
				case "getJDBCMajorVersion": return 4;
				case "getJDBCMinorVersion": return 2;
				case "getConnection": return connection;
				case "getURL": return connection.getUrl();
				case "getUserName": return StringUtils.defaultIfEmpty(connection.getProperty("User"), "");
				case "getIdentifierQuoteString": return "\"";
				case "getCatalogSeparator": return ".";
				case "getSearchStringEscape": return "\\";
				case "getNumericFunctions":
				case "getStringFunctions": return "SPACE,SUBSTRING,TRIM";
				case "getCatalogTerm": return "catalog";
				case "getSchemaTerm": return "schema";
				// args[3] is the getTables type filter, and null lets every type through.
				case "getTables": return getTables((String)args[2], (String[])args[3]);
				case "getColumns": return getColumns((String)args[2], (String)args[3]);
				case "getPrimaryKeys": return getPrimaryKeys((String)args[2]);
				case "getCatalogs": return result(new String[] {"TABLE_CAT"}, List.<Object[]>of(new Object[] {ConnectionProps.CATALOG}));
				case "getSchemas": return result(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, List.<Object[]>of(new Object[] {ConnectionProps.SCHEMA, ConnectionProps.CATALOG}));
				case "getTableTypes": return result(new String[] {"TABLE_TYPE"}, List.of(new Object[] {"TABLE"}, new Object[] {"VIEW"}));
				case "unwrap": return ((Class<?>)args[0]).cast(proxy);
				case "isWrapperFor": return ((Class<?>)args[0]).isInstance(proxy);
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				case "toString": return "DatabaseMetaData for " + connection.getUrl();
				// Names without a case fall through to the defaults chosen by return type below.
				default:
			}
			Class<?> type = method.getReturnType();
			// The result set has no columns and no rows.
			if (type == ResultSet.class) {
				return result(new String[0], new ArrayList<>());
			}
			if (type == boolean.class) {
				return false;
			}
			if (type == int.class) {
				// getDefaultTransactionIsolation agrees with the connection's TRANSACTION_NONE,
				// and every other int question answers 0.
				return method.getName().equals("getDefaultTransactionIsolation") ? java.sql.Connection.TRANSACTION_NONE : method.getName().equals("getResultSetHoldability") ? ResultSet.CLOSE_CURSORS_AT_COMMIT : 0;
			}
			if (type == long.class) {
				return 0L;
			}
			// Object return types other than String get null.
			return type == String.class ? "" : null;
		}
		catch (SchemaException e) {
			throw SqlExceptionFactory.wrap(e);
		}
	}

	/**
	 * The names listed in the test become INTEGER of size 10 and all others become VARCHAR of size
	 * 255: DATA_TYPE and KEY_SEQ are integers, while TABLE_NAME is text. Each row needs one value
	 * for each name, in the same order.
	 */
	private ResultSet result(String[] names, List<Object[]> rows) throws SQLException {
		ColumnDef[] columns = new ColumnDef[names.length];
		for (int i = 0; i < names.length; i++) {
			boolean number = names[i].equals("DATA_TYPE") || names[i].startsWith("COLUMN_SIZE") || names[i].equals("NULLABLE") || names[i].equals("ORDINAL_POSITION") || names[i].equals("KEY_SEQ") || names[i].equals("DECIMAL_DIGITS") || names[i].equals("NUM_PREC_RADIX");
			columns[i] = new ColumnDef(names[i], number ? Types.INTEGER : Types.VARCHAR, number ? 10 : 255);
		}
		MemoryResultSet result = new MemoryResultSet(null, connection);
		result.setData(columns, rows);
		return result;
	}

	/**
	 * A null pattern, which JDBC passes for no filter, matches every name. Otherwise
	 * RowEvaluator.like decides, with the name passed first and the pattern second.
	 */
	private static boolean like(String pattern, String name) {
		return pattern == null || RowEvaluator.like(name, pattern);
	}

	private ResultSet getTables(String tablePattern, String[] types) throws SQLException, SchemaException {
		List<Object[]> rows = new ArrayList<>();
		for (ParameterMap table : connection.getTables()) {
			// The type filter goes through List.contains, so it is exact and case-sensitive:
			// "TABLE" matches but "table" does not.
			if (like(tablePattern, table.getName()) && (types == null || java.util.Arrays.asList(types).contains(table.getType()))) {
				rows.add(new Object[] {table.getCatalog(), table.getSchema(), table.getName(), table.getType(), table.getDescription(), null, null, null, null, null});
			}
		}
		return result(TABLE_COLUMNS, rows);
	}

	private ResultSet getColumns(String tablePattern, String columnPattern) throws SQLException, SchemaException {
		List<Object[]> rows = new ArrayList<>();
		for (ParameterMap table : connection.getTables()) {
			// The table pattern is checked before any columns are fetched, so only matching tables
			// have their columns read (the connection caches them).
			if (!like(tablePattern, table.getName())) {
				continue;
			}
			ColumnDef[] columns = connection.getColumns(table);
			for (int i = 0; i < columns.length; i++) {
				ColumnDef column = columns[i];
				if (like(columnPattern, column.getName())) {
					// ORDINAL_POSITION is i + 1 over all of the table's columns, so the column
					// pattern does not renumber them: columns a, b, c with pattern "c" give one
					// row at position 3. Every column is reported as nullable, with DECIMAL_DIGITS
					// 0 and radix 10, and as neither auto-increment nor generated.
					rows.add(new Object[] {table.getCatalog(), table.getSchema(), table.getName(), column.getName(), column.getSqlType(), java.sql.JDBCType.valueOf(column.getSqlType()).getName(), column.getSize(), null, 0, 10, DatabaseMetaData.columnNullable,
						column.getAttribute("Description"), null, null, null, null, i + 1, "YES", null, null, null, null, "NO", "NO"});
				}
			}
		}
		return result(COLUMN_COLUMNS, rows);
	}

	private ResultSet getPrimaryKeys(String tableName) throws SQLException, SchemaException {
		List<Object[]> rows = new ArrayList<>();
		for (ParameterMap table : connection.getTables()) {
			// The table name is compared whole and case is ignored; it is not used as a pattern. A
			// null name matches no table.
			if (table.getName().equalsIgnoreCase(tableName)) {
				for (ColumnDef column : connection.getColumns(table)) {
					if (StringUtils.toBoolean(column.getAttribute("IsKey"), false)) {
						// A column is a key when its IsKey attribute reads true; a missing
						// attribute counts as false. KEY_SEQ counts the rows so far, so key
						// columns id and region of table orders give (id, 1, "PK_orders") and
						// (region, 2, "PK_orders").
						rows.add(new Object[] {table.getCatalog(), table.getSchema(), table.getName(), column.getName(), rows.size() + 1, "PK_" + table.getName()});
					}
				}
			}
		}
		return result(KEY_COLUMNS, rows);
	}
}
