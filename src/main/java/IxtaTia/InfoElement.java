/*
 * Parses an info script tag, checks each attribute against a fixed set of recognized names, and
 * rebuilds the tag as a normalized start tag stored in an OutputElement together with the node's
 * body and closing tag. Unknown attributes are rejected unless their prefix is "other", in which
 * case they are carried through under an "other:" name. Executing the element only records its
 * location and enters and exits the context, so what the tag yields is the output element built by
 * the constructor and returned by getElement.
 */
package IxtaTia;

import java.util.Enumeration;
import java.util.Hashtable;

public class InfoElement implements ScriptElement {
    static final TagNames TAG_NAMES = new TagNames("info", "rsb:info", "api:info", "arc:info");
    private String tagName = null;
    private OutputElement element = null;
    private ScriptNode source;

    public InfoElement(ScriptNode node) throws ElementException {
        this.source = node;
        this.tagName = TAG_NAMES.resolve(node);
        String description = "";
        String keywords = "";
        String title = "";
        // Defaults: treatas is "list", the text attributes are empty and validate is -1, meaning
        // not given, which keeps validate out of the rebuilt tag.
        String treatAs = "list";
        String url = "";
        String properties = "";
        int validate = -1;
        String compileOptions = "";
        String connection = "";
        String restrictUser = "";
        String restrictRole = "";
        Hashtable others = new Hashtable<>();
        KeywordValidator.validate(this.source.getName());
        Enumeration attributes = this.source.attributes.elements();

        while(attributes.hasMoreElements()) {
            Attribute attribute = (Attribute)attributes.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            // desc, title and url match by case-sensitive prefix, so "description" and "descr"
            // both set the description, while the rest compare lowercased names; "DESC" therefore
            // falls to the final branch and is rejected unless it has the "other" prefix.
            if (name.startsWith("desc")) {
                description = value;
            } else if (name.startsWith("title")) {
                title = value;
            } else if (name.startsWith("url")) {
                url = value;
            } else if (name.toLowerCase().equals("treatas")) {
                treatAs = value;
            } else if (name.toLowerCase().equals("keywords")) {
                keywords = value;
            } else if (name.toLowerCase().startsWith("prop")) {
                properties = value;
            } else if (name.toLowerCase().equals("validate")) {
                // Any value other than "true", ignoring case, gives 0 and is written back as
                // "false".
                validate = value.toLowerCase().equals("true") ? 1 : 0;
            } else if (name.toLowerCase().equals("compileoptions")) {
                compileOptions = value;
            } else if (name.toLowerCase().equals("connection")) {
                connection = value;
            } else if (name.toLowerCase().equals("restrictuser")) {
                restrictUser = value;
            } else if (name.toLowerCase().equals("restrictrole")) {
                restrictRole = value;
            } else {
                // Only attributes with the "other" prefix survive here; they are keyed "other:"
                // plus the name, and they come out in Hashtable enumeration order rather than the
                // order they were written.
                if (!attribute.getPrefix().equals("other")) {
                    throw new ElementException(this.getTagName(), "Attribute " + name + " is not recognized by Info keyword.", this.source);
                }

                others.put("other:" + name, value);
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<").append(this.getTagName()).append(" description=\"").append(description);
        builder.append("\" keywords=\"").append(keywords);
        builder.append("\" title=\"").append(title);
        builder.append("\" treatas=\"").append(treatAs);
        builder.append("\" url=\"").append(url);
        builder.append("\" properties=\"").append(properties);
        builder.append("\" compileoptions=\"").append(compileOptions);
        builder.append("\" connection=\"").append(connection);
        builder.append("\" restrictuser=\"").append(restrictUser);
        builder.append("\" restrictrole=\"").append(restrictRole);
        Enumeration otherKeys = others.keys();

        while(otherKeys.hasMoreElements()) {
            String key = (String)otherKeys.nextElement();
            builder.append("\" ").append(key).append("=\"").append((String)others.get(key));
        }

        // Closes the quote of the last attribute; validate is written only when the attribute was
        // present.
        builder.append("\" ");
        if (validate != -1) {
            builder.append("validate=\"").append(validate == 1 ? "true" : "false").append("\" ");
        }

        builder.append(">");
        this.element = new OutputElement(this.getTagName(), ScriptSettings.from(this.source.template.config));
        // The node's body is passed only when it is non-empty, otherwise null.
        this.element.write(builder.toString(), this.source.body != null && this.source.body.length() > 0 ? this.source.body.toString() : null, "</", this.getTagName(), ">");
    }

    @Override
    public void execute(ScriptContext context) throws SchemaException {
        // Nothing is written during execution; the context is only told where the element is and
        // that it was entered and left.
        context.setLocation(this.source.location);
        context.enter(this);
        context.exit(this);
    }

    public OutputElement getElement() {
        return this.element;
    }

    public String getTagName() {
        return this.tagName;
    }
}
