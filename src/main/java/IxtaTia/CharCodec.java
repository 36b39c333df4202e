package IxtaTia;

import java.nio.charset.StandardCharsets;

/**
 * Turns channel bytes into text and back, one char per byte (ISO-8859-1), so that binary data such
 * as terminal modes survives the round trip.
 */
final class CharCodec {
   private CharCodec() {
   }

   public static byte[] encode(String text) {
      // A char above U+00FF cannot be encoded and becomes '?'.
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }

   public static String decode(byte[] data) {
      // Every byte maps to the char of the same value, so decode and encode give the bytes back
      // unchanged.
      return new String(data, StandardCharsets.ISO_8859_1);
   }

   public static boolean isNullOrEmpty(String text) {
      return StringUtils.isNullOrEmpty(text);
   }
}
