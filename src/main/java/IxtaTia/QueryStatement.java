package IxtaTia;

/**
 * The statement an operation runs for: whether its SQL goes to the server's SQL API as it is.
 */
public interface QueryStatement {
	/**
	 * True when the SQL is sent as it is rather than built.
	 */
	boolean isPassthrough();
}
