/*
 * Serves rows already held in memory through JDBC: setData installs an array of column definitions
 * and a list of Object arrays, and next walks that list once, starting before the first row. Every
 * getter reads through value, which checks the closed flag, the cursor and the 1-based column
 * index and records wasNull. The typed getters then convert the stored object: number feeds the
 * numeric getters, and getTimestamp feeds the date and time getters. The static toValue turns text
 * into the class that getColumnClassName names for each SQL type. The same object answers as its
 * own ResultSetMetaData from the column definitions, and every scrolling and update method throws
 * SQLFeatureNotSupportedException.
 */
package IxtaTia;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only result set over rows held in memory, typed by its columns; it is also
 * its own metadata.
 */
public class MemoryResultSet implements ResultSet, ResultSetMetaData {
	private final AbstractStatement statement;
	private final ElasticsearchConnection connection;
	/**
	 * Columns and rows start empty, so metadata calls and next work before setData is called:
	 * getColumnCount gives 0 and the first next returns false.
	 */
	private ColumnDef[] columns = new ColumnDef[0];
	private List<Object[]> rows = new ArrayList<>();
	/**
	 * The 0-based current row: -1 before the first row, and rows.size() once next has moved past
	 * the end; getRow reports index + 1.
	 */
	private int index = -1;
	/**
	 * Set by each read through value, it keeps the answer for the most recent read until the next
	 * one.
	 */
	private boolean wasNull = false;
	private boolean closed = false;
	private int fetchSize = 0;

	/**
	 * Both arguments are only stored; nothing can be read until setData supplies the columns and
	 * rows.
	 */
	public MemoryResultSet(AbstractStatement statement, ElasticsearchConnection connection) throws SQLException {
		this.statement = statement;
		this.connection = connection;
	}

	/**
	 * Keeps the given array and list without copying them and puts the cursor back before the
	 * first row, so the same object can be refilled and read again. Each row array must hold one
	 * value per column in column order, because value indexes row[column - 1]. The method does not
	 * clear the closed flag.
	 */
	public void setData(ColumnDef[] columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
		this.index = -1;
	}

	/**
	 * A value as the column's SQL type: numbers, booleans and timestamps parsed from their text.
	 */
	public static Object toValue(String text, int sqlType) throws SQLException {
		// Null text stays null for every type, so a missing value reads as SQL NULL instead of
		// failing a parse.
		if (text == null) {
			return null;
		}
		try {
			switch (sqlType) {
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					// The integer types go through double, so both "3.0" and "3.7" are accepted.
					// The cast truncates toward zero, so "3.7" becomes 3 and "-3.7" becomes -3. A
					// value beyond the int range clamps to Integer.MAX_VALUE or Integer.MIN_VALUE.
					return (int)Double.parseDouble(text);
				case Types.BIGINT:
					// Plain digits use Long.parseLong to keep all 64 bits, since a double holds
					// integers exactly only up to 2^53. Text with '.' or 'E', such as "1.5E3",
					// goes through double and becomes 1500.
					return text.indexOf('.') < 0 && text.indexOf('E') < 0 ? Long.parseLong(text) : (long)Double.parseDouble(text);
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DECIMAL:
					// DECIMAL comes back as a Double, which is also the class getColumnClassName
					// reports for it, not a BigDecimal.
					return Double.parseDouble(text);
				case Types.BOOLEAN:
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text, "1" included, gives false, and it never throws.
					return Boolean.parseBoolean(text);
				case Types.TIMESTAMP:
				case Types.DATE:
				case Types.TIME:
					// All three time types become a Timestamp; toTimestamp decides which text
					// forms are accepted.
					return toTimestamp(text);
				default:
					// Any other type keeps the text unchanged.
					return text;
			}
		}
		catch (RuntimeException e) {
			// Only parse failures of the listed types reach this point, and each listed type has a
			// JDBCType, so valueOf succeeds here. For example, toValue("abc", Types.INTEGER)
			// reports "The value 'abc' is not a valid INTEGER.".
			throw new SQLException("The value '" + text + "' is not a valid " + JDBCType.valueOf(sqlType).getName() + ".");
		}
	}

