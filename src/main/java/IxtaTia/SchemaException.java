package IxtaTia;

/**
 * A failure raised while building or running a request, carrying the code of the part that raised
 * it beside the message.
 */
public class SchemaException extends Exception {
	private final String code;

	public SchemaException(String code, String message) {
		super(message);
		// ScriptContext.describe puts the code before the line number.
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
