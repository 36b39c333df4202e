package IxtaTia;

/**
 * A column named in a statement, with the table it was qualified by (or <b>null</b>).
 */
public class ColumnReference extends ColumnExpression
{
	private final String table;

	/**
	 * Creates a column assigned a value, as in INSERT or UPDATE.
	 */
	public ColumnReference(String name, Expression value)
	{
		// A column assigned a value has no alias and no table.
		super(name, null, value);
		this.table = null;
	}

	/**
	 * Creates a column read by a query, qualified by a table or null, under an alias.
	 */
	public ColumnReference(String table, String name, String alias)
	{
		super(name, alias, null);
		this.table = table;
	}

	public String getTable()
	{
		return table;
	}
}
