package IxtaTia;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An SSH session (JSch) with password authentication, and the client of its channels: doEvents
 * pumps their data, and the errors, stderr data and async command ends they fire go to the
 * listener, if one is set.
 */
public class SessionHandler {
   final List<SessionChannel> channels = new ArrayList<>();
   private Session session;
   private ProcessListener listener;
   /**
    * Counts up from 1, so the first id is "1".
    */
   private int lastRequestId;

   /** Host keys are not checked: the session takes the key the server shows. */
   public void connect(String host, int port, String user, String password) {
      try {
         this.session = new JSch().getSession(user, host, port);
         this.session.setPassword(password);
         this.session.setConfig("StrictHostKeyChecking", "no");
         this.session.connect();
      } catch (JSchException e) {
         throw new ErrorException(e);
      }
   }

   public void disconnect() {
      this.session.disconnect();
   }

   public boolean isConnected() {
      return this.session != null && this.session.isConnected();
   }

   public void setListener(ProcessListener listener) {
      this.listener = listener;
   }

   /** Asks for a pty when the channel's shell starts; width and height are pixels if the flag is set. */
   void requestPty(SessionChannel channel, String type, int width, int height, boolean pixels, String modes) {
      // Only stored here; the pty settings take effect when a shell channel is opened.
      channel.pty = shell -> {
         // JSch takes columns and rows apart from pixel sizes, and the unused pair is 0. Example:
         // 80 by 24 without pixels gives (80, 24, 0, 0).
         shell.setPtyType(type, pixels ? 0 : width, pixels ? 0 : height, pixels ? width : 0, pixels ? height : 0);
         shell.setTerminalMode(CharCodec.encode(modes));
      };
   }

   /** Starts the channel with a "shell" or "exec" request; data is the command of an exec. */
   void sendChannelRequest(SessionChannel channel, String type, String data) {
      try {
         Channel started = this.session.openChannel(type);
         // Only an exec uses data; a shell ignores it.
         if (started instanceof ChannelExec) {
            ((ChannelExec) started).setCommand(data);
         } else if (started instanceof ChannelShell) {
            ((ChannelShell) started).setPty(channel.pty != null);
            if (channel.pty != null) {
               channel.pty.accept((ChannelShell) started);
            }
         }

         // start connects the channel; until then pump skips it.
         channel.start(started);
      } catch (JSchException | IOException e) {
         throw new ErrorException(e);
      }
   }

   /** Pumps the data waiting on every channel; with none, waits a little or fails with 1001 when the connection is gone. */
   void doEvents() {
      boolean any = false;
      // Iterates a copy, so a channel that shuts down while handling its data does not break the
      // loop.
      for (SessionChannel channel : this.channels.toArray(new SessionChannel[0])) {
         any |= channel.pump();
      }

      if (!any) {
         // With no data and the session gone, this fails instead of waiting forever.
         if (!this.isConnected()) {
            throw new ErrorException(1001, "The server closed the connection.");
         }

         try {
            // The short sleep keeps an idle loop from spinning.
            Thread.sleep(10);
         } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new ErrorException(e);
         }
      }
   }

   String nextRequestId() {
      return String.valueOf(++this.lastRequestId);
   }

   void fireError(String requestId, int code, String message) {
      if (this.listener != null) {
         this.listener.error(code, message);
      }
   }

   void fireCommandEnd(String requestId, int code, String message, String output) {
      if (this.listener != null) {
         // The command's output reaches the listener as bytes.
         this.listener.output(CharCodec.encode(output));
      }
   }

   void fireStderr(String requestId, SessionChannel channel, byte[] data) {
      if (this.listener != null) {
         this.listener.errorOutput(data);
      }
   }
}
