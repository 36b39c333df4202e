package IxtaTia;

import java.util.ArrayList;

/**
 * A JSON path such as "/json/hits/hits/_source/a[0]/b" built one segment at a time. Segments are
 * names in path form (see encodeSegment); an array element index follows its array's name.
 */
public class PathBuilder {
	private final boolean caseSensitive;
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * Holds the buffer length from before each pushed segment, so pop cuts the buffer back to that
	 * length.
	 */
	private final ArrayList<Integer> starts = new ArrayList<>();

	/**
	 * Bit 1 of the options makes names case sensitive.
	 */
	public PathBuilder(int options) {
		this.caseSensitive = (options & 1) != 0;
	}

	public StringBuilder getBuffer() {
		return buffer;
	}

	/**
	 * Adds a segment. Pushing "name[0]" where name is the last segment starts numbering that
	 * array's elements in place instead.
	 */
	public void push(String segment) {
		// The last segment (without its leading '/') is compared with this segment minus "[0]".
		// After push("a"), push("a[0]") gives "/a[0]", not "/a/a[0]". No new start is recorded, so
		// one pop removes the name and its index together.
		if (!starts.isEmpty() && segment.endsWith("[0]") && buffer.substring(starts.get(starts.size() - 1) + 1).equals(segment.substring(0, segment.length() - 3))) {
			buffer.append("[0]");
			return;
		}
		starts.add(buffer.length());
		buffer.append('/').append(segment);
	}

	/**
	 * Numbers the last segment as the next array element: "a[0]" becomes "a[1]", "a" becomes "a[0]".
	 */
	public void pushIndex() {
		// "/a[1]" becomes "/a[2]". The text between the last '[' and the final ']' must be digits,
		// or parseInt throws.
		if (!starts.isEmpty() && buffer.charAt(buffer.length() - 1) == ']') {
			int open = buffer.lastIndexOf("[");
			int index = Integer.parseInt(buffer.substring(open + 1, buffer.length() - 1));
			buffer.setLength(open);
			buffer.append('[').append(index + 1).append(']');
		}
		else {
			// With nothing pushed this makes "[0]" without recording a start, so pop leaves it in
			// place.
			buffer.append("[0]");
		}
	}

	public void pop() {
		if (!starts.isEmpty()) {
			// Popping with nothing pushed leaves the buffer unchanged.
			buffer.setLength(starts.remove(starts.size() - 1));
		}
	}

	public void clear() {
		buffer.setLength(0);
		starts.clear();
	}

	/**
	 * Appends a whole path, segment by segment.
	 */
	public void append(String path) {
		for (String segment : splitSegments(path)) {
			push(segment);
		}
	}

	public int length() {
		return buffer.length();
	}

	public boolean hasArrayIndex() {
		// Only a ']' directly after a digit counts as an index, so a bracketed name such as
		// "[a/b]" is not counted.
		for (int i = buffer.indexOf("]"); i > 0; i = buffer.indexOf("]", i + 1)) {
			if (Character.isDigit(buffer.charAt(i - 1))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	/**
	 * A name as one path segment: lower case unless case sensitive, and in brackets when it holds
	 * '/', '[' or ']'.
	 */
	public static String encodeSegment(String name, boolean caseSensitive) {
		String segment = caseSensitive ? name : name.toLowerCase();
		// Brackets stop the name from being split at '/' or read as an index: "a/b" becomes
		// "[a/b]".
		if (segment.indexOf('/') >= 0 || segment.indexOf('[') >= 0 || segment.indexOf(']') >= 0) {
			return "[" + segment + "]";
		}
		return segment;
	}

	/**
	 * Splits a path into its segments; a bracketed name stays whole.
	 */
	static ArrayList<String> splitSegments(String path) {
		ArrayList<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			// Only a '/' outside brackets ends a segment. Empty segments, such as from a leading
			// '/' or "//", are dropped.
			if (c == '/' && depth == 0) {
				if (segment.length() > 0) {
					segments.add(segment.toString());
				}
				segment.setLength(0);
				continue;
			}
			// depth goes up at '[' and down at ']', so "[a/b]" stays one segment.
			depth += c == '[' ? 1 : c == ']' ? -1 : 0;
			segment.append(c);
		}
		if (segment.length() > 0) {
			segments.add(segment.toString());
		}
		return segments;
	}

	/**
	 * A path as written in the properties ("/json/aggregations/[a.b]/buckets/") in the form the
	 * parser builds: no trailing '/', a bracketed first name unwrapped and encoded again.
	 */
	public static String normalize(String path, boolean caseSensitive) {
		StringBuilder out = new StringBuilder();
		for (String segment : splitSegments(path)) {
			String name = segment;
			String indexes = "";
			// A bracketed name is unwrapped and encoded again, so its case follows caseSensitive
			// and it keeps brackets only when it needs them: "[A.B]" becomes "a.b".
			if (segment.startsWith("[")) {
				int close = segment.indexOf(']');
				name = segment.substring(1, close);
				indexes = segment.substring(close + 1);
			}
			else if (segment.indexOf('[') > 0) {
				name = segment.substring(0, segment.indexOf('['));
				indexes = segment.substring(segment.indexOf('['));
			}
			out.append('/').append(encodeSegment(name, caseSensitive)).append(indexes);
		}
		return out.toString();
	}

	/**
	 * True when path is prefix itself or lies below it.
	 */
	public static boolean isPrefixPath(String prefix, String path) {
		// The added '/' keeps "/a/bc" from counting as below "/a/b".
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}
}
