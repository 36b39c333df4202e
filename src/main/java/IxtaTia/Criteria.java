package IxtaTia;

/**
 * A condition of a WHERE clause: a comparison, a NOT or an AND/OR of two conditions.
 */
public abstract class Criteria extends Expression
{
}
