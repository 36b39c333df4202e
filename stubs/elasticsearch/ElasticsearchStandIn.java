// Stand-in for Elasticsearch, used by the tests and the README (not part of the driver):
// an HTTP server that keeps indices in memory and answers the REST calls the driver makes.
package elasticsearch;

import static elasticsearch.Index.M;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import elasticsearch.Index.Doc;
import elasticsearch.Search.Hit;
import elasticsearch.Search.Result;
import elasticsearch.Search.Target;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A small working replacement for an Elasticsearch 8 server. Start it with {@link #start(int)}
 * (port 0 takes a free port) or from the command line with the port as the first argument.
 */
public final class ElasticsearchStandIn {
	/** An error answered in Elasticsearch's error shape. */
	static final class ApiError extends RuntimeException {
		final int status;
		final String type;
		final String index;

		ApiError(int status, String type, String reason) {
			this(status, type, reason, null);
		}

		ApiError(int status, String type, String reason, String index) {
			super(reason);
			this.status = status;
			this.type = type;
			this.index = index;
		}
	}

	private record Resp(int status, JsonNode body) {}

	/** A scroll: the hits of its search and the position of the next page. */
	private record Scroll(Result result, JsonNode body, int size, int pos) {}

	private static final SecureRandom RANDOM = new SecureRandom();
	private final HttpServer server;
	private final Map<String, Index> indices = new TreeMap<>();
	private final Map<String, Scroll> scrolls = new HashMap<>();
	private final Map<String, List<Target>> pits = new HashMap<>();
	private final Sql sql = new Sql(indices);

	private ElasticsearchStandIn(int port) throws IOException {
		// One dispatcher thread serves the requests one at a time, so the state needs no locks.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stand-in on 127.0.0.1 at the port (0: a free one). */
	public static ElasticsearchStandIn start(int port) {
		try {
			return new ElasticsearchStandIn(port);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs a stand-in until killed: the port is args[0], 9200 by default. */
	public static void main(String[] args) throws InterruptedException {
		ElasticsearchStandIn es = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + es.getPort());
		Thread.currentThread().join();
	}

	static String newId() {
		byte[] b = new byte[15];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static ObjectNode shards() {
		return M.createObjectNode().put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Of the URL parameters only scroll matters (keep_alive, format and refresh are taken as given).
			boolean scroll = ("&" + ex.getRequestURI().getRawQuery()).contains("&scroll=");
			List<String> seg = new ArrayList<>();
			for (String s : ex.getRequestURI().getRawPath().split("/")) {
				if (!s.isEmpty()) {
					seg.add(decode(s));
				}
			}
			String method = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
			r = route(method, seg, scroll, text);
			if (r == null) {
				r = new Resp(400, M.createObjectNode().put("error", "no handler found for uri [" + ex.getRequestURI() + "] and method [" + method + "]").put("status", 400));
			}
		}
		catch (ApiError e) {
			r = new Resp(e.status, error(e));
		}
		catch (RuntimeException e) {
			r = new Resp(500, error(new ApiError(500, "exception", String.valueOf(e))));
		}
		byte[] out = M.writeValueAsBytes(r.body());
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.getResponseHeaders().set("X-elastic-product", "Elasticsearch");
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(r.status(), head ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head) {
				os.write(out);
			}
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static ObjectNode error(ApiError e) {
		ObjectNode cause = M.createObjectNode().put("type", e.type).put("reason", e.getMessage());
		if (e.index != null) {
			cause.put("index", e.index);
		}
		ObjectNode err = M.createObjectNode();
		err.putArray("root_cause").add(cause);
		ObjectNode out = M.createObjectNode();
		out.set("error", err.setAll(cause.deepCopy()));
		return out.put("status", e.status);
	}

	private static JsonNode json(String text) {
		if (text.isBlank()) {
			return M.createObjectNode();
		}
		try {
			return M.readTree(text);
		}
		catch (JsonProcessingException e) {
			throw new ApiError(400, "parsing_exception", e.getOriginalMessage());
		}
	}

	private static Resp ok(JsonNode body) {
		return new Resp(200, body);
	}

	/** Routes a request by method and path (index names and ids as placeholders); null when nothing answers it. */
	private Resp route(String m, List<String> s, boolean scroll, String text) {
		int n = s.size();
		String idx = n > 0 && (!s.get(0).startsWith("_") || s.get(0).equals("_all")) ? s.get(0) : null;
		String id = n > 2 ? s.get(2) : null;
		String path = n == 0 ? "" : idx != null ? "{i}" : s.get(0);
		if (n > 1) {
			path += "/" + s.get(1);
		}
		if (n > 2 && !s.get(1).equals("_mapping")) {
			path += "/" + (Set.of("_doc", "_create", "_update").contains(s.get(1)) ? "{id}" : s.get(2));
		}
		if (n > 3) {
			return null;
		}
		switch (m + " " + path) {
			case "GET ":
				// The root answer always gives these fixed name, cluster and version values in
				// this stub, whereas a real Elasticsearch node reports its own node name, cluster
				// UUID and build.
				ObjectNode info = M.createObjectNode().put("name", "stand-in").put("cluster_name", "elasticsearch").put("cluster_uuid", "stand-in");
				info.putObject("version").put("number", "8.11.0").put("build_flavor", "default").put("build_type", "tar")
						.put("lucene_version", "9.8.0").put("minimum_wire_compatibility_version", "7.17.0").put("minimum_index_compatibility_version", "7.0.0");
				return ok(info.put("tagline", "You Know, for Search"));
			case "PUT {i}":
				return createIndex(idx, json(text));
			case "GET {i}", "GET _mapping", "GET {i}/_mapping":
				ObjectNode out = M.createObjectNode();
				for (Index ix : resolve(idx)) {
					ObjectNode o = out.putObject(ix.name);
					if (path.equals("{i}")) {
						o.putObject("aliases");
					}
					o.set("mappings", ix.mappings());
					if (path.equals("{i}")) {
						o.putObject("settings").putObject("index").put("creation_date", String.valueOf(ix.created)).put("number_of_shards", "1")
								.put("number_of_replicas", "1").put("uuid", ix.uuid).put("provided_name", ix.name);
					}
				}
				return ok(out);
			case "POST {i}/_doc", "PUT {i}/_doc/{id}", "POST {i}/_doc/{id}":
				return single(write("index", idx, id, json(text)));
			case "PUT {i}/_create/{id}", "POST {i}/_create/{id}":
				return single(write("create", idx, id, json(text)));
			case "POST {i}/_update/{id}":
				return single(write("update", idx, id, json(text)));
			case "DELETE {i}/_doc/{id}":
				return single(write("delete", idx, id, null));
			case "GET {i}/_doc/{id}":
				Index gix = resolve(idx).get(0);
				Doc d = gix.docs.get(id);
				ObjectNode got = M.createObjectNode().put("_index", gix.name).put("_id", id);
				if (d == null) {
					return new Resp(404, got.put("found", false));
				}
				got.put("_version", d.version()).put("_seq_no", d.seq()).put("_primary_term", 1).put("found", true);
				return ok(got.set("_source", d.src()));
			case "POST _bulk", "PUT _bulk", "POST {i}/_bulk", "PUT {i}/_bulk":
				return ok(bulk(idx, text));
			case "GET _search", "POST _search", "GET {i}/_search", "POST {i}/_search":
				return ok(search(idx, json(text), scroll));
			case "GET _count", "POST _count", "GET {i}/_count", "POST {i}/_count":
				Result cr = Search.run(targets(idx), json(text), false);
				return ok(M.createObjectNode().put("count", cr.total()).set("_shards", shards()));
			case "GET _search/scroll", "POST _search/scroll", "GET {i}/_search/scroll", "POST {i}/_search/scroll":
				return ok(scroll(json(text)));
			case "DELETE _search/scroll":
				JsonNode ids = json(text).path("scroll_id");
				int freed = 0;
				for (JsonNode sid : ids.isArray() ? ids : List.of(ids)) {
					freed += scrolls.remove(sid.asText()) != null ? 1 : 0;
				}
				return ok(M.createObjectNode().put("succeeded", true).put("num_freed", freed));
			case "POST {i}/_pit":
				List<Target> snapshot = new ArrayList<>();
				targets(idx).forEach(t -> snapshot.add(new Target(t.ix(), new ArrayList<>(t.docs()))));
				String pit = newId();
				// Point-in-time snapshots stay here until DELETE _pit removes them; the keep_alive
				// is not enforced, whereas Elasticsearch frees a point in time once its keep-alive
				// passes.
				pits.put(pit, snapshot);
				return ok(M.createObjectNode().put("id", pit));
			case "DELETE _pit":
				boolean found = pits.remove(json(text).path("id").asText()) != null;
				return new Resp(found ? 200 : 404, M.createObjectNode().put("succeeded", true).put("num_freed", found ? 1 : 0));
			case "GET _sql", "POST _sql":
				return ok(sql.run(json(text)));
			case "POST {i}/_delete_by_query":
				JsonNode dq = json(text).get("query");
				if (dq == null) {
					throw new ApiError(400, "action_request_validation_exception", "Validation Failed: 1: query is missing;");
				}
				int deleted = 0;
				for (Index ix : resolve(idx)) {
					for (Iterator<Doc> it = ix.docs.values().iterator(); it.hasNext();) {
						Doc dd = it.next();
						if (Search.matches(ix, dd.id(), dd.src(), dq)) {
							it.remove();
							deleted++;
						}
					}
				}
				ObjectNode dr = M.createObjectNode().put("took", 1).put("timed_out", false).put("total", deleted).put("deleted", deleted)
						.put("batches", 1).put("version_conflicts", 0).put("noops", 0);
				dr.putArray("failures");
				return ok(dr);
			default:
				return null;
		}
	}

	private Resp createIndex(String name, JsonNode body) {
		if (indices.containsKey(name)) {
			throw new ApiError(400, "resource_already_exists_exception", "index [" + name + "/" + indices.get(name).uuid + "] already exists", name);
		}
		Index ix = index(name);
		// Only mappings.properties of the request body is kept in this stub; settings and aliases
		// in the body are ignored, unlike Elasticsearch, which applies them.
		JsonNode props = body.path("mappings").path("properties");
		if (props.isObject()) {
			ix.props = props.deepCopy();
		}
		return ok(M.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name));
	}

	/** The index of that name, created when absent. */
	private Index index(String name) {
		// Only lowercase is checked here; Elasticsearch also rejects names that start with _, - or
		// + or that contain characters such as \, /, *, ?, ", <, >, |, a comma, # or a space.
		if (!name.equals(name.toLowerCase())) {
			throw new ApiError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], must be lowercase", name);
		}
		return indices.computeIfAbsent(name, Index::new);
	}

	/** The indices an expression names: a comma list of names and wildcard patterns, _all or none for all. */
	private List<Index> resolve(String expr) {
		if (expr == null || expr.equals("_all") || expr.equals("*")) {
			return new ArrayList<>(indices.values());
		}
		Set<Index> out = new LinkedHashSet<>();
		for (String part : expr.split(",")) {
			if (part.contains("*")) {
				indices.values().stream().filter(ix -> Search.glob(part, false).matcher(ix.name).matches()).forEach(out::add);
			}
			else if (indices.containsKey(part)) {
				out.add(indices.get(part));
			}
			else {
				throw new ApiError(404, "index_not_found_exception", "no such index [" + part + "]", part);
			}
		}
		return new ArrayList<>(out);
	}

	private List<Target> targets(String expr) {
		List<Target> out = new ArrayList<>();
		resolve(expr).forEach(ix -> out.add(new Target(ix, ix.docs.values())));
		return out;
	}

	// ---- documents

	/** One write (index, create, update, delete) as a bulk item, with its status and, on failure, its error. */
	private ObjectNode write(String op, String name, String id, JsonNode body) {
		Index ix = index(name);
		Doc old = id == null ? null : ix.docs.get(id);
		String docId = id == null ? newId() : id;
		ObjectNode item = M.createObjectNode().put("_index", name).put("_id", docId);
		if (op.equals("create") && old != null) {
			return fail(item, 409, "version_conflict_engine_exception", "[" + docId + "]: version conflict, document already exists (current version [" + old.version() + "])");
		}
		// Of an update body this stub reads only doc and doc_as_upsert; Elasticsearch also accepts
		// script and upsert, which are ignored here.
		if (op.equals("update") && old == null && !body.path("doc_as_upsert").asBoolean()) {
			return fail(item, 404, "document_missing_exception", "[" + docId + "]: document missing");
		}
		long version = old == null ? 1 : old.version() + 1;
		long seq;
		int status = old == null ? 201 : 200;
		int shards = 2;
		String result = old == null ? "created" : "updated";
		switch (op) {
			case "index", "create" -> seq = ix.put(docId, (ObjectNode) body, version).seq();
			case "update" -> {
				ObjectNode src = old == null ? body.path("doc").deepCopy() : merge(old.src().deepCopy(), body.path("doc"));
				if (old != null && src.equals(old.src())) {
					result = "noop";
					version = old.version();
					seq = old.seq();
					shards = 0;
				}
				else {
					seq = ix.put(docId, src, version).seq();
				}
			}
			case "delete" -> {
				result = old == null ? "not_found" : "deleted";
				status = old == null ? 404 : 200;
				ix.docs.remove(docId);
				seq = ix.seq++;
			}
			default -> throw new ApiError(400, "illegal_argument_exception", "Malformed action/metadata line, expected one of [create, delete, index, update] but found [" + op + "]");
		}
		item.put("_version", version).put("result", result).set("_shards", M.createObjectNode().put("total", shards).put("successful", shards / 2).put("failed", 0));
		return item.put("_seq_no", seq).put("_primary_term", 1).put("status", status);
	}

	private static ObjectNode fail(ObjectNode item, int status, String type, String reason) {
		item.put("status", status).putObject("error").put("type", type).put("reason", reason).put("index", item.get("_index").asText());
		return item;
	}

	/** Merges a partial document into a source, objects field by field. */
	private static ObjectNode merge(ObjectNode into, JsonNode doc) {
		doc.fields().forEachRemaining(e -> {
			JsonNode cur = into.get(e.getKey());
			if (cur != null && cur.isObject() && e.getValue().isObject()) {
				merge((ObjectNode) cur, e.getValue());
			}
			else {
				into.set(e.getKey(), e.getValue());
			}
		});
		return into;
	}

	/** The answer of a single-document write: the item, or its error in the error shape. */
	private static Resp single(ObjectNode item) {
		int status = item.remove("status").asInt();
		JsonNode err = item.get("error");
		if (err != null) {
			throw new ApiError(status, err.get("type").asText(), err.get("reason").asText(), err.get("index").asText());
		}
		return new Resp(status, item);
	}

	private ObjectNode bulk(String idx, String text) {
		if (!text.endsWith("\n")) {
			throw new ApiError(400, "illegal_argument_exception", "The bulk request must be terminated by a newline [\\n]");
		}
		// took is always 1 in this stub, unlike Elasticsearch, which reports the milliseconds the
		// request took.
		ObjectNode out = M.createObjectNode().put("took", 1).put("errors", false);
		ArrayNode items = out.putArray("items");
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isBlank()) {
				continue;
			}
			JsonNode action = json(lines[i]);
			String op = action.fieldNames().hasNext() ? action.fieldNames().next() : "";
			JsonNode meta = action.path(op);
			String name = meta.path("_index").asText(idx);
			if (name == null) {
				throw new ApiError(400, "action_request_validation_exception", "Validation Failed: 1: index is missing;");
			}
			JsonNode doc = op.equals("delete") || i + 1 >= lines.length ? null : json(lines[++i]);
			ObjectNode item = write(op, name, meta.path("_id").asText(null), doc);
			if (item.has("error")) {
				out.put("errors", true);
			}
			items.addObject().set(op, item);
		}
		return out;
	}

	// ---- search, scroll and point in time

	private ObjectNode search(String idx, JsonNode body, boolean scroll) {
		String pit = body.path("pit").path("id").asText(null);
		List<Target> targets = pit == null ? targets(idx) : pits.get(pit);
		if (pit != null && idx != null) {
			throw new ApiError(400, "action_request_validation_exception", "Validation Failed: 1: [indices] cannot be used with point in time;");
		}
		if (targets == null) {
			throw new ApiError(404, "search_context_missing_exception", "No search context found for id [" + pit + "]");
		}
		Result r = Search.run(targets, body, pit != null);
		// Elasticsearch rejects a search whose from plus size exceeds index.max_result_window
		// (10000 by default); this stub has no such limit and pages the hits in memory.
		int from = body.path("from").asInt(0);
		int size = body.path("size").asInt(10);
		ObjectNode out = M.createObjectNode();
		if (scroll) {
			String sid = newId();
			// Scroll contexts stay in the map until DELETE _search/scroll clears them; the scroll
			// keep-alive is not enforced, whereas Elasticsearch frees a context once its
			// keep-alive passes.
			scrolls.put(sid, new Scroll(r, body, size, from + size));
			out.put("_scroll_id", sid);
		}
		if (pit != null) {
			out.put("pit_id", pit);
		}
		return out.setAll(Search.response(r, page(r.hits(), from, size), body.get("_source"), true));
	}

	private static List<Hit> page(List<Hit> hits, int from, int size) {
		return hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()));
	}

	private ObjectNode scroll(JsonNode body) {
		String sid = body.path("scroll_id").asText();
		Scroll s = scrolls.get(sid);
		if (s == null) {
			throw new ApiError(404, "search_context_missing_exception", "No search context found for id [" + sid + "]");
		}
		scrolls.put(sid, new Scroll(s.result(), s.body(), s.size(), s.pos() + s.size()));
		ObjectNode out = M.createObjectNode().put("_scroll_id", sid);
		return out.setAll(Search.response(s.result(), page(s.result().hits(), s.pos(), s.size()), s.body().get("_source"), false));
	}
}
