/*
 * Runs SQL over JDBC against indexes built in setUp and compares whole rows with their Java types:
 * counts are Long, sums and averages Double, mapped integer columns Integer. sales has five
 * documents in three regions, orders has nested lines and notes arrays, and logs.2026 and mixed
 * cover dotted names and mixed-case keys. Connection properties choose the paging mode and whether
 * arrays become rows.
 */
package IxtaTia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Aggregates, paging through scroll and point in time, arrays as rows.
 */
class QueryShapesTest {
	@BeforeAll
	static void setUp() throws Exception {
		StandIn.start();
		StandIn.http("PUT", "/sales", "{\"mappings\":{\"properties\":{\"region\":{\"type\":\"keyword\"},\"amount\":{\"type\":\"integer\"},\"lines\":{\"type\":\"nested\",\"properties\":{\"sku\":{\"type\":\"keyword\"},\"qty\":{\"type\":\"integer\"}}},\"notes\":{\"type\":\"nested\",\"properties\":{\"t\":{\"type\":\"keyword\"}}}}}}");
		String[] regions = {"north", "south", "north", "east", "north"};
		for (int i = 0; i < regions.length; i++) {
			// Document i+1 has amount (i+1)*10 and year 2021+i: north holds 10, 30 and 50, south
			// 20, east 40. year is not in the explicit mapping.
			StandIn.http("PUT", "/sales/_doc/" + (i + 1), "{\"region\":\"" + regions[i] + "\",\"amount\":" + (i + 1) * 10 + ",\"year\":" + (2021 + i) + "}");
		}
		StandIn.http("PUT", "/empty", "{}");
		StandIn.http("PUT", "/orders", "{\"mappings\":{\"properties\":{\"who\":{\"type\":\"keyword\"},\"lines\":{\"type\":\"nested\",\"properties\":{\"sku\":{\"type\":\"keyword\"},\"qty\":{\"type\":\"integer\"}}},\"notes\":{\"type\":\"nested\",\"properties\":{\"t\":{\"type\":\"keyword\"}}}}}}");
		StandIn.http("PUT", "/orders/_doc/1", "{\"who\":\"ann\",\"lines\":[{\"sku\":\"a1\",\"qty\":2},{\"sku\":\"b2\",\"qty\":1}],\"notes\":[{\"t\":\"n1\"},{\"t\":\"n2\"}]}");
		StandIn.http("PUT", "/logs.2026/_doc/1", "{\"msg\":\"hello\"}");
		StandIn.http("PUT", "/mixed/_doc/1", "{\"Who\":\"x\",\"lines\":[{\"Who\":\"y\"}]}");
		// The second orders document gives orders three line items over two documents.
		StandIn.http("PUT", "/orders/_doc/2", "{\"who\":\"bob\",\"lines\":[{\"sku\":\"c3\",\"qty\":5}],\"notes\":[{\"t\":\"n3\"}]}");
	}

	@AfterAll
	static void tearDown() {
		StandIn.stop();
	}

