package IxtaTia;

import java.util.Hashtable;

/**
 * Translations of the driver's messages, keyed by their English text. The driver ships English
 * only, so a message without a translation is its own text.
 */
public class MessageBundle {
	private final Hashtable<String, String> messages = new Hashtable<>();

	/**
	 * A key with no translation comes back unchanged, so the English text is shown.
	 */
	public String getMessage(String key) {
		return messages.getOrDefault(key, key);
	}
}
