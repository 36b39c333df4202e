package IxtaTia;

/**
 * A SQL function evaluated on each row by the driver, such as SPACE, SUBSTRING or TRIM.
 */
public abstract class ScalarFunction
{
	/** The function name, such as "SUBSTRING". */
	public final String name;
	/** The java.sql.Types type of the result. */
	public final int sqlType;
	private final int minArgs;
	private final int maxArgs;
	protected final ValueConverter converter = new ValueConverter();

	protected ScalarFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	/**
	 * Evaluates the function on its argument values.
	 */
	public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

	/**
	 * Checks the number of arguments.
	 * @throws SchemaException Thrown if there are too few or too many.
	 */
	protected void checkArgs(Object[] args) throws SchemaException
	{
		// A null argument array counts as zero arguments, so it passes when minArgs is 0.
		int count = args == null ? 0 : args.length;

		// Example: minArgs 1 and maxArgs 3 give "takes 1 to 3 arguments"; equal bounds give a
		// single number.
		if (count < minArgs || count > maxArgs)
			throw ErrorFactory.create("Function", ErrorFactory.localize("The " + name + " function takes " + (minArgs == maxArgs ? "" + minArgs : minArgs + " to " + maxArgs) + " arguments."));
	}

	protected static boolean isNull(Object value)
	{
		return value == null;
	}
}
