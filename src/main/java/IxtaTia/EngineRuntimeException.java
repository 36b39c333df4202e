package IxtaTia;

/**
 * An engine error carried unchecked; the EngineException is its cause.
 */
public class EngineRuntimeException extends RuntimeException {
    public EngineRuntimeException(EngineException cause) {
        // Keeps the engine message, so callers can read it without unwrapping the cause.
        super(cause.getMessage(), cause);
    }
}
