package IxtaTia;

/**
 * One column of a table: its name, SQL type and size, and the schema attributes (other:xpath,
 * other:sourcefield, IsKey, ...) that tell where its value lives.
 */
public class ColumnDef {
	private final String name;
	private final int sqlType;
	private final int size;
	private final DocumentKey attributes = new DocumentKey();

	public ColumnDef(String name, int sqlType, int size) {
		this.name = name;
		this.sqlType = sqlType;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getSize() {
		return size;
	}

	public String getAttribute(String name) {
		return attributes.getValue(name);
	}

	public void setAttribute(String name, String value) {
		attributes.setValue(name, value);
	}

	public DocumentKey getAttributes() {
		return attributes;
	}

	/**
	 * True for a column read from the document source without a field of its own, such as the
	 * generated key of an array row.
	 */
	public boolean isSourceOnly() {
		// Both conditions must hold. A missing other:xpath counts as "", so it gives false instead
		// of throwing. For example, other:xpath "_source/a" with no other:sourcefield gives true.
		return StringUtils.isEmpty(getAttribute("other:sourcefield")) && StringUtils.defaultIfEmpty(getAttribute("other:xpath"), "").startsWith("_source/");
	}
}
