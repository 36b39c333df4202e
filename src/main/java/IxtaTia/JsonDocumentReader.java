package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Sends a request and reads the JSON answer as events for a schema provider's path builder, which
 * follows the path and hands them on to the provider; a provider with a parser has it read the
 * answer instead.
 */
public class JsonDocumentReader {
	private final ElasticRequest request;
	private BaseSchemaProvider listener;

	public JsonDocumentReader(ElasticRequest request) {
		this.request = request;
	}

	public void setListener(BaseSchemaProvider listener) {
		this.listener = listener;
	}

	/**
	 * The body the request sends.
	 */
	public void write(String body) {
		request.setBody(body);
	}

	/**
	 * Sends the request and reads the whole answer. An error answer fails the request, unless the
	 * provider's parser reads it.
	 */
	public void read() throws SchemaException {
		// A provider with its own parser gets the raw answer, even an error answer, because
		// send(false) does not fail on one.
		if (listener.parser != null) {
			listener.parser.parse(request.send(false));
			return;
		}
		byte[] answer = request.send(true);
		JsonPathBuilder events = listener.pathBuilder;
		try (JsonParser parser = new JsonFactory().createParser(answer)) {
			events.onStartDocument();
			// The root value is wrapped in the key "json", so paths start with /json as
			// JsonParseListener describes.
			events.onStartKey("json");
			parser.nextToken();
			readValue(parser, events, "json");
			events.onEndKey("json");
			events.onEndDocument();
		}
		catch (Exception e) {
			throw new SchemaException("JsonDocumentReader", "Unable to read the response: " + ExceptionUtils.describe(e));
		}
		// The answer is parsed a second time into a tree only when values are tracked;
		// CacheContent=False skips this.
		if (events.isTrackValues()) {
			events.setSource(new String(answer, java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	private void readValue(JsonParser parser, JsonParseListener events, String key) throws Exception {
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.currentName();
				events.onStartKey(name);
				parser.nextToken();
				readValue(parser, events, name);
				events.onEndKey(name);
			}
		}
		else if (parser.currentToken() == JsonToken.START_ARRAY) {
			events.onStartArray(key);
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				// Array elements have no key; "" is passed on in case an element is itself an
				// array.
				readValue(parser, events, "");
			}
			events.onEndArray(key);
		}
		else {
			// Strings keep their quotes and escapes, so "1" and 1 stay distinct.
			events.onValue(parser.currentToken() == JsonToken.VALUE_STRING ? StringUtils.toJsonString(parser.getText()) : parser.getText());
		}
	}

	public void close() {
	}
}
