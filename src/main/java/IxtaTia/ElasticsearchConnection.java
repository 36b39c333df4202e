/*
 * Implements JDBC Connection for one Elasticsearch server. The constructor fills unset properties
 * from the setting defaults and then asks the server root for its version, so a connection exists
 * only once the server has answered. Table lists and column lists are read lazily through
 * ConnectionProps and kept until clearCache, and DriverMetaData and the statements read them
 * through this object. Statements and metadata proxies are created here. Transactions are limited
 * to auto-commit with no isolation, and the remaining optional JDBC features throw unsupported.
 */
package IxtaTia;

import cdata.jdbc.elasticsearch.ElasticsearchStatement;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to one Elasticsearch server. It holds the connection properties, reads the
 * server's version once (version.number of GET /, kept as "esversion"), caches the tables and
 * their columns, and makes the statements.
 */
public class ElasticsearchConnection implements Connection, ConnectionContext {
	private final String url;
	private final DocumentKey props;
	private final String serverVersion;
	/**
	 * Null until the first getTables call, and null again after clearCache.
	 */
	private ParameterMap[] tables;
	/**
	 * Keyed by the lowercased table name, so names that differ only in case share one entry.
	 */
	private final Hashtable<String, ColumnDef[]> columns = new Hashtable<>();
	private final TempTableSource tempTables = new TempTableSource();
	/**
	 * The head of the chain built by addMessage, or null when there are no warnings.
	 */
	private SQLWarning warnings;
	private boolean closed = false;
	/**
	 * Read only by checkPermission and isReadOnly.
	 */
	private boolean readOnly = false;

	public ElasticsearchConnection(String url, DocumentKey props) throws SQLException {
		this.url = url;
		this.props = props;
		for (Settings setting : SettingsFactory.getAll()) {
			// Only settings with no value and a non-empty default are filled, so values the caller
			// gave win. This runs before the request below, so the request sees the filled values.
			if (props.countValues(setting.getName()) == 0 && !setting.getDefaultValue().isEmpty()) {
				props.setValue(setting.getName(), setting.getDefaultValue());
			}
		}
		try {
			// The same key serves both lookups, and the request is a GET on the base URL, the
			// server root, whose answer carries version.number.
			ElasticRequest request = new ElasticRequest(props, props);
			request.setUrl(request.getBaseUrl());
			// find returns null when the answer has no scalar at that path, and that case is
			// refused just below.
			serverVersion = ElasticRequest.find(request.send(true), "$.version.number");
		}
		catch (SchemaException e) {
			throw SqlExceptionFactory.wrap(e);
		}
		if (serverVersion == null) {
			throw new SQLException("The server did not report its version.");
		}
		String[] parts = StringUtils.split(serverVersion, ".");
		// Keeps only major and minor: "8.11.3" is stored as "8.11" and "7" as "7".
		props.setValue("esversion", parts[0] + (parts.length > 1 ? "." + parts[1] : ""));
	}

