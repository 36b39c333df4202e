package IxtaTia;

/**
 * Receives the structure of a JSON document as it is read. The document's root object comes as
 * the key "json"; a key's events fall between its start and end; array elements come without
 * keys; values come as their JSON text, strings with their quotes.
 */
public interface JsonParseListener {
	void onStartDocument();

	void onEndDocument();

	void onStartKey(String key);

	void onEndKey(String key);

	void onValue(String text);

	/**
	 * An array comes between start and end with the key it belongs to, or "" when it is nested in
	 * another array.
	 */
	void onStartArray(String key);

	void onEndArray(String key);
}
