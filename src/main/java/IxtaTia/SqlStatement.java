package IxtaTia;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement (see SqlParser): its table, its column list, its WHERE clause and its
 * '?' parameters.
 */
public abstract class SqlStatement
{
	private final TableReference tableRef;
	private final ExpressionList<ColumnExpression> columns;
	private final Criteria criteria;
	/**
	 * Filled by SqlParser.parse after construction, sorted by index; getParameters returns this
	 * list itself.
	 */
	private final List<ParameterExpression> parameters = new ArrayList<ParameterExpression>();

	protected SqlStatement(TableReference tableRef, ExpressionList<ColumnExpression> columns, Criteria criteria)
	{
		this.tableRef = tableRef;
		// A null column list becomes an empty one, so getColumns never returns null.
		this.columns = columns != null ? columns : new ExpressionList<ColumnExpression>();
		this.criteria = criteria;
	}

	/**
	 * Returns the table the statement reads or writes, or <b>null</b>.
	 */
	public TableReference getTableRef()
	{
		return tableRef;
	}

	/**
	 * Returns the name of the table, or <b>null</b>.
	 */
	public String getTable()
	{
		// A statement without a table, such as SELECT 1, gives null.
		return tableRef != null ? tableRef.getName() : null;
	}

	/**
	 * Returns the select list, or the assigned columns of a write.
	 */
	public ExpressionList<ColumnExpression> getColumns()
	{
		return columns;
	}

	/**
	 * Returns the WHERE clause, or <b>null</b>.
	 */
	public Criteria getCriteria()
	{
		return criteria;
	}

	/**
	 * Returns the '?' parameters in the order of the text.
	 */
	public List<ParameterExpression> getParameters()
	{
		return parameters;
	}
}
