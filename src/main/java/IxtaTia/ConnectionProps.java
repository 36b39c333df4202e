package IxtaTia;

/**
 * Reads the connection's tables and columns for the operations and for DatabaseMetaData.
 */
class ConnectionProps {
	/**
	 * The connection properties the request of an operation goes with.
	 */
	public static DocumentKey fromWriter(SchemaWriter writer) {
		return writer.getConnection();
	}
}
