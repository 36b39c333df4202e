package IxtaTia;

/**
 * The view of a parsed statement that the operations work from: its kind, the query it runs on its
 * table, and the typed write statement.
 */
public class ParamSource
{
	private final SqlStatement statement;
	private final SelectStatement query;

	public ParamSource(SqlStatement statement)
	{
		this.statement = statement;

		// A write gets a query over its table with its WHERE and a null item list. EXEC and views
		// get none.
		if (statement instanceof SelectStatement)
			query = (SelectStatement)statement;
		else if (statement instanceof ModifyStatement)
			query = new SelectStatement(statement.getTableRef(), null, statement.getCriteria());
		else
			query = null;
	}

	/**
	 * Returns the write the statement makes, or <b>null</b> if it writes nothing.
	 */
	public OperationType getType()
	{
		return statement instanceof ModifyStatement ? ((ModifyStatement)statement).getType() : null;
	}

	public CommandType getCommandType()
	{
		if (statement instanceof SelectStatement)
			return CommandType.SELECT;
		if (statement instanceof ModifyStatement)
			return CommandType.MODIFY;
		if (statement instanceof ExecStatement)
			return CommandType.EXEC;

		// Any other statement is cast to ViewStatement: with SELECT text it is a create, without
		// it a drop.
		return ((ViewStatement)statement).getSelectText() != null ? CommandType.CREATE_VIEW : CommandType.DROP_VIEW;
	}

	/**
	 * Returns the SELECT itself, or for a write a SelectStatement on its table with its WHERE
	 * clause; <b>null</b> for EXEC and views.
	 */
	public SelectStatement getQuery()
	{
		return query;
	}

	/**
	 * Returns the statement whose getTableRef() names the table read, or <b>null</b> for a SELECT
	 * without FROM.
	 */
	public SqlStatement getFromItem()
	{
		// A SELECT without FROM has a null table reference, so it reports no table.
		return query != null && query.getTableRef() != null ? query : null;
	}

	public ModifyStatement getInsert()
	{
		return typed(OperationType.INSERT);
	}

	public ModifyStatement getUpdate()
	{
		return typed(OperationType.UPDATE);
	}

	public ModifyStatement getUpsert()
	{
		return typed(OperationType.UPSERT);
	}

	public ModifyStatement getDelete()
	{
		return typed(OperationType.DELETE);
	}

	private ModifyStatement typed(OperationType type)
	{
		// Returns the statement only when its write type matches, so a SELECT or EXEC always gives
		// null.
		return getType() == type ? (ModifyStatement)statement : null;
	}
}
