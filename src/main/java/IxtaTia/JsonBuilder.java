package IxtaTia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON object from values set at paths such as "/json/query/bool/filter" ("/json" is the
 * object itself). A value is JSON text, or text written as the given JsonValueType.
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
		parent((path.endsWith("/") ? path : path + "/") + "x");
	}

	public void add(String path, String json) {
		Map<String, Object> parent = parent(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		Object existing = parent.get(name);
		parent.put(name, appendMode && existing instanceof String ? "[" + existing + "," + json + "]" : json);
	}

	public void add(String path, String value, JsonValueType type) {
		add(path, value == null ? "null" : type == JsonValueType.STRING ? StringUtils.toJsonString(value) : value);
	}

	private Map<String, Object> parent(String path) {
		Map<String, Object> node = root;
		String[] parts = StringUtils.split(path, "/");
		for (int i = 2; i < parts.length - 1; i++) {
			if (!(node.get(parts[i]) instanceof Map)) {
				node.put(parts[i], new LinkedHashMap<String, Object>());
			}
			node = (Map<String, Object>)node.get(parts[i]);
		}
		return node;
	}

	@Override
	public String toString() {
		return write(root, new StringBuilder()).toString();
	}

	private static StringBuilder write(Map<String, Object> node, StringBuilder out) {
		out.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : node.entrySet()) {
			out.append(first ? "" : ",").append(StringUtils.toJsonString(entry.getKey())).append(':');
			if (entry.getValue() instanceof Map) {
				write((Map<String, Object>)entry.getValue(), out);
			}
			else {
				out.append(entry.getValue());
			}
			first = false;
		}
		return out.append('}');
	}
}
