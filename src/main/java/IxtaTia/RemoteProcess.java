package IxtaTia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A command run on an "exec" channel of an SSH session, the context it is given. Its output and
 * stderr go to onOutput and onErrorOutput, and split into UTF-8 lines to onOutputLine and
 * onErrorLine. The process has exited once the server reports its exit status (or, when the exit
 * is not tracked, once the channel closes); updateExitStatus pumps the session to find out.
 */
public abstract class RemoteProcess {
    protected final Object lock = new Object();
    protected SessionChannel channel;
    protected boolean exited;
    /** Close the channel as soon as the process exits. */
    protected boolean autoClose = true;
    /** Keep the process's input open; otherwise it gets end of input when it starts. */
    protected boolean interactive = true;
    private final SessionHandler session;
    private Object owner;
    private boolean trackExit;
    private boolean captureOutput;
    private final ByteArrayOutputStream[] lines = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};

    protected RemoteProcess(Object owner, Object context) {
        this.owner = owner;
        // The context must be a SessionHandler, or this throws ClassCastException.
        this.session = (SessionHandler) context;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public void setTrackExit(boolean trackExit) {
        this.trackExit = trackExit;
    }

    /** Without capture the output and stderr are dropped. */
    public void setCaptureOutput(boolean captureOutput) {
        this.captureOutput = captureOutput;
    }

    public void start(String command) {
        // Channel data is stream 0 (output) and extended data is stream 1 (stderr).
        SessionChannel started = new SessionChannel("exec") {
            @Override
            public void onData(DataEvent event) {
                RemoteProcess.this.receive(0, event.getData());
            }

            @Override
            public void onExtendedData(DataEvent event) {
                RemoteProcess.this.receive(1, event.getData());
            }
        };
        started.open(this.session);
        this.session.sendChannelRequest(started, "exec", command);
        // The channel is kept only after the exec request is sent; a failure before that leaves
        // the previous channel field as it was.
        this.channel = started;
        // Clears the exited state of an earlier run so that updateExitStatus tracks this command.
        this.exited = false;
        if (!this.interactive) {
            // The process sees end of input right after the command starts.
            started.sendEof();
        }
    }

    /** Reads a property by name, such as CommandHasExited. */
    public String getProperty(String name) throws EngineException {
        // Wrapping the name makes the lookup ignore case.
        return this.getProperty(new PropertyKey(name));
    }

    /** Null for a property the process does not have. */
    protected String getProperty(PropertyKey key) throws EngineException {
        // Subclasses override this to answer the properties they have.
        return null;
    }

    public void reset() {
        // Leaves interactive, trackExit and captureOutput as they were set.
        this.release();
        this.exited = false;
        this.autoClose = true;
    }

    protected boolean isConnected() {
        return this.session.isConnected();
    }

    /**
     * Expects a started channel that has not been released: the channel is read without a null
     * check.
     */
    protected void updateExitStatus() {
        // Read before pumping: what arrived ahead of the exit status is then all in the pump.
        boolean ended = this.trackExit ? this.channel.getExitStatus() != -1 : this.channel.isClosed();
        try {
            this.session.doEvents();
        } catch (ErrorException e) {
            return; // a dropped connection is seen through isConnected
        }

        if (ended) {
            // Output that ends without a final '\n' is still delivered as a last line before
            // exited is set.
            for (int stream = 0; stream < 2; ++stream) {
                if (this.lines[stream].size() > 0) {
                    this.line(stream);
                }
            }

            this.exited = true;
            if (this.autoClose) {
                // Releasing here means the channel is null after exit, unless autoClose was turned
                // off.
                this.release();
            }
        }
    }

    protected void release() {
        if (this.channel != null) {
            try {
                this.channel.shutdown();
            } catch (EngineException e) {
                this.onError(e.getCode(), e.getMessage());
            } finally {
                // The channel is cleared even when shutdown fails, so a second release does
                // nothing.
                this.channel = null;
            }
        }
    }

    private void receive(int stream, byte[] data) {
        // Without capture, neither the raw data nor the lines are delivered, and the line buffers
        // stay empty.
        if (!this.captureOutput) {
            return;
        }

        if (stream == 0) {
            this.onOutput(data);
        } else {
            this.onErrorOutput(data);
        }

        // Lines are cut on bytes and decoded only when complete. A UTF-8 character split across
        // two chunks therefore decodes whole.
        for (byte b : data) {
            if (b == '\n') {
                this.line(stream);
            } else {
                this.lines[stream].write(b);
            }
        }
    }

    private void line(int stream) {
        String text = this.lines[stream].toString(StandardCharsets.UTF_8);
        this.lines[stream].reset();
        // Removes one trailing '\r', so CRLF output gives the same lines as LF.
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }

        if (stream == 0) {
            // Streams 0 and 1 report as line codes 1 and 2.
            this.onOutputLine(1, text);
        } else {
            this.onErrorLine(2, text);
        }
    }

    public abstract void onOutputLine(int code, String message);

    public abstract void onErrorLine(int code, String message);

    public abstract void onError(int code, String message);

    public abstract void onOutput(byte[] data);

    public abstract void onErrorOutput(byte[] data);
}
