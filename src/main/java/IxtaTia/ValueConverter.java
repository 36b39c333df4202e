package IxtaTia;

/**
 * Converts the argument values of scalar functions.
 */
public class ValueConverter
{
	/**
	 * Returns a number or numeric text as an int (fractions cut off), or the default for
	 * <b>null</b> and other text.
	 */
	public static int toInt(Object value, int defaultValue)
	{
		if (value instanceof Number)
			return ((Number)value).intValue();

		try
		{
			return value == null ? defaultValue : (int)Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Returns the value as text, or the default for <b>null</b>.
	 */
	public static String asString(Object value, String defaultValue)
	{
		return value == null ? defaultValue : value.toString();
	}
}
