package IxtaTia;

/**
 * The clause an item handed to QueryCallback.unsupported belongs to, where the builder names it.
 */
public enum ClauseType
{
	/**
	 * The enum lists only the clauses the builder names.
	 */
	OrderBy,
	Offset
}
