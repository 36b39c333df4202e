package IxtaTia;

/**
 * What a select works with: the request's properties, the statement, the connection and its
 * server version, the query builder (whose unsupported parts go to the statement's callback) and
 * the executor, whose cursor later pages of the statement reuse.
 */
public abstract class AbstractSelect {
	protected DocumentKey props;
	protected ParamSource statement;
	protected ElasticsearchConnection connection;
	protected double version;
	protected ElasticsearchQueryBuilder queryBuilder;
	protected RequestExecutor executor;
	/**
	 * The fields are set only by initialize, so it must run before a subclass uses them.
	 */
	protected SchemaInfo functionContext;

	public abstract void execute(SchemaWriter writer) throws SchemaException;

	protected void initialize(SchemaWriter writer) {
		this.props = writer.getProperties();
		this.statement = (ParamSource)writer.getValue("source");
		this.connection = (ElasticsearchConnection)writer.getValue("connection");
		this.executor = (RequestExecutor)writer.getValue("executor");
		// This is 7.0 when esversion is not given.
		this.version = StringUtils.toDouble(props.getValue("esversion"), 7.0);
		this.queryBuilder = new ElasticsearchQueryBuilder();
		this.queryBuilder.setVersion(this.version);
		// This is 0 when PageSize is not given.
		this.queryBuilder.setMaxResultSize(StringUtils.toInt(props.getValue("PageSize"), 0));
		this.queryBuilder.setCallback((QueryCallback)writer.getValue("callback"));
	}

	/**
	 * A dotted name "index.a.b" as a table of the array a/b of the index, read as relational rows.
	 */
	protected ParameterMap lookupTable(String tableName) {
		return ConnectionProps.parseTableName(tableName);
	}

	/**
	 * The executor holds the cursor, so a later page of the same statement finds the one an
	 * earlier page stored.
	 */
	protected static ScrollCursor getCachedCursor(RequestExecutor executor) {
		return executor.getCursor();
	}

	protected static void cacheCursor(RequestExecutor executor, ScrollCursor cursor) {
		executor.setCursor(cursor);
	}

	/**
	 * A new cursor for the statement; in point in time mode (with a PITDuration other than "0")
	 * it opens the point in time on the index.
	 */
	protected static ScrollCursor createCursor(RequestExecutor executor, DocumentKey props, String index) throws SchemaException {
		// The match is case-insensitive, so "PIT" also selects point in time mode.
		boolean pointInTime = StringUtils.equalsIgnoreCase(props.getValue("PaginationMode"), "pit");
		String id = "";
		// An empty PITDuration counts as "1m". "0" opens no point in time and leaves the cursor
		// with an empty id.
		if (pointInTime && !StringUtils.defaultIfEmpty(props.getValue("PITDuration"), "1m").equals("0")) {
			ElasticRequest request = new ElasticRequest(props, props);
			// The index is encoded as one path segment, so a character such as '/' in its name
			// cannot change the URL's path.
			request.setUrl(request.getBaseUrl() + StringUtils.encodePathSegment(index) + "/_pit?keep_alive=" + StringUtils.defaultIfEmpty(props.getValue("PITDuration"), "1m"));
			request.setMethod("POST");
			// The cursor keeps the id found at $.id of the server's answer.
			id = ElasticRequest.find(request.send(true), "$.id");
		}
		return new ScrollCursor(props, pointInTime, id);
	}
}
