package IxtaTia;

/**
 * Reads a connection string of name=value pairs separated by ';'. A value may be quoted with '"'
 * or "'" to hold ';'. UseFIPSCompliantAPI=true switches the driver to FIPS mode.
 */
public class PropertyParser {
	public DocumentKey parse(String text) {
		DocumentKey props = new DocumentKey();
		int i = 0;
		while (i < text.length()) {
			int eq = text.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			// Every ';' is dropped from the name, so leading or doubled separators such as ";;a=b"
			// still give the name "a".
			String name = text.substring(i, eq).replace(";", "").trim();
			int end = eq + 1;
			while (end < text.length() && text.charAt(end) == ' ') {
				end++;
			}
			String value;
			if (end < text.length() && (text.charAt(end) == '"' || text.charAt(end) == '\'')) {
				int close = text.indexOf(text.charAt(end), end + 1);
				// An unclosed quote takes the rest of the text as the value.
				close = close < 0 ? text.length() : close;
				value = text.substring(end + 1, close);
				// Text between the closing quote and the next ';' is skipped.
				end = text.indexOf(';', close);
			}
			else {
				int semi = text.indexOf(';', end);
				value = text.substring(end, semi < 0 ? text.length() : semi).trim();
				end = semi;
			}
			// A pair with an empty name, such as "=x", is read and then dropped.
			if (!name.isEmpty()) {
				props.setValue(name, value);
			}
			// With no ';' left, end is -1 and the loop stops.
			i = end < 0 ? text.length() : end + 1;
		}
		// This only ever sets the flag; parsing a later string without the option does not clear
		// it.
		if (StringUtils.toBoolean(props.getValue("UseFIPSCompliantAPI"), false)) {
			DriverInfo.fipsEnabled = true;
		}
		return props;
	}
}
