/*
 * Turns INSERT, UPDATE/UPSERT and DELETE statements into Elasticsearch REST requests, runs them
 * through the executor and takes the response rows back through onRow. execute resolves the target
 * table, builds a field schema and the index/type path, then builds one of two request shapes. The
 * first is a single-document request from the statement's own columns. The second, used when the
 * statement carries a select over a temp table, is a newline-delimited _bulk body with one action
 * line and one source line per row. Per-document docid and routing travel through the shared
 * params map: buildFieldRequest sets them and each bulk row clears them. In batch mode the
 * per-item results collect in batchResults and processBatch writes them to a result table
 * afterwards.
 */
package IxtaTia;

import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

public class ElasticsearchModify extends BaseModify implements ResultCallback, ConfigurableSchemaSource 
{
  /**
   * Built in execute from the target table's columns and read by buildFieldRequest, the delete
   * loop and resolveValueType; it must be set before any of them runs.
   */
  private FieldMetadata schema;
  /**
   * When true, buildFieldRequest rejects any column the schema does not know; when false, such
   * columns are written as dynamic fields.
   */
  private boolean enforceTableSchema = true;
  
  /**
   * Per-item result rows in batch mode: bulk response items added by onRow, plus rows that could
   * not be built, added by addBatchResult.
   */
  protected Vector<DocumentKey> batchResults = new Vector<DocumentKey>();
  /**
   * Chooses the onRow branch; the bulk paths set it before collecting rows and processBatch resets
   * it in a finally block.
   */
  boolean batchMode = false;
  
  @Override
  public String getName()
  {
	  return "";
  }
  
