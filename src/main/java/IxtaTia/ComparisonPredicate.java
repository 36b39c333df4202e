package IxtaTia;

/**
 * A comparison of two expressions, usually a column (or function) with a value.
 */
public class ComparisonPredicate extends Criteria
{
	private final Expression left;
	private final ComparisonOperator operator;
	private final Expression right;

	public ComparisonPredicate(Expression left, ComparisonOperator operator, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	public ComparisonOperator getOperator()
	{
		return operator;
	}

	public Expression getRight()
	{
		return right;
	}

	/**
	 * Returns the operator as SQL writes it, for example "&gt;=".
	 */
	public String getOperatorName()
	{
		return operator.getText();
	}

	/**
	 * Returns the column name of the left side, or an empty string if it is not a column.
	 */
	public String getLeftName()
	{
		// A ColumnReference counts here, as it extends ColumnExpression.
		return left instanceof ColumnExpression ? ((ColumnExpression)left).getName() : "";
	}

	/**
	 * Returns the column name of the right side, or an empty string if it is not a column.
	 */
	public String getRightName()
	{
		return right instanceof ColumnExpression ? ((ColumnExpression)right).getName() : "";
	}

	/**
	 * Returns the value the column is compared with: the right side, or the left side when only
	 * the right side is a column.
	 */
	@Override
	public ConstantValue getValue() throws SchemaException
	{
		// The left side gives the value only when the column is on the right, as in 5 < a. With
		// columns on both sides, or on neither, the right side's value is returned.
		if (right instanceof ColumnExpression && !(left instanceof ColumnExpression))
			return left.getValue();

		return right.getValue();
	}
}
