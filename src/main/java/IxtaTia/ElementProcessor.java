/*
 * Abstract contract for element processors: prepare a definition, bind named parameter values,
 * run, or process an element source.
 */
package IxtaTia;

abstract class ElementProcessor {
    public abstract PreparedElement prepare(ElementDefinition definition) throws Exception;

    public abstract void bindParameter(String name, ParameterValue value);

    public abstract void run() throws Exception;

    public abstract void process(ElementSource source);
}
