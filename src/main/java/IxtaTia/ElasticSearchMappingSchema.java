/*
 * Builds a table schema for an Elasticsearch index or type by fetching its mapping over HTTP and
 * turning each mapped field into a column row. execute reads connection and shaping properties
 * from the writer, issues a GET, and streams the JSON through the listener callbacks onStartKey,
 * onValue and onEndKey, which keep a key depth and a cursor, currentField, into a growing
 * MappingField tree. After the read, buildColumns walks that tree through addFields and addColumn,
 * which collect column definitions in columnDefs under lowercased names. execute then writes the
 * fixed metadata and key columns, followed by the collected columns in sorted key order. execute
 * never resets the parse-state fields, so they carry over if it runs again on the same instance.
 */
package IxtaTia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ElasticSearchMappingSchema parses the Elasticsearch mapping API to determine the fields that exist in a table/index.
 */
public class ElasticSearchMappingSchema extends BaseSchemaProvider implements JsonParseListener, ConfigurableSchemaSource {
	/**
	 * Joins the names of flattened object members and array indexes into column names, for example
	 * "address.city" or "tags.0". Set from the pathdelimiter property, whose first character is
	 * used; it falls back to '.' when that property is empty.
	 */
	private char pathSeparator = '.';
	boolean isView = false;
	String tableName;
	String indexName;
	String typeName;
	String joinRelation;
	String parentRelation = null;
	String joinFieldName = null;
	/**
	 * Column definitions gathered by addColumn, keyed by lowercased column name so that duplicate
	 * detection ignores case. The geo_shape pass in execute adds search-schema rows under their
	 * own ColumnName.
	 */
	Hashtable<String, DocumentKey> columnDefs;
	/**
	 * In view mode, the same definitions keyed by exact column name, so that a field seen again
	 * under another type or index merges into one column instead of being renamed.
	 */
	Hashtable<String, DocumentKey> viewColumnDefs;
	/**
	 * Names from the arraycolumns property, stored both in full and as their last dotted segment.
	 * They decide which mapped fields become array or aggregate columns.
	 */
	Hashtable<String, String> arrayColumnNames;
	/**
	 * Names of geo_shape columns met during buildColumns. After the mapping pass, execute uses
	 * them to pull those columns' sub-fields from a search-based schema.
	 */
	Hashtable<String, String> geoColumnTypes;
	/**
	 * Maps a column name to an alternative source path. addFields uses it to swap the path of a
	 * flattened array, and addColumn appends it as a second xpath.
	 */
	Hashtable<String, String> periodNotationPaths;
	boolean useIndexMapping = true;
	boolean flattenObjects = true;
	int flattenArrayCount = 0;
	boolean identifyArrays = true;
	/**
	 * Field names in the mapping sit at every other depth (properties, name, properties, name), so
	 * a key is treated as a field name only when depth % 2 equals this value. It is 0 for view
	 * requests on version 7 or later and 1 otherwise.
	 */
	int nestingParity = 1;
	int dataModel = 0;
	boolean useFullyQualifiedName = false;
	String[] jsonPaths = null;
	String[] excludedPaths = null;
	/**
	 * Key nesting counter. It stays at -1 until a start point is found: a "json" key in view mode,
	 * the index key when the index mapping API is off, or the first "properties" key outside view
	 * mode, which resets it to 0.
	 */
	int depth = -1;
	/**
	 * Set once the table's root properties object has closed. From then on every callback ignores
	 * the rest of the document, so later types or indexes add nothing.
	 */
	boolean ignoreProperties = false;
	/**
	 * In view mode, true only while inside the "mappings" object at depth 2. Keys and values
	 * outside it are skipped.
	 */
	boolean inMappings = false;
	boolean inDynamicTemplates = false;
	/**
	 * The most recent key seen by onStartKey. onValue uses it to decide which attribute of
	 * currentField a scalar value sets.
	 */
	String lastKey = "";
	/**
	 * Name of the entry under a field's "fields" object that is being read. While it is non-empty,
	 * "type" values become sub-field types rather than the field's own type.
	 */
	String subFieldName = "";
	ArrayList<String> nameList = new ArrayList<>();
	int listCount = 0;
	boolean trackNames = false;
	boolean trackIndexes = false;
	ArrayList<Integer> indexList = new ArrayList<>();
	/**
	 * Cursor into the MappingField tree. It is null until the root "properties" key is seen, then
	 * descends into each field key and climbs back when the field closes. After parsing it is the
	 * root that buildColumns walks.
	 */
	MappingField currentField = null;
	/**
	 * Set while addFields is below the single JSON path used when the data model is 2. It stops
	 * the prefix matching so that the subtree under the path is added in full.
	 */
	private boolean inJsonPathMatch = false;

	@Override
	public void onStartDocument() {

	}

	@Override
	public void onEndDocument() {

	}

	@Override
	public String getName() {
		return "";
	}

	/**
	 * The configure method will parse the mapping using a JSON parser, then use a helper class, MappingField, to navigate the mapping
	 * structure to determine the schema.
	 *
	 * @throws SchemaException
	 *
	 */

