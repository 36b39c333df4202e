package IxtaTia;

/**
 * The list of values of IN (...).
 */
public class ValueListExpression extends Expression
{
	private final Expression[] values;

	public ValueListExpression(Expression[] values)
	{
		this.values = values;
	}

	public Expression[] getValues()
	{
		return values;
	}

	/**
	 * Returns the list as one STRING value, its values' text joined with ", ".
	 */
	@Override
	public ConstantValue getValue() throws SchemaException
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? ", " : "").append(values[i].getValue().getString("NULL"));

		return new ConstantValue(DataType.STRING, sb.toString());
	}
}
