package IxtaTia;

/**
 * An attribute of a script node. A qualified name such as "other:x" has the prefix "other" and the
 * name "x"; a plain name has the prefix "".
 */
public class Attribute {
    private final String prefix;
    private final String name;
    private final String value;

    Attribute(String qualifiedName, String value) {
        // Only the first colon splits. "a:b:c" has the prefix "a" and the name "b:c", and ":x" has
        // the prefix "" and the name "x".
        int colon = qualifiedName.indexOf(':');
        this.prefix = colon == -1 ? "" : qualifiedName.substring(0, colon);
        // With no colon, colon + 1 is 0, so the name is the whole qualified name.
        this.name = qualifiedName.substring(colon + 1);
        this.value = value;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
