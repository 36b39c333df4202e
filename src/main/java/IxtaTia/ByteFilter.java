package IxtaTia;

/**
 * Rewrites the data a channel receives before the channel looks at it.
 */
interface ByteFilter {
   /**
    * Gets the bytes as received and returns the bytes the channel goes on to handle in their
    * place.
    */
   byte[] apply(byte[] data);
}
