/*
 * Runs an interactive shell over a session channel: open optionally requests a pseudo-terminal,
 * starts the shell and, when a prompt is configured, pumps client events until incoming data shows
 * that prompt. waitForResponse then sends each command and waits for the next prompt through a
 * small state machine, either running to completion in one call or advancing one step per poll in
 * async mode. Incoming data flows from onData through the optional filter into processInput, which
 * fills a rolling buffer, sends the configured reply when trigger A or trigger B is seen, and
 * otherwise sets the prompt-received flag that open and waitForResponse poll.
 */
package IxtaTia;

import java.util.regex.Pattern;

class ShellChannel extends ChannelBase {
   private byte[] triggerA;
   private byte[] replyA;
   private byte[] triggerB;
   private byte[] replyB;
   private byte[] promptBytes;
   private String promptText;
   /**
    * Collects incoming bytes for trigger and prompt checks; it is only appended to while a prompt
    * is configured.
    */
   private ByteWindow buffer;
   private ByteFilter filter;

   public ShellChannel(String name) {
      super(name);
      this.triggerA = EMPTY;
      this.replyA = EMPTY;
      this.triggerB = EMPTY;
      this.replyB = EMPTY;
      this.promptBytes = EMPTY;
      this.promptText = "";
      this.buffer = new ByteWindow();
      this.filter = null;
   }

   public void setTriggerA(byte[] triggerA) {
      this.triggerA = triggerA;
   }

   public void setReplyA(byte[] replyA) {
      this.replyA = replyA;
   }

   public void setTriggerB(byte[] triggerB) {
      this.triggerB = triggerB;
   }

   public void setReplyB(byte[] replyB) {
      this.replyB = replyB;
   }

   public void setPromptBytes(byte[] promptBytes) {
      this.promptBytes = promptBytes;
   }

   public void setPromptText(String promptText) {
      this.promptText = promptText;
   }

   public byte[] getTriggerA() {
      return this.triggerA;
   }

   public byte[] getReplyA() {
      return this.replyA;
   }

   public byte[] getTriggerB() {
      return this.triggerB;
   }

   public byte[] getReplyB() {
      return this.replyB;
   }

   public byte[] getPromptBytes() {
      return this.promptBytes;
   }

   public String getPromptText() {
      return this.promptText;
   }

   public ByteWindow getBuffer() {
      return this.buffer;
   }

   public void setFilter(ByteFilter filter) {
      this.filter = filter;
   }

   public ByteFilter getFilter() {
      return this.filter;
   }

   /**
    * Restores the pseudo-terminal defaults (vt100, 80 by 24) and empties triggers, replies and
    * prompt; the buffer is cleared in place rather than replaced, so a buffer shared through
    * copyFrom is emptied too.
    */
   @Override
   public void reset() {
      this.setPtyRequested(true);
      this.setTerminalType("vt100");
      this.setTerminalWidth(80);
      this.setTerminalHeight(24);
      this.setPtyOption(false);
      this.setTerminalModes(EMPTY);
      this.triggerA = EMPTY;
      this.replyA = EMPTY;
      this.triggerB = EMPTY;
      this.replyB = EMPTY;
      this.promptBytes = EMPTY;
      this.promptText = "";
      this.buffer.clear();
      super.reset();
   }

   @Override
   public void open(SessionHandler handler) {
      super.open(handler);
      if (this.isPtyRequested()) {
         handler.requestPty(this, this.getTerminalType(), this.getTerminalWidth(), this.getTerminalHeight(), this.getPtyOption(), CharCodec.decode(this.getTerminalModes()));
      }

      // The shell is requested only after the optional pty request, so the terminal settings apply
      // before the shell starts.
      handler.sendChannelRequest(this, "shell", null);
      // wait for the initial prompt when one is configured
      if (this.promptBytes.length > 0 || this.promptText != null && this.promptText.length() > 0) {
         while(!this.isPromptReceived()) {
            this.client.doEvents();
         }
      }

      // Clearing the flag and the buffer after the initial prompt stops that prompt from
      // satisfying the first command's wait, and state 0 makes the next waitForResponse send a
      // command.
      this.setPromptReceived(false);
      this.getBuffer().clear();
      this.state = 0;
   }

   /**
    * Other must be a ShellChannel or the casts throw; the buffer and filter are copied as
    * references, so both channels then share one ByteWindow and one filter.
    */
   @Override
   public void copyFrom(ChannelState other) {
      this.triggerA = ((ShellChannel)other).triggerA;
      this.replyA = ((ShellChannel)other).replyA;
      this.triggerB = ((ShellChannel)other).triggerB;
      this.replyB = ((ShellChannel)other).replyB;
      this.promptBytes = ((ShellChannel)other).promptBytes;
      this.promptText = ((ShellChannel)other).promptText;
      this.buffer = ((ShellChannel)other).buffer;
      this.filter = ((ShellChannel)other).filter;
      super.copyFrom(other);
   }

   /**
    * Only async channels do work here, one state-machine step per call; for synchronous channels
    * poll does nothing.
    */
   @Override
   public void poll() {
      if (this.async) {
         this.waitForResponse();
      }

   }

