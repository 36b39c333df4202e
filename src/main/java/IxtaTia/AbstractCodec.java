package IxtaTia;

/**
 * Writes one DER element with its tag, and skips over one. By default the element is primitive
 * and holds the bytes of content.
 */
abstract class AbstractCodec {
	protected int tag;
	byte[] content = new byte[0];
	/** Whether the last skip found an element with this codec's tag. */
	boolean present;
	/** End of the element the last skip found. */
	private int end;

	/**
	 * The content goes into a fresh stream because writeTag wraps everything written so far;
	 * writing into stream directly would wrap its earlier elements as well.
	 */
	public void writeTo(ByteStream stream) throws CodecException {
		ByteStream os = new ByteStream();
		os.writeBytes(content);
		os.writeTag(tag);
		stream.writeBytes(os.toByteArray());
	}

	/**
	 * Skips the element at offset when it has this codec's tag, giving the offset skipBytes
	 * reaches in its content; gives offset itself when the element is not there.
	 */
	public int skip(byte[] bytes, int offset) {
		present = offset < bytes.length && (bytes[offset] & 255) == tag;
		if (!present) {
			return offset;
		}
		int pos = offset + 1;
		// A length byte under 128 is the length itself; otherwise its low seven bits count the
		// bytes that follow. For example, 0x82 0x01 0x2C gives 300.
		int length = bytes[pos++] & 255;
		if (length >= 128) {
			int n = length & 127;
			length = 0;
			while (n-- > 0) {
				length = (length << 8) | (bytes[pos++] & 255);
			}
		}
		// skipTail returns this end, so it is only meaningful after a skip that found the element.
		end = pos + length;
		return skipBytes(bytes, pos);
	}

	/** Skips content of the element from offset; gives the offset reached. */
	protected int skipBytes(byte[] bytes, int offset) {
		return skipTail(bytes, offset);
	}

	/** Skips the rest of the element's content after offset; gives the offset after the element. */
	protected int skipTail(byte[] bytes, int offset) {
		return end;
	}
}