  @Override
  public void execute(ModifyContext _context) throws SchemaException
  {
    // A QueryPassthrough connection short-circuits everything: only a PassthroughResult is set,
    // and no schema or request is built. The flag counts as false when the property is missing.
    if (StringUtils.toBoolean(((ConnectionContext) _context.getAttribute("connection")).getProperty("QueryPassthrough"), false))
    {
      _context.setResult(new PassthroughResult());
      return;
    }
    
    // prepare runs before any use of params, statement or connection below.
    prepare(_context);
    
    // Read on every execute, with a default of true when the property is not given.
    enforceTableSchema = StringUtils.toBoolean(params.getProperty("enforcetableschema"), true);
    
    if (statement.getQuery() == null)
      throw new SchemaException("ElasticsearchModify", "Invalid query.  If the query is a Passthrough Query, set the QueryPassthrough connection property to True.");
    
    TableReference table = statement.getQuery().getTableRef();
    
    // options holds the per-table settings read later, such as es_index, es_type, es_joinfield and
    // es_joinrelation.
    ParameterMap options = ConnectionProps.findTable(connection, table.getSchema(), table.getCatalog(), table.getName(), false, false);
    
    ColumnDef[] columns = ConnectionProps.getColumns(connection, options.getSchema(), options.getCatalog(), options.getName());
    schema = new FieldMetadata(columns);
    
    // Gather the request path
    String es_index = null;
    String es_type = null;
    // On 6.0 and later the index comes from the es_index parameter, then the table's es_index
    // option, then the table name; the type comes from the parameter, then the option, and is
    // otherwise empty. Before 6.0 the schema name is the index and the table name is the type. For
    // example, table logs in schema prod with no overrides goes to prod/logs on 5.x and to index
    // logs with an empty type on 6.x.
    if (this.esVersion >= 6.0)
    {
      es_index = !StringUtils.isEmpty(params.getProperty("es_index")) ? params.getProperty("es_index") : 
    	  StringUtils.defaultIfEmpty(options.get("es_index"), options.getName());
      es_type = !StringUtils.isEmpty(params.getProperty("es_type")) ? params.getProperty("es_type") : 
    	  StringUtils.defaultIfEmpty(options.get("es_type"),  "");
    }
    else
    {
      es_index = !StringUtils.isEmpty(params.getProperty("es_index")) ? params.getProperty("es_index") : options.getSchema();
      es_type = !StringUtils.isEmpty(params.getProperty("es_type")) ? params.getProperty("es_type") : options.getName();
    }
    
    // Used only by the single-document paths; each bulk row builds its own body.
    JsonBody json = new JsonBody();
    json.setStrict(true);
    json.setCompact(true);
    
    if (statement.getType() == OperationType.INSERT)
    {
      OrderedSelectStatement bulkSQL = statement.getInsert().getSelectStatement();
      
      params.put("esindex",  es_index);
      params.put("estype", es_type);
      
      // A non-null select means the values come from the rows of a temp table, not from the
      // statement, and the request becomes a _bulk call.
      if (bulkSQL != null)
      {
        batchMode = true;
        
        StringBuilder body = new StringBuilder();
        
        try
        {  
          int useNormalizedColumnNames = 0;
          
          // If either HTTP test-file parameter is present, the column names are passed through
          // normalizeNames before use.
          if (!StringUtils.isEmpty(params.getProperty("__httptestfile")) || !StringUtils.isEmpty(params.getProperty("__generatehttptestfile")))
          {
        	  useNormalizedColumnNames =  1;
          }
          
          RowSet rs = connection.getSchemaSource().openTable(new TableReference(bulkSQL.getTableName()));
          
          RowBinder binder = new RowBinder(rs, statement.getInsert().getColumns(), statement.getInsert().getColumns(), statement.getInsert().getValues(), connection);
          
          while (rs.next())
          {
          	// set each row data
          	ExpressionList<ColumnExpression> colList = new ExpressionList<ColumnExpression>();
          	
          	// Each temp-table column becomes a typed constant column so buildFieldRequest can
          	// treat the row like statement columns. A column the schema does not know is typed
          	// STRING.
          	for (String columnName : useNormalizedColumnNames != 0 ? StringUtils.normalizeNames(rs.getColumnNames()) : rs.getColumnNames())
          	{
          		DataType type = DataType.STRING;
          		
          		if (schema.hasField(columnName))
          			type = ConnectionProps.mapDataType(schema.getSqlType(columnName));
          		
          		colList.add(new ColumnReference(columnName, new ConstantExpression(columnName, new ConstantValue(type, rs.getValue(rs.getColumnIndex(columnName))))));
          	}
          	
          	JsonBody doc = new JsonBody();
            doc.setStrict(true);
            doc.setCompact(true);
            // Null values are left out of each bulk source line and are not written as JSON nulls.
            doc.setIncludeNulls(false);
          	
            try
            {
          	  this.buildFieldRequest(params, doc, colList, options);
            }
            catch(Exception ex)
            {
              // A row that cannot be built is recorded as a status "999" failure and skipped, so
              // the rest of the batch is still sent; its docid and routing are cleared as below.
              addBatchResult(StringUtils.defaultIfEmpty(params.getProperty("docid"), ""), "999", "Error Building Request: " + StringUtils.describe(ex));
              params.put("docid", null);
              params.put("routing", null);
              continue;
            }
          	
          	// With a docid the action is create, carrying _id; without one it is index, which lets
          	// Elasticsearch assign the id. For example, docid a1 with routing r gives { "create":
          	// { "_id": "a1", "_routing": "r"} }.
          	if (!StringUtils.isEmpty(params.getProperty("docid")))
              body.append("{ \"create\": { ").append("\"_id\": \"").append(jsonEscape(params.getProperty("docid"))).append("\"");
            else
              body.append("{ \"index\": { ");
          	  
            if (!StringUtils.isEmpty(params.getProperty("routing")))
            {
              // A comma is only needed when _id was already written inside the action object.
              if (!StringUtils.isEmpty(params.getProperty("docid")))
                body.append(", ");
              body.append("\"_routing\": \"").append(jsonEscape(params.getProperty("routing"))).append("\"");
            }
            
            // Every action line and every source line ends in CRLF, including the last, so the
            // body stays newline-delimited.
            body.append("} }").append("\r\n");
            body.append(doc.toString()).append("\r\n");
            
            // Cleared so that a row whose columns set no docid or routing does not inherit the
            // previous row's values.
            params.put("docid", null);
            params.put("routing", null);
          }
          
          // An empty temp table sends no request and returns before processBatch, with only an
          // informational message.
          if (rs.getRowCount() == 0)
          {
            connection.addMessage("No results were obtained from the temp table to perform the Bulk Insert.", 1);
            return;
          }
        }
      	 catch (Exception ex)
          {
        	 // Any failure while reading rows or building the body surfaces as a SchemaException
        	 // that carries only the original message.
        	 throw new SchemaException("", ex.getMessage());
          }
        
        // On 7.0 and later the bulk request is sent with an empty type.
        if (this.esVersion >= 7.0)
          params.put("estype", "");
        
        params.put("apicommand",  "_bulk");
        params.put("postdata", body.toString());
        
        // The wildcard matches each item whether the response labels it create or index.
        addBulkResponsePaths(params, "*");
      }
      else
      {
        // Build out the request
        buildFieldRequest(params, json, statement.getInsert().getColumns(), options);
        
        // For a single document, routing goes as a query parameter; QueryParamName and
        // QueryParamValue are appended as a pair.
        if (!StringUtils.isEmpty(params.getProperty("routing")))
        {
          params.append("QueryParamName",  "routing");
          params.append("QueryParamValue", params.getProperty("routing"));
        }
        
        // set apicommand/postdata parameter
        if (!StringUtils.isEmpty(params.getProperty("docid")))
          params.put("apicommand", "_create");
        else
          params.put("apicommand", "_doc");
        
        String data = json.toString();
        // INSERT skips null values, so an insert whose values are all NULL can produce empty text;
        // "{}" keeps a valid JSON body.
        params.put("postdata", StringUtils.isEmpty(data) ? "{}" : data);
      }
      
      params.put("httpmethod", "POST");
      
      // Execute the request
      executor.execute(new RequestOperation(), params, this);
      
      // processBatch returns at once when bulkSQL is null, so only the bulk path writes result
      // rows.
      processBatch(bulkSQL);
    }
    else if (statement.getType() == OperationType.UPDATE || statement.getType() == OperationType.UPSERT)
    {
      // UPDATE and UPSERT share this path; only the source of the select, columns, values and
      // where clause differs.
      OrderedSelectStatement bulkSQL = statement.getType() == OperationType.UPSERT ? statement.getUpsert().getSelectStatement() : statement.getUpdate().getSelectStatement();
        
      params.put("esindex",  es_index);
      params.put("estype", es_type);
      
      if (bulkSQL != null)
      {
        batchMode = true;
        
        StringBuilder body = new StringBuilder();
        
        try
        {
          int useNormalizedColumnNames = 0;
          
          if (!StringUtils.isEmpty(params.getProperty("__httptestfile")) || !StringUtils.isEmpty(params.getProperty("__generatehttptestfile")))
          {
      		  useNormalizedColumnNames =  1;
          }
          
          RowSet rs = connection.getSchemaSource().openTable(new TableReference(bulkSQL.getTableName()));
          
          RowBinder binder = null;
          
          if (statement.getType() == OperationType.UPDATE)
            binder = new RowBinder(rs, statement.getUpdate().getColumns(), statement.getUpdate().getColumns(), statement.getUpdate().getValues(), connection);
          else
            binder = new RowBinder(rs, statement.getUpsert().getColumns(), statement.getUpsert().getColumns(), statement.getUpsert().getValues(), connection);
          
          while (rs.next())
          {
          	// set each row data
          	ExpressionList<ColumnExpression> colList = new ExpressionList<ColumnExpression>();
          	
          	for (String columnName : useNormalizedColumnNames != 0 ? StringUtils.normalizeNames(rs.getColumnNames()) : rs.getColumnNames())
          	{
          		DataType type = DataType.STRING;
          		
          		if (schema.hasField(columnName))
          			type = ConnectionProps.mapDataType(schema.getSqlType(columnName));
          		
          		colList.add(new ColumnReference(columnName, new ConstantExpression(columnName, new ConstantValue(type, rs.getValue(rs.getColumnIndex(columnName))))));
          	}
          	
          	// a fresh JsonBody for each record
          	JsonBody doc = new JsonBody();
            doc.setStrict(true);
            doc.setCompact(true);
            doc.setIncludeNulls(false);

            try
            {
              buildFieldRequest(params, doc, colList, options);
            }
            catch(Exception ex)
            {
              addBatchResult(StringUtils.defaultIfEmpty(params.getProperty("docid"), ""), "999", "Error Building Request: " + StringUtils.describe(ex));
              params.put("docid", null);
              params.put("routing", null);
              continue;
            }
            
            // Every bulk row uses the update action; buildFieldRequest has already put its fields
            // under doc, and for UPSERT it has added doc_as_upsert.
            body.append("{ \"update\": { ");
              
            if (!StringUtils.isEmpty(params.getProperty("docid")))
            {
              body.append("\"_id\": \"").append(jsonEscape(params.getProperty("docid"))).append("\"");
            }
            
            if (!StringUtils.isEmpty(params.getProperty("routing")))
            {
              if (!StringUtils.isEmpty(params.getProperty("docid")))
                body.append(", ");
              body.append("\"_routing\": \"").append(jsonEscape(params.getProperty("routing"))).append("\"");
            }

            body.append("} }").append("\r\n");

            body.append(doc.toString()).append("\r\n");
            
            params.put("docid", null);
            params.put("routing", null);
          }
          
          if (rs.getRowCount() == 0)
          {
            connection.addMessage("No results were obtained from the temp table to perform the Bulk Update.", 1);
            return;
          }
        }
        catch (Exception ex)
        {
          throw new SchemaException("",ex.getMessage());
        }
        
        if (this.esVersion >= 7.0)
          params.put("estype", "");
        
        params.put("apicommand",  "_bulk");
        params.put("postdata", body.toString());
        
        // Response items are read under update, since that is the only action this body contains.
        addBulkResponsePaths(params, "update");
      }
      else
      {
        // Build out the request
        this.attributeBuilder.buildKeyCriteria(params, statement.getType() == OperationType.UPSERT ? statement.getUpsert().getWhere() : statement.getUpdate().getWhere(), schema, statement, options);

        buildFieldRequest(params, json,statement.getType() == OperationType.UPSERT ? statement.getUpsert().getColumns() : statement.getUpdate().getColumns(), options);
        
        if (!StringUtils.isEmpty(params.getProperty("routing")))
        {
          params.append("QueryParamName",  "routing");
          params.append("QueryParamValue", params.getProperty("routing"));
        }
        
        // set apicommand/postdata parameter
        params.put("apicommand",  "_update");
        params.put("postdata",  json.toString());
      }
      
      params.put("httpmethod", "POST");
      
      // Execute the request
      executor.execute(new RequestOperation(), params, this);
      
      processBatch(bulkSQL);
    }
    else if (statement.getType() == OperationType.DELETE)
    {
      params.put("esindex",  es_index);
      params.put("estype", es_type);
      
      OrderedSelectStatement bulkSQL = statement.getDelete().getSelectStatement();
      
      if (bulkSQL != null)
      {
        batchMode = true;
        
        StringBuilder body = new StringBuilder();
        
        try
        {
          int useNormalizedColumnNames = 0;
          
          if (!StringUtils.isEmpty(params.getProperty("__httptestfile")) || !StringUtils.isEmpty(params.getProperty("__generatehttptestfile")))
          {
      		  useNormalizedColumnNames =  1;
          }
          
          RowSet rs = connection.getSchemaSource().openTable(new TableReference(bulkSQL.getTableName()));
          
          // Delete rows supply only metafields; the loop below reads them straight from the row
          // and does not call buildFieldRequest.
          RowBinder binder = new RowBinder(rs, statement.getDelete().getSelectStatement().getColumns(), statement.getDelete().getColumns(), statement.getDelete().getValues(), connection);
          
          while (rs.next())
          {
          	// set each row data
          	ExpressionList<ColumnExpression> colList = new ExpressionList<ColumnExpression>();
          	// Tracks whether a metafield was already written, which decides if a comma separator
          	// is needed.
          	boolean metaFieldFound = false;
          	
          	body.append("{ \"delete\": { ");
          	
          	for (String columnName : useNormalizedColumnNames != 0 ? StringUtils.normalizeNames(rs.getColumnNames()) : rs.getColumnNames())
          	{
          		// Only _id and, on 6.0 and later with a join field, routing columns are written;
          		// every other column is ignored. A row with _id x and routing value p gives {
          		// "delete": { "_id": "x", "_routing": "p"} }.
          		if (columnName.toLowerCase().equals("_id"))
          		{
          			// _id column (metafield)
          			if (metaFieldFound)
          			{
          				body.append(", ");
          			}
          			metaFieldFound = true;
          			body.append("\"_id\": \"").append(jsonEscape(rs.getValue(rs.getColumnIndex(columnName)))).append("\"");
          		}
          		else if (this.esVersion >= 6.0
                    && !StringUtils.isEmpty(this.schema.getRouting(columnName))
                    && options != null
                    && !StringUtils.isEmpty(options.get("es_joinfield")))
                {
                  // Child column for join in ES 6+.
          			if (metaFieldFound)
                {
                  body.append(", ");
                }
                metaFieldFound = true;
          			body.append("\"_routing\": \"").append(jsonEscape(rs.getValue(rs.getColumnIndex(columnName)))).append("\"");
                }
          	}
          	
          	body.append("} }").append("\r\n");
          	
          	params.put("docid", null);
            params.put("routing", null);
          }
          
          if (rs.getRowCount() == 0)
          {
            connection.addMessage("No results were obtained from the temp table to perform the Bulk Delete.", 1);
            return;
          }
        }
        catch (Exception ex)
        {
          throw new SchemaException("",ex.getMessage());
        }
        
        if (this.esVersion >= 7.0)
          params.put("estype", "");
        
        params.put("apicommand",  "_bulk");
        params.put("httpmethod", "POST");
        params.put("postdata",  body.toString());
        
        addBulkResponsePaths(params, "delete");
        // Bulk delete sends its request here; unlike the other bulk paths, it sets httpmethod
        // itself.
        executor.execute(new RequestOperation(), params, this);
      }
      else
      {
        // Build the request
        String querypart = "";
        
        try
        {
          this.attributeBuilder.buildKeyCriteria(params, statement.getDelete().getWhere(), schema, statement, options);
        }
        catch (Exception ex)
        {
          // Only the NONPK code falls back to delete-by-query; any other SchemaException is
          // thrown, so no request goes out with partly built attributes.
          if (!(ex instanceof SchemaException))
          {
            throw new SchemaException("ElasticsearchAttributeBuilder", ErrorDetails.getStackTrace(ex));
          }
          else if (StringUtils.equalsValue(((SchemaException)ex).getCode(), "ElasticsearchAttributeBuilderNONPK"))
          {
            querypart = this.attributeBuilder.buildQueryWithParams(statement.getQuery(), null, schema, options);
          }
          else
            throw (SchemaException)ex;
        }
        
        if (!StringUtils.isEmpty(querypart))
        {
          // A fresh body replaces the strict, compact one built earlier.
          json = new JsonBody();

          // With distinct the query goes straight under query; otherwise it is wrapped as a bool
          // filter.
          if (this.attributeBuilder.isDistinct())
            json.setValue("/json/query", querypart);
          else
            json.setValue("/json/query/bool/filter", querypart);
          
          if (!StringUtils.isEmpty(this.attributeBuilder.getScoreFilter()))
            json.setValue("/json/min_score", this.attributeBuilder.getScoreFilter(), QueryNode.TYPE_NUMBER);
          
          if (!StringUtils.isEmpty(this.attributeBuilder.getSortSpec()))
          {
            json.setValue("/json/sort", this.attributeBuilder.getSortSpec());
            
            // Scores are tracked only when the query is distinct and a sort is given.
            if (this.attributeBuilder.isDistinct())
              json.setValue("/json/track_scores", "true", QueryNode.TYPE_BOOLEAN);
          }
          
          // The delete-by-query body goes into requestdata and not into postdata.
          params.append("requestdata", json.toString());
          
          params.put("apicommand",  "_delete_by_query");
        }
        
        if (!StringUtils.isEmpty(params.getProperty("routing")))
        {
          params.append("QueryParamName", "routing");
          params.append("QueryParamValue", params.getProperty("routing"));
        }
        
        // Execute the request
        executor.execute(new QueryOperation(), params, this);
      }
      
      processBatch(bulkSQL);
    }
    else
      throw new SqlRuntimeException("Only SELECT queries are supported.");
  }
  
