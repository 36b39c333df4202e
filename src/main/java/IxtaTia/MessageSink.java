package IxtaTia;

/**
 * Receives the messages an engine reports while it runs.
 */
public interface MessageSink {
    /**
     * Gets the message code together with its text.
     */
    void onMessage(int code, String message);
}
