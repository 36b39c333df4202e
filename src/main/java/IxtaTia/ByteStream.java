package IxtaTia;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of DER elements being written.
 */
class ByteStream extends ByteArrayOutputStream {

	/**
	 * Makes the bytes written so far the content of one element with this tag: the tag and the
	 * DER length go in front of them.
	 */
	public void writeTag(int tag) {
		byte[] content = toByteArray();
		// The content is taken out first, so the tag and length can be written in front of it.
		reset();
		write(tag);
		int length = content.length;
		if (length < 128) {
			write(length);
		} else {
			// n is the number of bytes the length needs. For example, 300 takes 9 bits, so n is 2
			// and the bytes are 0x82 0x01 0x2C.
			int n = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
			write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				// write keeps only the low eight bits, so each step writes one byte of the length,
				// highest first.
				write(length >>> (8 * i));
			}
		}
		writeBytes(content);
	}
}
