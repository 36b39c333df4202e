/*
 * Builds, once at class load, the known connection properties keyed by lower-cased name; create
 * looks them up in any case, getAll keeps table order.
 */
package IxtaTia;

import java.util.LinkedHashMap;

/**
 * The connection properties the driver reads, with their defaults.
 */
public class SettingsFactory {
	/**
	 * Insertion order is kept, so getAll lists the properties as the table writes them, Server
	 * first.
	 */
	private static final LinkedHashMap<String, Settings> SETTINGS = new LinkedHashMap<>();

	static {
		String[][] table = {
			{"Server", ""}, {"Port", "9200"}, {"User", ""}, {"Password", ""},
			{"QueryPassthrough", "false"}, {"PageSize", "10000"}, {"MaxResults", "10000"},
			{"PaginationMode", "scroll"}, {"ScrollDuration", "1m"}, {"PITDuration", "1m"},
			{"DataModel", "DOCUMENT"}, {"FlattenArrays", "0"}, {"FlattenObjects", "true"},
			{"JSONPath", ""}, {"Location", ""}, {"UserDefinedViews", ""},
			{"EnforceTableSchema", "true"}, {"UseIndexMapping", "true"}, {"RowScanDepth", "50"},
			{"PathDelimiter", "."}, {"UseFIPSCompliantAPI", "false"}};
		for (String[] row : table) {
			// The key is lowered but Settings keeps the written name, so "PageSize" is stored
			// under "pagesize".
			SETTINGS.put(row[0].toLowerCase(), new Settings(row[0], row[1]));
		}
	}

	/**
	 * The property of that name in any case, or null.
	 */
	public static Settings create(String name) {
		return name == null ? null : SETTINGS.get(name.toLowerCase());
	}

	public static Iterable<Settings> getAll() {
		return SETTINGS.values();
	}
}
