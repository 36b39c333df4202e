/*
 * Generates an Elasticsearch schema definition for one table and writes it to a file, to an output
 * stream or to an encoded output value. execute runs a ColumnCollector operation with this object
 * as row listener, so onRow is called once per column before the text is built. onRow fills the
 * shared columns list and columnWidths, and may set schemaName when no schema input was given.
 * execute then writes one padded attr line per column, then api:set lines for the index, type and
 * data model, then four fixed api:script blocks.
 */
package IxtaTia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class ElasticsearchCreateSchema extends CreateSchemaBase implements RowListener, ConfigurableSchemaSource{
	
	
	/**
	 * Filled by onRow in arrival order; execute writes one attr line per entry in the same order.
	 */
	private Vector<ColumnInfo> columns = new Vector<ColumnInfo>();
	/**
	 * Widest value seen per attribute across all columns, used to pad attr lines into aligned
	 * columns.
	 */
	private ColumnWidths columnWidths = new ColumnWidths();
	/**
	 * Set in execute from the SchemaName input; onRow overwrites it only while it is still empty.
	 */
	private String schemaName = "";
	
	@Override
	public void execute(SchemaWriter prWriter) throws SchemaException {	
		
		init(prWriter);
		
		connection.checkPermission("createschema", "CreateSchema");
		
		schemaName = escapeText(inputs.get("SchemaName"), true);
		String tableName = escapeText(inputs.get("TableName"), true);
		String sourceFileName = escapeText(inputs.get("FileName"), true);
		String sourceLocation = connection.getProperty("Location");
		
		if (!StringUtils.isNullOrEmpty(sourceFileName)) { 
			//writing the schema to a file needs disk access
			connection.checkPermission("diskio", "CreateSchema");
			
			if (StringUtils.isNullOrEmpty(sourceLocation)) {
				//a file name needs a location to write to
				throw new SchemaException("ElasticsearchCreateSchema", "Value must be specified in the Location connection property.");
			}
		}

		String defaultTitle = tableName;

		//with a file name, the title is the file name without its extension
		if (!StringUtils.isNullOrEmpty(sourceFileName)) {
		   try {
			// Takes the text between the last separator and the last '.', so "/data/Orders.json"
			// gives "Orders"; with no '.' the substring throws, the exception is ignored and the
			// table name stays the title.
			defaultTitle = sourceFileName.substring(sourceFileName.lastIndexOf(File.separator) + 1, sourceFileName.lastIndexOf('.'));
		   } catch (Exception e) {}
		}
		
		// Puts the schema and table under the names the ColumnCollector operation run next reads.
		inputs.put("schema", schemaName);
		inputs.put("table", tableName);
		 
		//Build the collection of columns
		prWriter.runOperation(new ColumnCollector(), inputs, this );
		
		// An empty list means onRow was never called, so there is nothing to write.
		if (columns.size() == 0)
			throw new SchemaException("ElasticsearchCreateSchema", "No columns were able to be identified when generating the schema.  Please ensure the Schema and TableName values are correct.");
		
		
			
		//schema generation - write out the schema
		StringBuilder schemaOut = new StringBuilder();
		String desc = "Generated schema file.";
			
		String titleText = defaultTitle;
			
		schemaOut.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\">\n\n");
		schemaOut.append("  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from JSON. -->\n");
		schemaOut.append("  <api:info title=\"" + titleText + "\" desc=\"" + desc + "\" other:version=\"" + "20" + "\">\n");
		schemaOut.append("    <!-- You can modify the name, type, and column size here.  The name must match the values in the api:script block below -->\n");
			
		for (int r = 0; r < columns.size(); r++){
			
			ColumnInfo col = columns.get(r);

			StringBuilder attrOut = new StringBuilder();
			// Each attribute is padded to its column's widest value so the attr lines line up when
			// read as text.
			attrOut.append("    <attr " + this.formatAttribute("name", StringUtils.formatIdentifier(col.name, false, true), columnWidths.nameWidth));
			attrOut.append(" " + formatAttribute("xs:type", col.type, columnWidths.typeWidth));
			
			// "true" gets a trailing space to match the length of "false", keeping later
			// attributes aligned; the analyzed, searchable, flattenedArray and isDocMetadata flags
			// below do the same.
			if (col.readOnly)
				attrOut.append(" readonly=\"true\" ");
			else
				attrOut.append(" readonly=\"false\"");
			
			String lengthSegment = "";
			String attrType = col.type;
			// The column size comes from the type name alone, since the name, precision and scale
			// arguments are null.
			int[] colSize = TypeChecks.getColumnSize(connection, TypeChecks.toTypeCode(attrType),  null, null, null, false);
			
			if (attrType.equals("string")){
				lengthSegment = ConnectionProps.formatColumnSize(TypeChecks.toTypeCode(attrType), colSize[0], colSize[1], colSize[2]);
			}else if ( "int".equals(attrType) || "double".equals(attrType) || "decimal".equals(attrType)) {
			    // Numeric types pass the first size plus 2 as the first size argument and the
			    // first size again as the second; the string and other branches pass the sizes
			    // unchanged.
			    lengthSegment = ConnectionProps.formatColumnSize(TypeChecks.toTypeCode(attrType), colSize[0]+2, colSize[0], colSize[2]);
			}else{
				lengthSegment = ConnectionProps.formatColumnSize(TypeChecks.toTypeCode(attrType), colSize[0], colSize[1], colSize[2]);
			}
			attrOut.append(lengthSegment);

			// ` key="true"` is 11 characters, so the else branch appends 11 spaces in its place.
			if (col.key)
				attrOut.append(" key=\"true\"");
			else
				attrOut.append("           ");
			
			//a missing attribute is padded with spaces so the columns stay aligned
			if (!StringUtils.isNullOrEmpty(col.references))
				attrOut.append(" " + formatAttribute("references", col.references, columnWidths.referencesWidth));
			else if (columnWidths.referencesWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 13 + columnWidths.referencesWidth));
				
			// Padding is only added when some column has this attribute; if none does, the width
			// is 0 and nothing is written.
			if (!StringUtils.isNullOrEmpty(col.xPath))
				attrOut.append(" " + formatAttribute("other:xPath", col.xPath, columnWidths.xPathWidth));
			else if (columnWidths.xPathWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 14 + columnWidths.xPathWidth));
				
			if (!StringUtils.isNullOrEmpty(col.valueFormat))
				attrOut.append(" " + formatAttribute("other:valueFormat", col.valueFormat, columnWidths.valueFormatWidth));
			else if (columnWidths.valueFormatWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 20 + columnWidths.valueFormatWidth));

			if (!StringUtils.isNullOrEmpty(col.sourceField))
				attrOut.append(" " + formatAttribute("other:sourceField", col.sourceField, columnWidths.sourceFieldWidth));
			else if (columnWidths.sourceFieldWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 20 + columnWidths.sourceFieldWidth));

			if (!StringUtils.isNullOrEmpty(col.esType))
				attrOut.append(" " + formatAttribute("other:estype", col.esType, columnWidths.esTypeWidth));
			else if (columnWidths.esTypeWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 15 + columnWidths.esTypeWidth));

			if (col.analyzed)
				attrOut.append(" other:analyzed=\"true\" ");
			else
				attrOut.append(" other:analyzed=\"false\"");

			if (col.searchable)
				attrOut.append(" other:searchable=\"true\" ");
			else
				attrOut.append(" other:searchable=\"false\"");

			if (col.flattenedArray)
				attrOut.append(" other:flattenedArray=\"true\" ");
			else
				attrOut.append(" other:flattenedArray=\"false\"");

			if (!StringUtils.isNullOrEmpty(col.serverFormat))
				attrOut.append(" " + formatAttribute("other:serverFormat", col.serverFormat, columnWidths.serverFormatWidth));
			else if (columnWidths.serverFormatWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 21 + columnWidths.serverFormatWidth));

			if (!StringUtils.isNullOrEmpty(col.arrayType))
				attrOut.append(" " + formatAttribute("other:arrayType", col.arrayType, columnWidths.arrayTypeWidth));
			else if (columnWidths.arrayTypeWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 18 + columnWidths.arrayTypeWidth));

			if (col.isDocMetadata)
				attrOut.append(" other:isDocMetadata=\"true\" ");
			else
				attrOut.append(" other:isDocMetadata=\"false\"");

			if (!StringUtils.isNullOrEmpty(col.fieldNames))
				attrOut.append(" " + formatAttribute("other:fieldNames", col.fieldNames, columnWidths.fieldNamesWidth));
			else if (columnWidths.fieldNamesWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 19 + columnWidths.fieldNamesWidth));

			if (!StringUtils.isNullOrEmpty(col.fieldTypes))
				attrOut.append(" " + formatAttribute("other:fieldTypes", col.fieldTypes, columnWidths.fieldTypesWidth));
			else if (columnWidths.fieldTypesWidth > 0)
				attrOut.append(" " + formatAttribute("", "", 19 + columnWidths.fieldTypesWidth));

			attrOut.append(" />\n");
			schemaOut.append(attrOut.toString());
		}
		
		schemaOut.append("\n");
		schemaOut.append("    <input name=\"rows@next\" desc=\"Internal attribute used for paging through data.\"  />\n");
		schemaOut.append("  </api:info>\n\n");
		
		ParameterMap configProps = null;

		// A table name with a '.' after its first character is split by parseTableName, and only
		// es_index is emitted from it.
		if (tableName.indexOf('.') > 0) {
			//the table name contains a '.'
			configProps = parseTableName(tableName);
			schemaOut.append("  <api:set attr=\"es_index\" value=\"" + escapeText(configProps.get("es_index"), false) + "\" />\n");
		} else if (esVersion >= 6.0) {
			try{
				configProps = ConnectionProps.findTable(connection, schemaName, null, tableName, true, false);
				if (!StringUtils.isNullOrEmpty(configProps.get("es_index")))
					schemaOut.append("  <api:set attr=\"es_index\" value=\"" + escapeText(configProps.get("es_index"), false) + "\" />\n");
				else if (!StringUtils.isNullOrEmpty(tableName))
					schemaOut.append("  <api:set attr=\"es_index\" value=\"" + tableName + "\" />\n");
					
				// es_type is written only for tables whose configured type is not VIEW.
				if ((!configProps.getType().toUpperCase().equals("VIEW")) && 
						!StringUtils.isNullOrEmpty(configProps.get("es_type")))
					schemaOut.append("  <api:set attr=\"es_type\" value=\"" + escapeText(configProps.get("es_type"), false) + "\" />\n");
			} catch (Exception e){}
		} else {
			// Before version 6 the schema name serves as the index and the table name as the type.
			if (!StringUtils.isNullOrEmpty(schemaName))
				schemaOut.append("  <api:set attr=\"es_index\" value=\"" + schemaName + "\" />\n");
			if (!StringUtils.isNullOrEmpty(tableName))
				schemaOut.append("  <api:set attr=\"es_type\" value=\"" + tableName + "\" />\n");
		}
		
		schemaOut.append("\n");
		
		// Null when the else branch above ran or the table lookup threw, in which case no data
		// model or JSON path lines are written.
		if (configProps != null){
			
			// DOCUMENT is the default and is not written; only the two other models produce a
			// DataModel line.
			String dataModel = StringUtils.defaultIfEmpty(configProps.get("datamodel"), "DOCUMENT");
			if (dataModel.equals("FLATTENEDDOCUMENTS") || dataModel.equals("RELATIONAL"))
				schemaOut.append("  <api:set attr=\"DataModel\" value=\"" + dataModel + "\" />\n");
			
			if (!StringUtils.isNullOrEmpty(configProps.get("jsonpath")))
				schemaOut.append("  <api:set attr=\"JSONPath\" value=\"" + escapeText(configProps.get("jsonpath"), false) + "\" />\n");
			
			if (!StringUtils.isNullOrEmpty(configProps.get("parenttablename")))
				schemaOut.append("  <api:set attr=\"ParentTableName\" value=\"" + escapeText(configProps.get("parenttablename"), true) + "\" />\n");

			if (!StringUtils.isNullOrEmpty(configProps.get("parenttablepath")))
				schemaOut.append("  <api:set attr=\"ParentTablePath\" value=\"" + escapeText(configProps.get("parenttablepath"), true) + "\" />\n");
			
			schemaOut.append("\n");
		}
		
		// GET maps to the select operation, while POST, MERGE and DELETE all map to the modify
		// operation.
		schemaOut.append("  <api:script method=\"GET\">\n");
		schemaOut.append("    <api:call op=\"elasticsearchadoSelect\">\n");
		schemaOut.append("      <api:push/>\n");
		schemaOut.append("    </api:call>\n");
		schemaOut.append("  </api:script>\n\n");

		schemaOut.append("  <api:script method=\"POST\">\n");
		schemaOut.append("    <api:call op=\"elasticsearchadoModify\">\n");
		schemaOut.append("      <api:push/>\n");
		schemaOut.append("    </api:call>\n");
		schemaOut.append("  </api:script>\n\n");

		schemaOut.append("  <api:script method=\"MERGE\">\n");
		schemaOut.append("    <api:call op=\"elasticsearchadoModify\">\n");
		schemaOut.append("      <api:push/>\n");
		schemaOut.append("    </api:call>\n");
		schemaOut.append("  </api:script>\n\n");

		schemaOut.append("  <api:script method=\"DELETE\">\n");
		schemaOut.append("    <api:call op=\"elasticsearchadoModify\">\n");
		schemaOut.append("      <api:push/>\n");
		schemaOut.append("    </api:call>\n");
		schemaOut.append("  </api:script>\n\n");
				
		schemaOut.append("</api:script>");
		

		//at this point, the schema is already generated, now we just need to write it out
		// if we're pushing it back to a file, just write it out to the specified file path
		OutputStream fileStream = (OutputStream) prWriter.getValue("stream:FileStream");
						
		if (!StringUtils.isNullOrEmpty(sourceFileName)) {
			String outPath = sourceFileName;
							
			try {
				//need to append rsd to the file name
				String fName = StringUtils.getBaseName(outPath);
				String fExt = StringUtils.getExtension(outPath);
							
				// Any other extension is replaced, so "Orders.json" is written as "Orders.rsd"
				// under the Location folder.
				if (!StringUtils.equalsIgnoreCase(fExt, ".rsd"))
					fExt = ".rsd";
								
				String outFile = StringUtils.combinePath(sourceLocation, fName + fExt);
							
				FileHelper.writeText(prWriter, schemaOut.toString(), outFile, 2, false);
							
			} catch (IOException e) {
				throw new  SchemaException("500", StringUtils.getMessage(e));
			}
		} else {
			//if we have an active output stream, write the schema to it rather than returning the full thing
			if (fileStream != null) {
				// The stream is closed in the finally block even when the write fails, and errors
				// from close are ignored.
				try {
					fileStream.write(StringUtils.getBytes(schemaOut.toString()));
				} catch (IOException e) {
					throw new  SchemaException("500", StringUtils.getMessage(e));
				} finally {
					try {
						fileStream.close();
					} catch (Exception ioe){}
				}
							
			} else {
				// With neither a file name nor a stream, the schema text goes back as the encoded
				// filedata output.
				prWriter.setOutput("filedata", StringUtils.encode(schemaOut.toString()));
			}
		}

		prWriter.setOutput("result", "Success");
		// The reported name is the title plus ".rsd", which is the file name used only when a file
		// name was given.
		prWriter.addInfo("Schema: " + titleText + ".rsd", "A schema definition for " + tableName + " was created.");

	}

	/**
	 * Writes name="value" and then pads with spaces by the value's length up to width; an empty
	 * name writes only width spaces. For width 10, value "id" gets 8 trailing spaces.
	 */
	private String formatAttribute(String name, String value, int width){
	
		StringBuilder fmtAttr = new StringBuilder();
	
		if (name.length() > 0) {
			// Values of "other:" attributes are escaped, and other:xpath values keep their
			// brackets; other attributes are written as given.
			if (name.startsWith("other:"))
				fmtAttr.append(name + "=\"" + escapeXPathText(value, true, StringUtils.equalsIgnoreCase(name, "other:xpath")) + "\"");
			else
				fmtAttr.append(name + "=\"" + value + "\"");
		}
	
		for (int i=value.length(); i < width; i++)
			fmtAttr.append(" ");
	
		return fmtAttr.toString();
	}

	/**
	 * Applies StringUtils.escape twice; returns null or empty input unchanged.
	 */
	private String escapeText(String text, boolean useBrackets){
		if (StringUtils.isNullOrEmpty(text))
			return text;

		String response =  StringUtils.escape(StringUtils.escape(text));
		if (useBrackets){
			// With useBrackets, each backslash is doubled after escaping.
			response = response.replace("\\", "\\\\");
			response.replace("[", "\\[");
			response.replace("]", "\\]");
		}

		return response;
	}

	/**
	 * Like escapeText, but for an XPath value the brackets are left alone and only backslashes are
	 * doubled.
	 */
	private String escapeXPathText(String text, boolean useBrackets, boolean isXPath){
		if (StringUtils.isNullOrEmpty(text))
			return text;

		String response =  StringUtils.escape(StringUtils.escape(text));
		if (useBrackets){
			response = response.replace("\\", "\\\\");
			if (!isXPath){
				response = response.replace("[", "\\[");
				response = response.replace("]", "\\]");
			}
		}

		return response;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void onRow(DocumentKey dmRow) throws SchemaException {
		
		// The first row's BaseSchemaName fills in the schema only when none was given as input.
		if (StringUtils.isNullOrEmpty(schemaName))
			schemaName = dmRow.get("BaseSchemaName");
				
	   	ColumnInfo curCol = new ColumnInfo();
	   	curCol.name = dmRow.get("ColumnName");
	   	curCol.type = dmRow.get("DataTypeName");
	   	curCol.readOnly = StringUtils.toBoolean(dmRow.get("IsReadOnly"), false);
	   	curCol.key = StringUtils.toBoolean(dmRow.get("IsKey"), false);
	   	curCol.references = dmRow.get("References");
	   	curCol.xPath = dmRow.get("other:xPath");
	   	curCol.valueFormat = dmRow.get("other:valueFormat");
	   	curCol.sourceField = dmRow.get("other:sourceField");
	   	curCol.esType = dmRow.get("other:estype");
	   	// analyzed and searchable default to true when missing, while readOnly, key,
	   	// flattenedArray and isDocMetadata default to false.
	   	curCol.analyzed = StringUtils.toBoolean(dmRow.get("other:analyzed"), true);
	   	curCol.searchable = StringUtils.toBoolean(dmRow.get("other:searchable"), true);
	   	curCol.serverFormat = dmRow.get("other:serverFormat");
	   	curCol.arrayType = dmRow.get("other:arrayType");
	   	curCol.flattenedArray = StringUtils.toBoolean(dmRow.get("other:flattenedarray"), false);
	   	curCol.fieldNames = dmRow.get("other:fieldNames");
	   	curCol.fieldTypes = dmRow.get("other:fieldTypes");
	   	curCol.isDocMetadata = StringUtils.toBoolean(dmRow.get("other:isDocMetadata"), false);
				
	   	//keep track of the max column widths for formatting the schema output
	   	if (curCol.name != null && curCol.name.length() > columnWidths.nameWidth) columnWidths.nameWidth = curCol.name.length();
	   	if (curCol.type != null && curCol.type.length() > columnWidths.typeWidth) columnWidths.typeWidth = curCol.type.length();
	   	if (curCol.references != null && curCol.references.length() > columnWidths.referencesWidth) columnWidths.referencesWidth = curCol.references.length();
	   	if (curCol.xPath != null && curCol.xPath.length() > columnWidths.xPathWidth) columnWidths.xPathWidth = curCol.xPath.length();
	   	if (curCol.valueFormat  != null && curCol.valueFormat.length() > columnWidths.valueFormatWidth) columnWidths.valueFormatWidth = curCol.valueFormat.length();
	   	if (curCol.sourceField != null && curCol.sourceField.length() > columnWidths.sourceFieldWidth) columnWidths.sourceFieldWidth = curCol.sourceField.length();
	   	if (curCol.esType != null && curCol.esType.length() > columnWidths.esTypeWidth) columnWidths.esTypeWidth = curCol.esType.length();
	   	if (curCol.serverFormat != null && curCol.serverFormat.length() > columnWidths.serverFormatWidth) columnWidths.serverFormatWidth = curCol.serverFormat.length();
	   	if (curCol.arrayType != null && curCol.arrayType.length() > columnWidths.arrayTypeWidth) columnWidths.arrayTypeWidth = curCol.arrayType.length();
	   	if (curCol.fieldNames  != null && curCol.fieldNames.length() > columnWidths.fieldNamesWidth) columnWidths.fieldNamesWidth = curCol.fieldNames.length();
	   	if (curCol.fieldTypes != null && curCol.fieldTypes.length() > columnWidths.fieldTypesWidth) columnWidths.fieldTypesWidth = curCol.fieldTypes.length();
	   	
        columns.add(curCol);

	}
	
}
