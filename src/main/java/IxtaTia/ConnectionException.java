/*
 * Carries the error code and the failing properties of a refused connection, and turns them into
 * an SQLClientInfoException through toSQLException.
 */
package IxtaTia;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * A refused connection, with the properties that caused it.
 */
class ConnectionException extends Exception {
	private final String code;
	private final Hashtable failedProperties;

	public ConnectionException(String code, String message, Hashtable failedProperties, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.failedProperties = failedProperties;
	}

	public SQLException toSQLException() {
		// The message, the code (as the SQLState) and the cause are carried over, and the
		// Hashtable is cast to a map of property names to ClientInfoStatus.
		return new SQLClientInfoException(getMessage(), code, (Map<String, ClientInfoStatus>)failedProperties, getCause());
	}
}
