package IxtaTia;

/**
 * A failure raised by a JSON body while a value is written into it.
 */
public class CDataException extends SchemaException {
	public CDataException(String message) {
		// Every failure of this kind carries the category "CData".
		super("CData", message);
	}
}
