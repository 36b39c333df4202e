package IxtaTia;

/**
 * An unchecked failure of a SQL statement that cannot be run.
 */
public class SqlRuntimeException extends RuntimeException {
	public SqlRuntimeException(String message) {
		super(message);
	}

	public SqlRuntimeException(Exception cause) {
		// Keeps the cause, and its message, which may be null.
		super(cause.getMessage(), cause);
	}
}
