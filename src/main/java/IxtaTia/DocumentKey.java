package IxtaTia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An ordered bag of named string values: the properties of a request, or one row. Names match
 * case-insensitively and may repeat, so a name can carry a list of values; a row also reads its
 * values by position.
 */
public class DocumentKey {
	private ArrayList<String> names = new ArrayList<>();
	private ArrayList<String> values = new ArrayList<>();
	private boolean active = false;

	private int find(String name, int occurrence) {
		for (int i = 0; i < names.size(); i++) {
			if (name.equalsIgnoreCase(names.get(i)) && occurrence-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first value of the name, or null.
	 */
	public String getValue(String name) {
		return getValue(name, 0);
	}

	public String get(String name) {
		return getValue(name);
	}

	public String getProperty(String name) {
		return getValue(name);
	}

	public String getValue(String name, int index) {
		int pos = find(name, index);
		return pos < 0 ? null : values.get(pos);
	}

	public int countValues(String name) {
		int count = 0;
		for (String n : names) {
			if (name.equalsIgnoreCase(n)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Replaces every value of the name with this one.
	 */
	public void setValue(String name, String value) {
		int pos = find(name, 0);
		if (pos < 0) {
			addValue(name, value);
			return;
		}
		values.set(pos, value);
		while ((pos = find(name, 1)) >= 0) {
			names.remove(pos);
			values.remove(pos);
		}
	}

	public void put(String name, String value) {
		setValue(name, value);
	}

	/**
	 * Adds one more value under the name.
	 */
	public void addValue(String name, String value) {
		names.add(name);
		values.add(value);
	}

	public void append(String name, String value) {
		addValue(name, value);
	}

	/**
	 * Removes every value of the name; "*" clears the whole bag.
	 */
	public void reset(String name) {
		if (name.equals("*")) {
			names.clear();
			values.clear();
			return;
		}
		int pos;
		while ((pos = find(name, 0)) >= 0) {
			names.remove(pos);
			values.remove(pos);
		}
	}

	public int indexOf(String name) {
		return find(name, 0);
	}

	public String getAt(int index) {
		return values.get(index);
	}

	public String getValue(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public int size() {
		return names.size();
	}

	public String getName(int index) {
		return names.get(index);
	}

	public Vector getValues() {
		return new Vector<>(values);
	}

	public void setValues(Vector rowValues) {
		values = new ArrayList<>();
		for (Object value : rowValues) {
			values.add(value == null ? null : value.toString());
		}
		while (names.size() < values.size()) {
			names.add("");
		}
	}

	/**
	 * Names the positions of the values: each column name maps to its index.
	 */
	public void setColumnIndexes(HashMap columnIndexes) {
		names = new ArrayList<>();
		for (Object entry : columnIndexes.entrySet()) {
			int index = (Integer)((Map.Entry)entry).getValue();
			while (names.size() <= index) {
				names.add("");
			}
			names.set(index, (String)((Map.Entry)entry).getKey());
		}
		while (values.size() < names.size()) {
			values.add(null);
		}
	}

	/**
	 * The first value of every name.
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<>();
		for (int i = 0; i < names.size(); i++) {
			if (!attributes.containsKey(names.get(i))) {
				attributes.put(names.get(i), values.get(i));
			}
		}
		return attributes;
	}

	public void putAll(Map<String, String> attributes) {
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			setValue(entry.getKey(), entry.getValue());
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
