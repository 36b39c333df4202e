package IxtaTia;

/**
 * One ORDER BY entry: a column or function and its direction.
 */
public class OrderByItem
{
	private final Expression expression;
	private final SortDirection direction;

	public OrderByItem(Expression expression, SortDirection direction)
	{
		this.expression = expression;
		this.direction = direction;
	}

	public Expression getExpression()
	{
		return expression;
	}

	public SortDirection getDirection()
	{
		return direction;
	}

	/**
	 * Returns the name of the column or function, or an empty string for other expressions.
	 */
	public String getName()
	{
		// Any expression other than a ColumnExpression yields an empty string rather than null.
		return expression instanceof ColumnExpression ? ((ColumnExpression)expression).getName() : "";
	}
}
