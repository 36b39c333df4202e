package IxtaTia;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAccessor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time with the UTC offset it was written in. Text without a zone is UTC when utc is
 * set (the local zone otherwise). Format patterns use the letters of java.time (y, M, d, D, H, h,
 * m, s, S, 'quoted'), except that a run of z or Z is the UTC offset: one letter gives "Z" or
 * "+0200", more give "Z" or "+02:00".
 */
public class DateTimeValue
{
	// yyyy-MM-dd, a time H:mm[:ss[.fraction]] after 'T' or a space, or both, then Z or +hh[:mm]
	private static final Pattern ISO = Pattern.compile("(?:(\\d{4})-(\\d{1,2})-(\\d{1,2}))?[T ]?(?:(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * Milliseconds since 1970-01-01T00:00:00Z, whatever the offset; offsetSeconds only matters
	 * when formatting without utc.
	 */
	private long millis = 0;
	private int offsetSeconds = 0;

	/**
	 * Creates 1970-01-01T00:00:00Z.
	 */
	public DateTimeValue()
	{
	}

	/**
	 * Creates a UTC date and time.
	 */
	public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int millisecond)
	{
		// millisecond * 1000000 is nanoseconds; a millisecond above 999 makes LocalDateTime.of
		// throw DateTimeException.
		millis = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private DateTimeValue(long millis, int offsetSeconds)
	{
		this.millis = millis;
		this.offsetSeconds = offsetSeconds;
	}

	/**
	 * Sets this value from text such as 2020-01-02, 2020-01-02 10:30:00.5 or
	 * 2020-01-02T10:30:00+02:00; text without a zone is UTC.
	 * @return This value.
	 * @throws SchemaException Thrown if the text is not a date.
	 */
	public DateTimeValue parse(String text) throws SchemaException
	{
		// Text without a zone is always read as UTC here.
		DateTimeValue value = parse(text, true);

		millis = value.millis;
		offsetSeconds = value.offsetSeconds;
		return this;
	}

	/**
	 * Reads text as parse(String) does.
	 */
	public static DateTimeValue parse(String text, boolean utc) throws SchemaException
	{
		Matcher m = ISO.matcher(text.trim());

		// Date and time are both optional in the pattern, so an empty string would match; a date
		// or an hour is required. A time alone, such as 10:30, falls on 1970-01-01.
		if (!m.matches() || (m.group(1) == null && m.group(4) == null))
			throw new SchemaException("DateTimeValue", "'" + text + "' is not a valid date.");

		// Pads the fraction to nine digits of nanoseconds, so ".5" becomes 500000000.
		String fraction = m.group(7) == null ? "0" : (m.group(7) + "00000000").substring(0, 9);
		String zone = m.group(8);

		try
		{
			// A missing date is 1970-01-01 and a missing time is midnight. A field out of range,
			// such as month 13, throws DateTimeException and is reported as not a valid date.
			LocalDateTime local = LocalDateTime.of(m.group(1) == null ? 1970 : Integer.parseInt(m.group(1)), m.group(2) == null ? 1 : Integer.parseInt(m.group(2)), m.group(3) == null ? 1 : Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), Integer.parseInt(fraction));

			// ZoneOffset.of accepts every form the pattern allows: Z, +02, +0200 and +02:00.
			return of(local, zone == null ? null : ZoneOffset.of(zone), utc);
		}
		catch (DateTimeException ex)
		{
			throw new SchemaException("DateTimeValue", "'" + text + "' is not a valid date.");
		}
	}

	public static DateTimeValue parse(String text, String pattern) throws SchemaException
	{
		return parse(text, pattern, true);
	}

