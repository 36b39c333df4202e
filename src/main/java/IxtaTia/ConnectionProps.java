package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the connection's tables and columns for the operations and for DatabaseMetaData.
 */
class ConnectionProps {
	/**
	 * Every table and view is reported under this catalog and schema.
	 */
	static final String CATALOG = "CData";
	static final String SCHEMA = "Elasticsearch";

	/**
	 * The connection properties the request of an operation goes with.
	 */
	public static DocumentKey fromWriter(SchemaWriter writer) {
		return writer.getConnection();
	}

	/**
	 * One table per index the server's mappings name; indices starting with '.' are hidden. The
	 * user-defined views follow as tables of type VIEW.
	 */
	static ParameterMap[] readTables(ElasticsearchConnection connection) throws SchemaException {
		ElasticRequest request = new ElasticRequest(connection.getProperties(), connection.getProperties());
		// The _mapping endpoint answers with one top-level field per index.
		request.setUrl(request.getBaseUrl() + "_mapping");
		ArrayList<ParameterMap> tables = new ArrayList<>();
		try (JsonParser parser = new JsonFactory().createParser(request.send(true))) {
			// Steps onto the opening brace of the top-level object.
			parser.nextToken();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String index = parser.currentName();
				// Moves onto the index's mapping and skips it whole, so the loop next sees the
				// following index name.
				parser.nextToken();
				parser.skipChildren();
				// Indices whose names start with '.' are left out of the table list.
				if (!index.startsWith(".")) {
					tables.add(new ParameterMap(CATALOG, SCHEMA, index, "TABLE", null, null, false, List.of("es_index", index)));
				}
			}
		}
		catch (Exception e) {
			// Any failure, in the request or the parse, becomes a SchemaException.
			throw new SchemaException("ConnectionProps", "Unable to list the indices: " + ExceptionUtils.describe(e));
		}
		// Views follow the indices; a view named like an index gives two entries.
		for (Map.Entry<String, String> view : readViews(connection.getProperty("UserDefinedViews")).entrySet()) {
			tables.add(new ParameterMap(CATALOG, SCHEMA, view.getKey(), "VIEW", null, view.getValue(), false, null));
		}
		// String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
		tables.sort((a, b) -> a.getName().compareTo(b.getName()));
		return tables.toArray(new ParameterMap[0]);
	}

	/**
	 * The views of the file UserDefinedViews names, {"v":{"query":"SELECT ..."}, ...}, by name in
	 * file order; none when the file does not exist.
	 */
	static LinkedHashMap<String, String> readViews(String path) throws SchemaException {
		LinkedHashMap<String, String> views = new LinkedHashMap<>();
		// No path, or a path to no file, gives no views rather than an error.
		if (StringUtils.isEmpty(path) || !StringUtils.fileExists(path)) {
			return views;
		}
		try (JsonParser parser = new JsonFactory().createParser(new File(path))) {
			parser.nextToken();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.currentName();
				parser.nextToken();
				// Reads the fields of one view; only "query" is kept, and any other value is
				// skipped whole.
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					parser.nextToken();
					if (parser.currentName().equals("query")) {
						// A later view of the same name replaces the query but keeps the first
						// one's place in the order.
						views.put(name, parser.getText());
					}
					parser.skipChildren();
				}
			}
		}
		catch (Exception e) {
			throw new SchemaException("ConnectionProps", "Unable to read the views in " + path + ": " + ExceptionUtils.describe(e));
		}
		return views;
	}

	/**
	 * The table of that name in any case. When none is known, mustExist refuses the name;
	 * otherwise a table is described by the name alone, and a dotted name without '*' as the
	 * path into an index that parseTableName reads.
	 */
	public static ParameterMap findTable(ElasticsearchConnection connection, String schema, String catalog, String name, boolean mustExist, boolean caseSensitive) throws SchemaException {
		for (ParameterMap table : connection.getTables()) {
			// The first match wins, so when case is ignored, two tables that differ only in case
			// resolve to the earlier one.
			if (caseSensitive ? table.getName().equals(name) : table.getName().equalsIgnoreCase(name)) {
				return table;
			}
		}
		if (mustExist) {
			throw new SchemaException("QUERY", "Unable to find table matching " + name);
		}
		// indexOf('.') > 0 needs a dot after at least one character. A name with a leading dot, or
		// with '*', is kept whole as a plain table.
		return name.indexOf('.') > 0 && name.indexOf('*') < 0 ? parseTableName(name) : new ParameterMap(CATALOG, SCHEMA, name, "TABLE", null, null, false, null);
	}

	/**
	 * The table a dotted name stands for: the index before the first '.', read as relational rows
	 * at the path after it ("a.b.c" is index a at JSONPath b/c).
	 */
	static ParameterMap parseTableName(String tableName) {
		// The list alternates option names and their values.
		List<String> options = new ArrayList<>();
		options.add("es_index");
		options.add(tableName.substring(0, tableName.indexOf('.')));
		options.add("jsonpath");
		options.add(tableName.substring(tableName.indexOf('.') + 1).replace('.', '/'));
		options.add("datamodel");
		options.add("RELATIONAL");
		return new ParameterMap(CATALOG, SCHEMA, tableName, "TABLE", null, null, false, options);
	}

	/**
	 * The columns of a table, as the mapping schema gives them for its index and options.
	 */
	static ColumnDef[] readColumns(ElasticsearchConnection connection, ParameterMap table) throws SchemaException {
		if (table.getQuery() != null) {
			// a view has the columns of its query's result
			try (Statement statement = connection.createStatement()) {
				// Only the result's metadata is read, so at most one row is fetched.
				statement.setMaxRows(1);
				ResultSetMetaData meta = statement.executeQuery(table.getQuery()).getMetaData();
				ColumnDef[] columns = new ColumnDef[meta.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					// JDBC numbers columns from 1.
					columns[i] = new ColumnDef(meta.getColumnLabel(i + 1), meta.getColumnType(i + 1), meta.getPrecision(i + 1));
				}
				return columns;
			}
			catch (SQLException e) {
				throw new SchemaException("ConnectionProps", "Unable to read the columns of the view " + table.getName() + ": " + e.getMessage());
			}
		}
		DocumentKey props = connection.getProperties();
		// Without an es_index option, the table's name is the index.
		props.setValue("esindex", StringUtils.defaultIfEmpty(table.get("es_index"), table.getName()));
		props.setValue("estype", StringUtils.defaultIfEmpty(table.get("es_type"), ""));
		props.setValue("tablename", table.getName());
		// A name holding '*', or a ',' after its first character, is marked as a view.
		props.setValue("isview", table.getName().indexOf('*') >= 0 || table.getName().indexOf(',') > 0 ? "true" : "false");
		// Only options the table sets are copied; an empty option leaves the property as it was.
		for (String option : new String[] {"datamodel", "jsonpath", "parenttablename", "parenttablepath"}) {
			if (!StringUtils.isEmpty(table.get(option))) {
				props.setValue(option, table.get(option));
			}
		}
		SchemaWriter writer = new SchemaWriter(props, connection.getProperties());
		// The mapping schema writes one row per column into the writer.
		new ElasticSearchMappingSchema().execute(writer);
		Vector<ColumnDef> columns = new Vector<>();
		for (DocumentKey row : writer.getRows()) {
			int type = TypeChecks.toTypeCode(row.getValue("DataTypeName"));
			ColumnDef column = new ColumnDef(row.getValue("ColumnName"), type, TypeChecks.getColumnSize(connection, type, null, null, null, false)[0]);
			// Every attribute of the row is kept on the column by name.
			for (int i = 0; i < row.size(); i++) {
				column.setAttribute(row.getName(i), row.getValue(i));
			}
			columns.add(column);
		}
		return columns.toArray(new ColumnDef[0]);
	}

	/**
	 * The size attributes of a column in a schema file: its columnsize, with precision and scale
	 * for numbers.
	 */
	static String formatColumnSize(int typeCode, int size, int precision, int scale) {
		// The text starts with a space so it can follow another attribute. For example,
		// (Types.INTEGER, 10, 10, 0) gives  columnsize="10" precision="10" scale="0".
		String text = " columnsize=\"" + size + "\"";
		switch (typeCode) {
			// REAL and NUMERIC are not listed here, so they get columnsize alone.
			case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
			case Types.DOUBLE: case Types.FLOAT: case Types.DECIMAL:
				return text + " precision=\"" + precision + "\" scale=\"" + scale + "\"";
			default:
				return text;
		}
	}

	public static ColumnDef[] getColumns(ElasticsearchConnection connection, String schema, String catalog, String table) throws SchemaException {
		// mustExist is false, so an unknown name is still described and gets columns.
		return connection.getColumns(findTable(connection, schema, catalog, table, false, false));
	}

	/**
	 * The SQL model's type of values of a column of that SQL type.
	 */
	public static DataType mapDataType(int sqlType) {
		// Any type not listed, such as VARCHAR or BINARY, is read as STRING.
		switch (sqlType) {
			case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
				return DataType.LONG;
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
				return DataType.DOUBLE;
			case Types.BOOLEAN: case Types.BIT:
				return DataType.BOOLEAN;
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				return DataType.DATETIME;
			case Types.NULL:
				return DataType.NULL;
			default:
				return DataType.STRING;
		}
	}

	/**
	 * The QueryNode.TYPE_ a value of that type is written as in JSON.
	 */
	public static int resolveType(DataType type, int defaultType) {
		// Only a null type falls back to the default.
		if (type == null) {
			return defaultType;
		}
		switch (type) {
			// DATETIME and STRING values are both written as JSON strings.
			case LONG: case DOUBLE:
				return QueryNode.TYPE_NUMBER;
			case BOOLEAN:
				return QueryNode.TYPE_BOOLEAN;
			case NULL:
				return QueryNode.TYPE_NULL;
			default:
				return QueryNode.TYPE_STRING;
		}
	}

	public static int resolveType(int sqlType, int defaultType) {
		// mapDataType never returns null, so the default never applies here. For example,
		// Types.DATE gives DATETIME and so TYPE_STRING.
		return resolveType(mapDataType(sqlType), defaultType);
	}
}
