package IxtaTia;

/**
 * One keyed cipher set up for whole messages.
 */
public interface CipherOperation {
	/**
	 * The key and parameters were fixed when the operation was made, and each call handles one
	 * whole message.
	 */
	byte[] encrypt(byte[] data) throws CryptoException;

	byte[] decrypt(byte[] data) throws CryptoException;
}
