package IxtaTia;

/**
 * A session channel that runs one command at a time for its client. The state is 0 while ready to
 * send a command, 2 while waiting for its response and 3 once it ended; the data received in state
 * 2 is the command's output.
 */
abstract class ChannelBase extends SessionChannel {
   protected int state;
   protected boolean async;
   protected String requestId;
   protected ErrorException error;
   private boolean promptReceived;
   private String output = "";

   ChannelBase(String name) {
      super(name);
   }

   public boolean isPromptReceived() {
      return this.promptReceived;
   }

   public void setPromptReceived(boolean promptReceived) {
      this.promptReceived = promptReceived;
   }

   public String getOutput() {
      return this.output;
   }

   public void setOutput(String output) {
      this.output = output;
   }

   /** Clears the command and what it left behind; the pty settings stay as they are. */
   public void reset() {
      this.setCommand("");
      this.output = "";
      this.promptReceived = false;
      // Only the command and its results are cleared; async and the pty settings stay as they are.
      this.state = 0;
      this.error = null;
      this.requestId = null;
   }

   public void processInput(byte[] data) {
      // Data received outside state 2 is not kept. Each byte becomes one char, so output keeps
      // binary data as it came.
      if (this.state == 2) {
         this.output = this.output + CharCodec.decode(data);
      }
   }

   /** Moves a command sent in async mode on by one step. */
   public abstract void poll();

   /** Takes the channel's stderr data. */
   public abstract void notifyData(byte[] data);
}
