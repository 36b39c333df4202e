package IxtaTia;

/**
 * How JsonBuilder writes a value given as text.
 */
public enum JsonValueType {
	STRING,
	NUMBER,
	BOOLEAN
}
