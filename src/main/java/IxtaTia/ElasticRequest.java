/*
 * Builds and sends one HTTP request through a JDK HttpClient shared by the process. The caller
 * sets the URL, either whole or as a path under the server's base, along with the method, body and
 * headers, and then calls send. send adds basic authentication when a User is set and stores the
 * response status in a field. getErrorMessage reads that field, so its message describes the last
 * send. find pulls one scalar value out of a JSON answer by a short dollar path, streaming tokens
 * with Jackson instead of building a tree.
 */
package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One HTTP request to the Elasticsearch server that Server and Port name, with User and Password
 * as basic authentication.
 */
public class ElasticRequest {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private final DocumentKey props;
	private final DocumentKey connection;
	private String url;
	private String method = "GET";
	private String body = "";
	private String contentType = "application/json";
	private String accept = "application/json";
	/**
	 * These are the paths find reads from an error answer to get the type and reason shown in
	 * getErrorMessage.
	 */
	private String errorTypePath = "$.error.type";
	private String errorReasonPath = "$.error.reason";
	private int status;

	public ElasticRequest(DocumentKey props, DocumentKey connection) {
		this.props = props;
		this.connection = connection;
	}

	/**
	 * The value comes from connection, or from props when connection's value is empty.
	 */
	private String property(String name) {
		return StringUtils.defaultIfEmpty(connection.getValue(name), props.getValue(name));
	}

	/**
	 * The server's URL with its port, ending in '/': Server=http://host and Port=9200 give
	 * "http://host:9200/".
	 */
	public String getBaseUrl() {
		String server = StringUtils.defaultIfEmpty(property("Server"), "http://127.0.0.1");
		if (server.indexOf("://") < 0) {
			server = "http://" + server;
		}
		URI uri = URI.create(server);
		String port = uri.getPort() > 0 ? "" : ":" + StringUtils.defaultIfEmpty(property("Port"), "9200");
		String path = StringUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
		return uri.getScheme() + "://" + uri.getHost() + port + path;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A path below the server, such as "/_sql?format=json".
	 */
	public void setPath(String path) {
		String base = getBaseUrl();
		this.url = base.substring(0, base.indexOf('/', base.indexOf("://") + 3)) + (path.startsWith("/") ? path : "/" + path);
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setBody(String body) {
		// A null body is stored as "", so send treats it as having no body.
		this.body = body == null ? "" : body;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public void setErrorTypePath(String path) {
		this.errorTypePath = path;
	}

	public void setErrorReasonPath(String path) {
		this.errorReasonPath = path;
	}

	/**
	 * Sends the request and returns the answer's body; an error status is thrown as the error the
	 * server describes unless failOnError is off.
	 */
	public byte[] send(boolean failOnError) throws SchemaException {
		// An empty body is sent with no body publisher and without a Content-Type header.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", accept)
			.method(method, StringUtils.isEmpty(body) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (!StringUtils.isEmpty(body)) {
			request.header("Content-Type", contentType);
		}
		if (!StringUtils.isEmpty(property("User"))) {
			// The credentials "user:password" are encoded as UTF-8 and then Base64; a missing
			// password gives "user:".
			String credentials = property("User") + ":" + StringUtils.defaultIfEmpty(property("Password"), "");
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		byte[] answer;
		try {
			HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			status = response.statusCode();
			answer = response.body();
		}
		catch (Exception e) {
			throw new SchemaException("ElasticRequest", "Unable to reach " + url + ": " + ExceptionUtils.describe(e));
		}
		// With failOnError off, an error answer's body is returned just as it came.
		if (failOnError && status >= 400) {
			throw new SchemaException("ElasticsearchOpsReceiveData", getErrorMessage(answer));
		}
		return answer;
	}

	/**
	 * "Elasticsearch Request Failed - status (type): reason", with type and reason read from the
	 * answer at the error paths.
	 */
	public String getErrorMessage(byte[] answer) {
		// A missing type gives empty parentheses, and a missing reason falls back to the whole
		// answer text. For example, a 404 with
		// {"error":{"type":"index_not_found_exception","reason":"no such index"}} gives
		// "Elasticsearch Request Failed - 404 (index_not_found_exception): no such index".
		return "Elasticsearch Request Failed - " + status + " (" + StringUtils.defaultIfEmpty(find(answer, errorTypePath), "") + "): " + StringUtils.defaultIfEmpty(find(answer, errorReasonPath), new String(answer, StandardCharsets.UTF_8));
	}

	/**
	 * The value at a path such as "$.error.root_cause[0].type", or null.
	 */
	static String find(byte[] json, String path) {
		// The path "$.error.root_cause[0].type" becomes the parts error, root_cause, [0] and type.
		// The first two characters, "$.", are cut off, so every path must start with them.
		String[] parts = path.replace("[", ".[").substring(2).split("\\.");
		try (JsonParser parser = new JsonFactory().createParser(json)) {
			parser.nextToken();
			for (String part : parts) {
				if (part.startsWith("[")) {
					if (parser.currentToken() != JsonToken.START_ARRAY) {
						return null;
					}
					// Counts down to element n and skips each earlier element whole, so for [1]
					// the parser stops on the first token of the second element. Reaching
					// END_ARRAY first means the array is too short, and the result is null.
					for (int i = Integer.parseInt(part.substring(1, part.length() - 1)); i >= 0; i--) {
						if (parser.nextToken() == JsonToken.END_ARRAY) {
							return null;
						}
						if (i > 0) {
							parser.skipChildren();
						}
					}
					continue;
				}
				if (parser.currentToken() != JsonToken.START_OBJECT) {
					return null;
				}
				// Steps through the field names and skips each non-matching field's value whole.
				// It stops on the matching name or on END_OBJECT, and END_OBJECT leads to null
				// below.
				while (parser.nextToken() == JsonToken.FIELD_NAME && !parser.currentName().equals(part)) {
					parser.nextToken();
					parser.skipChildren();
				}
				if (parser.currentToken() != JsonToken.FIELD_NAME) {
					return null;
				}
				parser.nextToken();
			}
			// Only a scalar is returned: an object or array at the path gives null, and any parse
			// error is caught and gives null.
			return parser.currentToken().isScalarValue() ? parser.getText() : null;
		}
		catch (Exception e) {
			return null;
		}
	}
}
