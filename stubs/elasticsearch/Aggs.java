// Stand-in for Elasticsearch, used by the tests and the README (not part of the driver):
// aggregations (terms, composite, nested, avg, sum, min, max, value_count, cardinality).
package elasticsearch;

import static elasticsearch.Index.M;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import elasticsearch.ElasticsearchStandIn.ApiError;
import elasticsearch.Index.Field;
import elasticsearch.Search.Hit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Computes the aggregations of a search over its matching hits. */
final class Aggs {
	private static final JsonNodeFactory F = M.getNodeFactory();

	private record Bucket(Object key, ObjectNode json) {}

	static ObjectNode run(JsonNode defs, List<Hit> hits) {
		ObjectNode out = M.createObjectNode();
		defs.fields().forEachRemaining(e -> out.set(e.getKey(), one(e.getValue(), hits)));
		return out;
	}

	private static JsonNode one(JsonNode def, List<Hit> hits) {
		JsonNode sub = def.has("aggs") ? def.get("aggs") : def.get("aggregations");
		for (String type : (Iterable<String>) def::fieldNames) {
			JsonNode a = def.get(type);
			switch (type) {
				// meta is skipped here and does not come back in the response, whereas
				// Elasticsearch returns it with the aggregation's result.
				case "aggs", "aggregations", "meta":
					continue;
				case "terms":
					return terms(a, sub, hits);
				case "composite":
					return composite(a, sub, hits);
				case "nested":
					return nested(a.path("path").asText(), sub, hits);
				case "avg", "sum", "min", "max", "value_count", "cardinality":
					return metric(type, a.path("field").asText(), hits);
				default:
					throw new ApiError(400, "parsing_exception", "Unknown aggregation type [" + type + "]");
			}
		}
		throw new ApiError(400, "parsing_exception", "Missing definition for aggregation");
	}

	/** A key as a response shows it: integers of long fields as longs, dates as epoch millis. */
	static JsonNode keyNode(Object v, String type) {
		if (v instanceof Double d) {
			return type.matches("long|integer|short|byte|unsigned_long") ? F.numberNode(d.longValue()) : F.numberNode(d);
		}
		return v == null ? F.nullNode() : v instanceof Long l ? F.numberNode(l) : v instanceof Boolean b ? F.booleanNode(b) : F.textNode(v.toString());
	}

	private static List<Comparable<?>> values(Hit h, String field) {
		return Index.norms(h.ix.field(field), h.doc.src());
	}

	private static String type(List<Hit> hits, String field) {
		for (Hit h : hits) {
			Field f = h.ix.field(field);
			if (f != null) {
				return f.type();
			}
		}
		return "keyword";
	}

	private static ObjectNode bucket(JsonNode key, String text, List<Hit> hits, JsonNode sub) {
		ObjectNode b = M.createObjectNode();
		b.set("key", key);
		if (text != null) {
			b.put("key_as_string", text);
		}
		b.put("doc_count", hits.size());
		return sub == null ? b : b.setAll(run(sub, hits));
	}

	private static JsonNode terms(JsonNode a, JsonNode sub, List<Hit> hits) {
		String field = a.path("field").asText();
		String type = type(hits, field);
		Map<Object, List<Hit>> groups = new LinkedHashMap<>();
		for (Hit h : hits) {
			List<Comparable<?>> vs = values(h, field);
			if (vs.isEmpty() && a.has("missing")) {
				vs = List.of(Index.norm(type, a.get("missing")));
			}
			for (Object v : new HashSet<>(vs)) {
				groups.computeIfAbsent(v, k -> new ArrayList<>()).add(h);
			}
		}
		List<Bucket> buckets = new ArrayList<>();
		groups.forEach((k, list) -> {
			String text = Index.kind(type).equals("date") ? Index.formatDate((Long) k) : k instanceof Boolean ? k.toString() : null;
			buckets.add(new Bucket(k, bucket(k instanceof Boolean x ? F.numberNode(x ? 1 : 0) : keyNode(k, type), text, list, sub)));
		});
		Comparator<Bucket> byKey = (x, y) -> Index.compare(x.key(), y.key());
		Comparator<Bucket> order = Comparator.<Bucket>comparingInt(x -> -x.json().get("doc_count").asInt()).thenComparing(byKey);
		JsonNode o = a.path("order");
		for (JsonNode spec : o.isArray() ? o : List.of(o)) {
			for (String name : (Iterable<String>) spec::fieldNames) {
				boolean desc = spec.get(name).asText().equalsIgnoreCase("desc");
				Comparator<Bucket> c = name.equals("_key") ? byKey : name.equals("_count") ? Comparator.comparingInt(x -> x.json().get("doc_count").asInt())
						: Comparator.comparing(x -> x.json().path(name.split("\\.")[0]).path("value").asDouble(Double.NEGATIVE_INFINITY));
				order = (desc ? c.reversed() : c).thenComparing(byKey);
			}
		}
		buckets.sort(order);
		// Of the terms options, only field, missing, order and size are read; Elasticsearch also
		// applies others such as include, exclude and min_doc_count, which this stub ignores.
		int size = a.path("size").asInt(10);
		ObjectNode out = M.createObjectNode();
		// Always 0 in this stub; Elasticsearch reports an upper bound of the count error, which
		// can be above 0 when terms are merged from several shards.
		out.put("doc_count_error_upper_bound", 0);
		out.put("sum_other_doc_count", buckets.stream().skip(size).mapToInt(b -> b.json().get("doc_count").asInt()).sum());
		ArrayNode arr = out.putArray("buckets");
		buckets.stream().limit(size).forEach(b -> arr.add(b.json()));
		return out;
	}

