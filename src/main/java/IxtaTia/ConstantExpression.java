package IxtaTia;

/**
 * A literal value of a statement, or a value read for a named column.
 */
public class ConstantExpression extends Expression
{
	private final String name;
	/**
	 * Protected and not final, so a subclass can replace the value.
	 */
	protected ConstantValue value;

	public ConstantExpression(DataType dataType, Object value)
	{
		// The cast is needed because a bare null would fit both constructors. A literal has no
		// column name.
		this((String)null, new ConstantValue(dataType, value));
	}

	/**
	 * Creates the value read for a column.
	 * @param name The column the value belongs to.
	 * @param value The value.
	 */
	public ConstantExpression(String name, ConstantValue value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the column the value was read for, or <b>null</b> for a literal.
	 */
	public String getName()
	{
		return name;
	}

	@Override
	public ConstantValue getValue() throws SchemaException
	{
		return value;
	}

	public DataType getDataType() throws SchemaException
	{
		return getValue().getDataType();
	}
}
