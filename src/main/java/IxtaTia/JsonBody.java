package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON document a write sends, built from values set at paths (see JsonBuilder) with the
 * QueryNode.TYPE_ types. JSON text is read in, so values set later below it change it field by
 * field. Strict bodies refuse a value that is not of its type; others write it as a string.
 * Without compact the document is indented; null values are left out unless includeNulls.
 */
public class JsonBody extends JsonBuilder {
	private static final JsonFactory FACTORY = new JsonFactory();
	private boolean strict = false;
	private boolean compact = false;
	private boolean includeNulls = true;

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public boolean isStrict() {
		return strict;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public void setIncludeNulls(boolean includeNulls) {
		this.includeNulls = includeNulls;
	}

	public boolean isIncludeNulls() {
		return includeNulls;
	}

	/**
	 * Sets JSON text at the path.
	 */
	public void setValue(String path, String json) throws SchemaException {
		try {
			put(path, parse(json));
		}
		catch (IOException e) {
			throw new SchemaException("JsonBody", "Invalid JSON at " + path + ": " + ExceptionUtils.describe(e));
		}
	}

	/**
	 * Sets a value of one of the QueryNode.TYPE_ types at the path.
	 */
	public void setValue(String path, String value, int type) throws CDataException {
		// A null value is treated like TYPE_NULL. With includeNulls off the path is left
		// untouched, so an earlier value there stays.
		if (value == null || type == QueryNode.TYPE_NULL) {
			if (includeNulls) {
				put(path, "null");
			}
			return;
		}
		Object json = null;
		try {
			if (type == QueryNode.TYPE_JSON) {
				json = parse(value);
			}
			else if (type == QueryNode.TYPE_NUMBER) {
				// BigDecimal both checks and normalises the number: " 1.50 " becomes 1.50, and 1e3
				// becomes 1E+3.
				json = new BigDecimal(value.trim()).toString();
			}
			else if (type == QueryNode.TYPE_BOOLEAN && value.trim().matches("(?i)true|false")) {
				json = value.trim().toLowerCase();
			}
		}
		catch (IOException | NumberFormatException e) {
			// Unparsable input falls back to a quoted string unless the body is strict.
			json = null;
		}
		// Strings never fail. Every other type that produced no JSON fails when strict.
		if (json == null && strict && type != QueryNode.TYPE_STRING) {
			throw new CDataException("'" + value + "' is not a valid " + (type == QueryNode.TYPE_JSON ? "JSON" : type == QueryNode.TYPE_NUMBER ? "number" : "boolean") + " value.");
		}
		put(path, json != null ? json : StringUtils.toJsonString(value));
	}

	/**
	 * Reads JSON text into objects (Map), arrays (List) and the JSON text of plain values.
	 */
	private static Object parse(String text) throws IOException {
		try (JsonParser parser = FACTORY.createParser(text)) {
			parser.nextToken();
			Object value = read(parser);
			// Trailing text fails the whole value, so "1 2" is not read as 1.
			if (parser.nextToken() != null) {
				throw new IOException("Unexpected text after the value.");
			}
			return value;
		}
	}

	private static Object read(JsonParser parser) throws IOException {
		switch (parser.currentToken()) {
			case START_OBJECT:
				Map<String, Object> object = new LinkedHashMap<>();
				// The loop ends at END_OBJECT, the only other token inside an object.
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String name = parser.currentName();
					parser.nextToken();
					object.put(name, read(parser));
				}
				return object;
			case START_ARRAY:
				List<Object> array = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					array.add(read(parser));
				}
				return array;
			case VALUE_STRING:
				// Strings are kept as quoted JSON text, so write can emit every plain value
				// unchanged.
				return StringUtils.toJsonString(parser.getText());
			default:
				// Numbers, true, false and null keep their literal JSON text.
				return parser.getText();
		}
	}

	@Override
	public String toString() {
		String json = super.toString();
		if (compact) {
			return json;
		}
		StringWriter out = new StringWriter();
		// Indents by re-reading the compact text and copying it through a pretty printer.
		try (JsonParser parser = FACTORY.createParser(json); JsonGenerator generator = FACTORY.createGenerator(out).useDefaultPrettyPrinter()) {
			parser.nextToken();
			generator.copyCurrentStructure(parser);
		}
		catch (IOException e) {
			// Reported unchecked, because toString cannot throw a checked exception.
			throw new SqlRuntimeException(e);
		}
		return out.toString();
	}
}
