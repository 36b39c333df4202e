package IxtaTia;

/**
 * A failure of a channel or its session: 1001 when the server closed the connection, 1000 for any
 * other failure of the SSH transport.
 */
public class ErrorException extends RuntimeException {
   private final int code;

   ErrorException(int code, String message) {
      super(message);
      this.code = code;
   }

   /**
    * Wrapping another failure always gives code 1000, the SSH transport failure code.
    */
   ErrorException(Exception cause) {
      super(cause.getMessage(), cause);
      this.code = 1000;
   }

   public int getCode() {
      return this.code;
   }
}
