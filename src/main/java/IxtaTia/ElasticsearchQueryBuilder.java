package IxtaTia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used to build an Elasticsearch JSON Query DSL query from a SQL query.
 */
public class ElasticsearchQueryBuilder
{
	public static String compositeBucketName = "composite_bucket";

	public boolean splitColumns = false;

	private double esVersion = 2.0;
	private FunctionRegistry functionRegistry = new FunctionRegistry();
	private QueryCallback callback = null;
	private boolean supportEnhancedSql = true;

	private Vector<AggregationNode> aggregations = null;
	private Vector<AggregationNode> scriptFields = null;

	private String sourceFilter = "";
	private boolean hasFieldPath = false;
	private String sortSpec = "";
	private int queryLimit = -1;
	private int queryOffset = -1;
	private int maxResultSize = 1000; // maxResultSize with a default of 1000
	private boolean returnHits = true;
	private boolean returnAggregations = true;
	private boolean distinct = false;
	private boolean flattenedArrayFound = false;
	private boolean allowIdColumn = false;
	private String documentColumn = "";
	private String scoreFilter = "";
	private FunctionCall countFunction = null;
	Hashtable<String, AggregationNode> groupByColumns = null;
	Vector<String> orderByNames = null;
	Vector<OrderByItem> orderByItems = null;
	Hashtable<String, String> missingValues = new Hashtable<String, String>();
	public Expression limitExpression;
	public Expression offsetExpression;		

	// WHERE clause operator names
	static Hashtable<String, String> nativeFunctionNames = null;
	static Hashtable<String, String> fallbackFunctionNames = null;

	static Hashtable<String, String> dateFormats = null;

	/**
	 * Sets whether or not enhanced SQL features are supported.
	 * @param enhancedSql True if enhanced SQL features are supported.
	 */
	public void setSupportEnhancedSql(boolean enhancedSql)
	{
		supportEnhancedSql = enhancedSql;
	}
	

	/**
	 * Sets the Elasticsearch version.
	 * @param version The Elasticsearch version.
	 */
	public void setVersion(double version)
	{
		esVersion = version;
		functionRegistry.setVersion(version);
	}

	/**
	 * Sets the Elasticsearch index name.
	 * @param indexName The Elasticsearch index name.
	 * @throws SchemaException Thrown if the index name could not be found.
	 */
	public void setIndexName(String indexName) throws SchemaException
	{
		functionRegistry.setIndexName(indexName);
	}

