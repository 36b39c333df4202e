package IxtaTia;

/**
 * A SELECT as the user wrote it, whose GROUP BY and ORDER BY the builder translates; also the
 * SELECT FROM a #TEMP table of a bulk write.
 */
public class OrderedSelectStatement extends SelectStatement
{
	public OrderedSelectStatement(TableReference tableRef, ExpressionList<ColumnExpression> items, Criteria criteria, boolean distinct, ExpressionList<Expression> groupBy, ExpressionList<OrderByItem> orderBy, Expression limitExpression, Expression offsetExpression)
	{
		// This class adds no state; SelectStatement holds every clause.
		super(tableRef, items, criteria, distinct, groupBy, orderBy, limitExpression, offsetExpression);
	}

	/**
	 * Returns the name of the table the SELECT reads, such as "t#TEMP".
	 */
	public String getTableName()
	{
		return getTable();
	}
}
