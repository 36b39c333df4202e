package IxtaTia;

/**
 * Receives what a remote process (or a session's channels) reports: its output and stderr data as
 * they arrive, the same split into lines (code 1 for output, 2 for stderr), and errors by code.
 */
public interface ProcessListener {
    /**
     * Lines have their line break removed; code 1 marks output and code 2 marks stderr.
     */
    void outputLine(int code, String line);

    void errorLine(int code, String line);

    void error(int code, String message);

    /**
     * Chunks come as they arrive, so one may end part way through a line.
     */
    void output(byte[] data);

    void errorOutput(byte[] data);
}
