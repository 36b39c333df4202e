package IxtaTia;

import java.text.MessageFormat;

class MessageFormatter {
	/**
	 * The message from the bundle with {0}, {1}, ... replaced by the arguments; quotes in the
	 * message stay as written.
	 */
	public static String format(MessageBundle bundle, String message, String[] args) {
		// Doubling every quote makes MessageFormat print quotes literally instead of reading them
		// as escapes.
		return MessageFormat.format(bundle.getMessage(message).replace("'", "''"), (Object[])args);
	}
}
