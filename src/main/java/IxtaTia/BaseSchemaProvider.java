package IxtaTia;

import java.net.URI;
import java.util.Hashtable;

/**
 * Base of the operations the driver runs inside others: the mapping schema and the SQL API, which
 * read a JSON answer themselves, and the column collector of CreateSchema.
 */
public abstract class BaseSchemaProvider {
	/**
	 * Generated key columns are named columnPrefix + key column name, "__id" by default, so they
	 * never clash with a document's own _id.
	 */
	static final String columnPrefix = "_";
	/**
	 * With columnPrefix "_" this gives "__id".
	 */
	static final String defaultKeyColumn = "_id";

	protected SchemaWriter writer;
	protected double esVersion = 7.0;
	protected JsonPathBuilder pathBuilder;
	protected int pushSchema = 1;
	protected SchemaException error;
	/** Reads the answer instead of the path builder when set (the SQL API). */
	protected SqlResponseParser parser;

	public abstract void execute(SchemaWriter writer) throws SchemaException;

	/**
	 * DOCUMENT is 0, FLATTENEDDOCUMENTS 1 and RELATIONAL 2.
	 */
	protected static int parseDataModel(String dataModel) {
		// The match is case-insensitive, and any other value, including an empty one, means
		// DOCUMENT (0). A null dataModel throws NullPointerException.
		if (dataModel.equalsIgnoreCase("RELATIONAL")) {
			return 2;
		}
		return dataModel.equalsIgnoreCase("FLATTENEDDOCUMENTS") ? 1 : 0;
	}

	protected String getBaseUrl(DocumentKey props) {
		return new ElasticRequest(props, props).getBaseUrl();
	}

	/**
	 * The path of the server's URL, ending in '/': "/" unless Server names a folder.
	 */
	protected String getBasePath(DocumentKey props) {
		// URI.create throws IllegalArgumentException when the base URL is not a valid URI.
		return URI.create(getBaseUrl(props)).getPath();
	}

	/**
	 * Adds each JSON path of the repeated input pathName, with the column name at the same position
	 * of attrName, to the mappings.
	 */
	protected void addResponseMappings(SchemaWriter writer, Hashtable mappings, String pathName, String attrName) {
		// Pairing stops at the shorter of the two inputs, and the extra entries of the longer are
		// ignored. A repeated path keeps the last column name. Hashtable refuses a null path or
		// name.
		for (int i = 0; i < writer.getCount(pathName) && i < writer.getCount(attrName); i++) {
			mappings.put(writer.getValue(pathName, i), writer.getValue(attrName, i));
		}
	}

	protected void prepareRequest(ElasticRequest request, DocumentKey props, String url, String method, String body) {
		request.setMethod(method);
		request.setBody(body);
	}
}
