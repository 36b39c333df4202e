package IxtaTia;

/**
 * The columns a statement works on, looked up by position or case-insensitively by name.
 */
public class FieldMetadata {
	private final ColumnDef[] columns;

	public FieldMetadata(ColumnDef[] columns) {
		this.columns = columns;
	}

	public int size() {
		return columns.length;
	}

	public ColumnDef getColumn(int index) {
		return columns[index];
	}

	/**
	 * The position of the named column, or -1.
	 */
	public int getIndex(String name) {
		// A null name matches no column and gives -1. Case is ignored and the first match wins.
		for (int i = 0; name != null && i < columns.length; i++) {
			if (columns[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * As getIndex, but an unknown column is an error.
	 */
	public int getFieldIndex(String name) throws SchemaException {
		int index = getIndex(name);
		if (index < 0) {
			throw new SchemaException("FieldMetadata", "'" + name + "' is not a valid column.");
		}
		return index;
	}

	public boolean hasField(String name) {
		return getIndex(name) >= 0;
	}

	/**
	 * True when the name, or else the alias, is a column.
	 */
	public boolean hasField(String name, String alias) {
		// An empty or null alias is never looked up.
		return hasField(name) || (!StringUtils.isEmpty(alias) && hasField(alias));
	}

	public String getName(int index) {
		return columns[index].getName();
	}

	/**
	 * The column's name where it differs from the source field it reads, else "".
	 */
	public String getAlias(int index) {
		// Example: a column "title" reading the source field "name" gives "title". A column
		// reading "title", or with no source field, gives "".
		String sourceField = getProperty(index, "other:sourcefield");
		return StringUtils.isEmpty(sourceField) || sourceField.equalsIgnoreCase(getName(index)) ? "" : getName(index);
	}

	public String getProperty(int index, String attribute) {
		// A negative index, as getIndex gives for an unknown name, returns null instead of
		// failing.
		return index < 0 ? null : columns[index].getAttribute(attribute);
	}

	public String getProperty(String name, String attribute) {
		return getProperty(getIndex(name), attribute);
	}

	public int getSqlTypeAt(int index) {
		return columns[index].getSqlType();
	}

	public int getSqlType(String name) {
		// The name must be a known column; the -1 from getIndex is not checked here.
		return getSqlTypeAt(getIndex(name));
	}

	/**
	 * True for the column holding the document's _id.
	 */
	public boolean isDocumentId(int index) {
		// Needs both the _id source field and the metadata flag; a missing flag counts as false.
		return "_id".equals(getProperty(index, "other:sourcefield")) && StringUtils.toBoolean(getProperty(index, "other:isdocmetadata"), false);
	}

	public boolean isDocumentId(String name) {
		return hasField(name) && isDocumentId(getIndex(name));
	}

	/**
	 * True for a document metadata column such as _id, _index or _score.
	 */
	public boolean isMetaField(int index) {
		return StringUtils.toBoolean(getProperty(index, "other:isdocmetadata"), false);
	}

	public boolean isPrimaryKey(String name) {
		// An unknown name or a missing IsKey attribute counts as not a key.
		return StringUtils.toBoolean(getProperty(name, "IsKey"), false);
	}

	/**
	 * The join relation a child's parent column routes by, or null for other columns.
	 */
	public String getRouting(int index) {
		return getProperty(index, "other:joinrelation");
	}

	public String getRouting(String name) {
		return getProperty(name, "other:joinrelation");
	}
}
