package IxtaTia;

/**
 * What the caller knows of the schema a query runs against, handed through the query builder. The
 * builder reads nothing from it; the statement passes its function context, a write passes null.
 */
public interface SchemaInfo
{
}
