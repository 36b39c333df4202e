/*
 * Holds two expressions and the AND or OR operator joining them, all set once by the constructor
 * and only read back through the getters.
 */
package IxtaTia;

/**
 * Two conditions joined with AND or OR.
 */
public class LogicalPredicate extends Criteria
{
	private final Expression left;
	private final LogicalOperator operator;
	private final Expression right;

	public LogicalPredicate(Expression left, LogicalOperator operator, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	public LogicalOperator getOperator()
	{
		return operator;
	}

	public Expression getRight()
	{
		return right;
	}
}
