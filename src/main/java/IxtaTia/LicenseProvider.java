package IxtaTia;

/**
 * The licence the driver runs under. None is installed, so it has no serial number.
 */
public class LicenseProvider {
	public String getLicenseInfo() {
		return "No license is installed.";
	}

	public String getSerialNumber() throws SchemaException {
		throw new SchemaException("License", "No license is installed.");
	}
}
