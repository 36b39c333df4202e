package IxtaTia;

/**
 * The '*' of SELECT * or COUNT(*).
 */
public class StarExpression extends ColumnExpression
{
	public StarExpression()
	{
		super("*", null, null);
	}
}
