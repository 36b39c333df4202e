package IxtaTia;

import java.util.Vector;
import org.xml.sax.Attributes;

/**
 * An element of a script's text: its name, its attributes, the markup inside it and its line.
 */
public class ScriptNode {
    private final String name;
    final Vector<Attribute> attributes = new Vector<>();
    /**
     * The markup inside the node, escaped as it is written back out.
     */
    final StringBuilder body = new StringBuilder();
    /**
     * The engine that read the node; its configuration applies to the node's output.
     */
    final EngineCore template;
    final int location;

    ScriptNode(String name, Attributes attributes, EngineCore template, int location) {
        this.name = name;
        // Attributes keep their document order, and toString writes them back in that order.
        for (int i = 0; i < attributes.getLength(); i++) {
            this.attributes.add(new Attribute(attributes.getQName(i), attributes.getValue(i)));
        }
        this.template = template;
        this.location = location;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The node written back as markup, as it stands inside its parent's body.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("<").append(this.name);
        for (Attribute attribute : this.attributes) {
            text.append(' ').append(attribute.getPrefix().isEmpty() ? "" : attribute.getPrefix() + ":").append(attribute.getName());
            // Attribute values are escaped; names are written as they stand.
            text.append("=\"").append(StringUtils.escape(attribute.getValue())).append('"');
        }
        // An empty body gives a self-closing tag, such as <set item="a"/>.
        if (this.body.length() == 0) {
            return text.append("/>").toString();
        }
        // The body goes in unchanged because it already holds escaped markup.
        return text.append('>').append(this.body).append("</").append(this.name).append('>').toString();
    }
}
