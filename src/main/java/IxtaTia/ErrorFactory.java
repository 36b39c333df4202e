package IxtaTia;

import java.text.MessageFormat;

/**
 * Creates the errors that functions and iterators throw.
 */
class ErrorFactory {
	public static SchemaException create(String code, String message) {
		return new SchemaException(code, message);
	}

	public static SchemaException create(String code, String message, Object[] args) {
		// With no arguments the message is used as is, so quotes and braces in it are not read as
		// MessageFormat syntax.
		return new SchemaException(code, args.length == 0 ? message : MessageFormat.format(message, args));
	}

	/**
	 * The driver ships its messages in English only, so the text is returned as given.
	 */
	public static String localize(String message) {
		return message;
	}
}
