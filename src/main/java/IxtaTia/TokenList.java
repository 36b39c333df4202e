package IxtaTia;

/**
 * The elements a JSON parser has started, newest last: each one's token ("{" object, "[" array,
 * "" value) and name. Only the latest few are kept, but indexes count from the first.
 */
public class TokenList {
	private static final int KEPT = 16;
	private final String[] tokens = new String[KEPT];
	private final String[] names = new String[KEPT];
	private int count = 0;

	public void add(String token, String name) {
		tokens[count % KEPT] = token;
		names[count % KEPT] = name;
		count++;
	}

	public int size() {
		return count;
	}

	public String tokenAt(int index) {
		return index < 0 || index < count - KEPT ? "" : tokens[index % KEPT];
	}

	/**
	 * The element's name; an array's name carries the index of its first element, "a[0]".
	 */
	public String nameAt(int index) {
		if (index < 0 || index < count - KEPT) {
			return "";
		}
		return tokens[index % KEPT].equals("[") ? names[index % KEPT] + "[0]" : names[index % KEPT];
	}
}
