package IxtaTia;

import elasticsearch.ElasticsearchStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the Elasticsearch stand-in on a free port of this machine, documents put into it
 * over HTTP, and JDBC connections and queries against it.
 */
class StandIn {
	static ElasticsearchStandIn server;

	static void start() {
		// Port 0 picks a free port; start must run before http or connect use server.
		server = ElasticsearchStandIn.start(0);
	}

	static void stop() {
		server.stop();
	}

	static String http(String method, String path, String body) throws Exception {
		// Every request is sent as JSON; a null body sends none.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Content-Type", "application/json")
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	static Connection connect(String properties) throws SQLException {
		// properties is appended as it stands, so pass "" or further Name=Value; pairs.
		return DriverManager.getConnection("jdbc:elasticsearch:Server=http://127.0.0.1;Port=" + server.getPort() + ";" + properties);
	}

	/**
	 * The rows of a query, each a list of its column values.
	 */
	static List<List<Object>> rows(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return rows(statement.executeQuery(sql));
		}
	}

	static List<List<Object>> rows(ResultSet result) throws SQLException {
		List<List<Object>> rows = new ArrayList<>();
		while (result.next()) {
			List<Object> row = new ArrayList<>();
			// JDBC columns count from 1.
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				row.add(result.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}
}
