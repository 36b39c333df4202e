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
		row = new DocumentKey();
	}

	public void discardRow() {
		row = new DocumentKey();
	}

	public void pushNode(DocumentKey node) {
		rows.add(node);
	}

	public Vector<DocumentKey> getRows() {
		return rows;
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