   // state 0: send the command, state 2: wait for the prompt, state 3: finished
   public String waitForResponse() throws ErrorException {
      // In synchronous mode the loop repeats until the machine comes back to state 0; in async
      // mode it runs a single pass.
      do {
         try {
            switch(this.state) {
            case 0:
               this.error = null;
               // With an empty command nothing is sent and state stays 0, so a synchronous call
               // returns at once with the current request id.
               if (!CharCodec.isNullOrEmpty(this.getCommand())) {
                  if (this.async) {
                     this.requestId = this.client.nextRequestId();
                  }

                  byte[] command = CharCodec.encode(this.getCommand());
                  this.writeData(command, 0, command.length);
                  this.setPromptReceived(false);
                  this.state = 2;
               }
               break;
            case 1:
            default:
               break;
            case 2:
               // Synchronous mode pumps events until the prompt flag is set; async mode pumps once
               // and moves to state 3 only if the prompt has already arrived, otherwise leaving
               // state at 2 for the next poll.
               if (this.promptBytes.length > 0 || this.promptText != null && this.promptText.length() > 0) {
                  do {
                     this.client.doEvents();
                  } while(!this.async && !this.isPromptReceived());

                  if (this.isPromptReceived()) {
                     this.state = 3;
                  }
               } else {
                  // With no prompt configured there is nothing to wait for, so the command counts
                  // as finished right after it is written.
                  this.state = 3;
               }
            }
         } catch (Exception ex) {
            if (ex instanceof ErrorException) {
               this.error = (ErrorException)ex;
            } else {
               this.error = new ErrorException(ex);
            }

            // Any failure is reported through the client and ends the command, so the machine
            // never stays stuck in state 2 after an exception.
            this.client.fireError(this.requestId, this.error.getCode(), this.error.getMessage());
            this.state = 3;
         }

         if (this.state == 3) {
            if (this.async) {
               // Async completion reports code 0 and an empty message when no error was stored,
               // and clears the collected output once it has been handed over.
               int code = this.error != null ? this.error.getCode() : 0;
               String message = this.error != null ? this.error.getMessage() : "";
               this.client.fireCommandEnd(this.requestId, code, message, this.getOutput());
               this.setOutput("");
            }

            this.state = 0;
            break;
         }
      } while(!this.async && this.state != 0);

      // Synchronous callers get the stored error thrown here; async callers receive it only
      // through the fired events.
      if (!this.async && this.error != null) {
         throw this.error;
      } else {
         return this.requestId;
      }
   }

   @Override
   public void notifyData(byte[] data) {
      if (this.client != null) {
         this.client.fireStderr(this.requestId, this, data);
      }

   }

   @Override
   public void processInput(byte[] data) {
      super.processInput(data);
      // Trigger A is checked before trigger B, and the prompt only when neither trigger matched,
      // so a data chunk that answers a trigger leaves the prompt flag unchanged.
      if (this.promptBytes.length > 0 || this.promptText != null && this.promptText.length() > 0) {
         this.buffer.append(data);
         if (this.matches(this.buffer.getBytes(), this.triggerA)) {
            this.sendData(this.buildReply(this.replyA));
         } else if (this.matches(this.buffer.getBytes(), this.triggerB)) {
            this.sendData(this.buildReply(this.replyB));
         } else {
            // The prompt is recognised either by the exact byte suffix or by the case-insensitive
            // text pattern.
            this.setPromptReceived(this.matches(this.buffer.getBytes(), this.promptBytes) || this.matchesPattern(this.buffer.getBytes(), this.promptText));
         }

         this.buffer.shift(data);
      }

   }

   @Override
   public void onData(DataEvent event) {
      byte[] data = event.getData();
      if (this.filter != null) {
         data = this.filter.apply(data);
      }

      this.processInput(data);
   }

   @Override
   public void onExtendedData(DataEvent event) {
      int type = event.getDataType();
      if (type == 1) {
         byte[] data = event.getData();
         if (this.filter != null) {
            data = this.filter.apply(data);
         }

         this.notifyData(data);
      } else {
         this.client.fireError(this.requestId, 304, "Unexpected channel extended data type: " + type + ".");
      }

   }

   // appends the line ending unless the reply already ends with it
   private byte[] buildReply(byte[] reply) {
      String text = CharCodec.decode(reply);
      if (!text.endsWith(this.getLineEnding())) {
         text = text + this.getLineEnding();
      }

      return CharCodec.encode(text);
   }

   private boolean matches(byte[] data, byte[] pattern) {
      // An empty pattern never matches, so an unset trigger or prompt cannot fire.
      if (pattern.length <= 0) {
         return false;
      } else {
         boolean matched = ByteWindow.endsWith(data, pattern);
         if (!matched) {
            // retry with trailing spaces removed
            int length;
            // Counts back over trailing spaces: for 7 bytes ending in 2 spaces, length stops at 5
            // and a 5-byte copy is checked again.
            for(length = data.length; length > 0 && data[length - 1] == ' '; --length) {
            }

            // No retry when nothing was trimmed or when the data is all spaces.
            if (length > 0 && length < data.length) {
               byte[] trimmed = new byte[length];
               System.arraycopy(data, 0, trimmed, 0, length);
               matched = ByteWindow.endsWith(trimmed, pattern);
            }
         }

         return matched;
      }
   }

   private boolean matchesPattern(byte[] data, String pattern) {
      if (pattern != null && pattern.length() > 0) {
         // A new matcher is built on every call and given the buffer decoded to text.
         RegexMatcher matcher = new RegexMatcher(pattern, Pattern.CASE_INSENSITIVE);
         return matcher.matches(CharCodec.decode(data));
      } else {
         return false;
      }
   }
}
