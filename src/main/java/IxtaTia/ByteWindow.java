package IxtaTia;

import java.util.Arrays;

/**
 * The tail of a channel's data that a prompt or trigger can still end: the bytes after the last
 * line feed seen.
 */
final class ByteWindow {
   private byte[] bytes = ChannelState.EMPTY;

   public void clear() {
      this.bytes = ChannelState.EMPTY;
   }

   public void append(byte[] data) {
      // The new data is added after the bytes kept so far.
      byte[] joined = Arrays.copyOf(this.bytes, this.bytes.length + data.length);
      System.arraycopy(data, 0, joined, this.bytes.length, data.length);
      this.bytes = joined;
   }

   public byte[] getBytes() {
      return this.bytes;
   }

   /** Drops the lines that the data, last appended, completed. */
   public void shift(byte[] data) {
      for (int i = data.length - 1; i >= 0; --i) {
         if (data[i] == '\n') {
            // data must be the bytes appended last, since it sits at the end of the window.
            // Everything up to and including its last '\n' is dropped. With no '\n' the window is
            // unchanged.
            this.bytes = Arrays.copyOfRange(this.bytes, this.bytes.length - data.length + i + 1, this.bytes.length);
            return;
         }
      }
   }

   public static boolean endsWith(byte[] data, byte[] suffix) {
      int start = data.length - suffix.length;
      // A suffix longer than the data gives false, and an empty suffix gives true.
      return start >= 0 && Arrays.equals(data, start, data.length, suffix, 0, suffix.length);
   }
}
