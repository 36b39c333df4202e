package IxtaTia;

/**
 * Receives each row another operation writes out (see SchemaWriter.runOperation).
 */
public interface RowListener {
	/**
	 * Called once for each row, in the order the operation wrote them out.
	 */
	void onRow(DocumentKey row) throws SchemaException;
}
