package IxtaTia;

import java.security.SecureRandom;

/**
 * A symmetric cipher: holds its key and IV and hands out cipher operations over them.
 */
public abstract class SymmetricCipherBase {
	protected byte[] key;
	protected byte[] iv;
	/** Length in bytes of the IV generateIv makes. */
	protected int ivSize;

	public abstract void setKey(byte[] key);

	/** Sets a random IV of ivSize bytes. */
	public void generateIv() {
		iv = new byte[ivSize];
		new SecureRandom().nextBytes(iv);
	}

	/** The operation over this cipher's IV and key. */
	public abstract CipherOperation getCipher() throws CryptoException;

	/** The operation over this cipher's IV and key that also authenticates the associated data. */
	public abstract CipherOperation getAadCipher() throws CryptoException;

	public abstract CipherOperation createCipher(byte[] iv, byte[] key) throws CryptoException;

	public abstract CipherOperation createAadCipher(byte[] iv, byte[] key) throws CryptoException;
}
