package IxtaTia;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in GCM mode. Tags are 12 to 16 bytes long (tag length 0 means 16); the GCM nonce is the one
 * set with setNonce, else the IV.
 */
public class AesGcmCipher extends AeadCipherBase {

	public AesGcmCipher() {
		// 12 bytes is the usual GCM nonce size.
		ivSize = 12;
		validTagRanges = new SizeRange[] { new SizeRange(12, 16, 1) };
	}

	@Override
	public AeadOperation initCipher(byte[] iv, byte[] key, byte[] nonce) throws CryptoException {
		return initCipherWithAad(iv, key, nonce, new byte[0]);
	}

	@Override
	public AeadOperation initCipherWithAad(byte[] iv, byte[] key, byte[] nonce, byte[] aad) throws CryptoException {
		// GCMParameterSpec takes the tag length in bits, so the default 16 bytes gives 128. An
		// empty nonce falls back to the IV.
		int tagBytes = getTagLength() == 0 ? 16 : getTagLength();
		return new AeadOperation("AES/GCM/NoPadding", new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(tagBytes * 8, nonce.length > 0 ? nonce : iv), aad);
	}
}
