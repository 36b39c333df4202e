package IxtaTia;

/**
 * Sets an attribute of an item, making the item when the script has none of that name:
 * {@code <set item="in" attr="a" value="1"/>}. It is how a script fills the items map reads.
 */
public class SetElement implements ScriptElement {
    /**
     * The tag names this element answers to.
     */
    static final TagNames TAG_NAMES = new TagNames("set", "rsb:set", "api:set", "arc:set");
    private String item;
    private String attr;
    private String value;
    private ScriptNode source;

    public SetElement(ScriptNode node) throws ElementException {
        this.source = node;
        String tagName = TAG_NAMES.resolve(node);
        for (Attribute attribute : node.attributes) {
            if (attribute.getName().equals("item")) {
                this.item = attribute.getValue();
            } else if (attribute.getName().equals("attr")) {
                this.attr = attribute.getValue();
            } else if (attribute.getName().equals("value")) {
                this.value = attribute.getValue();
            } else {
                // Any other attribute fails while the element is built, so a misspelt name is
                // caught before the script runs.
                throw new ElementException(tagName, "Unknown attribute \"" + attribute.getName() + "\".", node);
            }
        }
        // All three are required; an empty value is accepted, and only a missing one fails.
        if (this.item == null || this.attr == null || this.value == null) {
            throw new ElementException(tagName, "The \"item\", \"attr\" and \"value\" attributes must be specified.", node);
        }
    }

    @Override
    public void execute(ScriptContext context) {
        // The location is set first, so errors raised inside report this element's line.
        context.setLocation(this.source.location);
        context.enter(this);
        // The value is stored as written, with no [item.attr] references resolved.
        context.getItem(this.item).put(this.attr, this.value);
        context.exit(this);
    }
}
