// Stand-in for Elasticsearch, used by the tests and the README (not part of the driver):
// the query DSL, sorting, search_after and _source filtering of a search.
package elasticsearch;

import static elasticsearch.Index.M;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import elasticsearch.ElasticsearchStandIn.ApiError;
import elasticsearch.Index.Doc;
import elasticsearch.Index.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Runs a search body over a set of indices. */
final class Search {
	/** The documents a search reads from one index (all of them, or a point-in-time snapshot). */
	record Target(Index ix, Collection<Doc> docs) {}

	/** A matching document with its sort keys. */
	static final class Hit {
		final Index ix;
		final Doc doc;
		Object[] keys = new Object[0];
		ArrayNode sort;

		Hit(Index ix, Doc doc) {
			this.ix = ix;
			this.doc = doc;
		}
	}

	/** All hits (sorted, after search_after), the count of matches and the aggregations. */
	record Result(List<Hit> hits, int total, boolean sorted, ObjectNode aggs) {}

	private record SortKey(String field, boolean desc) {}

	static Result run(List<Target> targets, JsonNode body, boolean pit) {
		JsonNode query = body.get("query");
		List<Hit> hits = new ArrayList<>();
		// Every hit scores 1.0 in this stub, whereas Elasticsearch computes a relevance score for
		// each hit, so a min_score above 1.0 drops all hits and any other min_score keeps them
		// all.
		boolean none = body.has("min_score") && body.get("min_score").asDouble() > 1.0;
		for (Target t : targets) {
			for (Doc d : t.docs()) {
				if (!none && (query == null || matches(t.ix(), d.id(), d.src(), query))) {
					hits.add(new Hit(t.ix(), d));
				}
			}
		}
		JsonNode aggDefs = body.has("aggs") ? body.get("aggs") : body.get("aggregations");
		ObjectNode aggs = aggDefs == null ? null : Aggs.run(aggDefs, hits);
		List<SortKey> sort = sortKeys(body.get("sort"));
		if (pit && !sort.isEmpty() && sort.stream().noneMatch(k -> k.field().equals("_shard_doc"))) {
			sort.add(new SortKey("_shard_doc", false));
		}
		int total = hits.size();
		if (!sort.isEmpty()) {
			hits.forEach(h -> keys(h, sort));
			hits.sort((a, b) -> compareKeys(a.keys, b.keys, sort));
			JsonNode after = body.get("search_after");
			if (after != null) {
				Object[] ak = new Object[sort.size()];
				for (int i = 0; i < ak.length; i++) {
					JsonNode v = after.path(i);
					ak[i] = v.isNull() || v.isMissingNode() ? null : v.isNumber() ? v.numberValue() : v.isBoolean() ? v.booleanValue() : v.asText();
				}
				hits.removeIf(h -> compareKeys(h.keys, ak, sort) <= 0);
			}
		}
		boolean byField = sort.stream().anyMatch(k -> !k.field().equals("_score"));
		return new Result(hits, total, byField && !body.path("track_scores").asBoolean(), aggs);
	}

	/** The search response for one page of a result. */
	static ObjectNode response(Result r, List<Hit> page, JsonNode source, boolean withAggs) {
		// The took value is fixed at 1 here, unlike Elasticsearch, which reports the milliseconds
		// the search actually took.
		ObjectNode out = M.createObjectNode().put("took", 1).put("timed_out", false).set("_shards", ElasticsearchStandIn.shards());
		ObjectNode hits = out.putObject("hits");
		// The total is always the exact count with relation "eq", whereas Elasticsearch by default
		// stops counting at 10,000 and then reports "gte".
		hits.putObject("total").put("value", r.total()).put("relation", "eq");
		hits.set("max_score", page.isEmpty() || r.sorted() ? M.nullNode() : M.getNodeFactory().numberNode(1.0));
		ArrayNode arr = hits.putArray("hits");
		for (Hit h : page) {
			ObjectNode o = arr.addObject().put("_index", h.ix.name).put("_id", h.doc.id());
			o.set("_score", r.sorted() ? M.nullNode() : M.getNodeFactory().numberNode(1.0));
			JsonNode src = filterSource(h.doc.src(), source);
			if (src != null) {
				o.set("_source", src);
			}
			if (h.sort != null) {
				o.set("sort", h.sort);
			}
		}
		if (withAggs && r.aggs() != null) {
			out.set("aggregations", r.aggs());
		}
		return out;
	}

