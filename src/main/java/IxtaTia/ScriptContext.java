package IxtaTia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One run of a script: its items, the line running, the elements inside and the output so far.
 */
public class ScriptContext {
    private final EngineCore engine;
    private final Hashtable<String, Item> items = new Hashtable<>();
    /**
     * The items written to, in the order first asked for; they end the script's output.
     */
    final Vector<Item> outputs = new Vector<>();
    final StringBuilder output = new StringBuilder();
    private final Vector<ScriptElement> running = new Vector<>();
    /**
     * The line of the element running, which each element sets as it starts; describe puts it in
     * the error text.
     */
    private int location;

    ScriptContext(EngineCore engine) {
        this.engine = engine;
    }

    void setLocation(int location) {
        this.location = location;
    }

    void enter(ScriptElement element) {
        this.running.add(element);
    }

    /**
     * The element leaves the run; an info element's output goes to the script's output.
     */
    void exit(ScriptElement element) {
        this.running.remove(element);
        if (element instanceof InfoElement) {
            // The info element's text is added when it exits, not when it enters.
            this.output.append(((InfoElement) element).getElement());
        }
    }

    /**
     * Reports an element's error to the engine's messages; the element throws it on.
     */
    void onError(ScriptElement element, SchemaException e) {
        this.engine.report(describe(e));
    }

    String describe(SchemaException e) {
        return e.getCode() + " (line " + this.location + "): " + e.getMessage();
    }

    /**
     * The item of that name, or null when the script has none.
     */
    Item getInput(String name) {
        // Never creates an item, so reading an unknown name adds nothing to outputs.
        return this.items.get(name);
    }

    /**
     * The item of that name, made when missing; it becomes part of the output.
     */
    Item getOutput(String name) {
        Item item = getItem(name);
        // Each item goes into outputs once, however often it is asked for, in first-request order.
        if (!this.outputs.contains(item)) {
            this.outputs.add(item);
        }
        return item;
    }

    Item getItem(String name) {
        // Inputs and outputs share this map, so an item set earlier is what getInput later finds.
        return this.items.computeIfAbsent(name, Item::new);
    }
}
