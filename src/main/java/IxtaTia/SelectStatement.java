package IxtaTia;

/**
 * A SELECT, or the query a write runs on its table (its WHERE clause, no select list).
 */
public class SelectStatement extends SqlStatement
{
	private final boolean distinct;
	private final ExpressionList<Expression> groupBy;
	private final ExpressionList<OrderByItem> orderBy;
	/**
	 * Null when the clause is absent; getLimit and getOffset then return -1.
	 */
	private final Expression limitExpression;
	private final Expression offsetExpression;

	public SelectStatement(TableReference tableRef, ExpressionList<ColumnExpression> items, Criteria criteria)
	{
		// The short form: no DISTINCT, empty GROUP BY and ORDER BY lists, and no LIMIT or OFFSET.
		this(tableRef, items, criteria, false, new ExpressionList<Expression>(), new ExpressionList<OrderByItem>(), null, null);
	}

	public SelectStatement(TableReference tableRef, ExpressionList<ColumnExpression> items, Criteria criteria, boolean distinct, ExpressionList<Expression> groupBy, ExpressionList<OrderByItem> orderBy, Expression limitExpression, Expression offsetExpression)
	{
		super(tableRef, items, criteria);
		this.distinct = distinct;
		// The getters return these lists as given; the short constructor passes empty ones, never
		// null.
		this.groupBy = groupBy;
		this.orderBy = orderBy;
		this.limitExpression = limitExpression;
		this.offsetExpression = offsetExpression;
	}

	/**
	 * Returns the select list; the same list as getColumns().
	 */
	public ExpressionList<ColumnExpression> getItems()
	{
		return getColumns();
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	/**
	 * Returns the GROUP BY entries; empty without GROUP BY.
	 */
	public ExpressionList<Expression> getGroupBy()
	{
		return groupBy;
	}

	/**
	 * Returns the ORDER BY entries; empty without ORDER BY.
	 */
	public ExpressionList<OrderByItem> getOrderBy()
	{
		return orderBy;
	}

	public Expression getLimitExpression()
	{
		return limitExpression;
	}

	public Expression getOffsetExpression()
	{
		return offsetExpression;
	}

	/**
	 * Returns the LIMIT, or -1 without one (or with LIMIT NULL).
	 * @throws SchemaException Thrown if the LIMIT is not a number or its parameter is not bound.
	 */
	public int getLimit() throws SchemaException
	{
		return limitExpression == null ? -1 : (int)limitExpression.getValue().getLong(-1);
	}

	/**
	 * Returns the OFFSET, or -1 without one.
	 * @throws SchemaException Thrown if the OFFSET is not a number or its parameter is not bound.
	 */
	public int getOffset() throws SchemaException
	{
		return offsetExpression == null ? -1 : (int)offsetExpression.getValue().getLong(-1);
	}
}
