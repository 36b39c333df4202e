package IxtaTia;

/**
 * One column of a schema file being generated.
 */
class ColumnInfo {
	/**
	 * The fields have no defaults of their own: strings start null and flags false until the
	 * generator sets them.
	 */
	String name;
	String type;
	boolean readOnly;
	boolean key;
	String references;
	String xPath;
	String valueFormat;
	String sourceField;
	String esType;
	boolean analyzed;
	boolean searchable;
	String serverFormat;
	String arrayType;
	boolean flattenedArray;
	String fieldNames;
	String fieldTypes;
	boolean isDocMetadata;
}
