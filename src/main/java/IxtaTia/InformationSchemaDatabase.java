/*
 * Represents the INFORMATION_SCHEMA system database, which is read-only: modifyRow and
 * setPrivilege do nothing. hasPrivilege grants only select, show-database, show-view and execute.
 * getTableNames returns an empty array. The no-argument constructor uses INFORMATION_SCHEMA as the
 * id, and the other constructor takes a connection id.
 */
package IxtaTia;

final class InformationSchemaDatabase extends SystemDatabase {
	
	private final int maxLength = 24;

	public InformationSchemaDatabase() {
		super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA");
	}
	
	public InformationSchemaDatabase(String connId) {
		super(connId, "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	@Override
    public void modifyRow(String username, int rowId) throws Exception {
	    // does nothing for INFORMATION_SCHEMA
	}

	@Override
    public void setPrivilege(String username, Privilege privType) throws Exception {
        // does nothing for INFORMATION_SCHEMA
	}

	@Override
	public boolean hasPrivilege(String username, Privilege privType) throws Exception {
		// only select, show and execute privileges are granted
		return (privType == Privilege.Select_priv) ||
				(privType == Privilege.Show_db_priv) ||
				(privType == Privilege.Show_view_priv) ||
				(privType == Privilege.Execute_priv);
	}

	@Override
	public String[] getTableNames() {
		return new String[0];
	}

}
