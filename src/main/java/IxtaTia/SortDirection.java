package IxtaTia;

/**
 * The direction of an ORDER BY entry.
 */
public enum SortDirection
{
	Asc,
	/**
	 * Used for any ORDER BY entry that is not ascending.
	 */
	Desc
}
