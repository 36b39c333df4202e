package IxtaTia;

/**
 * A delete: of the document docid names, or of those requestdata's query finds
 * (_delete_by_query); the answer is one row.
 */
public class QueryOperation extends SchemaRowFactory {
	@Override
	protected String getCommand(DocumentKey props) {
		return StringUtils.defaultIfEmpty(props.getValue("apicommand"), "_doc");
	}

	@Override
	protected String getMethod(DocumentKey props) {
		// Only the default _doc delete uses DELETE; any other apicommand, such as
		// _delete_by_query, is sent as POST.
		return getCommand(props).equals("_doc") ? "DELETE" : "POST";
	}

	@Override
	protected String getRowPath(DocumentKey props) {
		// The single answer row is read from the root of the JSON.
		return "/json";
	}
}
