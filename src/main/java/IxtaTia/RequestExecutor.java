/*
 * The executor keeps one writer plus a delivery target: a row source, a result callback, or
 * neither. run builds the URL from props, sends the request and feeds the answer to a
 * JsonArrayHandler that has this executor as its stream handler. processRow then reads the props
 * that run stored and routes each row to the target. executeSearch clears the target for its own
 * run and restores it afterwards, so processRow must not be called before some run has set props.
 */
package IxtaTia;

/**
 * Sends an operation's request and turns the answer into rows. The URL comes from the
 * properties: esindex, estype, apicommand (else the operation's own), docid and the
 * QueryParamName/QueryParamValue pairs; the body is requestdata or postdata. Each row goes to the
 * operation's callback, which writes it out (endRow) or lets it drop.
 */
public class RequestExecutor {
	private SchemaWriter writer;
	private DocumentKey props;
	private RowSource rowSource;
	private ResultCallback resultCallback;
	private ScrollCursor cursor;

	public RequestExecutor(SchemaWriter writer) {
		this.writer = writer;
	}

	public void setWriter(SchemaWriter writer) {
		this.writer = writer;
	}

	public ScrollCursor getCursor() {
		return cursor;
	}

	public void setCursor(ScrollCursor cursor) {
		this.cursor = cursor;
	}

	public void execute(SchemaRowFactory operation, DocumentKey props, RowSource source) throws SchemaException {
		this.rowSource = source;
		this.resultCallback = null;
		run(operation, props, writer);
	}

	public void execute(SchemaRowFactory operation, DocumentKey props, ResultCallback callback) throws SchemaException {
		this.rowSource = null;
		this.resultCallback = callback;
		run(operation, props, writer);
	}

	/**
	 * Runs a search and returns all of its rows.
	 */
	public DocumentKey[] executeSearch(SchemaRowFactory operation, DocumentKey props) throws SchemaException {
		// Rows gather in a fresh writer on the same connection, so the executor's own writer and
		// its current row are untouched.
		SchemaWriter rows = new SchemaWriter(props, writer.getConnection());
		RowSource previousSource = rowSource;
		ResultCallback previousCallback = resultCallback;
		rowSource = null;
		resultCallback = null;
		try {
			run(operation, props, rows);
		}
		finally {
			// Restored in finally, so a failing search still leaves the earlier source or callback
			// in place.
			rowSource = previousSource;
			resultCallback = previousCallback;
		}
		return rows.getRows().toArray(new DocumentKey[0]);
	}

	private void run(SchemaRowFactory operation, DocumentKey props, SchemaWriter target) throws SchemaException {
		this.props = props;
		StringBuilder path = new StringBuilder();
		// Each part adds an encoded segment and a slash only when it is non-empty: esindex=logs,
		// no estype, command _search and docid 7 give logs/_search/7.
		for (String part : new String[] {props.getValue("esindex"), props.getValue("estype")}) {
			if (!StringUtils.isEmpty(part)) {
				path.append(StringUtils.encodePathSegment(part)).append('/');
			}
		}
		path.append(operation.getCommand(props));
		if (!StringUtils.isEmpty(props.getValue("docid"))) {
			path.append('/').append(StringUtils.encodePathSegment(props.getValue("docid")));
		}
		// The i-th QueryParamName pairs with the i-th QueryParamValue. Names go in as they are and
		// values are encoded, with a missing value written as empty: two pairs give ?a=1&b=2.
		for (int i = 0; i < props.countValues("QueryParamName"); i++) {
			path.append(i == 0 ? '?' : '&').append(props.getValue("QueryParamName", i)).append('=').append(StringUtils.encodePathSegment(StringUtils.defaultIfEmpty(props.getValue("QueryParamValue", i), "")));
		}
		ElasticRequest request = new ElasticRequest(props, target.getConnection());
		request.setUrl(request.getBaseUrl() + path);
		request.setMethod(operation.getMethod(props));
		request.setBody(operation.getBody(props));
		// A _bulk body is newline-delimited JSON rather than one JSON document.
		if (operation.getCommand(props).endsWith("_bulk")) {
			request.setContentType("application/x-ndjson");
		}
		byte[] answer = request.send(true);

		// The default is added to the caller's props themselves, so a later run with the same
		// props keeps this row path.
		if (props.countValues("repeatelement") == 0) {
			props.addValue("repeatelement", operation.getRowPath(props));
		}
		JsonArrayHandler handler = new JsonArrayHandler(target);
		handler.configure(props);
		String dataModel = StringUtils.defaultIfEmpty(props.getValue("datamodel"), "DOCUMENT");
		handler.setArrayMode(dataModel);
		handler.setFlattenDocuments(!dataModel.equalsIgnoreCase("DOCUMENT"));
		handler.setBasePath(JsonPaths.DOCUMENT_ROOT);
		// Without keycolumnname the default key column is used, always behind the column prefix.
		handler.handleMatchedValue(BaseSchemaProvider.columnPrefix + StringUtils.defaultIfEmpty(props.getValue("keycolumnname"), BaseSchemaProvider.defaultKeyColumn));
		handler.streamHandler = this;
		// The page token is cleared before parsing, so a token from an earlier answer does not
		// carry over.
		target.setPageToken(null);
		handler.parse(answer);
	}

	/**
	 * Prepares the row the parser has put into the writer and hands it to the callback. Without a
	 * callback every row goes out.
	 */
	public void processRow(SchemaWriter context) throws SchemaException {
		DocumentKey row = context.currentRow();
		// Copies the idcolumn value into the column idcolumnmap names; nothing happens when
		// idcolumnmap is empty.
		if (!StringUtils.isEmpty(props.getValue("idcolumnmap"))) {
			row.setValue(props.getValue("idcolumnmap"), row.getValue(props.getValue("idcolumn")));
		}
		for (int i = 0; i < props.countValues("MissingValueAttrName"); i++) {
			// A value equal to its configured default becomes null: with MissingValueAttrDefault
			// -1, a value of -1 is cleared.
			if (StringUtils.equalsValue(row.getValue(props.getValue("MissingValueAttrName", i)), props.getValue("MissingValueAttrDefault", i))) {
				row.setValue(props.getValue("MissingValueAttrName", i), null);
			}
		}
		for (int i = 0; i < props.countValues("DateAttrName"); i++) {
			String name = props.getValue("DateAttrName", i);
			// DateAttrFormat may list several formats joined by "||".
			row.setValue(name, ElasticsearchQueryBuilder.parseDateValue(row.getValue(name), StringUtils.split(props.getValue("DateAttrFormat", i), true, "||")));
		}
		// A row source wins over a callback; when neither is set, the row is written straight out.
		if (rowSource != null) {
			rowSource.fetchNext(row);
		}
		else if (resultCallback != null) {
			// The callback gets a copy, because the writer's row may be discarded just below.
			DocumentKey copy = new DocumentKey();
			StringUtils.copyProperties(row, copy, true);
			resultCallback.onRow(copy);
		}
		else {
			context.nextRow();
		}
		// If nothing moved the writer to a new row, the row was not written out and is dropped so
		// it does not leak into the next one.
		if (context.currentRow() == row) {
			context.discardRow();
		}
	}

	public DocumentKey createRow() {
		return new DocumentKey();
	}

	public DocumentKey getResultRow() {
		return writer.currentRow();
	}

	/**
	 * Writes the current row out.
	 */
	public void endRow() {
		// This always writes to the executor's own writer, even during executeSearch.
		writer.nextRow();
	}

	public void close() throws SchemaException {
		if (cursor != null) {
			cursor.close();
		}
	}
}
