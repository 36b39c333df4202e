package IxtaTia;

/**
 * The names a keyword answers to: bare and under each prefix of the script language.
 */
public class TagNames {
    final String[] names;

    TagNames(String... names) {
        this.names = names;
    }

    /**
     * The node's name when it is one of these names, else null.
     */
    String resolve(ScriptNode node) {
        for (String name : this.names) {
            if (name.equals(node.getName())) {
                return name;
            }
        }
        return null;
    }
}
