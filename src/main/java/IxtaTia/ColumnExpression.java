package IxtaTia;

/**
 * An item that can stand in a select list: a column, a function call or '*'. In an INSERT or
 * UPDATE a column also carries the expression assigned to it.
 */
public abstract class ColumnExpression extends Expression
{
	private final String name;
	protected String alias;
	private final Expression expression;

	protected ColumnExpression(String name, String alias, Expression expression)
	{
		this.name = name;
		this.alias = alias;
		this.expression = expression;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the alias, which defaults to the name as written.
	 */
	public String getAlias()
	{
		// This is the same value as getLabel, so it never answers with an empty alias.
		return getLabel();
	}

	/**
	 * Returns the label of the item's result column: the alias as written, else the name.
	 */
	public String getLabel()
	{
		// A null or empty alias falls back to the name.
		return StringUtils.isEmpty(alias) ? name : alias;
	}

	void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * Returns the case-insensitive identity of the item, used to match a GROUP BY entry with the
	 * select list.
	 */
	public String getKey()
	{
		// The name is lower-cased, so "Price" and "price" give the same key.
		return name.toLowerCase();
	}

	/**
	 * Returns the expression assigned to the column, or <b>null</b>.
	 */
	public Expression getExpression()
	{
		return expression;
	}

	/**
	 * Returns the value of the assigned expression.
	 */
	@Override
	public ConstantValue getValue() throws SchemaException
	{
		// A column with no assigned expression, such as one in a select list, has no value to
		// give.
		if (expression == null)
			throw new SchemaException("Expression", "'" + name + "' has no value.");

		return expression.getValue();
	}
}
