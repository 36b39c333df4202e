/*
 * Runs a SQL query or a cursor continuation against Elasticsearch and streams the answer back as
 * schema rows and data rows. execute builds the request path and JSON body, sets up a
 * SqlResponseParser with this object as listener, then sends the body through a
 * JsonDocumentReader. The parser calls onSchemaRow for each column and onDataRow for each row. The
 * two callbacks share the cached column indexes, the "~"-joined columnNames list and the stored
 * error, and execute throws that error only after the reader has been closed.
 */
package IxtaTia;

import java.util.Hashtable;
import java.util.Vector;

public class ElasticsearchExecuteSQL extends BaseSchemaProvider implements ResponseListener, ConfigurableSchemaSource {
	
	/**
	 * Maps response paths to output attribute names, filled from the JSONResponsePath inputs plus
	 * the fixed succeeded and cursor entries.
	 */
	private Hashtable responseMappings = new Hashtable();
	/**
	 * Found once on the first schema row and reused for later rows; -1 means not yet looked up.
	 */
	int columnNameIndex=-1;
	int typeIndex=-1;
	/**
	 * Column names joined by "~", e.g. "id~name"; each data row reports this list so a later
	 * cursor request can pass it back as columnlist.
	 */
	StringBuilder columnNames = new StringBuilder();
	
	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(SchemaWriter wtr) throws SchemaException {
		
		writer = wtr;
		// Schema rows are produced only when pushschema is 1, which is also the default.
		pushSchema = StringUtils.toInt(writer.getInput("pushschema"), 1);

		ElasticRequest httpReq = new ElasticRequest(writer.getConnection(), ConnectionProps.fromWriter(writer));
		httpReq.setContentType("application/json");
		httpReq.setAccept("application/json");
		httpReq.setErrorTypePath("$.error.root_cause[0].type");
		httpReq.setErrorReasonPath("$.error.root_cause[0].reason");
		
		parser = new SqlResponseParser(writer);
		parser.setListener(this);
		parser.setColumnsPath("$.columns");
		parser.setColumnNamePath("$.columns.name");
		parser.setRowsPath("$.rows");
		
		StringBuilder relPath = new StringBuilder(getBasePath(writer.getConnection()));
		// Version 8 and above use the _sql endpoint and older ones the _xpack/sql endpoint; 7.0 is
		// assumed when none is given.
		esVersion = StringUtils.toDouble(writer.getInput("esversion"), 7.0);
		
		if (esVersion >= 8.0) {
			relPath.append("_sql?format=json");
		} else {
			relPath.append("_xpack/sql?format=json");
		}
		
		if (wtr.getCount("QueryParamName") != wtr.getCount("QueryParamValue")) {
			throw new SchemaException("ElasticsearchExecuteSQL", "You must specify an QueryParamName for each QueryParamValue, and vice versa.");
		}
		
		// Each name/value pair is added after format=json, e.g. "_sql?format=json&a=1".
		for (int i=0; i < wtr.getCount("QueryParamName"); i++) {
			relPath.append("&").append(wtr.getValue("QueryParamName", i))
			   .append("=").append(wtr.getValue("QueryParamValue", i));
		}
		
		httpReq.setPath(relPath.toString());
		
		String sqlDirectQuery = "";
		
		if (!StringUtils.isNullOrEmpty(writer.getInput("cursor"))) {
			//This is a cursor request
			sqlDirectQuery = "{ \"cursor\": " + StringUtils.toJsonString(writer.getInput("cursor"), true) + " }";
			// A cursor page carries no column entries, so the list from the previous page is
			// restored here and handed to the parser.
			columnNames.setLength(0);
			columnNames.append(StringUtils.defaultIfEmpty(writer.getInput("columnlist"), ""));
			
			String[] columns = StringUtils.split(writer.getInput("columnlist"), "~");
			if (columns != null) {
				Vector columnVec = new Vector();
				for (String column : columns) {
					columnVec.add(column);
				}
				
				parser.setColumns(columnVec);
			}
		} else if (!StringUtils.isNullOrEmpty(writer.getInput("sql_query"))) {
			sqlDirectQuery = "{\r\n" + 
					"  \"query\": " + StringUtils.toJsonString(writer.getInput("sql_query"), true) + ",\r\n" + 
					"  \"fetch_size\": " + StringUtils.toInt(writer.getInput("pagesize"), 10000) + "\r\n" + 
					"}";
		} else {
			throw new SchemaException("ElasticsearchExecuteSQL", "A SQL query or cursor must be specified.");
		}

		prepareRequest(httpReq, writer.getConnection(), relPath.toString(),
				"POST", sqlDirectQuery);
		
		addResponseMappings(wtr, responseMappings, "JSONResponsePath", "JSONResponseAttrName");
		
		responseMappings.put("/json/succeeded", "internal:success");
		responseMappings.put("/json/cursor", "internal:cursor");
		
		addResponseMappings(wtr, new Hashtable(), "JSONResponseAggPath", "JSONResponseAggAttrName");
		addResponseMappings(wtr, new Hashtable(), "JSONResponseDocPath", "JSONResponseDocAttrName");
		
		parser.setMappings(responseMappings);
		parser.initialize();
		
		JsonDocumentReader reader = new JsonDocumentReader(httpReq);
		reader.setListener(this);
		
		try {
			
			if (!StringUtils.isNullOrEmpty(sqlDirectQuery)) {
				reader.write(sqlDirectQuery);
				reader.read();
				
			} else {
				reader.read();
			}

		} finally {
			reader.close();
		}
		
		// Set by onDataRow when a row carried an error status; thrown here so the reader is
		// already closed.
		if (error != null) {
			throw error;
		}
		
	}

