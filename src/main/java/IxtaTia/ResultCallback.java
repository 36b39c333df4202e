package IxtaTia;

/**
 * A write operation that receives each row of the server's answer.
 */
public interface ResultCallback {
	/**
	 * RequestExecutor passes a copy, not the writer's own row.
	 */
	void onRow(DocumentKey row) throws SchemaException;
}
