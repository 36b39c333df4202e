package IxtaTia;

/**
 * A caller's receiver of the script engine's messages.
 */
public interface MessageListener {
    /**
     * Gets the message code together with its text.
     */
    void handleMessage(int code, String message);
}