	/**
	 * Reads text written in a format pattern; fields the pattern lacks are those of
	 * 1970-01-01T00:00:00.
	 * @throws SchemaException Thrown if the text does not match the pattern.
	 */
	public static DateTimeValue parse(String text, String pattern, boolean utc) throws SchemaException
	{
		try
		{
			TemporalAccessor t = formatter(pattern).parse(text.trim());
			// When the text gives no hour of the day, as with 'h' and no AM/PM field, the hour
			// within the half day is used, so 12 becomes 0. A missing hour is 0.
			int hour = field(t, ChronoField.HOUR_OF_DAY, field(t, ChronoField.HOUR_OF_AMPM, 0));
			LocalDateTime local = LocalDateTime.of(field(t, ChronoField.YEAR, 1970), field(t, ChronoField.MONTH_OF_YEAR, 1), field(t, ChronoField.DAY_OF_MONTH, 1),
				hour, field(t, ChronoField.MINUTE_OF_HOUR, 0), field(t, ChronoField.SECOND_OF_MINUTE, 0), field(t, ChronoField.NANO_OF_SECOND, 0));

			// An offset read from the text wins over the utc flag.
			return of(local, t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS)) : null, utc);
		}
		catch (DateTimeException ex)
		{
			throw new SchemaException("DateTimeValue", "'" + text + "' does not match the date format '" + pattern + "'.");
		}
	}

	public static DateTimeValue fromEpochMillis(long millis, boolean utc)
	{
		// The local offset is the one in force at that instant, so daylight saving applies.
		return new DateTimeValue(millis, utc ? 0 : ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(millis)).getTotalSeconds());
	}

	public static DateTimeValue fromEpochSeconds(long seconds, boolean utc)
	{
		// seconds * 1000 overflows a long, without error, beyond about 292 million years either
		// side of 1970.
		return fromEpochMillis(seconds * 1000, utc);
	}

	/**
	 * Formats the value in a pattern, as UTC when utc is set, else in the offset it was written in.
	 * @throws SchemaException Thrown if the pattern is not valid.
	 */
	public String format(String pattern, boolean utc) throws SchemaException
	{
		try
		{
			return formatter(pattern).format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofTotalSeconds(utc ? 0 : offsetSeconds)));
		}
		catch (DateTimeException ex)
		{
			throw new SchemaException("DateTimeValue", "Unable to format a date as '" + pattern + "'.");
		}
	}

	public long epochMillis()
	{
		return millis;
	}

	public long epochSeconds()
	{
		// floorDiv rounds toward negative infinity, so -1 ms gives -1 s, not 0.
		return Math.floorDiv(millis, 1000);
	}

	/**
	 * Returns the ISO week-based year (UTC).
	 */
	public int weekYear()
	{
		// Near New Year this can differ from the calendar year: a late-December day may fall in
		// week 1 of the next year.
		return utcTime().get(IsoFields.WEEK_BASED_YEAR);
	}

	/**
	 * Returns the ISO week of the week-based year (UTC).
	 */
	public int weekOfYear()
	{
		return utcTime().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/**
	 * Returns the day of the week (UTC), 1 for Monday to 7 for Sunday.
	 */
	public int dayOfWeek()
	{
		return utcTime().getDayOfWeek().getValue();
	}

	public int month()
	{
		return utcTime().getMonthValue();
	}

	public int dayOfMonth()
	{
		return utcTime().getDayOfMonth();
	}

	public void addDays(int days)
	{
		// Adds whole 24-hour days to the instant, ignoring daylight saving. The long factor keeps
		// the product from overflowing int.
		millis += days * 86400000L;
	}

	private OffsetDateTime utcTime()
	{
		return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC);
	}

	private static DateTimeValue of(LocalDateTime local, ZoneOffset offset, boolean utc)
	{
		// With no offset in the text, utc chooses UTC or the system zone's offset at that local
		// time.
		if (offset == null)
			offset = utc ? ZoneOffset.UTC : ZoneId.systemDefault().getRules().getOffset(local);

		return new DateTimeValue(local.toInstant(offset).toEpochMilli(), offset.getTotalSeconds());
	}

	private static int field(TemporalAccessor t, ChronoField field, int defaultValue)
	{
		return t.isSupported(field) ? t.get(field) : defaultValue;
	}

	/**
	 * Turns a pattern into a formatter, each run of z or Z outside quotes becoming XX or XXX.
	 */
	private static DateTimeFormatter formatter(String pattern) throws SchemaException
	{
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;

		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);

			// The quote itself is copied, so quoted z letters and '' pass through unchanged.
			if (c == '\'')
				quoted = !quoted;

			// z and Z mix within one run, so "zZ" is a run of two and gives XXX.
			if (!quoted && (c == 'z' || c == 'Z'))
			{
				int run = 1;

				while (i + 1 < pattern.length() && (pattern.charAt(i + 1) == 'z' || pattern.charAt(i + 1) == 'Z'))
				{
					i++;
					run++;
				}

				// XX writes +0200 and XXX writes +02:00; both write Z for a zero offset.
				sb.append(run == 1 ? "XX" : "XXX");
			}
			else
				sb.append(c);
		}

		try
		{
			return DateTimeFormatter.ofPattern(sb.toString());
		}
		catch (IllegalArgumentException ex)
		{
			// Unknown letters or an unclosed quote make ofPattern throw, reported here as
			// SchemaException.
			throw new SchemaException("DateTimeValue", "'" + pattern + "' is not a valid date format.");
		}
	}
}
