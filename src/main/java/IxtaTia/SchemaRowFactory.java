package IxtaTia;

/**
 * A search: its answer's hits (or the rows its repeat elements name) become rows. A record lookup
 * (isRecordLookup) reads the one document docid names instead.
 */
public class SchemaRowFactory {
	/**
	 * The API command when the properties name none.
	 */
	protected String getCommand(DocumentKey props) {
		// A missing or empty apicommand falls back to _doc for a record lookup, _search otherwise.
		return StringUtils.defaultIfEmpty(props.getValue("apicommand"), StringUtils.toBoolean(props.getValue("isRecordLookup"), false) ? "_doc" : "_search");
	}

	protected String getBody(DocumentKey props) {
		return props.getValue("requestdata");
	}

	protected String getMethod(DocumentKey props) {
		// Without an httpmethod, a request body makes it POST and no body makes it GET.
		return StringUtils.defaultIfEmpty(props.getValue("httpmethod"), StringUtils.isEmpty(getBody(props)) ? "GET" : "POST");
	}

	/**
	 * The path of the rows when the properties name no repeat element.
	 */
	protected String getRowPath(DocumentKey props) {
		// A record lookup's rows sit under /json; a search's rows sit at the document root.
		return StringUtils.toBoolean(props.getValue("isRecordLookup"), false) ? "/json" : JsonPaths.DOCUMENT_ROOT;
	}
}
