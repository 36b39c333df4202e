package IxtaTia;

import java.util.List;

/**
 * Goes through the statements of a context and runs those a subclass accepts, leaving the errors
 * it meets in a shared list.
 */
abstract class StatementRunner
{
	protected final RunnerKind kind;
	protected final RunnerContext context;
	protected final List<Exception> errors;

	protected StatementRunner(RunnerKind kind, RunnerContext context, List<Exception> errors)
	{
		this.kind = kind;
		this.context = context;
		this.errors = errors;
	}

	/**
	 * Runs each statement of the context that the runner accepts, in order.
	 * @return The number of statements run.
	 */
	public int runAll()
	{
		int count = 0;

		for (SqlStatement statement : context.getStatements())
		{
			if (accepts(statement))
			{
				run(statement);
				count++;
			}
		}

		return count;
	}

	/**
	 * True if the statement has what the runner's kind works on: for Criteria, a WHERE clause.
	 */
	protected boolean isSupported(SqlStatement statement)
	{
		switch (kind)
		{
			case Criteria:
				return statement.getCriteria() != null;
			default:
				return false;
		}
	}

	protected abstract boolean accepts(SqlStatement statement);

	protected abstract void run(SqlStatement statement);
}
