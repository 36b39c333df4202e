/*
 * Static helpers used across the driver: null-tolerant string tests and comparisons, number and
 * boolean parsing that falls back to a default, literal splitting, escaping for JSON and XML, URL
 * path-segment encoding, copying values between DocumentKey objects, and file-name handling. Many
 * methods are aliases that delegate to a single implementation, so a behaviour change belongs in
 * that implementation. The class holds no state beyond the line-separator constant.
 */
package IxtaTia;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * String, number, file and path helpers shared by the driver.
 */
public class StringUtils {
	/**
	 * The platform's line separator, taken when the class loads.
	 */
	public static final String NEWLINE = System.lineSeparator();

	public static boolean isEmpty(String value) {
		// Only null and the zero-length string count as empty; "  " does not.
		return value == null || value.length() == 0;
	}

	public static boolean isNullOrEmpty(String value) {
		return isEmpty(value);
	}

	public static String defaultIfEmpty(String value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value;
	}

	public static String valueOrDefault(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	public static String toStr(String value, String defaultValue) {
		return defaultIfEmpty(value, defaultValue);
	}

	/**
	 * True for "true", "yes", "on" and "1" in any case; an empty value gives the default.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (isEmpty(value)) {
			return defaultValue;
		}
		// The value is trimmed only after the empty check, so "  " gives false rather than the
		// default. " YES " gives true, and "2" gives false.
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		return toBoolean(value, defaultValue);
	}

	public static int toInt(String value, int defaultValue) {
		try {
			// A null value throws on trim and the exception is caught, so null, "4.2" and an
			// out-of-range "3000000000" all return the default; " 42 " gives 42.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		return toInt(value, defaultValue);
	}

	public static long toLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static double toDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isNumeric(String value) {
		if (isEmpty(value)) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			// Character.isDigit accepts Unicode digits. "-1" and "1.5" give false, and there is no
			// length limit, so digits beyond the int range still give true.
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String valueOf(int value) {
		return Integer.toString(value);
	}

	public static String intToString(int value) {
		return valueOf(value);
	}

	public static String toStringValue(long value) {
		return Long.toString(value);
	}

	/**
	 * Two digits at least, for example 7 gives "07".
	 */
	public static String padTwo(int value) {
		// Negative values are not padded, so -3 stays "-3", and 123 stays "123".
		return value >= 0 && value < 10 ? "0" + value : Integer.toString(value);
	}

	public static boolean equalsValue(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equal(String a, String b) {
		return equalsValue(a, b);
	}

	public static boolean isEqual(String a, String b) {
		return equalsValue(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean equalsMaybeIgnoreCase(String a, String b, boolean ignoreCase) {
		return ignoreCase ? equalsIgnoreCase(a, b) : equalsValue(a, b);
	}

	/**
	 * Replaces every occurrence of the literal text find.
	 */
	public static String replace(String value, String find, String replacement) {
		// An empty find returns the value unchanged, and a null replacement removes each match.
		if (value == null || isEmpty(find)) {
			return value;
		}
		return value.replace(find, replacement == null ? "" : replacement);
	}

	/**
	 * Splits on the literal separator and keeps empty parts; null gives null and "" no parts.
	 */
	public static String[] split(String value, String separator) {
		return split(value, false, separator);
	}

	/**
	 * As split, with each part trimmed when trim is set.
	 */
	public static String[] split(String value, boolean trim, String separator) {
		if (value == null) {
			return null;
		}
		if (value.length() == 0) {
			return new String[0];
		}
		List<String> parts = new ArrayList<>();
		int start = 0;
		int pos;
		// The separator is searched literally, not as a regex. "a,,b," split on "," gives "a", "",
		// "b" and "" as parts.
		while ((pos = value.indexOf(separator, start)) >= 0) {
			parts.add(value.substring(start, pos));
			start = pos + separator.length();
		}
		parts.add(value.substring(start));
		String[] result = parts.toArray(new String[0]);
		return trim ? trimAll(result) : result;
	}

	public static String[] splitOn(String value, String separator) {
		return split(value, separator);
	}

	public static String[] splitOn(String value, boolean trim, String separator) {
		return split(value, trim, separator);
	}

	public static String[] splitByChar(String value, char separator) {
		return split(value, String.valueOf(separator));
	}

	public static String[] trimAll(String[] values) {
		for (int i = 0; i < values.length; i++) {
			// Trims in place and returns the same array.
			values[i] = values[i].trim();
		}
		return values;
	}

	public static String[] sort(String[] values) {
		// Sorts a copy, so the caller's array keeps its order.
		String[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted;
	}

	public static String[] normalizeNames(String[] names) {
		String[] normalized = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			normalized[i] = names[i].trim().toLowerCase();
		}
		return normalized;
	}

	/**
	 * Percent-encodes one URL path segment, leaving the index pattern characters '*' and ','.
	 */
	public static String encodePathSegment(String value) {
		// URLEncoder writes a space as '+', which becomes %20 for a path. The comma is restored
		// after encoding, so "my index,b" gives "my%20index,b".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("%2A", "*").replace("%2C", ",");
	}

	/**
	 * The value as JSON text: quoted and escaped when quote is set, "null" for null.
	 */
	public static String toJsonString(String value, boolean quote) {
		if (value == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(quote ? "\"" : "");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int)c));
					}
					else {
						out.append(c);
					}
			}
		}
		// With quote unset, the escaped text has no surrounding quotes, ready to be placed inside
		// a larger literal.
		return out.append(quote ? "\"" : "").toString();
	}

	public static String toJsonString(String value) {
		return toJsonString(value, true);
	}

	/**
	 * Escapes the characters XML reserves.
	 */
	public static String escape(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first, so the entities added by the later replacements are not escaped
		// again. "a<b" gives "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The name in brackets when quote is set, XML-escaped when escape is set.
	 */
	public static String formatIdentifier(String name, boolean quote, boolean escape) {
		String result = quote ? "[" + name + "]" : name;
		return escape ? escape(result) : result;
	}

	/**
	 * Copies every value of each name in from into to; a name to already holds is kept unless
	 * overwrite is set.
	 */
	public static void copyProperties(DocumentKey from, DocumentKey to, boolean overwrite) {
		ArrayList<String> done = new ArrayList<>();
		for (int i = 0; i < from.size(); i++) {
			String name = from.getName(i).toLowerCase();
			// A name is handled once, however many entries it has in from. Without overwrite, a
			// name that to already holds is skipped: if to has status 200 and from has status 500,
			// 200 stays unless overwrite is set.
			if (done.contains(name) || (!overwrite && to.countValues(name) > 0)) {
				continue;
			}
			done.add(name);
			// Clears the name in to before copying, so the values from replace those in to rather
			// than adding to them.
			to.reset(name);
			for (int j = 0; j < from.countValues(name); j++) {
				to.addValue(from.getName(i), from.getValue(name, j));
			}
		}
	}

	public static String encode(String value) {
		// Encodes the string's UTF-8 bytes as standard Base64.
		return Base64.getEncoder().encodeToString(getBytes(value));
	}

	public static byte[] getBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static String describe(Exception e) {
		return ExceptionUtils.describe(e);
	}

	public static String getMessage(IOException e) {
		return ExceptionUtils.describe(e);
	}

	public static String getStackTrace(Exception e) {
		return ErrorDetails.getStackTrace(e);
	}

	public static String getSystemProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	/**
	 * The extension of the file name with its dot, or "" when it has none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		// File.getName drops the folder first, so a dot in a folder name is ignored. "a/b.tar.gz"
		// gives ".gz", and ".bashrc" gives the whole name as its extension.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * The file name without its folder and extension.
	 */
	public static String getBaseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String combinePath(String folder, String name) {
		return new File(folder, name).getPath();
	}

	public static boolean fileExists(String path) {
		// False for a folder or for a path that does not exist.
		return new File(path).isFile();
	}

	public static void deleteFile(String path) {
		// File.delete reports failure only through its return value, which is ignored here, so a
		// missing file raises nothing.
		new File(path).delete();
	}
}
