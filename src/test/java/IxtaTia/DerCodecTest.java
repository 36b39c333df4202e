/*
 * Checks that ChainedDecoder wraps its key and value parts in one DER sequence and that skip
 * returns the offset just past it.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DerCodecTest {

	@Test
	void writesKeyAndValueAsOneSequenceAndSkipsIt() throws Exception {
		ChainedDecoder der = new ChainedDecoder();
		der.keyPart.content = new byte[] { 1, 2 };
		der.valuePart.content = new byte[] { 3 };
		ByteStream out = new ByteStream();
		der.writeTo(out);
		// 48 tags the sequence, and its length 7 is 4 key bytes plus 3 value bytes.
		assertArrayEquals(new byte[] { 48, 7, 4, 2, 1, 2, (byte) 0x80, 1, 3 }, out.toByteArray());
		out.write(5);
		assertEquals(9, der.skip(out.toByteArray(), 0));
		assertEquals(0, der.skip(new byte[] { 4, 0 }, 0));

		// Content of 128 bytes or more takes a long-form length.
		der.valuePart.content = new byte[200];
		ByteStream big = new ByteStream();
		der.writeTo(big);
		byte[] bytes = big.toByteArray();
		assertArrayEquals(new byte[] { 48, (byte) 0x81, (byte) 207, 4, 2, 1, 2, (byte) 0x80, (byte) 0x81, (byte) 200 },
				Arrays.copyOf(bytes, 10));
		// 0x81 means one length byte follows. The value part is 3 + 200 bytes, the key part adds 4
		// for 207, and the 3-byte header brings the total to 210.
		assertEquals(210, der.skip(bytes, 0));
	}
}
