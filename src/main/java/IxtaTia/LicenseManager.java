package IxtaTia;

/**
 * Looks up the installed licence through its provider.
 */
class LicenseManager {
	private static final LicenseProvider PROVIDER = new LicenseProvider();

	public static LicenseProvider getProvider() {
		return PROVIDER;
	}

	public static String getLicenseInfo() {
		return PROVIDER.getLicenseInfo();
	}

	/**
	 * The licence's serial number; fails when no licence is installed.
	 */
	public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) throws SchemaException {
		return PROVIDER.getSerialNumber();
	}
}
