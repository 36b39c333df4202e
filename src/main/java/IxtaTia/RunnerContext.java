/*
 * Holds one statement list, given at construction; getStatements returns that list itself, not a
 * copy.
 */
package IxtaTia;

import java.util.List;

/**
 * The statements a StatementRunner goes through.
 */
public class RunnerContext
{
	private final List<SqlStatement> statements;

	public RunnerContext(List<SqlStatement> statements)
	{
		this.statements = statements;
	}

	public List<SqlStatement> getStatements()
	{
		return statements;
	}
}
