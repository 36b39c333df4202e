package IxtaTia;

/**
 * The settings a channel keeps from one use to the next: its name, command and the pty it asks for
 * (by default vt100, 80x24 characters).
 */
abstract class ChannelState {
   /**
    * EMPTY is one shared array, so it must never be written into.
    */
   static final byte[] EMPTY = new byte[0];
   private final String name;
   private String command = "";
   /**
    * A pty is requested unless turned off.
    */
   private boolean ptyRequested = true;
   private String terminalType = "vt100";
   private int terminalWidth = 80;
   private int terminalHeight = 24;
   private boolean ptyOption;
   private byte[] terminalModes = EMPTY;

   ChannelState(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public String getCommand() {
      return this.command;
   }

   /** The text written as is, so a shell command ends with its own line ending. */
   public void setCommand(String command) {
      // Nothing is appended, so a command without its own line ending is sent without one.
      this.command = command;
   }

   /** The line ending added to a trigger's reply. */
   public String getLineEnding() {
      // This is always "\r\n", whatever the pty settings.
      return "\r\n";
   }

   public boolean isPtyRequested() {
      return this.ptyRequested;
   }

   public void setPtyRequested(boolean ptyRequested) {
      this.ptyRequested = ptyRequested;
   }

   public String getTerminalType() {
      return this.terminalType;
   }

   public void setTerminalType(String terminalType) {
      this.terminalType = terminalType;
   }

   public int getTerminalWidth() {
      return this.terminalWidth;
   }

   public void setTerminalWidth(int terminalWidth) {
      this.terminalWidth = terminalWidth;
   }

   public int getTerminalHeight() {
      return this.terminalHeight;
   }

   public void setTerminalHeight(int terminalHeight) {
      this.terminalHeight = terminalHeight;
   }

   /** True when the terminal width and height are pixels rather than characters. */
   public boolean getPtyOption() {
      return this.ptyOption;
   }

   public void setPtyOption(boolean ptyOption) {
      this.ptyOption = ptyOption;
   }

   /** The encoded terminal modes of the pty request (RFC 4254, section 8). */
   public byte[] getTerminalModes() {
      return this.terminalModes;
   }

   public void setTerminalModes(byte[] terminalModes) {
      this.terminalModes = terminalModes;
   }

   /**
    * The name is not copied, since it belongs to this channel. The terminal modes array is shared,
    * not duplicated.
    */
   public void copyFrom(ChannelState other) {
      this.command = other.command;
      this.ptyRequested = other.ptyRequested;
      this.terminalType = other.terminalType;
      this.terminalWidth = other.terminalWidth;
      this.terminalHeight = other.terminalHeight;
      this.ptyOption = other.ptyOption;
      this.terminalModes = other.terminalModes;
   }
}
