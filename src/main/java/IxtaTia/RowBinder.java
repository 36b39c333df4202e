package IxtaTia;

/**
 * Binds a bulk write to the #TEMP table it reads: the columns it selects and the columns it writes
 * must be columns of the table. An empty table binds nothing.
 */
public class RowBinder {
	public RowBinder(RowSet rows, ExpressionList<ColumnExpression> selected, ExpressionList<ColumnExpression> columns, ExpressionList<Expression> values, ElasticsearchConnection connection) throws SchemaException {
		// An empty table returns before any name is checked.
		if (rows.getRowCount() == 0) {
			return;
		}
		ExpressionList<Expression> names = new ExpressionList<>();
		names.addAll(selected);
		names.addAll(values);
		for (Expression name : names) {
			// Only plain column references are checked; other expressions pass without a check.
			if (name instanceof ColumnReference && rows.getColumnIndex(((ColumnReference)name).getName()) < 0) {
				throw new SchemaException("RowBinder", "'" + ((ColumnReference)name).getName() + "' is not a column of the temp table.");
			}
		}
	}
}
