package IxtaTia;

/**
 * A cipher that cannot be set up as asked, or data it refuses.
 */
public class CryptoException extends Exception {
	/**
	 * Carries only a message, with no cause.
	 */
	public CryptoException(String message) {
		super(message);
	}
}
