package IxtaTia;

/**
 * Base of the operations that read a JSON answer themselves: the mapping schema and the SQL API.
 */
public abstract class BaseSchemaProvider {
	/**
	 * Generated key columns are named columnPrefix + key column name, "__id" by default, so they
	 * never clash with a document's own _id.
	 */
	static final String columnPrefix = "_";
	static final String defaultKeyColumn = "_id";

	protected SchemaWriter writer;
	protected double esVersion = 7.0;
	protected JsonPathBuilder pathBuilder;
	protected int pushSchema = 1;
	protected SchemaException error;

	public abstract void execute(SchemaWriter writer) throws SchemaException;

	/**
	 * DOCUMENT is 0, FLATTENEDDOCUMENTS 1 and RELATIONAL 2.
	 */
	protected static int parseDataModel(String dataModel) {
		if (dataModel.equalsIgnoreCase("RELATIONAL")) {
			return 2;
		}
		return dataModel.equalsIgnoreCase("FLATTENEDDOCUMENTS") ? 1 : 0;
	}

	protected String getBaseUrl(DocumentKey props) {
		return new ElasticRequest(props, props).getBaseUrl();
	}

	protected void prepareRequest(ElasticRequest request, DocumentKey props, String url, String method, String body) {
		request.setMethod(method);
		request.setBody(body);
	}
}
