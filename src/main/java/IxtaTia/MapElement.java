/*
 * Implements the map script tag, which copies attribute values from an input item to an output
 * item under new names. The constructor needs a from (or in*) selector, a to (or out*) selector
 * and a map expression. applyMap evaluates the selectors, parses the map string into a
 * target-to-source table that is reused unless the expression is dynamic, and copies each source
 * attribute's values as numbered entries target#1, target#2 and so on. A wildcard mapping copies
 * every matching attribute, keeping the text after the wildcard.
 */
package IxtaTia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapElement implements ScriptElement {
    static final TagNames TAG_NAMES = new TagNames("map", "rsb:map", "api:map", "arc:map");
    private String tagName = null;
    private ScriptExpression fromSelector;
    private ScriptExpression toSelector;
    private ScriptExpression mapSelector;
    /**
     * Target name to source name, shared by all executions of this element together with
     * mapString, the text last parsed.
     */
    Hashtable mappings = null;
    String mapString = null;
    private ScriptNode source;

    public MapElement(ScriptNode node) throws ElementException {
        this.source = node;
        this.tagName = TAG_NAMES.resolve(node);
        int attributeCount = 0;
        Enumeration attributes = this.source.attributes.elements();

        while (attributes.hasMoreElements()) {
            Attribute attribute = (Attribute) attributes.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            // "from" or any name starting with "in" sets the input selector, "to" or any name
            // starting with "out" the output, "map" the map; a repeated kind replaces the earlier
            // one, and any other name is rejected.
            if (!name.equals("from") && !name.startsWith("in")) {
                if (!name.equals("to") && !name.startsWith("out")) {
                    if (!name.equals("map")) {
                        throw new ElementException(this.getTagName(), "Unknown attribute \"" + name + "\".", this.source);
                    }

                    this.mapSelector = new ScriptExpression(value, this.source);
                } else {
                    this.toSelector = new ScriptExpression(value, this.source);
                }
            } else {
                this.fromSelector = new ScriptExpression(value, this.source);
            }

            ++attributeCount;
        }

        // All three selectors are required.
        if (this.fromSelector != null && this.toSelector != null && this.mapSelector != null) {
            return;
        }
        throw new ElementException(this.getTagName(), "The \"from\", \"to\" and \"map\" attributes must be specified.", this.source);
    }

    private static void copyIndexed(String sourceName, String targetName, Item input, Item output) throws SchemaException {
        // Each value i is written as targetName#(i+1), so two values of "a" mapped to "b" give b#1
        // and b#2; a null value list copies nothing.
        Vector values = input.getValues(sourceName, true);
        if (values != null) {
            for (int i = 0; i < values.size(); ++i) {
                output.put(targetName + "#" + (i + 1), (String) values.elementAt(i));
            }

        }
    }

    @Override
    public void execute(ScriptContext context) throws SchemaException {
        context.setLocation(this.source.location);
        context.enter(this);

        try {
            // Errors are reported to the context before being rethrown, and the element is exited
            // in every case.
            applyMap(this, context);
        } catch (SchemaException e) {
            context.onError(this, e);
            throw e;
        } finally {
            context.exit(this);
        }

    }

    public static void applyMap(MapElement map, ScriptContext context) throws SchemaException {
        // Only the input item is checked for existence; a missing input fails with its evaluated
        // name.
        Item inputItem = context.getInput(map.fromSelector.evaluate(context));
        if (inputItem == null) {
            throw new ElementException(map.getTagName(), "The input item " + map.fromSelector.evaluate(context) + " could not be found.", map.source);
        } else {
            Item outputItem = context.getOutput(map.toSelector.evaluate(context));
            // The parsed map is cached and parsed again only when the map expression is dynamic; a
            // rejected map string is not kept, so it fails again.
            if (map.mapString == null || map.mapSelector.isDynamic()) {
                int expectKey = 1;
                int expectValue = 2;
                int state = expectKey;
                map.mapString = map.mapSelector.evaluate(context);
                map.mappings = new Hashtable<>();
                String key = null;
                String token = "";

                // tokens alternate between the key and the value of each mapping
                for (int i = 0; i < map.mapString.length(); i++) {
                    char ch = map.mapString.charAt(i);
                    // Token characters are letters, digits, ':', '@', '#', '_', '*' and a '-' not
                    // followed by '>' and not last; everything else separates, so "a -> b, c -> d"
                    // yields tokens a, b, c, d, keeping "a-b" whole.
                    if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != ':' && ch != '@' && ch != '#' && ch != '_' && ch != '*' && (ch != '-' || i + 1 >= map.mapString.length() || map.mapString.charAt(i + 1) == '>')) {
                        if (!token.equals("")) {
                            if (state == expectKey) {
                                state = expectValue;
                                key = token.toString();
                                token = "";
                            } else {
                                state = expectKey;
                                // Stored value to key, so the table is keyed by the target name
                                // and a repeated target keeps only its last source.
                                map.mappings.put(token, key);
                                token = "";
                            }
                        }
                    } else {
                        token = token + ch;
                    }
                }

                // A trailing token must complete a pair; "a -> b -> c" ends with c as a key and
                // fails, and the failed string is not cached.
                if (!token.equals("")) {
                    if (state != expectValue) {
                        map.mapString = null;
                        throw new ElementException(map.getTagName(), "Invalid map string.", map.source);
                    }

                    map.mappings.put(token, key);
                } else if (state == expectValue) {
                    map.mapString = null;
                    throw new ElementException(map.getTagName(), "Invalid map string.", map.source);
                }
            }

            boolean aggregate = false;
            Enumeration keys = map.mappings.keys();

            while (keys.hasMoreElements() || aggregate && map.mappings.size() > 1) {
                // A wildcard mapping must be the only one; the check runs before the next key, and
                // once more after the last one, so other mappings fail in whatever order they come.
                if (aggregate) {
                    throw new ElementException(map.getTagName(), "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.", map.source);
                }

                String target = (String) keys.nextElement();
                String sourceName = (String) map.mappings.get(target);
                int targetWildcard = target.indexOf('*');
                int sourceWildcard = sourceName.indexOf('*');
                // A wildcard in the source requires one in the target; each match is renamed to
                // the target's text before '*' plus the match from the source wildcard's position,
                // so "in:*" to "out:*" turns "in:name" into "out:name".
                if (sourceWildcard != -1) {
                    aggregate = true;
                    if (targetWildcard == -1) {
                        throw new ElementException(map.getTagName(), "If the source maps to more than one attribute, the destination cannot be a single attribute.", map.source);
                    }

                    Vector matches = inputItem.findAttributes(sourceName);

                    for (int i = 0; i < matches.size(); ++i) {
                        String prefix = "" + target.substring(0, targetWildcard);
                        String attributeName = (String) matches.elementAt(i);
                        copyIndexed(attributeName, prefix + attributeName.substring(sourceWildcard), inputItem, outputItem);
                    }
                } else {
                    copyIndexed(sourceName, target, inputItem, outputItem);
                }
            }
        }
    }

    public String getTagName() {
        return this.tagName;
    }
}
