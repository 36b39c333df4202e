package IxtaTia;

/**
 * The result of a write run with QueryPassthrough: the statement was not parsed, and its SQL is
 * for the server as it is.
 */
public class PassthroughResult {
}
