/*
 * Runs against five books documents indexed once for the whole class, and each test opens its own
 * connection with only the properties it needs. No test changes those documents, so every expected
 * row can be worked out from the setup loop. The rows helper turns any result set into pipe-joined
 * strings, so expected results are plain string lists.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passthrough SQL, CreateSchema, scalar functions and user-defined views through JDBC. */
class ExtrasTest {
	/**
	 * JUnit gives each test method its own temporary directory. CreateSchema output and the views
	 * file land there, so files written by one test never reach another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		StandIn.start();
		// Each title has a leading and a trailing space, so TRIM and SUBSTRING results differ from
		// the stored text. Pages is i * 100, so document 3 has 300 pages.
		for (int i = 1; i <= 5; i++) {
			StandIn.http("PUT", "/books/_doc/" + i, "{\"title\":\" Book " + i + " \",\"pages\":" + i * 100 + "}");
		}
	}

	@AfterAll
	static void stop() {
		StandIn.stop();
	}

	/**
	 * Reads every remaining row and joins columns 1 to n with '|'. Each value goes through
	 * getObject and StringBuilder.append, so a null shows as 'null' and a double sum as '1200.0'.
	 */
	static List<String> rows(ResultSet rs) throws SQLException {
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i > 1 ? "|" : "").append(rs.getObject(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void passthroughPagesThroughTheCursor() throws Exception {
		// Four documents match pages > 100 (200 to 500). With PageSize=2 they span two pages, so
		// the expected list only comes out whole if the cursor carries on past the first page.
		try (Connection c = StandIn.connect("QueryPassthrough=true;PageSize=2")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT title, pages FROM books WHERE pages > 100 ORDER BY pages DESC");
			assertEquals("pages", rs.getMetaData().getColumnLabel(2));
			// The numeric pages column is expected as BIGINT, under its own name as the column
			// label.
			assertEquals(java.sql.Types.BIGINT, rs.getMetaData().getColumnType(2));
			assertEquals(List.of(" Book 5 |500", " Book 4 |400", " Book 3 |300", " Book 2 |200"), rows(rs));
		}
	}

	@Test
	void passthroughRefusesWhatTheCodeChecks() throws Exception {
		try (Connection c = StandIn.connect("QueryPassthrough=true")) {
			// Empty SQL fails with the driver's own message. An unknown column instead surfaces
			// the server's 400 status, error type and reason text in the SQLException message.
			assertEquals("A SQL query or cursor must be specified.", assertThrows(SQLException.class, () -> c.createStatement().execute("")).getMessage());
			assertEquals("Elasticsearch Request Failed - 400 (verification_exception): Found 1 problem\nline 1:8: Unknown column [nope]",
				assertThrows(SQLException.class, () -> c.createStatement().execute("SELECT nope FROM books")).getMessage());
			// The connection's properties get a QueryParamName with no matching QueryParamValue.
			// ElasticsearchExecuteSQL is then called directly, not through JDBC, and must throw
			// SchemaException.
			DocumentKey props = ((ElasticsearchConnection)c).getProperties();
			props.addValue("sql_query", "SELECT pages FROM books");
			props.addValue("QueryParamName", "request_timeout");
			SchemaException e = assertThrows(SchemaException.class, () -> new ElasticsearchExecuteSQL().execute(new SchemaWriter(props, ((ElasticsearchConnection)c).getProperties())));
			assertEquals("You must specify an QueryParamName for each QueryParamValue, and vice versa.", e.getMessage());
		}
	}

	@Test
	void createSchemaWritesTheFileOrReturnsItsData() throws Exception {
		try (Connection c = StandIn.connect("Location=" + dir)) {
			PreparedStatement exec = c.prepareStatement("EXEC CreateSchema TableName=?, FileName=?");
			exec.setString(1, "books");
			exec.setString(2, "books.txt");
			// FileName is books.txt, yet the file read back is books.rsd, so the test expects the
			// given extension to be replaced.
			assertEquals(List.of("Success"), rows(exec.executeQuery()));
			String file = Files.readString(dir.resolve("books.rsd"));
			assertTrue(file.contains("<api:info title=\"books\""));
			// (?s) lets .* run across line breaks. The pattern checks that pages is typed long and
			// read from _source/pages.
			assertTrue(file.matches("(?s).*<attr name=\"pages\" +xs:type=\"long\" .*other:xPath=\"_source/pages\".*"));
			assertTrue(file.contains("<api:set attr=\"es_index\" value=\"books\" />"));
			// Called with only the table name, CreateSchema returns the schema Base64-encoded in
			// the filedata column. That schema must equal the written file exactly.
			ResultSet rs = c.createStatement().executeQuery("{call CreateSchema('books')}");
			rs.next();
			assertEquals(file, new String(Base64.getDecoder().decode(rs.getString("filedata"))));
		}
		// An empty property string leaves Location unset, so writing fails. After
		// setReadOnly(true), with Location still unset, the read-only message is reported instead,
		// so that check comes first.
		try (Connection c = StandIn.connect("")) {
			assertEquals("Value must be specified in the Location connection property.",
				assertThrows(SQLException.class, () -> c.createStatement().execute("EXEC CreateSchema TableName='books', FileName='b'")).getMessage());
			c.setReadOnly(true);
			assertEquals("The connection is read-only: CreateSchema may not write to the disk.",
				assertThrows(SQLException.class, () -> c.createStatement().execute("EXEC CreateSchema TableName='books', FileName='b'")).getMessage());
		}
	}

	@Test
	void scalarFunctionsAreEvaluatedOnEachRow() throws Exception {
		try (Connection c = StandIn.connect("")) {
			Statement st = c.createStatement();
			// pages < 300 keeps books 1 and 2. SUBSTRING(' Book 2 ', 2, 4) starts after the
			// leading space and gives 'Book', and TRIM drops both spaces.
			assertEquals(List.of("  |Book|Book 2", "  |Book|Book 1"), rows(st.executeQuery("SELECT SPACE(2), SUBSTRING(title, 2, 4), TRIM(title) FROM books WHERE pages < 300 ORDER BY pages DESC")));
			assertEquals(List.of("  ", "  "), rows(st.executeQuery("SELECT SPACE(2) FROM books LIMIT 2")));
			// LIMIT, OFFSET and aggregates come after the filter and order evaluated here
			assertEquals(List.of(" Book 3 "), rows(st.executeQuery("SELECT title FROM books WHERE TRIM(title) = 'Book 3' LIMIT 1")));
			// Trimmed titles sorted descending run Book 5 to Book 1. OFFSET 1 skips Book 5 and
			// LIMIT 2 keeps Books 4 and 3, giving 400 and 300.
			assertEquals(List.of("400", "300"), rows(st.executeQuery("SELECT pages FROM books ORDER BY TRIM(title) DESC LIMIT 2 OFFSET 1")));
			// Position 7 of ' Book n ' is the digit. So '3', '4' and '5' pass, giving count 3 and
			// sum 300 + 400 + 500 = 1200, returned as a double.
			assertEquals(List.of("3|1200.0"), rows(st.executeQuery("SELECT COUNT(*), SUM(pages) FROM books WHERE SUBSTRING(title, 7, 1) > '2'")));
			// Argument checks fail when the query runs: TRIM's first argument must be one of the
			// three modes, and SUBSTRING needs a positive length.
			assertEquals("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.",
				assertThrows(SQLException.class, () -> st.executeQuery("SELECT TRIM('MIDDLE', title) FROM books")).getMessage());
			assertEquals("You must specify a positive number for the length.",
				assertThrows(SQLException.class, () -> st.executeQuery("SELECT SUBSTRING(title, 1, -1) FROM books")).getMessage());
		}
	}

	@Test
	void viewsAreSavedReadAndDropped() throws Exception {
		// The views file does not exist yet. Creating a view writes it, and dropping the last view
		// deletes it.
		Path file = dir.resolve("views.json");
		try (Connection c = StandIn.connect("UserDefinedViews=" + file)) {
			Statement st = c.createStatement();
			// CREATE VIEW reports 0 affected rows.
			assertEquals(0, st.executeUpdate("CREATE VIEW thick AS SELECT title, pages FROM books WHERE pages >= 400"));
			st.executeUpdate("CREATE VIEW thin AS SELECT pages FROM books WHERE pages < 200");
			assertTrue(Files.readString(file).contains("\"thick\":{"));
			// Columns 3 and 4 of getTables are TABLE_NAME and TABLE_TYPE, and the th% pattern
			// matches both views.
			assertEquals(List.of("thick|VIEW", "thin|VIEW"), rows(c.getMetaData().getTables(null, null, "th%", null)).stream().map(r -> r.split("\\|")[2] + "|" + r.split("\\|")[3]).toList());
			// The view's SELECT has no ORDER BY, so its rows are sorted before comparing.
			assertEquals(List.of(" Book 4 |400", " Book 5 |500"), rows(st.executeQuery("SELECT * FROM thick")).stream().sorted().toList());
			// The outer WHERE combines with the view's pages >= 400, leaving only book 5.
			assertEquals(List.of(" Book 5 "), rows(st.executeQuery("SELECT title FROM thick WHERE pages > 400")));
			assertEquals(List.of("2"), rows(st.executeQuery("SELECT COUNT(*) FROM thick")));
			// Dropping thick leaves thin usable and removes thick from the file.
			st.executeUpdate("DROP VIEW thick");
			assertEquals(List.of("100"), rows(st.executeQuery("SELECT * FROM thin")));
			assertFalse(Files.readString(file).contains("thick"));
			st.executeUpdate("DROP VIEW thin");
			assertFalse(Files.exists(file));
		}
	}
}