	// ---- query DSL

	static boolean matches(Index ix, String id, JsonNode src, JsonNode q) {
		if (!q.isObject() || q.size() != 1) {
			throw new ApiError(400, "parsing_exception", "[_na] query malformed, must start with start_object");
		}
		String type = q.fieldNames().next();
		JsonNode a = q.get(type);
		switch (type) {
			case "match_all":
				return true;
			case "bool":
				return bool(ix, id, src, a);
			case "ids":
				for (JsonNode v : a.path("values")) {
					if (v.asText().equals(id)) {
						return true;
					}
				}
				return false;
			case "exists":
				Field ef = ix.field(a.path("field").asText());
				return ef != null && !ef.values(src).isEmpty();
			case "nested":
				String path = a.path("path").asText();
				for (JsonNode e : Index.values(src, path)) {
					if (matches(ix, id, Index.nestedSource(path, e), a.path("query"))) {
						return true;
					}
				}
				return false;
			case "query_string":
				return queryString(ix.field(a.path("default_field").asText("*")), src, a);
			case "term", "terms", "range", "match", "match_phrase", "wildcard", "prefix":
				Map.Entry<String, JsonNode> fe = a.fields().next();
				Field f = ix.field(fe.getKey());
				return f != null && fieldQuery(type, f, f.values(src), fe.getValue());
			default:
				throw new ApiError(400, "parsing_exception", "unknown query [" + type + "]");
		}
	}

	private static boolean bool(Index ix, String id, JsonNode src, JsonNode a) {
		List<JsonNode> must = list(a.get("must"));
		must.addAll(list(a.get("filter")));
		for (JsonNode q : must) {
			if (!matches(ix, id, src, q)) {
				return false;
			}
		}
		for (JsonNode q : list(a.get("must_not"))) {
			if (matches(ix, id, src, q)) {
				return false;
			}
		}
		List<JsonNode> should = list(a.get("should"));
		// Only a whole number is read here, so a percentage such as "75%" reads as 0, whereas
		// Elasticsearch also accepts percentages and negative counts.
		int min = a.has("minimum_should_match") ? a.get("minimum_should_match").asInt() : must.isEmpty() && !should.isEmpty() ? 1 : 0;
		int n = 0;
		for (JsonNode q : should) {
			n += matches(ix, id, src, q) ? 1 : 0;
		}
		return n >= min;
	}

	private static List<JsonNode> list(JsonNode n) {
		List<JsonNode> out = new ArrayList<>();
		if (n != null && n.isArray()) {
			n.forEach(out::add);
		}
		else if (n != null && !n.isNull()) {
			out.add(n);
		}
		return out;
	}

