package IxtaTia;

/**
 * One connection property the driver knows: its name and its default value.
 */
public class Settings {
	/**
	 * The name keeps its case; lookups in SettingsFactory ignore case.
	 */
	private final String name;
	private final String defaultValue;

	public Settings(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