	/**
	 * Sets the external query callback.
	 * @param callback A <a href="QueryCallback.html">QueryCallback</a> reference or <b>null</b>.
	 */
	public void setCallback(QueryCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Sets whether or not _id columns are allowed to be used server side.
	 * <p>
	 * By default, <b>AllowIDColumn</b> is <b>false</b> which means columns identified as _id columns
	 * in <a href="SchemaInfo.html">SchemaInfo</a> cannot be used server side.  For performance reasons,
	 * these columns will be evaluated client side.
	 * @param allowIdColumn True to allow _id columns to be used server side.
	 */
	public void setAllowIdColumn(boolean allowIdColumn)
	{
		this.allowIdColumn = allowIdColumn;
	}

	/**
	 * Returns the calculated query size.
	 * @return The calculated query size.
	 */
	public int getQuerySize()
	{
		// The size is the LIMIT only when it is positive and below the cap; for example LIMIT 50
		// with cap 1000 gives 50, LIMIT 5000 gives 1000, and no LIMIT (Integer.MAX_VALUE) gives
		// 1000.
		return (queryLimit > 0 && queryLimit < maxResultSize ? queryLimit : maxResultSize);
	}

	/*
	 * Sets the maximum result size, falling back to 1000 when the size is not positive.
	 */
	public void setMaxResultSize(int size)
	{

		// Zero and negative sizes are treated as "not set" and restore the 1000 default, so
		// maxResultSize is always positive.
		if (size <= 0)

		{
			this.maxResultSize = 1000;
		}

		else
		{
			this.maxResultSize = size;
		}
	}

	/**
	 * Returns true if no "_source" filter and no script fields are in use.
	 * @return True if no "_source" filter and no script fields are in use.
	 */
	public boolean isPlainQuery()
	{
		// A plain query fetches whole documents: the source filter is empty and no script fields
		// were produced by buildSelect.
		return (StringUtils.isEmpty(sourceFilter) && (scriptFields == null || scriptFields.size() == 0));
	}
	
	/**
	 * Returns the list of aggregations.
	 * @return The list of aggregations, or <b>null</b> if none are referenced.
	 */
	public Vector<AggregationNode> getAggregations()
	{
		return aggregations;
	}
	
	/**
	 * Returns the list of script fields.
	 * @return The list of script fields, or <b>null</b> if none are referenced.
	 */
	public Vector<AggregationNode> getScriptFields()
	{
		return scriptFields;
	}
	
	/**
	 * Returns the "_source" filter if specific fields are referenced.
	 * @return The "_source" filter if specific fields are referenced, or an empty string otherwise.
	 */
	public String getSourceFilter()
	{
		return sourceFilter;
	}
	
	/**
	 * Returns true if field objects are referenced.
	 * @return True if field objects are referenced.
	 */
	public boolean isFieldPath()
	{
		return hasFieldPath;
	}
	
	/**
	 * Returns the sort JSON built from the ORDER BY clause.
	 * @return The sort JSON.
	 */
	public String getSortSpec()
	{
		return sortSpec;
	}

	/**
	 * Returns true if the query should return hits.
	 * @return True if the query should return hits.
	 */
	public boolean isReturnHits()
	{
		return returnHits;
	}
	
	/**
	 * Returns true if aggregation results should be returned.
	 * @return True if aggregation results should be returned.
	 */
	public boolean isReturnAggregations()
	{
		return returnAggregations;
	}
	
	/**
	 * Returns true if the result set should be distinct client side.
	 * @return True if the result set should be distinct client side.
	 */
	public boolean isDistinct()
	{
		return distinct;
	}

	/**
	 * Returns the DOCUMENT column if it is present, or an empty string if it is not.
	 * @return The DOCUMENT column if it is present, or an empty string if it is not.
	 */
	public String getDocumentColumn()
	{
		return documentColumn;
	}

	/**
	 * Returns the score filter if it is present, or an empty string if it is not.
	 * @return The score filter if it is present, or an empty string if it is not.
	 */
	public String getScoreFilter()
	{
		return scoreFilter;
	}
	
	/**
	 * Returns the counting function, if present.
	 * @return The count function if present, or <b>null</b> otherwise.
	 */
	public FunctionCall getCountFunction()
	{
		return countFunction;
	}
	
	/**
	 * Returns the missing values.
	 * @return The missing values.
	 */
	public Hashtable<String, String> getMissingValues()
	{
		return missingValues;
	}
	
	/**
	 * Builds a query for a SELECT statement.
	 * @param stmt A <a href="SqlStatement.html">SqlStatement</a> object.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> for the statement.
	 * @throws SchemaException Thrown if the SQL query has errors.
	 */
	public void buildSelect(SqlStatement stmt, FieldMetadata fieldMetadata) throws SchemaException
	{
		int i;
		boolean distinct = false;
		boolean groupBy = false;
		AggregationNode root;

		// ORDER BY state is reset per statement; buildGroupBy refills it through buildOrderBy(...,
		// true), and it stays null when there is no GROUP BY.
		orderByNames = null;
		orderByItems = null;

		// Set the query limit
		if (stmt instanceof SelectStatement)
		{
			// A negative limit means no LIMIT was given, so the limit becomes Integer.MAX_VALUE
			// and getQuerySize falls back to maxResultSize; a limit of 0 stays 0 and is handled
			// just below.
			queryLimit = ((SelectStatement)stmt).getLimit() >= 0 ? ((SelectStatement)stmt).getLimit() : Integer.MAX_VALUE;
			// Only a positive offset counts; zero or negative both become 0, so later checks can
			// test queryOffset > 0 for "an offset was given".
			queryOffset = ((SelectStatement)stmt).getOffset() > 0 ? ((SelectStatement)stmt).getOffset() : 0;
			
			limitExpression = ((SelectStatement)stmt).getLimitExpression();
			offsetExpression = ((SelectStatement)stmt).getOffsetExpression();
			// LIMIT 0 cannot be expressed as a server-side size, so both the LIMIT and OFFSET
			// expressions are handed to the callback, when there is one, for client-side evaluation.
			if (queryLimit == 0 && callback != null) {
				callback.unsupported(((SelectStatement)stmt).getOffsetExpression());
				callback.unsupported(((SelectStatement)stmt).getLimitExpression());
			}
			// With an offset, the window offset+limit is compared against 10000; for example
			// OFFSET 9500 LIMIT 600 gives 10100, so LIMIT and OFFSET are evaluated client side
			// instead.
			if ( queryOffset >0 && callback !=null)
			{
                // The sum is taken as a long; with no LIMIT, queryLimit is Integer.MAX_VALUE, so
                // any positive offset goes past the window.
                if ((long)queryOffset+queryLimit >10000){
                   callback.unsupported(((SelectStatement)stmt).getOffsetExpression());
				   callback.unsupported(((SelectStatement)stmt).getLimitExpression());			
				}
			}

			distinct = ((SelectStatement)stmt).isDistinct();

			if (((SelectStatement)stmt).getGroupBy() != null && ((SelectStatement)stmt).getGroupBy().size() > 0)
				groupBy = true;
		}

		// Build the JSON query DSL
		aggregations = new Vector<AggregationNode>();
		scriptFields = new Vector<AggregationNode>();

		root = null;

		// A GROUP BY is answered from aggregation buckets, so neither hits nor raw aggregation
		// results are returned directly.
		if (groupBy)
		{
			// DISTINCT combined with GROUP BY only builds the aggregation tree when a callback can
			// take over the unsupported parts; without one the combination is rejected later in
			// the column loop.
			if (!distinct || callback != null)
				root = buildGroupBy(stmt, fieldMetadata);

			returnHits = false;
			returnAggregations = false;
		}
		// DISTINCT discards any GROUP BY root built above; the column loop builds a fresh
		// aggregation per selected column instead.
		if (distinct)
		{
			returnHits = false;
			returnAggregations = false;
			root = null;
		}

		// The sort clause is only emitted for non-aggregated queries; with a GROUP BY root,
		// ordering is attached to the buckets instead.
		if (root == null)
			sortSpec = buildOrderBy(stmt, fieldMetadata, false);

		sourceFilter = "";

		Vector<FunctionCall> functions = new Vector<FunctionCall>();

		// Parse the column list
		if (stmt.getColumns() != null)
		{
			StringBuilder output = new StringBuilder();
			boolean hasAsterisk = false;
			boolean hasSourceOnly = false;
			boolean hasField = false;
			ExpressionList columns = stmt.getColumns();
			int start, end;

			// Each selected column is classified as an asterisk, a function, a mapped field or a
			// parameter; anything else is rejected as an invalid column.
			for (i=0; i<columns.size(); i++)
			{
				String colName = null;

				// Get the column name
				if (columns.get(i) instanceof ColumnReference)
				{
					colName = ((ColumnExpression)columns.get(i)).getName();
					
					// A name that is not a known field may be a path into an object or array, such
					// as "a[0].b" or "a.b"; only the part before the first '[' or '.' is kept, and
					// hasFieldPath records that a path was seen.
					if (!fieldMetadata.hasField(colName))
					{
						start = colName.indexOf('[');
						end = colName.indexOf('.');
						
						// The bracket wins only when it comes before any dot; for "a.b[0]" the dot
						// at 1 precedes the bracket at 3, so the column becomes "a".
						if (start > 0 && (end < 0 || start < end))
						{
							colName = colName.substring(0, start);
							hasFieldPath = true;
						}
						else if (end > 0)
						{
							colName = colName.substring(0, end);
							hasFieldPath = true;
						}
					}
				}

				// Parse the column
				if (columns.get(i) instanceof StarExpression)
				{
					// Run the query client side
					if (distinct)
						throw new SchemaException("ElasticsearchAttributeBuilder", "SELECT DISTINCT cannot be used with an asterisk query.");
					if (groupBy)
						throw new SchemaException("ElasticsearchAttributeBuilder", "GROUP BY cannot be used with an asterisk query as non-aggregated columns will be selected.");

					hasAsterisk = true;
					// Setting this.distinct marks the result for client-side processing; the local
					// distinct variable is the SQL DISTINCT flag and is a separate value.
					this.distinct = true;
				}
				else if (columns.get(i) instanceof FunctionCall)
				{
					FunctionCall func = (FunctionCall)columns.get(i);
					String function = func.getName().toLowerCase();

					if (function.equals("count"))
					{
						// - COUNT(*)
						if (func.getArguments().size() == 1 && (func.getArguments().get(0) instanceof StarExpression || func.getArguments().get(0) instanceof ConstantExpression) && !distinct && !groupBy)
						{
							// The response holds one count; a second count form is counted client side
							if (countFunction != null && callback != null)
								callback.unsupported(func);
							countFunction = func;
						}
					}
					else if (function.equals("sum"))
					{
						// Check for SUM(1), which is equivalent to COUNT(*)
						if (func.getArguments().size() == 1)
						{
							try
							{
								// SUM(1) adds one per document and is rewritten to COUNT(*); a
								// non-numeric constant makes getLong throw, and the empty catch
								// leaves the function unchanged.
								if (func.getArguments().get(0) instanceof ConstantExpression && func.getArguments().get(0).getValue().getLong(0) == 1)
								{
									ExpressionList args = new ExpressionList();
									
									args.add(new StarExpression());
									
									func = new FunctionCall("COUNT", func.getAlias(), args);
									
									if (!distinct && !groupBy)
									{
										if (countFunction != null && callback != null)
											callback.unsupported(func);
										countFunction = func;
									}
								}
							}
							catch (Exception ex) {}
						}
					}
					else if (function.equals("document"))
					{
						// DOCUMENT(*) selects the whole source under its alias; the break ends the
						// column loop, so columns listed after it are not processed.
						if (func.getArguments().size() != 1 || !(func.getArguments().get(0) instanceof StarExpression))
							throw new SchemaException("ElasticsearchAttributeBuilder", "The DOCUMENT function is only valid with a single '*' parameter.");
						
						documentColumn = func.getAlias();
						break;
					}

					// The count function itself is not collected for aggregation, because the
					// count comes from the total hit count; every other function is.
					if (func != countFunction)
					{
						functions.add(func);

						// With a GROUP BY root and pending ORDER BY names, a selected function
						// matching the first ORDER BY entry becomes the bucket ordering.
						if (orderByNames != null && orderByNames.size() > 0 && root != null)
						{
							String name;
							
							// The ORDER BY key for a function is built as name_column in lower
							// case, for example SUM(price) gives "sum_price", matching the key
							// built in buildOrderBy.
							if (func.getArguments().size() > 0)
								name = (func.getName() + "_" + ((ColumnExpression)func.getArguments().get(0)).getName()).toLowerCase();
							else
								name = func.getAlias().toLowerCase();

							if (orderByNames.get(0).contains(name))
							{
								// A terms node can hold a single order option; a second ordering
								// request is passed to the callback.
								if (root.extraKeys.contains("order") && callback != null)
									callback.unsupported(orderByItems.get(0));
								else
								{
									root.addOption("order", "{\"" + func.getAlias().toLowerCase() + "\":\"" + (orderByItems.get(0).getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"}");

									Object token = orderByItems.get(0);

									// The matched ORDER BY entry is consumed so it is not applied
									// again in the leftover ORDER BY pass below.
									orderByNames.remove(0);
									orderByItems.remove(0);

									// The callback, if any, still receives the item, tagged as an
									// ORDER BY clause, after the bucket order has been set.
									if (callback != null)
										callback.unsupported(token, ClauseType.OrderBy);
								}
							}
							else if (callback != null)
								callback.unsupported(orderByItems.get(0));
						}
					}

					// DISTINCT with GROUP BY and a selected function cannot be built server side:
					// without a callback the query is rejected, with one the function is
					// delegated.
					if (distinct && groupBy)
					{
						if (callback == null)
							throw new SchemaException("ElasticsearchAttributeBuilder", "Unable to combine a DISTINCT query with a GROUP BY.");
						callback.unsupported(func);
					}
					this.distinct = true;
				}
				else if (fieldMetadata.hasField(colName))
				{
					hasField = true;

					if (hasAsterisk)
					{
						// Run the query client side
						break;
					}

					if (callback != null && distinct)
					{
						if (distinct)
						{
							// With DISTINCT and GROUP BY, a column outside of the GROUP BY makes the GROUP BY unsupported
							if (groupBy && groupByColumns != null && !StringUtils.isEmpty(fieldMetadata.getProperty(colName, "other:sourcefield")))
							{
								// Group-by keys are stored with the keyword suffix, so the same
								// suffix is added here before the lookup.
								String name = getKeywordSubfieldByName(fieldMetadata, colName, "keyword");

								if (!StringUtils.isEmpty(name))
									colName += "." + name;

								if (!groupByColumns.containsKey(colName.toLowerCase()))
									callback.unsupported(((SelectStatement)stmt).getGroupBy());
							}

							root = buildAggregation((ColumnExpression)columns.get(i), fieldMetadata, root);
						}
					}
					else
					{
						// Without a callback or without DISTINCT, the column is validated and
						// translated directly, throwing on anything it cannot express.
						int index = fieldMetadata.getIndex(colName);
						String sourceField = fieldMetadata.getProperty(index, "other:sourcefield");
						String type = getKeywordSubfield(fieldMetadata, index, "keyword");

						// Text fields are compared through their keyword subfield, for example
						// "name" becomes "name.keyword", so GROUP BY keys match.
						if (!StringUtils.isEmpty(type))
							colName += "." + type;

						if (!StringUtils.isEmpty(sourceField))
						{
							if (distinct)
							{
								// Each DISTINCT column adds one more level to the terms
								// aggregation chain, so the returned node becomes the parent of
								// the next column.
								root = buildAggregation((ColumnExpression)columns.get(i), fieldMetadata, root);

								// 1 is a terms aggregation
								if (queryOffset <= 0 && root.kind == 1)
									root.addOption("size", queryLimit);
							}
							else if (groupBy)
							{
								// If the column is a GROUP BY column, everything is fine.  Otherwise, it is invalid.
								if (!groupByColumns.containsKey(colName.toLowerCase()))
									throw new SchemaException("ElasticsearchAttributeBuilder", "'" + ((ColumnExpression)columns.get(i)).getName() + "' is not specified in the GROUP BY clause and thus cannot be selected.");
							}
							else
							{
								// Plain columns are collected as a quoted, comma-separated list
								// for the "_source" filter, for example "a", "b".
								if (output.length() > 0)
									output.append(", ");

								output.append("\"").append(sourceField).append("\"");
							}

							// Selecting _score needs client-side handling, so the result is marked
							// for it.
							if (sourceField.equals("_score"))
								this.distinct = true;
						}
						else
						{
							// Fields with no source mapping that are source-only still require
							// fetching the whole document.
							if (fieldMetadata.getColumn(index).isSourceOnly())
								hasSourceOnly = true;
						}
					}
				}
				else if (!(columns.get(i) instanceof ParameterExpression))
					throw new SchemaException("ElasticsearchAttributeBuilder", "'" + ((ColumnExpression)columns.get(i)).getName() + "' is not a valid column.");
			}

			// DISTINCT buckets come in key order; an ORDER BY of a selected column orders its source
			if (distinct && root != null && root.kind == 4)
				for (OrderByItem item : ((SelectStatement)stmt).getOrderBy())
					for (AggregationNode source : root.getChildren().get(0).getChildren())
						if (StringUtils.equal(source.name, item.getName()))
							source.addOption("order", "\"" + (item.getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"");

			// Process the functions
			for (i=0; i<functions.size(); i++)
			{
				// Function aliases that also appear as GROUP BY keys rename the existing bucket
				// node instead of creating a new aggregation.
				String name = functions.get(i).getName().toLowerCase();

				if (groupByColumns != null && groupByColumns.containsKey(name))
				{
					// Set the alias
					AggregationNode node = groupByColumns.get(name);
					
					// From 6.5 on the node sits in composite sources, so the path is extended by
					// the alias; older versions rebuild the node unattached to copy its name and
					// paths.
					if (esVersion >= 6.5)
					{
						node.name = functions.get(i).getAlias();
						node.setPath(node.getFullPath() + "[" + functions.get(i).getAlias() + "]");
					}
					else
					{
						AggregationNode agg = buildAggregation(functions.get(i), fieldMetadata, node.getParent(), false);
						
						node.name = agg.name;
						node.setPath(agg.getPath());
						node.setBasePath(agg.getBasePath());
					}
				}
				else if (name.equals("count") || name.equals("count_distinct") || name.equals("avg") || name.equals("min") || name.equals("max") || name.equals("sum"))
					buildAggregation(functions.get(i), fieldMetadata, root);
				else
				{
					// A function of each row, such as SPACE(2), still needs a row per document
					hasSourceOnly |= !groupBy && !distinct;
					addProjection(functions.get(i), fieldMetadata);
				}
			}

			// Process ORDER BY for aggregation functions and the data source leftovers
			if (orderByNames != null)
			{
				AggregationNode parent = root;
				
				// Leftover ORDER BY entries are those not consumed by bucket ordering; a single
				// aggregate function entry can still order the root buckets, everything else goes
				// to the callback.
				for (i=0; i<orderByNames.size(); i++)
				{
					if (root != null && orderByNames.size() == 1 && orderByItems.get(i).getExpression() instanceof FunctionCall)
					{
						FunctionCall func = (FunctionCall)orderByItems.get(i).getExpression();
						
						// The alias is lower-cased to match the metric node name set by
						// buildAggregation.
						parent.addOption("order", "{\"" + func.getAlias().toLowerCase() + "\":\"" + (orderByItems.get(i).getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"}");
						buildAggregation(func, fieldMetadata, parent);
					}
					else if (callback != null)
						callback.unsupported(orderByItems.get(i));
				}
			}

			// An asterisk without GROUP BY fetches the whole source.
			if (hasAsterisk && !groupBy)
				sourceFilter = "*";
			else if (hasSourceOnly && (output.length() == 0 || output.toString().equals("\"_id\"") || output.toString().equals("\"_id\", \"_id\"")))
				sourceFilter = "*";
			else if (output.length() > 0)
			{
				// Remove the spaces between the columns
				if (splitColumns)
				{
					// With splitColumns set, the list is rewritten without spaces, for example
					// "a", "b" becomes "a","b".
					String[] parts = StringUtils.trimAll(StringUtils.splitOn(output.toString(), ","));
					
					output.setLength(0);
					
					for (i=0; i<parts.length; i++)
					{
						if (i > 0)
							output.append(",");
						
						output.append(parts[i]);
					}
				}
				
				// The filter is a JSON array of the quoted names, for example [ "a", "b" ].
				sourceFilter = "[ " + output.toString() + " ]";
			}
			else if (!StringUtils.isEmpty(documentColumn))
				sourceFilter = "*";

			// A counting function combined with fields is evaluated client side
			if (callback != null && hasField && countFunction != null)
				callback.unsupported(countFunction);
		}
	}

	/**
	 * Builds a JSON GROUP BY filter for an <a href="OrderedSelectStatement.html">OrderedSelectStatement</a>.
	 * @param stmt A SelectStatement object.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object for the data source.
	 * @return The AggregationNode root or <b>null</b> if the query contains no GROUP BY clause.
	 * @throws SchemaException Thrown if the SQL has an error.
	 */
	public AggregationNode buildGroupBy(SqlStatement stmt, FieldMetadata fieldMetadata) throws SchemaException
	{
		int i;
		AggregationNode root = null;

		// The GROUP BY key table is rebuilt on every call and maps lower-case column names (with
		// keyword suffix) to their aggregation nodes.
		groupByColumns = new Hashtable<String, AggregationNode>();

		if (stmt instanceof OrderedSelectStatement)
		{
			SelectStatement select = (SelectStatement)stmt;

			if (select.getGroupBy() != null && select.getGroupBy().size() > 0)
			{
				String type, sortName;
				String colName, alias, sourceField;
				ExpressionList groupBy = select.getGroupBy();
				boolean match;
				int idx;
				
				// Collect the ORDER BY columns
				if (groupBy.size() > 0)
					buildOrderBy(stmt, fieldMetadata, true);

				for (i=0; i<groupBy.size(); i++)
				{
					// Get the current column name
					if (!(groupBy.get(i) instanceof ColumnExpression))
						continue;

					// Check for a foreign key in the GROUP BY
					if ((esVersion >= 6.0 || callback != null) && fieldMetadata.hasField(((ColumnExpression)groupBy.get(i)).getName()) && !StringUtils.isEmpty(fieldMetadata.getProperty(((ColumnExpression)groupBy.get(i)).getName(), "other:joinrelation")))
					{
						if (callback == null)
							throw new SchemaException("ElasticsearchAttributeBuilder", "The Foreign Key [" + ((ColumnExpression)groupBy.get(i)).getName() + "] cannot be used in the GROUP BY.");
						else
							callback.unsupported(groupBy.get(i));
					}

					// _id columns are evaluated client side unless allowed
					if (callback != null && !allowIdColumn && groupBy.get(i) instanceof ColumnReference && StringUtils.equalsMaybeIgnoreCase(((ColumnExpression)groupBy.get(i)).getName(), "_id", true))
						callback.unsupported(groupBy.get(i));

					// Check if the current column exists in the SELECT clause
					match = false;
					// A match means the GROUP BY entry is also selected; aggregate functions that
					// are selected are then built from the column list instead.
					for (ColumnExpression col: stmt.getColumns())
					{
						if (col.getKey().equals(((ColumnExpression)groupBy.get(i)).getKey()))
							match = true;
					}

					// Skip aggregate functions which are also selected
					if (match && groupBy.get(i) instanceof FunctionCall && !functionRegistry.isFunction(((FunctionCall)groupBy.get(i)).getName()))
						continue;

					root = buildAggregation((ColumnExpression)groupBy.get(i), fieldMetadata, root);

					// Get the field name for sort ordering
					sourceField = "";

					alias = ((ColumnExpression)groupBy.get(i)).getName();
					if (fieldMetadata.hasField(alias))
						sourceField = fieldMetadata.getProperty(alias, "other:sourcefield");

					// Append the type subfield if this isn't a function
					if (!(groupBy.get(i) instanceof FunctionCall))
					{
						type = getKeywordSubfieldByName(fieldMetadata, ((ColumnExpression)groupBy.get(i)).getName(), "keyword");

						if (!StringUtils.isEmpty(type))
							alias += "." + type;

						// The sort name always gets a dot appended, even with no keyword subfield,
						// for example "price." ; it is only used to match ORDER BY names.
						sourceField += "." + type;
					}

					// Store the column under all variations of names for later reference
					colName = alias.toLowerCase();
					sortName = sourceField.toLowerCase();

					if (root != null)
					{
						// Composite (4) and nested (2) aggregations are not sized
						if (root.kind != 4 && root.kind != 2)
						{
							if (queryOffset <= 0)
								root.addOption("size", queryLimit);
							// The first registration of a name wins; later GROUP BY entries with
							// the same name do not replace it.
							if (!groupByColumns.containsKey(colName))
								groupByColumns.put(colName, root);
						}
						else if (!groupByColumns.containsKey(colName))
						{
							// Use the last node of the first non-empty sources node (5)
							for (AggregationNode child: root.getChildren())
							{
								if (child.kind == 5 && child.getChildren().size() > 0)
								{
									groupByColumns.put(colName, child.getChildren().get(child.getChildren().size() - 1));
									break;
								}
							}
						}

						// Check if this GROUP BY clause is in the ORDER BY clause
						idx = orderByNames.indexOf(sortName);

						if (idx < 0)
							idx = orderByNames.indexOf(colName);

						if (idx >= 0)
						{
							// Set the ORDER BY value
							if (root.kind == 4)
							{
								for (AggregationNode child: root.getChildren())
								{
									if (child.kind == 5)
									{
										for (AggregationNode source: child.getChildren())
										{
											if (StringUtils.equal(source.name, ((ColumnExpression)groupBy.get(i)).getName()))
											{
												source.addOption("order", "\"" + (orderByItems.get(idx).getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"");
												break;
											}
										}
									}
								}
							}
							else
							{
								// Bucket key ordering uses "_key" from 6.0 and "_term" before it.
								if (esVersion >= 6.0)
									root.addOption("order", "{\"_key\":\"" + (orderByItems.get(idx).getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"}");
								else
									root.addOption("order", "{\"_term\":\"" + (orderByItems.get(idx).getDirection() == SortDirection.Asc ? "asc" : "desc") + "\"}");

							}

							// Remove the column from additional possible ORDER BY references
							orderByNames.remove(idx);
							orderByItems.remove(idx);
						}
					}
				}
			}
		}

		return root;
	}

	/**
	 * Builds an aggregation for a projection.
	 * @param column The aggregate function.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object for the data source.
	 * @param parent The parent aggregation node, or <b>null</b>.
	 * @return The AggregationNode for the aggregation.
	 * @throws SchemaException Thrown if the SQL has an error.
	 */
	private AggregationNode buildAggregation(ColumnExpression column, FieldMetadata fieldMetadata, AggregationNode parent) throws SchemaException
	{
		return buildAggregation(column, fieldMetadata, parent, true);
	}
	
	/**
	 * Builds an aggregation for a projection.
	 * @param column The aggregate function.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object for the data source.
	 * @param parent The parent aggregation node, or <b>null</b>.
	 * @param attach True if the aggregation node should be added the aggregation tree.
	 * @return The AggregationNode for the aggregation.
	 * @throws SchemaException Thrown if the SQL has an error.
	 */
	private AggregationNode buildAggregation(ColumnExpression column, FieldMetadata fieldMetadata, AggregationNode parent, boolean attach) throws SchemaException
	{
		// From 6.5 grouped terms are built as composite aggregation sources rather than nested
		// terms chains.
		boolean composite = (esVersion >= 6.5);

		// Parse the column for a function
		if (column instanceof FunctionCall)
		{
			// Get the field name, data type, function, and alias
			FunctionCall func = (FunctionCall)column;
			String function = column.getName().toLowerCase();

			// Check if the function is a user defined function
			if (functionRegistry.isFunction(function))
			{
				// The registry is told the argument count before the script is built for this
				// function.
				functionRegistry.setArgCount(function, func.getArguments().size());
				
				ArrayList<String> constants = new ArrayList<String>();
				ExpressionList arguments = func.getArguments();
				ColumnExpression argColumn = null;
				int index = -1;

				// Identify the user defined function's column
				for (int i=0; i<arguments.size(); i++)
				{
					// A user-defined function may reference only one column; its other arguments
					// are collected as string constants for the script.
					if (arguments.get(i) instanceof ColumnExpression)
					{
						if (index >= 0)
						{
							// Two column references are evaluated client side
							if (callback != null)
							{
								callback.unsupported(func);
								return null;
							}
						}
						else
							index = i;

						if (callback != null)
						{
							argColumn = (ColumnExpression)arguments.get(i);
							String columnName = argColumn.getName().toLowerCase();
							// Functions over _score, or over _id when _id columns are not allowed,
							// cannot be scripted server side.
							if (columnName.equals("_score") || (argColumn instanceof ColumnReference && StringUtils.equalsMaybeIgnoreCase(columnName, "_id", true) && !allowIdColumn))
							{
								callback.unsupported(func);
								return null;
							}
						}
					}
					else
						constants.add(((Expression)arguments.get(i)).getValue().getString(""));
				}

				// A function with no column argument is evaluated client side when possible.
				if (callback != null && index < 0)
				{
					// Run the query client side
					callback.unsupported(func);
					return null;
				}

				// Without a callback, index can still be -1 here and get(-1) would throw.
				argColumn = (ColumnExpression)arguments.get(index);
				
				if (argColumn instanceof ColumnReference)
				{
					int i = fieldMetadata.getIndex(((ColumnReference)argColumn).getName());
					String sourceField = fieldMetadata.getProperty(i, "other:sourcefield");
					String alias;

					if (!StringUtils.isEmpty(func.getAlias()))
						alias = func.getAlias().toLowerCase();
					else
						alias = function;
					
					AggregationNode node = null;

					if (!StringUtils.isEmpty(sourceField))
					{
						String keyword = getKeywordSubfield(fieldMetadata, i, "keyword");

						// Use the keyword subfield if it exists
						if (!StringUtils.isEmpty(keyword))
							sourceField += "." + keyword;

						// Build the terms aggregation (1)
						node = new AggregationNode(1, alias, "terms", "script", functionRegistry.buildScript(function, sourceField, constants));
						
						// Composite sources keep documents with no value via missing_bucket; plain
						// terms use a typed placeholder value instead.
						if (composite)
						{
							node.addOption("missing_bucket", "true");
						}
						else
						{
							// Plain terms aggregations are unbounded so every bucket is returned.
							node.addOption("size", Integer.MAX_VALUE);
	
							int sqlType = functionRegistry.getType(function);
	
							if (sqlType == Types.VARCHAR)
							{
								// If there's a missing value for strings use "NULL"
								node.addOption("missing", "NULL", true);
								// The placeholder is recorded per alias so the reader can turn it
								// back into SQL NULL; dates are recorded as the marker DATE-EPOCH
								// rather than the actual value.
								missingValues.put(alias, "NULL");
							}
							else if (sqlType == Types.INTEGER || sqlType == Types.DOUBLE || sqlType == Types.BIGINT)
							{
								// If there's a missing value for numeric types use a large negative number
								node.addOption("missing", -9999999);
								missingValues.put(alias, "-9999999");
							}
							else if (sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP)
							{
								// If there's a missing value for dates use the epoch date time
								if (!StringUtils.isEmpty(fieldMetadata.getProperty(i, "other:serverformat")))
									node.addOption("missing", formatDateValue("1970-01-01T00:00:00Z", fieldMetadata.getProperty(i, "other:serverformat")), true);
								else
									node.addOption("missing", "0");

								missingValues.put(alias, "DATE-EPOCH");
							}
							else if (callback != null)
								callback.unsupported(column);
						}
						
						String key = "key";

						// Create the composite aggregation (4)
						if (composite && parent == null)
						{
							parent = new AggregationNode(4, compositeBucketName, "");
							
							parent.setBasePath("/json/aggregations/" + compositeBucketName + "/buckets/");
							
							if (attach)
								aggregations.add(parent);
						}

						
						// Add the node to the aggregation list
						if (parent == null)
						{
							node.setPath("/json/aggregations/[" + alias + "]/buckets/" + key);
							node.setBasePath("/json/aggregations/[" + alias + "]/buckets/");
							
							parent = node;
							
							if (attach)
								aggregations.add(parent);
						}
						else
						{
							if (parent.kind == 4)
							{
								// Find the sources node (5) if it exists
								AggregationNode sources = null;

								for (AggregationNode child: parent.getChildren()) {
									if (child.kind == 5) {
										sources = child;
										break;
									}
								}
								
								if (sources == null) {
									sources = new AggregationNode(5, "composite", "sources");
									
									// Size cannot be set to infinity for composite
									sources.addOption("size", (queryLimit > 0 && queryLimit < maxResultSize ? queryLimit : maxResultSize));
									parent.addChild(sources);
								}

								// Add the node to the source
								node.setPath("key/" + "[" + alias + "]");
								node.setBasePath("key/");
								
								sources.addChild(node);
							}
							else
							{
								// Add the node to the parent								
								node.setPath("[" + alias + "]/buckets/" + key);
								node.setBasePath("[" + alias + "]/buckets/");									
								
								if (attach)
									parent.addChild(node);
								
								parent = node;
							}
						}
					}

					// The returned node becomes the parent of the next GROUP BY level.
					return parent;
				}
				else
				{
					if (callback != null)
						callback.unsupported(func);
					else
						throw new SchemaException("ElasticsearchAttributeBuilder", "'" + func.getName() + "' syntax is invalid.  A column must be specified as a parameter.");
				}
			}
			else
			{
				// Check for a valid function type
				String aggType = function;
				AggregationNode node;

				// SQL names map to aggregation types: COUNT to value_count, COUNT_DISTINCT to
				// cardinality; avg, sum, min and max keep their names.
				if (aggType.equals("count"))
					aggType = "value_count";
				else if (aggType.equals("count_distinct"))
					aggType = "cardinality";
				else if (!(aggType.equals("avg") || aggType.equals("sum") || aggType.equals("min") || aggType.equals("max")))
				{
					if (callback != null)
					{
						callback.unsupported(func);

						// A nested function inside an unsupported aggregate is built unattached so
						// its own checks and callbacks still run.
						if (func.getArguments().size() > 0 && func.getArguments().get(0) instanceof FunctionCall)
							buildAggregation((FunctionCall)func.getArguments().get(0), fieldMetadata, null, false);

						return null;
					}
					else
						throw new SchemaException("ElasticsearchAttributeBuilder", "The '" + column.getName() + "' function is not applicable to the projection.");
				}

				// The function is valid, now validate its argument list
				if (func.getArguments().size() != 1)
					throw new SchemaException("ElasticsearchAttributeBuilder", "Only one parameter can be used in the '" + func.getName() + "' function.");

				// A constant argument such as COUNT(1) counts documents; under a parent bucket it
				// reads doc_count, and without a parent nothing is added.
				if (!(func.getArguments().get(0) instanceof ColumnExpression))
				{
					if (func.getArguments().get(0) instanceof ConstantExpression)
					{
						// Special case for count(1), as that is equivalent to count(*)
						String field;
						int sqlType = Types.VARCHAR;

						field = "value";
						node = new AggregationNode(0);

						if (!StringUtils.isEmpty(func.getAlias()))
							node.name = func.getAlias().toLowerCase();

						if (parent != null && aggType.equals("value_count"))
						{
							node.setPath("doc_count");
							
							if (attach)
								parent.addChild(node);
						}

						return parent;
					}
					else if (callback != null)
					{
						callback.unsupported(func);
						return null;
					}
				}
				else if (callback != null)
				{
					ColumnExpression argColumn = (ColumnExpression)func.getArguments().get(0);
					String columnName = argColumn.getName().toLowerCase();
					if (columnName.equals("_score") || (argColumn instanceof ColumnReference && StringUtils.equalsMaybeIgnoreCase(columnName, "_id", true) && !allowIdColumn))
					{
						callback.unsupported(func);
						return null;
					}
				}

				ColumnExpression argColumn = (ColumnExpression)func.getArguments().get(0);

				// COUNT(DISTINCT(col)) is treated as cardinality on col.
				if (aggType.equals("value_count") && argColumn instanceof FunctionCall)
				{
					FunctionCall nestedFunc = (FunctionCall)argColumn;
					
					// Check for the cardinality alias
					if (nestedFunc.getName().toLowerCase().equals("distinct") && nestedFunc.getArguments().size() == 1 && nestedFunc.getArguments().get(0) instanceof ColumnReference)
					{
						aggType = "cardinality";
						argColumn = (ColumnExpression)nestedFunc.getArguments().get(0);
						String columnName = argColumn.getName();

						if (callback != null && StringUtils.equalsMaybeIgnoreCase(columnName, "_id", true) && !allowIdColumn)
						{
							callback.unsupported(func);
							return null;
						}
					}
					else if (aggregations.size() > 0)
					{
						for (AggregationNode agg : aggregations)
						{
							// check for the function column in the aggregation nodes
							if (agg.name.equals(nestedFunc.getAlias().toLowerCase()))
							{
								// Found a match update the parent
								parent = agg;
							}
							else if (functionRegistry.isFunction(nestedFunc.getName()) && nestedFunc.getArguments().size() == 1 && nestedFunc.getArguments().get(0) instanceof ColumnReference)
							{
								String name = functionRegistry.buildScript(nestedFunc.getName(), ((ColumnReference)nestedFunc.getArguments().get(0)).getName());

								if (agg.value.equals(name))
									parent = agg;
							}		
						}
					}
				}

				ColumnExpression aggregatedColumn = null;

				if (argColumn instanceof ColumnReference)
				{
					aggregatedColumn = argColumn;
					// An unknown column is delegated when possible; without a callback only
					// COUNT(*) under a parent is accepted.
					if (!fieldMetadata.hasField(aggregatedColumn.getName()))
					{
						// Only properly formatted data sources will have this field.  In this case, run the query client side.
						if (callback != null)
							return parent;
						else if (!(parent != null && aggType.equals("value_count") && aggregatedColumn instanceof StarExpression))
							throw new SchemaException("ElasticsearchAttributeBuilder", "'" + aggregatedColumn.getName() + "' is not a valid column.");
					}
					else if (fieldMetadata.getSqlType(aggregatedColumn.getName()) == Types.VARCHAR && !(aggType.equals("value_count") || aggType.equals("cardinality")))
					{
						if (callback == null)
							throw new SchemaException("ElasticsearchAttributeBuilder", "The '" + aggregatedColumn.getName() + "' column is not applicable to the " + func.getName() + " function.");
						callback.unsupported(func);
						return null;
					}
					else if (StringUtils.toBoolean(fieldMetadata.getProperty(aggregatedColumn.getName(), "other:isdocmetadata"), false) && !(aggType.equals("value_count") && aggregatedColumn.getName().equals("_id")))
					{
						if (callback != null)
						{
							callback.unsupported(func);
							return null;
						}
						else
							throw new SchemaException("ElasticsearchAttributeBuilder", "The '" + aggregatedColumn.getName() + "' column is not applicable to the " + func.getName() + " function.");
					}
					else if (StringUtils.equalsMaybeIgnoreCase(aggregatedColumn.getName(), "_id", true) && !allowIdColumn)
					{
						if (callback == null)
							throw new SchemaException("ElasticsearchAttributeBuilder", "The '" + aggregatedColumn.getName() + "' column is not applicable to the " + func.getName() + " function.");
						callback.unsupported(func);
						return null;
					}
				}
				else if (argColumn instanceof FunctionCall)
				{	
					aggregatedColumn = argColumn;
				}
				else if (parent != null && aggType.equals("value_count") && argColumn instanceof StarExpression)
				{
					// COUNT(*) under a bucket reads the bucket's doc_count below
					aggregatedColumn = argColumn;
				}
				else if (callback != null)
					callback.unsupported(func);
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "'" + func.getName() + "' syntax is invalid.  A column must be specified as a parameter.");

				String field = "value";
				int sqlType = Types.VARCHAR;
				
				node = new AggregationNode(0);

				if (!StringUtils.isEmpty(func.getAlias()))
					node.name = func.getAlias().toLowerCase();
				else
					node.name = aggregatedColumn.getName().toLowerCase();

				// COUNT of * or of a nested function under a bucket equals the bucket's doc_count,
				// so no metric aggregation is added.
				if (parent != null && aggType.equals("value_count") && (argColumn instanceof StarExpression || argColumn instanceof FunctionCall))
				{
					// Special case for value_count on an aggregate, as that is equivalent to doc_count
					node.setPath("doc_count");
					
					if (attach)
						parent.addChild(node);
				}
				else
				{
					node.function = aggType;

					if (argColumn instanceof FunctionCall)
					{
						// A function argument is built unattached only to obtain its script field
						// kind and value.
						AggregationNode tempNode = buildAggregation((FunctionCall)argColumn, fieldMetadata, null, false);

						if (tempNode == null)
						{
							callback.unsupported(func);
							return null;
						}

						node.key = tempNode.key;
						node.value = tempNode.value;
					}
					else
					{
						int idx = fieldMetadata.getIndex(aggregatedColumn.getName());
						// This property key is spelled "other:sourceField" while other lookups use
						// "other:sourcefield".
						String sourceField = fieldMetadata.getProperty(idx, "other:sourceField");
						String keyword = getKeywordSubfield(fieldMetadata, idx, "keyword");
						sqlType = fieldMetadata.getSqlTypeAt(idx);

						// Check for a text field
						if (!StringUtils.isEmpty(keyword))
							sourceField += "." + keyword;
						else if (StringUtils.toStr(fieldMetadata.getProperty(idx, "other:estype"), "").toLowerCase().equals("text") && !StringUtils.parseBoolean(fieldMetadata.getProperty(idx, "other:fielddata"), false) && callback != null)
							callback.unsupported(func);

						// Substitute the _id field
						if (sourceField.equals("_id") && esVersion < 6.0)
							sourceField = "_uid";
						else if (StringUtils.equalsMaybeIgnoreCase(sourceField, "_id", true) && !allowIdColumn)
						{
							if (callback == null)
								throw new SchemaException("ElasticsearchAttributeBuilder", "Unable to evaluate '" + func.getName() + "' server-side");
							else
								callback.unsupported(func);
						}

						node.key = "field";
						node.value = "\"" + sourceField + "\"";
					}
					
					// Check for datetime columns.  If one is present and avg, sum, min, or max is being executed, record the result as a string for later conversion.
					if ((sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && (aggType.equals("avg") || aggType.equals("sum") || aggType.equals("min") || aggType.equals("max")))
						field = "value_as_string";
					
					if (parent == null)
					{
						node.setPath("/json/aggregations/[" + node.name + "]/" + field);

						if (attach)
							aggregations.add(node);
					}
					else if (parent.kind == 4)
					{
						AggregationNode iter = null;
						
						// Find the aggregations node (6) if it exists
						for (AggregationNode child: parent.getChildren())
						{
							if (child.kind == 6)
							{
								iter = child;
								break;
							}
						}

						if (iter == null)
						{
							iter = new AggregationNode(6, "aggregations", "");
							
							parent.addChild(iter);
						}

						// Add the node to the parent
						node.setPath("[" + node.name + "]/" + field);
						
						iter.addChild(node);
						
						// The composite root is returned so later columns attach to the same root.
						return parent;
					}
					else
					{
						// Add the node to the parent
						node.setPath("[" + node.name + "]/" + field);
						
						if (attach)
							parent.addChild(node);
					}
				}
			}
		}
		else if (fieldMetadata.hasField(column.getName()))
		{
			AggregationNode node;
			String field, name, sourceField, alias;
			int idx;

			// Regular field, so create a terms aggregation
			idx = fieldMetadata.getIndex(column.getName());
			name = fieldMetadata.getProperty(idx, "other:nestedfield");
			sourceField = fieldMetadata.getProperty(idx, "other:sourcefield");
			alias = fieldMetadata.getName(idx);

			// Add in a nested aggregation (2) if needed
			if (!StringUtils.isEmpty(name))
			{
				node = new AggregationNode(2, "nested_" + alias, "nested", "path", "\"" + name + "\"");
				
				if (parent == null)
				{
					node.setBasePath("/json/aggregations/[nested_" + alias + "]/");
					
					if (attach)
						aggregations.add(node);
				}
				else
				{
					node.setBasePath("[nested_" + alias + "]/");
					
					if (attach)
						parent.addChild(node);
				}

				parent = node;
				// Inside the nested wrapper the terms node is named by the column alias.
				alias = column.getAlias();
			}

			// Substitute the _id field
			if (sourceField.equals("_id") && esVersion < 6.0)
				sourceField = "_uid";
			else if (StringUtils.equalsMaybeIgnoreCase(sourceField, "_id", true) && !allowIdColumn)
			{
				if (callback == null)
					throw new SchemaException("ElasticsearchAttributeBuilder", "Unable to use '" + column.getName() + "' as an argument for aggregation");
				else
					callback.unsupported(column);
			}
			else if (sourceField.equalsIgnoreCase("_parent"))
				alias = column.getName();

			// Create the aggregation
			if (!StringUtils.isEmpty(sourceField))
			{
				String type = getKeywordSubfield(fieldMetadata, idx, "keyword");

				// Check for a text field
				if (StringUtils.isEmpty(type) && StringUtils.toStr(fieldMetadata.getProperty(idx, "other:estype"), "").toLowerCase().equals("text") && !StringUtils.parseBoolean(fieldMetadata.getProperty(idx, "other:fielddata"), false) && callback != null)
					callback.unsupported(column);

				// Add the terms aggregation (1)
				node = new AggregationNode(1, alias, "terms", "field", "\"" + (!StringUtils.isEmpty(type) ? sourceField + "." + type : sourceField) + "\"");
				
				// Composite sources are only used outside nested wrappers.
				if (composite && StringUtils.isEmpty(name))
				{
					AggregationNode iter = null;
					AggregationNode sources = null;
					
					node.addOption("missing_bucket", "true");
						
					// Find the composite node (4) if it exists
					if (parent != null && parent.kind == 4)
					{
						iter = parent;
					}
					else
					{
						iter = new AggregationNode(4, compositeBucketName, "");
						
						iter.setBasePath("/json/aggregations/" + compositeBucketName + "/buckets/");
						
						// A freshly created composite root is only kept when there was no parent;
						// otherwise it is not registered.
						if (parent == null)
						{
								parent = iter;
								aggregations.add(parent);
						}
					}
							

					// Find the sources node (5) if it exists
					for (AggregationNode child: iter.getChildren())
					{
						if (child.kind == 5)
						{
							sources = child;
							break;
						}
					}

					if (sources == null)
					{
						if (!StringUtils.isEmpty(name))
							sources = new AggregationNode(5, "terms", "field");
						else
							sources = new AggregationNode(5, "composite", "sources");

						// Size cannot be set to infinity for composite
						if ( StringUtils.isEmpty(name))
						{
							// With an offset the source size is the full maxResultSize, so skipped
							// rows stay within the page, and the OFFSET itself is delegated, with
							// the LIMIT that comes after it.
							if (queryOffset > 0)
							{
								sources.addOption("size", maxResultSize);
								if (callback !=null)
								{
									callback.unsupported(offsetExpression,ClauseType.Offset);
									callback.unsupported(limitExpression);
								}
							}
							else
							{
							sources.addOption("size", (queryLimit > 0 && queryLimit < maxResultSize ? queryLimit : maxResultSize));
							}
						}
						if (!StringUtils.isEmpty(name))
							parent.addChild(sources);
						else
							iter.addChild(sources);
					}

					// Add the node to the source
					node.setPath("key/" + "[" + alias + "]");
					node.setBasePath("key/");
					
					sources.addChild(node);

					return parent;
				}
				else
				{
					node.addOption("size", Integer.MAX_VALUE); 
					
					int sqlType = fieldMetadata.getSqlTypeAt(idx);

					if (sqlType == Types.VARCHAR)
					{
						// If there's a missing value for strings use "NULL"
						node.addOption("missing", "NULL", true);
						missingValues.put(alias, "NULL");
					}
					else if (sqlType == Types.INTEGER || sqlType == Types.DOUBLE || sqlType == Types.BIGINT)
					{
						// If there's a missing value for numeric types use a large negative number
						node.addOption("missing", -9999999);
						missingValues.put(alias, "-9999999");
					}
					else if (sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP)
					{
						// If there's a missing value for dates use the epoch date time
						if (!StringUtils.isEmpty(fieldMetadata.getProperty(idx, "other:serverformat")))
							node.addOption("missing", formatDateValue("1970-01-01T00:00:00Z", fieldMetadata.getProperty(idx, "other:serverformat")), true);
						else
							node.addOption("missing", "0");

						missingValues.put(alias, "DATE-EPOCH");
					}
					else if (callback != null)
						callback.unsupported(column);
					
					// Dates and IP addresses are read from key_as_string to keep their formatted
					// value rather than the numeric key.
					if (fieldMetadata.getSqlTypeAt(idx) == Types.DATE || fieldMetadata.getSqlTypeAt(idx) == Types.TIME || fieldMetadata.getSqlTypeAt(idx) == Types.TIMESTAMP || StringUtils.toStr(fieldMetadata.getProperty(idx, "other:estype"), "").equals("ip"))
						field = "key_as_string";
					else
						field = "key";

					// Add the node to the aggregation list
					if (parent == null)
					{
						node.setPath("/json/aggregations/[" + alias + "]/buckets/" + field);
						node.setBasePath("/json/aggregations/[" + alias + "]/buckets/");
						
						parent = node;
						
						if (attach)
							aggregations.add(parent);
					}
					else
					{
						// Add the node to the parent
						node.setPath("[" + alias + "]/buckets/" + field);
						node.setBasePath("[" + alias + "]/buckets/");
						
						if (attach)
							parent.addChild(node);

						parent = node;
					}
				}
			}
		}
		else
		{
			if (callback != null)
				callback.unsupported(column);
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "'" + column.getName() + "' is not a valid column.");
		}

		return parent;
	}

	/**
	 * Adds a projection function as a script_field.
	 * @param column The column to be projected.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> for the SQL statement.
	 * @throws SchemaException Thrown if the function is not found.
	 */
	private void addProjection(ColumnExpression column, FieldMetadata fieldMetadata) throws SchemaException
	{
		// The list is created lazily in case addProjection runs before buildSelect.
		if (scriptFields == null)
			scriptFields = new Vector<AggregationNode>();

		// Get the field name
		if (column instanceof FunctionCall)
		{
			// Check if the function is a user defined function
			if (functionRegistry.isFunction(column.getName()))
			{
				// Get the field name, data type, function, and alias
				FunctionCall func = (FunctionCall)column;
				String function = column.getName().toLowerCase();

				// The function is valid, now validate its argument list
				if (func.getArguments().size() != 1)
					throw new SchemaException("ElasticsearchAttributeBuilder", "Only one parameter can be used in the '" + func.getName() + "' function.");

				if (!(func.getArguments().get(0) instanceof ColumnExpression))
				{
					if (callback != null)
						callback.unsupported(func);
				}
				else if (callback != null)
				{
					ColumnExpression argColumn = (ColumnExpression)func.getArguments().get(0);
					String columnName = argColumn.getName().toLowerCase();
					if (columnName.equals("_score") || (argColumn instanceof ColumnReference && StringUtils.equalsMaybeIgnoreCase(columnName, "_id", true) && !allowIdColumn))
						callback.unsupported(func);
				}

				Expression arg = func.getArguments().get(0);
				AggregationNode node;
				String field;
				int idx;

				if (arg instanceof ColumnReference)
				{
					idx = fieldMetadata.getIndex(((ColumnReference)arg).getName());
					field = fieldMetadata.getProperty(idx, "other:sourcefield");
					String alias;

					if (!StringUtils.isEmpty(func.getAlias()))
						alias = func.getAlias().toLowerCase();
					else
						alias = function;

					if (!StringUtils.isEmpty(field))
					{
						String keyword = getKeywordSubfield(fieldMetadata, idx, "keyword");

						// Retrieve the keyword field instead of the text field
						if (!StringUtils.isEmpty(keyword))
							field += "." + keyword;

						// Add the script field (3)
						node = new AggregationNode(3, alias, "script_fields", "script", functionRegistry.buildScript(function, field));
						// Script field results arrive as arrays in each hit, so the first element
						// [0] is read.
						node.setPath("/json/hits/hits/fields/[" + alias + "][0]");

						scriptFields.add(node);
					}
				}
				else if (callback != null)
					callback.unsupported(func);
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "'" + func.getName() + "' syntax is invalid.  A column must be specified as a parameter.");
			}
			else if (callback != null)
			{
				if (callback != null)
					callback.unsupported(column);

				// For an unsupported function whose first argument is itself a function, the inner
				// function is still tried as a projection.
				if (((FunctionCall)column).getArguments().size() > 0 && ((FunctionCall)column).getArguments().get(0) instanceof FunctionCall)
					addProjection((FunctionCall)((FunctionCall)column).getArguments().get(0), fieldMetadata);
			}
		}
		else if (callback != null)
			callback.unsupported(column);
		else
			throw new SchemaException("ElasticsearchAttributeBuilder", "'" + column.getName() + "' is not a supported projection function column.");
	}

	/**
	 * Builds a JSON ORDER BY filter for an <a href="OrderedSelectStatement.html">OrderedSelectStatement</a>.
	 * @param stmt A SelectStatement object.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object for the data source.
	 * @param collectOnly True if the ORDER BY columns should only be collected for the GROUP BY handling.
	 * @return The manually mapped JSON ORDER BY filter, or an empty string if ORDER BY should be done server side.
	 * @throws SchemaException Thrown if the SQL has an error.
	 */
	public String buildOrderBy(SqlStatement stmt, FieldMetadata fieldMetadata, boolean collectOnly) throws SchemaException
	{
		int i;
		StringBuilder sb = new StringBuilder();

		// Only the collection pass resets the ORDER BY vectors; the emitting pass reads the
		// statement directly.
		if (collectOnly)
		{
			orderByNames = new Vector<String>();
			orderByItems = new Vector<OrderByItem>();
		}

		if (stmt instanceof OrderedSelectStatement)
		{
			OrderedSelectStatement select = (OrderedSelectStatement)stmt;

			if (select.getOrderBy() != null)
			{
				String colName, name, type;
				ExpressionList orderBy = select.getOrderBy();
				OrderByItem item;
				int index = 0;
				FunctionCall func;

				for (i=0; i<orderBy.size(); i++)
				{
					item = (OrderByItem)orderBy.get(i);

					try
					{
						// Get the name of the column in the ORDER BY clause
						name = "";
						type = null;
						if (item.getExpression() instanceof FunctionCall)
						{
							func = (FunctionCall)item.getExpression();

							// Check for a data type mapping
							if (func.getName().toLowerCase().equals("mapfield"))
							{
								if (func.getArguments().size() != 2 || !(func.getArguments().get(0) instanceof ColumnReference) || !(func.getArguments().get(1) instanceof ConstantExpression))
									throw new SchemaException("ElasticsearchAttributeBuilder", "The 'MAPFIELD' function must be in the form: MAPFIELD(column, data_type).");
								if (!fieldMetadata.hasField(((ColumnReference)func.getArguments().get(0)).getName()))
									throw new SchemaException("ElasticsearchAttributeBuilder", "'" + ((ColumnReference)func.getArguments().get(0)).getName() + "' is not a valid column.");

								colName = ((ColumnReference)func.getArguments().get(0)).getName();
								name = fieldMetadata.getProperty(colName, "other:sourcefield");
								type = func.getArguments().get(1).getValue().getString("");
							}
							else if (func.getArguments().size() > 0 && func.getArguments().get(0) instanceof ColumnReference)
							{
								if (!fieldMetadata.hasField(((ColumnReference)func.getArguments().get(0)).getName()))
									throw new SqlOrderByException("ElasticsearchAttributeBuilder", "'" + ((ColumnReference)func.getArguments().get(0)).getName() + "' is not a valid column.");

								// Check if the function is a user defined function
								if (functionRegistry.isFunction(func.getName()))
								{
									// User-defined functions are keyed by the function name alone,
									// other functions by name_column, matching the keys used in
									// buildSelect.
									colName = func.getName().toLowerCase();
								}
								else
									colName = func.getName() + "_" + ((ColumnReference)func.getArguments().get(0)).getName();
							}
							else
								throw new SqlOrderByException("ElasticsearchAttributeBuilder", "'" + func.getName() + "' is not valid for use in the ORDER BY clause.");
						}
						else
						{
							colName = item.getName().toLowerCase();

							if (!fieldMetadata.hasField(colName))
								throw new SchemaException("ElasticsearchAttributeBuilder", "'" + item.getName() + "' is not a valid column.");

							name = fieldMetadata.getProperty(colName, "other:sourcefield");

							// Map the sort order to fix mismatched data types
							int sqlType = fieldMetadata.getSqlType(colName);

							// Check for a date field
							if (sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP)
								type = "long";

							// Retrieve the keyword field instead of the text field
							String keyword = getKeywordSubfieldByName(fieldMetadata, colName, "keyword");

							if (!StringUtils.isEmpty(keyword))
								name += "." + keyword;
							else if (StringUtils.toStr(fieldMetadata.getProperty(colName, "other:estype"), "").toLowerCase().equals("text") && !StringUtils.parseBoolean(fieldMetadata.getProperty(colName, "other:fielddata"), false) && callback != null)
							{
								// Ignore the text columns if ordering by them will cause an error
								name = "";
								colName = "";
							}
						}

						// Substitute the _id field
						if (name.equals("_id") && esVersion < 6.0)
							name = "_uid";
						else if (StringUtils.equalsMaybeIgnoreCase(name, "_id", true) && !allowIdColumn)
						{
							if (callback == null)
								throw new SchemaException("ElasticsearchAttributeBuilder", "Unable to ORDER BY '" + item.getName() + "'");
							else
								callback.unsupported(item);
						}

						colName = colName.toLowerCase();

							if (collectOnly)
							{	
								// Keyword sort names are stored in full, for example
								// "name.keyword", so buildGroupBy can find them by source field;
								// duplicates go to the callback.
								if (name.endsWith(".keyword") && !orderByNames.contains(name.toLowerCase()))
								{
									orderByNames.add(name.toLowerCase());
									orderByItems.add(item);
								}
								else if (!StringUtils.isEmpty(colName) && !orderByNames.contains(colName))
								{									
									orderByNames.add(colName);
									orderByItems.add(item);
								}
								else if (callback !=null && item !=null)
								{
									
									callback.unsupported(item);
								}
								continue;
							}
						else if (!StringUtils.isEmpty(name))
						{
							// Add the column to the ORDER BY clause
							if (index++ != 0)
								sb.append(",");

							sb.append("{\"" + name + "\":{\"order\":");
							sb.append(item.getDirection() == SortDirection.Asc ? "\"asc\"" : "\"desc\"");

							if (!StringUtils.isEmpty(type))
							{
								// The SQL type name "string" is given as "keyword" for
								// unmapped_type.
								if (StringUtils.equal(type, "string"))
									type = "keyword";

								sb.append(",\"unmapped_type\":\"" + type + "\"");
							}

							sb.append("}}");
						}
						else if (callback != null && item != null)
							callback.unsupported(item);
						else	
							throw new SchemaException("ElasticsearchAttributeBuilder", "Unable to ORDER BY '" + item.getName() + "'");
					}
					catch (SqlOrderByException ex)
					{
						if (callback != null && item != null)
							callback.unsupported(item);
						else	throw new SqlRuntimeException(ex);
					}
				}
			}
		}

		if (sb.length() > 0)
			return "[" + sb.toString() + "]";
		else
			return "";
	}

	/**
	 * Builds a Query DSL query for a SQL statement.
	 * @param stmt The SqlStatement to convert.
	 * @param schemaInfo The <a href="SchemaInfo.html">AbstractSchemaInfo</a> for the SQL statement.
	 * @param fieldMetadata A <a href="FieldMetadata.html">FieldMetadata</a> class containing field mapping for the query.
	 * @return The query JSON.
	 * @throws SchemaException Thrown if the query could not be built.
	 */
	public String buildQuery(SqlStatement stmt, SchemaInfo schemaInfo, FieldMetadata fieldMetadata) throws SchemaException
	{
		return buildQueryWithParams(stmt, schemaInfo, fieldMetadata, null);
	}

	/**
	 * Builds a Query DSL query for a SQL statement.
	 * @param stmt The SqlStatement to convert.
	 * @param schemaInfo The <a href="SchemaInfo.html">AbstractSchemaInfo</a> for the SQL statement.
	 * @param fieldMetadata A <a href="FieldMetadata.html">FieldMetadata</a> class containing field mapping for the query.
	 * @param parameters The <a href="ParameterMap.html">ParameterMap</a> used by the connection.
	 * @return The query JSON.
	 * @throws SchemaException Thrown if the query could not be built.
	 */
	public String buildQueryWithParams(SqlStatement stmt, SchemaInfo schemaInfo, FieldMetadata fieldMetadata, ParameterMap parameters) throws SchemaException
	{	
		int i;
		QueryNode joinNode = null;

		// Retrieve any join operators
		if (parameters != null && esVersion >= 6.0 && !StringUtils.isEmpty(parameters.get("es_joinfield")))
		{
			QueryNode boolNode, filterNode, termNode, wrapperNode;

			joinNode = new QueryNode(QueryNode.Object, "query");
			boolNode = new QueryNode(QueryNode.Object, "bool");
			joinNode.addChild(boolNode);
			filterNode = new QueryNode(QueryNode.Array, "filter");
			boolNode.addChild(filterNode);
			wrapperNode = new QueryNode(QueryNode.Object, "");
			filterNode.addChild(wrapperNode);
			termNode = new QueryNode(QueryNode.Object, "term");
			wrapperNode.addChild(termNode);
			termNode.addChild(new QueryNode(QueryNode.Value, parameters.get("es_joinfield"), parameters.get("es_joinrelation"), QueryNode.String));
		}

		// Check if COUNT(column) was changed to NOT IS NULL
		Criteria filter = stmt.getCriteria();
		
		// COUNT(column) counts only documents where column has a value, so the filter is ANDed
		// with "column IS NOT NULL".
		if (countFunction != null && !(countFunction.getArguments().get(0) instanceof StarExpression) && !(countFunction.getArguments().get(0) instanceof ConstantExpression))
			filter = new LogicalPredicate(stmt.getCriteria(), LogicalOperator.And, new ComparisonPredicate(countFunction.getArguments().get(0), ComparisonOperator.IS_NOT, new ConstantExpression(DataType.NULL, null)));

		// Build the predicate
		String query = buildPredicate(stmt, filter, schemaInfo, fieldMetadata, false, joinNode, true);
		
		// With client-side evaluation on, a flattened array field in GROUP BY or in the filter
		// switches to partial evaluation; the flag is cleared so the next query starts clean.
		if (callback != null && StringUtils.toBoolean(callback.getOptions().get("ClientSideEvaluation"), false))
		{
			// If a GROUP BY column is a flattened array, evaluate partially
			ColumnExpression col;
			ExpressionList columns = ((SelectStatement)stmt).getGroupBy();

			for (i=0; i<columns.size(); i++)
			{
				col = (ColumnExpression)columns.get(i);

				if (fieldMetadata.hasField(col.getName()) && StringUtils.toBoolean(fieldMetadata.getProperty(col.getName(), "other:flattenedarray"), false))
				{
					// Indicate the presence of a flattened array field
					callback.evaluationMode = EvaluationMode.Partial;
					break;
				}
			}

			if (flattenedArrayFound)
			{
				// Indicate the presence of a flattened array field
				callback.evaluationMode = EvaluationMode.Partial;
				flattenedArrayFound = false;
			}
		}
		
		return query;
	}

	/**
	 * Builds a Query DSL predicate
	 * @param stmt SqlStatement containing SQL text.
	 * @param expr Expression containing WHERE clause in the SQL statement.
	 * @param schemaInfo The <a href="SchemaInfo.html">AbstractSchemaInfo</a> for the SQL statement.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> for the SQL statement.
	 * @param pushedDown True if a NOT operator was pushed down to this predicate and flag its inverse should be applied.
	 * @param parent The parent QueryNode, or <b>null</b>.
	 * @param root True if the first child of the parent node should be used as the parent.
	 * @return The Query DSL JSON predicate string.
	 * @throws SchemaException Thrown if the query string could not be built.
	 */
	private String buildPredicate(SqlStatement stmt, Expression expr, SchemaInfo schemaInfo, FieldMetadata fieldMetadata, boolean pushedDown, QueryNode parent, boolean root) throws SchemaException
	{		
		int i;
		// With no WHERE clause, an existing root (such as the join filter) is still written;
		// otherwise the result is null.
		if (expr == null)
		{
			if (parent != null)
			{
				StringBuilder sb = new StringBuilder();
				
				parent.write("", sb, false);
				
				return sb.toString();
			}
			else
				return null;
		}

		QueryNode boolNode = null;
		QueryNode queryNode = null;
		
		if (parent == null)
		{
			queryNode = new QueryNode(QueryNode.Object, "query");
			boolNode = new QueryNode(QueryNode.Object, "bool");
			queryNode.addChild(boolNode);
			parent = boolNode;
		}
		else if (root)
		{
			queryNode = parent;
			parent = parent.getChild(0);
		}
		
		// NOT is pushed down as a flag that turns each inner comparison over; a NOT inside a
		// NOT turns it back.
		while (expr instanceof NotExpression)
		{
			pushedDown = !pushedDown;
			expr = ((NotExpression)expr).getInner();

			// If the parent is not a bool type (not in a compound statement), create one
			if (!parent.getName().equals("bool"))
			{
				// Get the left and right objects
				boolean filterFound = false;
				
				if (expr instanceof ComparisonPredicate)
				{
					if (((ComparisonPredicate)expr).getLeft() instanceof FunctionCall)
					{
						if (((FunctionCall)((ComparisonPredicate)expr).getLeft()).getName().toLowerCase().equals("filter"))
						{
							filterFound = true;
							ExpressionList args = ((FunctionCall)((ComparisonPredicate)expr).getLeft()).getArguments();

							for (i=0; i<args.size(); i++)
								if (StringUtils.toBoolean(fieldMetadata.getProperty(((ColumnExpression)args.get(i)).getName().toLowerCase(), "other:flattenedarray"), false))
									flattenedArrayFound = true;
						}
						else if (StringUtils.toBoolean(fieldMetadata.getProperty(getFieldName(((ComparisonPredicate)expr).getLeft()).toLowerCase(), "other:flattenedarray"), false))
							flattenedArrayFound = true;
					}
					else if (((ComparisonPredicate)expr).getRight() instanceof FunctionCall)
					{
						if (((FunctionCall)((ComparisonPredicate)expr).getRight()).getName().toLowerCase().equals("filter"))
						{
							filterFound = true;
							ExpressionList args = ((FunctionCall)((ComparisonPredicate)expr).getRight()).getArguments();

							for (i=0; i<args.size(); i++)
								if (StringUtils.toBoolean(fieldMetadata.getProperty(((ColumnExpression)args.get(i)).getName().toLowerCase(), "other:flattenedarray"), false))
									flattenedArrayFound = true;
						}
						else if (StringUtils.toBoolean(fieldMetadata.getProperty(((FunctionCall)((ComparisonPredicate)expr).getRight()).getName().toLowerCase(), "other:flattenedarray"), false))
							flattenedArrayFound = true;
					}
				}
				
				// Filters get their own table to prevent issues with predicates which return false when the column does not exist
				if (!filterFound)
				{
					QueryNode node = new QueryNode(QueryNode.Object, "");
					parent.addChild(node);
					QueryNode inner = new QueryNode(QueryNode.Object, "bool");
					node.addChild(inner);
					parent = inner;
				}
			}
		}
		
		if (expr instanceof LogicalPredicate)
		{
			LogicalPredicate logPred = (LogicalPredicate)expr;
			String leftColumn, rightColumn;

			// Check for a flattened array
			leftColumn = getFieldName(logPred.getLeft());
			rightColumn = getFieldName(logPred.getRight());
			
			if ((fieldMetadata.hasField(leftColumn, "") && StringUtils.toBoolean(fieldMetadata.getProperty(leftColumn, "other:flattenedarray"), false)) || (fieldMetadata.hasField(rightColumn, "") && StringUtils.toBoolean(fieldMetadata.getProperty(rightColumn, "other:flattenedarray"), false)))
				flattenedArrayFound = true;

			// Under a pushed-down NOT the operator turns over: NOT (a AND b) is NOT a OR NOT b.
			switch(pushedDown ? (logPred.getOperator() == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And) : logPred.getOperator())
			{
				case And:
					// AND with a _score comparison adds no must level, since _score becomes
					// scoreFilter rather than a query clause.
					if (leftColumn.toLowerCase().equals("_score") || rightColumn.toLowerCase().equals("_score"))
						break;

					// Switching between OR and AND requires a nested bool, because a should array
					// cannot take must clauses directly.
					if (parent.getName().equals("should"))
					{
						QueryNode node = new QueryNode(QueryNode.Object, "");
						parent.addChild(node);
						QueryNode inner = new QueryNode(QueryNode.Object, "bool");
						node.addChild(inner);
						parent = inner;
					}

					// Check if a "must" clause already exists
					if (!parent.getName().equals("must"))
					{
						QueryNode node = new QueryNode(QueryNode.Array, "must");
						parent.addChild(node);
						parent = node;
					}
					break;

				case Or:
					if (leftColumn.toLowerCase().equals("_score") || rightColumn.toLowerCase().equals("_score"))
						throw new SchemaException("ElasticsearchAttributeBuilder", "The _score column is only filterable using the AND operator.");
					if (parent.getName().equals("must"))
					{
						QueryNode node = new QueryNode(QueryNode.Object, "");
						parent.addChild(node);
						QueryNode inner = new QueryNode(QueryNode.Object, "bool");
						node.addChild(inner);
						parent = inner;
					}

					// Check if a "should" clause already exists
					if (!parent.getName().equals("should"))
					{
						QueryNode node = new QueryNode(QueryNode.Array, "should");
						parent.addChild(node);
						parent = node;
					}
					break;
				default:
					throw new SchemaException("ElasticsearchAttributeBuilder", "Invalid logical operator.  Only the AND and OR operators are supported.");
			}
			
			// Both sides are written into the same must or should array.
			buildPredicate(stmt, logPred.getLeft(), schemaInfo, fieldMetadata, pushedDown, parent, false);
			buildPredicate(stmt, logPred.getRight(), schemaInfo, fieldMetadata, pushedDown, parent, false);
		}
		else if (expr instanceof FunctionCall)
		{
			// A bare function in WHERE is treated as function = true.
			expr = new ComparisonPredicate(expr, ComparisonOperator.EQUAL, new ConstantExpression(DataType.BOOLEAN, "true"));
		}
		if (expr instanceof ComparisonPredicate)
		{
			ComparisonPredicate compPred = (ComparisonPredicate)expr;
			ColumnExpression column = null;
			Expression compareTo = null;
			ArrayList<QueryNode> extraValues = new ArrayList<QueryNode>();
			QueryNode node, node2;
			String binaryOperator = "";
			String functionName = "";
			String shortName = "";
			String value;
			boolean nativeFunction = false;
			FunctionCall func = null;

			if (compPred.getLeft() instanceof FunctionCall)
			{
				func = (FunctionCall)compPred.getLeft();
				compareTo = compPred.getRight();
			}
			else if (compPred.getRight() instanceof FunctionCall)
			{
				func = (FunctionCall)compPred.getRight();
				compareTo = compPred.getLeft();
			}
			if (func != null)
			{
				if (func.getName().toLowerCase().equals("filter"))
				{
					// Add the Filter function
					if (!parent.getName().equals("bool"))
					{
						node2 = new QueryNode(QueryNode.Object, "");
						parent.addChild(node2);
						node = new QueryNode(QueryNode.Object, "bool");
						node2.addChild(node);
						parent = node;
					}
					
					// Set up a table for the predicate's grouping
					node2 = new QueryNode(QueryNode.Object, "filter");
					parent.addChild(node2);
					node = new QueryNode(QueryNode.Object, "bool");
					node2.addChild(node);
					parent = node;
					
					// Replace the function argument, which is needed if this is part of a compound statement, such as FILTER(x IS NOT NULL AND y != 10)
					if (func.getArguments().size() == 1 && func.getArguments().get(0) instanceof FunctionCall)
						func = (FunctionCall)func.getArguments().get(0);
				}
				
				// Get the column for aggregate functions
				if (func.getArguments().size() != 0)
				{
					ExpressionList args = func.getArguments();

					for (i=0; i<args.size(); i++)
					{
						if (args.get(i) instanceof FunctionCall)
							buildPredicate(stmt, (FunctionCall)args.get(i), schemaInfo, fieldMetadata, pushedDown, parent, false);
						else if (args.get(i) instanceof ColumnExpression && StringUtils.toBoolean(fieldMetadata.getProperty(((ColumnExpression)args.get(i)).getName(), "other:flattenedarray"), false))
							flattenedArrayFound = true;
					}
				}

				// Check if the function's name indicates a predefined column
				if (fieldMetadata.hasField(func.getName(), func.getAlias()) && StringUtils.toBoolean(fieldMetadata.getProperty(func.getName(), "other:flattenedarray"), false))
					flattenedArrayFound = true;

				// Initialize the function name tables
				initFunctionNames();
				initPredicateNames();

				shortName = func.getName().toLowerCase();
				// Native names map to query DSL clauses; fallback names are handled specially;
				// anything else is delegated or rejected.
				if (nativeFunctionNames.containsKey(shortName))
					functionName = nativeFunctionNames.get(shortName);
				else if (fallbackFunctionNames.containsKey(shortName))
					functionName = fallbackFunctionNames.get(shortName);
				else if (callback != null)
				{
					callback.unsupported(expr);
					return null;
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The " + func.getName() + " function is not applicable to the predicate.");

				// Perform any specific handling for the function
				if (shortName.equals("common"))
				{
					// COMMON is refused from 8.0.
					if (esVersion >= 8.0)
						   throw new SchemaException("ElasticsearchAttributeBuilder", "The COMMON function is deprecated since Elasticsearch 8.0. Please refer to documentation and consider using the MATCH function instead.");
					if (func.getArguments().size() < 1 || func.getArguments().size() > 2)
						throw new SchemaException("ElasticsearchAttributeBuilder", "The COMMON function must be in one of the following forms: COMMON(column) or COMMON(column, cutoff_frequency).");
					
					if (func.getArguments().size() == 2)
					{
						if (!(func.getArguments().get(1) instanceof ConstantExpression))
							throw new SchemaException("ElasticsearchAttributeBuilder", "The COMMON 'cutoff_frequency' parameter must be a numeric value.");
						// The optional cutoff_frequency is passed as a numeric extra value on the
						// common clause.
						extraValues.add(new QueryNode(QueryNode.Value, "cutoff_frequency", ((ConstantExpression)func.getArguments().get(1)).getValue().getString("0.001"), QueryNode.Numeric));
					}
				}
				else if (shortName.startsWith("geo_"))
				{
					QueryNode geoNode = buildGeoFilter(shortName, func, fieldMetadata);
					
					// Add the geo filter
					if (!parent.getName().equals("bool"))
					{
						node2 = new QueryNode(QueryNode.Object, "");
						parent.addChild(node2);
						node = new QueryNode(QueryNode.Object, "bool");
						node2.addChild(node);
						parent = node;
					}
					
					// Negated geo filters are wrapped in must_not and the flag is cleared so it is
					// not applied again.
					if (pushedDown)
					{
						node2 = new QueryNode(QueryNode.Object, "must_not");
						parent.addChild(node2);
						node = new QueryNode(QueryNode.Object, "bool");
						node2.addChild(node);
						parent = node;
					}
					
					parent.addChild(geoNode);
					pushedDown = false;
				}
				else if (shortName.equals("contains"))
				{
					if (func.getArguments().size() != 2)
						throw new SchemaException("ElasticsearchAttributeBuilder", "The CONTAINS function must be in the form: CONTAINS(column, expressionToFind).");
					if (func.getArguments().get(1) instanceof ConstantExpression)
						compareTo = func.getArguments().get(1);
					else if (callback != null)
					{
						callback.unsupported(expr);
						return null;
					}
				}
				else if (shortName.equals("dslquery"))
				{
					// Validate the arguments.  If two arguments are present, the first must be a table reference which has to match the current table, otherwise the statement is excluded.
					if (func.getArguments().size() == 1 && !(func.getArguments().get(0) instanceof ConstantExpression) || func.getArguments().size() == 2 && !(func.getArguments().get(1) instanceof ConstantExpression))
						throw new SchemaException("ElasticsearchAttributeBuilder", "The DSLQUERY function must be in the form: DSLQUERY('[JSON Query DSL]') or DSLQUERY(table, '[JSON Query DSL]').");
					else if (func.getArguments().size() == 2)
					{
						if (!(func.getArguments().get(0) instanceof ColumnReference))
							throw new SchemaException("ElasticsearchAttributeBuilder", "The DSLQUERY function must be in the form: DSLQUERY('[JSON Query DSL]') or DSLQUERY(table, '[JSON Query DSL]').");
						
						String tableName = ((ColumnReference)func.getArguments().get(0)).getTable();
						
						// Check if the references match.  If not, exclude the entire statement.
						if (!StringUtils.equal(stmt.getTable(), tableName))
							return null;
						
						compareTo = func.getArguments().get(1);
					}
					else
						compareTo = func.getArguments().get(0);
					
					// Parse the DSL Query
					value = compareTo.getValue().getString("").trim();
					
					if (!StringUtils.isEmpty(value))
					{
						try
						{
							JsonPathBuilder parser = new JsonPathBuilder();
							
							// Parse the WHERE clause as JSON
							parser.setSource(value);
	
							// Look for nodes below the root
							parser.append("/");
	
							// Only a single top-level key is accepted; the key decides whether the
							// text is a full bool, a bool section, or a plain clause wrapped in
							// must.
							if (parser.size() == 1)
							{
								String jsonPath = "/json";
								String pathNode = parser.get(0).toLowerCase();
								
								if (pathNode.equals("bool"))
								{
									// Full DSL
									parser.append(jsonPath + "/bool");
									
									// Check the parent
									if (!parent.getName().equals("bool"))
									{
										node2 = new QueryNode(QueryNode.Object, "");
										parent.addChild(node2);
										node = new QueryNode(QueryNode.Object, "bool");
										node2.addChild(node);
										parent = node;
									}
								}
								else if (pathNode.equals("should") || pathNode.equals("must") || pathNode.equals("must_not") || pathNode.equals("filter"))
								{
									// Node is part of DSL
									parser.append(jsonPath + "/" + pathNode);
									
									if (parent.getName().equals("bool"))
									{
										node = new QueryNode(QueryNode.Array, pathNode);
										parent.addChild(node);
										parent = node;
									}
									
									// Check the parent
									if (!parent.getName().equals(pathNode))
									{
										node2 = new QueryNode(QueryNode.Object, "");
										parent.addChild(node2);
										node = new QueryNode(QueryNode.Object, "bool");
										node2.addChild(node);
										QueryNode node3 = new QueryNode(QueryNode.Array, pathNode);
										node.addChild(node3);
										parent = node3;
									}
								}
								else
								{
									// Filter not in DSL
									if (parent.getName().equals("bool"))
									{
										node = new QueryNode(QueryNode.Array, "must");
										parent.addChild(node);
										parent = node;
									}
									
									// Check the parent
									if (parent.getName().equals("must") || parent.getName().equals("should"))
									{
										// Adding must to a must is not necessary
									}
									else
									{
										node2 = new QueryNode(QueryNode.Object, "");
										parent.addChild(node2);
										node = new QueryNode(QueryNode.Object, "bool");
										node2.addChild(node);
										QueryNode node3 = new QueryNode(QueryNode.Array, "must");
										node.addChild(node3);
										parent = node3;
									}
								}
	
								// The built text is trimmed to its inner value: a leading key is
								// cut at ':', outer brackets are removed, and outer braces too
								// when the parent is an object.
								String dsl = parser.build().trim();
								
								if (dsl.charAt(0) == '"')
									dsl = dsl.substring(dsl.indexOf(':') + 1).trim();
								if (dsl.charAt(0) == '[')
									dsl = dsl.substring(1, dsl.length() - 1).trim();
								if (dsl.charAt(0) == '{' && parent.getKind() == QueryNode.Object)
									dsl = dsl.substring(1, dsl.length() - 1).trim();
								
								parent.addChild(new QueryNode(QueryNode.Value, "", dsl, QueryNode.Raw));
							}
						}
						catch (Exception ex)
						{
							throw new SchemaException("ElasticsearchAttributeBuilder", "The DSLQUERY must be valid JSON.");
						}
					}
					
				}
				else
				{
					// Validate the function argument list
					if (func.getArguments().size() != 1)
						throw new SchemaException("ElasticsearchAttributeBuilder", "Only one parameter can be used in the " + func.getName() + " function.");
				}
				
				if (!shortName.equals("dslquery"))
				{
					// Get the column
					if (func.getArguments().get(0) instanceof ColumnReference)
					{
						// A column reference is in use
						column = (ColumnExpression)func.getArguments().get(0);
					}
					else if (func.getArguments().size() != 1 || !(func.getArguments().get(0) instanceof ConstantExpression))
						throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");
				}
				
				// Functions outside of the fallback list are native query DSL functions
				if (!fallbackFunctionNames.containsKey(shortName))
					nativeFunction = true;
			}
			else
			{
				
				if (compPred.getLeft() instanceof ColumnExpression)
				{
					column = (ColumnExpression)compPred.getLeft();
					compareTo = compPred.getRight();
				}
				else if (compPred.getRight() instanceof ColumnExpression)
				{
					column = (ColumnExpression)compPred.getRight();
					compareTo = compPred.getLeft();
				}
				else
				{
					if (callback != null)
						callback.unsupported(expr);
					return null;
				}

				// Column comparisons need a constant or value list on the other side; anything
				// else is delegated.
				if (!(compareTo instanceof ConstantExpression) && callback != null && !(compareTo instanceof ValueListExpression))
				{
					callback.unsupported(expr);
					return null;
				}
			}

			if (column != null)
			{
				// Get the column
				String fieldName = column.getName();
				String rangeFormat = "";

				// Check for a flattened array
				if (StringUtils.toBoolean(fieldMetadata.getProperty(fieldName, "other:flattenedarray"), false))
					flattenedArrayFound = true;

				if (fieldMetadata == null || !fieldMetadata.hasField(fieldName))
				{
					if (callback != null)
					{
						callback.unsupported(expr);
						return null;
					}
					else
						throw new SchemaException("ElasticsearchAttributeBuilder", "'" + fieldName + "' is not a valid column.");
				}
				
				int idx = fieldMetadata.getIndex(fieldName);
				String alias = fieldMetadata.getName(idx);
				String sourceField = StringUtils.toStr(fieldMetadata.getProperty(idx, "other:sourcefield"), alias);
				int sqlType = fieldMetadata.getSqlTypeAt(idx);
				boolean analyzed = StringUtils.toBoolean(fieldMetadata.getProperty(idx, "other:analyzed"), true);
				String serverFormat = StringUtils.toStr(fieldMetadata.getProperty(idx, "other:serverformat"), "");
				String arrayType = StringUtils.toStr(fieldMetadata.getProperty(idx, "other:arraytype"), "");
				boolean searchable = StringUtils.toBoolean(fieldMetadata.getProperty(idx, "other:searchable"), true);
				String joinRelation = StringUtils.toStr(fieldMetadata.getProperty(idx, "other:joinrelation"), "");
				
				// Check for a _score expression
				if (alias.equals("_score"))
				{
					// The only supported comparison operator is >=
					if (compPred.getOperator() != ComparisonOperator.BIGGER_EQUAL)
					{
						if (callback != null)
						{
							callback.unsupported(expr);
							return null;
						}
						else
							throw new SchemaException("ElasticsearchAttributeBuilder", "The _score column is only filterable using the >= operator.");
					}

					// Add the clause
					try
					{
						scoreFilter = compareTo.getValue().getString("");
						return null;
					}
					catch (Exception ex)
					{
						throw new SchemaException("ElasticsearchAttributeBuilder", ExceptionUtils.describe(ex));
					}
				}

				// Negation or one of the negative operators !=, NOT IN and IS NULL is written as
				// must_not, but both together cancel out; IN, and NOT IN under negation, as should;
				// others as must.
				if (pushedDown != (compPred.getOperator() == ComparisonOperator.NOT_EQUAL || compPred.getOperator() == ComparisonOperator.NOT_IN || (compPred.getOperator() == ComparisonOperator.IS && compareTo.getValue().isNull())))
						binaryOperator = "must_not";
				else if (compPred.getOperator() == ComparisonOperator.IN || compPred.getOperator() == ComparisonOperator.NOT_IN)
					binaryOperator = "should";

				// Use exists to check datetime columns for null
				if ((sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && compareTo.getValue().getDataType() == DataType.NULL)
				{
					functionName = "exists";
					
					if (pushedDown != (compPred.getOperator() == ComparisonOperator.NOT_EQUAL || compPred.getOperator() == ComparisonOperator.IS_NOT))
						binaryOperator = "must";
					else
						binaryOperator = "must_not";
				}

				if (alias.equals("_id"))	
				{
					if (compPred.getOperator() == ComparisonOperator.EQUAL || compPred.getOperator() == ComparisonOperator.NOT_EQUAL || compPred.getOperator() == ComparisonOperator.IN || compPred.getOperator() == ComparisonOperator.NOT_IN)
						functionName = "ids";
					else if (callback != null)
					{
						callback.unsupported(expr);
						return null;
					}
					else
						throw new SchemaException("ElasticsearchAttributeBuilder", "The " + compPred.getOperatorName() + " operator is not available for the _id column.");
				}
				else if (!StringUtils.isEmpty(joinRelation))
				{
					functionName = "parent_id";
					sourceField = joinRelation;
				}
				else if (compPred.getOperator() == ComparisonOperator.BIGGER || compPred.getOperator() == ComparisonOperator.BIGGER_EQUAL || compPred.getOperator() == ComparisonOperator.SMALLER || compPred.getOperator() == ComparisonOperator.SMALLER_EQUAL)
				{
					if (!StringUtils.isEmpty(functionName))
						throw new SchemaException("ElasticsearchAttributeBuilder", "The " + functionName.toUpperCase() + " function cannot be used with >, >=, <, or <= operators.");

					functionName = "range";

					// Check for a datetime column with an alternate format
					if (!StringUtils.isEmpty(serverFormat))
					{
						// From 8.0 the first server format in the list is passed as the range
						// format, for example "yyyy-MM-dd||epoch_millis" gives "yyyy-MM-dd".
						if (esVersion >= 8.0)
							rangeFormat = StringUtils.split(serverFormat, true, "||")[0];
					}
				}
				else if (compPred.getOperator() == ComparisonOperator.LIKE || compPred.getOperator() == ComparisonOperator.CONTAINS)
				{
					if (!StringUtils.isEmpty(functionName))
						throw new SchemaException("ElasticsearchAttributeBuilder", "The " + functionName.toUpperCase() + " function cannot be used with the " + (compPred.getOperator() == ComparisonOperator.CONTAINS ? "CONTAINS" : "LIKE") + " operator.");
					functionName = "wildcard";
				}
				else if ((compPred.getOperator() == ComparisonOperator.IS || compPred.getOperator() == ComparisonOperator.IS_NOT) && compareTo.getValue().isNull())
				{
					// Exists used for null checking
					functionName = "exists";
				}
				else if (StringUtils.isEmpty(functionName))
				{
					functionName = "query_string";
				}

				// Check if a keyword field exists
				String keyword = getKeywordSubfieldByName(fieldMetadata, alias, "keyword");

				// The keyword subfield is used for exact matching except for native functions and
				// for wildcard on unanalyzed fields.
				if (!StringUtils.isEmpty(keyword) && !nativeFunction && (!functionName.equals("wildcard") || analyzed))
				{
					sourceField += "." + keyword;
					analyzed = false;
				}

				// Wrap nested columns in a nested query
				if (arrayType.equals("nested"))
				{
					if (parent.getName().equals("bool"))
					{
						node = new QueryNode(QueryNode.Array, "must");
						parent.addChild(node);
						parent = node;
					}

					node = new QueryNode(QueryNode.Object, "");
					parent.addChild(node);
					node2 = new QueryNode(QueryNode.Object, "nested");
					node.addChild(node2);

					// Remove the child fields from the path
					value = sourceField;
					// Nested query paths drop the last segment, for example "items.price" gives
					// path "items".
					i = sourceField.lastIndexOf('.');

					if (i > 0)
					{
						value = value.substring(0, i);
					}

					node2.addChild(new QueryNode(QueryNode.Value, "path", value, QueryNode.String));
					node = new QueryNode(QueryNode.Object, "query");
					node2.addChild(node);
					parent = node;

					if (searchable)
					{
						node = new QueryNode(QueryNode.Object, "bool");
						parent.addChild(node);
						parent = node;
					}
				}

				if (!searchable)
				{
					// INARRAY needs a searchable primitive array; other unsearchable columns are
					// delegated or matched with match_all.
					if (shortName.equals("inarray"))
					{
						throw new SchemaException("ElasticsearchAttributeBuilder", "The INARRAY function is only valid for use on primitive arrays.");
					}
					else if (callback != null)
					{
						// Run the query client side
						callback.unsupported(expr);
						return null;
					}
					else
					{
						// Add a match all DSL statement
						if (!supportEnhancedSql)
							throw new SchemaException("ElasticsearchAttributeBuilder", "SupportEnhancedSQL must be set to true to support filtering on aggregate columns.");

						node = new QueryNode(QueryNode.Value, "match_all", "{}", QueryNode.Raw);
						parent.addChild(node);
					}
				}
				else
				{
					if (callback != null && arrayType.equals("primitive") && StringUtils.isEmpty(shortName))
					{
						// Run the query client side
						callback.unsupported(expr);
						return null;
					}

					// Set the node depending on the parent query DSL
					if (parent.getName().equals("bool"))
					{
						if (StringUtils.isEmpty(binaryOperator))
							node = new QueryNode(QueryNode.Array, "must");
						else
							node = new QueryNode(QueryNode.Array, binaryOperator);
						parent.addChild(node);
						parent = node;

						// Create a node for the parent object
						node = new QueryNode(QueryNode.Object, "");
					}
					else
					{
						node = new QueryNode(QueryNode.Object, "");

						// Check if the binary operator is needed
						if (!StringUtils.isEmpty(binaryOperator) && !parent.getName().equals(binaryOperator))
						{
							parent.addChild(node);

							node2 = new QueryNode(QueryNode.Object, "bool");
							node.addChild(node2);

							QueryNode node3 = new QueryNode(QueryNode.Array, binaryOperator);
							node2.addChild(node3);
							parent = node3;

							node = new QueryNode(QueryNode.Object, "");
						}
					}

					// Add the comparison value
					if (!(compareTo instanceof ValueListExpression))
					{
						try
						{
							ConstantValue cv = compareTo.getValue();
							value = cv.getString("");

							if (callback != null && StringUtils.isEmpty(value) && functionName.equals("ids"))
							{
								callback.unsupported(expr);
								return null;
							}
							if ((sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && cv.getDataType() != DataType.NULL)
								value = formatDateValue(value, serverFormat);

							// Fix for wildcard searches
							if (functionName.equals("wildcard") && compPred.getOperator() != ComparisonOperator.CONTAINS && !shortName.equals("contains") && value.indexOf('%') < 0 && value.indexOf('_') < 0)
							{
								// Check for keyword field
								keyword = getKeywordSubfieldByName(fieldMetadata, alias, "keyword");

								if (analyzed && !StringUtils.isEmpty(keyword) && !nativeFunction)
								{
									sourceField += "." + keyword;
									analyzed = false;
								}

								functionName = "query_string";
							}

							// Check if the wild card function should be used.  If the column is analyzed, the value has to be escaped.
							if (functionName.equals("wildcard"))
							{
								// Check if the value needs escaping
								if (analyzed)
								{
									// Escaping changes the match semantics; if anything was
									// escaped, the callback is also told.
									if (callback != null)
									{
										String escaped = escapeQueryString(value);

										if (escaped.length() != value.length())
											callback.unsupported(expr);
										value = escaped;
									}
									else
										value = escapeQueryString(value);

									functionName = "query_string";
								}

								if (compPred.getOperator() != ComparisonOperator.CONTAINS && !shortName.equals("contains"))
									value = StringUtils.replace(StringUtils.replace(value, "%", "*"), "_", "?");
								else
									value = "*" + value + "*";
							}
							else if (!nativeFunction && functionName.equals("query_string"))
							{
								String[] adjusted = adjustQueryString(functionName, value, sqlType, analyzed);
								
								functionName = adjusted[0];
								value = adjusted[1];
							}

							addTermClause(node, functionName, compPred.getOperator(), sourceField, value, sqlType, rangeFormat, extraValues);
							parent.addChild(node);
						}
						catch (Exception ex)
						{
							throw new SchemaException("ElasticsearchAttributeBuilder", ExceptionUtils.describe(ex));
						}
					}
					else
					{
						ArrayList<String> arr = new ArrayList<String>();
						ValueListExpression values = (ValueListExpression)compareTo;
						ConstantValue cv = null;

						for (i=0; i<values.getValues().length; i++)
						{
							try
							{
								cv = values.getValues()[i].getValue();
							}
							catch (Exception ex)
							{
								throw new SchemaException("ElasticsearchAttributeBuilder", ExceptionUtils.describe(ex));
							}

							if (sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP)
								arr.add(formatDateValue(cv.getString(""), serverFormat));
							else
								arr.add(cv.getString(""));
						}

						// IN on _id becomes a single ids clause listing all values.
						if (functionName.equals("ids"))
						{
							QueryNode idsNode, arrayNode;

							idsNode = new QueryNode(QueryNode.Object, functionName);
							node.addChild(idsNode);
							arrayNode = new QueryNode(QueryNode.Array, "values");
							idsNode.addChild(arrayNode);

							for (String val: arr)
								arrayNode.addChild(new QueryNode(QueryNode.Value, "", val, getDataType(sqlType)));

							parent.addChild(node);
						}
						else
						{
							String tempFunction = functionName;
							boolean bool = false;

							for (String val: arr)
							{
								value = val;

								if (!nativeFunction && functionName.equals("query_string"))
								{
									String[] adjusted = adjustQueryString(functionName, val, sqlType, analyzed);
									tempFunction = adjusted[0];
									value = adjusted[1];
								}

								// A freshly created clause node is always named "", so each list
								// value is added as its own clause to the parent.
								if (node.getName().equals("should") || node.getName().equals("must_not"))
								{
									// Create a new table and add it to the node
									node2 = new QueryNode(QueryNode.Object, "");
									addTermClause(node2, tempFunction, compPred.getOperator(), sourceField, value, sqlType, extraValues);
									node.addChild(node2);
									bool = true;
								}
								else
								{
									// Create a new table and add it to the parent
									node2 = new QueryNode(QueryNode.Object, "");
									addTermClause(node2, tempFunction, compPred.getOperator(), sourceField, value, sqlType, extraValues);
									parent.addChild(node2);
								}
							}

							if (bool)
								parent.addChild(node);
						}
					}
				}
			}
		}

		if (queryNode != null)
		{
			StringBuilder sb = new StringBuilder();
			
			queryNode.write("", sb, false);
			
			return sb.toString();
		}
		else
			return null;
	}

	/**
	 * Returns a QueryNode object containing a geographic filter.
	 * @param function The function to use when building the filter.
	 * @param func The FunctionCall object containing the filter properties.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> for the SQL statement.
	 * @return A QueryNode containing a geographic filter.
	 * @throws SchemaException Thrown if the function is not formatted correctly.
	 */
	private QueryNode buildGeoFilter(String function, FunctionCall func, FieldMetadata fieldMetadata) throws SchemaException
	{
		QueryNode node = null;
		QueryNode filter = new QueryNode(QueryNode.Object, "filter");
		
		if (function.equals("geo_distance"))
		{
			// GEO_DISTANCE(column, point_lat_lon, distance)
			if (func.getArguments().size() != 3)
				throw new SchemaException("ElasticsearchAttributeBuilder", "The GEO_DISTANCE function must be in the form: GEO_DISTANCE(column, point_lat_lon, distance).");
			
			ColumnExpression column;
			String point, distance;

			node = new QueryNode(QueryNode.Object, "geo_distance");

			if (func.getArguments().get(0) instanceof ColumnReference)
			{
				// A column reference is in use
				column = (ColumnExpression)func.getArguments().get(0);
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");
			
			// Get the point value
			if (func.getArguments().get(1) instanceof ConstantExpression)
			{
				point = ((ConstantExpression)func.getArguments().get(1)).getValue().getString("");
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'point_lat_lon' parameter of the " + func.getName() + " is not a valid value.");
				
			node.addChild(new QueryNode(QueryNode.Value, StringUtils.toStr(fieldMetadata.getProperty(column.getName(), "other:sourcefield"), column.getName()), point, point.startsWith("[") || point.startsWith("{") ? QueryNode.Raw : QueryNode.String));
			
			// Get the distance value
			if (func.getArguments().get(2) instanceof ConstantExpression)
			{
				distance = ((ConstantExpression)func.getArguments().get(2)).getValue().getString("1mi");
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'distance' parameter of the " + func.getName() + " is not a valid value.");

			node.addChild(new QueryNode(QueryNode.Value, "distance", distance, QueryNode.String));
			filter.addChild(node);
		}
		else if (function.equals("geo_distance_range"))
		{
			// GEO_DISTANCE_RANGE(column, point_lat_lon, from_distance, to_distance)
			if (func.getArguments().size() != 4)
				throw new SchemaException("ElasticsearchAttributeBuilder", "The GEO_DISTANCE_RANGE function must be in the form: GEO_DISTANCE_RANGE(column, point_lat_lon, from_distance, to_distance).");
			
			ColumnExpression column;
			String point, from_distance, to_distance;

			node = new QueryNode(QueryNode.Object, "geo_distance_range");
			
			if (func.getArguments().get(0) instanceof ColumnReference)
			{
				// A column reference is in use
				column = (ColumnExpression)func.getArguments().get(0);
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");
			
			// Get the point value
			if (func.getArguments().get(1) instanceof ConstantExpression)
			{
				point = ((ConstantExpression)func.getArguments().get(1)).getValue().getString("");
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'point_lat_lon' parameter of the " + func.getName() + " is not a valid value.");
				
			node.addChild(new QueryNode(QueryNode.Value, StringUtils.toStr(fieldMetadata.getProperty(column.getName(), "other:sourcefield"), column.getName()), point, point.startsWith("[") || point.startsWith("{") ? QueryNode.Raw : QueryNode.String));
			
			// Get the from distance value
			if (func.getArguments().get(2) instanceof ConstantExpression)
			{
				from_distance = ((ConstantExpression)func.getArguments().get(2)).getValue().getString("1mi");
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'from_distance' parameter of the " + func.getName() + " is not a valid value.");

			node.addChild(new QueryNode(QueryNode.Value, "from", from_distance, QueryNode.String));

			// Get the to distance value
			if (func.getArguments().get(3) instanceof ConstantExpression)
			{
				to_distance = ((ConstantExpression)func.getArguments().get(3)).getValue().getString("2mi");
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'from_distance' parameter of the " + func.getName() + " is not a valid value.");
			
			node.addChild(new QueryNode(QueryNode.Value, "to", to_distance, QueryNode.String));
			filter.addChild(node);
		}
		else if (function.equals("geo_bounding_box"))
		{
			// GEO_BOUNDING_BOX(column, top_left, bottom_right)
			// GEO_BOUNDING_BOX(column, top, left, bottom, right)
			if (func.getArguments().size() != 3 && func.getArguments().size() != 5)
				throw new SchemaException("ElasticsearchAttributeBuilder", "The GEO_BOUNDING_BOX function must be in one of the forms: GEO_BOUNDING_BOX(column, top_left, bottom_right) or GEO_BOUNDING_BOX(column, top, left, bottom, right).");
			
			String top_left, bottom_right, top, left, bottom, right;
			ColumnExpression column = null;
			node = null;
			QueryNode fieldNode;

			if (func.getArguments().get(0) instanceof ColumnReference)
				column = (ColumnExpression)func.getArguments().get(0);
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");

			node = new QueryNode(QueryNode.Object, "geo_bounding_box");
			fieldNode = new QueryNode(QueryNode.Object, StringUtils.toStr(fieldMetadata.getProperty(column.getName(), "other:sourcefield"), column.getName()));
			
			if (func.getArguments().size() == 3)
			{
				// Get the top left value
				if (func.getArguments().get(1) instanceof ConstantExpression)
				{
					top_left = ((ConstantExpression)func.getArguments().get(1)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'top_left' parameter of the " + func.getName() + " is not a valid value.");
				
				fieldNode.addChild(new QueryNode(QueryNode.Value, "top_left", top_left, top_left.startsWith("[") || top_left.startsWith("{") ? QueryNode.Raw : QueryNode.String));

				// Get the bottom right value
				if (func.getArguments().get(2) instanceof ConstantExpression)
				{
					bottom_right = ((ConstantExpression)func.getArguments().get(2)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'top_left' parameter of the " + func.getName() + " is not a valid value.");

				fieldNode.addChild(new QueryNode(QueryNode.Value, "bottom_right", bottom_right, bottom_right.startsWith("[") || bottom_right.startsWith("{") ? QueryNode.Raw : QueryNode.String));
			}
			else if (func.getArguments().size() == 5)
			{
				// Get the top value
				if (func.getArguments().get(1) instanceof ConstantExpression)
				{
					top = ((ConstantExpression)func.getArguments().get(1)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'top' parameter of the " + func.getName() + " is not a valid value.");

				fieldNode.addChild(new QueryNode(QueryNode.Value, "top", top, QueryNode.Numeric));

				// Get the left value
				if (func.getArguments().get(2) instanceof ConstantExpression)
				{
					left = ((ConstantExpression)func.getArguments().get(2)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'left' parameter of the " + func.getName() + " is not a valid value.");

				fieldNode.addChild(new QueryNode(QueryNode.Value, "left", left, QueryNode.Numeric));

				// Get the bottom value
				if (func.getArguments().get(3) instanceof ConstantExpression)
				{
					bottom = ((ConstantExpression)func.getArguments().get(3)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'bottom' parameter of the " + func.getName() + " is not a valid value.");

				fieldNode.addChild(new QueryNode(QueryNode.Value, "bottom", bottom, QueryNode.Numeric));

				// Get the right value
				if (func.getArguments().get(4) instanceof ConstantExpression)
				{
					right = ((ConstantExpression)func.getArguments().get(4)).getValue().getString("");
				}
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'right' parameter of the " + func.getName() + " is not a valid value.");

				fieldNode.addChild(new QueryNode(QueryNode.Value, "right", right, QueryNode.Numeric));
			}

			node.addChild(fieldNode);
			filter.addChild(node);
		}
		else if (function.equals("geo_shape"))
		{
			// GEO_SHAPE(column, shape_type, coordinates [, relation])
			if (func.getArguments().size() != 3 && func.getArguments().size() != 4)
				throw new SchemaException("ElasticsearchAttributeBuilder", "The GEO_SHAPE function must be in the form: GEO_SHAPE(column, shape_type, coordinates [, relation]).");
			
			ColumnExpression column;
			String coordinates;
			node = null;
			QueryNode fieldNode, shapeNode;

			if (func.getArguments().get(0) instanceof ColumnReference)
			{
				column = (ColumnExpression)func.getArguments().get(0);
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");

			node = new QueryNode(QueryNode.Object, "geo_shape");
			fieldNode = new QueryNode(QueryNode.Object, StringUtils.toStr(fieldMetadata.getProperty(column.getName(), "other:sourcefield"), column.getName()));
			shapeNode = new QueryNode(QueryNode.Object, "shape");

			// Get the shape_type
			if (func.getArguments().get(1) instanceof ConstantExpression)
				shapeNode.addChild(new QueryNode(QueryNode.Value, "type", ((ConstantExpression)func.getArguments().get(1)).getValue().getString("point"), QueryNode.String));
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'shape_type' parameter of the " + func.getName() + " is not a valid value.");

			// Get the coordinates
			if (func.getArguments().get(2) instanceof ConstantExpression)
			{
				coordinates = ((ConstantExpression)func.getArguments().get(2)).getValue().getString("");
				shapeNode.addChild(new QueryNode(QueryNode.Value, "coordinates", coordinates, coordinates.startsWith("[") || coordinates.startsWith("{") ? QueryNode.Raw : QueryNode.String));
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'coordinates' parameter of the " + func.getName() + " is not a valid value.");

			fieldNode.addChild(shapeNode);
			
			// Get the relation if it is present
			if (func.getArguments().size() == 4)
			{
				if (func.getArguments().get(3) instanceof ConstantExpression)
					fieldNode.addChild(new QueryNode(QueryNode.Value, "relation", ((ConstantExpression)func.getArguments().get(3)).getValue().getString(""), QueryNode.String));
				else
					throw new SchemaException("ElasticsearchAttributeBuilder", "The 'relation' parameter of the " + func.getName() + " is not a valid value.");
			}
			
			node.addChild(fieldNode);
			filter.addChild(node);
		}
		else if (function.equals("geo_polygon"))
		{
			// GEO_POLYGON(column, points)
			if (func.getArguments().size() != 2)
				throw new SchemaException("ElasticsearchAttributeBuilder", "The GEO_POLYGON function must be in the form: GEO_POLYGON(column, points).");
			
			ColumnExpression column;
			String points;
			node = null;
			QueryNode fieldNode;

			if (func.getArguments().get(0) instanceof ColumnReference)
			{
				column = (ColumnExpression)func.getArguments().get(0);
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", func.getName() + " syntax is invalid.  The parameter must be a valid column.");

			node = new QueryNode(QueryNode.Object, "geo_polygon");
			fieldNode = new QueryNode(QueryNode.Object, StringUtils.toStr(fieldMetadata.getProperty(column.getName(), "other:sourcefield"), column.getName()));

			if (func.getArguments().get(1) instanceof ConstantExpression)
			{
				points = ((ConstantExpression)func.getArguments().get(1)).getValue().getString("");
				fieldNode.addChild(new QueryNode(QueryNode.Value, "points", points, points.startsWith("[") || points.startsWith("{") ? QueryNode.Raw : QueryNode.String));
			}
			else
				throw new SchemaException("ElasticsearchAttributeBuilder", "The 'points' parameter of the " + func.getName() + " is not a valid value.");

			node.addChild(fieldNode);
			filter.addChild(node);
		}
		else
			throw new SchemaException("ElasticsearchAttributeBuilder", "The " + func.getName() + " is not a valid function.");
		
		return filter;
	}

	/**
	 * Returns the name of a field's subfield of the given type if one is present.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object associated with the SQL statement.
	 * @param name The name of the field.
	 * @param keyword The subfield type to search for.
	 * @return The name of the subfield if one exists, or an empty string if it does not.
	 */
	private String getKeywordSubfieldByName(FieldMetadata fieldMetadata, String name, String keyword) throws SchemaException
	{
		return getKeywordSubfield(fieldMetadata, fieldMetadata.getIndex(name), keyword);
	}

	/**
	 * Returns the name of a field's subfield of the given type if one is present.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object associated with the SQL statement.
	 * @param index The numeric index of the field.
	 * @param keyword The subfield type to search for.
	 * @return The name of the subfield if one exists, or an empty string if it does not.
	 */
	private String getKeywordSubfield(FieldMetadata fieldMetadata, int index, String keyword) throws SchemaException
	{
		String result = "";
		
		if (!StringUtils.isEmpty(fieldMetadata.getProperty(index, "other:fieldtypes")))
		{
			String[] fieldTypes = StringUtils.split(fieldMetadata.getProperty(index, "other:fieldtypes"), false, ";");
			
			for (int i=0; i<fieldTypes.length; i++)
			{
				if (fieldTypes[i].equals(keyword))
				{
					result = StringUtils.split(fieldMetadata.getProperty(index, "other:fieldnames"), false, ";")[i];
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the column name of the first comparison in an expression.
	 * @param obj - Could be a LogicalPredicate, NotExpression, or ComparisonPredicate
	 * @return The column name, or an empty string if none is found.
	 * @throws SchemaException Thrown if the operation fails.
	 */
	private String getFieldName(Expression obj) throws SchemaException
	{
		// Only the leftmost leaf of nested AND/OR chains is inspected.
		while (obj instanceof LogicalPredicate)
			obj = ((LogicalPredicate)obj).getLeft();

		if (obj instanceof NotExpression)
			obj = ((NotExpression)obj).getInner();

		String leftName = "";

		if (obj instanceof ComparisonPredicate)
		{
			if (((ComparisonPredicate)obj).getLeft() instanceof ColumnExpression)
				leftName = ((ComparisonPredicate)obj).getLeftName();
			else if (((ComparisonPredicate)obj).getRight() instanceof ColumnExpression)
				leftName = ((ComparisonPredicate)obj).getRightName();
		}

		return leftName;
	}

	/**
	 * Sets additional columns as keys for a DELETE or UPDATE statement.
	 * @param documentKey The DocumentKey to receive the additional keys.
	 * @param predicate The WHERE clause of the statement, containing a possible complex combination of Boolean clauses.
	 * @param fieldMetadata The <a href="FieldMetadata.html">FieldMetadata</a> object with the field metadata.
	 * @param paramSource The ParamSource associated with the filter, if applicable.
	 * @param parameters The <a href="ParameterMap.html">ParameterMap</a> associated with the filter, if applicable.
	 * @throws SchemaException Thrown if the predicate or columns are not found.
	 */
	public void buildKeyCriteria(DocumentKey documentKey, Expression predicate, FieldMetadata fieldMetadata, ParamSource paramSource, ParameterMap parameters) throws SchemaException
	{
		if (predicate instanceof LogicalPredicate)
		{
			// Key criteria allow at most one AND of two comparisons.
			if (!(((LogicalPredicate)predicate).getLeft() instanceof ComparisonPredicate) || !(((LogicalPredicate)predicate).getRight() instanceof ComparisonPredicate))
				throw new SchemaException("ElasticsearchAttributeBuilderNONPK", "Unsupported criteria for UPDATE, UPSERT, or DELETE statement");

			buildKeyCriteria(documentKey, ((LogicalPredicate)predicate).getLeft(), fieldMetadata, paramSource, parameters);
			buildKeyCriteria(documentKey, ((LogicalPredicate)predicate).getRight(), fieldMetadata, paramSource, parameters);
		}
		else if (predicate instanceof ComparisonPredicate)
		{
			ComparisonPredicate cmpPred = (ComparisonPredicate)predicate;
			ColumnExpression column = null;
			Expression compareTo = null;
			FunctionCall func = null;

			if (cmpPred.getLeft() instanceof FunctionCall)
			{
				func = (FunctionCall)cmpPred.getLeft();
				compareTo = cmpPred.getRight();
			}
			else if (cmpPred.getRight() instanceof FunctionCall)
			{
				func = (FunctionCall)cmpPred.getRight();
				compareTo = cmpPred.getLeft();
			}
			
			if (func != null)
				throw new SchemaException("ElasticsearchAttributeBuilder", "Formulas cannot be used in the WHERE clause of UPDATE or DELETE statements.");

			if (cmpPred.getLeft() instanceof ColumnExpression)
			{
				column = (ColumnExpression)cmpPred.getLeft();
				compareTo = cmpPred.getRight();
			}
			else if (cmpPred.getRight() instanceof ColumnExpression)
			{
				column = (ColumnExpression)cmpPred.getRight();
				compareTo = cmpPred.getLeft();
			}

			if (column != null)
			{
				try
				{
					// Get the column
					ConstantValue cv = compareTo.getValue();
					String keyName = "";
					boolean other = false;
					
					// Only document id and routing columns form a key; any other column clears
					// both and throws.
					if (fieldMetadata.isDocumentId(column.getName()))
						keyName = "docid";
					else if (!StringUtils.isEmpty(fieldMetadata.getRouting(column.getName())))
						keyName = "routing";
					else
						other = true;
					
					if (documentKey != null)
					{
						if (!other)
						{
							documentKey.setValue(keyName, cv.getString(""));
						}
						else
						{
							// Clear document ID and routing, because the other criteria must be used
							if (!StringUtils.isEmpty(documentKey.getValue("docid")))
								documentKey.setValue("docid", "");
							if (!StringUtils.isEmpty(documentKey.getValue("routing")))
								documentKey.setValue("routing", "");
						}
					}
					
					if (other)
						throw new SchemaException("ElasticsearchAttributeBuilderNONPK", "UPDATE or DELETE criteria is not valid primary key criteria");
				}
				catch (Exception ex)
				{
					if (ex instanceof SchemaException)
						throw (SchemaException)ex;
					
					throw new SchemaException("ElasticsearchAttributeBuilder", ExceptionUtils.describe(ex));
				}
			}
		}
	}

	/**
	 * Performs escaping for the Query String type.
	 * @param value The string to escape.
	 * @return The escaped string.
	 */
	private String escapeQueryString(String value) throws SchemaException
	{
		if (StringUtils.isEmpty(value))
			return value;
		
		// Add escape characters
		if (value.indexOf('\\') >= 0)
			value = StringUtils.replace(value, "\\", "\\\\");
		if (value.indexOf('+') >= 0)
			value = StringUtils.replace(value, "+", "\\+");
		if (value.indexOf('-') >= 0)
			value = StringUtils.replace(value, "-", "\\-");
		if (value.indexOf('=') >= 0)
			value = StringUtils.replace(value, "=", "\\=");
		if (value.indexOf("&&") >= 0)
			value = StringUtils.replace(value, "&&", "\\&&");
		if (value.indexOf("||") >= 0)
			value = StringUtils.replace(value, "||", "\\||");
		if (value.indexOf('>') >= 0)
			value = StringUtils.replace(value, ">", "\\>");
		if (value.indexOf('<') >= 0)
			value = StringUtils.replace(value, "<", "\\<");
		if (value.indexOf('!') >= 0)
			value = StringUtils.replace(value, "!", "\\!");
		if (value.indexOf('(') >= 0)
			value = StringUtils.replace(value, "(", "\\(");
		if (value.indexOf(')') >= 0)
			value = StringUtils.replace(value, ")", "\\)");
		if (value.indexOf('{') >= 0)
			value = StringUtils.replace(value, "{", "\\{");
		if (value.indexOf('}') >= 0)
			value = StringUtils.replace(value, "}", "\\}");
		if (value.indexOf('[') >= 0)
			value = StringUtils.replace(value, "[", "\\[");
		if (value.indexOf(']') >= 0)
			value = StringUtils.replace(value, "]", "\\]");
		if (value.indexOf('^') >= 0)
			value = StringUtils.replace(value, "^", "\\^");
		if (value.indexOf('\"') >= 0)
			value = StringUtils.replace(value, "\"", "\\\"");
		if (value.indexOf('~') >= 0)
			value = StringUtils.replace(value, "~", "\\~");
		if (value.indexOf('*') >= 0)
			value = StringUtils.replace(value, "*", "\\*");
		if (value.indexOf('?') >= 0)
			value = StringUtils.replace(value, "?", "\\?");
		if (value.indexOf(':') >= 0)
			value = StringUtils.replace(value, ":", "\\:");
		if (value.indexOf('/') >= 0)
			value = StringUtils.replace(value, "/", "\\/");
		if (value.indexOf(' ') >= 0)
			value = StringUtils.replace(value, " ", "\\ ");
		
		return value;
	}

	/**
	 * Controls several aspects of query string processing.
	 * @param function The query DSL function to use.
	 * @param value The query string value.
	 * @param dataType The database data type.
	 * @param analyzed True if the term is analyzed.
	 * @return An array with function and value possibly modified.
	 */
	private String[] adjustQueryString(String function, String value, int dataType, boolean analyzed) throws SchemaException
	{
		if (dataType == Types.VARCHAR)
		{
			// Values with spaces switch to a phrase or wildcard query.  Otherwise quotes will have to be added.
			if (value.indexOf(' ') > 0)
			{
				// Use match phrase for analyzed columns, otherwise a wildcard
				if (analyzed)
					function = "match_phrase";
				else
					function = "wildcard";
			}
			else
			{
				// Escape the string
				if (function.equals("query_string"))
					value = escapeQueryString(value);
				
				if (analyzed)
				{
					// Surround the word in quotes
					value = "\"" + value + "\"";
				}
				else
				{
					// If this is an empty value, only surround in quotes
					if (StringUtils.isEmpty(value))
					{
						value = "\"" + value + "\"";
					}
					else
					{
						// Unanalyzed words match several casings, for example "abc" gives "abc" OR
						// "ABC" OR "abc" OR "Abc".
						value = "\"" + value + "\" OR \"" + value.toUpperCase() + "\" OR \"" + value.toLowerCase() + "\" OR \"" + value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase() + "\"";
					}
				}
			}
		}
		else
		{
			// Add escape characters
			if (function.equals("query_string"))
				value = escapeQueryString(value);
		}
		
		return new String[] { function, value };
	}

	/**
	 * Adds a query clause to a statement.
	 */
	private void addTermClause(QueryNode node, String function, ComparisonOperator compPredOp, String fieldName, String value, int sqlType, ArrayList<QueryNode> extraValues) throws SchemaException
	{
		addTermClause(node, function, compPredOp, fieldName, value, sqlType, null, extraValues);
	}

	/**
	 * Adds a query clause to a statement.
	 */
	private void addTermClause(QueryNode node, String function, ComparisonOperator compPredOp, String fieldName, String value, int sqlType, String format, ArrayList<QueryNode> extraValues) throws SchemaException
	{
		QueryNode clause = new QueryNode(QueryNode.Object, function);
		node.addChild(clause);
		if (function.equals("range"))
		{
			// Add the range operator
			QueryNode fieldNode = new QueryNode(QueryNode.Object, fieldName);
			if (compPredOp == ComparisonOperator.BIGGER)
				fieldNode.addChild(new QueryNode(QueryNode.Value, "gt", value, getDataType(sqlType)));
			else if (compPredOp == ComparisonOperator.BIGGER_EQUAL)
				fieldNode.addChild(new QueryNode(QueryNode.Value, "gte", value, getDataType(sqlType)));
			else if (compPredOp == ComparisonOperator.SMALLER)
				fieldNode.addChild(new QueryNode(QueryNode.Value, "lt", value, getDataType(sqlType)));
			else if (compPredOp == ComparisonOperator.SMALLER_EQUAL)
				fieldNode.addChild(new QueryNode(QueryNode.Value, "lte", value, getDataType(sqlType)));

			if (!StringUtils.isEmpty(format))
				fieldNode.addChild(new QueryNode(QueryNode.Value, "format", format, QueryNode.String));
			
			clause.addChild(fieldNode);
		}
		else if (function.equals("exists"))
		{
			clause.addChild(new QueryNode(QueryNode.Value, "field", fieldName, QueryNode.String));
		}
		else if (function.equals("common"))
		{
			QueryNode fieldNode = new QueryNode(QueryNode.Object, fieldName);
			clause.addChild(fieldNode);
			fieldNode.addChild(new QueryNode(QueryNode.Value, "query", value, QueryNode.String));
			for (QueryNode n: extraValues)
				fieldNode.addChild(n);
		}
		else if (function.equals("ids"))
		{
			QueryNode idsNode = new QueryNode(QueryNode.Array, "values");
			idsNode.addChild(new QueryNode(QueryNode.Value, "", value, QueryNode.String));
			clause.addChild(idsNode);
		}
		else if (function.equals("query_string"))
		{
			clause.addChild(new QueryNode(QueryNode.Value, "default_field", fieldName, QueryNode.String));
			clause.addChild(new QueryNode(QueryNode.Value, "query", value, QueryNode.String));
		}
		else if (function.equals("match_all"))
		{
			// Nothing to do, this clause uses no arguments
		}
		else if (function.equals("parent_id"))
		{
			clause.addChild(new QueryNode(QueryNode.Value, "type", fieldName, QueryNode.String));
			clause.addChild(new QueryNode(QueryNode.Value, "id", value, QueryNode.String));
		}
		else
		{
			clause.addChild(new QueryNode(QueryNode.Value, fieldName, value, getDataType(sqlType)));
		}
	}
	
	/**
	 * Formats a date string to a specified date layout.
	 * @param dtString The date string.
	 * @param formatString The format string.
	 * @return The formatted date string.
	 * @throws SchemaException Thrown if the date could not be formatted.
	 */
	public static String formatDateValue(String dtString, String formatString) throws SchemaException
	{
		if (StringUtils.isEmpty(dtString))
			return null;
		
		if (formatString == null)
			formatString = "";
		
		DateTimeValue dt = new DateTimeValue().parse(dtString);
		String[] formats = StringUtils.split(formatString, true, "||");

		// Initialize the date formats
		initDateFormats();
		
		// Only the first format is used
		for (int i=0; i<formats.length; i++)
		{
			String key = formats[i].toLowerCase();
			
			// Lookup the date format in the dateFormats dictionary
			if (dateFormats.containsKey(key))
			{
				String format = dateFormats.get(key);

				// A format ending in 'z' is passed false as the second argument, others true.
				return dt.format(format, format.charAt(format.length() - 1) != 'z');
			}
			else if (key.equals("epoch_millis"))
			{
				return StringUtils.toStringValue(dt.epochMillis());
			}
			else if (key.equals("epoch_second"))
			{
				return StringUtils.toStringValue(dt.epochSeconds());
			}
			else if (key.equals("basic_week_date") || key.equals("strict_basic_week_date"))
			{
				// Basic Year-Week-Day
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + "-" + StringUtils.padTwo(dt.dayOfWeek());
			}
			else if (key.equals("basic_week_date_time") || key.equals("strict_basic_week_date_time"))
			{
				// Basic Year-Week-Day time
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + StringUtils.padTwo(dt.dayOfWeek()) + "'T'" + dt.format("HH:mm:ss.SSSZ", true);
			}
			else if (key.equals("basic_week_date_time_no_millis") || key.equals("strict_basic_week_date_time_no_millis"))
			{
				// Basic Year-Week-Day time (no milliseconds)
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + StringUtils.padTwo(dt.dayOfWeek()) + "'T'" + dt.format("HH:mm:ssZ", true);
			}
			else if (key.equals("week_date") || key.equals("strict_week_date"))
			{
				// Year-Week-Day
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + "-" + StringUtils.padTwo(dt.dayOfWeek());
			}
			else if (key.equals("week_date_time") || key.equals("strict_week_date_time"))
			{
				// Year-Week-Day time
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + "-" + StringUtils.padTwo(dt.dayOfWeek()) + "'T'" + dt.format("HH:mm:ss.SSSZZ", true);
			}
			else if (key.equals("week_date_time_no_millis") || key.equals("strict_week_date_time_no_millis"))
			{
				// Year-Week-Day time (no milliseconds)
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + "-" + StringUtils.padTwo(dt.dayOfWeek()) + "'T'" + dt.format("HH:mm:ssZZ", true);
			}
			else if (key.equals("weekyear") || key.equals("strict_weekyear"))
			{
				// Year
				return StringUtils.padTwo(dt.weekYear());
			}
			else if (key.equals("weekyear_week") || key.equals("strict_weekyear_week"))
			{
				// Year-Week
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear());
			}
			else if (key.equals("weekyear_week_day") || key.equals("strict_weekyear_week_day"))
			{
				// Year-Week-Day
				return StringUtils.padTwo(dt.weekYear()) + "-'W'" + StringUtils.padTwo(dt.weekOfYear()) + "-" + StringUtils.padTwo(dt.dayOfWeek());
			}

			// Default, just try to format directly
			return dt.format(formats[i], true);
		}
		
		// An empty format list yields epoch milliseconds.
		return StringUtils.toStringValue(dt.epochMillis());
	}
	
	/**
	 * Tries each format in order to parse the datetime.
	 * @param value The date string
	 * @param formats Possible datetime formats
	 * @return A formatted datetime, or the original value if it cannot be parsed.
	 * @throws SchemaException Thrown if the operation fails.
	 */
	public static String parseDateValue(String value, String[] formats) throws SchemaException
	{
		if (value == null)
			return null;
		if (value.length() == 0)
			return "";
		
		if (formats == null)
			formats = new String[0];

		DateTimeValue result = null;

		// Initialize the date formats
		initDateFormats();
		
		for (int i=0; i<formats.length; i++)
		{
			try
			{
				if (dateFormats.containsKey(formats[i]))
				{
					// Value already in the correct format
					return value;
				}
				else
				{
					if (formats[i].equals("epoch_millis"))
					{
						long millis = StringUtils.toLong(value, 0L);
						
						// Values of 0 or less, or non-numbers, leave result null so the next
						// format is tried.
						if (millis > 0)
							result = DateTimeValue.fromEpochMillis(millis, true);
					}
					else if (formats[i].equals("epoch_second"))
					{
						long seconds = StringUtils.toLong(value, 0L);
						
						if (seconds > 0)
							result = DateTimeValue.fromEpochSeconds(seconds, true);
					}
					else if (formats[i].startsWith("basic_week_date") || formats[i].startsWith("strict_basic_week_date"))
					{
						// Fixed offsets assume the exact layout; short values throw and the empty
						// catch moves to the next format.
						int year = StringUtils.toInt(value.substring(0, 4), 0);
						int weeks = StringUtils.toInt(value.substring(7, 9), 0);
						int days = StringUtils.toInt(value.substring(9, 10), 0);
						
						result = new DateTimeValue(year, 1, 1, 0, 0, 0, 0);
						result.addDays(weeks * 7 + days);

						// Check for time
						if (formats[i].startsWith("basic_week_date_time") || formats[i].startsWith("strict_basic_week_date_time"))
						{
							String s = padWithZeros(year, 4) + "-" + padWithZeros(result.month(), 2) + "-" + padWithZeros(result.dayOfMonth(), 2) + "'T'" + padWithZeros(StringUtils.toInt(value.substring(13, 15), 0), 2) + padWithZeros(StringUtils.toInt(value.substring(15, 17), 0), 2) + padWithZeros(StringUtils.toInt(value.substring(17, 19), 0), 2) + "." + (formats[i].equals("basic_week_date_time_no_millis") || formats[i].equals("strict_basic_week_date_time_no_millis") ? "000" + value.substring(19) : padWithZeros(StringUtils.toInt(value.substring(20, 23), 0), 3) + value.substring(23));

							result = DateTimeValue.parse(s, "yyyy-MM-dd'T'HHmmss.SSSZ");
						}
					}
					else if (formats[i].startsWith("week_date") || formats[i].startsWith("strict_week_date"))
					{
						int year = StringUtils.toInt(value.substring(0, 4), 0);
						int weeks = StringUtils.toInt(value.substring(8, 10), 0);
						int days = StringUtils.toInt(value.substring(11, 12), 0);
						
						result = new DateTimeValue(year, 1, 1, 0, 0, 0, 0);
						result.addDays(weeks * 7 + days);

						// Check for time
						if (formats[i].startsWith("week_date_time") || formats[i].startsWith("strict_week_date_time"))
						{
							String s = padWithZeros(year, 4) + "-" + padWithZeros(result.month(), 2) + "-" + padWithZeros(result.dayOfMonth(), 2) + "'T'" + padWithZeros(StringUtils.toInt(value.substring(15, 17), 0), 2) + padWithZeros(StringUtils.toInt(value.substring(18, 20), 0), 2) + padWithZeros(StringUtils.toInt(value.substring(21, 23), 0), 2) + "." + (formats[i].equals("week_date_time_no_millis") || formats[i].equals("strict_week_date_time_no_millis") ? "000" + value.substring(23) : padWithZeros(StringUtils.toInt(value.substring(24, 27), 0), 3) + value.substring(27));

							result = DateTimeValue.parse(s, "yyyy-MM-dd'T'HHmmss.SSSZZ");
						}
					}
					else if (formats[i].startsWith("weekyear") || formats[i].startsWith("strict_weekyear"))
					{
						int year = StringUtils.toInt(value.substring(0, 4), 0);
						
						result = new DateTimeValue(year, 1, 1, 0, 0, 0, 0);

						int weeks = 0;
						int days = 0;
						
						// Check for weeks
						if (formats[i].startsWith("weekyear_week") || formats[i].startsWith("strict_weekyear_week"))
						{
							weeks = StringUtils.toInt(value.substring(8, 10), 0);
							
							// Check for days
							if (formats[i].equals("weekyear_week_day") || formats[i].equals("strict_weekyear_week_day"))
								days = StringUtils.toInt(value.substring(11, 12), 0);
							
							result.addDays(weeks * 7 + days);
						}
					}
					else
						result = DateTimeValue.parse(value, formats[i], true);
				}
			}
			catch (Exception ex) {}
			
			if (result != null)
				break;
		}

		if (result == null)
		{
			try
			{
				// Just attempt automatic parsing as a last ditch effort
				result = DateTimeValue.parse(value, true);
			}
			catch (Exception ex)
			{
				// Return the original value if it is not in a proper format
				return value;
			}			
		}
		
		// Parsed values come back as yyyy-MM-dd'T'HH:mm:ss; unparseable ones are returned
		// unchanged.
		return result.format("yyyy-MM-dd'T'HH:mm:ss", true);
	}
	
	/**
	 * Pads a number with leading zeros if necessary.
	 * @param value The number to pad.
	 * @param count The target number of digits.
	 * @return The input number padded with zeros.
	 */
	private static String padWithZeros(int value, int count)
	{
		int length = 1;
		
		// Counts digits; for example 7 padded to 3 gives "007", and 0 counts as one digit.
		for (int i=10; value/i > 0; i*=10)
			length++;
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=length; i<count; i++)
			sb.append("0");
		
		sb.append(value);
		
		return sb.toString();
	}
	
	/**
	 * Maps java.sql.Types type values to JSON data types.
	 */
	public int getDataType(int sqlType)
	{
		switch(sqlType)
		{
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				return QueryNode.Numeric;
			case Types.BOOLEAN:
				return QueryNode.Boolean;
			default:
				return QueryNode.String;
		}
	}
	
	/**
	 * Initializes the native query DSL compatible WHERE clause function names.
	 */
	public static synchronized void initFunctionNames()
	{
		// This code only needs to be run once
		if (nativeFunctionNames != null)
			return;

		nativeFunctionNames = new Hashtable<String, String>();
		nativeFunctionNames.put("filter", "");
		nativeFunctionNames.put("dslquery", "");
		nativeFunctionNames.put("common", "common");
		nativeFunctionNames.put("match", "match");
		nativeFunctionNames.put("match_phrase", "match_phrase");
		nativeFunctionNames.put("match_phrase_prefix", "match_phrase_prefix");
		nativeFunctionNames.put("regexp", "regexp");
		nativeFunctionNames.put("term", "term");
		// Geo functions are built by buildGeoFilter; the mapped name is only used to accept them.
		nativeFunctionNames.put("geo_distance", "match_all");
		nativeFunctionNames.put("geo_distance_range", "match_all");
		nativeFunctionNames.put("geo_bounding_box", "match_all");
		nativeFunctionNames.put("geo_shape", "match_all");
		nativeFunctionNames.put("geo_polygon", "match_all");
	}

	/**
	 * Initializes the Elasticsearch functions that are not part of the Query DSL language.
	 */
	public static synchronized void initPredicateNames()
	{
		// This code only needs to be run once
		
		if (fallbackFunctionNames != null)
			return;

		fallbackFunctionNames = new Hashtable<String, String>();
		fallbackFunctionNames.put("inarray", "");
		fallbackFunctionNames.put("contains", "wildcard");
	}

	/**
	 * Initializes the date format dictionary.
	 */
	public static synchronized void initDateFormats()
	{
		// This code only needs to be run once
		if (dateFormats != null)
			return;

		dateFormats = new Hashtable<String, String>();
		
		dateFormats.put("date_optional_time", "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("strict_date_optional_time", "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("basic_date", "yyyyMMdd");
		dateFormats.put("basic_date_time", "yyyyMMdd'T'HHmmss.SSSzz");
		dateFormats.put("basic_date_time_no_millis", "yyyyMMdd'T'HHmmsszz");
		dateFormats.put("basic_ordinal_date", "yyyyDDD");
		dateFormats.put("basic_ordinal_date_time", "yyyyDDD'T'HHmmss.SSSzz");
		dateFormats.put("basic_ordinal_date_time_no_millis", "yyyyDDD'T'HHmmsszz");
		dateFormats.put("basic_time", "HHmmss.SSSzz");
		dateFormats.put("basic_time_no_millis", "HHmmsszz");
		dateFormats.put("basic_t_time", "'T'HHmmss.SSSzz");
		dateFormats.put("basic_t_time_no_millis", "'T'HHmmssZ");
		dateFormats.put("date", "yyyy-MM-dd");
		dateFormats.put("strict_date", "yyyy-MM-dd");
		dateFormats.put("date_hour", "yyyy-MM-dd'T'HH");
		dateFormats.put("strict_date_hour", "yyyy-MM-dd'T'HH");
		dateFormats.put("date_hour_minute", "yyyy-MM-dd'T'HH:mm");
		dateFormats.put("strict_date_hour_minute", "yyyy-MM-dd'T'HH:mm");
		dateFormats.put("date_hour_minute_second", "yyyy-MM-dd'T'HH:mm:ss");
		dateFormats.put("strict_date_hour_minute_second", "yyyy-MM-dd'T'HH:mm:ss");
		dateFormats.put("date_hour_minute_second_fraction", "yyyy-MM-dd'T'HH:mm:ss.SSS");
		dateFormats.put("strict_date_hour_minute_second_fraction", "yyyy-MM-dd'T'HH:mm:ss.SSS");
		dateFormats.put("date_hour_minute_second_millis", "yyyy-MM-dd'T'HH:mm:ss.SSS");
		dateFormats.put("strict_date_hour_minute_second_millis", "yyyy-MM-dd'T'HH:mm:ss.SSS");
		dateFormats.put("date_time", "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("strict_date_time", "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("date_time_no_millis", "yyyy-MM-dd'T'HH:mm:sszzzz");
		dateFormats.put("strict_date_time_no_millis", "yyyy-MM-dd'T'HH:mm:sszzzz");
		dateFormats.put("yyyy-mm-dd hh:mm:ss z", "yyyy-MM-dd hh:mm:ss z");
		dateFormats.put("yyyy-mm-dd hh:mm z", "yyyy-MM-dd hh:mm z");
		dateFormats.put("hour", "HH");
		dateFormats.put("strict_hour", "HH");
		dateFormats.put("hour_minute", "HH:mm");
		dateFormats.put("strict_hour_minute", "HH:mm");
		dateFormats.put("hour_minute_second", "HH:mm:ss");
		dateFormats.put("strict_hour_minute_second", "HH:mm:ss");
		dateFormats.put("hour_minute_second_fraction", "HH:mm:ss.SSS");
		dateFormats.put("strict_hour_minute_second_fraction", "HH:mm:ss.SSS");
		dateFormats.put("hour_minute_second_millis", "HH:mm:ss.SSS");
		dateFormats.put("strict_hour_minute_second_millis", "HH:mm:ss.SSS");
		dateFormats.put("ordinal_date", "yyyy-DDD");
		dateFormats.put("strict_ordinal_date", "yyyy-DDD");
		dateFormats.put("ordinal_date_time", "yyyy-DDD'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("strict_ordinal_date_time", "yyyy-DDD'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("ordinal_date_time_no_millis", "yyyy-DDD'T'HH:mm:sszzzz");
		dateFormats.put("strict_ordinal_date_time_no_millis", "yyyy-DDD'T'HH:mm:sszzzz");
		dateFormats.put("time", "HH:mm:ss.SSSzzzzz");
		dateFormats.put("strict_time", "HH:mm:ss.SSSzzzz");
		dateFormats.put("time_no_millis", "HH:mm:sszzzz");
		dateFormats.put("strict_time_no_millis", "HH:mm:sszzzz");
		dateFormats.put("t_time", "'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("strict_t_time", "'T'HH:mm:ss.SSSzzzz");
		dateFormats.put("t_time_no_millis", "'T'HH:mm:sszzzz");
		dateFormats.put("strict_t_time_no_millis", "'T'HH:mm:sszzzz");
		dateFormats.put("year", "yyyy");
		dateFormats.put("strict_year", "yyyy");
		dateFormats.put("year_month", "yyyy-MM");
		dateFormats.put("strict_year_month", "yyyy-MM");
		dateFormats.put("year_month_day", "yyyy-MM-dd");
		dateFormats.put("strict_year_month_day", "yyyy-MM-dd");
		dateFormats.put("uuuu-mm-dd hh:mm:ss.sss", "yyyy-MM-dd HH:mm:ss.SSS");
	}
}
