/*
 * Runs a command as a remote process with exit tracking and output capture on, and passes each
 * output line, error line, raw output chunk and error to the owner when the owner implements
 * ProcessListener. The listener is taken from the owner at construction and again in setOwner, and
 * every callback drops its event when there is none. Reading the "CommandHasExited" property
 * reports the exited flag as text, while reading "CloseStdIn" blocks until the process exits,
 * shuts the channel and then releases the process.
 */
package IxtaTia;

public class CommandProcess extends RemoteProcess {
    /**
     * Stays null when the owner is not a ProcessListener, which is why every on* callback checks
     * it before forwarding.
     */
    private ProcessListener outputListener = null;

    public CommandProcess(Object owner, Object context) {
        super(owner, context);
        if (owner instanceof ProcessListener) {
            this.outputListener = (ProcessListener) owner;
        }

        this.setTrackExit(true);
        this.setCaptureOutput(true);
        // Set after the super constructor, so these values override whatever RemoteProcess left in
        // autoClose and interactive.
        this.autoClose = false;
        this.interactive = false;
    }

    @Override
    public void reset() {
        super.reset();
        // Re-applied after super.reset so autoClose is still off once the process has been reset.
        this.autoClose = false;
    }

    @Override
    public void setOwner(Object owner) {
        // Cleared first, so switching to an owner that is not a ProcessListener drops the old
        // listener instead of keeping it.
        this.outputListener = null;
        if (owner instanceof ProcessListener) {
            this.outputListener = (ProcessListener) owner;
        }

        super.setOwner(owner);
    }

    @Override
    protected String getProperty(PropertyKey key) throws EngineException {
        if (key.matches("CommandHasExited")) {
            // String concatenation turns the boolean into "true" or "false".
            return "" + this.exited;
        } else if (key.matches("CloseStdIn")) {
            // release runs in the finally block, so it still happens when waitForExit throws on a
            // disconnect; on success the property value is the empty string.
            try {
                this.waitForExit();
            } finally {
                this.release();
            }

            return "";
        } else {
            return super.getProperty(key);
        }
    }

    private void waitForExit() throws EngineException {
        // Under the lock, keeps calling updateExitStatus until exited is set, failing with code
        // 1001 as soon as the connection is found closed before exit.
        synchronized (this.lock) {
            while (!this.exited) {
                this.updateExitStatus();
                if (this.exited) {
                    break;
                }

                if (!this.isConnected()) {
                    // The channel is dropped before throwing, so the shutdown step below is never
                    // reached for a lost connection.
                    this.channel = null;
                    throw new EngineException(1001, "Command execution failed: server disconnected before the process exited.");
                }
            }

            // A failing shutdown is reported through onError instead of thrown, and the channel is
            // nulled in every case, so a second call finds no channel to shut.
            try {
                if (this.channel != null) {
                    this.channel.shutdown();
                }
            } catch (EngineException e) {
                this.onError(e.getCode(), e.getMessage());
            } finally {
                this.channel = null;
            }

        }
    }

    @Override
    public void onOutputLine(int code, String message) {
        if (this.outputListener != null) {
            this.outputListener.outputLine(code, message);
        }

    }

    @Override
    public void onErrorLine(int code, String message) {
        if (this.outputListener != null) {
            this.outputListener.errorLine(code, message);
        }

    }

    @Override
    public void onError(int code, String message) {
        if (this.outputListener != null) {
            this.outputListener.error(code, message);
        }

    }

    @Override
    public void onOutput(byte[] data) {
        if (this.outputListener != null) {
            this.outputListener.output(data);
        }

    }

    @Override
    public void onErrorOutput(byte[] data) {
        if (this.outputListener != null) {
            this.outputListener.errorOutput(data);
        }

    }
}