	public String getUrl() {
		return url;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	@Override
	public String getProperty(String name) {
		return props.getValue(name);
	}

	/**
	 * A copy of the connection properties, for an operation to add its own to.
	 */
	public DocumentKey getProperties() {
		DocumentKey copy = new DocumentKey();
		StringUtils.copyProperties(props, copy, true);
		return copy;
	}

	public ParameterMap[] getTables() throws SchemaException {
		// Read once on first use; later calls return the same array until clearCache.
		if (tables == null) {
			tables = ConnectionProps.readTables(this);
		}
		return tables;
	}

	public ColumnDef[] getColumns(ParameterMap table) throws SchemaException {
		// "Orders" and "orders" share one key, so their columns are read only once.
		String key = table.getName().toLowerCase();
		if (!columns.containsKey(key)) {
			columns.put(key, ConnectionProps.readColumns(this, table));
		}
		return columns.get(key);
	}

	/**
	 * Forgets the tables and columns read so far, after a write may have changed them.
	 */
	public void clearCache() {
		tables = null;
		columns.clear();
	}

	/**
	 * The #TEMP tables of the connection.
	 */
	public TempTableSource getSchemaSource() {
		return tempTables;
	}

	/**
	 * Adds a message for the caller as a warning.
	 */
	public void addMessage(String message, int level) {
		// setNextWarning adds to the end of the chain, so getWarnings gives the messages oldest
		// first.
		SQLWarning warning = new SQLWarning(message);
		if (warnings == null) {
			warnings = warning;
		}
		else {
			warnings.setNextWarning(warning);
		}
	}

	/**
	 * Called by statement creation and getMetaData. close only sets the flag.
	 */
	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("The connection is closed.");
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Every createStatement and prepareStatement overload ends in the three-argument
		// createStatement. So the defaults are forward-only, read-only and close cursors at
		// commit, and the closed check covers each overload.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createStatement(int type, int concurrency) throws SQLException {
		return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
		checkOpen();
		return new ElasticsearchStatement(this, type, concurrency, holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
		return prepareStatement(sql, type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
		ElasticsearchStatement statement = (ElasticsearchStatement)createStatement(type, concurrency, holdability);
		// The statement is prepared from the SQL before it is returned, and ElasticsearchStatement
		// serves as both Statement and PreparedStatement.
		statement.prepare(sql);
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// The key-generation arguments here and in the next two overloads are not passed on; the
		// statement is the same one the plain overload makes.
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		// Each call makes a new proxy, and its DriverMetaData handler answers every
		// DatabaseMetaData method for this connection.
		return (DatabaseMetaData)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, new DriverMetaData(this));
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isValid(int timeout) {
		// Answered from the closed flag alone, without contacting the server.
		return !closed;
	}

	@Override
	public boolean getAutoCommit() {
		return true;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Auto-commit stays on: turning it off throws, commit has nothing to do, and both rollback
		// overloads always throw.
		if (!autoCommit) {
			throw MemoryResultSet.unsupported();
		}
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	@Override
	public String getCatalog() {
		// The catalog and schema names are fixed, and setCatalog and setSchema ignore their
		// arguments.
		return "CData";
	}

	@Override
	public void setCatalog(String catalog) {
	}

	@Override
	public String getSchema() {
		return "Elasticsearch";
	}

	@Override
	public void setSchema(String schema) {
	}

	@Override
	public int getTransactionIsolation() {
		return TRANSACTION_NONE;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		// Only TRANSACTION_NONE, the level getTransactionIsolation reports, is accepted.
		if (level != TRANSACTION_NONE) {
			throw MemoryResultSet.unsupported();
		}
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Refuses an operation a permission the connection does not grant: a read-only connection
	 * grants no "diskio" (writing local files); everything else is granted.
	 */
	public void checkPermission(String permission, String operation) throws SchemaException {
		// The permission name is compared ignoring case, so "DiskIO" on a read-only connection is
		// refused with a SchemaException coded by the operation.
		if (readOnly && permission.equalsIgnoreCase("diskio")) {
			throw new SchemaException(operation, "The connection is read-only: " + operation + " may not write to the disk.");
		}
	}

	@Override
	public int getHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public void setHoldability(int holdability) {
	}

	@Override
	public SQLWarning getWarnings() {
		return warnings;
	}

	@Override
	public void clearWarnings() {
		warnings = null;
	}

	@Override
	public String nativeSQL(String sql) {
		return sql;
	}

	@Override
	public String getClientInfo(String name) {
		return null;
	}

	@Override
	public Properties getClientInfo() {
		return new Properties();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The one name is reported with the reason of an unknown property.
		throw new SQLClientInfoException("Client info is not supported.", Collections.singletonMap(name, ClientInfoStatus.REASON_UNKNOWN_PROPERTY));
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException("Client info is not supported.", Collections.emptyMap());
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// Works only for a type this object is an instance of, such as Connection or
		// ConnectionContext; any other type throws.
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		throw new SQLException("Not a wrapper for " + type.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> type) {
		return type.isInstance(this);
	}

	/**
	 * Every method from here to the end throws the SQLException that MemoryResultSet.unsupported
	 * makes.
	 */
	private static SQLException unsupported() {
		return MemoryResultSet.unsupported();
	}

	@Override
	public void abort(Executor executor) throws SQLException { throw unsupported(); }
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
	@Override
	public Blob createBlob() throws SQLException { throw unsupported(); }
	@Override
	public Clob createClob() throws SQLException { throw unsupported(); }
	@Override
	public NClob createNClob() throws SQLException { throw unsupported(); }
	@Override
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
	@Override
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
	@Override
	public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	@Override
	public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
}
