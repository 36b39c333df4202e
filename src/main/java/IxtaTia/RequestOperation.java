/*
 * Builds a write request from the props: the command is apicommand or else _doc, the method is
 * httpmethod or else POST, postdata is the body, and each answer row starts at /json.
 */
package IxtaTia;

/**
 * A write that posts postdata; the answer is one row.
 */
public class RequestOperation extends SchemaRowFactory {
	@Override
	protected String getCommand(DocumentKey props) {
		return StringUtils.defaultIfEmpty(props.getValue("apicommand"), "_doc");
	}

	@Override
	protected String getBody(DocumentKey props) {
		return props.getValue("postdata");
	}

	@Override
	protected String getMethod(DocumentKey props) {
		return StringUtils.defaultIfEmpty(props.getValue("httpmethod"), "POST");
	}

	@Override
	protected String getRowPath(DocumentKey props) {
		return "/json";
	}
}
