/*
 * Each test starts a new StandIn server, creates index books with title as keyword and qty as
 * long, and opens a connection and a statement, and both are closed afterwards. The tests write
 * with INSERT, UPDATE, UPSERT and DELETE and check the results through rows. Bulk writes read
 * their rows from #TEMP tables and leave one result per row in LastResultInfo#TEMP.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * INSERT, UPDATE, UPSERT and DELETE through JDBC against the stand-in, one document at a time and
 * in bulk from #TEMP tables.
 */
class WriteTest {
	/**
	 * Replaced for every test. columnsAndValuesAreChecked points st at a second connection's
	 * statement, and rows then queries that connection.
	 */
	Connection conn;
	Statement st;

	@BeforeEach
	void start() throws Exception {
		StandIn.start();
		StandIn.http("PUT", "/books", "{\"mappings\":{\"properties\":{\"title\":{\"type\":\"keyword\"},\"qty\":{\"type\":\"long\"}}}}");
		conn = StandIn.connect("");
		st = conn.createStatement();
	}

	@AfterEach
	void stop() throws Exception {
		conn.close();
		StandIn.stop();
	}

	List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// StringBuilder.append writes a null value as "null", so missing values show
					// as "null" in a row.
					row.append(i > 1 ? "," : "").append(rs.getObject(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void singleDocuments() throws Exception {
		assertEquals(1, st.executeUpdate("INSERT INTO books (_id, title, qty) VALUES ('1', 'Dune', 5)"));
		try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO books (title, qty) VALUES (?, ?)")) {
			ps.setString(1, "Emma");
			ps.setInt(2, 7);
			assertEquals(1, ps.executeUpdate());
		}
		assertEquals(1, st.executeUpdate("UPDATE books SET qty = 6 WHERE _id = '1'"));
		assertEquals(1, st.executeUpdate("UPSERT INTO books (_id, title, qty) VALUES ('9', 'Nine', 9)"));
		// qty < 7 OR qty > 8 keeps Dune (6) and Nine (9) and drops Emma (7), ordered by qty.
		assertEquals(List.of("1,Dune,6", "9,Nine,9"), rows("SELECT _id, title, qty FROM books WHERE qty < 7 OR qty > 8 ORDER BY qty"));
		assertEquals(1, st.executeUpdate("DELETE FROM books WHERE _id = '9'"));
		// After 9 is deleted, Dune (6) and Emma (7) remain, and both have qty above 5, so 2
		// documents go.
		assertEquals(2, st.executeUpdate("DELETE FROM books WHERE qty > 5"));
		assertEquals(List.of(), rows("SELECT _id FROM books"));
		st.executeUpdate("INSERT INTO books (_id, title) VALUES ('2', 'Emma')");
		// The UPPER call in the criteria makes the DELETE fail with SQLException, and document 2
		// is still there afterwards.
		assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM books WHERE _id = '2' AND UPPER(title) = 'X'"));
		assertEquals(List.of("2"), rows("SELECT _id FROM books"));
	}

	@Test
	void columnsAndValuesAreChecked() throws Exception {
		// An unmapped column and a non-number for the long column qty are each refused, with the
		// messages shown.
		SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO books (_id, color) VALUES ('5', 'red')"));
		assertTrue(e.getMessage().startsWith("color is not a valid column."), e.getMessage());
		e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO books (_id, qty) VALUES ('5', 'many')"));
		assertTrue(e.getMessage().startsWith("'many' is not a valid number value."), e.getMessage());
		// An UPDATE whose criteria are on title and not on the key is refused.
		e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE books SET qty = 1 WHERE title = 'Dune'"));
		assertEquals("UPDATE or DELETE criteria is not valid primary key criteria", e.getMessage());
		// With EnforceTableSchema=false, the unmapped columns color and note are accepted, and
		// text that is not valid JSON is stored as written.
		try (Connection open = StandIn.connect("EnforceTableSchema=false;")) {
			st = open.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO books (_id, color, note) VALUES ('5', 'red', '{not json')"));
			assertEquals(List.of("5,red,{not json"), rows("SELECT _id, color, note FROM books"));
		}
	}

	@Test
	void bulkFromTempTables() throws Exception {
		// A bulk insert from an empty temp table changes 0 rows and leaves a warning on the
		// connection.
		assertEquals(0, st.executeUpdate("INSERT INTO books (_id, title) SELECT _id, title FROM books#TEMP"));
		assertEquals("No results were obtained from the temp table to perform the Bulk Insert.", conn.getWarnings().getMessage());
		st.executeUpdate("INSERT INTO books (_id, title, qty) VALUES ('1', 'Dune', 5)");
		// The temp row with _id 1 collides with Dune, which is already in books.
		st.executeUpdate("INSERT INTO books#TEMP (_id, title, qty) VALUES ('1', 'Again', 1)");
		st.executeUpdate("INSERT INTO books#TEMP (_id, title, qty) VALUES ('2', 'Emma', 7)");
		st.executeUpdate("INSERT INTO books#TEMP (title, qty) VALUES ('Ulysses', 3)");
		assertEquals(List.of("1,Again,1", "2,Emma,7", "null,Ulysses,3"), rows("SELECT * FROM books#TEMP"));
		st.executeUpdate("INSERT INTO books (_id, title, qty) SELECT _id, title, qty FROM books#TEMP");
		// One result row per source row, in order: _id 1 fails with 409
		// version_conflict_engine_exception and Dune keeps qty 5, _id 2 is created (201), and the
		// third gets a generated _id, so only its prefix is compared.
		List<String> result = rows("SELECT Success, Status, ErrorType, AffectedRows, _id FROM LastResultInfo#TEMP WHERE _id <> 'x'");
		assertEquals(List.of("false,409,version_conflict_engine_exception,0,1", "true,201,null,1,2"), result.subList(0, 2));
		assertTrue(result.get(2).startsWith("true,201,null,1,"), result.get(2));
		assertEquals(List.of("Dune,5", "Emma,7", "Ulysses,3"), rows("SELECT title, qty FROM books ORDER BY title"));

		st.executeUpdate("INSERT INTO upd#TEMP (_id, qty) VALUES ('2', 70)");
		st.executeUpdate("INSERT INTO upd#TEMP (_id, qty) VALUES ('404', 4)");
		// The bulk UPDATE changes 2 (200), while 404 has no document and fails with status 404.
		st.executeUpdate("UPDATE books (_id, qty) SELECT _id, qty FROM upd#TEMP");
		assertEquals(List.of("true,200", "false,404"), rows("SELECT Success, Status FROM LastResultInfo#TEMP"));
		st.executeUpdate("UPSERT INTO books (_id, qty) SELECT _id, qty FROM upd#TEMP");
		// The UPSERT updated 2 to qty 70 and created 404. qty > 3 AND qty <> 5 leaves out Dune (5)
		// and Ulysses (3).
		assertEquals(List.of("2,70", "404,4"), rows("SELECT _id, qty FROM books WHERE qty > 3 AND qty <> 5 ORDER BY _id"));
		// Every _id in upd#TEMP is deleted from books, and each result row reports success.
		st.executeUpdate("DELETE FROM books WHERE EXISTS SELECT _id FROM upd#TEMP");
		assertEquals(List.of("true,2", "true,404"), rows("SELECT Success, _id FROM LastResultInfo#TEMP WHERE Success = 'true'"));
		assertEquals(List.of("Dune", "Ulysses"), rows("SELECT title FROM books ORDER BY title"));

		st.executeUpdate("INSERT INTO bad#TEMP (_id, title, qty) VALUES ('7', 'Bad', 'many')");
		st.executeUpdate("INSERT INTO bad#TEMP (title, qty) VALUES ('Fine', 3)");
		// The temp table took 'many' for qty, but the bulk insert leaves that row out while still
		// inserting Fine, and the statement does not throw.
		st.executeUpdate("INSERT INTO books (_id, title, qty) SELECT _id, title, qty FROM bad#TEMP");
		assertEquals(List.of(), rows("SELECT title FROM books WHERE _id = '7'"));
		assertEquals(List.of("Dune", "Fine", "Ulysses"), rows("SELECT title FROM books ORDER BY title"));
	}
}
