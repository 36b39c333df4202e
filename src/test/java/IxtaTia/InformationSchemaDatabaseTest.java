/*
 * Tests every Privilege value for a user who was given Insert_priv. The database must grant
 * exactly Select, Show_db, Show_view and Execute, ignoring the Insert grant, and list no tables.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class InformationSchemaDatabaseTest {

	@Test
	void grantsSelectShowAndExecuteOnlyAndHoldsNoTables() throws Exception {
		InformationSchemaDatabase db = new InformationSchemaDatabase();
		db.setPrivilege("bob", Privilege.Insert_priv);
		EnumSet<Privilege> granted = EnumSet.noneOf(Privilege.class);
		for (Privilege p : Privilege.values()) {
			if (db.hasPrivilege("bob", p)) {
				granted.add(p);
			}
		}
		assertEquals(EnumSet.of(Privilege.Select_priv, Privilege.Show_db_priv, Privilege.Show_view_priv,
				Privilege.Execute_priv), granted);
		assertEquals(0, db.getTableNames().length);
	}
}
