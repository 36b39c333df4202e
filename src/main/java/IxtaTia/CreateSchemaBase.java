package IxtaTia;

/**
 * Base of the operations that generate a schema file: the connection they run on, their inputs
 * and the server's version.
 */
abstract class CreateSchemaBase {
	protected ElasticsearchConnection connection;
	protected DocumentKey inputs;
	protected double esVersion;

	public abstract void execute(SchemaWriter writer) throws SchemaException;

	/**
	 * Fills the fields from the writer; until it runs, they are null and 0.
	 */
	protected void init(SchemaWriter writer) {
		connection = (ElasticsearchConnection)writer.getValue("connection");
		inputs = writer.getProperties();
		// 7.0 is the default passed for a missing esversion input.
		esVersion = StringUtils.toDouble(inputs.getValue("esversion"), 7.0);
	}

	/**
	 * The table a dotted name stands for: the index before the first '.', read as relational rows
	 * at the path after it ("a.b.c" is index a at JSONPath b/c).
	 */
	protected ParameterMap parseTableName(String tableName) {
		// Uses the same reading of dotted names as findTable.
		return ConnectionProps.parseTableName(tableName);
	}
}
