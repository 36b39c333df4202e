/*
 * Wraps an EngineCore, setting it up at construction as disabled and not auto-starting, in mode 2
 * with empty data and name, and forwards the engine's messages to an optional MessageListener.
 * EngineExceptions from setup and from evaluate are rethrown unchecked as EngineRuntimeException.
 */
package IxtaTia;

public class ScriptEngineWrapper implements MessageSink {
    private EngineCore engine = null;
    private MessageListener listener = null;

    public ScriptEngineWrapper() {
        this(null);
    }

    public ScriptEngineWrapper(MessageListener listener) {
        this(listener, null);
    }

    public ScriptEngineWrapper(MessageListener listener, Object owner) {
        this.listener = listener;

        try {
            // The wrapper is the engine's message sink, and also its owner when none is given.
            this.engine = new EngineCore(this, owner == null ? this : owner);
            this.engine.configuring = true;
            this.engine.setAutoStart(false);
            this.engine.setMode(2);
            this.engine.setAltData(new byte[0]);
            this.engine.setData(new byte[0]);
            this.engine.setName("");
            this.engine.setExtraData(new byte[0]);
            this.engine.setEnabled(false);
        } catch (EngineException e) {
            // Only the EngineCore constructor throws, leaving no engine; the error is wrapped as in
            // evaluate.
            throw new EngineRuntimeException(e);
        }

        // Reached only when setup did not throw, so configuring is cleared only for a fully set-up
        // engine.
        this.engine.configuring = false;
    }

    public String evaluate(String script) {
        try {
            return this.engine.evaluate(script);
        } catch (EngineException e) {
            throw new EngineRuntimeException(e);
        }
    }

    @Override
    public void onMessage(int code, String message) {
        // Messages are dropped when no listener was given.
        if (this.listener != null) {
            this.listener.handleMessage(code, message);
        }

    }
}