  /**
   * Writes column values into the JSON body and stores docid and routing in the request parameters;
   * UPDATE and UPSERT write under doc/.
   */
  private void buildFieldRequest(DocumentKey request, JsonBody sb, ExpressionList<ColumnExpression> columns, ParameterMap options) throws SchemaException
  {
    // Update requests carry a partial document, so UPDATE and UPSERT write fields under doc. A
    // column name maps to /json/doc/name there and to /json/name for INSERT.
    String prefix = "/json/";
    if (statement.getType() == OperationType.UPDATE || statement.getType() == OperationType.UPSERT)
      prefix = "/json/doc/";
    
    if (statement.getType() == OperationType.UPDATE || statement.getType() == OperationType.UPSERT)
    {
      // When flattenarrays is positive and any schema field is marked as a flattened array, the
      // stored source is fetched first. It becomes the base of doc, and the statement's columns
      // then overwrite its fields.
      if (StringUtils.toInt(params.getProperty("flattenarrays"), 0) > 0 && this.hasFlattenedArrays())
      {
        // An UPSERT with no docid takes its id from the first column that is a primary key in the
        // schema.
        if (statement.getType() == OperationType.UPSERT && StringUtils.isEmpty(params.getProperty("docid"))) 
        {
          for (int ii=0; ii<columns.size(); ii++)
          {
            if (this.schema.hasField(columns.get(ii).getName()) && this.schema.isPrimaryKey(columns.get(ii).getName()))
            {
              try { request.put("docid", columns.get(ii).getValue().getString(null)); break; } 
              catch(Exception e) 
              { throw new SchemaException("ElasticsearchModify", ErrorDetails.getStackTrace(e)); }
            }
          }
        }
        
        String src = this.fetchOriginalSource(request, columns);
        if (src != null)
        {
          sb.setValue(prefix, src);
        }
        else if (statement.getType() == OperationType.UPDATE)
        {
          throw new SchemaException("ElasticsearchModify", "Unable to retrieve original record to perform the update.");
        }
      }

      // doc_as_upsert makes Elasticsearch insert doc as a new document when none exists.
      if (statement.getType() == OperationType.UPSERT)
        sb.setValue("/json/doc_as_upsert", "true", QueryNode.TYPE_BOOLEAN);
    }
    
    for (int ii=0; ii<columns.size(); ii++)
    {
      ColumnExpression column = columns.get(ii);
      
      String val = null;
      String name = column.getName();
      int dt = Types.VARCHAR;
      int index = -1;
      
      // An unknown column keeps index -1 and type VARCHAR, and is written as a dynamic field when
      // enforcement is off.
      try { index = schema.getFieldIndex(name); dt = schema.getSqlTypeAt(index); }
      catch (SchemaException e) 
      { 
        if (this.enforceTableSchema)
          throw new SchemaException("ElasticsearchModify", "" + name + " is not a valid column. If you want to create/insert a new column, set 'EnforceTableSchema' to 'False'.");
      }
          
      try
      {
        ConstantValue value = column.getValue();

        // A NULL value leaves val as null.
        if (value.getDataType() != DataType.NULL)
        {
          val = value.getString(null);
          
          // Date and time values are reformatted using the column's server format, or an empty
          // format if none is set.
          if (dt == Types.TIMESTAMP || dt == Types.DATE || dt == Types.TIME) 
            val = ElasticsearchQueryBuilder.formatDateValue(val, StringUtils.defaultIfEmpty(this.schema.getProperty(index, "other:serverformat"), ""));
        }
        
        if (index >= 0)
        {
          String esType = this.schema.getProperty(index, "estype");
          
          // Empty geo_point and geo_shape values become null, so an empty string is never sent as
          // a coordinate.
          if (StringUtils.isEmpty(val) && (StringUtils.equalsValue("geo_point", esType) || StringUtils.equalsValue("geo_shape", esType)))
            val = null;
        }
      }
      catch(Exception e) { throw new SchemaException("ElasticsearchModify", ErrorDetails.getStackTrace(e)); }
      
      // INSERT leaves null fields out, while UPDATE and UPSERT write them as JSON null.
      if (statement.getType() == OperationType.INSERT && val == null)
        continue;
          
      // Dynamic fields take their JSON type from the constant's data type; a null value becomes
      // TYPE_NULL.
      if (index < 0) 
      {
        int type = QueryNode.TYPE_STRING;
        
        // Dynamic field
        if (val == null)
        {
          type = QueryNode.TYPE_NULL;
        }
        else
        {
          if (column.getExpression() instanceof ConstantExpression)
            type = ConnectionProps.resolveType(((ConstantExpression)column.getExpression()).getDataType(), QueryNode.TYPE_STRING);
        }
        
        // Text that starts with [ or { is sent as raw JSON; setJsonValue falls back to a string if
        // it does not parse. val cannot be null here, because a null value already set type to
        // TYPE_NULL.
        if (type == QueryNode.TYPE_STRING && (val.startsWith("[") || val.startsWith("{")))
          type = QueryNode.TYPE_JSON;
        
        // Dotted names become nested paths, and numeric parts become array indexes: a.0.b becomes
        // a[0]/b, written at /json/a[0]/b. A leading dot is not split, because the index must be
        // above zero.
        if (name.indexOf('.') > 0)
        {
          String[] parts = StringUtils.split(name, ".");
          String fullName = "";
          
          for (int jj=0; jj<parts.length; jj++)
          {
            if (StringUtils.isNumeric(parts[jj]))
              fullName += "[" + parts[jj] + "]";
            else
            {
              if (fullName.length() > 0)
                fullName += "/";
              
              fullName += parts[jj];
            }
          }

          setJsonValue(sb, request, index, name, dt, prefix + fullName, val, type);
        }
        else
        {
          setJsonValue(sb, request, index, name, dt, prefix + name, val, type);
        }
      }
      else
      {
        // The document-id column goes to docid and not into the body; other metafields are not
        // written.
        if (this.schema.isDocumentId(index))
        {
          request.put("docid", val);
        }
        else if (!this.schema.isMetaField(index))
        {
          // The column's xPath is used as the path, with a leading _source/ removed, so
          // _source/user/name is written at user/name.
          String fieldPath = StringUtils.defaultIfEmpty(this.schema.getProperty(index, "other:xPath"), name);
          
          if (fieldPath.startsWith("_source/"))
            fieldPath = fieldPath.substring(8);
          
          setJsonValue(sb, request, index, name, dt, prefix + fieldPath, val, resolveValueType(index, val));
          
          // On 6.0 and later, when the table has a join field, the value of a routing column also
          // becomes the request's routing.
          if (this.esVersion >= 6.0
              && !StringUtils.isEmpty(this.schema.getRouting(index))
              && options != null
              && !StringUtils.isEmpty(options.get("es_joinfield")))
            request.put("routing", val);
        }
      }
    }
    
    // For join tables, the relation name is written under the join field: es_joinfield rel with
    // relation child sets rel/name to child.
    if (options != null && !StringUtils.isEmpty(options.get("es_joinfield")))
    {
      sb.setValue(prefix + options.get("es_joinfield") + "/name", options.get("es_joinrelation"), QueryNode.TYPE_STRING);
    }
  }
  
