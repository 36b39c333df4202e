/*
 * Maps the column type names a schema uses, in any case, to java.sql.Types codes, and maps each
 * code to a column size, precision and scale. CODES is filled once when the class loads and is
 * only read afterwards. toTypeCode falls back to VARCHAR, so isKnownType is how a caller tells an
 * unknown name from a real varchar.
 */
package IxtaTia;

import java.sql.Types;
import java.util.Hashtable;

/**
 * The column type names a schema uses and the java.sql.Types codes and sizes they stand for.
 */
class TypeChecks {
	/**
	 * Keys are lower case and both lookups lower the name first, so "DateTime" finds "datetime".
	 */
	private static final Hashtable<String, Integer> CODES = new Hashtable<>();

	static {
		for (String name : new String[] {"string", "varchar", "text", "keyword"}) {
			CODES.put(name, Types.VARCHAR);
		}
		CODES.put("int", Types.INTEGER);
		CODES.put("integer", Types.INTEGER);
		CODES.put("long", Types.BIGINT);
		CODES.put("bigint", Types.BIGINT);
		CODES.put("short", Types.SMALLINT);
		CODES.put("smallint", Types.SMALLINT);
		CODES.put("byte", Types.TINYINT);
		CODES.put("tinyint", Types.TINYINT);
		CODES.put("double", Types.DOUBLE);
		CODES.put("float", Types.FLOAT);
		CODES.put("decimal", Types.DECIMAL);
		CODES.put("boolean", Types.BOOLEAN);
		CODES.put("bool", Types.BOOLEAN);
		// All three date names give TIMESTAMP, not DATE.
		CODES.put("date", Types.TIMESTAMP);
		CODES.put("datetime", Types.TIMESTAMP);
		CODES.put("timestamp", Types.TIMESTAMP);
		CODES.put("time", Types.TIME);
	}

	public static boolean isKnownType(String name) {
		return name != null && CODES.containsKey(name.toLowerCase());
	}

	/**
	 * The type's code; unknown names are VARCHAR.
	 */
	public static int toTypeCode(String name) {
		Integer code = name == null ? null : CODES.get(name.toLowerCase());
		return code == null ? Types.VARCHAR : code;
	}

	/**
	 * The column size, precision and scale of a type code.
	 */
	public static int[] getColumnSize(Object connection, int typeCode, String size, String precision, String scale, boolean detailed) {
		// Returns {column size, precision, scale}. Each numeric or time code has fixed values:
		// DECIMAL, for example, gives 38 digits with scale 10.
		switch (typeCode) {
			case Types.INTEGER: return new int[] {10, 10, 0};
			case Types.BIGINT: return new int[] {19, 19, 0};
			case Types.SMALLINT: return new int[] {5, 5, 0};
			case Types.TINYINT: return new int[] {3, 3, 0};
			case Types.DOUBLE: return new int[] {15, 15, 0};
			case Types.FLOAT: return new int[] {7, 7, 0};
			case Types.DECIMAL: return new int[] {38, 38, 10};
			case Types.BOOLEAN: return new int[] {1, 1, 0};
			case Types.TIMESTAMP: return new int[] {23, 23, 3};
			case Types.TIME: return new int[] {12, 12, 3};
			// Any other code, VARCHAR included, gets its size from the size text through
			// StringUtils.toInt, with 2000 as the default argument, and precision and scale 0.
			default: return new int[] {StringUtils.toInt(size, 2000), 0, 0};
		}
	}
}
