package IxtaTia;

import java.util.ArrayList;

/**
 * Names generated columns after the JSON path of their rows.
 */
class ColumnNaming {
	/**
	 * The last name on the path: "/json/hits/hits/_source/a" gives "a".
	 */
	public static String fromPath(String path, String separator, boolean hasRepeatPaths) {
		ArrayList<String> segments = PathBuilder.splitSegments(path);
		// An empty path gives an empty name rather than an index error.
		return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
	}

	/**
	 * Every name on the path below the root, joined by the separator: "_source:a".
	 */
	public static String fromPathUnique(String path, String separator, boolean hasRepeatPaths, boolean unique) {
		ArrayList<String> segments = PathBuilder.splitSegments(path);
		// The first segment is dropped; Math.min keeps an empty path from failing, so it joins
		// nothing and gives "".
		return String.join(separator, segments.subList(Math.min(1, segments.size()), segments.size()));
	}
}
