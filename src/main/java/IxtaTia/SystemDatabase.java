package IxtaTia;

/**
 * A database the driver serves itself rather than from the data source, with the privileges its
 * users hold.
 */
abstract class SystemDatabase {
	protected final String connId;
	protected final String provider;
	protected final String connectionString;

	protected SystemDatabase(String connId, String provider, String connectionString) {
		this.connId = connId;
		this.provider = provider;
		this.connectionString = connectionString;
	}

	/** Changes the row rowId on behalf of the user. */
	public abstract void modifyRow(String username, int rowId) throws Exception;

	public abstract void setPrivilege(String username, Privilege privType) throws Exception;

	public abstract boolean hasPrivilege(String username, Privilege privType) throws Exception;

	public abstract String[] getTableNames();
}
