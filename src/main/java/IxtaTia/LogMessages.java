/*
 * Keeps one MessageBundle, created when the class loads, in a shared static field.
 */
package IxtaTia;

class LogMessages {
	static final MessageBundle bundle = new MessageBundle();
}