	@Test
	void aggregates() throws SQLException {
		Connection connection = StandIn.connect("");
		assertEquals(List.of(List.of(5L)), StandIn.rows(connection, "SELECT COUNT(*) FROM sales"));
		// AVG is 150 / 5 = 30.0. MIN and MAX keep amount's Integer type, while SUM and AVG are
		// doubles.
		assertEquals(List.of(List.of(5L, 150.0, 30.0, 10, 50)), StandIn.rows(connection, "SELECT COUNT(amount), SUM(amount), AVG(amount), MIN(amount), MAX(amount) FROM sales"));
		// north has count 3 and total 10 + 30 + 50 = 90. south and east tie on count 1, so total
		// ASC puts south (20) before east (40).
		assertEquals(List.of(List.of("north", 3L, 90.0), List.of("south", 1L, 20.0), List.of("east", 1L, 40.0)),
			StandIn.rows(connection, "SELECT region, COUNT(*) AS n, SUM(amount) AS total FROM sales GROUP BY region ORDER BY n DESC, total ASC"));
		assertEquals(List.of(List.of("east"), List.of("north"), List.of("south")), StandIn.rows(connection, "SELECT DISTINCT region FROM sales"));
		assertEquals(List.of(List.of(3L)), StandIn.rows(connection, "SELECT COUNT(DISTINCT region) AS c FROM sales"));
		// each item keeps its own name: a count beside other functions, SUM(1), two calls of one function
		assertEquals(List.of(List.of(150.0, 5L, 10115.0)), StandIn.rows(connection, "SELECT SUM(amount), COUNT(*), SUM(year) FROM sales"));
		// SUM(1) adds one per document, giving 5.0.
		assertEquals(List.of(List.of(5.0)), StandIn.rows(connection, "SELECT SUM(1) FROM sales"));
		// north's MAX(year) is 2025, from document 5. year is not in the explicit mapping and
		// comes back as Long, while amount stays Integer.
		assertEquals(List.of(List.of("east", 1L, 40, 2024L), List.of("north", 3L, 50, 2025L), List.of("south", 1L, 20, 2022L)),
			StandIn.rows(connection, "SELECT region, COUNT(*), MAX(amount), MAX(year) FROM sales GROUP BY region ORDER BY region"));
		// amount < 35 leaves 10, 20 and 30, each pair with its region distinct.
		assertEquals(List.of(List.of("north", 10), List.of("north", 30), List.of("south", 20)), StandIn.rows(connection, "SELECT DISTINCT region, amount FROM sales WHERE amount < 35"));
		// what the server cannot aggregate, group or order before its LIMIT is done on the documents
		assertEquals(List.of(List.of(5L, 5L, 5.0)), StandIn.rows(connection, "SELECT COUNT(*), COUNT(1), SUM(1) FROM sales"));
		// MAX on keyword region compares strings, so south is highest, and COUNT(_id) counts all
		// five documents.
		assertEquals(List.of(List.of("south", 5L)), StandIn.rows(connection, "SELECT MAX(region), COUNT(_id) FROM sales"));
		assertEquals(List.of(List.of("1", 1L), List.of("2", 1L)), StandIn.rows(connection, "SELECT _id, COUNT(*) FROM sales GROUP BY _id ORDER BY _id LIMIT 2"));
		// Ordered by total ascending, south's 20 is lowest, and LIMIT 1 keeps only that bucket.
		assertEquals(List.of(List.of("south", 20.0)), StandIn.rows(connection, "SELECT region, SUM(amount) AS total FROM sales GROUP BY region ORDER BY total LIMIT 1"));
		assertEquals(List.of(List.of("south"), List.of("north")), StandIn.rows(connection, "SELECT DISTINCT region FROM sales ORDER BY region DESC LIMIT 2"));
		// a count under a bucket is read from the bucket, not counted again on the documents
		assertEquals(List.of(List.of("east", 1L), List.of("north", 3L), List.of("south", 1L)),
			StandIn.rows(StandIn.connect("PaginationMode=none;MaxResults=2;"), "SELECT region, COUNT(*) FROM sales GROUP BY region ORDER BY region"));
		// Grouping on nested lines.sku counts once per line item: a1, b2 and c3 once each.
		assertEquals(List.of(List.of("a1", 1L), List.of("b2", 1L), List.of("c3", 1L)), StandIn.rows(connection, "SELECT lines.sku, COUNT(*) FROM orders GROUP BY lines.sku ORDER BY lines.sku"));
	}

