package IxtaTia;

/**
 * Writes out one row per column of the table the inputs "schema" and "table" name, holding the
 * column's schema attributes (ColumnName, DataTypeName, IsKey, other:xpath, ...).
 */
class ColumnCollector extends BaseSchemaProvider {
	@Override
	public void execute(SchemaWriter writer) throws SchemaException {
		ElasticsearchConnection connection = (ElasticsearchConnection)writer.getValue("connection");
		ParameterMap table = ConnectionProps.findTable(connection, writer.getProperty("schema"), null, writer.getProperty("table"), true, false);
		for (ColumnDef column : connection.getColumns(table)) {
			// The attributes go into the current row before nextRow starts the next one, so there
			// is one row per column, in the order getColumns gives.
			StringUtils.copyProperties(column.getAttributes(), writer.currentRow(), true);
			writer.nextRow();
		}
	}
}
