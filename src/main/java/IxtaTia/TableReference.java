package IxtaTia;

/**
 * A table named in a statement, with its optional catalog and schema.
 */
public class TableReference {
	private final String catalog;
	private final String schema;
	private final String name;

	public TableReference(String catalog, String schema, String name) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public TableReference(String name) {
		this(null, null, name);
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name as written, with its schema and catalog in brackets.
	 */
	public String getDisplayName() {
		return (catalog != null ? "[" + catalog + "]." : "") + (schema != null ? "[" + schema + "]." : "") + "[" + name + "]";
	}
}
