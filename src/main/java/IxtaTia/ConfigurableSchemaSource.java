package IxtaTia;

/**
 * An operation the driver runs for a statement.
 */
public interface ConfigurableSchemaSource {
	/**
	 * The operation's name for messages; "" when it has none of its own.
	 */
	String getName();
}
