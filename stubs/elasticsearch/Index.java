// Stand-in for Elasticsearch, used by the tests and the README (not part of the driver):
// one in-memory index, its mapping, and how field values are read and compared.
package elasticsearch;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import elasticsearch.ElasticsearchStandIn.ApiError;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** An index: documents in write order and a mapping, explicit or learnt from the documents. */
final class Index {
	static final ObjectMapper M = new ObjectMapper().setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?(Z|[+-]\\d{2}:?\\d{2})?)?");
	private static final DateTimeFormatter PARSE = new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd().optionalStart().appendOffset("+HHMM", "Z").optionalEnd().toFormatter();
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** A stored document; a write replaces it, so snapshots (point in time) keep the old one. */
	record Doc(String id, ObjectNode src, long version, long seq) {}

	/** A field as a query names it: the source path it reads and its mapped type; the _index metadata field holds its index's name. */
	record Field(String path, String type, String index) {
		Field(String path, String type) {
			this(path, type, null);
		}

		String kind() {
			return Index.kind(type);
		}

		/** The values of the field in a source. */
		List<JsonNode> values(JsonNode src) {
			return index != null ? List.of(M.getNodeFactory().textNode(index)) : Index.values(src, path);
		}
	}

	final String name;
	final String uuid = ElasticsearchStandIn.newId();
	final long created = System.currentTimeMillis();
	final Map<String, Doc> docs = new LinkedHashMap<>();
	ObjectNode props = M.createObjectNode();
	long seq;

	Index(String name) {
		this.name = name;
	}

	/** Stores a document at the end of the write order. */
	Doc put(String id, ObjectNode src, long version) {
		learn(props, src);
		docs.remove(id);
		Doc d = new Doc(id, src, version, seq++);
		docs.put(id, d);
		return d;
	}

	/** The mapping as GET _mapping shows it (properties sorted by name). */
	ObjectNode mappings() {
		ObjectNode m = M.createObjectNode();
		if (!props.isEmpty()) {
			m.set("properties", sorted(props));
		}
		return m;
	}

	private static ObjectNode sorted(JsonNode props) {
		ObjectNode out = M.createObjectNode();
		Map<String, JsonNode> byName = new TreeMap<>();
		props.fields().forEachRemaining(e -> byName.put(e.getKey(), e.getValue()));
		byName.forEach((k, v) -> {
			ObjectNode f = v.deepCopy();
			if (f.has("properties")) {
				f.set("properties", sorted(f.get("properties")));
			}
			out.set(k, f);
		});
		return out;
	}

	/** Dynamic mapping: adds the fields of a document that the mapping lacks. */
	private static void learn(ObjectNode props, JsonNode obj) {
		for (Iterator<Map.Entry<String, JsonNode>> it = obj.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			learnValue(props, e.getKey(), e.getValue());
		}
	}

	private static void learnValue(ObjectNode props, String name, JsonNode v) {
		if (v.isArray()) {
			v.forEach(x -> learnValue(props, name, x));
			return;
		}
		JsonNode f = props.get(name);
		if (v.isNull() || (f != null && !v.isObject())) {
			return;
		}
		if (v.isObject()) {
			if (f == null) {
				f = props.putObject(name).set("properties", M.createObjectNode());
			}
			if (f.has("properties")) {
				learn((ObjectNode) f.get("properties"), v);
			}
			return;
		}
		ObjectNode n = props.putObject(name);
		if (v.isBoolean()) {
			n.put("type", "boolean");
		}
		else if (v.isIntegralNumber()) {
			n.put("type", "long");
		}
		else if (v.isNumber()) {
			// Elasticsearch maps a JSON floating-point value to float, not double.
			n.put("type", "double");
		}
		else if (DATE.matcher(v.asText()).matches() && isDate(v.asText())) {
			n.put("type", "date");
		}
		else {
			n.put("type", "text");
			n.putObject("fields").putObject("keyword").put("type", "keyword").put("ignore_above", 256);
		}
	}

	/** Resolves a dotted field name, or a text field's sub-field such as name.keyword; null when unmapped. */
	Field field(String name) {
		if (name.equals("_index")) {
			return new Field(name, "keyword", this.name);
		}
		JsonNode cur = null;
		JsonNode p = props;
		String path = "";
		for (String part : name.split("\\.")) {
			JsonNode f = p == null ? null : p.get(part);
			if (f == null && cur != null && cur.path("fields").has(part)) {
				return new Field(path, cur.path("fields").path(part).path("type").asText("keyword"));
			}
			if (f == null) {
				return null;
			}
			cur = f;
			path = path.isEmpty() ? part : path + "." + part;
			p = f.get("properties");
		}
		return new Field(path, cur.path("type").asText("object"));
	}

	/** The leaf fields of the mapping in name order (objects walked; nested fields and sub-fields left out). */
	List<Field> leaves() {
		List<Field> out = new ArrayList<>();
		leaves(sorted(props), "", out);
		return out;
	}

	private static void leaves(JsonNode props, String prefix, List<Field> out) {
		props.fields().forEachRemaining(e -> {
			if (e.getValue().path("type").asText().equals("nested")) {
				return;
			}
			if (e.getValue().has("properties")) {
				leaves(e.getValue().get("properties"), prefix + e.getKey() + ".", out);
			}
			else {
				out.add(new Field(prefix + e.getKey(), e.getValue().path("type").asText()));
			}
		});
	}

	/** The values at a dotted path of a source; arrays at any level give all their elements. */
	static List<JsonNode> values(JsonNode src, String path) {
		List<JsonNode> out = new ArrayList<>();
		collect(src, path.split("\\."), 0, out);
		return out;
	}

	/** A source that holds one object of a nested path at that path, as nested queries and aggregations read it. */
	static ObjectNode nestedSource(String path, JsonNode value) {
		ObjectNode src = M.createObjectNode();
		ObjectNode at = src;
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length - 1; i++) {
			at = at.putObject(parts[i]);
		}
		at.set(parts[parts.length - 1], value);
		return src;
	}

	private static void collect(JsonNode n, String[] parts, int i, List<JsonNode> out) {
		if (n == null || n.isNull() || n.isMissingNode()) {
			return;
		}
		if (n.isArray()) {
			n.forEach(x -> collect(x, parts, i, out));
		}
		else if (i == parts.length) {
			out.add(n);
		}
		else if (n.isObject()) {
			collect(n.get(parts[i]), parts, i + 1, out);
		}
	}

	/** The values of a field of a document, each made comparable by the field's type. */
	static List<Comparable<?>> norms(Field f, JsonNode src) {
		List<Comparable<?>> out = new ArrayList<>();
		if (f != null) {
			f.values(src).forEach(v -> out.add(norm(f.type(), v)));
		}
		return out;
	}

	static String kind(String type) {
		return switch (type) {
			case "text", "match_only_text" -> "text";
			case "long", "integer", "short", "byte", "double", "float", "half_float", "scaled_float", "unsigned_long" -> "num";
			case "date", "date_nanos" -> "date";
			case "boolean" -> "bool";
			default -> "keyword";
		};
	}

	/** A value as a field of this type compares it: numbers as Double, dates as epoch millis, others as text. */
	static Comparable<?> norm(String type, JsonNode v) {
		String s = v.asText().trim();
		switch (kind(type)) {
			case "num":
				try {
					// Long fields compare as doubles here, so values beyond 2^53 can tie.
					// Elasticsearch compares them exactly.
					return v.isNumber() ? v.doubleValue() : Double.parseDouble(s);
				}
				catch (NumberFormatException e) {
					throw new ApiError(400, "query_shard_exception", "failed to create query: For input string: \"" + s + "\"");
				}
			case "date":
				return v.isNumber() ? v.longValue() : parseDate(s);
			case "bool":
				if (v.isBoolean() || s.equals("true") || s.equals("false")) {
					return v.isBoolean() ? v.booleanValue() : Boolean.valueOf(s);
				}
				throw new ApiError(400, "query_shard_exception", "failed to create query: Can't parse boolean value [" + s + "], expected [true] or [false]");
			default:
				return v.asText();
		}
	}

	/** Compares two normalized values (numbers by value, mixed kinds as text). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static int compare(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			return Double.compare(x.doubleValue(), y.doubleValue());
		}
		if (a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean isDate(String s) {
		try {
			parseDate(s);
			return true;
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	/** Parses epoch millis or strict_date_optional_time (a space may stand for the T); no offset means UTC. */
	static long parseDate(String s) {
		if (s.matches("-?\\d+")) {
			return Long.parseLong(s);
		}
		try {
			TemporalAccessor t = PARSE.parse(s.replace(' ', 'T'));
			LocalTime time = t.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(t) : LocalTime.MIDNIGHT;
			ZoneOffset off = t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(t) : ZoneOffset.UTC;
			return LocalDate.from(t).atTime(time).toInstant(off).toEpochMilli();
		}
		catch (DateTimeException e) {
			throw new ApiError(400, "parse_exception",
					"failed to parse date field [" + s + "] with format [strict_date_optional_time||epoch_millis]");
		}
	}

	static String formatDate(long millis) {
		return FORMAT.format(Instant.ofEpochMilli(millis));
	}

	/** Lowercase word tokens, as the standard analyzer gives them. */
	static List<String> tokens(String s) {
		List<String> out = new ArrayList<>();
		// Splitting at every non-letter or non-digit is cruder than the standard tokenizer's
		// Unicode word rules, which keep 3.14 as one token.
		for (String t : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!t.isEmpty()) {
				out.add(t);
			}
		}
		return out;
	}
}
