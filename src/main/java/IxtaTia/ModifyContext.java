package IxtaTia;

/**
 * What a write works with: its properties and named objects (its attributes: "source",
 * "connection", "executor"), the rows it writes out, and the result it hands back instead.
 */
public class ModifyContext extends SchemaWriter {
	private Object result;

	public ModifyContext(DocumentKey properties, DocumentKey connection) {
		super(properties, connection);
	}

	/**
	 * Named objects such as "source", "connection" or "executor" are read through getValue.
	 */
	public Object getAttribute(String name) {
		return getValue(name);
	}

	/**
	 * Each call replaces the previous result; only the last one set is kept.
	 */
	public void setResult(Object result) {
		this.result = result;
	}
}
