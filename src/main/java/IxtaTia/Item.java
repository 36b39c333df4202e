package IxtaTia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named set of attributes. An attribute holds one or more values; "name#2" is its second value.
 */
public class Item {
    final String name;
    private final LinkedHashMap<String, Vector<String>> attributes = new LinkedHashMap<>();

    Item(String name) {
        this.name = name;
    }

    /**
     * The index n of "name#n", or 0 for a name without one.
     */
    private static int indexOf(String name) {
        int hash = name.lastIndexOf('#');
        // A suffix that is not a number, or is negative, gives 0, and the name is then taken
        // whole: "a#x" is an attribute of its own.
        return hash == -1 ? 0 : Math.max(0, StringUtils.toInt(name.substring(hash + 1), 0));
    }

    private static String baseName(String name, int index) {
        return index == 0 ? name : name.substring(0, name.lastIndexOf('#'));
    }

    /**
     * The values of the attribute ("name#n" gives its n-th value alone). A missing attribute gives
     * null when optional, else an error.
     */
    public Vector<String> getValues(String name, boolean optional) throws SchemaException {
        int index = indexOf(name);
        Vector<String> values = this.attributes.get(baseName(name, index));
        if (values != null && index > 0) {
            // An index past the end gives null, so a missing n-th value counts as a missing
            // attribute. Only this single-value case returns a copy; without an index the stored
            // vector itself is returned.
            values = index <= values.size() ? new Vector<>(values.subList(index - 1, index)) : null;
        }
        if (values == null && !optional) {
            throw new SchemaException(name, "The attribute " + name + " could not be found.");
        }
        return values;
    }

    /**
     * Sets "name" to the single value given, or "name#n" to its n-th value (earlier missing values
     * become empty).
     */
    public void put(String name, String value) {
        int index = indexOf(name);
        Vector<String> values = this.attributes.computeIfAbsent(baseName(name, index), key -> new Vector<>());
        if (index == 0) {
            // A plain name replaces all values, including those set through "name#n".
            values.clear();
            values.add(value);
            return;
        }
        // Example: put("a#3", v) on an empty attribute stores "", "", v.
        while (values.size() < index) {
            values.add("");
        }
        values.set(index - 1, value);
    }

    /**
     * The names of the attributes that match a pattern with one '*', such as "a:*".
     */
    public Vector<String> findAttributes(String pattern) {
        // The pattern must contain '*'; otherwise indexOf gives -1 and substring fails.
        int star = pattern.indexOf('*');
        String head = pattern.substring(0, star);
        String tail = pattern.substring(star + 1);
        Vector<String> names = new Vector<>();
        for (String name : this.attributes.keySet()) {
            // The length check keeps head and tail from overlapping, so "a*a" does not match "a".
            if (name.length() >= head.length() + tail.length() && name.startsWith(head) && name.endsWith(tail)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The item as output: each value as an attr element, in the order the attributes were set.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("<item name=\"").append(StringUtils.escape(this.name)).append("\">");
        for (Map.Entry<String, Vector<String>> attribute : this.attributes.entrySet()) {
            // A multi-valued attribute gives one attr element per value, all under the same name.
            for (String value : attribute.getValue()) {
                text.append("<attr name=\"").append(StringUtils.escape(attribute.getKey())).append("\">");
                text.append(StringUtils.escape(value)).append("</attr>");
            }
        }
        return text.append("</item>").toString();
    }
}
