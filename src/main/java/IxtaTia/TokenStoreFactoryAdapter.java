package IxtaTia;

/**
 * Holds the factory a host hands the driver for storing tokens.
 */
public class TokenStoreFactoryAdapter {
	static TokenStoreFactoryAdapter current;
	private final Object factory;

	public TokenStoreFactoryAdapter(Object factory) {
		this.factory = factory;
	}

	public Object getFactory() {
		return factory;
	}

	public static TokenStoreFactoryAdapter getCurrent() {
		return current;
	}
}