	private static boolean fieldQuery(String type, Field f, List<JsonNode> vals, JsonNode arg) {
		boolean text = f.kind().equals("text");
		if (type.equals("range")) {
			for (JsonNode v : vals) {
				Comparable<?> dv = Index.norm(f.type(), v);
				boolean ok = true;
				for (String op : new String[] {"gt", "gte", "lt", "lte"}) {
					if (arg.hasNonNull(op)) {
						int c = Index.compare(dv, Index.norm(f.type(), arg.get(op)));
						ok &= op.equals("gt") ? c > 0 : op.equals("gte") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
					}
				}
				if (ok) {
					return true;
				}
			}
			return false;
		}
		if (type.equals("terms")) {
			for (JsonNode t : arg) {
				if (fieldQuery("term", f, vals, t)) {
					return true;
				}
			}
			return false;
		}
		JsonNode q = !arg.isObject() ? arg : arg.has("value") ? arg.get("value") : arg.has("query") ? arg.get("query") : arg.path("wildcard");
		String s = q.asText();
		if (type.equals("match") && text) {
			List<String> want = Index.tokens(s);
			List<String> have = new ArrayList<>();
			vals.forEach(v -> have.addAll(Index.tokens(v.asText())));
			return arg.path("operator").asText("or").equalsIgnoreCase("and") ? !want.isEmpty() && have.containsAll(want)
					: want.stream().anyMatch(have::contains);
		}
		if (type.equals("match_phrase") && text) {
			return phrase(vals, Index.tokens(s));
		}
		if (type.equals("wildcard") || type.equals("prefix")) {
			boolean ci = text || arg.path("case_insensitive").asBoolean();
			Pattern p = type.equals("prefix") ? Pattern.compile(Pattern.quote(s) + ".*", ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
					: glob(s, ci);
			return anyValue(vals, text, v -> p.matcher(v).matches());
		}
		// term, or match on a field that is not text
		for (JsonNode v : vals) {
			if (text ? Index.tokens(v.asText()).contains(s) : Index.compare(Index.norm(f.type(), v), Index.norm(f.type(), q)) == 0) {
				return true;
			}
		}
		return false;
	}

	/** Whether one value (or, on text fields, one token) passes the test. */
	static boolean anyValue(List<JsonNode> vals, boolean text, java.util.function.Predicate<String> test) {
		for (JsonNode v : vals) {
			for (String s : text ? Index.tokens(v.asText()) : List.of(v.asText())) {
				if (test.test(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the tokens follow one another in one of the values. */
	static boolean phrase(List<JsonNode> vals, List<String> want) {
		if (want.isEmpty()) {
			return false;
		}
		for (JsonNode v : vals) {
			if (Collections.indexOfSubList(Index.tokens(v.asText()), want) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** A wildcard pattern: * any run, ? one character, backslash escapes the next character. */
	static Pattern glob(String pat, boolean ci) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pat.length(); i++) {
			char c = pat.charAt(i);
			if (c == '\\' && i + 1 < pat.length()) {
				re.append(Pattern.quote(String.valueOf(pat.charAt(++i))));
			}
			else {
				re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL | (ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
	}

	/** query_string on its default_field: terms, "phrases" and wildcards joined by AND / OR (default_operator between bare terms). */
	private static boolean queryString(Field f, JsonNode src, JsonNode a) {
		// Only bare terms, quoted phrases, wildcards and AND / OR are handled, on the
		// default_field alone; a field prefix such as title:x, NOT, + / - and parentheses end up
		// inside a plain term, whereas Elasticsearch's query_string syntax gives each of them
		// meaning.
		if (f == null) {
			return false;
		}
		List<JsonNode> vals = f.values(src);
		boolean and = a.path("default_operator").asText("or").equalsIgnoreCase("and");
		String q = a.path("query").asText();
		boolean result = false;
		Boolean cur = null;
		String op = null;
		int i = 0;
		while (i < q.length()) {
			if (Character.isWhitespace(q.charAt(i))) {
				i++;
				continue;
			}
			boolean quoted = q.charAt(i) == '"';
			boolean wild = false;
			StringBuilder raw = new StringBuilder();
			StringBuilder lit = new StringBuilder();
			for (i += quoted ? 1 : 0; i < q.length(); i++) {
				char c = q.charAt(i);
				if (quoted ? c == '"' : Character.isWhitespace(c)) {
					break;
				}
				if (c == '\\' && i + 1 < q.length()) {
					raw.append(c);
					c = q.charAt(++i);
				}
				else {
					wild |= !quoted && (c == '*' || c == '?');
				}
				raw.append(c);
				lit.append(c);
			}
			i += quoted ? 1 : 0;
			String r = raw.toString();
			if (!quoted && (r.equals("AND") || r.equals("&&") || r.equals("OR") || r.equals("||"))) {
				op = r;
				continue;
			}
			boolean m = queryTerm(f, vals, lit.toString(), quoted, wild ? r : null, and);
			if (cur == null) {
				cur = m;
			}
			else if (op == null ? and : op.equals("AND") || op.equals("&&")) {
				cur &= m;
			}
			else {
				result |= cur;
				cur = m;
			}
			op = null;
		}
		return result || (cur != null && cur);
	}

	private static boolean queryTerm(Field f, List<JsonNode> vals, String lit, boolean quoted, String wild, boolean and) {
		boolean text = f.kind().equals("text");
		if (wild != null) {
			Pattern p = glob(wild, text);
			return anyValue(vals, text, v -> p.matcher(v).matches());
		}
		if (text) {
			List<String> want = Index.tokens(lit);
			if (quoted) {
				return phrase(vals, want);
			}
			List<String> have = new ArrayList<>();
			vals.forEach(v -> have.addAll(Index.tokens(v.asText())));
			return and ? !want.isEmpty() && have.containsAll(want) : want.stream().anyMatch(have::contains);
		}
		Comparable<?> want = Index.norm(f.type(), M.getNodeFactory().textNode(lit));
		for (JsonNode v : vals) {
			if (Index.compare(Index.norm(f.type(), v), want) == 0) {
				return true;
			}
		}
		return false;
	}

	// ---- sort

	private static List<SortKey> sortKeys(JsonNode sort) {
		List<SortKey> out = new ArrayList<>();
		for (JsonNode s : list(sort)) {
			if (s.isTextual()) {
				out.add(new SortKey(s.asText(), s.asText().equals("_score")));
			}
			else {
				Map.Entry<String, JsonNode> e = s.fields().next();
				JsonNode o = e.getValue();
				String order = o.isTextual() ? o.asText() : o.path("order").asText(e.getKey().equals("_score") ? "desc" : "asc");
				out.add(new SortKey(e.getKey(), order.equalsIgnoreCase("desc")));
			}
		}
		return out;
	}

	/** Sort keys of a hit (the smallest value ascending, the largest descending) and the "sort" it shows. */
	private static void keys(Hit h, List<SortKey> sort) {
		h.keys = new Object[sort.size()];
		h.sort = M.createArrayNode();
		for (int i = 0; i < sort.size(); i++) {
			SortKey k = sort.get(i);
			if (k.field().equals("_score")) {
				h.keys[i] = 1.0;
				h.sort.add(1.0);
				continue;
			}
			if (k.field().equals("_shard_doc")) {
				h.keys[i] = h.doc.seq();
				h.sort.add(h.doc.seq());
				continue;
			}
			Field f = h.ix.field(k.field());
			Object best = null;
			for (Comparable<?> v : Index.norms(f, h.doc.src())) {
				if (best == null || (Index.compare(v, best) < 0) != k.desc()) {
					best = v;
				}
			}
			h.keys[i] = best;
			h.sort.add(Aggs.keyNode(best, f == null ? "keyword" : f.type()));
		}
	}

	private static int compareKeys(Object[] a, Object[] b, List<SortKey> sort) {
		for (int i = 0; i < sort.size(); i++) {
			if (a[i] == null || b[i] == null) {
				if (a[i] != b[i]) {
					return a[i] == null ? 1 : -1;
				}
				continue;
			}
			int c = Index.compare(a[i], b[i]);
			if (c != 0) {
				return sort.get(i).desc() ? -c : c;
			}
		}
		return 0;
	}

	// ---- _source filtering

	private static JsonNode filterSource(ObjectNode src, JsonNode spec) {
		if (spec == null || spec.isNull() || (spec.isBoolean() && spec.asBoolean()) || spec.asText().equals("*")) {
			return src;
		}
		if (spec.isBoolean()) {
			return null;
		}
		List<Pattern> inc = new ArrayList<>();
		// Each entry is read as a text pattern, so an object with includes / excludes, which
		// Elasticsearch accepts, turns into a pattern from empty text and gives an empty _source
		// here.
		list(spec).forEach(s -> inc.add(glob(s.asText(), false)));
		JsonNode out = filter(src, "", inc);
		return out == null ? M.createObjectNode() : out;
	}

	private static JsonNode filter(JsonNode n, String prefix, List<Pattern> inc) {
		if (n.isObject()) {
			ObjectNode o = M.createObjectNode();
			n.fields().forEachRemaining(e -> {
				String p = prefix + e.getKey();
				if (inc.stream().anyMatch(x -> x.matcher(p).matches())) {
					o.set(e.getKey(), e.getValue());
				}
				else {
					JsonNode c = filter(e.getValue(), p + ".", inc);
					if (c != null) {
						o.set(e.getKey(), c);
					}
				}
			});
			return o.isEmpty() ? null : o;
		}
		if (n.isArray()) {
			ArrayNode a = M.createArrayNode();
			for (JsonNode e : n) {
				JsonNode c = filter(e, prefix, inc);
				if (c != null) {
					a.add(c);
				}
			}
			return a.isEmpty() ? null : a;
		}
		return null;
	}
}
