/*
 * Creates statements bound to an ElasticsearchConnection and serves as the factory for
 * ElasticsearchSPResultSet, whose constructor code outside this package cannot reach.
 */
package cdata.jdbc.elasticsearch;

import IxtaTia.ElasticsearchConnection;
import IxtaTia.PreparedStatementBase;

import java.sql.SQLException;
import java.sql.Statement;

public class ElasticsearchStatement extends PreparedStatementBase implements Statement{
	public ElasticsearchStatement(ElasticsearchConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
		super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * The result set of a stored procedure, which only this package can create.
	 */
	public ElasticsearchSPResultSet createSPResultSet() throws SQLException {
		// Passes this statement and its inherited connection field, so each result set is tied to
		// the statement that created it.
		return new ElasticsearchSPResultSet(this, connection);
	}
}
