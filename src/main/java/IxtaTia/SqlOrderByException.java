package IxtaTia;

/**
 * An ORDER BY entry the builder cannot send to the server; with a callback it is evaluated on the
 * rows instead.
 */
public class SqlOrderByException extends SchemaException
{
	public SqlOrderByException(String code, String message)
	{
		// Code and message go to SchemaException unchanged.
		super(code, message);
	}
}
