package cdata.jdbc.elasticsearch;

import IxtaTia.bgc;
import IxtaTia.dib;
import IxtaTia.tfc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Exposes the result set type under the driver's own package; every behaviour comes from the
 * superclass.
 */
public class ElasticsearchSPResultSet extends bgc implements ResultSet{
	ElasticsearchSPResultSet(dib statement, tfc connection) throws SQLException {
		super(statement,connection);
	}
}
