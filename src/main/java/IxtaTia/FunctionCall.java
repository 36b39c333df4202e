package IxtaTia;

/**
 * A function call such as COUNT(*), SUM(price) or SUBSTRING(name, 1, 2). COUNT(DISTINCT x) is a
 * COUNT whose one argument is a DISTINCT call over x.
 */
public class FunctionCall extends ColumnExpression
{
	private final ExpressionList<Expression> arguments;

	public FunctionCall(String name, String alias, ExpressionList<Expression> arguments)
	{
		super(name, alias, null);
		this.arguments = arguments;
	}

	public ExpressionList<Expression> getArguments()
	{
		return arguments;
	}

	/**
	 * Returns the alias, which defaults to the key, so that each call keeps its own name from the
	 * query to the row: SUM(pages) and SUM(year) are "sum(pages)" and "sum(year)".
	 */
	@Override
	public String getAlias()
	{
		return StringUtils.isEmpty(alias) ? getKey() : alias;
	}

	/**
	 * Returns the lower-case name with the keys of the arguments, for example "sum(price)".
	 */
	@Override
	public String getKey()
	{
		StringBuilder sb = new StringBuilder(super.getKey()).append('(');

		for (int i = 0; i < arguments.size(); i++)
		{
			// Arguments are joined with ',' and no space, for example "substring(name,1,2)".
			if (i > 0)
				sb.append(',');

			// Columns and nested calls give their own key, so keys nest: COUNT(DISTINCT x) is
			// "count(distinct(x))".
			if (arguments.get(i) instanceof ColumnExpression)
				sb.append(((ColumnExpression)arguments.get(i)).getKey());
			else
			{
				// Constants give their value; conditions and unbound parameters give '?'
				try
				{
					sb.append(arguments.get(i).getValue().getString("null"));
				}
				catch (SchemaException ex)
				{
					sb.append('?');
				}
			}
		}

		return sb.append(')').toString();
	}
}
