package IxtaTia;

/**
 * Checks that a node's name is a keyword the script language has.
 */
class KeywordValidator {
    static final TagNames[] KEYWORDS = {InfoElement.TAG_NAMES, MapElement.TAG_NAMES, SetElement.TAG_NAMES};

    static void validate(String name) throws ElementException {
        for (TagNames keyword : KEYWORDS) {
            for (String keywordName : keyword.names) {
                if (keywordName.equals(name)) {
                    return;
                }
            }
        }
        throw new ElementException(name, "Unknown keyword \"" + name + "\".", null);
    }
}