  /**
   * Writes one value at a path. If the write fails, only a JSON-typed value in a VARCHAR column is
   * retried, as a plain string with strict mode off, and the strict setting is restored in
   * finally. Any other failure is reported with the docid, column and value.
   */
  private void setJsonValue(JsonBody sb, DocumentKey request, int index, String name, int dt, String path, String val, int type) throws SchemaException
  {
    try
    {
      sb.setValue(path, val, type);
    }
    catch (CDataException e)
    {
      if (type == QueryNode.TYPE_JSON && dt == Types.VARCHAR)
      {
        // retry as a plain string with strict mode off
        boolean wasStrict = sb.isStrict();
        try
        {
          sb.setStrict(false);
          sb.setValue(path, val, QueryNode.TYPE_STRING);
        }
        catch (CDataException cdex)
        {
          throw new SchemaException("IPWorksCDataException", StringUtils.describe(cdex) + " - _id: " + StringUtils.defaultIfEmpty(request.getProperty("docid"), "[null]") + "; Column: " + name + "; Value: " + val);
        }
        finally
        {
          sb.setStrict(wasStrict);
        }
      }
      else
      {
        throw new SchemaException("IPWorksCDataException", StringUtils.describe(e) + " - _id: " + StringUtils.defaultIfEmpty(request.getProperty("docid"), "[null]") + "; Column: " + name + "; Value: " + val);
      }
    }
  }
  
