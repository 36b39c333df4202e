package IxtaTia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The functions of one column that the server evaluates as painless scripts: the date parts YEAR,
 * MONTH, DAY, HOUR, MINUTE and SECOND, and UPPER and LOWER. Other functions are not registered and
 * are evaluated on the rows.
 */
public class FunctionRegistry
{
	// Name, then the painless call on the document value from Elasticsearch 7.0 and before it
	private static final String[][] FUNCTIONS = {
		{ "year", "getYear()", "getYear()" },
		{ "month", "getMonthValue()", "getMonthOfYear()" },
		{ "day", "getDayOfMonth()", "getDayOfMonth()" },
		{ "hour", "getHour()", "getHourOfDay()" },
		{ "minute", "getMinute()", "getMinuteOfHour()" },
		{ "second", "getSecond()", "getSecondOfMinute()" },
		{ "upper", "toUpperCase()", "toUpperCase()" },
		{ "lower", "toLowerCase()", "toLowerCase()" }
	};

	/**
	 * Server version. It starts at 2.0, so the older method names and "inline" apply until it is
	 * set.
	 */
	private double version = 2.0;
	private final Hashtable<String, Integer> argCounts = new Hashtable<String, Integer>();

	public void setVersion(double version)
	{
		this.version = version;
	}

	/**
	 * Accepts the index the scripts run on; the registered functions are the same for every index.
	 */
	public void setIndexName(String indexName) throws SchemaException
	{
	}

	public boolean isFunction(String name)
	{
		return find(name) != null;
	}

	/**
	 * Records how many arguments a call of the function has, checked when its script is built.
	 */
	public void setArgCount(String name, int count)
	{
		// Stored by lower-case name, so lookups ignore case as find does.
		argCounts.put(name.toLowerCase(), count);
	}

	/**
	 * Returns the java.sql.Types type of the function's result.
	 */
	public int getType(String name)
	{
		// Any name but UPPER or LOWER reports INTEGER, even one that is not registered.
		return name.equalsIgnoreCase("upper") || name.equalsIgnoreCase("lower") ? Types.VARCHAR : Types.INTEGER;
	}

	public String buildScript(String name, String field) throws SchemaException
	{
		return buildScript(name, field, new ArrayList<String>());
	}

	/**
	 * Builds the JSON script object of the function over a field, for example
	 * {"source":"doc['d'].size()==0 ? null : doc['d'].value.getYear()","lang":"painless"};
	 * before 5.6 the script text is under "inline".
	 * @param constants The constant arguments of the call; the registered functions take none.
	 * @throws SchemaException Thrown if the function is unknown or called with other than one column.
	 */
	public String buildScript(String name, String field, ArrayList<String> constants) throws SchemaException
	{
		String[] function = find(name);
		Integer count = argCounts.get(name.toLowerCase());

		if (function == null)
			throw new SchemaException("FunctionRegistry", "'" + name + "' is not a script function.");
		// A recorded count other than 1 fails. With no count recorded, only the constants are
		// checked.
		if (constants.size() > 0 || (count != null && count != 1))
			throw new SchemaException("FunctionRegistry", "The " + name.toUpperCase() + " function takes one column.");

		// Backslashes are doubled before quotes are escaped, so a field a'b becomes doc['a\'b']
		// and the added backslash is not doubled again.
		String doc = "doc['" + field.replace("\\", "\\\\").replace("'", "\\'") + "']";
		// A document with no value gives null. Column 1 holds the method names for 7.0 and later,
		// column 2 those for earlier versions.
		String source = doc + ".size()==0 ? null : " + doc + ".value." + function[version >= 7.0 ? 1 : 2];

		// The painless text is JSON-escaped as a string value; 5.6 and later take it under
		// "source".
		return "{\"" + (version >= 5.6 ? "source" : "inline") + "\":" + StringUtils.toJsonString(source) + ",\"lang\":\"painless\"}";
	}

	private static String[] find(String name)
	{
		for (String[] function : FUNCTIONS)
		{
			if (function[0].equalsIgnoreCase(name))
				return function;
		}

		return null;
	}
}
