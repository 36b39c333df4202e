package IxtaTia;

/**
 * What a StatementRunner does with the statements. Criteria: checks their WHERE clauses.
 */
public enum RunnerKind
{
	/**
	 * The only kind, so a runner has no other mode to choose.
	 */
	Criteria
}
