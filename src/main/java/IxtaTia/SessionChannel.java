package IxtaTia;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * One SSH session channel, carried by JSch. Opening it joins the session's event loop; the channel
 * request that follows starts it, and from then on doEvents hands what arrives to onData and
 * onExtendedData.
 */
abstract class SessionChannel extends ChannelState {
   protected SessionHandler client;
   Consumer<ChannelShell> pty;
   private Channel channel;
   private InputStream in;
   private InputStream ext;
   private OutputStream out;

   SessionChannel(String name) {
      super(name);
   }

   public void open(SessionHandler handler) {
      this.client = handler;
      // Clears any pty request left from an earlier open, so requestPty must come after open.
      this.pty = null;
      // doEvents now pumps this channel, but pump skips it until start sets the channel.
      handler.channels.add(this);
   }

   void start(Channel channel) throws JSchException, IOException {
      // The streams are taken before connect, so data arriving right after the connect is not
      // lost.
      this.in = channel.getInputStream();
      this.ext = channel.getExtInputStream();
      this.out = channel.getOutputStream();
      channel.connect();
      // Set last, so pump only reads a channel whose streams are ready and connected.
      this.channel = channel;
   }

   /** Hands the data waiting on the channel to onData and onExtendedData; false when none was. */
   boolean pump() {
      // The channel is not started yet or is already shut down.
      if (this.channel == null) {
         return false;
      }

      byte[] data = read(this.in);
      byte[] extended = read(this.ext);
      if (data != null) {
         // The second argument is 0 for normal data and 1 for extended data.
         this.onData(new DataEvent(data, 0));
      }

      if (extended != null) {
         this.onExtendedData(new DataEvent(extended, 1));
      }

      return data != null || extended != null;
   }

   private static byte[] read(InputStream stream) {
      try {
         int length = stream.available();
         // Reading only what is available keeps the shared event loop from blocking on one
         // channel.
         if (length <= 0) {
            return null;
         }

         byte[] data = new byte[length];
         // read may return fewer bytes than were available; the copy trims the array to what was
         // read.
         return Arrays.copyOf(data, stream.read(data, 0, length));
      } catch (IOException e) {
         throw new ErrorException(e);
      }
   }

   public void writeData(byte[] data, int offset, int length) {
      try {
         this.out.write(data, offset, length);
         // Flushed on each write so the remote side gets the data at once.
         this.out.flush();
      } catch (IOException e) {
         throw new ErrorException(e);
      }
   }

   public void sendData(byte[] data) {
      this.writeData(data, 0, data.length);
   }

   /** Tells the remote side that no more input comes. */
   void sendEof() {
      try {
         // Closing the output stream signals the end of input, and no further writeData can
         // succeed.
         this.out.close();
      } catch (IOException e) {
         throw new ErrorException(e);
      }
   }

   boolean isClosed() {
      // Needs a started channel; after shutdown the field is null.
      return this.channel.isClosed();
   }

   /** The exit status the server reported, or -1 while it has reported none. */
   int getExitStatus() {
      return this.channel.getExitStatus();
   }

   /** Closes the channel and leaves the event loop; fails with 1001 when the session is gone. */
   public void shutdown() throws EngineException {
      // Leaves the loop first, so doEvents stops pumping it even when the throw below follows.
      this.client.channels.remove(this);
      if (this.channel != null) {
         this.channel.disconnect();
         this.channel = null;
      }

      // Checked after disconnecting, so the channel is released even when this throws.
      if (!this.client.isConnected()) {
         throw new EngineException(1001, "The channel could not be closed: the server closed the connection.");
      }
   }

   public abstract void onData(DataEvent event);

   public abstract void onExtendedData(DataEvent event);
}
