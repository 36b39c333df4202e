package IxtaTia;

/**
 * A failure of the script engine or of a remote process, with its numeric code.
 */
public class EngineException extends Exception {
	/**
	 * The failure's numeric code, kept apart from the message text.
	 */
	private final int code;

	public EngineException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
