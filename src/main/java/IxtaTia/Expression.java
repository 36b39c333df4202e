package IxtaTia;

/**
 * A node of the SQL model: a column, a constant, a function call or a condition.
 */
public abstract class Expression
{
	/**
	 * Returns the constant value of the expression.
	 * @return The value.
	 * @throws SchemaException Thrown if the expression has no constant value, such as a column
	 * with no assigned value, a function call or an AND/OR condition.
	 */
	public ConstantValue getValue() throws SchemaException
	{
		// Subclasses that hold a constant override this; every other node keeps this failure.
		throw new SchemaException("Expression", "The expression has no constant value.");
	}
}
