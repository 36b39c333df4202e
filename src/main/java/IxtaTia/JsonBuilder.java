package IxtaTia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a JSON object from values set at paths such as "/json/query/bool/filter" ("/json" is the
 * object itself; a part "a[0]" is element 0 of the array a). A value is JSON text, or text written
 * as the given JsonValueType.
 */
public class JsonBuilder {
	private final LinkedHashMap<String, Object> root = new LinkedHashMap<>();
	private boolean appendMode = false;

	/**
	 * In append mode a value set at a path that already has one joins it in an array.
	 */
	public void setAppendMode(boolean appendMode) {
		this.appendMode = appendMode;
	}

	/**
	 * Makes sure an object exists at the path.
	 */
	public void addPath(String path) {
		// A dummy last step "x" makes parent create every part of the path; "x" itself is never
		// set.
		parent(steps((path.endsWith("/") ? path : path + "/") + "x"));
	}

	public void add(String path, String json) {
		List<Object> steps = steps(path);
		Object name = steps.get(steps.size() - 1);
		Object existing = get(parent(steps), name);
		// Only an existing plain value (a String) is joined; an object or array there is replaced.
		// "1" then "2" gives [1,2], and a third add nests: [[1,2],3].
		put(path, appendMode && existing instanceof String ? "[" + existing + "," + json + "]" : json);
	}

	public void add(String path, String value, JsonValueType type) {
		// Only STRING is quoted. Other types must already be JSON text, because they are written
		// unchanged.
		add(path, value == null ? "null" : type == JsonValueType.STRING ? StringUtils.toJsonString(value) : value);
	}

	/**
	 * Sets a value at the path: JSON text, or a Map or List of values.
	 */
	protected void put(String path, Object value) {
		List<Object> steps = steps(path);
		set(parent(steps), steps.get(steps.size() - 1), value);
	}

	/**
	 * The keys (String) and array positions (Integer) of a path below "/json".
	 */
	private static List<Object> steps(String path) {
		List<Object> steps = new ArrayList<>();
		// Everything up to the second '/' is dropped, so "/json/a" and "/x/a" both name the key a
		// of the root.
		for (String part : StringUtils.split(path.substring(path.indexOf('/', 1) + 1), "/")) {
			int open = part.indexOf('[');
			// Only a name followed by whole [n] groups becomes array steps: "a[0][1]" gives a, 0,
			// 1, while "a[x]" and "[0]" stay keys.
			if (open > 0 && part.substring(open).matches("(\\[\\d+\\])+")) {
				steps.add(part.substring(0, open));
				for (String index : part.substring(open + 1, part.length() - 1).split("\\]\\[")) {
					steps.add(Integer.valueOf(index));
				}
			}
			else if (part.length() > 0) {
				steps.add(part);
			}
		}
		return steps;
	}

	private static Object get(Object node, Object step) {
		if (step instanceof Integer) {
			// An index past the end reads as missing.
			return (Integer)step < ((List<Object>)node).size() ? ((List<Object>)node).get((Integer)step) : null;
		}
		return ((Map<String, Object>)node).get(step);
	}

	private static void set(Object node, Object step, Object value) {
		if (step instanceof Integer) {
			// Gaps are filled with the JSON text null: setting a[2] on an empty array gives
			// [null,null,v].
			while (((List<Object>)node).size() <= (Integer)step) {
				((List<Object>)node).add("null");
			}
			((List<Object>)node).set((Integer)step, value);
		}
		else {
			((Map<String, Object>)node).put((String)step, value);
		}
	}

	/**
	 * The object or array holding the last step, made where missing.
	 */
	private Object parent(List<Object> steps) {
		Object node = root;
		for (int i = 0; i < steps.size() - 1; i++) {
			Object child = get(node, steps.get(i));
			boolean array = steps.get(i + 1) instanceof Integer;
			// A node of the wrong kind is replaced, so setting a/b after a=1 drops the 1.
			if (array ? !(child instanceof List) : !(child instanceof Map)) {
				child = array ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
				set(node, steps.get(i), child);
			}
			node = child;
		}
		return node;
	}

	@Override
	public String toString() {
		return write(root, new StringBuilder()).toString();
	}

	private static StringBuilder write(Object value, StringBuilder out) {
		if (value instanceof List) {
			out.append('[');
			for (int i = 0; i < ((List<Object>)value).size(); i++) {
				write(((List<Object>)value).get(i), out.append(i > 0 ? "," : ""));
			}
			return out.append(']');
		}
		if (!(value instanceof Map)) {
			// Plain values are stored as JSON text and written unchanged.
			return out.append(value);
		}
		out.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : ((Map<String, Object>)value).entrySet()) {
			out.append(first ? "" : ",").append(StringUtils.toJsonString(entry.getKey())).append(':');
			write(entry.getValue(), out);
			first = false;
		}
		return out.append('}');
	}
}