  /**
   * True as soon as any schema field has other:flattenedarray set.
   */
  private boolean hasFlattenedArrays() throws SchemaException
  {
    for (int ii=0; ii<this.schema.size(); ii++)
    {
      if (StringUtils.toBoolean(this.schema.getProperty(ii, "other:flattenedarray"), false))
        return true;
    }
    
    return false;
  }
  
  /**
   * Fetches the stored _source of the document identified by request; returns null on any failure or on
   * anything other than exactly one hit.
   */
  private String fetchOriginalSource(DocumentKey request, ExpressionList<ColumnExpression> columns) throws SchemaException
  {
    DocumentKey search = this.executor.createRow();
    // The search is aimed at the same target because it starts from a copy of the request's
    // properties.
    StringUtils.copyProperties(request, search, false);
    
    // The hit's _source is gathered into a single attribute named updatesource.
    search.append("JSONResponseAggPath", "/json/_source/");
    search.append("JSONResponseAggAttrName", "updatesource");
    
    if (this.esVersion >= 8.0)
      search.put("isRecordLookup", "true");
    
    DocumentKey[] hits = null;
    
    // Any search failure leaves hits null, so the method returns null and does not throw.
    try { hits = this.executor.executeSearch(new SchemaRowFactory(), search); } catch (Exception ex) { }

    if (hits != null && hits.length == 1)
      return hits[0].getProperty("updatesource");
    
    return null;
  }
  
