package IxtaTia;

/**
 * The row a ScalarFunction is evaluated on, given by the caller that evaluates it. The functions
 * here read only their arguments.
 */
public interface EvaluationContext
{
}
