package IxtaTia;

/**
 * A select that receives each row the executor reads and decides whether it goes out.
 */
public interface RowSource {
	/**
	 * Sees every row read, before any choice; dropping a row is up to the select.
	 */
	void fetchNext(DocumentKey row) throws SchemaException;
}
