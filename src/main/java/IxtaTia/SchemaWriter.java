package IxtaTia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What one operation works with: its input properties, the connection's properties, named objects
 * (the statement, the connection), and the rows it writes out, one current row at a time.
 */
public class SchemaWriter {
	private final DocumentKey properties;
	private final DocumentKey connection;
	private final Hashtable<String, Object> objects = new Hashtable<>();
	private final Vector<DocumentKey> rows = new Vector<>();
	private final Vector<String> infos = new Vector<>();
	/**
	 * The row being filled; nextRow moves it into rows and starts a new one.
	 */
	private DocumentKey row = new DocumentKey();
	private String pageToken;

	public SchemaWriter(DocumentKey properties, DocumentKey connection) {
		this.properties = properties;
		this.connection = connection;
	}

	public DocumentKey getProperties() {
		return properties;
	}

	/**
	 * The connection's properties (Server, Port, User, ...).
	 */
	public DocumentKey getConnection() {
		return connection;
	}

	public String getProperty(String name) {
		return properties.getValue(name);
	}

	public String getInput(String name) {
		return getProperty(name);
	}

	public String getValue(String name, int index) {
		return properties.getValue(name, index);
	}

	public int getCount(String name) {
		return properties.countValues(name);
	}

	public Object getValue(String name) {
		return objects.get(name);
	}

	public void setObject(String name, Object value) {
		objects.put(name, value);
	}

	public DocumentKey newKey() {
		return new DocumentKey();
	}

	public DocumentKey currentRow() {
		return row;
	}

	public DocumentKey getRow() {
		return currentRow();
	}

	public void setValue(String name, String value) {
		row.setValue(name, value);
	}

	public void setOutput(String name, String value) {
		setValue(name, value);
	}

	/**
	 * Writes the current row out and starts an empty one.
	 */
	public void nextRow() {
		rows.add(row);
		// A new object, not a clear, so the row just added stays as it was written.
		row = new DocumentKey();
	}

	public void discardRow() {
		// Drops whatever was set on the current row; none of it reaches rows.
		row = new DocumentKey();
	}

	public void pushNode(DocumentKey node) {
		// Adds the node as a finished row and leaves the current row untouched.
		rows.add(node);
	}

	public Vector<DocumentKey> getRows() {
		return rows;
	}

	/**
	 * Runs a search with the properties and returns its rows; with pushschema 1, one schema row
	 * (@isschema) per field found in the documents' sources instead.
	 */
	public DocumentKey[] getSchema(SchemaRowFactory operation, DocumentKey props) throws SchemaException {
		DocumentKey[] rows = new RequestExecutor(this).executeSearch(operation, props);
		// Any pushschema other than 1, missing included, returns the search rows as they are.
		if (StringUtils.toInt(props.getValue("pushschema"), 0) != 1) {
			return rows;
		}
		Vector<DocumentKey> schema = new Vector<>();
		Vector<String> names = new Vector<>();
		for (DocumentKey row : rows) {
			for (int i = 0; i < row.size(); i++) {
				String name = row.getName(i);
				// Only _source. fields become schema rows, each name once, in the order first
				// seen.
				if (name.startsWith("_source.") && !names.contains(name)) {
					names.add(name);
					DocumentKey column = new DocumentKey();
					// Drops the 8-character "_source." prefix: "_source.a.b" gives column "a.b"
					// and xpath "_source/a/b".
					column.setValue("ColumnName", name.substring(8));
					column.setValue("DataTypeName", "string");
					column.setValue("other:xpath", name.replace('.', '/'));
					column.setValue("@isschema", "true");
					schema.add(column);
				}
			}
		}
		return schema.toArray(new DocumentKey[0]);
	}

	/**
	 * Runs another operation on the inputs, with this writer's connection and objects, and hands
	 * each row it writes out to the listener.
	 */
	public void runOperation(BaseSchemaProvider operation, DocumentKey inputs, RowListener listener) throws SchemaException {
		// The inner operation gets the given inputs but this writer's connection.
		SchemaWriter writer = new SchemaWriter(inputs, connection);
		// Copies the map, so the inner operation sees the statement and connection, but its
		// setObject calls never reach this writer.
		writer.objects.putAll(objects);
		operation.execute(writer);
		// Rows go out only after the operation finishes; if execute throws, the listener sees no
		// row.
		for (DocumentKey row : writer.getRows()) {
			listener.onRow(row);
		}
	}

	public void addInfo(String title, String message) {
		infos.add(title + ": " + message);
	}

	public Vector<String> getInfos() {
		return infos;
	}

	public void setPageToken(String token) {
		pageToken = token;
	}

	public String getPageToken() {
		return pageToken;
	}
}
