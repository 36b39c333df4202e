package IxtaTia;

/**
 * A crypto parameter refused where no checked exception can be thrown, with its error code.
 */
public class CryptoRuntimeException extends RuntimeException {
	/**
	 * Fixed at construction and read back by getCode.
	 */
	private final int code;

	public CryptoRuntimeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
