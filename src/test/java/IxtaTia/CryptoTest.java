/*
 * Checks AesGcmCipher, Sha224Digest and EdDsaParameterSpec against fixed expected values. The GCM
 * cases compare hex output with CASE2, using its leading part when the tag is shortened. They also
 * check that tag lengths 11 and 17 are refused and that associated data must match.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {
	private static final byte[] KEY = new byte[16];
	private static final byte[] ZEROS12 = new byte[12];
	// NIST GCM test case 2: zero key, nonce and block; ciphertext then the 16-byte tag.
	private static final String CASE2 = "0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf";
	private static final byte[] PLAIN = "attack at dawn".getBytes(StandardCharsets.UTF_8);

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	@Test
	void aesGcmEncryptsAndDecrypts() throws Exception {
		AesGcmCipher gcm = new AesGcmCipher();
		gcm.setKey(KEY);
		byte[] sealed = gcm.getCipher().encrypt(PLAIN);
		// With no tag length set, the sealed output is the plaintext followed by a 16-byte tag.
		assertEquals(PLAIN.length + 16, sealed.length);
		assertArrayEquals(PLAIN, gcm.getCipher().decrypt(sealed));
		// A nonce set takes the place of the generated IV.
		gcm.setNonce(ZEROS12);
		assertEquals(CASE2, hex(gcm.getCipher().encrypt(new byte[16])));
	}

	@Test
	void aesGcmTagLengthAndAssociatedData() throws Exception {
		AesGcmCipher gcm = new AesGcmCipher();
		gcm.setTagLength(12);
		// A 12-byte tag gives 16 ciphertext bytes plus 12 tag bytes: 28 bytes, or 56 hex digits.
		// That is CASE2 with its last 4 tag bytes cut off.
		assertEquals(CASE2.substring(0, 56), hex(gcm.createCipher(ZEROS12, KEY).encrypt(new byte[16])));
		assertThrows(CryptoException.class, () -> gcm.setTagLength(11));
		assertThrows(CryptoException.class, () -> gcm.setTagLength(17));
		// The refused calls leave the earlier length of 12 in place.
		assertEquals(12, gcm.getTagLength());

		gcm.setAssociatedData("header".getBytes(StandardCharsets.UTF_8));
		byte[] sealed = gcm.createAadCipher(ZEROS12, KEY).encrypt(PLAIN);
		assertArrayEquals(PLAIN, gcm.createAadCipher(ZEROS12, KEY).decrypt(sealed));
		// Decryption fails the tag check when associated data is missing or different from what
		// sealed the text.
		assertThrows(CryptoException.class, () -> gcm.createCipher(ZEROS12, KEY).decrypt(sealed));
		gcm.setAssociatedData("other".getBytes(StandardCharsets.UTF_8));
		assertThrows(CryptoException.class, () -> gcm.createAadCipher(ZEROS12, KEY).decrypt(sealed));
	}

	@Test
	void sha224Digest() throws Exception {
		Sha224Digest sha = new Sha224Digest();
		// Only the first two bytes, "ab", go in before the clone, so the copy can finish the same
		// input on its own.
		sha.update(new byte[] { 'a', 'b', 'c' }, 0, 2);
		Sha224Digest copy = (Sha224Digest) sha.clone();
		sha.update(new byte[] { 'c' }, 0, 1);
		String abc = "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7";
		assertEquals(abc, hex(sha.digest()));
		// The second digest differs from the first, so digest does not return the same finished
		// hash twice.
		assertEquals("d14a028c2a3a2bc9476102bb288234c415a2b01f828ea62ac5b3e42f", hex(sha.digest()));
		copy.update(new byte[] { 'c' }, 0, 1);
		assertEquals(abc, hex(copy.digest()));
		// 56 bytes: the padding takes a second block.
		byte[] m = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII);
		sha.update(m, 0, m.length);
		assertEquals("75388b16512776cc5dba5da1fd890150b0c6455cb4f58b1952522525", hex(sha.digest()));
	}

	@Test
	void edDsaParameterSpecRefusesUnknownAlgorithm() {
		new EdDsaParameterSpec(3);
		new EdDsaParameterSpec(6);
		for (int algorithm : new int[] { 2, 7 }) {
			CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class,
					() -> new EdDsaParameterSpec(algorithm));
			// Values 2 and 7, just outside the accepted 3 and 6, are refused with code 280.
			assertEquals(280, e.getCode());
		}
	}
}
