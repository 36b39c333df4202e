// Stand-in for Elasticsearch, used by the tests and the README (not part of the driver):
// the SQL API (_sql?format=json): SELECT columns FROM index [WHERE] [ORDER BY] [LIMIT], paged by cursor.
package elasticsearch;

import static elasticsearch.Index.M;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import elasticsearch.ElasticsearchStandIn.ApiError;
import elasticsearch.Index.Doc;
import elasticsearch.Index.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs SQL queries over the indices of the stand-in. */
final class Sql {
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(\"(?:[^\"]|\"\")*\"|`[^`]*`)"
			+ "|(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)|(<>|!=|<=|>=|[=<>(),*])|([A-Za-z_@][\\w.\\-*@]*))");

	private record Tok(char kind, String text, int at) {}

	private record Page(List<ArrayNode> rows, int size) {}

	private final Map<String, Index> indices;
	private final Map<String, Page> cursors = new HashMap<>();
	private List<Tok> toks;
	private int pos;

	Sql(Map<String, Index> indices) {
		this.indices = indices;
	}

	ObjectNode run(JsonNode body) {
		if (body.has("cursor")) {
			Page p = cursors.remove(body.get("cursor").asText());
			if (p == null) {
				throw new ApiError(400, "illegal_argument_exception", "Invalid cursor");
			}
			return page(M.createObjectNode(), p.rows(), p.size());
		}
		if (!body.hasNonNull("query")) {
			throw new ApiError(400, "parsing_exception", "one of [query] or [cursor] is required");
		}
		tokenize(body.get("query").asText());
		word("SELECT", true);
		List<String> cols = new ArrayList<>();
		List<Tok> colToks = new ArrayList<>();
		// Select items must be bare column names or *, so a function call such as COUNT(*), an
		// expression or an AS alias, all of which Elasticsearch SQL accepts, fails here with a
		// syntax error at the next token.
		if (!accept("*")) {
			do {
				colToks.add(peek());
				cols.add(ident());
			} while (accept(","));
		}
		word("FROM", true);
		Tok t = peek();
		Index ix = indices.get(ident());
		if (ix == null) {
			throw verification(t, "Unknown index [" + t.text().replaceAll("^[\"`]|[\"`]$", "") + "]");
		}
		Predicate<Doc> where = word("WHERE", false) ? or(ix) : d -> true;
		List<Doc> docs = new ArrayList<>(ix.docs.values().stream().filter(where).toList());
		if (word("ORDER", false)) {
			word("BY", true);
			List<Comparator<Doc>> order = new ArrayList<>();
			do {
				Field f = field(ix);
				boolean desc = word("DESC", false);
				if (!desc) {
					word("ASC", false);
				}
				Comparator<Doc> c = (a, b) -> {
					Object x = first(f, a);
					Object y = first(f, b);
					return x == null || y == null ? (x == y ? 0 : x == null ? 1 : -1) : (desc ? -1 : 1) * Index.compare(x, y);
				};
				order.add(c);
			} while (accept(","));
			docs.sort(order.stream().reduce(Comparator::thenComparing).get());
		}
		if (word("LIMIT", false)) {
			int limit = Integer.parseInt(next().text());
			docs = docs.subList(0, Math.min(limit, docs.size()));
		}
		if (pos < toks.size()) {
			throw syntax(peek(), "<EOF>");
		}
		List<Field> fields = new ArrayList<>();
		List<String> names = cols.isEmpty() ? new ArrayList<>() : cols;
		if (cols.isEmpty()) {
			ix.leaves().forEach(f -> {
				fields.add(f);
				names.add(f.path());
			});
		}
		else {
			for (int i = 0; i < cols.size(); i++) {
				Field f = ix.field(cols.get(i));
				if (f == null) {
					throw verification(colToks.get(i), "Unknown column [" + cols.get(i) + "]");
				}
				fields.add(f);
			}
		}
		ObjectNode out = M.createObjectNode();
		ArrayNode columns = out.putArray("columns");
		for (int i = 0; i < fields.size(); i++) {
			String type = fields.get(i).type();
			columns.addObject().put("name", names.get(i)).put("type", type.equals("date") ? "datetime" : type);
		}
		List<ArrayNode> rows = new ArrayList<>();
		for (Doc d : docs) {
			ArrayNode row = M.createArrayNode();
			for (int i = 0; i < fields.size(); i++) {
				row.add(value(fields.get(i), names.get(i), d));
			}
			rows.add(row);
		}
		return page(out, rows, body.path("fetch_size").asInt(1000));
	}

	private ObjectNode page(ObjectNode out, List<ArrayNode> rows, int size) {
		ArrayNode arr = out.putArray("rows");
		rows.stream().limit(size).forEach(arr::add);
		if (rows.size() > size) {
			String id = ElasticsearchStandIn.newId();
			cursors.put(id, new Page(rows.subList(size, rows.size()), size));
			out.put("cursor", id);
		}
		return out;
	}