	@Test
	void pagesThroughScrollAndPointInTime() throws SQLException {
		// Both modes must give the same answers, and the mode is named in any failure message.
		for (String mode : new String[] {"scroll", "pit"}) {
			Connection connection = StandIn.connect("PageSize=2;PaginationMode=" + mode + ";");
			assertEquals(5, StandIn.rows(connection, "SELECT _id FROM sales").size(), mode);
			assertEquals(List.of(List.of(50), List.of(40), List.of(30)), StandIn.rows(connection, "SELECT amount FROM sales ORDER BY amount DESC LIMIT 3"), mode);
			assertEquals(List.of(List.of(10)), StandIn.rows(connection, "SELECT amount FROM sales ORDER BY amount LIMIT 1"), mode);
			// The empty index yields no rows.
			assertEquals(0, StandIn.rows(connection, "SELECT * FROM empty").size(), mode);
			assertEquals(List.of(List.of(5L)), StandIn.rows(connection, "SELECT COUNT(*) FROM sales"), mode);
		}
		Connection connection = StandIn.connect("PageSize=2;");
		// Default paging with PageSize 2: the ascending amounts are 10 to 50, and OFFSET 2 skips
		// 10 and 20.
		assertEquals(List.of(List.of(30), List.of(40)), StandIn.rows(connection, "SELECT amount FROM sales ORDER BY amount LIMIT 2 OFFSET 2"));
		assertEquals(List.of(List.of("east"), List.of("north"), List.of("south")), StandIn.rows(connection, "SELECT region FROM sales GROUP BY region"));
		// the OFFSET of bucket rows is skipped after the pages, and the LIMIT after it
		assertEquals(List.of(List.of(20)), StandIn.rows(connection, "SELECT amount FROM sales GROUP BY amount ORDER BY amount LIMIT 1 OFFSET 1"));
	}

	@Test
	void readsNamesTheParserWouldTakeApart() throws SQLException {
		Connection connection = StandIn.connect("");
		// Brackets keep the dotted name whole, so logs.2026 is read as one index.
		assertEquals(List.of(List.of("hello")), StandIn.rows(connection, "SELECT msg FROM [logs.2026]"));
		// The quoted orders.lines yields one row per nested line, each carrying its parent's _id.
		assertEquals(List.of(List.of("1", "a1", 2), List.of("1", "b2", 1), List.of("2", "c3", 5)), StandIn.rows(connection, "SELECT _id, sku, qty FROM \"orders.lines\""));
		// year < 2023 keeps the 2021 and 2022 documents, with amounts 10 and 20.
		assertEquals(List.of(List.of(10), List.of(20)), StandIn.rows(connection, "SELECT amount FROM sales WHERE year < 2023 ORDER BY year"));
		// an index pattern is read whole, and its _index column filters, orders, groups and counts
		assertEquals(List.of(List.of("hello")), StandIn.rows(connection, "SELECT msg FROM \"logs.*\""));
		// _index = 'orders' keeps only the two orders documents, ids 1 and 2.
		assertEquals(List.of(List.of("1"), List.of("2")), StandIn.rows(connection, "SELECT _id FROM \"sales,orders\" WHERE _index = 'orders' ORDER BY _id"));
		// Sorted by _index, the two orders documents come before the five sales documents.
		assertEquals(List.of(List.of("orders"), List.of("orders"), List.of("sales")), StandIn.rows(connection, "SELECT _index FROM \"sales,orders\" ORDER BY _index LIMIT 3"));
		assertEquals(List.of(List.of("orders", 2L), List.of("sales", 5L)), StandIn.rows(connection, "SELECT _index, COUNT(*) FROM \"sales,orders\" GROUP BY _index"));
		// Two indexes hold 2 + 5 = 7 documents in all.
		assertEquals(List.of(List.of(2L, 7L)), StandIn.rows(connection, "SELECT COUNT(DISTINCT _index), COUNT(*) FROM \"sales,orders\""));
	}

