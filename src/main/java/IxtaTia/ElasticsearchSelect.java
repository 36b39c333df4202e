/*
 * Turns a parsed SELECT into one Elasticsearch request (a search, a scroll continuation or a
 * count), hands it to the executor, and filters the rows that come back. execute resolves the
 * table, its columns and its index, and restores paging state from a rows@next token. It then
 * writes the JSON body to props as requestdata, along with the response paths that map JSON to
 * columns, and calls executor.execute with this object as the row source. pageIndex, rowOffset,
 * maxRows and fromOffset are set in execute and read again in fetchNext, which caps and offsets
 * rows before ending each one. Passthrough queries skip all of this.
 */
package IxtaTia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ElasticsearchSelect extends AbstractSelect implements RowSource, ConfigurableSchemaSource {
	private FieldMetadata columnSet;
	private ScrollCursor scrollCursor;
	/**
	 * Zero-based page number restored from the page token; the next token carries pageIndex + 1.
	 */
	protected int pageIndex = 0;
	/**
	 * Rows per page, read from PageSize in execute, used to turn a restored page index into a row
	 * offset.
	 */
	protected int pageSize = 0;
	/**
	 * Row cap enforced in fetchNext; zero or below means no cap there.
	 */
	protected int maxRows = -1;
	/**
	 * Rows already consumed: pageIndex times the page size on resume, then raised by one per row
	 * in fetchNext.
	 */
	protected int rowOffset = 0;
	/**
	 * The query's OFFSET once execute runs. A negative value is raised to 0 for from/size
	 * requests, and the field is set to -1 for composite aggregations. In fetchNext a positive
	 * value counts down rows to skip.
	 */
	protected int fromOffset = -1;
	/**
	 * Composite after_key restored from an 'after' token and emitted as the after value of kind 5
	 * nodes.
	 */
	protected String afterKey = "";
	/**
	 * True when the request pages by scroll or point in time instead of using from/size with a row
	 * cap.
	 */
	protected boolean paginated = false;
	/**
	 * Sort values restored from a search_after token and appended to a point-in-time body.
	 */
	protected String searchAfterKey = "";

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(final SchemaWriter writer) throws SchemaException {
		final QueryStatement statement = (QueryStatement)writer.getValue("statement");
		boolean queryPassthrough = statement.isPassthrough();
		// Either the QueryPassthrough connection property (default false) or the statement's own
		// passthrough flag sends control to the empty-node branch at the end.
		if (!StringUtils.parseBoolean(((ConnectionContext)writer.getValue("connection")).getProperty("QueryPassthrough"), false) && !queryPassthrough) {
			this.initialize(writer);
			// Here a missing PageSize means 10000, unlike the later PageSize reads, which default
			// to 0.
			this.pageSize = StringUtils.parseIntOrDefault(this.props.getValue("PageSize"), 10000);
			if (this.statement.getFromItem() == null) {
				throw new SchemaException("ElasticsearchSelect", "Invalid query.  If the query is a Passthrough Query, set the QueryPassthrough connection property to True.");
			}
			boolean mapParams = false;
			boolean isCustomQuery = false;
			final TableReference table = this.statement.getFromItem().getTableRef();
			ParameterMap tableInfo = null;
			final String tableName = table.getName();
			// Plain table names are looked up; wildcard or list patterns become an ad-hoc view
			if (tableName.indexOf('*') < 0 && tableName.indexOf(',') <= 0) {
				try {
					tableInfo = ConnectionProps.findTable(this.connection, table.getSchema(), table.getCatalog(), tableName, true, false);
				}
				catch (SchemaException ex) {
					// A missing table is reported below; a failure to read the tables is not
					if (!"QUERY".equals(ex.getCode())) {
						throw ex;
					}
				}
			}
			else {
				List columns = null;
				// A wildcard pattern gives the view the two entries es_index and the pattern
				// itself; a comma list alone passes no column list.
				if (tableName.indexOf('*') >= 0) {
					columns = new ArrayList();
					columns.add("es_index");
					columns.add(tableName);
				}
				tableInfo = new ParameterMap("CData", "Elasticsearch", tableName, "VIEW", null, null, false, columns);
			}
			// A dotted name that is not the table's own es_index is handled as a custom query.
			// lookupTable supplies the table and the result is read relationally, and
			// isCustomQuery later keeps _source filtering out of the body.
			if (tableName.indexOf(".") > 0 && (tableInfo == null || !tableName.equals(tableInfo.get("es_index")))) {
				isCustomQuery = true;
				tableInfo = this.lookupTable(tableName);
				this.props.setValue("datamodel", "RELATIONAL");
			}
			if (tableInfo == null) {
				throw new SchemaException("QUERY", "Unable to find table matching " + table.getDisplayName());
			}
			// Views send no index on versions before 6.0 (see the esindex setting below).
			mapParams = tableInfo.getType().toUpperCase().equals("VIEW");
			ColumnDef[] columns = ConnectionProps.getColumns(this.connection, tableInfo.getSchema(), tableInfo.getCatalog(), tableInfo.getName());
			this.columnSet = new FieldMetadata(columns);
			String index = null;
			String type = null;
			// From 6.0 on, only an index is used, taken from the es_index property, else the
			// table's es_index, else the table name. Earlier versions use the catalog as the index
			// and the table name as the type, unless es_index or es_type override them.
			if (this.version >= 6.0) {
				if (!StringUtils.isEmpty(this.props.getValue("es_index"))) {
					index = this.props.getValue("es_index");
				}
				else if (!StringUtils.isEmpty(tableInfo.get("es_index"))) {
					index = tableInfo.get("es_index");
				}
				else {
					index = tableInfo.getName();
				}
			}
			else {
				index = (StringUtils.isEmpty(this.props.getValue("es_index")) ? tableInfo.getCatalog() : this.props.getValue("es_index"));
				type = (StringUtils.isEmpty(this.props.getValue("es_type")) ? tableInfo.getName() : this.props.getValue("es_type"));
			}
			// The cursor is cached per executor, so a scroll or point-in-time id carries over from
			// one page request to the next.
			this.scrollCursor = AbstractSelect.getCachedCursor(this.executor);
			if (this.scrollCursor == null) {
				this.scrollCursor = AbstractSelect.createCursor(this.executor, this.props, index);
				AbstractSelect.cacheCursor(this.executor, this.scrollCursor);
			}
			// Resume from the page token returned by the previous request
			if (!StringUtils.isEmpty(this.props.getValue("rows@next"))) {
				// Tokens are '|'-separated: scroll|<id>|<page>, after|<after_key>|<page>|<size> or
				// search_after|<sort values>|<page>. The page field is read even when empty. For
				// example, scroll|<id>|3 with a page size of 10000 gives pageIndex 3 and rowOffset
				// 30000. An unknown first field returns without sending a request.
				final String[] parts = StringUtils.split(this.props.getValue("rows@next"), "|");
				final String pageToken = parts[0];
				if (pageToken.equals("scroll")) {
					if (parts[2].length() > 0) {
						this.pageIndex = StringUtils.parseIntOrDefault(parts[2], 0);
						this.rowOffset = this.pageIndex * this.pageSize;
					}
					this.scrollCursor.setScrollId(parts[1]);
				}
				else if (pageToken.equals("after")) {
					this.afterKey = parts[1];
					if (parts[2].length() > 0) {
						this.pageIndex = StringUtils.parseIntOrDefault(parts[2], 0);
						if (parts[3].length() > 0) {
							// Composite pages multiply by the size stored in the token, falling
							// back to the builder's query size, so the offset matches the size
							// that was actually requested.
							this.rowOffset = this.pageIndex * StringUtils.parseIntOrDefault(parts[3], this.queryBuilder.getQuerySize());
						}
					}
				}
				else if (pageToken.equals("search_after")) {
					this.searchAfterKey = parts[1];
					if (parts[2].length() > 0) {
						this.pageIndex = StringUtils.parseIntOrDefault(parts[2], 0);
						this.rowOffset = this.pageIndex * this.pageSize;
					}
				}
				else {
					return;
				}
			}
			if (StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "scroll")) {
				// Each format matches a token shape parsed above, with the page number already
				// advanced by one. Composite aggregations replace it further down.
				this.props.setValue("pageTokenFormat", "scroll|{0}|" + (this.pageIndex + 1));
				this.props.setValue("pageTokenPath", "/json/_scroll_id");
			}
			else if (StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit")) {
				this.props.setValue("pageTokenFormat", "search_after|{0}|" + (this.pageIndex + 1));
				this.props.setValue("pageTokenPath", "/json/hits/hits/sort");
			}
			// Parent table settings already in props are kept; otherwise the table's own values
			// are copied in.
			if (StringUtils.isEmpty(this.props.getValue("parenttablename"))) {
				this.props.setValue("parenttablename", tableInfo.get("parenttablename"));
			}
			if (StringUtils.isEmpty(this.props.getValue("parenttablepath"))) {
				this.props.setValue("parenttablepath", tableInfo.get("parenttablepath"));
			}
			if (this.statement.getCommandType() == CommandType.SELECT) {
				final JsonBuilder jsonBuilder = new JsonBuilder();
				// An existing scroll id in scroll mode means a follow-up page. The body carries
				// only the scroll duration and id, and a positive LIMIT becomes the row cap.
				if (StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "scroll") && !StringUtils.isEmpty(this.scrollCursor.getScrollId())) {
					this.props.setValue("apicommand", "_search/scroll");
					this.props.setValue("pushschema", "0");
					if (this.statement.getQuery().getLimit() > 0) {
						this.maxRows = this.statement.getQuery().getLimit();
					}
					jsonBuilder.add("/json/scroll", this.props.getValue("ScrollDuration"), JsonValueType.STRING);
					jsonBuilder.add("/json/scroll_id", this.scrollCursor.getScrollId(), JsonValueType.STRING);
				}
				else {
					String command = "_search";
					if (this.version >= 6.0) {
						// In point-in-time mode the index is left unset here because the pit id
						// names the search target. It is set further down if paging turns out to
						// be off.
						if (!StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit")) {
							this.props.setValue("esindex", index);
						}
					}
					else {
						this.props.setValue("esindex", mapParams ? null : index);
						this.props.setValue("estype", type);
					}
					this.props.setValue("pushschema", "0");
					this.fromOffset = this.statement.getQuery().getOffset();
					this.queryBuilder.buildSelect(this.statement.getQuery(), this.columnSet);
					// Selecting only _id switches the datamodel to DOCUMENT.
					if (this.statement.getQuery().getItems().size() == 1 && this.statement.getQuery().getItems().get(0).getName().equals("_id")) {
						this.props.setValue("datamodel", "DOCUMENT");
					}
					// Paging stays on only in scroll or pit mode when the matching duration (1m
					// when unset) is not '0'. From 6.0 on, a plain query or an explicit OFFSET
					// turns it off again. Unpaged requests then use MaxResults (default 10000) as
					// the row cap.
					this.paginated = ((StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "scroll") && !StringUtils.defaultIfEmpty(this.props.getValue("ScrollDuration"), "1m").equals("0")) || (StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit") && !StringUtils.defaultIfEmpty(this.props.getValue("PITDuration"), "1m").equals("0")));
					if (this.version >= 6.0 && (this.queryBuilder.isPlainQuery() || this.fromOffset > 0)) {
						this.paginated = false;
					}
					if (!this.paginated) {
						this.maxRows = StringUtils.parseIntOrDefault(this.props.getValue("MaxResults"), 10000);
					}
					int querySize = 0;
					// LIMIT 0 disables paging and requests size 0. A positive LIMIT replaces the
					// cap when paging or when it is smaller: with MaxResults 10000, LIMIT 50 gives
					// maxRows 50, while an unpaged LIMIT 20000 keeps 10000. Hit queries then ask
					// for the smaller of PageSize and the rows still wanted; for example, PageSize
					// 1000, maxRows 50 and rowOffset 0 give size 50.
					if (this.statement.getQuery().getLimit() == 0) {
						this.paginated = false;
					}
					else if (this.statement.getQuery().getLimit() > 0) {
						if (this.paginated || this.statement.getQuery().getLimit() < this.maxRows) {
							this.maxRows = this.statement.getQuery().getLimit();
						}
						if (this.queryBuilder.isPlainQuery()) {
							querySize = 0;
						}
						else if (this.queryBuilder.isReturnHits() && this.maxRows - this.rowOffset > 0) {
							final int configuredPageSize = StringUtils.parseIntOrDefault(this.props.getValue("PageSize"), 0);
							querySize = ((configuredPageSize < this.maxRows - this.rowOffset) ? configuredPageSize : (this.maxRows - this.rowOffset));
						}
					}
					else if (this.queryBuilder.isPlainQuery()) {
						this.maxRows = 0;
						querySize = 0;
					}
					else if (this.queryBuilder.isReturnHits() && !StringUtils.isEmpty(this.props.getValue("PageSize"))) {
						querySize = StringUtils.parseIntOrDefault(this.props.getValue("PageSize"), 0);
					}
					// A search without a point in time names its index
					if (this.version >= 6.0 && !this.paginated) {
						this.props.setValue("esindex", index);
					}
					// A lone count with no aggregations goes to the _count endpoint, and its body
					// gets neither from nor size.
					if (this.queryBuilder.getCountFunction() != null && this.queryBuilder.getAggregations().isEmpty()) {
						command = "_count";
					}
					else {
						if (this.fromOffset < 0) {
							this.fromOffset = 0;
						}
						// Unpaged requests add the rows of earlier pages to the offset, so
						// resuming at rowOffset 30000 with OFFSET 5 gives fromOffset 30005.
						if (!this.paginated) {
							this.fromOffset += this.rowOffset;
						}
						if (!StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit") || StringUtils.isEmpty(this.searchAfterKey)) {
							// from carries the offset of hits (returnAggregations stays set without
							// GROUP BY or DISTINCT); the offset of bucket rows is skipped
							// client-side. It is left out when a pit search_after key is present.
							jsonBuilder.add("/json/from", (this.queryBuilder.isReturnAggregations() && this.fromOffset > 0) ? StringUtils.intToString(this.fromOffset) : StringUtils.intToString(0), JsonValueType.NUMBER);
						}
						jsonBuilder.add("/json/size", StringUtils.intToString(querySize), JsonValueType.NUMBER);
						// A count beside other functions is the total hit count, exact past 10000 hits only when tracked.
						if (this.queryBuilder.getCountFunction() != null && this.version >= 7.0) {
							jsonBuilder.add("/json/track_total_hits", "true", JsonValueType.BOOLEAN);
						}
						// Scroll paging passes its duration as the scroll query parameter rather
						// than in the body.
						if (this.paginated && StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "scroll")) {
							this.props.addValue("QueryParamName", "scroll");
							this.props.addValue("QueryParamValue", this.props.getValue("ScrollDuration"));
						}
					}
					// _source is filtered only for table queries and only when the builder
					// narrowed it below '*'.
					if (!isCustomQuery && !StringUtils.isEmpty(this.queryBuilder.getSourceFilter()) && !this.queryBuilder.getSourceFilter().equals("*")) {
						jsonBuilder.add("/json/_source", this.queryBuilder.getSourceFilter());
					}
					if (this.queryBuilder.getScriptFields().size() > 0) {
						for (final AggregationNode scriptField : this.queryBuilder.getScriptFields()) {
							jsonBuilder.add("/json/script_fields/" + scriptField.name, this.buildScriptField(scriptField));
							this.addAggregationPaths(this.props, scriptField);
						}
					}
					for (final AggregationNode aggItem : this.queryBuilder.getAggregations()) {
						// Aggregations nest under aggs by name, and their response paths are
						// registered recursively.
						jsonBuilder.add("/json/aggs/" + aggItem.name, this.buildAggregation(aggItem));
						this.addAggregationPaths(this.props, aggItem);
						// Kind 4 nodes switch paging to composite after_key tokens, and the offset
						// is cleared so no rows are skipped here: the builder hands the OFFSET to
						// the statement, so the row cap leaves room for the rows it skips.
						if (aggItem.kind == 4) {
							this.props.setValue("pageTokenFormat", "after|{0}|" + (this.pageIndex + 1) + "|" + this.queryBuilder.getQuerySize());
							this.props.setValue("pageTokenPath", "/json/aggregations/" + ElasticsearchQueryBuilder.compositeBucketName + "/after_key");
							if (this.maxRows > 0 && this.statement.getQuery().getOffset() > 0) {
								this.maxRows += this.statement.getQuery().getOffset();
							}
							this.fromOffset = -1;
						}
					}
					final String queryJson = this.queryBuilder.buildQueryWithParams(this.statement.getQuery(), this.functionContext, this.columnSet, tableInfo);
					if (!StringUtils.isEmpty(queryJson)) {
						// DISTINCT queries place the built query at the top level; the others put
						// it in a bool filter.
						if (this.queryBuilder.isDistinct()) {
							jsonBuilder.add("/json/query", queryJson);
						}
						else {
							jsonBuilder.add("/json/query/bool/filter", queryJson);
						}
					}
					if (!StringUtils.isEmpty(this.queryBuilder.getScoreFilter())) {
						jsonBuilder.add("/json/min_score", this.queryBuilder.getScoreFilter(), JsonValueType.NUMBER);
					}
					// track_scores keeps scores computed while sorting a DISTINCT query.
					// Point-in-time pages with no explicit sort fall back to _shard_doc ascending,
					// which gives search_after a sort value to resume from.
					if (!StringUtils.isEmpty(this.queryBuilder.getSortSpec())) {
						jsonBuilder.add("/json/sort", this.queryBuilder.getSortSpec());
						if (this.queryBuilder.isDistinct()) {
							jsonBuilder.add("/json/track_scores", "true", JsonValueType.BOOLEAN);
						}
					}
					else if (this.paginated && StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit")) {
						jsonBuilder.add("/json/sort", "[{\"_shard_doc\":\"asc\"}]");
						if (this.queryBuilder.isDistinct()) {
							jsonBuilder.add("/json/track_scores", "true", JsonValueType.BOOLEAN);
						}
					}
					// The pit block carries the cursor's id and keep-alive, and append mode is
					// switched on before search_after is added.
					if (this.paginated && StringUtils.equalsIgnoreCase(this.props.getValue("PaginationMode"), "pit")) {
						jsonBuilder.addPath("/json/pit/");
						jsonBuilder.add("/json/pit/id", this.scrollCursor.getScrollId(), JsonValueType.STRING);
						jsonBuilder.add("/json/pit/keep_alive", this.props.getValue("PITDuration"), JsonValueType.STRING);
						if (!StringUtils.isEmpty(this.searchAfterKey)) {
							jsonBuilder.setAppendMode(true);
							jsonBuilder.add("/json/search_after", this.searchAfterKey);
						}
					}
					this.props.setValue("apicommand", command);
				}
				if (!StringUtils.isEmpty(this.queryBuilder.getDocumentColumn())) {
					this.props.addValue("JSONResponseDocPath", JsonPaths.DOCUMENT_ROOT);
					this.props.addValue("JSONResponseDocAttrName", this.queryBuilder.getDocumentColumn());
				}
				// Each column with a default for missing values is passed as a name/default pair,
				// in the order of the map's keys.
				if (this.queryBuilder.getMissingValues().size() > 0) {
					final Enumeration keys = this.queryBuilder.getMissingValues().keys();
					while (keys.hasMoreElements()) {
						final String column = (String)keys.nextElement();
						this.props.addValue("MissingValueAttrName", column);
						this.props.addValue("MissingValueAttrDefault", this.queryBuilder.getMissingValues().get(column));
					}
				}
				// requestdata is stored only after every body addition above; response paths are
				// added afterwards.
				this.props.setValue("requestdata", jsonBuilder.toString());
				this.addResponsePaths(this.props);
				if (this.queryBuilder.isFieldPath()) {
					this.addFieldPaths(this.statement.getQuery().getItems(), this.props);
				}
				// When aggregations set no repeat elements, they come from the jsonpath property
				// or else the table's jsonpath. If any result, the hits array and the aggregations
				// object are added as repeat elements too.
				if (this.props.countValues("repeatelement") == 0) {
					if (StringUtils.isEmpty(this.props.getValue("jsonpath"))) {
						this.addRepeatElements(this.props, tableInfo.get("jsonpath"));
					}
					else {
						this.addRepeatElements(this.props, this.props.getValue("jsonpath"));
					}
					if (this.props.countValues("repeatelement") > 0) {
						this.props.addValue("repeatelement", "/json/hits/hits/");
						this.props.addValue("repeatelement", "/json/aggregations");
					}
				}
				// A resumed page already at or past the cap sends no request; for example, maxRows
				// 100 with rowOffset 100 returns here.
				if (this.maxRows > 0 && this.rowOffset >= this.maxRows) {
					return;
				}
				this.executor.execute(new SchemaRowFactory(), this.props, this);
			}
			else {
				throw new SqlRuntimeException("Only SELECT queries are supported.");
			}
		}
		else {
			// Passthrough queries get only an empty node and no request from this class.
			writer.pushNode(new EmptyNode());
		}
	}

	/**
	 * Wraps the node's key and raw JSON value in one object, e.g. key script gives
	 * {"script":<value>}; a null node yields an empty string.
	 */
	private String buildScriptField(final AggregationNode node) {
		if (node == null) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		builder.append("{\"").append(node.key).append("\":").append(node.value).append("}");
		return builder.toString();
	}

	/**
	 * Builds the JSON for one aggregation node and, recursively, its children. Kinds 4 and 6 are
	 * bare braces around their children. Kind 5 writes its extra pairs, then a sources array whose
	 * children are each wrapped in braces, then the restored after key. Other kinds write
	 * {function:{key:value,extras}} and open an aggs object only if a child has a function.
	 * Children are emitted only when their kind is not 0 or they have a function. For example,
	 * function terms, key field, value "x" and no children give {"terms":{"field":"x"}}.
	 */
	private String buildAggregation(final AggregationNode node) {
		if (node == null) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		boolean printAgg = false;
		if (node.kind == 4) {
			builder.append("{");
		}
		else if (node.kind == 5) {
			builder.append("{");
			for (int i = 0; i < node.extraKeys.size(); ++i) {
				builder.append("\"").append(node.extraKeys.get(i)).append("\":").append(node.extraValues.get(i));
				builder.append(",");
			}
			builder.append("\"sources\":[");
		}
		else if (node.kind == 6) {
			builder.append("{");
		}
		else {
			builder.append("{\"").append(node.function).append("\":");
			builder.append("{\"").append(node.key).append("\":").append(node.value);
			for (int i = 0; i < node.extraKeys.size(); ++i) {
				builder.append(",\"").append(node.extraKeys.get(i)).append("\":").append(node.extraValues.get(i));
			}
			builder.append("}");
			if (node.getChildren().size() > 0) {
				for (final AggregationNode child : node.getChildren()) {
					if (!StringUtils.isEmpty(child.function)) {
						printAgg = true;
					}
				}
			}
		}
		if (printAgg) {
			builder.append(",\"aggs\":{");
		}
		boolean hasChildren = false;
		for (int j = 0; j < node.getChildren().size(); ++j) {
			if (node.getChildren().get(j).kind != 0 || !StringUtils.isEmpty(node.getChildren().get(j).function)) {
				if (hasChildren) {
					builder.append(",");
				}
				if (node.kind == 5) {
					builder.append("{");
				}
				builder.append("\"").append(node.getChildren().get(j).name).append("\":");
				builder.append(this.buildAggregation(node.getChildren().get(j)));
				if (node.kind == 5) {
					builder.append("}");
				}
				hasChildren = true;
			}
		}
		if (printAgg) {
			builder.append("}");
		}
		if (node.kind == 4) {
			builder.append("}");
		}
		else if (node.kind == 5) {
			builder.append("]");
			if (!StringUtils.isEmpty(this.afterKey)) {
				builder.append(",\"after\":").append(this.afterKey);
			}
			builder.append("}");
		}
		else if (node.kind == 6) {
			builder.append("}");
		}
		else {
			builder.append("}");
		}
		return builder.toString();
	}

	/**
	 * Each comma-separated entry becomes a repeat element on this.props: entries starting with '/'
	 * are used as they are, and others are placed under ELEMENT_ROOT.
	 */
	private void addRepeatElements(final DocumentKey props, final String tag) throws SchemaException {
		final String[] tags = StringUtils.splitOn(tag, true, ",");
		if (tags != null) {
			for (int i = 0; i < tags.length; ++i) {
				if (tags[i].charAt(0) == '/') {
					this.props.addValue("repeatelement", tags[i]);
				}
				else {
					this.props.addValue("repeatelement", JsonPaths.ELEMENT_ROOT + tags[i]);
				}
			}
		}
	}

	/**
	 * Registers the node's repeat element and its response path mapped to the node's name, then
	 * does the same for every descendant, depth first.
	 */
	private void addAggregationPaths(final DocumentKey props, final AggregationNode aggItem) throws SchemaException {
		if (aggItem.getRepeatElement().length() > 0) {
			props.addValue("repeatelement", aggItem.getRepeatElement());
		}
		if (aggItem.getJsonResponsePath().length() > 0) {
			props.addValue("JSONResponsePath", aggItem.getJsonResponsePath());
			props.addValue("JSONResponseAttrName", aggItem.name);
		}
		for (final AggregationNode node : aggItem.getChildren()) {
			this.addAggregationPaths(props, node);
		}
	}

	/**
	 * Maps every column to JSON response paths. Columns whose value format is aggregate use the
	 * Agg variants of the property names.
	 */
	private void addResponsePaths(final DocumentKey props) throws SchemaException {
		String idColumnName = null;
		String idSourceName = null;
		for (int i = 0; i < this.columnSet.size(); ++i) {
			String jsonRspPathPropName = "JSONResponsePath";
			String jsonRspAttrPropName = "JSONResponseAttrName";
			if (StringUtils.equalsIgnoreCase(StringUtils.defaultIfEmpty(this.columnSet.getColumn(i).getAttribute("other:valueformat"), ""), "aggregate")) {
				jsonRspPathPropName = "JSONResponseAggPath";
				jsonRspAttrPropName = "JSONResponseAggAttrName";
			}
			final String sourceField = StringUtils.defaultIfEmpty(this.columnSet.getColumn(i).getAttribute("other:sourcefield"), "");
			// An aliased _id-sourced column is only remembered as the id mapping source and gets
			// no path; an unaliased one is recorded as the id column.
			if (sourceField.equals("_id")) {
				if (!StringUtils.isEmpty(this.columnSet.getAlias(i))) {
					idSourceName = this.columnSet.getName(i);
					continue;
				}
				idColumnName = this.columnSet.getName(i);
			}
			final String xpaths = this.columnSet.getColumn(i).getAttribute("other:xpath");
			final String[] paths = StringUtils.splitOn(xpaths, true, ",");
			// Each xpath entry yields a path, absolute as given or else under DOCUMENT_ROOT; an
			// empty entry maps ELEMENT_ROOT plus the column name.
			for (final String path : paths) {
				if (!StringUtils.isEmpty(path)) {
					if (path.indexOf('/') == 0) {
						props.addValue(jsonRspPathPropName, path);
					}
					else {
						props.addValue(jsonRspPathPropName, JsonPaths.DOCUMENT_ROOT + path);
					}
					props.addValue(jsonRspAttrPropName, this.columnSet.getName(i));
				}
				else {
					props.addValue(jsonRspPathPropName, JsonPaths.ELEMENT_ROOT + this.columnSet.getName(i));
					props.addValue(jsonRspAttrPropName, this.columnSet.getName(i));
				}
				// Date, time and timestamp columns
				if (this.columnSet.getSqlTypeAt(i) == Types.DATE || this.columnSet.getSqlTypeAt(i) == Types.TIME || this.columnSet.getSqlTypeAt(i) == Types.TIMESTAMP) {
					// Date, time and timestamp columns are registered with their server format,
					// strict_date_optional_time||epoch_millis when none is set, once per path
					// entry.
					final String format = StringUtils.defaultIfEmpty(this.columnSet.getProperty(i, "other:serverformat"), "strict_date_optional_time||epoch_millis");
					if (!StringUtils.isEmpty(format)) {
						props.addValue("DateAttrName", this.columnSet.getName(i));
						props.addValue("DateAttrFormat", format);
					}
				}
			}
		}
		// idcolumn falls back to _id when only the aliased _id column exists.
		if (idSourceName != null) {
			props.setValue("idcolumn", (idColumnName != null) ? idColumnName : "_id");
			props.setValue("idcolumnmap", idSourceName);
		}
		if (this.queryBuilder.getCountFunction() != null) {
			// The count is read from count for the _count endpoint, from hits.total.value on 7.0
			// and later where total is an object, and from hits.total before that.
			props.addValue("JSONResponsePath", this.queryBuilder.getAggregations().isEmpty() ? "/json/count/" : this.version >= 7.0 ? "/json/hits/total/value/" : "/json/hits/total/");
			props.addValue("JSONResponseAttrName", this.queryBuilder.getCountFunction().getAlias());
		}
	}

	/**
	 * For selected names containing '[' or '.', the part before the first such character is the
	 * column, and the rest becomes a path with dots turned into slashes: a.b.c gives column a and
	 * path /b/c, and a[0].b gives a and [0]/b. The path is appended to the column's xpath (under
	 * DOCUMENT_ROOT if relative) or to ELEMENT_ROOT plus the column name, and mapped to the full
	 * selected name.
	 */
	private void addFieldPaths(final ExpressionList<ColumnExpression> columns, final DocumentKey props) throws SchemaException {
		for (int i = 0; i < columns.size(); ++i) {
			final int bracketIndex = columns.get(i).getName().indexOf('[');
			final int dotIndex = columns.get(i).getName().indexOf('.');
			if (bracketIndex >= 0 || dotIndex >= 0) {
				final String jsonRspPathPropName = "JSONResponsePath";
				final String jsonRspAttrPropName = "JSONResponseAttrName";
				String colName;
				String path;
				if (bracketIndex > 0 && (dotIndex < 0 || bracketIndex < dotIndex)) {
					colName = columns.get(i).getName().substring(0, bracketIndex);
					path = StringUtils.replace(columns.get(i).getName().substring(bracketIndex), ".", "/");
				}
				else {
					colName = columns.get(i).getName().substring(0, dotIndex);
					path = StringUtils.replace(columns.get(i).getName().substring(dotIndex), ".", "/");
				}
				final int columnIndex = this.columnSet.getIndex(colName);
				if (!StringUtils.isEmpty(this.columnSet.getColumn(columnIndex).getAttribute("other:xpath"))) {
					if (this.columnSet.getColumn(columnIndex).getAttribute("other:xpath").indexOf('/') == 0) {
						props.addValue(jsonRspPathPropName, this.columnSet.getColumn(columnIndex).getAttribute("other:xpath") + path);
					}
					else {
						props.addValue(jsonRspPathPropName, JsonPaths.DOCUMENT_ROOT + this.columnSet.getColumn(columnIndex).getAttribute("other:xpath") + path);
					}
					props.addValue(jsonRspAttrPropName, columns.get(i).getName());
				}
				else {
					props.addValue(jsonRspPathPropName, JsonPaths.ELEMENT_ROOT + this.columnSet.getName(columnIndex) + path);
					props.addValue(jsonRspAttrPropName, columns.get(i).getName());
				}
			}
		}
	}

	/**
	 * With a positive cap, each row first counts toward rowOffset, and rows past maxRows are
	 * dropped without being ended. For hit queries, a positive fromOffset consumes the row instead
	 * and undoes the count. So with maxRows 10 and fromOffset 2, the first two rows are skipped,
	 * the next ten are ended, and the rest are dropped. Without a cap, every row is ended.
	 */
	@Override
	public void fetchNext(final DocumentKey props) throws SchemaException {
		if (this.maxRows > 0) {
			++this.rowOffset;
			if (this.rowOffset > this.maxRows) {
				return;
			}
			// Skip rows before the requested offset
			if (!this.queryBuilder.isReturnAggregations() && this.fromOffset > 0) {
				--this.fromOffset;
				--this.rowOffset;
				return;
			}
		}
		this.executor.endRow();
	}
}
