/*
 * Runs the driver end to end. setUp has StandIn create a people index with text, integer, object
 * and date fields, store three documents and open one connection that every test shares. The tests
 * read through JDBC metadata, plain SELECT and a PreparedStatement, and they compare whole result
 * lists, so each expected order comes from an ORDER BY. Nothing writes after setUp, so the tests
 * do not depend on the order they run in.
 */
package IxtaTia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Connecting, tables and columns, and SELECT through JDBC against the stand-in.
 */
class DriverTest {
	static Connection connection;

	@BeforeAll
	static void setUp() throws Exception {
		StandIn.start();
		StandIn.http("PUT", "/people", "{\"mappings\":{\"properties\":{\"name\":{\"type\":\"text\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}},\"age\":{\"type\":\"integer\"},\"addr\":{\"properties\":{\"city\":{\"type\":\"keyword\"}}},\"born\":{\"type\":\"date\"}}}}");
		StandIn.http("PUT", "/people/_doc/1", "{\"name\":\"Ann Lee\",\"age\":30,\"addr\":{\"city\":\"Oslo\"},\"born\":\"1990-01-02\"}");
		StandIn.http("PUT", "/people/_doc/2", "{\"name\":\"Bob Stone\",\"age\":25,\"addr\":{\"city\":\"Rome\"},\"born\":\"1995-03-04T10:00:00Z\"}");
		// Document 3 has no born field, and the IS NULL cases rely on that.
		StandIn.http("PUT", "/people/_doc/3", "{\"name\":\"Cy Twombly\",\"age\":41,\"addr\":{\"city\":\"Oslo\"}}");
		connection = StandIn.connect("");
	}

	@AfterAll
	static void tearDown() {
		StandIn.stop();
	}

	@Test
	void connectsAndReportsProductAndVersion() throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		assertEquals("Elasticsearch 8.11.0", metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
		assertEquals(DriverInfo.getInfo("Product") + " 23.0.8750.0", metaData.getDriverName() + " " + metaData.getDriverVersion());
		// An unknown property name fails the connect itself, with the message checked below.
		SQLException refused = assertThrows(SQLException.class, () -> StandIn.connect("Colour=blue;"));
		assertEquals("'Colour' is not a valid connection property.", refused.getMessage());
	}

	@Test
	void listsTablesAndTypedColumns() throws SQLException {
		assertEquals(List.of(List.of("CData", "Elasticsearch", "people", "TABLE")), StandIn.rows(connection.getMetaData().getTables(null, null, "peo%", null)).stream().map(row -> row.subList(0, 4)).toList());
		List<String> columns = new ArrayList<>();
		ResultSet result = connection.getMetaData().getColumns(null, null, "people", "%");
		while (result.next()) {
			columns.add(result.getString("COLUMN_NAME") + ":" + result.getInt("DATA_TYPE"));
		}
		// The columns come back sorted by name. _id and _score are added, the object field is
		// flattened to addr.city, and the keyword subfield of name is not listed.
		assertEquals(List.of("_id:" + Types.VARCHAR, "_score:" + Types.DOUBLE, "addr.city:" + Types.VARCHAR, "age:" + Types.INTEGER, "born:" + Types.TIMESTAMP, "name:" + Types.VARCHAR), columns);
	}

	/**
	 * Ordering by age fixes each id list: age 25 is id 2, age 30 is id 1 and age 41 is id 3.
	 */
	private static List<Object> ids(String where) throws SQLException {
		return StandIn.rows(connection, "SELECT _id FROM people WHERE " + where + " ORDER BY age").stream().map(row -> row.get(0)).toList();
	}

