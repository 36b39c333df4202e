/*
 * Checks DriverInfo's static lookups and two global settings, the FIPS flag and the token store
 * factory. Both settings are static state that any later test shares.
 */
package IxtaTia;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DriverInfo's lookups, the FIPS switch and the token store registration.
 */
class DriverInfoTest {
	@Test
	void looksUpInfoOperatorsFeaturesAndSecrets() {
		assertEquals("23.0.8750.0", DriverInfo.getInfo("version"));
		assertEquals("Elasticsearch", DriverInfo.getInfo("DATASOURCE"));
		// A known name with an empty value gives "", while an unknown name gives null.
		assertEquals("", DriverInfo.getInfo("AppCfg"));
		assertNull(DriverInfo.getInfo("NoSuchName"));
		assertNull(DriverInfo.getInfo("SNO"), "no licence is installed, so there is no serial number");
		assertTrue(DriverInfo.getInfo("License").contains("No license"));
		assertEquals(18, DriverInfo.getOperators().length);
		assertEquals("NOT LIKE", DriverInfo.getOperators()[8]);
		assertTrue(DriverInfo.getSupportedFeatures().startsWith("assignedid,distinct,") && DriverInfo.getSupportedFeatures().endsWith("multipleschemas,"));
		String[] secrets = DriverInfo.getAllSecretProperties();
		assertEquals(16, secrets.length);
		// The key properties come first: they are the first 9 of the 16 secret properties.
		assertEquals(Arrays.asList(DriverInfo.getKeyProperties()), Arrays.asList(secrets).subList(0, 9));
		assertEquals("PWD", secrets[14]);
	}

	@Test
	void switchesFipsAndRegistersTokenStoreFactory() throws Exception {
		DriverInfo.enableFips();
		assertTrue(DriverInfo.fipsEnabled);
		Object factory = new Object();
		ConnectionSupport.setTokenStoreFactory(factory);
		// setTokenStoreFactory makes the object reachable through
		// TokenStoreFactoryAdapter.getCurrent. A null factory is refused with
		// IllegalArgumentException.
		assertEquals(factory, TokenStoreFactoryAdapter.getCurrent().getFactory());
		assertThrows(IllegalArgumentException.class, () -> ConnectionSupport.setTokenStoreFactory(null));
	}
}