	@Test
	void turnsArraysIntoRows() throws SQLException {
		// RELATIONAL with JSONPath=lines gives one row per line. __id numbers the line rows 1 to 3
		// across documents, while _id is the parent document.
		Connection relational = StandIn.connect("DataModel=RELATIONAL;JSONPath=lines;");
		assertEquals(List.of(List.of("1", "1", "a1", 2), List.of("1", "2", "b2", 1), List.of("2", "3", "c3", 5)), StandIn.rows(relational, "SELECT _id, __id, sku, qty FROM orders"));
		// qty > 1 keeps a1 (2) and c3 (5), and the three quantities sum to 2 + 1 + 5 = 8.
		assertEquals(List.of(List.of("a1"), List.of("c3")), StandIn.rows(relational, "SELECT sku FROM orders WHERE qty > 1"));
		assertEquals(List.of(List.of(3L, 8.0)), StandIn.rows(relational, "SELECT COUNT(*), SUM(qty) FROM orders WHERE qty >= 1"));
		assertEquals(List.of(List.of("a1", 2.0), List.of("b2", 1.0), List.of("c3", 5.0)), StandIn.rows(relational, "SELECT sku, SUM(qty) FROM orders GROUP BY sku"));
		// the rows are aggregated, not the documents, with or without a WHERE clause
		assertEquals(List.of(List.of(3L, 8.0, 8 / 3.0, 1, 3L)), StandIn.rows(relational, "SELECT COUNT(*), SUM(qty), AVG(qty), MIN(qty), COUNT(sku) FROM orders"));
		// The distinct quantities 5, 2 and 1 come out descending.
		assertEquals(List.of(List.of(5), List.of(2), List.of(1)), StandIn.rows(relational, "SELECT DISTINCT qty FROM orders ORDER BY qty DESC"));
		// FLATTENEDDOCUMENTS repeats parent fields on each line row, and FlattenArrays=2 turns the
		// first two notes into columns notes.0.t and notes.1.t.
		Connection flattened = StandIn.connect("DataModel=FLATTENEDDOCUMENTS;JSONPath=lines;FlattenArrays=2;");
		// bob has one note, so his notes.1.t is null. That trailing null is stripped from the
		// string before comparing.
		assertEquals(List.of(List.of("1", "ann", "a1", "n1", "n2"), List.of("2", "ann", "b2", "n1", "n2"), List.of("3", "bob", "c3", "n3")).toString(),
			StandIn.rows(flattened, "SELECT _lines__id, who, sku, \"notes.0.t\", \"notes.1.t\" FROM orders").toString().replace(", null]", "]"));
		// Counts are per line row, so ann has 2 and bob 1.
		assertEquals(List.of(List.of("ann", 2L), List.of("bob", 1L)), StandIn.rows(flattened, "SELECT who, COUNT(*) FROM orders GROUP BY who ORDER BY who"));
		// a name met again in another case gets a suffix too
		assertEquals(List.of(List.of("x", "y")), StandIn.rows(flattened, "SELECT Who, Who_1 FROM mixed"));
		// a dotted table's own model and path hold on a default connection; an index named with a dot holds documents
		Connection plain = StandIn.connect("");
		// On a default connection, [orders.lines] still reads line rows, here filtered to qty > 1.
		assertEquals(List.of(List.of("a1"), List.of("c3")), StandIn.rows(plain, "SELECT sku FROM [orders.lines] WHERE qty > 1 ORDER BY sku"));
		assertEquals(List.of(List.of(3L, 8.0)), StandIn.rows(plain, "SELECT COUNT(*), SUM(qty) FROM [orders.lines]"));
		// qty < 3 keeps quantities 2 and 1: count 2, max 2.
		assertEquals(List.of(List.of(2L, 2)), StandIn.rows(plain, "SELECT COUNT(*), MAX(qty) FROM \"orders.lines\" WHERE qty < 3"));
		assertEquals(List.of(List.of("c3"), List.of("b2"), List.of("a1")), StandIn.rows(plain, "SELECT DISTINCT sku FROM [orders.lines] ORDER BY sku DESC"));
		// logs.2026 is an index of documents, so its one document counts as 1.
		assertEquals(List.of(List.of(1L)), StandIn.rows(plain, "SELECT COUNT(*) FROM [logs.2026]"));
	}
}
