package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows the path of keys while a JSON document is read and hands each event on to its owner.
 * While values are tracked it also keeps the document read (or given by setSource), so that a
 * node found by a path such as "/json/bool" (the root is "json") can be listed or written back.
 */
public class JsonPathBuilder implements JsonParseListener {
	private JsonParseListener owner;
	private ArrayList<String> path = new ArrayList<>();
	/**
	 * On by default, so the reader keeps the whole answer unless CacheContent=False.
	 */
	private boolean trackValues = true;
	private Object root;
	private Object selected;
	private String selectedName;

	/**
	 * Without an owner, only setSource, append and build can be used; parse events are passed on
	 * to the owner.
	 */
	public JsonPathBuilder() {
	}

	public JsonPathBuilder(JsonParseListener owner) {
		this.owner = owner;
	}

	public void setTrackValues(boolean trackValues) {
		this.trackValues = trackValues;
	}

	public boolean isTrackValues() {
		return trackValues;
	}

	/**
	 * Options as name=value pairs separated by ';'. CacheContent=False keeps no values.
	 */
	public void applyOptions(String options) {
		// Pairs without exactly one '=' and unknown names are ignored. A CacheContent value that
		// is not a boolean leaves tracking on.
		for (String option : StringUtils.split(options, true, ";")) {
			String[] pair = StringUtils.split(option, true, "=");
			if (pair.length == 2 && pair[0].equalsIgnoreCase("CacheContent")) {
				trackValues = StringUtils.toBoolean(pair[1], true);
			}
		}
	}

	public int getPathLength() {
		return path.size();
	}

	/**
	 * The key at the position on the current path, or "" outside it.
	 */
	public String getPathElement(int index) {
		// An out-of-range position gives "" instead of failing.
		return index >= 0 && index < path.size() ? path.get(index) : "";
	}

	/**
	 * Reads a whole JSON text as the document, selecting its root.
	 */
	public void setSource(String json) throws SchemaException {
		try (JsonParser parser = new JsonFactory().createParser(json)) {
			parser.nextToken();
			root = readValue(parser);
			selected = root;
			// The root has no key of its own, so build writes it bare.
			selectedName = null;
		}
		catch (Exception e) {
			throw new SchemaException("JsonPathBuilder", "Invalid JSON: " + ExceptionUtils.describe(e));
		}
	}

	private static Object readValue(JsonParser parser) throws Exception {
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			Map<String, Object> map = new LinkedHashMap<>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.currentName();
				parser.nextToken();
				map.put(name, readValue(parser));
			}
			return map;
		}
		if (parser.currentToken() == JsonToken.START_ARRAY) {
			ArrayList<Object> list = new ArrayList<>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(readValue(parser));
			}
			return list;
		}
		return parser.currentToken() == JsonToken.VALUE_STRING ? StringUtils.toJsonString(parser.getText()) : parser.getText();
	}

	/**
	 * Selects the node at the path: "/" is the root, "/json/a/b" the key b of the root's key a.
	 */
	public void append(String selection) {
		Object node = root;
		String name = null;
		for (String part : StringUtils.split(selection, true, "/")) {
			// Every "json" before the first real key names the root and is skipped; empty parts
			// from a leading or doubled '/' are skipped too.
			if (part.isEmpty() || (name == null && part.equals("json") && node == root)) {
				continue;
			}
			// Only objects are walked. A missing key, or an array on the way, selects null.
			node = node instanceof Map ? ((Map)node).get(part) : null;
			name = part;
		}
		selected = node;
		// Example: "/json/a/b" selects the value of b inside a, named "b", while "/" selects the
		// root with no name.
		selectedName = name;
	}

	/**
	 * The number of keys of the selected object.
	 */
	public int size() {
		return selected instanceof Map ? ((Map)selected).size() : 0;
	}

	public String get(int index) {
		// Valid only when an object is selected. Keys come in document order, because the tree
		// uses LinkedHashMap.
		return (String)new ArrayList<>(((Map)selected).keySet()).get(index);
	}

	/**
	 * The selected node as JSON, after its quoted key when it has one.
	 */
	public String build() {
		StringBuilder out = new StringBuilder();
		// Example: with b selected and holding 1, build gives "b":1.
		if (selectedName != null) {
			out.append(StringUtils.toJsonString(selectedName)).append(":");
		}
		write(selected, out);
		return out.toString();
	}

	private static void write(Object node, StringBuilder out) {
		if (node instanceof Map) {
			out.append("{");
			boolean first = true;
			for (Object entry : ((Map)node).entrySet()) {
				out.append(first ? "" : ",").append(StringUtils.toJsonString((String)((Map.Entry)entry).getKey())).append(":");
				write(((Map.Entry)entry).getValue(), out);
				first = false;
			}
			out.append("}");
		}
		else if (node instanceof ArrayList) {
			out.append("[");
			for (int i = 0; i < ((ArrayList)node).size(); i++) {
				out.append(i > 0 ? "," : "");
				write(((ArrayList)node).get(i), out);
			}
			out.append("]");
		}
		else {
			// A missing node is written as null; plain values are already JSON text.
			out.append(node == null ? "null" : node);
		}
	}

	@Override
	public void onStartDocument() {
		// A new document starts from an empty path.
		path.clear();
		owner.onStartDocument();
	}

	@Override
	public void onEndDocument() {
		owner.onEndDocument();
	}

	@Override
	public void onStartKey(String key) {
		// The key is put on the path before the owner sees it, so the owner can read the full path
		// to that key.
		path.add(key);
		owner.onStartKey(key);
	}

	@Override
	public void onEndKey(String key) {
		// The key is removed before the owner's onEndKey, so there the path no longer holds it.
		path.remove(path.size() - 1);
		owner.onEndKey(key);
	}

	@Override
	public void onValue(String text) {
		owner.onValue(text);
	}

	@Override
	public void onStartArray(String key) {
		owner.onStartArray(key);
	}

	@Override
	public void onEndArray(String key) {
		owner.onEndArray(key);
	}
}
