package IxtaTia;

/**
 * How far the server's answer to a query can be trusted. Full: the rows match the query except for
 * the items handed to QueryCallback.unsupported. Partial: the server filter only narrows the rows
 * (a flattened array field took part), so the whole WHERE clause and GROUP BY are evaluated again
 * on the rows.
 */
public enum EvaluationMode
{
	Full,
	/**
	 * Partial rows may include extras, so every filter must run again.
	 */
	Partial
}
