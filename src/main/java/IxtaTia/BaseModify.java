package IxtaTia;

/**
 * What a write works with, read from its context by prepare: the request's properties, the
 * statement, the connection and its server version, the executor, and the query builder that
 * turns a WHERE clause into the document key or a query.
 */
public abstract class BaseModify {
	protected DocumentKey params;
	protected ParamSource statement;
	protected ElasticsearchConnection connection;
	protected RequestExecutor executor;
	/**
	 * 7.0 applies until prepare runs, and again when esversion is not given.
	 */
	protected double esVersion = 7.0;
	protected ElasticsearchQueryBuilder attributeBuilder;

	public abstract void execute(ModifyContext context) throws SchemaException;

	/**
	 * This must run before execute uses any field; until then they are null.
	 */
	protected void prepare(ModifyContext context) {
		params = context.getProperties();
		statement = (ParamSource)context.getAttribute("source");
		connection = (ElasticsearchConnection)context.getAttribute("connection");
		executor = (RequestExecutor)context.getAttribute("executor");
		esVersion = StringUtils.toDouble(params.getValue("esversion"), 7.0);
		attributeBuilder = new ElasticsearchQueryBuilder();
		attributeBuilder.setVersion(esVersion);
	}
}
