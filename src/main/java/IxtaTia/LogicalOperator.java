package IxtaTia;

/**
 * The operator joining the two sides of a LogicalPredicate.
 */
public enum LogicalOperator
{
	And,
	Or
}
