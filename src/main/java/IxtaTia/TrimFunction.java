/*
 * Evaluates SQL TRIM: the first argument picks the side, an optional middle argument names the
 * characters to remove, and the last argument is the string. Characters are removed repeatedly
 * while the one at the current end is in the set.
 */
package IxtaTia;

import java.sql.Types;

public class TrimFunction extends ScalarFunction {
	/**
	 * Mode codes assigned in the static block and compared in evaluate.
	 */
	private static int LEADING_MODE;
	private static int TRAILING_MODE;
	private static int BOTH_MODE;

	public TrimFunction() {
		super("TRIM", Types.VARCHAR, 1, 3);
	}

	static {
		TrimFunction.LEADING_MODE = 0;
		TrimFunction.TRAILING_MODE = 1;
		TrimFunction.BOTH_MODE = 2;
	}

	@Override
	public Object evaluate(final EvaluationContext context, final Object[] args) throws Exception {
		this.checkArgs(args);
		String s = null;
		String trim_chars = " ";
		int mode = TrimFunction.BOTH_MODE;
		final String trim_type_str = ValueConverter.asString(args[0], null);
		// Only LEADING, TRAILING and BOTH, in any letter case, are accepted as the first argument;
		// any other value raises an error.
		if (StringUtils.equalsIgnoreCase("LEADING", trim_type_str)) {
			mode = TrimFunction.LEADING_MODE;
		}
		else if (StringUtils.equalsIgnoreCase("TRAILING", trim_type_str)) {
			mode = TrimFunction.TRAILING_MODE;
		}
		else {
			if (!StringUtils.equalsIgnoreCase("BOTH", trim_type_str)) {
				throw ErrorFactory.create("Function", ErrorFactory.localize("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'."), new Object[0]);
			}
			mode = TrimFunction.BOTH_MODE;
		}
		// Two arguments give the string with spaces to trim; three give the characters and then
		// the string. With one argument the string stays null.
		if (args.length == 2) {
			s = ValueConverter.asString(args[1], null);
		}
		else if (args.length == 3) {
			trim_chars = ValueConverter.asString(args[1], null);
			s = ValueConverter.asString(args[2], null);
		}
		// A null or empty string yields an empty string, and a null character list means a single
		// space.
		if (StringUtils.isEmpty(s)) {
			return "";
		}
		if (mode == TrimFunction.LEADING_MODE) {
			return (trim_chars == null) ? trimLeading(" ", s) : trimLeading(trim_chars, s);
		}
		if (mode == TrimFunction.TRAILING_MODE) {
			return (trim_chars == null) ? trimTrailing(" ", s) : trimTrailing(trim_chars, s);
		}
		return (trim_chars == null) ? trimBoth(" ", s) : trimBoth(trim_chars, s);
	}

	/**
	 * The front scan stops at the first character not in the set, and the back scan never passes
	 * that point, so a string made only of set characters becomes empty. For example, set xy on
	 * xyaxy gives a. The input is returned unchanged when nothing was removed.
	 */
	private static String trimBoth(final String trim_argu, final String trim_str) {
		final char[] trim_chars = trim_argu.toCharArray();
		int begin_idx = 0;
		int end_idx = trim_str.length();
		boolean flg = true;
		while (begin_idx < end_idx && flg) {
			flg = false;
			for (int k = 0; k < trim_chars.length; ++k) {
				if (trim_str.charAt(begin_idx) == trim_chars[k]) {
					flg = true;
					++begin_idx;
					break;
				}
			}
		}
		flg = true;
		while (end_idx > begin_idx && flg) {
			flg = false;
			for (int k = 0; k < trim_chars.length; ++k) {
				if (trim_str.charAt(end_idx - 1) == trim_chars[k]) {
					flg = true;
					--end_idx;
					break;
				}
			}
			if (!flg) {
				break;
			}
		}
		if (begin_idx > 0 || end_idx < trim_str.length()) {
			return trim_str.substring(begin_idx, end_idx);
		}
		return trim_str;
	}

	/**
	 * Advances past leading characters found in the set, and returns the original when none
	 * matched.
	 */
	private static String trimLeading(final String trim_argu, final String trim_str) {
		final char[] trim_chars = trim_argu.toCharArray();
		int begin_idx = 0;
		final int end_idx = trim_str.length();
		boolean flg = true;
		while (begin_idx < end_idx && flg) {
			flg = false;
			for (int k = 0; k < trim_chars.length; ++k) {
				if (trim_str.charAt(begin_idx) == trim_chars[k]) {
					flg = true;
					++begin_idx;
					break;
				}
			}
		}
		if (begin_idx > 0) {
			return trim_str.substring(begin_idx, end_idx);
		}
		return trim_str;
	}

	/**
	 * Steps back over trailing characters found in the set; for example, set . on ab.. gives ab.
	 */
	private static String trimTrailing(final String trim_argu, final String trim_str) {
		final char[] trim_chars = trim_argu.toCharArray();
		int begin_idx = 0;
		int end_idx = trim_str.length();
		boolean flg = true;
		while (end_idx > begin_idx && flg) {
			flg = false;
			for (int k = 0; k < trim_chars.length; ++k) {
				if (trim_str.charAt(end_idx - 1) == trim_chars[k]) {
					flg = true;
					--end_idx;
					break;
				}
			}
		}
		if (end_idx < trim_str.length()) {
			return trim_str.substring(begin_idx, end_idx);
		}
		return trim_str;
	}
}
