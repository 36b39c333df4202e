package IxtaTia;

/**
 * NOT applied to a condition.
 */
public class NotExpression extends Criteria
{
	/**
	 * Any Expression can be negated, not only a Criteria.
	 */
	private final Expression inner;

	public NotExpression(Expression inner)
	{
		this.inner = inner;
	}

	public Expression getInner()
	{
		return inner;
	}
}
