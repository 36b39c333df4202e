package IxtaTia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Collects what ElasticsearchQueryBuilder cannot send to the server (predicates, functions, ORDER
 * BY entries, the LIMIT and OFFSET expressions, a GROUP BY list), in the order it hands them over,
 * so that the statement can evaluate them on the rows.
 */
public class QueryCallback
{
	/**
	 * One item handed over, with the clause it belongs to when the builder names it.
	 */
	public record Unsupported(Object item, ClauseType clause)
	{
	}

	/**
	 * A public field that callers may change directly.
	 */
	public EvaluationMode evaluationMode = EvaluationMode.Full;

	private final Hashtable<String, String> options = new Hashtable<String, String>();
	private final List<Unsupported> items = new ArrayList<Unsupported>();

	/**
	 * Returns the options the builder reads, such as ClientSideEvaluation.
	 */
	public Hashtable<String, String> getOptions()
	{
		// Returns the table itself, so entries put through it are the ones the builder reads.
		return options;
	}

	/**
	 * The clause is left null.
	 */
	public void unsupported(Object item)
	{
		unsupported(item, null);
	}

	/**
	 * Records an item; a <b>null</b> item (such as an absent OFFSET) is not recorded.
	 */
	public void unsupported(Object item, ClauseType clause)
	{
		// The clause may be null; only the item is checked.
		if (item != null)
			items.add(new Unsupported(item, clause));
	}

	/**
	 * Returns the recorded items in the order they were handed over.
	 */
	public List<Unsupported> getUnsupported()
	{
		// Returns the live list, not a copy; later calls to unsupported show up in it.
		return items;
	}
}
