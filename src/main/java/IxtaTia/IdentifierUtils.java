package IxtaTia;

class IdentifierUtils {
	/**
	 * The text as an identifier: each character that is not a letter, digit or '_' becomes the
	 * replacement.
	 */
	public static String toIdentifier(String text, char replacement) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Length is kept, one replacement per character: "a-b c" with '_' gives "a_b_c".
			out.append(Character.isLetterOrDigit(c) || c == '_' ? c : replacement);
		}
		return out.toString();
	}
}
