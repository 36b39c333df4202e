/*
 * Writes and skips a key part followed by a value part as one tagged unit.
 */
package IxtaTia;

/**
 * Encodes a key part and a value part as one SEQUENCE (tag 48).
 */
class ChainedDecoder extends AbstractCodec {
	KeyPartCodec keyPart = new KeyPartCodec();
	ValuePartCodec valuePart = new ValuePartCodec();

	public ChainedDecoder() {
		super();
		this.tag = 48;
	}

	@Override
	public void writeTo(final ByteStream stream) throws CodecException {
		// Both parts are buffered in a scratch stream, then copied to the target stream in one
		// write.
		final ByteStream os = new ByteStream();
		keyPart.writeTo(os);
		valuePart.writeTo(os);
		os.writeTag(tag);
		stream.writeBytes(os.toByteArray());
	}

	@Override
	protected int skipBytes(final byte[] bytes, final int offset) {
		// An absent key or value stops the skip at that point, and only a full pair also skips the
		// tail.
		final int off = keyPart.skipKey(bytes, offset);
		if (!keyPart.present) {
			return off;
		}
		final int off2 = valuePart.skipValue(bytes, off);
		if (!valuePart.present) {
			return off2;
		}
		return skipTail(bytes, off2);
	}
}