	private static JsonNode value(Field f, String name, Doc d) {
		List<JsonNode> vs = Index.values(d.src(), f.path());
		if (vs.size() > 1) {
			throw new ApiError(400, "ql_illegal_argument_exception", "Arrays (returned by [" + name + "]) are not supported");
		}
		if (vs.isEmpty()) {
			return M.getNodeFactory().nullNode();
		}
		Comparable<?> v = Index.norm(f.type(), vs.get(0));
		return v instanceof Long l ? M.getNodeFactory().textNode(Index.formatDate(l)) : Aggs.keyNode(v, f.type());
	}

	private static Object first(Field f, Doc d) {
		List<Comparable<?>> vs = Index.norms(f, d.src());
		return vs.isEmpty() ? null : vs.get(0);
	}

	// ---- WHERE: comparisons with literals joined by AND / OR, in parentheses if need be

	private Predicate<Doc> or(Index ix) {
		Predicate<Doc> p = and(ix);
		while (word("OR", false)) {
			p = p.or(and(ix));
		}
		return p;
	}

	private Predicate<Doc> and(Index ix) {
		Predicate<Doc> p = comparison(ix);
		while (word("AND", false)) {
			p = p.and(comparison(ix));
		}
		return p;
	}

	private Predicate<Doc> comparison(Index ix) {
		if (accept("(")) {
			Predicate<Doc> p = or(ix);
			expect(")");
			return p;
		}
		Field f = field(ix);
		Tok op = next();
		if (op.kind() != 'O' || !op.text().matches("=|<>|!=|<|>|<=|>=")) {
			throw syntax(op, "a comparison");
		}
		Tok lit = next();
		JsonNode v = lit.kind() == 'S' ? M.getNodeFactory().textNode(lit.text().substring(1, lit.text().length() - 1).replace("''", "'"))
				: lit.kind() == 'N' ? M.getNodeFactory().numberNode(new java.math.BigDecimal(lit.text()))
				: lit.text().matches("(?i)true|false") ? M.getNodeFactory().booleanNode(lit.text().equalsIgnoreCase("true")) : null;
		if (v == null) {
			throw syntax(lit, "a literal");
		}
		Comparable<?> want = Index.norm(f.type(), v);
		return d -> {
			Object x = first(f, d);
			if (x == null) {
				return false;
			}
			int c = Index.compare(x, want);
			return switch (op.text()) {
				case "=" -> c == 0;
				case "<>", "!=" -> c != 0;
				case "<" -> c < 0;
				case ">" -> c > 0;
				case "<=" -> c <= 0;
				default -> c >= 0;
			};
		};
	}

	// ---- tokens

	private void tokenize(String sql) {
		toks = new ArrayList<>();
		pos = 0;
		Matcher m = TOKEN.matcher(sql);
		int at = 0;
		while (!sql.substring(at).isBlank()) {
			if (!m.find(at) || m.start() != at) {
				throw new ApiError(400, "parsing_exception", "line 1:" + (at + 1) + ": token recognition error at: '" + sql.substring(at).trim() + "'");
			}
			for (int g = 1; g <= 5; g++) {
				if (m.group(g) != null) {
					toks.add(new Tok("SQNOI".charAt(g - 1), m.group(g), m.start(g)));
				}
			}
			at = m.end();
		}
	}

	private Tok peek() {
		if (pos >= toks.size()) {
			throw new ApiError(400, "parsing_exception", "line 1:1: unexpected end of statement");
		}
		return toks.get(pos);
	}

	private Tok next() {
		Tok t = peek();
		pos++;
		return t;
	}

	private boolean accept(String op) {
		if (pos < toks.size() && toks.get(pos).kind() == 'O' && toks.get(pos).text().equals(op)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String op) {
		if (!accept(op)) {
			throw syntax(peek(), "'" + op + "'");
		}
	}

	/** Takes a keyword; when it is required and absent, a parsing error. */
	private boolean word(String w, boolean required) {
		if (pos < toks.size() && toks.get(pos).kind() == 'I' && toks.get(pos).text().equalsIgnoreCase(w)) {
			pos++;
			return true;
		}
		if (required) {
			Tok t = peek();
			throw syntax(t, w);
		}
		return false;
	}

	private String ident() {
		Tok t = next();
		if (t.kind() == 'Q') {
			return t.text().substring(1, t.text().length() - 1).replace("\"\"", "\"");
		}
		if (t.kind() != 'I') {
			throw syntax(t, "an identifier");
		}
		return t.text();
	}

	private Field field(Index ix) {
		Tok t = peek();
		String name = ident();
		Field f = ix.field(name);
		if (f == null) {
			throw verification(t, "Unknown column [" + name + "]");
		}
		return f;
	}

	private static ApiError syntax(Tok t, String expecting) {
		return new ApiError(400, "parsing_exception", "line 1:" + (t.at() + 1) + ": mismatched input '" + t.text() + "' expecting " + expecting);
	}

	private static ApiError verification(Tok t, String msg) {
		return new ApiError(400, "verification_exception", "Found 1 problem\nline 1:" + (t.at() + 1) + ": " + msg);
	}
}
