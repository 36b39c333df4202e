/*
 * Validates connection property names and registers a token store factory, and reports failures as
 * SQLExceptions.
 */
package IxtaTia;

import java.sql.ClientInfoStatus;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

public class ConnectionSupport {
	/**
	 * An unknown name becomes a SQLException whose failed-properties map ties the name to
	 * REASON_UNKNOWN_PROPERTY.
	 */
	public void checkPropertyName(final HashSet validProperties, final String name) throws SQLException {
		if (!validProperties.contains(name)) {
			final String msg = MessageFormatter.format(ConnectionMessages.bundle, "'{0}' is not a valid connection property.", new String[]{name});
			final Hashtable failedProperties = new Hashtable();
			failedProperties.put(name, ClientInfoStatus.REASON_UNKNOWN_PROPERTY);
			final ConnectionException e = new ConnectionException("Connection", msg, failedProperties, null);
			throw e.toSQLException();
		}
	}

	/**
	 * A non-null factory is wrapped in an adapter and registered on ConnectionContext, and
	 * registration errors are wrapped as SQLException. A null factory raises
	 * IllegalArgumentException instead.
	 */
	public static void setTokenStoreFactory(final Object factory) throws SQLException {
		if (factory != null) {
			try {
				ConnectionContext.register(new TokenStoreFactoryAdapter(factory));
			}
			catch (Exception e) {
				throw SqlExceptionFactory.wrap(e);
			}
			return;
		}
		throw new IllegalArgumentException("Cannot assign null token store factory on connection");
	}
}
