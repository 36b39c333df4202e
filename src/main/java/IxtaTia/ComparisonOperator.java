package IxtaTia;

/**
 * The operator of a ComparisonPredicate, with the text SQL writes it as. IS and IS_NOT compare with
 * NULL; IN and NOT_IN with a ValueListExpression; CONTAINS matches a value anywhere in the column.
 */
public enum ComparisonOperator
{
	EQUAL("="),
	NOT_EQUAL("<>"),
	BIGGER(">"),
	BIGGER_EQUAL(">="),
	SMALLER("<"),
	SMALLER_EQUAL("<="),
	LIKE("LIKE"),
	CONTAINS("CONTAINS"),
	IN("IN"),
	NOT_IN("NOT IN"),
	IS("IS"),
	IS_NOT("IS NOT");

	/**
	 * The SQL text, which for NOT_IN and IS_NOT holds a space and so differs from the constant's
	 * name.
	 */
	private final String text;

	ComparisonOperator(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
