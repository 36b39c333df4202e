package IxtaTia;

/**
 * The error of a script keyword; its code is the keyword's tag name.
 */
public class ElementException extends SchemaException {
    /**
     * The node is where the error is; the context that reports the error knows its line.
     */
    public ElementException(String tagName, String message, ScriptNode node) {
        super(tagName, message);
    }
}
