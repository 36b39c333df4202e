package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the answer of the SQL API. Each entry at the columns path becomes a schema row (its name as
 * "columnname", then its other keys such as "type"); each entry at the rows path becomes a data row
 * with its values under the column names, followed by the values found at the mapped paths (such as
 * /json/cursor). An error answer becomes a single row holding internal:errorstatus, type and reason.
 * Paths are written "$.a.b" or "/json/a/b"; array elements share the path of their array.
 */
class SqlResponseParser {
	private final SchemaWriter writer;
	/**
	 * parse hands every row to the listener, so it must be set first.
	 */
	private ResponseListener listener;
	private String columnsPath;
	private String columnNamePath;
	private String rowsPath;
	private Vector columns = new Vector();
	private Hashtable mappings = new Hashtable();
	/**
	 * Holds the first value found for each mapped name; later values for that name are skipped.
	 */
	private final DocumentKey mapped = new DocumentKey();
	private final ArrayList<ArrayList<String>> rows = new ArrayList<>();

	SqlResponseParser(SchemaWriter writer) {
		this.writer = writer;
	}

	void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	void setColumnsPath(String path) {
		columnsPath = toPath(path);
	}

	void setColumnNamePath(String path) {
		columnNamePath = toPath(path);
	}

	void setRowsPath(String path) {
		rowsPath = toPath(path);
	}

	/**
	 * The column names of an answer that carries no columns (a later page).
	 */
	void setColumns(Vector columns) {
		this.columns = columns;
	}

	/**
	 * JSON paths and the names their values take on each data row.
	 */
	void setMappings(Hashtable mappings) {
		this.mappings = mappings;
	}

	/**
	 * Adds the paths of an error answer to the mappings.
	 */
	void initialize() {
		// Writes into the table given to setMappings, so call this after it. /json/error gives
		// reason only when it is a plain string; an error object is walked instead, and its
		// root_cause fields supply type and reason.
		mappings.put("/json/status", "internal:errorstatus");
		mappings.put("/json/error", "reason");
		mappings.put("/json/error/root_cause/type", "type");
		mappings.put("/json/error/root_cause/reason", "reason");
	}

	private static String toPath(String path) {
		// $.data.rows becomes /json/data/rows, the form read builds; a path without $ is kept as
		// given.
		return path.startsWith("$") ? "/json" + path.substring(1).replace('.', '/') : path;
	}

	/**
	 * Reads the answer and hands its rows to the listener: the schema rows as they come, the data
	 * rows once the mapped values are known.
	 */
	void parse(byte[] answer) throws SchemaException {
		try (JsonParser json = new JsonFactory().createParser(answer)) {
			// Moves onto the root token so read sees the root object or array.
			json.nextToken();
			read(json, "/json");
		}
		catch (IOException e) {
			throw new SchemaException("SqlResponseParser", "Unable to read the response: " + ExceptionUtils.describe(e));
		}
		// An error answer replaces all data rows with a single row of the mapped values.
		if (mapped.getValue("internal:errorstatus") != null) {
			writer.discardRow();
			StringUtils.copyProperties(mapped, writer.currentRow(), true);
			listener.onDataRow(writer);
			return;
		}
		for (ArrayList<String> values : rows) {
			writer.discardRow();
			for (int i = 0; i < values.size(); i++) {
				// A value past the known columns gets an empty name.
				writer.currentRow().addValue(i < columns.size() ? (String)columns.get(i) : "", values.get(i));
			}
			// Every data row gets the same mapped values after its own.
			StringUtils.copyProperties(mapped, writer.currentRow(), false);
			listener.onDataRow(writer);
		}
	}

	private void read(JsonParser json, String path) throws IOException, SchemaException {
		if (json.currentToken() == JsonToken.START_OBJECT) {
			while (json.nextToken() == JsonToken.FIELD_NAME) {
				String name = json.currentName();
				json.nextToken();
				read(json, path + "/" + name);
			}
		}
		else if (json.currentToken() == JsonToken.START_ARRAY) {
			while (json.nextToken() != JsonToken.END_ARRAY) {
				// Column entries are objects and row entries are arrays directly under their
				// paths; anything else in an array is walked with the array's own path.
				if (path.equals(columnsPath) && json.currentToken() == JsonToken.START_OBJECT) {
					readColumn(json);
				}
				else if (path.equals(rowsPath) && json.currentToken() == JsonToken.START_ARRAY) {
					ArrayList<String> values = new ArrayList<>();
					while (json.nextToken() != JsonToken.END_ARRAY) {
						values.add(text(json));
					}
					rows.add(values);
				}
				else {
					read(json, path);
				}
			}
		}
		else if (mappings.containsKey(path) && mapped.countValues((String)mappings.get(path)) == 0) {
			mapped.addValue((String)mappings.get(path), text(json));
		}
	}

	private void readColumn(JsonParser json) throws IOException, SchemaException {
		// The name key is the column name path relative to the columns path: columns at
		// /json/columns and name at /json/columns/name give name. This requires the name path to
		// lie under the columns path.
		String nameKey = columnNamePath.substring(columnsPath.length() + 1);
		writer.discardRow();
		DocumentKey row = writer.currentRow();
		// columnname comes first in every schema row; it stays null if the entry lacks the name
		// key.
		row.addValue("columnname", null);
		while (json.nextToken() == JsonToken.FIELD_NAME) {
			String key = json.currentName();
			json.nextToken();
			row.setValue(key.equals(nameKey) ? "columnname" : key, text(json));
		}
		// Appends to the list from setColumns, in answer order; data values are named by position
		// against it.
		columns.add(row.getValue("columnname"));
		listener.onSchemaRow(writer);
	}

	/**
	 * A scalar's text, null for null; a nested value is skipped as null.
	 */
	private static String text(JsonParser json) throws IOException {
		if (json.currentToken().isScalarValue()) {
			return json.currentToken() == JsonToken.VALUE_NULL ? null : json.getText();
		}
		json.skipChildren();
		return null;
	}
}