  /**
   * null maps to TYPE_NULL. Trimmed text enclosed in [] or {} maps to JSON, so " [1,2] " becomes
   * JSON while "[1,2" falls through. Anything else maps from the column's SQL type.
   */
  private int resolveValueType(int fieldIndex, String val) throws SchemaException
  {
    if (val == null)
    {
      return QueryNode.TYPE_NULL;
    }
    
    if (val.trim().startsWith("[") && val.trim().endsWith("]") || val.trim().indexOf('{') == 0 && val.trim().endsWith("}"))
    {
      return QueryNode.TYPE_JSON;
    }
    
    return ConnectionProps.resolveType(this.schema.getSqlTypeAt(fieldIndex), QueryNode.TYPE_STRING);
  }
  
  /**
   * Makes each bulk item under /json/items/<command> its own response row with _id, status,
   * errorreason and errortype. Each path is appended just before its attribute name, so the two
   * lists stay paired by position.
   */
  private void addBulkResponsePaths(DocumentKey request, String command) throws SchemaException
  {
    request.put("RepeatElement", "/json/items/" + command);
    
    request.append("JSONResponsePath", "/json/items/" + command + "/_id");
    request.append("JSONResponseAttrName", "_id");
    
    request.append("JSONResponsePath", "/json/items/" + command + "/status");
    request.append("JSONResponseAttrName", "status");
    
    request.append("JSONResponsePath", "/json/items/" + command + "/error/reason");
    request.append("JSONResponseAttrName", "errorreason");

    request.append("JSONResponsePath", "/json/items/" + command + "/error/type");
    request.append("JSONResponseAttrName", "errortype");
  }
  
