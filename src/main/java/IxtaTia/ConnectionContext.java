package IxtaTia;

/**
 * What an operation asks of the connection it runs on, and the connection-wide registrations.
 */
public interface ConnectionContext {
	String getProperty(String name);

	/**
	 * Registers the token store factory every connection uses from now on.
	 */
	static void register(TokenStoreFactoryAdapter factory) {
		// A static field, so a later registration replaces an earlier one for every connection.
		TokenStoreFactoryAdapter.current = factory;
	}
}
