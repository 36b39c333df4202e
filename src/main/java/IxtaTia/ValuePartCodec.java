package IxtaTia;

/**
 * The value part: a context-specific [0] element holding the value.
 */
class ValuePartCodec extends AbstractCodec {
	ValuePartCodec() {
		this.tag = 0x80;
	}

	int skipValue(byte[] bytes, int offset) {
		return skip(bytes, offset);
	}
}
