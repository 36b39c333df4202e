/*
 * Holds one static MessageBundle, created once when the class loads.
 */
package IxtaTia;

class ConnectionMessages {
	static final MessageBundle bundle = new MessageBundle();
}
