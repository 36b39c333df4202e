package IxtaTia;

import java.util.Vector;

/**
 * An attribute value of a script keyword. "[item.attr]" in it stands for the first value of that
 * attribute of that item, or nothing when there is none.
 */
public class ScriptExpression {
    private final String text;
    private final ScriptNode source;

    public ScriptExpression(String text, ScriptNode source) {
        this.text = text;
        this.source = source;
    }

    /**
     * True when the value refers to items, so it can change while the script runs.
     */
    public boolean isDynamic() {
        // Any '[' counts, even an unclosed one, for which evaluate then throws.
        return this.text.indexOf('[') != -1;
    }

    public String evaluate(ScriptContext context) throws SchemaException {
        StringBuilder value = new StringBuilder();
        int from = 0;
        // Text outside the brackets is copied as it stands, left to right.
        for (int open = this.text.indexOf('['); open != -1; open = this.text.indexOf('[', from)) {
            // The search for ']' starts at '[', so in "[a[b.c]" the reference is "a[b.c".
            int close = this.text.indexOf(']', open);
            if (close == -1) {
                throw new ElementException(this.source.getName(), "Missing \"]\" in \"" + this.text + "\".", this.source);
            }
            String reference = this.text.substring(open + 1, close);
            int dot = reference.indexOf('.');
            // A reference without a dot, or an unknown item, adds an empty string.
            Item item = dot == -1 ? null : context.getInput(reference.substring(0, dot));
            Vector<String> values = item == null ? null : item.getValues(reference.substring(dot + 1), true);
            // Only the first value is used. Example: "id=[in.a]!" with in.a holding 5 and 6 gives
            // "id=5!".
            value.append(this.text, from, open).append(values == null ? "" : values.elementAt(0));
            from = close + 1;
        }
        // Adds the text after the last reference.
        return value.append(this.text, from, this.text.length()).toString();
    }
}