	@Test
	void filtersWithEachKindOfCondition() throws SQLException {
		assertEquals(List.of("1"), ids("name = 'Ann Lee'"));
		assertEquals(List.of("2", "3"), ids("age <> 30"));
		assertEquals(List.of("2"), ids("age < 30"));
		assertEquals(List.of("3"), ids("age > 30"));
		assertEquals(List.of("2", "1"), ids("age <= 30"));
		assertEquals(List.of("1", "3"), ids("age >= 30"));
		assertEquals(List.of("2"), ids("name LIKE 'Bob%'"));
		assertEquals(List.of("2", "3"), ids("_id IN ('2', '3')"));
		assertEquals(List.of("1", "3"), ids("addr.city IN ('Oslo', 'Paris')"));
		// born IS NULL matches the document where the field is absent.
		assertEquals(List.of("3"), ids("born IS NULL"));
		assertEquals(List.of("2", "1"), ids("born IS NOT NULL"));
		assertEquals(List.of("1"), ids("age BETWEEN 26 AND 35"));
		assertEquals(List.of("1"), ids("addr.city = 'Oslo' AND age < 40"));
		assertEquals(List.of("2", "3"), ids("age < 30 OR age > 40"));
		assertEquals(List.of("2", "3"), ids("NOT (age = 30)"));
		// Only id 1 is in Oslo and under 40, so the negation leaves 2 and 3.
		assertEquals(List.of("2", "3"), ids("NOT (addr.city = 'Oslo' AND age < 40)"));
		assertEquals(List.of("1"), ids("NOT (age < 26 OR age > 40)"));
		assertEquals(List.of("2", "3"), ids("age NOT BETWEEN 26 AND 35"));
		// age > 26 keeps 1 and 3, and the NOT removes 1.
		assertEquals(List.of("3"), ids("age > 26 AND NOT (addr.city = 'Oslo' AND age < 40)"));
		// COUNT(*) comes back as a Long.
		assertEquals(List.of(List.of(2L)), StandIn.rows(connection, "SELECT COUNT(*) FROM people WHERE age NOT BETWEEN 26 AND 35"));
		assertEquals(List.of(List.of("Bob Stone")), StandIn.rows(connection, "SELECT TRIM(name) FROM people WHERE age NOT BETWEEN 26 AND 35 ORDER BY TRIM(name) LIMIT 1"));
		// born is compared as a date with the text, and id 3, which has no born, does not match.
		assertEquals(List.of("2"), ids("born > '1991-01-01'"));
		assertEquals(List.of("3"), ids("NOT (NOT (age > 30))"));
		assertEquals(List.of("2", "3"), ids("NOT (age > 26 AND NOT (age > 35))"));
		assertEquals(List.of("1"), ids("NOT (age <> 30)"));
		assertEquals(List.of("1", "3"), ids("NOT (addr.city NOT IN ('Oslo', 'Paris'))"));
		assertEquals(List.of("1", "3"), ids("NOT (addr.city IS NULL) AND age > 26"));
		assertEquals(List.of("2", "1"), ids("NOT (age > 35 OR addr.city IS NULL)"));
		assertEquals(List.of("3"), ids("NOT (born IS NOT NULL)"));
		// PathDelimiter=_ joins nested names with _ instead of a dot, so on this connection the
		// same field is addr_city.
		assertEquals(List.of(List.of("Bob Stone", "Rome")), StandIn.rows(StandIn.connect("PathDelimiter=_;"), "SELECT name, addr_city FROM people WHERE addr_city = 'Rome'"));
	}

	@Test
	void ordersLimitsAndTypesValues() throws SQLException {
		List<List<Object>> rows = StandIn.rows(connection, "SELECT name, age, born FROM people ORDER BY age DESC LIMIT 2 OFFSET 1");
		// Age descending gives 41, 30, 25. OFFSET 1 drops 41 and LIMIT 2 keeps the other two. The
		// date-only born of id 1 reads as midnight UTC, and age comes back as an Integer.
		assertEquals(List.of(List.of("Ann Lee", 30, Timestamp.from(Instant.parse("1990-01-02T00:00:00Z"))), List.of("Bob Stone", 25, Timestamp.from(Instant.parse("1995-03-04T10:00:00Z")))), rows);
		assertEquals(3, StandIn.rows(connection, "SELECT * FROM people").size());
		// Oslo sorts before Rome, and within Oslo _id DESC puts 3 before 1.
		assertEquals(List.of(List.of("Cy Twombly", "3"), List.of("Ann Lee", "1"), List.of("Bob Stone", "2")), StandIn.rows(connection, "SELECT name, _id FROM people ORDER BY addr.city, _id DESC"));
		// The alias a can be used in ORDER BY.
		assertEquals(List.of(List.of(41, "Cy Twombly"), List.of(30, "Ann Lee")), StandIn.rows(connection, "SELECT age AS a, name FROM people ORDER BY a DESC LIMIT 2"));
		// ORDER BY 2 sorts by the second select column, age.
		assertEquals(List.of(List.of("Bob Stone", 25)), StandIn.rows(connection, "SELECT name, age FROM people ORDER BY 2 LIMIT 1"));
		assertEquals(List.of(List.of("Rome", 1L), List.of("Oslo", 2L)), StandIn.rows(connection, "SELECT addr.city AS c, COUNT(*) FROM people GROUP BY addr.city ORDER BY c DESC"));
		// An unknown ORDER BY column fails the query with this message.
		assertEquals("'nosuch' is not a valid column.", assertThrows(SQLException.class, () -> StandIn.rows(connection, "SELECT name FROM people ORDER BY nosuch")).getMessage());
	}

	@Test
	void bindsPreparedParameters() throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SELECT name FROM people WHERE age > ? AND addr.city = ? ORDER BY age");
		statement.setInt(1, 20);
		statement.setString(2, "Oslo");
		assertEquals(List.of(List.of("Ann Lee"), List.of("Cy Twombly")), StandIn.rows(statement.executeQuery()));
		// Rebinding only parameter 1 keeps "Oslo" for parameter 2. Of the Oslo ages, 30 and 41,
		// only 41 is above 35.
		statement.setInt(1, 35);
		assertEquals(List.of(List.of("Cy Twombly")), StandIn.rows(statement.executeQuery()));
	}
}