	private static JsonNode composite(JsonNode a, JsonNode sub, List<Hit> hits) {
		List<String> names = new ArrayList<>();
		List<JsonNode> defs = new ArrayList<>();
		for (JsonNode s : a.path("sources")) {
			String name = s.fieldNames().next();
			names.add(name);
			// Every source is read as a terms source; Elasticsearch also accepts other source
			// types such as histogram and date_histogram, which are not handled as such here.
			defs.add(s.get(name).path("terms"));
		}
		int n = names.size();
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			types[i] = type(hits, defs.get(i).path("field").asText());
		}
		Comparator<Object[]> cmp = (x, y) -> {
			for (int i = 0; i < n; i++) {
				int c = x[i] == null || y[i] == null ? (x[i] == y[i] ? 0 : x[i] == null ? -1 : 1) : Index.compare(x[i], y[i]);
				if (c != 0) {
					return defs.get(i).path("order").asText("asc").equalsIgnoreCase("desc") ? -c : c;
				}
			}
			return 0;
		};
		TreeMap<Object[], List<Hit>> groups = new TreeMap<>(cmp);
		for (Hit h : hits) {
			List<Object[]> keys = new ArrayList<>();
			keys.add(new Object[n]);
			for (int i = 0; i < n; i++) {
				List<Object> vs = new ArrayList<>(new HashSet<>(values(h, defs.get(i).path("field").asText())));
				if (vs.isEmpty() && defs.get(i).path("missing_bucket").asBoolean()) {
					vs.add(null);
				}
				List<Object[]> next = new ArrayList<>();
				for (Object[] k : keys) {
					for (Object v : vs) {
						Object[] c = Arrays.copyOf(k, n);
						c[i] = v;
						next.add(c);
					}
				}
				keys = next;
			}
			keys.forEach(k -> groups.computeIfAbsent(k, x -> new ArrayList<>()).add(h));
		}
		Object[] after = null;
		if (a.has("after")) {
			after = new Object[n];
			for (int i = 0; i < n; i++) {
				JsonNode v = a.get("after").path(names.get(i));
				after[i] = v.isNull() || v.isMissingNode() ? null : Index.norm(types[i], v);
			}
		}
		int size = a.path("size").asInt(10);
		ObjectNode out = M.createObjectNode();
		ArrayNode arr = M.createArrayNode();
		ObjectNode last = null;
		for (Map.Entry<Object[], List<Hit>> e : (after == null ? groups : groups.tailMap(after, false)).entrySet()) {
			if (arr.size() == size) {
				break;
			}
			last = M.createObjectNode();
			for (int i = 0; i < n; i++) {
				last.set(names.get(i), keyNode(e.getKey()[i], types[i]));
			}
			arr.add(bucket(last, null, e.getValue(), sub));
		}
		if (arr.size() == size && last != null) {
			out.set("after_key", last);
		}
		out.set("buckets", arr);
		return out;
	}

	/** The sub-aggregations over the objects under the nested path, each object a hit of its own. */
	private static JsonNode nested(String path, JsonNode sub, List<Hit> hits) {
		List<Hit> inner = new ArrayList<>();
		for (Hit h : hits) {
			for (JsonNode o : Index.values(h.doc.src(), path)) {
				inner.add(new Hit(h.ix, new Index.Doc(h.doc.id(), Index.nestedSource(path, o), h.doc.version(), h.doc.seq())));
			}
		}
		ObjectNode out = M.createObjectNode().put("doc_count", inner.size());
		return sub == null ? out : out.setAll(run(sub, inner));
	}

	private static JsonNode metric(String type, String field, List<Hit> hits) {
		List<Comparable<?>> vs = new ArrayList<>();
		hits.forEach(h -> vs.addAll(values(h, field)));
		ObjectNode out = M.createObjectNode();
		if (type.equals("value_count") || type.equals("cardinality")) {
			// cardinality is an exact distinct count here, while Elasticsearch's cardinality is
			// approximate.
			return out.put("value", type.equals("value_count") ? vs.size() : new HashSet<>(vs).size());
		}
		String ftype = type(hits, field);
		String kind = Index.kind(ftype);
		if (!kind.equals("num") && !kind.equals("date") && !vs.isEmpty()) {
			throw new ApiError(400, "illegal_argument_exception", "Field [" + field + "] of type [" + ftype + "] is not supported for aggregation [" + type + "]");
		}
		double[] ds = vs.stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
		double sum = Arrays.stream(ds).sum();
		if (type.equals("sum")) {
			return out.put("value", sum);
		}
		if (ds.length == 0) {
			return out.putNull("value");
		}
		double v = type.equals("avg") ? sum / ds.length : type.equals("min") ? Arrays.stream(ds).min().getAsDouble() : Arrays.stream(ds).max().getAsDouble();
		out.put("value", v);
		if (kind.equals("date")) {
			out.put("value_as_string", Index.formatDate((long) v));
		}
		return out;
	}
}
