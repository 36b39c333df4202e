/*
 * Subclasses MemoryResultSet with a package-private constructor, so only classes in this package,
 * such as ElasticsearchStatement, can create instances.
 */
package cdata.jdbc.elasticsearch;

import IxtaTia.AbstractStatement;
import IxtaTia.ElasticsearchConnection;
import IxtaTia.MemoryResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ElasticsearchSPResultSet extends MemoryResultSet implements ResultSet{
	ElasticsearchSPResultSet(AbstractStatement statement, ElasticsearchConnection connection) throws SQLException {
		super(statement,connection);
	}
}