	@Override
	public void onSchemaRow(SchemaWriter wtr) throws SchemaException {
		
		//Translates each column entry of the response into a schema row.
		
		if (pushSchema == 1) {
			
			// The row layout is taken to be fixed, so the lookups run only while the index is
			// still unknown.
			if (columnNameIndex < 0)
				columnNameIndex = wtr.getRow().indexOf("columnname");
			
			if (typeIndex < 0)
				typeIndex = wtr.getRow().indexOf("type");
			
			if (columnNameIndex < 0) {
				throw new SchemaException("ElasticsearchExecuteSQL", "Unable to identify column name.");
			}
			
			String colName = wtr.getRow().getAt(columnNameIndex);
			String colType = "string";
			
			// Without a type column every column is a string; otherwise byte becomes tinyint,
			// half_float and scaled_float become float, keyword and text become string, date
			// becomes datetime, and other types pass through unchanged.
			if (typeIndex > 0) {
				colType = wtr.getRow().getAt(typeIndex);
				
				if (colType.equalsIgnoreCase("byte")) {
					colType = "tinyint";
				} else if (colType.equalsIgnoreCase("half_float") || colType.equalsIgnoreCase("scaled_float")) {
					colType = "float";
				} else if (colType.equalsIgnoreCase("keyword") || colType.equalsIgnoreCase("text")) {
					colType = "string";
				} else if (colType.equalsIgnoreCase("date"))
					colType = "datetime";
			}

			//add the column to the list
			if (columnNames.length() > 0)
				columnNames.append("~");
			
			columnNames.append(colName);
			
			// Clears the response row before writing the schema outputs for this column.
			wtr.getRow().reset("*");
			wtr.setOutput("ColumnName", colName);
			wtr.setOutput("TableName", wtr.getInput("TableName"));
			wtr.setOutput("DataTypeName", colType);
			wtr.setOutput("Required", "false");
			wtr.setOutput("IsReadOnly", "false");
			wtr.setOutput("Description", "This is a generated column, no description is available.");
			wtr.setOutput("@isschema", "true");
			
			wtr.nextRow();
			
		}
		
	}
	
	@Override
	public void onDataRow(SchemaWriter wtr) throws SchemaException {
		
		DocumentKey row = wtr.getRow();
		
		// Only the first error row is reported in detail; once error is set, later data rows are
		// dropped rather than output.
		if (!StringUtils.isNullOrEmpty(row.get("internal:errorstatus"))) {
			//keep the error; it is thrown once the request has finished
			error = new SchemaException("ElasticsearchOpsReceiveData", "Elasticsearch Request Failed - " + row.get("internal:errorstatus") + " (" + StringUtils.defaultIfEmpty(row.get("type"),"") + "): " + StringUtils.defaultIfEmpty(row.get("reason"),""));
			
		} else if (error == null) {
			
			// Each output row carries the full column list, so a follow-up cursor request can
			// restore it.
			wtr.setOutput("internal:columnlist", columnNames.toString());
			
			wtr.nextRow();
		}
		
	}
	
}
