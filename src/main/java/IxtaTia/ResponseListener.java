package IxtaTia;

/**
 * Receives the rows of a SQL API answer as SqlResponseParser reads them; the writer's current row
 * holds the row's values when it is called.
 */
public interface ResponseListener {
	/**
	 * Read the values from writer.currentRow() during the call.
	 */
	void onSchemaRow(SchemaWriter writer) throws SchemaException;

	void onDataRow(SchemaWriter writer) throws SchemaException;
}
