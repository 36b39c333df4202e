package IxtaTia;

import java.util.List;

/**
 * EXEC of a stored procedure, with named (EXEC p a=1, b=?) or positional ({call p(?, ?)})
 * arguments in the order written.
 */
public class ExecStatement extends SqlStatement
{
	private final String procedure;
	private final List<String> argumentNames;
	private final ExpressionList<Expression> arguments;

	public ExecStatement(String procedure, List<String> argumentNames, ExpressionList<Expression> arguments)
	{
		// An EXEC gives the base statement nothing; its parts are the procedure and arguments
		// here.
		super(null, null, null);
		this.procedure = procedure;
		// Parallel to arguments: argumentNames.get(i) names arguments.get(i), or is null when that
		// argument is positional.
		this.argumentNames = argumentNames;
		this.arguments = arguments;
	}

	public String getProcedure()
	{
		return procedure;
	}

	/**
	 * Returns the name of each argument, <b>null</b> for a positional one.
	 */
	public List<String> getArgumentNames()
	{
		return argumentNames;
	}

	public ExpressionList<Expression> getArguments()
	{
		return arguments;
	}
}
