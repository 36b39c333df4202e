package IxtaTia;

/**
 * A keyword of a script, built from its node and run against the script's context.
 */
public interface ScriptElement {
    /**
     * Runs against the shared context; items set here are seen by the elements that follow.
     */
    void execute(ScriptContext context) throws SchemaException;
}
