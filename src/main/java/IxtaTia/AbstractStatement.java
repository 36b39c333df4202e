/*
 * Subclasses fill resultSet or updateCount when they run SQL, and checkOpen stops calls once the
 * statement or its connection is closed. Warnings form one chain that clearWarnings drops at once.
 * Each execution gives at most one result: getMoreResults clears it and reports no more. Only
 * forward fetching is accepted, while cursor names and cancel always throw.
 */
package IxtaTia;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * What every statement of a connection keeps: its settings, its current result and its warnings.
 * The subclass runs the SQL.
 */
public abstract class AbstractStatement implements Statement {
	protected final ElasticsearchConnection connection;
	protected final int kind;
	protected final int resultSetType;
	protected final int resultSetConcurrency;
	protected final int resultSetHoldability;
	protected ResultSet resultSet;
	/**
	 * -1 means the current result is not an update count, which is also what getMoreResults leaves
	 * behind.
	 */
	protected int updateCount = -1;
	/**
	 * These limits are only stored and returned here; 0 is their starting value.
	 */
	protected int maxRows = 0;
	protected int fetchSize = 0;
	protected int queryTimeout = 0;
	protected int maxFieldSize = 0;
	protected SQLWarning warnings;
	protected boolean closed = false;
	private boolean closeOnCompletion = false;
	private boolean poolable = false;

	public AbstractStatement(ElasticsearchConnection connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.connection = connection;
		this.kind = kind;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}

	/**
	 * Fails even if only the connection was closed, so a statement cannot be used after its
	 * connection closes.
	 */
	protected void checkOpen() throws SQLException {
		if (closed || connection.isClosed()) {
			throw new SQLException("The statement is closed.");
		}
	}

	/**
	 * Adds a message the server or the driver reported to the statement's warnings.
	 */
	protected void addWarning(String message) {
		SQLWarning warning = new SQLWarning(message);
		// The first warning heads the chain; setNextWarning on the head adds later ones at the
		// chain's end, so they stay in the order they were reported.
		if (warnings == null) {
			warnings = warning;
		}
		else {
			warnings.setNextWarning(warning);
		}
	}

	@Override
	public void close() throws SQLException {
		// The resultSet field keeps its reference after it is closed.
		if (resultSet != null) {
			resultSet.close();
		}
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public ResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public int getUpdateCount() {
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return getMoreResults(CLOSE_CURRENT_RESULT);
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		// With KEEP_CURRENT_RESULT the old result set stays open, but the statement no longer
		// holds it.
		if (resultSet != null && current != KEEP_CURRENT_RESULT) {
			resultSet.close();
		}
		resultSet = null;
		updateCount = -1;
		return false;
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) {
		maxRows = max;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) {
		fetchSize = rows;
	}

	@Override
	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// Any direction other than FETCH_FORWARD is refused, matching getFetchDirection's fixed
		// answer.
		if (direction != ResultSet.FETCH_FORWARD) {
			throw MemoryResultSet.unsupported();
		}
	}

	@Override
	public int getQueryTimeout() {
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) {
		queryTimeout = seconds;
	}

	@Override
	public int getMaxFieldSize() {
		return maxFieldSize;
	}

	@Override
	public void setMaxFieldSize(int max) {
		maxFieldSize = max;
	}

	@Override
	public SQLWarning getWarnings() {
		return warnings;
	}

	@Override
	public void clearWarnings() {
		warnings = null;
	}

	/**
	 * The flag is ignored and not stored.
	 */
	@Override
	public void setEscapeProcessing(boolean enable) {
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	@Override
	public void cancel() throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	@Override
	public int getResultSetType() {
		return resultSetType;
	}

	@Override
	public int getResultSetConcurrency() {
		return resultSetConcurrency;
	}

	@Override
	public int getResultSetHoldability() {
		return resultSetHoldability;
	}

	@Override
	public void closeOnCompletion() {
		closeOnCompletion = true;
	}

	@Override
	public boolean isCloseOnCompletion() {
		return closeOnCompletion;
	}

	@Override
	public void setPoolable(boolean poolable) {
		this.poolable = poolable;
	}

	@Override
	public boolean isPoolable() {
		return poolable;
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// Unwraps only to a type this statement already is; there is no wrapped delegate.
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		throw new SQLException("Not a wrapper for " + type.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> type) {
		return type.isInstance(this);
	}
}
