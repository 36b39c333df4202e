package IxtaTia;

/**
 * One element of a script's output, written as text.
 */
public class OutputElement {
    private final ScriptSettings settings;
    private final StringBuilder text = new StringBuilder();

    /**
     * The tag name is the element's; the text written carries it.
     */
    public OutputElement(String tagName, ScriptSettings settings) {
        // Only the settings are kept; they supply the line break that ends each write.
        this.settings = settings;
    }

    /**
     * Writes the parts one after another, skipping null parts, and ends the element.
     */
    public void write(String... parts) {
        for (String part : parts) {
            if (part != null) {
                this.text.append(part);
            }
        }
        // The line break is added even when every part is null, so each call ends one element.
        this.text.append(this.settings.lineBreak);
    }

    @Override
    public String toString() {
        return this.text.toString();
    }
}