	/**
	 * Reads epoch milliseconds, a date, or a date and time with an optional offset (UTC without).
	 */
	private static Timestamp toTimestamp(String text) {
		// Five or more digits, with an optional minus sign, are read as epoch milliseconds, so
		// "86400000" is one day after the epoch. A shorter number such as "1234" falls through to
		// the date-time parse and fails there.
		if (text.matches("-?\\d{5,}")) {
			return new Timestamp(Long.parseLong(text));
		}
		// Text of exactly ten characters is taken as an ISO date, yyyy-MM-dd, at midnight.
		// Timestamp.valueOf reads that LocalDateTime in the JVM's default time zone, not in the
		// UTC used for local date-times below.
		if (text.length() == 10) {
			return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
		}
		// Every space becomes the ISO 'T', so a date and time separated by a space parse the same
		// as the ISO form.
		String value = text.replace(' ', 'T');
		// A trailing Z, or an offset of two hour digits and two minute digits with or without a
		// colon, selects OffsetDateTime. The replaceAll inserts the colon that the parse requires,
		// so "+0530" becomes "+05:30"; an offset that already has the colon does not match the
		// pattern and is left as it is.
		if (value.endsWith("Z") || value.matches(".*[+-]\\d\\d:?\\d\\d$")) {
			return Timestamp.from(OffsetDateTime.parse(value.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
		}
		// Any other text is parsed as a local date-time, for example with seconds and fractions,
		// and is taken as UTC. A failure here or in the branches above throws
		// DateTimeParseException.
		return Timestamp.from(LocalDateTime.parse(value).toInstant(java.time.ZoneOffset.UTC));
	}

	/**
	 * Builds the exception that every unsupported operation throws; it returns the exception so
	 * that callers can write throw unsupported().
	 */
	static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("This operation is not supported.");
	}

	/**
	 * The single read path for every getter. The checks run in a fixed order: closed first, then
	 * the cursor, then the column, so a closed set reports that it is closed even when the index
	 * is also bad. Columns are 1-based, hence column - 1.
	 */
	private Object value(int column) throws SQLException {
		if (closed) {
			throw new SQLException("The result set is closed.");
		}
		if (index < 0 || index >= rows.size()) {
			throw new SQLException("The result set has no current row.");
		}
		if (column < 1 || column > columns.length) {
			throw new SQLException("Invalid column index " + column + ".");
		}
		Object value = rows.get(index)[column - 1];
		// Set before returning, so wasNull() is correct for this read even when a typed getter
		// turns the null into 0 or false.
		wasNull = value == null;
		return value;
	}

	/**
	 * The common source for the numeric getters. Each getter narrows with the Number's own
	 * conversion method: a stored 300 read by getByte gives 44, and a stored "2.9" read by getInt
	 * gives 2.
	 */
	private Number number(int column) throws SQLException {
		Object value = value(column);
		if (value == null) {
			// NULL reads as 0; the caller can only tell it apart from a real 0 through wasNull.
			return 0;
		}
		if (value instanceof Number) {
			return (Number)value;
		}
		if (value instanceof Boolean) {
			// true counts as 1 and false as 0.
			return (Boolean)value ? 1 : 0;
		}
		try {
			// Any other object is read through its text, so a stored String "12" gives 12.0 before
			// the narrowing.
			return Double.parseDouble(value.toString());
		}
		catch (NumberFormatException e) {
			throw new SQLException("The value '" + value + "' is not a number.");
		}
	}

	@Override
	public boolean next() throws SQLException {
		if (closed) {
			throw new SQLException("The result set is closed.");
		}
		// The index stops at rows.size(), one past the last row, so calls after the end keep
		// returning false and the index does not keep growing. With no rows, the first call moves
		// the index from -1 to 0 and returns false.
		if (index < rows.size()) {
			index++;
		}
		return index < rows.size();
	}

	@Override
	public void close() {
		// Only sets the flag; afterwards next and every getter throw, while the metadata calls
		// keep working because they read only the columns.
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean wasNull() {
		return wasNull;
	}

	@Override
	public int findColumn(String label) throws SQLException {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getName().equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		throw new SQLException("The column '" + label + "' was not found.");
	}

	@Override
	public Object getObject(int column) throws SQLException {
		return value(column);
	}

	@Override
	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	@Override
	public String getString(int column) throws SQLException {
		Object value = value(column);
		// Uses the stored object's toString, so a Double 5 reads as "5.0".
		return value == null ? null : value.toString();
	}

	@Override
	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	@Override
	public boolean getBoolean(int column) throws SQLException {
		Object value = value(column);
		// A Boolean is returned as it is, and null gives false. A number is true when it is not
		// zero, so 0.5 is true. Any other text is true for "true" in any letter case or for
		// exactly "1", so "yes" and " 1" are false.
		return value instanceof Boolean ? (Boolean)value : value != null && (value instanceof Number ? ((Number)value).doubleValue() != 0 : Boolean.parseBoolean(value.toString()) || value.toString().equals("1"));
	}

	@Override
	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	@Override
	public byte getByte(int column) throws SQLException {
		return number(column).byteValue();
	}

	@Override
	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	@Override
	public short getShort(int column) throws SQLException {
		return number(column).shortValue();
	}

	@Override
	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	@Override
	public int getInt(int column) throws SQLException {
		return number(column).intValue();
	}

	@Override
	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	@Override
	public long getLong(int column) throws SQLException {
		return number(column).longValue();
	}

	@Override
	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	@Override
	public float getFloat(int column) throws SQLException {
		return number(column).floatValue();
	}

	@Override
	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	@Override
	public double getDouble(int column) throws SQLException {
		return number(column).doubleValue();
	}

	@Override
	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	@Override
	public BigDecimal getBigDecimal(int column) throws SQLException {
		// Built from the stored object's text, so a Double keeps its printed digits: 0.1 stored as
		// a double gives exactly 0.1, not its binary expansion.
		Object value = value(column);
		return value == null ? null : new BigDecimal(value.toString());
	}

	@Override
	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	@Override
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(column);
		// Rounds half up: 2.345 gives 2.35 at scale 2 and 2 at scale 0.
		return value == null ? null : value.setScale(scale, java.math.RoundingMode.HALF_UP);
	}

	@Override
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
		return getBigDecimal(findColumn(label), scale);
	}

