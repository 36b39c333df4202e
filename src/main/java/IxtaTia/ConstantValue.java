package IxtaTia;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A typed value: a literal of the statement, a bound parameter or a value read from a row.
 */
public class ConstantValue
{
	private final DataType dataType;
	private final Object value;

	public ConstantValue(DataType dataType, Object value)
	{
		this.dataType = dataType;
		this.value = value;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public boolean isNull()
	{
		return value == null;
	}

	/**
	 * Returns the value as text, or the default for NULL. Numbers are written plainly; a
	 * java.sql.Date or Time gives its own text, any other date the UTC time as
	 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
	 */
	public String getString(String defaultValue)
	{
		if (value == null)
			return defaultValue;
		// toPlainString avoids exponent notation, so 1E+3 is written 1000.
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).toPlainString();
		// java.sql.Date and Time extend java.util.Date but keep their own toString text; Timestamp
		// is formatted as UTC.
		if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time))
		{
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format((Date)value);
		}

		return value.toString();
	}

	/**
	 * Returns the value as a whole number, or the default for NULL.
	 * @throws SchemaException Thrown if the value is not a number.
	 */
	public long getLong(long defaultValue) throws SchemaException
	{
		if (value == null)
			return defaultValue;
		// longValue cuts any fraction toward zero, so 2.9 gives 2.
		if (value instanceof Number)
			return ((Number)value).longValue();

		try
		{
			// Text such as " 12.5 " is trimmed and gives 12; empty or non-numeric text fails as
			// not a number.
			return new BigDecimal(getString("").trim()).longValue();
		}
		catch (NumberFormatException ex)
		{
			throw new SchemaException("ConstantValue", "'" + value + "' is not a number.");
		}
	}
}
