package IxtaTia;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * An AEAD cipher run through javax.crypto: encrypting appends the tag, which covers the data and
 * the associated data; decrypting refuses data whose tag does not match.
 */
public class AeadOperation implements CipherOperation {
	private final String transformation;
	private final Key key;
	private final AlgorithmParameterSpec params;
	private final byte[] aad;

	AeadOperation(String transformation, Key key, AlgorithmParameterSpec params, byte[] aad) {
		this.transformation = transformation;
		this.key = key;
		this.params = params;
		this.aad = aad;
	}

	@Override
	public byte[] encrypt(byte[] data) throws CryptoException {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	@Override
	public byte[] decrypt(byte[] data) throws CryptoException {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws CryptoException {
		try {
			// A new Cipher is made for each call, so no state carries over from one message to the
			// next.
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, key, params);
			// The associated data has to go in after init and before doFinal. Decrypting with
			// different associated data fails the tag check.
			cipher.updateAAD(aad);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A tag mismatch arrives as AEADBadTagException, a GeneralSecurityException, so it
			// also becomes a CryptoException. Only the message is kept.
			throw new CryptoException(e.getMessage());
		}
	}
}
