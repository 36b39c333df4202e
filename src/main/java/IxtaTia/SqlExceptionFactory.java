/*
 * Turns any exception into an SQLException: existing ones pass through, a SchemaException's code
 * becomes its SQL state.
 */
package IxtaTia;

import java.sql.SQLException;

class SqlExceptionFactory {
	public static SQLException wrap(Exception e) {
		if (e instanceof SQLException) {
			return (SQLException)e;
		}
		return new SQLException(ExceptionUtils.describe(e), e instanceof SchemaException ? ((SchemaException)e).getCode() : null, e);
	}
}
