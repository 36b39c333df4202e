package IxtaTia;

/**
 * The type of a ConstantValue. LONG holds whole numbers, DOUBLE other numbers, DATETIME a date,
 * time or timestamp (a java.util.Date, or its text).
 */
public enum DataType
{
	/**
	 * The type of a value without data; resolveType writes it as a JSON null.
	 */
	NULL,
	STRING,
	LONG,
	DOUBLE,
	BOOLEAN,
	DATETIME
}
