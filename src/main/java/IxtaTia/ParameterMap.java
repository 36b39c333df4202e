package IxtaTia;

import java.util.Hashtable;
import java.util.List;

/**
 * What the driver knows of one table: its catalog, schema, name and type, and the options that
 * tell where its documents live (es_index, es_type, jsonpath, datamodel, ...).
 */
public class ParameterMap {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String description;
	private final String query;
	private final Hashtable<String, String> options = new Hashtable<>();

	/**
	 * The options list holds names and values in turn: name, value, name, value.
	 */
	public ParameterMap(String catalog, String schema, String name, String type, String description, String query, boolean readOnly, List options) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.description = description;
		this.query = query;
		// Reads names and values in pairs: a name left over at the end is ignored, and a null list
		// adds nothing.
		for (int i = 0; options != null && i + 1 < options.size(); i += 2) {
			// An option with a null value is skipped, so get returns null for it, as it does for
			// an unknown name.
			if (options.get(i + 1) != null) {
				// Names are lower-cased here and in get, so lookups ignore case; a repeated name
				// keeps its last value.
				this.options.put(((String)options.get(i)).toLowerCase(), (String)options.get(i + 1));
			}
		}
	}

	public String get(String option) {
		return options.get(option.toLowerCase());
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The SELECT a user-defined view runs, or null for a table.
	 */
	public String getQuery() {
		return query;
	}
}