	@Override
	public Timestamp getTimestamp(int column) throws SQLException {
		Object value = value(column);
		// A stored Timestamp is returned directly. Any other object is parsed from its text by
		// toTimestamp, whose parse exceptions pass through unchanged.
		return value == null ? null : value instanceof Timestamp ? (Timestamp)value : toTimestamp(value.toString());
	}

	@Override
	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	@Override
	public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException {
		// The calendar is not used; the zone rules are the ones described in toTimestamp.
		return getTimestamp(column);
	}

	@Override
	public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	@Override
	public Date getDate(int column) throws SQLException {
		// Keeps the full millisecond value, so the time of day is not cut to midnight.
		Timestamp value = getTimestamp(column);
		return value == null ? null : new Date(value.getTime());
	}

	@Override
	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	@Override
	public Date getDate(int column, Calendar calendar) throws SQLException {
		return getDate(column);
	}

	@Override
	public Date getDate(String label, Calendar calendar) throws SQLException {
		return getDate(findColumn(label));
	}

	@Override
	public Time getTime(int column) throws SQLException {
		Timestamp value = getTimestamp(column);
		// Likewise keeps the full instant, including the date part.
		return value == null ? null : new Time(value.getTime());
	}

	@Override
	public Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}

	@Override
	public Time getTime(int column, Calendar calendar) throws SQLException {
		return getTime(column);
	}

	@Override
	public Time getTime(String label, Calendar calendar) throws SQLException {
		return getTime(findColumn(label));
	}

	@Override
	public <T> T getObject(int column, Class<T> type) throws SQLException {
		// String and Timestamp are converted through their own getters. Any other class must
		// already match the stored object, so an Integer value asked for as Long.class throws,
		// while a null value returns null for any class.
		if (type == String.class) {
			return type.cast(getString(column));
		}
		if (type == Timestamp.class) {
			return type.cast(getTimestamp(column));
		}
		Object value = value(column);
		if (value == null || type.isInstance(value)) {
			return type.cast(value);
		}
		throw new SQLException("The value cannot be read as " + type.getName() + ".");
	}

	@Override
	public <T> T getObject(String label, Class<T> type) throws SQLException {
		return getObject(findColumn(label), type);
	}

	@Override
	public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
		// The type map is not consulted; the value comes back as it is stored.
		return getObject(column);
	}

	@Override
	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
		return getObject(label);
	}

	@Override
	public ResultSetMetaData getMetaData() {
		// The metadata is this object, so it reflects whatever columns the latest setData
		// installed.
		return this;
	}

	@Override
	public int getRow() {
		// The 1-based position, or 0 both before the first row and after the last.
		return index >= 0 && index < rows.size() ? index + 1 : 0;
	}

	@Override
	public boolean isBeforeFirst() {
		// An empty result set counts as neither before the first row nor after the last, hence the
		// emptiness checks here and in isAfterLast.
		return index < 0 && !rows.isEmpty();
	}

	@Override
	public boolean isAfterLast() {
		return index >= rows.size() && !rows.isEmpty();
	}

	@Override
	public boolean isFirst() {
		return index == 0 && !rows.isEmpty();
	}

	@Override
	public boolean isLast() {
		// With a single row, both isFirst and isLast are true at index 0.
		return index == rows.size() - 1 && !rows.isEmpty();
	}

	@Override
	public int getType() {
		return TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public java.sql.Statement getStatement() {
		return statement;
	}

	@Override
	public SQLWarning getWarnings() {
		// No warnings are ever collected, so this returns null and clearWarnings has nothing to
		// clear.
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) {
		// Kept only so that getFetchSize can report it back; every row is already in memory.
		fetchSize = rows;
	}

	@Override
	public int getFetchDirection() {
		return FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// FETCH_FORWARD is accepted and changes nothing, since next only moves forward; any other
		// direction throws.
		if (direction != FETCH_FORWARD) {
			throw unsupported();
		}
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// This object is both a ResultSet and a ResultSetMetaData, so unwrap succeeds for either
		// interface or for this class and returns this object.
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		throw new SQLException("Not a wrapper for " + type.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> type) {
		return type.isInstance(this);
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnLabel(int column) {
		// The label and the name are the same, because a column definition carries a single name;
		// column is 1-based.
		return columns[column - 1].getName();
	}

	@Override
	public String getColumnName(int column) {
		return columns[column - 1].getName();
	}

	@Override
	public int getColumnType(int column) {
		return columns[column - 1].getSqlType();
	}

	@Override
	public String getColumnTypeName(int column) {
		// JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so the
		// column types must be java.sql.Types codes.
		return JDBCType.valueOf(getColumnType(column)).getName();
	}

	@Override
	public String getColumnClassName(int column) {
		// Mirrors the classes that toValue produces for each type, so DECIMAL reports Double and
		// all three time types report Timestamp.
		switch (getColumnType(column)) {
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: return Double.class.getName();
			case Types.BOOLEAN: return Boolean.class.getName();
			case Types.TIMESTAMP: case Types.DATE: case Types.TIME: return Timestamp.class.getName();
			default: return String.class.getName();
		}
	}

	@Override
	public int getColumnDisplaySize(int column) {
		// The display size and the precision both come from the column's size, and the scale is
		// reported as 0 even for DOUBLE and DECIMAL.
		return columns[column - 1].getSize();
	}

	@Override
	public int getPrecision(int column) {
		return columns[column - 1].getSize();
	}

	@Override
	public int getScale(int column) {
		return 0;
	}

	@Override
	public int isNullable(int column) {
		return columnNullable;
	}

	@Override
	public boolean isSigned(int column) {
		// True for the columns that map to Integer, Long or Double; Boolean, Timestamp and String
		// columns are reported as unsigned.
		return getColumnClassName(column).equals(Integer.class.getName()) || getColumnClassName(column).equals(Long.class.getName()) || getColumnClassName(column).equals(Double.class.getName());
	}

	@Override
	public String getTableName(int column) {
		// Comes from the column's "TableName" attribute, with "" as the default; the schema and
		// catalog names are always empty.
		return StringUtils.defaultIfEmpty(columns[column - 1].getAttribute("TableName"), "");
	}

	@Override
	public String getSchemaName(int column) {
		return "";
	}

	@Override
	public String getCatalogName(int column) {
		return "";
	}

	@Override
	public boolean isAutoIncrement(int column) {
		return false;
	}

	@Override
	public boolean isCaseSensitive(int column) {
		// Only VARCHAR counts as case-sensitive; other types that fall to String in
		// getColumnClassName do not.
		return getColumnType(column) == Types.VARCHAR;
	}

	@Override
	public boolean isSearchable(int column) {
		return true;
	}

	@Override
	public boolean isCurrency(int column) {
		return false;
	}

	@Override
	public boolean isReadOnly(int column) {
		// Every column is read-only, in line with CONCUR_READ_ONLY, and isWritable and
		// isDefinitelyWritable are false for the same reason.
		return true;
	}

	@Override
	public boolean isWritable(int column) {
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) {
		return false;
	}

	/**
	 * The cursor only moves forward: absolute, afterLast, beforeFirst, first, last, previous and
	 * relative all throw, which leaves next as the only way to move.
	 */
	@Override
	public boolean absolute(int row) throws SQLException { throw unsupported(); }
	@Override
	public void afterLast() throws SQLException { throw unsupported(); }
	@Override
	public void beforeFirst() throws SQLException { throw unsupported(); }
	@Override
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	@Override
	public void deleteRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean first() throws SQLException { throw unsupported(); }
	/**
	 * Values are served only as the objects held in the rows; the array, stream, bytes, LOB, ref,
	 * row id, XML, URL and national-character getters throw.
	 */
	@Override
	public Array getArray(String label) throws SQLException { throw unsupported(); }
	@Override
	public Array getArray(int column) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getAsciiStream(String label) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getAsciiStream(int column) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getBinaryStream(String label) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getBinaryStream(int column) throws SQLException { throw unsupported(); }
	@Override
	public Blob getBlob(String label) throws SQLException { throw unsupported(); }
	@Override
	public Blob getBlob(int column) throws SQLException { throw unsupported(); }
	@Override
	public byte[] getBytes(String label) throws SQLException { throw unsupported(); }
	@Override
	public byte[] getBytes(int column) throws SQLException { throw unsupported(); }
	@Override
	public Reader getCharacterStream(String label) throws SQLException { throw unsupported(); }
	@Override
	public Reader getCharacterStream(int column) throws SQLException { throw unsupported(); }
	@Override
	public Clob getClob(String label) throws SQLException { throw unsupported(); }
	@Override
	public Clob getClob(int column) throws SQLException { throw unsupported(); }
	@Override
	public String getCursorName() throws SQLException { throw unsupported(); }
	@Override
	public Reader getNCharacterStream(String label) throws SQLException { throw unsupported(); }
	@Override
	public Reader getNCharacterStream(int column) throws SQLException { throw unsupported(); }
	@Override
	public NClob getNClob(String label) throws SQLException { throw unsupported(); }
	@Override
	public NClob getNClob(int column) throws SQLException { throw unsupported(); }
	@Override
	public String getNString(String label) throws SQLException { throw unsupported(); }
	@Override
	public String getNString(int column) throws SQLException { throw unsupported(); }
	@Override
	public Ref getRef(String label) throws SQLException { throw unsupported(); }
	@Override
	public Ref getRef(int column) throws SQLException { throw unsupported(); }
	@Override
	public RowId getRowId(String label) throws SQLException { throw unsupported(); }
	@Override
	public RowId getRowId(int column) throws SQLException { throw unsupported(); }
	@Override
	public SQLXML getSQLXML(String label) throws SQLException { throw unsupported(); }
	@Override
	public SQLXML getSQLXML(int column) throws SQLException { throw unsupported(); }
	@Override
	public URL getURL(String label) throws SQLException { throw unsupported(); }
	@Override
	public URL getURL(int column) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getUnicodeStream(String label) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getUnicodeStream(int column) throws SQLException { throw unsupported(); }
	/**
	 * insertRow, deleteRow, updateRow and the insert-row moves throw, in line with
	 * CONCUR_READ_ONLY.
	 */
	@Override
	public void insertRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean last() throws SQLException { throw unsupported(); }
	@Override
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	@Override
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean previous() throws SQLException { throw unsupported(); }
	@Override
	public void refreshRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean relative(int rows) throws SQLException { throw unsupported(); }
	/**
	 * rowDeleted, rowInserted and rowUpdated throw instead of answering false.
	 */
	@Override
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	@Override
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	@Override
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	/**
	 * Every update overload, by index or by label, throws SQLFeatureNotSupportedException.
	 */
	@Override
	public void updateArray(String label, Array value) throws SQLException { throw unsupported(); }
	@Override
	public void updateArray(int column, Array value) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String label, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int column, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String label, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String label, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int column, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int column, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBigDecimal(String label, BigDecimal value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBigDecimal(int column, BigDecimal value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String label, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int column, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String label, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String label, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int column, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int column, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String label, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String label, Blob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int column, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int column, Blob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String label, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int column, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBoolean(String label, boolean value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBoolean(int column, boolean value) throws SQLException { throw unsupported(); }
	@Override
	public void updateByte(String label, byte value) throws SQLException { throw unsupported(); }
	@Override
	public void updateByte(int column, byte value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBytes(String label, byte[] value) throws SQLException { throw unsupported(); }
	@Override
	public void updateBytes(int column, byte[] value) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String label, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int column, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String label, Reader reader, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String label, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int column, Reader reader, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int column, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String label, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String label, Clob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int column, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int column, Clob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String label, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int column, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateDate(String label, Date value) throws SQLException { throw unsupported(); }
	@Override
	public void updateDate(int column, Date value) throws SQLException { throw unsupported(); }
	@Override
	public void updateDouble(String label, double value) throws SQLException { throw unsupported(); }
	@Override
	public void updateDouble(int column, double value) throws SQLException { throw unsupported(); }
	@Override
	public void updateFloat(String label, float value) throws SQLException { throw unsupported(); }
	@Override
	public void updateFloat(int column, float value) throws SQLException { throw unsupported(); }
	@Override
	public void updateInt(String label, int value) throws SQLException { throw unsupported(); }
	@Override
	public void updateInt(int column, int value) throws SQLException { throw unsupported(); }
	@Override
	public void updateLong(String label, long value) throws SQLException { throw unsupported(); }
	@Override
	public void updateLong(int column, long value) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(String label, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(int column, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(String label, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(int column, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String label, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String label, NClob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int column, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int column, NClob value) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String label, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int column, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNString(String label, String value) throws SQLException { throw unsupported(); }
	@Override
	public void updateNString(int column, String value) throws SQLException { throw unsupported(); }
	@Override
	public void updateNull(String label) throws SQLException { throw unsupported(); }
	@Override
	public void updateNull(int column) throws SQLException { throw unsupported(); }
	/**
	 * updateObject throws like the other update methods; the rows can only be replaced as a whole
	 * through setData.
	 */
	@Override
	public void updateObject(String label, Object value) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(int column, Object value) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(String label, Object value, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(int column, Object value, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override
	public void updateRef(String label, Ref value) throws SQLException { throw unsupported(); }
	@Override
	public void updateRef(int column, Ref value) throws SQLException { throw unsupported(); }
	@Override
	public void updateRow() throws SQLException { throw unsupported(); }
	@Override
	public void updateRowId(String label, RowId value) throws SQLException { throw unsupported(); }
	@Override
	public void updateRowId(int column, RowId value) throws SQLException { throw unsupported(); }
	@Override
	public void updateSQLXML(String label, SQLXML value) throws SQLException { throw unsupported(); }
	@Override
	public void updateSQLXML(int column, SQLXML value) throws SQLException { throw unsupported(); }
	@Override
	public void updateShort(String label, short value) throws SQLException { throw unsupported(); }
	@Override
	public void updateShort(int column, short value) throws SQLException { throw unsupported(); }
	@Override
	public void updateString(String label, String value) throws SQLException { throw unsupported(); }
	@Override
	public void updateString(int column, String value) throws SQLException { throw unsupported(); }
	@Override
	public void updateTime(String label, Time value) throws SQLException { throw unsupported(); }
	@Override
	public void updateTime(int column, Time value) throws SQLException { throw unsupported(); }
	@Override
	public void updateTimestamp(String label, Timestamp value) throws SQLException { throw unsupported(); }
	@Override
	public void updateTimestamp(int column, Timestamp value) throws SQLException { throw unsupported(); }
}
