package IxtaTia;

import java.util.Date;

/**
 * A '?' parameter, numbered from 1 in the order of the text, whose value is bound before the
 * statement runs.
 */
public class ParameterExpression extends ConstantExpression
{
	private final int index;

	public ParameterExpression(int index)
	{
		// Has neither text nor value until setValue is called; getValue throws until then.
		super((String)null, (ConstantValue)null);
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Binds a value, typed by its class: String, Number, Boolean, java.util.Date (including the
	 * java.sql types) or <b>null</b>; other objects bind as their text.
	 */
	public void setValue(Object value)
	{
		DataType type;

		if (value == null)
			type = DataType.NULL;
		else if (value instanceof Boolean)
			type = DataType.BOOLEAN;
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof java.math.BigInteger)
			type = DataType.LONG;
		else if (value instanceof Number)
			type = DataType.DOUBLE;
		else if (value instanceof Date)
			type = DataType.DATETIME;
		else
		{
			type = DataType.STRING;
			value = value.toString();
		}

		// A null argument still binds, as DataType.NULL; getValue throws only if setValue was
		// never called.
		this.value = new ConstantValue(type, value);
	}

	/**
	 * Returns the bound value.
	 * @throws SchemaException Thrown if no value was bound.
	 */
	@Override
	public ConstantValue getValue() throws SchemaException
	{
		if (value == null)
			throw new SchemaException("Parameter", "No value was given for parameter " + index + ".");

		return value;
	}
}
