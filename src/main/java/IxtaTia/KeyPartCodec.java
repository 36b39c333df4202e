package IxtaTia;

/**
 * The key part: an OCTET STRING (tag 4) holding the key.
 */
class KeyPartCodec extends AbstractCodec {
	KeyPartCodec() {
		this.tag = 4;
	}

	int skipKey(byte[] bytes, int offset) {
		return skip(bytes, offset);
	}
}
