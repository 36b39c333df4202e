package IxtaTia;

/**
 * Checks the WHERE clause of a statement before it is sent: each comparison involves a column or
 * function, and each value it compares with can be read (a '?' parameter must be bound).
 */
class CriteriaProcessor
{
	/**
	 * @throws SchemaException Thrown for the first condition that fails the check.
	 */
	public void process(ParamSource source) throws SchemaException
	{
		// A statement without a query has nothing to check.
		if (source.getQuery() != null)
			check(source.getQuery().getCriteria());
	}

	private void check(Expression expr) throws SchemaException
	{
		if (expr instanceof LogicalPredicate)
		{
			// The left side is checked first, so its error is the one reported.
			check(((LogicalPredicate)expr).getLeft());
			check(((LogicalPredicate)expr).getRight());
		}
		else if (expr instanceof NotExpression)
			check(((NotExpression)expr).getInner());
		else if (expr instanceof ComparisonPredicate)
		{
			ComparisonPredicate cmp = (ComparisonPredicate)expr;

			// A comparison of two constants, such as 1 = 1, is refused.
			if (!(cmp.getLeft() instanceof ColumnExpression) && !(cmp.getRight() instanceof ColumnExpression))
				throw new SchemaException("CriteriaProcessor", "The " + cmp.getOperatorName() + " comparison must involve a column.");

			for (Expression side : new Expression[] { cmp.getLeft(), cmp.getRight() })
			{
				if (side instanceof ValueListExpression || side instanceof ConstantExpression)
					side.getValue();
			}
		}
	}
}
