/*
 * Builds authenticated-encryption cipher operations from a key, an IV, a nonce and optional
 * associated data, leaving the actual construction to subclasses through initCipher and
 * initCipherWithAad. The getCipher and getAadCipher paths use the stored iv and key, while
 * createCipher and createAadCipher take them as arguments; all four use the stored nonce. The
 * plain and AAD paths reach the subclass through buildCipher and buildCipherWithAad. Subclasses
 * fill validTagRanges, which setTagLength checks non-zero lengths against.
 */
package IxtaTia;

public abstract class AeadCipherBase extends SymmetricCipherBase {

	protected byte[] associatedData = new byte[0];
	private byte[] nonce = new byte[0];
	private int tagLength;
	protected SizeRange[] validTagRanges = null;

	public void setNonce(byte[] nonce) {
		// The nonce is cloned, so later changes to the caller's array do not reach the cipher.
		this.nonce = nonce.clone();		
	}

	public void setAssociatedData(byte[] aad) throws CryptoException {
		// The caller's array is kept as given, not cloned as the nonce is.
		associatedData = aad;		
	}

	public int getTagLength() {
		return this.tagLength;
	}

	public void setTagLength(int _tagLength) throws CryptoException {
		// Zero skips the range check and is always accepted; any other length must appear in one
		// of validTagRanges.
		if (_tagLength != 0 && !this.isValidTagLength(_tagLength))
			throw new CryptoException("Tag length is not valid.");
		this.tagLength = _tagLength;		
	}

    @Override
    public void setKey(byte[] key) {
        this.key = key.clone();
    }

	public abstract AeadOperation initCipher(byte[] iv, byte[] key, byte[] nonce) throws CryptoException;

	public abstract AeadOperation initCipherWithAad(byte[] iv, byte[] key, byte[] nonce, byte[] aad) throws CryptoException;

	@Override
	public CipherOperation getCipher() throws CryptoException {
		// Only this path calls generateIv when no IV is set; getAadCipher passes iv on as it is.
		if (iv == null)
			this.generateIv();

		return this.buildCipher(iv, key, nonce);
	}

	@Override
	public CipherOperation getAadCipher() throws CryptoException {
		return this.buildCipherWithAad(iv, key, nonce);
	}

	@Override
	public CipherOperation createCipher(byte[] iv, byte[] key) throws CryptoException {
		return this.initCipher(iv, key, nonce);
	}

	@Override
	public CipherOperation createAadCipher(byte[] iv, byte[] key) throws CryptoException {
		return this.initCipherWithAad(iv, key, nonce, associatedData);
	}

	public AeadOperation buildCipher(byte[] iv, byte[] key, byte[] nonce) throws CryptoException {
		return initCipher(iv, key, nonce);
	}

	public AeadOperation buildCipherWithAad(byte[] iv, byte[] key, byte[] nonce)
			throws CryptoException {
		return initCipherWithAad(iv, key, nonce, this.associatedData);
	}

	private boolean isValidTagLength(int _tagLength) {
		// Walks every range from min to max by step; for a range of 4 to 16 step 4 the lengths 4,
		// 8, 12 and 16 pass and 10 is rejected.
		for (int i = 0; i < validTagRanges.length; i++) {
			SizeRange range = validTagRanges[i];
			for (int l = range.getMin(); l <= range.getMax(); l += range
					.getStep()) {
				if (l == _tagLength)
					return true;
			}
		}
		return false;
	}
}