  private static String jsonEscape(Object value)
  {
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int ii = 0; ii < s.length(); ii++)
    {
      char c = s.charAt(ii);
      switch (c)
      {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029')
            out.append(String.format("\\u%04x", (int) c));
          else
            out.append(c);
      }
    }
    return out.toString();
  }
  
  /**
   * Records a row that never reached Elasticsearch in the same list as the bulk response items, so
   * its status reads as a failure.
   */
  private void addBatchResult(String id, String statusCode, String errorReason) throws SchemaException
  {
    DocumentKey row = executor.createRow();
    row.put("_id", id);
    row.put("status", statusCode);
    row.put("errorReason", errorReason);
    batchResults.add(row);
  }
  
  /**
   * Does nothing for single-document requests. In batch mode an empty result list is an error;
   * otherwise the temp table is reopened and the results are written. batchMode is cleared in
   * finally, even if writing fails.
   */
  protected void processBatch(OrderedSelectStatement bulkSQL) throws SchemaException
  {
    if (bulkSQL == null)
      return;
    
    if (batchMode)
    {
      if (batchResults.size() == 0)
        throw new SqlRuntimeException("Unable to process the batch operation!");
      
      try
      {
  			connection.getSchemaSource().openTable(bulkSQL.getTableName());
  			sendBatchResults(batchResults);
      }
      catch (Exception ex)
      {
      	throw new SchemaException("", ex.getMessage());
      }
      finally
      {
      	batchMode = false;
      }
    }
  }
  
  /**
   * Creates a LastResultInfo table with one _id column, then inserts one row per result into
   * ResultInfo.TABLE_NAME in a fixed order: success flag, status, error type, error reason,
   * affected count (1 or 0) and id.
   */
  private void sendBatchResults(Vector<DocumentKey> resultSet) throws SchemaException
  {
  	try
  	{
  		// define columns
      ColumnDef[] columns = new ColumnDef[1];
      columns[0] = new ColumnDef("_id", Types.VARCHAR, 255);
      
      connection.getSchemaSource().openTable("LastResultInfo");
      connection.getSchemaSource().createTable(columns);
      
  		Iterator<DocumentKey> it = resultSet.iterator();
  		DocumentKey row;
  		
  		String status;
      String id;
      String errorReason;
      String errorType;
      String isSuccess;
      
      // return all rows
  		while (it.hasNext())
  		{
  			row = it.next();
  			
  			id = row.getProperty("_id");
  			status = StringUtils.defaultIfEmpty(row.getProperty("status"), "");
  			// Any status starting with 2 counts as success, so 201 gives True and the synthetic
  			// 999 gives False.
  			isSuccess = status.startsWith("2") ? "True" : "False";
  			errorReason = StringUtils.defaultIfEmpty(row.getValue("errorreason", 0), "");
  			// A failed item with no error type reports its reason as the type; a successful item
  			// with no type gets null.
  			errorType = StringUtils.defaultIfEmpty(row.getValue("errortype", 0), 
  					StringUtils.toBoolean(isSuccess, false) ? null : errorReason);
  			
  			Vector values = new Vector();
  			values.add(isSuccess);
  			values.add(status);
  			values.add(errorType);
  			values.add(errorReason);
  			if (isSuccess.equalsIgnoreCase("true"))
  				values.add("1");
  			else
  				values.add("0");
  			values.add(id);
  			
  			connection.getSchemaSource().insertRow(ResultInfo.TABLE_NAME, values);
  		} // while
  	}
  	catch (Exception ex)
		{
    	throw new SchemaException("", ex.getMessage());
		}
  }
  
  /**
   * In batch mode each response item is copied into a new row and kept for processBatch. Otherwise
   * one row is emitted with the affected count, the deleted count for _delete_by_query and 1 for
   * anything else. A second row then carries the response's properties.
   */
  @Override
  public void onRow(DocumentKey row) throws SchemaException
  {
    if (batchMode)
    {
      DocumentKey newRow = this.executor.createRow();
      newRow.putAll(row.getAttributes());
      
      StringUtils.copyProperties(row, newRow, true);
      
      batchResults.add(newRow);
    }
    else
    {
      if (StringUtils.equalsValue(params.getProperty("apicommand"), "_delete_by_query"))
        executor.getResultRow().put("@affectedrows", executor.getResultRow().getProperty("deleted"));
      else
        executor.getResultRow().put("@affectedrows", "1");
      
      executor.endRow();
      
      // Set the row
      StringUtils.copyProperties(row, executor.getResultRow(), false);
      executor.endRow();
    }
  }
  
}