	@Override
	public void execute(SchemaWriter writer) throws SchemaException {
		this.writer = writer;

		// Defaults to 7.0 when the property is missing. The version selects the URL shape, the
		// nesting parity, the default table name, and which metadata and parent columns are
		// emitted.
		esVersion     = StringUtils.toDouble(this.writer.getProperty("esversion"), 7.0);

		dataModel     = parseDataModel(StringUtils.valueOrDefault(this.writer.getProperty("datamodel"), "DOCUMENT"));

		isView        = StringUtils.toBoolean(this.writer.getProperty("isview"), false);
		indexName     = StringUtils.valueOrDefault(this.writer.getProperty("esindex"), "").toLowerCase();
		typeName      = StringUtils.valueOrDefault(this.writer.getProperty("estype"), "");
		joinRelation  = StringUtils.valueOrDefault(this.writer.getProperty("esjoinrelation"), "");

		flattenObjects = StringUtils.toBoolean(this.writer.getProperty("flattenobjects"), true);

		flattenArrayCount = StringUtils.toInt(this.writer.getProperty("flattenarrays"), 0);

		identifyArrays = StringUtils.toBoolean(this.writer.getProperty("identifyarrays"), true);

		useFullyQualifiedName = StringUtils.toBoolean(this.writer.getProperty("usefullyqualifiedname"), false);

		// Only the first character of the delimiter is used. For example, "::" gives ':'.
		pathSeparator = StringUtils.isNullOrEmpty(this.writer.getProperty("pathdelimiter")) ? '.' : this.writer.getProperty("pathdelimiter").charAt(0);

		// jsonpath is a comma-separated list. For data model 2, only the first entry is used
		// later, and a leading '/' is stripped from it so that it can be compared with paths built
		// as "a/b" without a leading slash.
		if (!StringUtils.isNullOrEmpty(this.writer.getProperty("jsonpath"))) {
			jsonPaths = StringUtils.split(this.writer.getProperty("jsonpath"), true, ",");
			if (jsonPaths != null) {
				if (jsonPaths.length == 0) {
					jsonPaths = null;
				}
				else if (dataModel == 2 && jsonPaths[0].charAt(0) == '/') {
					jsonPaths[0] = jsonPaths[0].substring(1);
				}
			}
		}

		String parentTableName = this.writer.getProperty("parenttablename");
		String parentTablePath = this.writer.getProperty("parenttablepath");
		String keyColumnName = StringUtils.valueOrDefault(writer.getProperty("keycolumnname"), defaultKeyColumn);

		if (!StringUtils.isNullOrEmpty(this.writer.getProperty("excludecolumnpaths"))) {
			excludedPaths = StringUtils.split(this.writer.getProperty("excludecolumnpaths"), true, ",");
		}

		// With views on version 7 or later, depth starts at 0 at the "json" key rather than at
		// "properties", which shifts field names onto even depths.
		if (isView && esVersion >= 7.0) {
			nestingParity = 0;
		}
		else {
			nestingParity = 1;
		}

		geoColumnTypes = new Hashtable<String, String>();
		arrayColumnNames = new Hashtable<String, String>();
		// Each entry is stored twice. For example, "orders.items" stores both "orders.items" and
		// "items", so a field can match by full path or by its own name alone.
		for (int i = 0; i < writer.getCount("arraycolumns"); i++) {
			arrayColumnNames.put(writer.getValue("arraycolumns", i), "");
			// add just the column name as well, since from a query, we just know the first level of the column, not the fully qualified name.
			String[] paths = StringUtils.splitByChar(writer.getValue("arraycolumns", i), '.');
			arrayColumnNames.put(paths[paths.length - 1], "");
		}

		periodNotationPaths = new Hashtable<String, String>();
		for (int i = 0; i < writer.getCount("periodnotationcolumn"); i++) {
			periodNotationPaths.put(writer.getValue("periodnotationcolumn", i), writer.getValue("periodnotationpath", i));
		}

		if (!StringUtils.isNullOrEmpty(this.writer.getProperty("tablename"))) {
			tableName = this.writer.getProperty("tablename");
		}
		else {
			// When tablename is not set, the index name is used from version 6 and the type name
			// before that. The onEndKey type check compares mapping path elements with this value.
			tableName = esVersion >= 6.0 ? indexName : typeName;
		}

		useIndexMapping = StringUtils.parseBoolean(this.writer.getProperty("UseIndexMapping"), true);

		ElasticRequest request = new ElasticRequest(this.writer.getProperties(), ConnectionProps.fromWriter(this.writer));
		String elasticURL;
		if (useIndexMapping) {
			if (isView) {
				// this is a view schema request.
				if (esVersion >= 6.0) {
					elasticURL = getBaseUrl(this.writer.getProperties()) + StringUtils.encodePathSegment(indexName);
					// if indexName is _all or has a ',' or '*' in it, we will use the mapping option, otherwise we assume it is a physical index and do not need to use the mapping.
					if (indexName.equals("_all") || indexName.indexOf('*') >= 0 || indexName.indexOf(',') > 0) {
						elasticURL += "/_mapping";
					}
				}
				else {
					elasticURL = getBaseUrl(this.writer.getProperties()) + StringUtils.encodePathSegment(typeName);
				}
			}
			else {
				if (!StringUtils.isNullOrEmpty(indexName)) {
					elasticURL = getBaseUrl(this.writer.getProperties()) + StringUtils.encodePathSegment(indexName) + "/_mapping/" + StringUtils.encodePathSegment(typeName);
				}
				else {
					elasticURL = getBaseUrl(this.writer.getProperties()) + StringUtils.encodePathSegment(typeName) + "/_mapping";
				}
			}
		}
		else {
			elasticURL = getBaseUrl(this.writer.getProperties()) + "_mapping";
		}
		request.setUrl(elasticURL);

		prepareRequest(request, this.writer.getProperties(), elasticURL, "GET", "");

		pathBuilder = new JsonPathBuilder(this);
		// Values are not kept by the path builder, since the listener reads each scalar in onValue
		// as it arrives. CacheContent=False is applied as an option on the same builder.
		pathBuilder.setTrackValues(false);
		pathBuilder.applyOptions("CacheContent=False");

		JsonDocumentReader reader = new JsonDocumentReader(request);
		reader.setListener(this);
		try {
			// The read drives onStartKey, onValue and onEndKey synchronously. The reader is closed
			// in the finally block even when the read throws, and the exception still propagates
			// before any rows are written.
			reader.read();
		}
		finally {
			reader.close();
		}
		// Must follow the read, because it walks the tree that the callbacks left in currentField.
		// It also fills geoColumnTypes, which the next block needs.
		buildColumns(writer);

		// now that we have used the index mapping API and know where the geo_shape columns exist, use the search schema to get the source schema
		// for the sub fields of the geo columns.
		if (geoColumnTypes.size() > 0) {
			DocumentKey schemaMap = writer.newKey();
			StringUtils.copyProperties(writer.getProperties(), schemaMap, false);
			schemaMap.put("querypassthrough", "true");
			schemaMap.put("pushschema", "1");
			schemaMap.put("apicommand", "_search");
			schemaMap.put("RepeatElement", "/json/hits/hits/");
			schemaMap.put("pagesize", StringUtils.valueOrDefault(this.writer.getProperty("rowscandepth"), "50"));
			DocumentKey[] searchColumns = writer.getSchema(new SchemaRowFactory(), schemaMap);
			boolean foundAll = false;
			for (int i = 0; !foundAll && i < searchColumns.length; i++) {
				if (StringUtils.toBoolean(searchColumns[i].get("@isschema"), false)) {
					String path = searchColumns[i].get("ColumnName");
					if (!geoColumnTypes.containsKey(path)) {
						String parentPath = path;
						if (path.indexOf('.') > 0) {
							parentPath = path.substring(0, path.indexOf('.'));
						}
						if (geoColumnTypes.containsKey(parentPath)) {
							columnDefs.put(path, searchColumns[i]);
						}
					}
				}
			}
		}
		// The generated _id row. It is the key unless data model 2 is used with a JSON path,
		// because then the generated key column written below takes that role.
		writer.currentRow().reset("*");
		writer.setValue("ColumnName", "_id");
		writer.setValue("TableName", tableName);
		writer.setValue("DataTypeName", "string");
		if (dataModel == 2 && jsonPaths != null) {
			writer.setValue("IsKey", "false");
		}
		else {
			writer.setValue("IsKey", "true");
		}
		writer.setValue("Required", "false");
		writer.setValue("IsReadOnly", "false");
		writer.setValue("Description", "This is a generated column, no description is available.");
		writer.setValue("other:xpath", "_id");
		writer.setValue("other:sourcefield", "_id");
		writer.setValue("other:searchable", "true");
		writer.setValue("other:isdocmetadata", "true");
		writer.setValue("@isschema", "true");
		writer.nextRow();

		// Views span several indexes, so _index is also emitted, and before version 6 _type is
		// emitted as well, since several types could share one result.
		if (isView) {
			writer.setValue("ColumnName", "_index");
			writer.setValue("TableName", tableName);
			writer.setValue("DataTypeName", "string");
			if (dataModel == 2 && jsonPaths != null) {
				writer.setValue("IsKey", "false");
			}
			else {
				writer.setValue("IsKey", "true");
			}
			writer.setValue("Required", "false");
			writer.setValue("IsReadOnly", "false");
			writer.setValue("Description", "This is a generated column, no description is available.");
			writer.setValue("other:xpath", "_index");
			writer.setValue("other:sourcefield", "_index");
			writer.setValue("other:isdocmetadata", "true");
			writer.setValue("@isschema", "true");
			writer.nextRow();

			if (esVersion < 6.0) {
				writer.setValue("ColumnName", "_type");
				writer.setValue("TableName", tableName);
				writer.setValue("DataTypeName", "string");
				writer.setValue("IsKey", "true");
				writer.setValue("Required", "false");
				writer.setValue("IsReadOnly", "false");
				writer.setValue("Description", "This is a generated column, no description is available.");
				writer.setValue("other:xpath", "_type");
				writer.setValue("other:sourcefield", "_type");
				writer.setValue("other:isdocmetadata", "true");
				writer.setValue("@isschema", "true");
				writer.nextRow();
			}
		}

		// Rows for JSON path tables. When a parent table name is set, a read-only reference column
		// is written first. It points at the parent's key column under the JSON path when the
		// first path has a '/' after its first character and a parent path is set; otherwise it
		// points at the parent's _id through the document _id.
		if (jsonPaths != null) {
			if (parentTableName != null) {
				if (jsonPaths[0].indexOf('/') > 0 && !StringUtils.isNullOrEmpty(parentTablePath)) {
					writer.setValue("ColumnName", "_" + parentTableName + columnPrefix + keyColumnName);
					writer.setValue("References", "[" + StringUtils.valueOrDefault(this.writer.getProperty("schemaname"), "Elasticsearch") + "].[" + parentTableName + "].[" + columnPrefix + keyColumnName + "]");
					writer.setValue("other:xpath", "_source/" + jsonPaths[0] + "/" + parentTableName + columnPrefix + keyColumnName);
					writer.setValue("other:searchable", "false");
					writer.setValue("other:isdocmetadata", "false");
				}
				else {
					writer.setValue("ColumnName", "_" + parentTableName + keyColumnName);
					writer.setValue("References", "[" + StringUtils.valueOrDefault(this.writer.getProperty("schemaname"), "Elasticsearch") + "].[" + parentTableName + "].[_id]");
					writer.setValue("other:xpath", "_id");
					writer.setValue("other:sourcefield", "_id");
					writer.setValue("other:searchable", "true");
					writer.setValue("other:isdocmetadata", "true");
				}
				writer.setValue("TableName", tableName);
				writer.setValue("DataTypeName", "string");
				writer.setValue("IsKey", "false");
				writer.setValue("Required", "false");
				writer.setValue("IsReadOnly", "true");
				writer.setValue("Description", "This is a generated column, no description is available.");
				writer.setValue("@isschema", "true");
				writer.nextRow();
			}
			// Data model 2 has one generated key column at the end of the single JSON path, for
			// example "_source/orders/items/" followed by columnPrefix and the key column name.
			if (dataModel == 2) {
				writer.setValue("ColumnName", columnPrefix + keyColumnName);
				writer.setValue("TableName", tableName);
				writer.setValue("DataTypeName", "string");
				writer.setValue("IsKey", "true");
				writer.setValue("Required", "false");
				writer.setValue("IsReadOnly", "true");
				writer.setValue("Description", "This is a generated column, no description is available.");
				writer.setValue("other:xpath", "_source/" + jsonPaths[0] + "/" + columnPrefix + keyColumnName);
				writer.setValue("other:searchable", "false");
				writer.setValue("other:isdocmetadata", "false");
				writer.setValue("@isschema", "true");
				writer.nextRow();
			}
			else if (dataModel == 1) {
				ArrayList<String> keyNames = new ArrayList<String>();
				for (int i = 0; i < jsonPaths.length; i++) {
					String path = jsonPaths[i];
					String keyName = path;
					if (!useFullyQualifiedName) {
						boolean foundUniqueName = false;
						int pos = -1;
						while (!foundUniqueName && path.indexOf('/') > -1) {
							pos = path.lastIndexOf('/');
							path = path.substring(0, pos);
							keyName = IdentifierUtils.toIdentifier(jsonPaths[i].substring(pos + 1), '_');
							foundUniqueName = !keyNames.contains(keyName);
						}
					}
					else {
						keyName = StringUtils.replace(jsonPaths[i], "/", ".");
					}
					keyNames.add(keyName);
					writer.setValue("ColumnName", (isView ? "_" + indexName : "") + "_" + keyName + columnPrefix + keyColumnName);
					writer.setValue("other:xpath", "_source/" + jsonPaths[i] + "/" + columnPrefix + keyColumnName);
					writer.setValue("other:searchable", "false");
					writer.setValue("other:isdocmetadata", "false");
					writer.setValue("TableName", tableName);
					writer.setValue("DataTypeName", "string");
					writer.setValue("IsKey", "true");
					writer.setValue("Required", "false");
					writer.setValue("IsReadOnly", "true");
					writer.setValue("Description", "This is a generated column, no description is available.");
					writer.setValue("@isschema", "true");
					writer.nextRow();
				}
			}
		}

		// parentRelation is set by onValue from a _parent mapping before version 6, or from a join
		// field's relations from version 6. From version 6, a reference column is added only when
		// the parent differs from the configured relation, and it reads the parent id from the
		// join field recorded by addColumn.
		if (!StringUtils.isNullOrEmpty(parentRelation)) {
			if (esVersion >= 6.0) {
				if (!parentRelation.equalsIgnoreCase(joinRelation)) {
					writer.setValue("ColumnName", "_" + indexName + "_" + parentRelation + "_id");
					writer.setValue("TableName", tableName);
					writer.setValue("DataTypeName", "string");
					writer.setValue("IsKey", "false");
					writer.setValue("Required", "false");
					writer.setValue("IsReadOnly", "false");
					writer.setValue("Description", "This is a generated column, no description is available.");
					writer.setValue("other:xpath", "_source/" + joinFieldName + "/parent");
					writer.setValue("other:sourcefield", joinFieldName);
					writer.setValue("other:joinrelation", joinRelation);
					writer.setValue("@isschema", "true");
					writer.setValue("References", "[" + StringUtils.valueOrDefault(this.writer.getProperty("schemaname"), "Elasticsearch") + "].[" + indexName + "_" + parentRelation + "].[_id]");
					writer.nextRow();
				}
			}
			else {
				writer.setValue("ColumnName", "_" + parentRelation + "_id");
				writer.setValue("TableName", tableName);
				writer.setValue("DataTypeName", "string");
				writer.setValue("IsKey", "true");
				writer.setValue("Required", "false");
				writer.setValue("IsReadOnly", "false");
				writer.setValue("Description", "This is a generated column, no description is available.");
				writer.setValue("other:xpath", "_parent");
				writer.setValue("other:sourcefield", "_parent");
				writer.setValue("other:isdocmetadata", "true");
				writer.setValue("@isschema", "true");
				writer.setValue("References", "[" + indexName + "].[" + parentRelation + "].[_id]");
				writer.nextRow();

			}
		}

		writer.currentRow().reset("*");
		writer.setValue("ColumnName", "_score");
		writer.setValue("TableName", tableName);
		writer.setValue("DataTypeName", "double");
		writer.setValue("IsKey", "false");
		writer.setValue("Required", "false");
		writer.setValue("IsReadOnly", "true");
		writer.setValue("Description", "This is a generated column, no description is available.");
		writer.setValue("other:xpath", "_score");
		writer.setValue("other:sourcefield", "_score");
		writer.setValue("other:isdocmetadata", "true");
		writer.setValue("@isschema", "true");
		writer.nextRow();

		// The Hashtable's keys are copied to an array and sorted, so the mapped columns are
		// written in a stable order by lowercased name rather than in hash order.
		String[] keys = new String[columnDefs.size()];
		int index = 0;
		Enumeration<String> dictionaryKeys = columnDefs.keys();
		while (dictionaryKeys.hasMoreElements()) {
			keys[index] = dictionaryKeys.nextElement();
			index++;
		}
		String[] sortedKeys = StringUtils.sort(keys);

		for (String key : sortedKeys) {
			DocumentKey schemaOutputMap = columnDefs.get(key);

			writer.currentRow().reset("*");

			// Definitions built by addColumn carry "column", while rows copied from the search
			// schema carry "ColumnName" instead.
			String columnName = schemaOutputMap.get("column");
			if (StringUtils.isNullOrEmpty(columnName)) {
				columnName = schemaOutputMap.get("ColumnName");
			}
			writer.setValue("ColumnName", columnName);
			writer.setValue("TableName", tableName);
			String datatypeName = StringUtils.valueOrDefault(schemaOutputMap.get("type"), "");
			// Type normalisation. text, or a missing type, becomes string. A date whose "||"
			// format list contains one of the six hour, year or hour_minute formats becomes
			// string, since such values are not full timestamps. For example,
			// "strict_year||epoch_millis" gives string, while "epoch_millis" alone gives datetime.
			if (datatypeName.equalsIgnoreCase("text") || StringUtils.isNullOrEmpty(datatypeName)) {
				datatypeName = "string";
			}
			else if (datatypeName.equalsIgnoreCase("date")) {
				datatypeName = "";
				String[] dateFormats = StringUtils.split(StringUtils.valueOrDefault(schemaOutputMap.get("other:serverformat"), ""), true, "||");
				ArrayList<String> stringLevelFormats = new ArrayList<String>();
				stringLevelFormats.add("hour");
				stringLevelFormats.add("strict_hour");
				stringLevelFormats.add("year");
				stringLevelFormats.add("strict_year");
				stringLevelFormats.add("hour_minute");
				stringLevelFormats.add("strict_hour_minute");
				for (int i = 0; i < dateFormats.length; i++) {
					if (stringLevelFormats.contains(dateFormats[i])) {
						datatypeName = "string";
						break;
					}
				}
				if (StringUtils.isNullOrEmpty(datatypeName)) {
					datatypeName = "datetime";
				}
			}
			writer.setValue("DataTypeName", datatypeName);
			writer.setValue("IsKey", "false");
			writer.setValue("Required", "false");
			writer.setValue("IsReadOnly", "false");
			writer.setValue("Description", !StringUtils.isNullOrEmpty(schemaOutputMap.get("other:description")) ? schemaOutputMap.get("other:description") : "This is a generated column, no description is available.");

			// Only non-empty extended properties are copied, so each row carries just the
			// attributes its definition set. Description falls back to the generic text.
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:xpath"))) {
				writer.setValue("other:xpath", schemaOutputMap.get("other:xpath"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:valueformat"))) {
				writer.setValue("other:valueformat", schemaOutputMap.get("other:valueformat"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:sourcefield"))) {
				writer.setValue("other:sourcefield", schemaOutputMap.get("other:sourcefield"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:nestedfield"))) {
				writer.setValue("other:nestedfield", schemaOutputMap.get("other:nestedfield"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:serverformat"))) {
				writer.setValue("other:serverformat", schemaOutputMap.get("other:serverformat"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:analyzed"))) {
				writer.setValue("other:analyzed", schemaOutputMap.get("other:analyzed"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:flattenedarray"))) {
				writer.setValue("other:flattenedarray", schemaOutputMap.get("other:flattenedarray"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:arraytype"))) {
				writer.setValue("other:arraytype", schemaOutputMap.get("other:arraytype"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:searchable"))) {
				writer.setValue("other:searchable", schemaOutputMap.get("other:searchable"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:fieldnames"))) {
				writer.setValue("other:fieldnames", schemaOutputMap.get("other:fieldnames"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:fieldtypes"))) {
				writer.setValue("other:fieldtypes", schemaOutputMap.get("other:fieldtypes"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:estype"))) {
				writer.setValue("other:estype", schemaOutputMap.get("other:estype"));
			}
			if (!StringUtils.isNullOrEmpty(schemaOutputMap.get("other:fielddata"))) {
				writer.setValue("other:fielddata", schemaOutputMap.get("other:fielddata"));
			}
			writer.setValue("@isschema", "true");
			writer.nextRow();
		}
	}

	@Override
	public void onValue(String text) {

		// Values are ignored once the table's properties are done, and in view mode outside
		// "mappings".
		if (ignoreProperties) {
			return;
		}
		if (isView && !inMappings) {
			return;
		}

		// Before the root properties are found, the only value used is the type under a _parent
		// entry, which names the parent relation for versions before 6. Quotes are stripped from
		// the raw token.
		if (currentField == null) {
			if (pathBuilder.getPathElement(pathBuilder.getPathLength() - 2).equals("_parent")) {
				parentRelation = StringUtils.replace(text, "\"", "");
			}
		}
		else {
			String s = StringUtils.replace(text, "\"", "");

			// if subFieldName is not empty, then this is a field within a "fields" property of a main field
			if (!StringUtils.isNullOrEmpty(subFieldName)) {
				if (lastKey.equals("type")) {
					currentField.addSubField(subFieldName, s);
				}
				else if (esVersion < 5.0 && lastKey.equalsIgnoreCase("index") && s.equalsIgnoreCase("not_analyzed")) {
					currentField.addSubField(subFieldName, "keyword");
				}
			}
			else if (lastKey.equals("type")) {
				// keyword is stored as a non-analyzed string.
				if (s.equalsIgnoreCase("keyword")) {
					currentField.setType("string");
					currentField.setAnalyzed(false);
				}
				// we need some color on whether the user wants arrays to be treated like arrays or not.
				else if (identifyArrays && s.equalsIgnoreCase("nested") && !arrayColumnNames.containsKey(currentField.getName())) {
					try {
						currentField.setKind(MappingField.OBJECT);
					}
					catch (Exception ex) {
					}
					// if the data model is 0, then we need to not use the field information we are receiving here.
					if (dataModel != 0) {
						currentField.setType(s);
					}
				}
				else {
					currentField.setType(s);
				}
			}
			else if (lastKey.equals("format")) {
				// Before version 5, a "format" under "fielddata" controls field data, and
				// "disabled" turns it off. Any other "format" is the field's date or value format.
				if (esVersion < 5.0 && pathBuilder.getPathElement(pathBuilder.getPathLength() - 2).equals("fielddata")) {
					if (s.equalsIgnoreCase("disabled")) {
						currentField.setFieldData(false);
					}
				}
				else {
					currentField.setFormat(s);
				}
			}
			else if (lastKey.equals("index")) {
				if (s.equalsIgnoreCase("not_analyzed")) {
					currentField.setAnalyzed(false);
				}
			}
			else if (esVersion >= 5.0 && lastKey.equals("fielddata")) {
				currentField.setFieldData(StringUtils.parseBoolean(s, false));
			}
			else if (esVersion >= 6.0 && currentField.getType().toLowerCase().equals("join")) {
				int n = pathBuilder.getPathLength() - 2;
				if (StringUtils.isNullOrEmpty(lastKey)) {
					n--;
				}
				if (pathBuilder.getPathElement(n).equals("relations") && s.equalsIgnoreCase(joinRelation)) {
					parentRelation = pathBuilder.getPathElement(n + 1);
				}
			}
		}
	}

	@Override
	public void onEndKey(String key) {
		// The key has already left the builder's path here, so the last element is the enclosing
		// key. A field closing inside "properties" at field parity moves the cursor back to its
		// parent. A closing "fields" entry clears subFieldName.
		if (!ignoreProperties && (!isView || inMappings) && currentField != null) {
			try {
				if (depth % 2 == nestingParity && pathBuilder.getPathElement(pathBuilder.getPathLength() - 1).equals("properties")) {
					currentField = currentField.getParent();
				}
				if (depth % 2 == nestingParity && key.equals(subFieldName) && pathBuilder.getPathElement(pathBuilder.getPathLength() - 1).equals("fields")) {
					subFieldName = "";
				}
				// In view mode, closing "mappings" at depth 2 stops collection until the next
				// index's "mappings".
				if (isView && depth == 2 && key.equals("mappings")) {
					inMappings = false;
				}
				else if (currentField.getParent() == null) {
					if (key.equals("properties")) {
						if (esVersion >= 6.0 && pathBuilder.getPathElement(pathBuilder.getPathLength() - 3).equals(tableName)) {
							// we have a type match, so we will stop after this type's properties regardless of the arbitrary type (ie mappings{my_type:{properties{data:{}}}}
							// but if we find a _default_ type, we will not provide this as a schema source, so we will use currentField = null.
							if (pathBuilder.getPathElement(pathBuilder.getPathLength() - 1).toLowerCase().equals("_default_")) {
								currentField = null;
							}
							else {
								ignoreProperties = true;
							}
						}
						else if (pathBuilder.getPathElement(pathBuilder.getPathLength() - 1).equals(tableName)) {
							ignoreProperties = true;
						}
					}
				}
				depth--;
			}
			catch (Exception e) {

			}
			return;
		}
		// Depth is also tracked while skipping outside mappings, or before any root exists, so
		// that depth stays balanced with onStartKey.
		if ((isView && !inMappings) || currentField == null) {
			depth--;
		}
		if (inDynamicTemplates && key.equals("dynamic_templates")) {
			inDynamicTemplates = false;
		}
	}

	@Override
	public void onStartArray(String key) {
	}

	@Override
	public void onEndArray(String key) {
	}

	@Override
	public void onStartKey(String key) {
		try {
			// Once started, depth rises on every key, and onEndKey lowers it again.
			if (depth >= 0) {
				depth++;
			}
			else {
				// we only use JSONPath _source/json when using a view mode.
				// otherwise we are processing the mapping API.
				if (isView && key.equals("json")) {
					depth = 0;
				}
			}
			if (!useIndexMapping) {

				// if we are not using the index mapping API, the mapping document has no current depth yet, so find the
				// index object at the second path level and set depth to 0 so we will know when to start processing the
				// properties key.
				if (depth < 0) {
					if (pathBuilder.getPathLength() == 2 && indexName.equals(key)) {
						depth = 0;
					}
					else {
						return;
					}
				}
			}
			if (ignoreProperties) {
				return;
			}
			if (isView && !inMappings) {
				if (depth != 2 || !key.equals("mappings")) {
					return;
				}
				inMappings = true;
			}
			else {
				if (currentField == null) {
					// The first "properties" outside dynamic_templates starts the tree, because
					// template mappings also contain "properties" keys that are not real fields.
					// Outside view mode, depth resets to 0 here, so field names fall on odd
					// depths.
					if (!inDynamicTemplates && key.equals("properties")) {
						currentField = new MappingField(MappingField.OBJECT, "root");
						if (!isView) {
							depth = 0;
						}
					}
					else if (key.equals("dynamic_templates")) {
						inDynamicTemplates = true;
					}
				}
				else {
					// A key directly under "properties" at field parity is a field. It becomes a
					// child of the cursor and the new cursor. For example, a path ending
					// "properties/title" adds "title".
					if (depth % 2 == nestingParity && pathBuilder.getPathElement(pathBuilder.getPathLength() - 2).equals("properties")) {
						MappingField field = new MappingField(MappingField.FIELD, key);
						field.setParent(currentField);
						currentField.addChild(field);
						currentField = field;
					}
					else {
						// A key under "fields", whose field sits under "properties", is a
						// sub-field. For example, "properties/title/fields/raw" sets subFieldName
						// to "raw".
						if (depth % 2 == nestingParity && pathBuilder.getPathElement(pathBuilder.getPathLength() - 2).equals("fields") && pathBuilder.getPathElement(pathBuilder.getPathLength() - 4).equals("properties")) {
							subFieldName = key;
						}
						else {
							// A "properties" key inside a field shows that the field has members,
							// so it becomes an object.
							if (key.equals("properties")) {
								currentField.setKind(MappingField.OBJECT);
							}
						}
					}
				}
			}
			lastKey = key;
		}
		catch (SchemaException ex) {
		}
	}

	/**
	 * buildColumns will run recursively through the mapping information to create a DocumentKey dictionary that will represent the schema.
	 *
	 * @throws SchemaException
	 */
	private void buildColumns(SchemaWriter writer) throws SchemaException {
		columnDefs = new Hashtable<String, DocumentKey>();
		viewColumnDefs = new Hashtable<String, DocumentKey>();

		// Starts from the root left in currentField with empty paths and nesting level 0. If no
		// properties were found, currentField is null, and addFields adds no columns.
		addFields(writer, currentField, "", "", "", 0);
	}

	/**
	 * Recursively turns the children of one tree node into column definitions. Three names travel
	 * down together: basePath builds the column name with pathSeparator, pathPrefix builds the "/"
	 * source path, and sourceField builds the dotted field name. nestedLevel is 0 at top level, 1
	 * inside a flattened array and 2 inside a flattened nested array.
	 */
	private void addFields(SchemaWriter writer, MappingField level, String basePath, String pathPrefix, String sourceField, int nestedLevel) throws SchemaException {

		if (level == null) {
			return;
		}

		// A node listed as an array column, with no children and array flattening off, gets an
		// aggregate column under its own name. This case can arise when the node is itself the
		// target of a JSON path recursion.
		if (arrayColumnNames.containsKey(level.getName()) && flattenArrayCount <= 0 && level.getChildren().size() == 0) {
			addColumn(writer, level.getName(), level.getType(), "aggregate", level.getName(), sourceField, level.getFormat(), level.isAnalyzed(), level.getSubFields(), nestedLevel, false, !viewColumnDefs.containsKey(level.getName()), level.isFieldData(),
				level.getParent().getType().equals("nested") ? sourceField : "");
		}

		for (int i = 0; i < level.getChildren().size(); i++) {
			MappingField field = level.getChild(i);
			// For a child "city" of a flattened "address", this gives the name "address.city", the
			// path "address/city" and the source field "address.city".
			String fieldName = (!StringUtils.isNullOrEmpty(basePath) ? basePath + pathSeparator : "") + field.getName();
			String path = pathPrefix + field.getName();
			String schemaPath = (!StringUtils.isNullOrEmpty(sourceField) ? sourceField + "." : "") + field.getName();

			// skip if this field name matches an exclusion path
			if (isExcluded(path)) {
				continue;
			}

			// if the datamodel is jsonpath, we need to traverse to the jsonpath before we traverse further then the jsonpath continuing once we get there.
			if (jsonPaths != null) {
				// With data model 2, the walk follows only the branch whose path is a string
				// prefix of the first JSON path, and skips every other branch. Below the exact
				// match, names restart from empty, so columns are named relative to the path.
				if (dataModel == 2 && !inJsonPathMatch) {
					if (jsonPaths[0].startsWith(path)) {
						if (jsonPaths[0].equals(path)) {
							inJsonPathMatch = true;
						}
						addFields(writer, field, "", path + "/", schemaPath, 0);
						inJsonPathMatch = false;
					}
					continue;
				}
				else if (dataModel == 1 && matchesJsonPath(path)) {
					addFields(writer, field, useFullyQualifiedName ? schemaPath : "", path + "/", schemaPath, 0);
					continue;
				}
			}

			// add a 1 at the end if the key already exists and database view mode is off
			// this is the action we will take if we did not originate from jsonpathmatch having a local column name.
			boolean hasDuplicate = false;
			// Duplicates are checked case-insensitively. With data model 1, suffixes taken from
			// the end of the path are tried first, for example "c" and then the identifier form of
			// "b/c" for "a/b/c". Otherwise, numbers are appended. For example, "name" becomes
			// "name_1", or "name_2" if that is also taken. In view mode, a name already in
			// viewColumnDefs is left as it is, so addColumn merges the two.
			if (columnDefs.containsKey(fieldName.toLowerCase())) {

				boolean found = false;
				if (dataModel == 1) {

					//look backwards for a known extended column names that are not also auto generated with duplicate resolution.
					String slicePath = path.toLowerCase();
					int pos;
					while (!found && slicePath.indexOf('/') > -1) {
						pos = slicePath.lastIndexOf('/');
						slicePath = slicePath.substring(0, pos);
						String candidateName = IdentifierUtils.toIdentifier(path.substring(pos + 1), pathSeparator);
						if (!columnDefs.containsKey(candidateName.toLowerCase())) {
							fieldName = candidateName;
							found = true;
						}
					}
				}
				if ((!isView || !viewColumnDefs.containsKey(fieldName)) && !found) {

					int duplicateCount = 1;
					while (!found) {
						String newFieldName = fieldName + "_" + duplicateCount;
						if (!columnDefs.containsKey(newFieldName.toLowerCase())) {
							fieldName = newFieldName;
							found = true;
						}
						duplicateCount++;
					}
					hasDuplicate = true;
				}
			}

			// Arrays, nested types and listed array columns first get one aggregate column holding
			// the whole value. A listed field without children is also marked searchable.
			if (field.getKind() == MappingField.ARRAY || field.getType().equals("nested") || arrayColumnNames.containsKey(schemaPath)) {
				addColumn(writer, fieldName, field.getType(), "aggregate", path, schemaPath, field.getFormat(), field.isAnalyzed(), field.getSubFields(), field.getType().equals("nested") ? 2 : 1,
					arrayColumnNames.containsKey(schemaPath) && field.getChildren().size() == 0, hasDuplicate, field.isFieldData(), field.getParent().getType().equals("nested") ? sourceField : "");
				// if nestedlevel is 2 or 1 the array is nested.  Nests cannot have other nested objects, so we will only flatten top level arrays.
				if (nestedLevel != 2 && nestedLevel != 1) {
					int newNestLevel = 1;
					if (field.getType().equals("nested")) {
						newNestLevel = 2;
					}
					if (periodNotationPaths.containsKey(fieldName)) {
						path = periodNotationPaths.get(fieldName);
					}
					for (int flattenIndex = 0; flattenIndex < flattenArrayCount; flattenIndex++) {
						if (field.getChildren().size() > 0) {
							// we are using flattened field naming, so we will add the array index when we flatten objects.
							if (flattenObjects) {
								addFields(writer, field, fieldName + pathSeparator + flattenIndex, path + "[" + flattenIndex + "]/", schemaPath, newNestLevel);
							}
							else {
								addColumn(writer, fieldName + pathSeparator + flattenIndex, field.getType(), "aggregate", path + "[" + flattenIndex + "]", schemaPath, field.getFormat(), field.isAnalyzed(),
									field.getSubFields(), newNestLevel, false, hasDuplicate, field.isFieldData(), field.getParent().getType().equals("nested") ? sourceField : "");
							}
						}
						else {
							addColumn(writer, fieldName + pathSeparator + flattenIndex, field.getType(), "", path + "[" + flattenIndex + "]", schemaPath, field.getFormat(), field.isAnalyzed(), field.getSubFields(),
								newNestLevel, true, hasDuplicate, field.isFieldData(), field.getParent().getType().equals("nested") ? sourceField : "");
						}
					}
				}
			}
			else if (field.getKind() == MappingField.OBJECT) {
				// Objects with children are flattened into member columns. Without flattening, or
				// when the object has no children, one aggregate string column holds the whole
				// object.
				if (flattenObjects && field.getChildren().size() > 0) {
					addFields(writer, field, fieldName, path + "/", schemaPath, nestedLevel);
				}
				else {
					addColumn(writer, fieldName, "string", "aggregate", path, schemaPath, field.getFormat(), field.isAnalyzed(), field.getSubFields(), nestedLevel, false, hasDuplicate, field.isFieldData(),
						field.getParent().getType().equals("nested") ? sourceField : "");
				}
			}
			else {
				addColumn(writer, fieldName, field.getType(), "", path, schemaPath, field.getFormat(), field.isAnalyzed(), field.getSubFields(), nestedLevel, true, hasDuplicate, field.isFieldData(),
					field.getParent().getType().equals("nested") ? sourceField : "");
			}
		}
	}

	/**
	 * Exact, case-sensitive comparison against each JSON path. A prefix does not count as a match.
	 */
	private boolean matchesJsonPath(String path) {
		if (this.jsonPaths == null || this.jsonPaths.length == 0) {
			return false;
		}
		boolean matches = false;
		for (int i = 0; !matches && i < this.jsonPaths.length; i++) {
			matches = path.equals(this.jsonPaths[i]);
		}
		return matches;
	}

	/**
	 * Exclusion also needs an exact match on the "/" path. Excluding "address" skips the whole
	 * subtree, because addFields never descends into an excluded node.
	 */
	private boolean isExcluded(String path) {
		if (this.excludedPaths == null || this.excludedPaths.length == 0) {
			return false;
		}
		boolean isExcluded = false;
		for (int i = 0; !isExcluded && i < this.excludedPaths.length; i++) {
			isExcluded = path.equals(this.excludedPaths[i]);
		}
		return isExcluded;
	}

	/**
	 * Creates or merges one column definition and stores it in columnDefs under its lowercased
	 * name, and also in viewColumnDefs in view mode. In view mode, a name seen before widens its
	 * type to string when the types differ, and takes the new value format if one is given.
	 */
	private void addColumn(SchemaWriter writer, String columnName, String datatype, String fieldtype, String path, String schemaPath, String serverFormat, boolean analyzed, Hashtable<String, String> subFields,
			                   int nestedLevel, boolean isLiteralArray, boolean hasDuplicate, boolean isFieldData, String nestedPath) throws SchemaException {
		DocumentKey column;
		if (!isView || !viewColumnDefs.containsKey(columnName)) {
			// A join field gets no column. Its source field is recorded so that execute can build
			// the parent reference column.
			if (datatype.equalsIgnoreCase("join")) {
				joinFieldName = schemaPath;
				return;
			}
			column = writer.newKey();
			// Range types split into two columns of the base type. For example, "integer_range" on
			// "price" gives "price_gte" at "price/gte" and "price_lte" at "price/lte", both
			// integer. The last six characters, "_range", are cut off.
			if (datatype.toLowerCase().endsWith("_range")) {
				addColumn(writer, columnName + "_gte", datatype.substring(0, datatype.length() - 6), fieldtype, path + "/gte", schemaPath, serverFormat, analyzed, subFields, nestedLevel,
					isLiteralArray, hasDuplicate, isFieldData, nestedPath);
				addColumn(writer, columnName + "_lte", datatype.substring(0, datatype.length() - 6), fieldtype, path + "/lte", schemaPath, serverFormat, analyzed, subFields, nestedLevel,
					isLiteralArray, hasDuplicate, isFieldData, nestedPath);
				return;
			}
			column.put("other:estype", datatype);
			if (datatype.equalsIgnoreCase("geo_point")) {
				// geo points will be aggregate as just 1 column definition
				column.put("type", "string");
				column.put("other:valueformat", "aggregate");
			}
			else if (datatype.equalsIgnoreCase("geo_shape")) {
				geoColumnTypes.put(columnName, datatype);
				// in flattening mode the geo shape columns are taken from the search schema afterwards.
				if (flattenObjects) {
					return;
				}
				column.put("type", "string");
				column.put("other:valueformat", "aggregate");
			}
			else {
				// Types ending in "_float" are stored as float.
				if (datatype.toLowerCase().endsWith("_float")) {
					column.put("type", "float");
					column.put("other:valueformat", fieldtype);
				}
				else {

					// unsupported datatypes or non printable date types.
					if (!TypeChecks.isKnownType(datatype) || StringUtils.isEqual(fieldtype, "aggregate")) {
						column.put("type", "string");
						column.put("other:valueformat", fieldtype);
					}
					else {
						column.put("type", datatype);
						column.put("other:valueformat", fieldtype);
					}
				}
			}
			column.put("column", columnName);

			if (!StringUtils.isNullOrEmpty(nestedPath)) {
				column.put("other:nestedfield", nestedPath);
			}

			// With a period-notation path, the xpath lists two "_source" paths separated by a
			// comma.
			if (periodNotationPaths.containsKey(columnName)) {
				column.put("other:xpath", "_source/" + path + "," + "_source/" + periodNotationPaths.get(columnName));
			}
			else {
				column.put("other:xpath", "_source/" + path);
			}
			column.put("other:sourcefield", schemaPath);
			column.put("other:serverformat", serverFormat);
			column.put("other:analyzed", (analyzed ? "true" : "false"));
			// Level 2 marks a nested array. Level 1 marks a flattened array, and its aggregate
			// column is typed as primitive.
			if (nestedLevel == 2) {
				column.put("other:arraytype", "nested");
				column.put("other:flattenedarray", "true");
			}
			else if (nestedLevel == 1) {
				if (StringUtils.isEqual(fieldtype, "aggregate")) {
					column.put("other:arraytype", "primitive");
				}
				column.put("other:flattenedarray", "true");
			}
			else {
				column.put("other:flattenedarray", "false");
			}
			column.put("other:searchable", (isLiteralArray ? "true" : "false"));
			column.put("other:fielddata", (isFieldData ? "true" : "false"));
			if (hasDuplicate) {
				column.put("other:description", "This is a generated column.  A duplicate column with the same name was found, so the column name was indexed.");
			}
			// Sub-fields are written as two ";"-joined lists in the same enumeration order, so
			// position i in the names list matches position i in the types list.
			StringBuilder fieldNames = new StringBuilder();
			StringBuilder fieldTypes = new StringBuilder();
			Enumeration<String> keys = subFields.keys();
			while (keys.hasMoreElements()) {
				String name = keys.nextElement();
				if (fieldNames.length() > 0) {
					fieldNames.append(";");
					fieldTypes.append(";");
				}
				fieldNames.append(name);
				fieldTypes.append(subFields.get(name));
			}
			column.put("other:fieldnames", fieldNames.toString());
			column.put("other:fieldtypes", fieldTypes.toString());
		}
		else {
			column = viewColumnDefs.get(columnName);
			if (!column.get("type").equals(datatype)) {
				column.put("type", "string");
			}
			if (!StringUtils.isNullOrEmpty(fieldtype)) {
				column.put("other:valueformat", fieldtype);
			}
		}
		columnDefs.put(columnName.toLowerCase(), column);
		if (isView) {
			viewColumnDefs.put(columnName, column);
		}
	}
}
