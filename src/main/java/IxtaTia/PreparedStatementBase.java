/*
 * Runs SQL for a JDBC prepared or plain statement: prepare parses the text once unless
 * QueryPassthrough is on, the setters collect values by 1-based index, and run binds those values
 * into the statement's '?' slots in order before dispatching on the statement's kind. Passthrough
 * text goes to the server's SQL API, a SELECT on a user-defined view re-runs the view's query and
 * evaluates the select on its rows, and other SELECTs go through fetch and buildResult.
 * CreateSchema, CREATE/DROP VIEW and writes have their own paths, and writes to a #TEMP table stay
 * in the connection. Each run leaves its outcome in the inherited resultSet and updateCount
 * fields, which executeQuery, executeUpdate and executeBatch read right after it returns.
 */
package IxtaTia;

import cdata.jdbc.elasticsearch.ElasticsearchStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Runs SQL: parses it into the SQL model, binds the '?' parameters, and hands it to the
 * operation for its kind: SELECT to ElasticsearchSelect, page after page, with what the query
 * builder could not send evaluated on the returned rows.
 */
public class PreparedStatementBase extends AbstractStatement implements PreparedStatement, QueryStatement {
	/**
	 * The text given to prepare. It is kept even under QueryPassthrough, because run then sends it
	 * unparsed, and execute() refuses to run while it is null.
	 */
	private String preparedSql;
	/**
	 * The parsed form of preparedSql. It stays null when passthrough skipped parsing, and run then
	 * works from the text alone.
	 */
	private SqlStatement prepared;
	/**
	 * Values at 0-based positions for the 1-based JDBC indexes. Unset gaps hold null, and the list
	 * is reused by every execute() until clearParameters empties it.
	 */
	private final ArrayList<Object> parameters = new ArrayList<>();
	/**
	 * Holds either SQL texts from addBatch(String) or parameter lists from addBatch();
	 * executeBatch tells them apart with instanceof String.
	 */
	private final ArrayList<Object> batch = new ArrayList<>();

	public PreparedStatementBase(ElasticsearchConnection connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		super(connection, kind, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Parses the SQL of a prepared statement once.
	 */
	public void prepare(String sql) throws SQLException {
		// The text is stored before parsing, since passthrough needs only the text.
		preparedSql = sql;
		if (!isPassthrough()) {
			prepared = parse(sql);
		}
	}

	private static SqlStatement parse(String sql) throws SQLException {
		// Parser failures come back as SchemaException and are turned into SQLException, so
		// callers see only JDBC exceptions.
		try {
			return SqlParser.parse(sql);
		}
		catch (SchemaException e) {
			throw SqlExceptionFactory.wrap(e);
		}
	}

	@Override
	public boolean isPassthrough() {
		// Read from the connection on each call, with false as the default given, so the property
		// is checked again at run time as well as at prepare time.
		return StringUtils.toBoolean(connection.getProperty("QueryPassthrough"), false);
	}

	/**
	 * Runs one statement; true when it produced a result set.
	 */
	private boolean run(String sql, SqlStatement statement, List<Object> values) throws SQLException {
		// The previous outcome is dropped before anything runs: its result set is closed, the
		// count becomes -1 (JDBC's "no update count") and warnings are cleared, so a failing run
		// leaves no stale result behind.
		checkOpen();
		if (resultSet != null) {
			resultSet.close();
		}
		resultSet = null;
		updateCount = -1;
		warnings = null;
		try {
			// The passthrough path ignores the bound values, since the text is never parsed into
			// '?' slots, and it always reports a result set.
			if (isPassthrough()) {
				resultSet = runPassthrough(sql);
				return true;
			}
			// Null for execute(String) and for batched SQL texts, which are parsed on each run.
			if (statement == null) {
				statement = parse(sql);
			}
			// Slot i takes values[i], and values beyond the last slot are ignored. A gap left by
			// the setters binds as a NULL value rather than failing: after setString(2, "x")
			// alone, "WHERE a = ? AND b = ?" binds a = NULL and b = 'x'.
			List<ParameterExpression> slots = statement.getParameters();
			for (int i = 0; i < slots.size(); i++) {
				if (i >= values.size()) {
					// Only a list that is too short fails here; the message numbers parameters
					// from 1.
					throw new SQLException("No value was given for parameter " + (i + 1) + ".");
				}
				slots.get(i).setValue(values.get(i));
			}
			// Non-null only for a SELECT whose FROM names a user-defined view.
			String view = viewQuery(statement);
			if (view != null) {
				// the view's query gives the rows, and the select is evaluated on them
				run(view, null, new ArrayList<>());
				// The select's WHERE goes into the callback's unsupported items, which buildResult
				// turns into row filters.
				QueryCallback callback = new QueryCallback();
				callback.unsupported(statement.getCriteria());
				// The view's rows are read before resultSet is overwritten. whole is true so that
				// grouping, ORDER BY, LIMIT and OFFSET are all done on the client. The cast holds
				// because viewQuery answers only for SelectStatement.
				resultSet = buildResult((SelectStatement)statement, viewRows(resultSet), callback, true);
				return true;
			}
			if (statement instanceof SelectStatement) {
				resultSet = runSelect((SelectStatement)statement);
				return true;
			}
			// The procedure name is compared without regard to case; other EXEC procedures fall
			// through to the unsupported-statement error.
			if (statement instanceof ExecStatement && ((ExecStatement)statement).getProcedure().equalsIgnoreCase("CreateSchema")) {
				resultSet = runCreateSchema((ExecStatement)statement);
				return true;
			}
			if (statement instanceof ViewStatement) {
				runView((ViewStatement)statement);
				// View statements report a count of 0 and no result set.
				updateCount = 0;
				return false;
			}
			if (statement instanceof ModifyStatement) {
				updateCount = runModify((ModifyStatement)statement);
				return false;
			}
			throw new SQLFeatureNotSupportedException("This kind of statement is not supported.");
		}
		catch (SchemaException | RuntimeException e) {
			throw SqlExceptionFactory.wrap(e);
		}
	}

	/**
	 * Sends the SQL to the server's SQL API and reads the later pages through its cursor; the
	 * schema rows of the first page give the columns and their types.
	 */
	private ResultSet runPassthrough(String sql) throws SQLException, SchemaException {
		List<ColumnDef> columns = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>();
		DocumentKey props = connection.getProperties();
		// The SQL goes to the operation through the sql_query property of the first request.
		props.setValue("sql_query", sql);
		do {
			SchemaWriter writer = new SchemaWriter(props, connection.getProperties());
			new ElasticsearchExecuteSQL().execute(writer);
			props = connection.getProperties();
			for (DocumentKey row : writer.getRows()) {
				// Rows flagged @isschema describe columns. Data rows are sized by the columns seen
				// so far, so the schema rows must come before the data rows.
				if (StringUtils.toBoolean(row.getValue("@isschema"), false)) {
					int type = TypeChecks.toTypeCode(row.getValue("DataTypeName"));
					columns.add(new ColumnDef(row.getValue("ColumnName"), type, TypeChecks.getColumnSize(connection, type, null, null, null, false)[0]));
					continue;
				}
				Object[] values = new Object[columns.size()];
				for (int i = 0; i < values.length; i++) {
					// Values are read by position and converted to the JDBC type that the matching
					// schema row declared.
					values[i] = MemoryResultSet.toValue(row.getValue(i), columns.get(i).getSqlType());
				}
				rows.add(values);
				// Each data row carries the server's cursor and column list; the last row's values
				// are what the next request sends.
				props.setValue("cursor", row.getValue("internal:cursor"));
				props.setValue("columnlist", row.getValue("internal:columnlist"));
			}
		}
		while (!StringUtils.isNullOrEmpty(props.getValue("cursor")));
		MemoryResultSet set = new MemoryResultSet(this, connection);
		set.setData(columns.toArray(new ColumnDef[0]), rows);
		return set;
	}

	/**
	 * EXEC CreateSchema: named arguments go by their names, positional ones in order as TableName
	 * and FileName. The result is the row the operation leaves (filedata without a FileName, result).
	 */
	private ResultSet runCreateSchema(ExecStatement statement) throws SQLException, SchemaException {
		DocumentKey props = connection.getProperties();
		// Positional arguments are named by position: the first becomes TableName, the second
		// FileName.
		String[] positions = {"TableName", "FileName"};
		for (int i = 0; i < statement.getArguments().size(); i++) {
			String name = statement.getArgumentNames().get(i);
			// Every argument is passed as text; an unbound '?' argument fails in getValue.
			props.setValue(name == null ? positions[i] : name, statement.getArguments().get(i).getValue().getString(null));
		}
		SchemaWriter writer = new SchemaWriter(props, connection.getProperties());
		// The operation reaches the connection through the writer's "connection" object.
		writer.setObject("connection", connection);
		new ElasticsearchCreateSchema().execute(writer);
		// Informational messages from the operation become SQL warnings on this statement.
		for (String info : writer.getInfos()) {
			addWarning(info);
		}
		// The result is one row: each field of the writer's current row becomes a VARCHAR column
		// under the field's name.
		DocumentKey row = writer.currentRow();
		ColumnDef[] columns = new ColumnDef[row.size()];
		Object[] values = new Object[row.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnDef(row.getName(i), Types.VARCHAR, TypeChecks.getColumnSize(connection, Types.VARCHAR, null, null, null, false)[0]);
			values[i] = row.getValue(i);
		}
		// The result set comes from the subclass, so this path needs the statement to be an
		// ElasticsearchStatement.
		MemoryResultSet set = ((ElasticsearchStatement)this).createSPResultSet();
		set.setData(columns, List.<Object[]>of(values));
		return set;
	}

	/**
	 * The query of the user-defined view a SELECT reads, or null when it reads a table.
	 */
	private String viewQuery(SqlStatement statement) throws SchemaException {
		// Only a SELECT with FROM can read a view.
		if (!(statement instanceof SelectStatement) || statement.getTableRef() == null) {
			return null;
		}
		// The table lookup gives a query text only for a user-defined view; for a real table it
		// gives null.
		return ConnectionProps.findTable(connection, null, null, ((SelectStatement)statement).getTable(), false, false).getQuery();
	}

	/**
	 * The rows of a view's result, each value as text under its column's label.
	 */
	private static List<DocumentKey> viewRows(ResultSet result) throws SQLException {
		List<DocumentKey> rows = new ArrayList<>();
		while (result.next()) {
			DocumentKey row = new DocumentKey();
			// Every column is read as text under its label, so the rows can be filtered and
			// re-typed like document rows.
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				row.setValue(result.getMetaData().getColumnLabel(i), result.getString(i));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * CREATE VIEW adds the view to the file UserDefinedViews names, rewriting it with the views
	 * already there; DROP VIEW removes it, and the file goes with the last view.
	 */
	private void runView(ViewStatement statement) throws SchemaException {
		String path = connection.getProperty("UserDefinedViews");
		// The views live only in the file that UserDefinedViews names.
		if (StringUtils.isEmpty(path)) {
			throw new SchemaException("ViewStatement", "Set UserDefinedViews to the file that keeps the views.");
		}
		LinkedHashMap<String, String> views = ConnectionProps.readViews(path);
		// Any existing entry is removed with a case-insensitive match, and found records whether
		// there was one.
		boolean found = views.keySet().removeIf(name -> name.equalsIgnoreCase(statement.getViewName()));
		// The error fires when found equals "creating": CREATE VIEW v on an existing v fails, and
		// so does DROP VIEW v on a missing one.
		if (found == (statement.getSelectText() != null)) {
			throw new SchemaException("ViewStatement", found ? "The view " + statement.getViewName() + " already exists." : "Unable to find view matching " + statement.getViewName());
		}
		if (statement.getSelectText() != null) {
			// The new view goes to the end of the ordered map under the name as written in the
			// statement.
			views.put(statement.getViewName(), statement.getSelectText());
		}
		// The whole file is rewritten from the map, so the removal or addition takes effect only
		// through this rewrite.
		UserDefinedViewWriter writer = new UserDefinedViewWriter(path, new ActivityLogger(connection));
		writer.open();
		for (Map.Entry<String, String> view : views.entrySet()) {
			writer.writeEntry(view.getKey(), view.getValue());
		}
		writer.close();
		// The cache is cleared so that the next table lookup sees the changed views.
		connection.clearCache();
	}

	/**
	 * Runs the select, then evaluates on the rows what the query builder reported as unsupported.
	 * Where that needs the documents themselves, or the select aggregates array element rows, the
	 * select's WHERE clause alone is sent, and the rest of the select is evaluated on the
	 * documents it matches.
	 */
	private ResultSet runSelect(SelectStatement statement) throws SQLException, SchemaException {
		// #TEMP tables are held by the connection and never sent to the server.
		if (isTemp(statement.getTable())) {
			return selectTemp(statement);
		}
		QueryCallback callback = new QueryCallback();
		// Aggregating element rows always needs the whole documents, so that case skips straight
		// to them. Otherwise the select is fetched with its filter columns, and the original
		// statement is passed as the check that lets fetch give up.
		List<DocumentKey> rows = isAggregated(statement) && hasElementRows(statement) ? null : fetch(withFilterColumns(statement), callback, statement);
		// whole is true both when the first try was skipped and when fetch abandoned it by
		// returning null.
		boolean whole = rows == null;
		if (whole) {
			ExpressionList<ColumnExpression> all = new ExpressionList<>();
			all.add(new StarExpression());
			// A fresh callback is needed because the first one's unsupported items belong to the
			// abandoned query.
			callback = new QueryCallback();
			// The fallback sends SELECT * with only the WHERE clause, and passes no check so that
			// it never gives up.
			rows = fetch(new SelectStatement(statement.getTableRef(), all, statement.getCriteria()), callback, null);
		}
		return buildResult(statement, rows, callback, whole);
	}

	/**
	 * The rows of a select, page by page while the server hands back a page token; null when
	 * after the first page the statement to check needs its documents.
	 */
	private List<DocumentKey> fetch(SelectStatement query, QueryCallback callback, SelectStatement check) throws SchemaException {
		ParamSource source = new ParamSource(query);
		// One executor serves every page and is closed in the finally block.
		RequestExecutor executor = new RequestExecutor(null);
		List<DocumentKey> rows = new ArrayList<>();
		// The option is set on the callback once, before the first request.
		callback.getOptions().put("ClientSideEvaluation", "true");
		String next = null;
		try {
			do {
				// Each page starts from fresh connection properties; only the page token from the
				// previous page is added to them.
				DocumentKey props = connection.getProperties();
				if (next != null) {
					props.setValue("rows@next", next);
				}
				SchemaWriter writer = new SchemaWriter(props, connection.getProperties());
				writer.setObject("statement", this);
				writer.setObject("source", source);
				writer.setObject("connection", connection);
				writer.setObject("executor", executor);
				writer.setObject("callback", callback);
				// The executor is pointed at this page's writer before the operation runs.
				executor.setWriter(writer);
				new ElasticsearchSelect().execute(writer);
				rows.addAll(writer.getRows());
				next = writer.getPageToken();
				// The check runs after each page, so a select that needs documents is abandoned
				// after its first page instead of paging on.
				if (check != null && needsDocuments(check, callback)) {
					return null;
				}
			}
			while (next != null);
		}
		finally {
			// Runs on every exit: normal end, the early null return, or an exception.
			executor.close();
		}
		return rows;
	}

	/**
	 * True when what the builder handed over needs the documents themselves: a grouping or
	 * aggregate it could not build, a condition beside aggregates, or a condition or order that
	 * the server's LIMIT, OFFSET or buckets would cut short.
	 */
	private boolean needsDocuments(SelectStatement statement, QueryCallback callback) throws SchemaException {
		// LIMIT or OFFSET on the server cuts rows before any client-side filter or sort would see
		// them.
		boolean capped = statement.getLimitExpression() != null || statement.getOffsetExpression() != null;
		boolean filtered = rechecksWhere(statement, callback);
		boolean grouped = false;
		boolean ordered = false;
		for (QueryCallback.Unsupported unsupported : callback.getUnsupported()) {
			Object item = unsupported.item();
			// A non-scalar column expression is an aggregate the builder could not translate, and
			// an ExpressionList is a GROUP BY it could not build.
			grouped |= item instanceof ExpressionList || item instanceof ColumnExpression && !isScalar(item);
			filtered |= item instanceof Criteria;
			ordered |= item instanceof OrderByItem;
		}
		// && binds tighter than ||. For "SELECT a, COUNT(*) FROM t GROUP BY a" with the grouping
		// unsupported, aggregated && grouped gives true. For "SELECT * FROM t WHERE f(x) = 1 LIMIT
		// 10" with the condition unsupported, capped && filtered gives true, because the server
		// would stop at 10 documents before the filter runs.
		return isAggregated(statement) && (grouped || filtered) || capped && (filtered || ordered);
	}

	private static boolean isScalar(Object item) {
		// A function that RowEvaluator knows counts as scalar; any other function call counts as
		// an aggregate.
		return item instanceof FunctionCall && RowEvaluator.getFunction(((FunctionCall)item).getName()) != null;
	}

	private static boolean isAggregated(SelectStatement statement) {
		// DISTINCT, a GROUP BY, or any non-scalar function in the select list makes the select
		// aggregated.
		return statement.isDistinct() || !statement.getGroupBy().isEmpty() || statement.getItems().stream().anyMatch(item -> item instanceof FunctionCall && !isScalar(item));
	}

	/**
	 * The server matches whole documents; where rows are array elements (or flattened arrays are
	 * filtered), the whole WHERE clause is checked again on each row.
	 */
	private boolean rechecksWhere(SelectStatement statement, QueryCallback callback) throws SchemaException {
		// A null WHERE never needs a recheck. Otherwise the WHERE is rechecked when the evaluation
		// mode is Partial or the table is not in the DOCUMENT model.
		return statement.getCriteria() != null && (callback.evaluationMode == EvaluationMode.Partial || !isDocumentModel(statement));
	}

	/**
	 * The server aggregates documents; rows at a JSONPath outside the DOCUMENT model are array
	 * elements, and are aggregated on the client.
	 */
	private boolean hasElementRows(SelectStatement statement) throws SchemaException {
		// Rows count as array elements only outside the DOCUMENT model and when a JSONPath is set.
		return !isDocumentModel(statement) && !StringUtils.isEmpty(tableOption(statement, "jsonpath", "JSONPath"));
	}

	private boolean isDocumentModel(SelectStatement statement) throws SchemaException {
		// An empty or missing data model counts as DOCUMENT.
		return StringUtils.defaultIfEmpty(tableOption(statement, "datamodel", "DataModel"), "DOCUMENT").equalsIgnoreCase("DOCUMENT");
	}

	/**
	 * The table's own option (a dotted table's datamodel and jsonpath), else the connection's.
	 */
	private String tableOption(SelectStatement statement, String option, String property) throws SchemaException {
		// A select without FROM skips the table lookup, and the connection property alone decides.
		String value = statement.getTableRef() == null ? null : ConnectionProps.findTable(connection, null, null, statement.getTable(), false, false).get(option);
		return StringUtils.defaultIfEmpty(value, connection.getProperty(property));
	}

	private static boolean isTemp(String table) {
		// The #TEMP suffix is matched without regard to case, so "t#temp" counts too.
		return table != null && table.toUpperCase().endsWith("#TEMP");
	}

	/**
	 * Runs a write: a row for a #TEMP table is kept in the connection, any other write goes to
	 * ElasticsearchModify. The count is the sum of the @affectedrows of the rows it wrote out.
	 */
	private int runModify(ModifyStatement statement) throws SchemaException {
		if (isTemp(statement.getTable())) {
			return insertTemp(statement);
		}
		// The same connection properties serve as both the context's properties and its connection
		// argument.
		ModifyContext context = new ModifyContext(connection.getProperties(), connection.getProperties());
		RequestExecutor executor = new RequestExecutor(context);
		// The ParamSource gives the operation the typed write and a query on its table with the
		// write's WHERE clause.
		context.setObject("source", new ParamSource(statement));
		context.setObject("connection", connection);
		context.setObject("executor", executor);
		new ElasticsearchModify().execute(context);
		// The cache is cleared after every write, so later lookups do not serve stale metadata.
		connection.clearCache();
		int count = 0;
		for (DocumentKey row : context.getRows()) {
			// A row without a readable @affectedrows adds 0 to the count.
			count += StringUtils.toInt(row.getValue("@affectedrows"), 0);
		}
		return count;
	}

	/**
	 * Adds the row of an INSERT ... VALUES to the #TEMP table, which is made, or remade with the
	 * rows it holds, when the row names a column it lacks.
	 */
	private int insertTemp(ModifyStatement statement) throws SchemaException {
		// UPDATE, UPSERT, DELETE and INSERT ... SELECT on a #TEMP table all fail here.
		if (statement.getType() != OperationType.INSERT || statement.getSelectStatement() != null) {
			throw new SchemaException("PreparedStatementBase", "Rows are added to " + statement.getTable() + " with INSERT ... VALUES only.");
		}
		TempTableSource source = connection.getSchemaSource();
		RowSet table = source.openTable(statement.getTableRef());
		List<ColumnDef> columns = new ArrayList<>(Arrays.asList(table.getColumns()));
		for (ColumnExpression column : statement.getColumns()) {
			// The column list is rebuilt into a FieldMetadata on each pass, so a name repeated in
			// one INSERT is added only once.
			if (new FieldMetadata(columns.toArray(new ColumnDef[0])).getIndex(column.getName()) < 0) {
				columns.add(new ColumnDef(column.getName(), Types.VARCHAR, 2000));
			}
		}
		// The table is remade only when a column was added. Each old row is copied with its
		// existing columns in their original order, since new columns always go at the end.
		if (columns.size() > table.getColumns().length) {
			source.createTable(columns.toArray(new ColumnDef[0]));
			while (table.next()) {
				Vector<Object> values = new Vector<>();
				for (int i = 0; i < table.getColumns().length; i++) {
					values.add(table.getValue(i));
				}
				source.insertRow(statement.getTable(), values);
			}
		}
		Vector<Object> values = new Vector<>();
		for (ColumnDef column : columns) {
			// Each table column takes the value of the last INSERT column with its name, compared
			// without regard to case; a column the INSERT does not name gets null.
			Object value = null;
			for (ColumnExpression item : statement.getColumns()) {
				value = item.getName().equalsIgnoreCase(column.getName()) ? item.getValue().getString(null) : value;
			}
			values.add(value);
		}
		source.insertRow(statement.getTable(), values);
		// An INSERT into a #TEMP table always reports exactly one row.
		return 1;
	}

	/**
	 * Reads a #TEMP table of the connection: the selected columns of the rows the WHERE clause
	 * keeps.
	 */
	private ResultSet selectTemp(SelectStatement statement) throws SQLException {
		RowSet table = connection.getSchemaSource().openTable(statement.getTableRef());
		List<ColumnDef> columns = new ArrayList<>();
		for (ColumnExpression item : statement.getItems()) {
			// The index is looked up before the star test, but a StarExpression uses all columns,
			// so a missing index matters only for named items.
			int index = table.getColumnIndex(item.getName());
			if (item instanceof StarExpression) {
				columns.addAll(Arrays.asList(table.getColumns()));
			}
			else if (index < 0) {
				throw new SQLException("'" + item.getName() + "' is not a column of " + statement.getTable() + ".");
			}
			else {
				columns.add(table.getColumns()[index]);
			}
		}
		RowEvaluator evaluator = new RowEvaluator();
		List<Object[]> rows = new ArrayList<>();
		while (table.next()) {
			DocumentKey row = new DocumentKey();
			for (int i = 0; i < table.getColumns().length; i++) {
				// Each value goes through its column's SQL type and back to text, so the WHERE
				// sees the same text forms that select rows carry.
				Object value = MemoryResultSet.toValue(table.getValue(i) == null ? null : table.getValue(i).toString(), table.getColumns()[i].getSqlType());
				row.setValue(table.getColumns()[i].getName(), value == null ? null : value.toString());
			}
			evaluator.setRow(row);
			try {
				// A null WHERE keeps every row.
				if (statement.getCriteria() != null && !evaluator.matches(statement.getCriteria())) {
					continue;
				}
			}
			catch (Exception e) {
				throw SqlExceptionFactory.wrap(e);
			}
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) {
				// Output values are found by column name in the row just built.
				values[i] = MemoryResultSet.toValue(row.getValue(columns.get(i).getName()), columns.get(i).getSqlType());
			}
			rows.add(values);
		}
		MemoryResultSet set = new MemoryResultSet(this, connection);
		set.setData(columns.toArray(new ColumnDef[0]), rows);
		return set;
	}

	/**
	 * A select of columns and scalar functions that also reads the columns its functions, WHERE
	 * and ORDER BY name, so that what is evaluated on the returned rows finds its values.
	 */
	private static SelectStatement withFilterColumns(SelectStatement statement) {
		ExpressionList<ColumnExpression> items = new ExpressionList<>();
		items.addAll(statement.getItems());
		ArrayList<Expression> pending = new ArrayList<>();
		for (ColumnExpression item : items) {
			// DISTINCT, GROUP BY or any aggregate in the list returns the statement unchanged,
			// since extra columns would change the grouping.
			if (statement.isDistinct() || !statement.getGroupBy().isEmpty() || !(item instanceof ColumnReference || isScalar(item))) {
				return statement;
			}
			pending.add(item);
		}
		// A null WHERE adds a null entry, which matches none of the instanceof tests below and is
		// simply dropped.
		pending.add(statement.getCriteria());
		for (int i = 0; statement.getOrderBy() != null && i < statement.getOrderBy().size(); i++) {
			pending.add(statement.getOrderBy().get(i).getExpression());
		}
		// pending is worked as a stack. For "SELECT a FROM t WHERE b > 1 ORDER BY c", c is added
		// first and then b, giving items a, c, b; buildResult still outputs only a, because
		// runSelect hands it the original statement.
		while (!pending.isEmpty()) {
			Expression expression = pending.remove(pending.size() - 1);
			if (expression instanceof ComparisonPredicate) {
				pending.add(((ComparisonPredicate)expression).getLeft());
				pending.add(((ComparisonPredicate)expression).getRight());
			}
			else if (expression instanceof LogicalPredicate) {
				pending.add(((LogicalPredicate)expression).getLeft());
				pending.add(((LogicalPredicate)expression).getRight());
			}
			else if (expression instanceof NotExpression) {
				pending.add(((NotExpression)expression).getInner());
			}
			else if (expression instanceof FunctionCall) {
				pending.addAll(((FunctionCall)expression).getArguments());
			}
			else if (expression instanceof ColumnReference && items.stream().noneMatch(item -> item.getName().equalsIgnoreCase(((ColumnReference)expression).getName()))) {
				items.add(new ColumnReference(null, ((ColumnReference)expression).getName(), null));
			}
		}
		// When nothing was added, the original statement object is returned.
		if (items.size() == statement.getItems().size()) {
			return statement;
		}
		// distinct is false because a DISTINCT select already returned unchanged above.
		return new OrderedSelectStatement(statement.getTableRef(), items, statement.getCriteria(), false, statement.getGroupBy(), statement.getOrderBy(), statement.getLimitExpression(), statement.getOffsetExpression());
	}

	/**
	 * Makes the result set of a select: its columns from the select list, typed by the table's
	 * columns, and the rows after the client-side part of the query; with whole, the rows are the
	 * table's own, and the grouping, ORDER BY, LIMIT and OFFSET of the select are done here.
	 */
	private ResultSet buildResult(SelectStatement statement, List<DocumentKey> rows, QueryCallback callback, boolean whole) throws SQLException, SchemaException {
		// Columns are typed from the table's own column list; a select without FROM has none, so
		// its items fall back to VARCHAR.
		ColumnDef[] table = statement.getTableRef() == null ? new ColumnDef[0] : ConnectionProps.getColumns(connection, null, null, statement.getTableRef().getName());
		FieldMetadata fields = new FieldMetadata(table);
		List<ColumnDef> columns = new ArrayList<>();
		List<Expression> values = new ArrayList<>();
		for (ColumnExpression item : statement.getItems()) {
			// The star expands to the table's columns, each of which is read back through a
			// ColumnReference.
			if (item instanceof StarExpression) {
				for (ColumnDef column : table) {
					columns.add(column);
					values.add(new ColumnReference(null, column.getName(), null));
				}
				continue;
			}
			String label = item.getLabel();
			int type = Types.VARCHAR;
			// A known column keeps its table type, an aggregate gets aggregateType, and anything
			// else is VARCHAR.
			if (item instanceof ColumnReference && fields.hasField(item.getName())) {
				type = fields.getSqlType(item.getName());
			}
			else if (item instanceof FunctionCall && !isScalar(item)) {
				type = aggregateType((FunctionCall)item, fields);
			}
			columns.add(new ColumnDef(label, type, TypeChecks.getColumnSize(connection, type, null, null, null, false)[0]));
			values.add(item);
		}
		RowEvaluator evaluator = new RowEvaluator();
		List<Expression> filters = new ArrayList<>();
		List<OrderByItem> order = new ArrayList<>();
		int offset = 0;
		int limit = -1;
		// Of what the builder handed over: conditions filter the rows, ORDER BY items sort them,
		// LIMIT caps them, and the OFFSET of bucket paging skips them (ElasticsearchSelect skips
		// the offset of hits itself); functions of the select list are computed per row below.
		for (QueryCallback.Unsupported unsupported : callback.getUnsupported()) {
			Object item = unsupported.item();
			if (unsupported.clause() == ClauseType.Offset) {
				// A negative OFFSET counts as 0.
				offset = Math.max(statement.getOffset(), 0);
			}
			else if (item == statement.getLimitExpression()) {
				limit = statement.getLimit();
			}
			else if (item instanceof OrderByItem) {
				order.add((OrderByItem)item);
			}
			else if (item instanceof Criteria) {
				filters.add((Expression)item);
			}
		}
		if (rechecksWhere(statement, callback)) {
			// The whole WHERE is added as one more filter when the server's document match is not
			// enough on its own.
			filters.add(statement.getCriteria());
		}
		// A key sorted here undoes the keys before it, so the rows are sorted by the whole ORDER BY.
		if (whole || !order.isEmpty()) {
			// If the builder left any ORDER BY key undone, the whole ORDER BY is redone here.
			order = new ArrayList<>(statement.getOrderBy());
		}
		if (whole) {
			offset = Math.max(statement.getOffset(), 0);
			// A limit below 0 means no cap in the row loop below.
			limit = statement.getLimit();
		}
		List<Object[]> result = new ArrayList<>();
		List<DocumentKey> kept = new ArrayList<>();
		for (DocumentKey row : rows) {
			// Empty rows are skipped before filtering.
			if (row.size() == 0) {
				continue;
			}
			evaluator.setRow(row);
			boolean match = true;
			try {
				for (Expression filter : filters) {
					// Every filter must match, and all filters are evaluated even after one fails.
					match &= evaluator.matches(filter);
				}
			}
			catch (Exception e) {
				throw SqlExceptionFactory.wrap(e);
			}
			if (match) {
				kept.add(row);
			}
		}
		if (whole && isAggregated(statement)) {
			try {
				// Grouping happens only on whole-document rows; otherwise the server has already
				// aggregated.
				kept = group(statement, values, kept, evaluator);
			}
			catch (Exception e) {
				throw SqlExceptionFactory.wrap(e);
			}
		}
		// List.sort is stable, so sorting by the last key first gives the full order: for ORDER BY
		// a, b the rows are sorted by b, then by a, and ties in a keep their b order.
		for (int i = order.size() - 1; i >= 0; i--) {
			OrderByItem item = order.get(i);
			Comparator<DocumentKey> comparator = (a, b) -> {
				try {
					evaluator.setRow(a);
					Object x = evaluator.evaluate(item.getExpression());
					evaluator.setRow(b);
					Object y = evaluator.evaluate(item.getExpression());
					return RowEvaluator.compare(x, y);
				}
				catch (Exception e) {
					// The checked exception is wrapped so it can leave the Comparator; run's catch
					// turns it back into an SQLException.
					throw new SqlRuntimeException(e);
				}
			};
			kept.sort(item.getDirection() == SortDirection.Asc ? comparator : comparator.reversed());
		}
		// For 10 kept rows with offset 2 and limit 3, rows 2, 3 and 4 are output. maxRows, when
		// above 0, caps the output further.
		for (int r = offset; r < kept.size() && (limit < 0 || r < offset + limit) && (maxRows <= 0 || result.size() < maxRows); r++) {
			evaluator.setRow(kept.get(r));
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < row.length; i++) {
				Object value;
				try {
					value = evaluator.evaluate(values.get(i));
				}
				catch (Exception e) {
					throw SqlExceptionFactory.wrap(e);
				}
				// Each value goes through text into the column's declared SQL type.
				row[i] = MemoryResultSet.toValue(value == null ? null : value.toString(), columns.get(i).getSqlType());
			}
			result.add(row);
		}
		MemoryResultSet set = new MemoryResultSet(this, connection);
		set.setData(columns.toArray(new ColumnDef[0]), result);
		return set;
	}

	/**
	 * The rows of a grouped select: one for each GROUP BY key (each distinct select list with
	 * DISTINCT, one in all for aggregates alone), in key order, each the group's first row with
	 * the aggregates of the select list and ORDER BY under their aliases.
	 */
	private static List<DocumentKey> group(SelectStatement statement, List<Expression> values, List<DocumentKey> rows, RowEvaluator evaluator) throws Exception {
		// Keys are compared element by element and are all the same length within one query, so
		// the map orders groups by their key values.
		TreeMap<List<Object>, List<DocumentKey>> groups = new TreeMap<>((a, b) -> {
			int c = 0;
			for (int i = 0; c == 0 && i < a.size(); i++) {
				c = RowEvaluator.compare(a.get(i), b.get(i));
			}
			return c;
		});
		for (DocumentKey row : rows) {
			evaluator.setRow(row);
			List<Object> key = new ArrayList<>();
			// With DISTINCT the key is the whole select list; otherwise it is the GROUP BY list.
			for (Expression expression : statement.isDistinct() ? values : statement.getGroupBy()) {
				key.add(evaluator.evaluate(expression));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		// Aggregates alone over no rows still give one row: SELECT COUNT(*) on an empty result
		// gets a single empty group.
		if (groups.isEmpty() && !statement.isDistinct() && statement.getGroupBy().isEmpty()) {
			groups.put(new ArrayList<>(), new ArrayList<>());
		}
		// Aggregates in ORDER BY are computed too, so that the sort can read them.
		List<Expression> used = new ArrayList<>(values);
		statement.getOrderBy().forEach(item -> used.add(item.getExpression()));
		List<FunctionCall> calls = new ArrayList<>();
		for (Expression expression : used) {
			if (expression instanceof FunctionCall && !isScalar(expression)) {
				calls.add((FunctionCall)expression);
			}
		}
		List<DocumentKey> result = new ArrayList<>();
		for (List<DocumentKey> group : groups.values()) {
			// The group's first row stands for the group and is changed in place.
			DocumentKey row = group.isEmpty() ? new DocumentKey() : group.get(0);
			List<Object> results = new ArrayList<>();
			for (FunctionCall call : calls) {
				// All aggregates are computed before any is written, because row is the group's
				// own first row and must not change while the group is being aggregated.
				results.add(evaluator.aggregate(call, group));
			}
			for (int i = 0; i < calls.size(); i++) {
				// Results are stored as text under each call's alias.
				row.setValue(calls.get(i).getAlias(), results.get(i) == null ? null : results.get(i).toString());
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * COUNT gives whole numbers, AVG and SUM decimals, MIN and MAX the column's own type.
	 */
	private static int aggregateType(FunctionCall call, FieldMetadata fields) {
		String name = call.getName().toUpperCase();
		// Every function name starting with COUNT maps to BIGINT.
		if (name.startsWith("COUNT")) {
			return Types.BIGINT;
		}
		// MIN and MAX keep the column's type only for a single argument that is a known column.
		if ((name.equals("MIN") || name.equals("MAX")) && call.getArguments().size() == 1 && call.getArguments().get(0) instanceof ColumnReference && fields.hasField(((ColumnReference)call.getArguments().get(0)).getName())) {
			return fields.getSqlType(((ColumnReference)call.getArguments().get(0)).getName());
		}
		return name.equals("AVG") || name.equals("SUM") ? Types.DOUBLE : Types.VARCHAR;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		// No parameters are passed, so SQL containing '?' fails with "No value was given for
		// parameter 1."
		return run(sql, null, new ArrayList<>());
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		// The generated-key arguments are ignored here and in the two overloads below.
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return execute(sql);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// The statement has already run when this error is thrown, so a write has already taken
		// place.
		if (!execute(sql)) {
			throw new SQLException("The statement did not return a result set.");
		}
		return resultSet;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// The select has already run and its result set stays open when this error is thrown.
		if (execute(sql)) {
			throw new SQLException("The statement returned a result set.");
		}
		return updateCount;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public boolean execute() throws SQLException {
		if (preparedSql == null) {
			throw new SQLException("No SQL was prepared.");
		}
		// prepared is null under passthrough, and run then uses the text as it is.
		return run(preparedSql, prepared, parameters);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		if (!execute()) {
			throw new SQLException("The statement did not return a result set.");
		}
		return resultSet;
	}

	@Override
	public int executeUpdate() throws SQLException {
		if (execute()) {
			throw new SQLException("The statement returned a result set.");
		}
		return updateCount;
	}

	@Override
	public void addBatch(String sql) {
		batch.add(sql);
	}

	@Override
	public void addBatch() {
		// A copy is stored so that later setter calls do not change the batched entry.
		batch.add(new ArrayList<>(parameters));
	}

	@Override
	public void clearBatch() {
		batch.clear();
	}

	/**
	 * Runs each batched SQL text, or the prepared SQL with each batched parameter set.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		int[] counts = new int[batch.size()];
		try {
			for (int i = 0; i < counts.length; i++) {
				Object entry = batch.get(i);
				// Each entry runs through run in turn, and each run resets the previous entry's
				// result.
				boolean result = entry instanceof String ? run((String)entry, null, new ArrayList<>()) : run(preparedSql, prepared, (List<Object>)entry);
				if (result) {
					// An entry that returns a result set stops the batch; the entries before it
					// have already run.
					throw new SQLException("A batched statement returned a result set.");
				}
				counts[i] = updateCount;
			}
		}
		finally {
			// The batch is emptied whether it finishes or fails.
			batch.clear();
		}
		return counts;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	private void setParameter(int index, Object value) throws SQLException {
		// Indexes start at 1, as in JDBC.
		if (index < 1) {
			throw new SQLException("Invalid parameter index " + index + ".");
		}
		// The list grows as needed: setString(3, "x") on an empty list gives [null, null, "x"].
		while (parameters.size() < index) {
			parameters.add(null);
		}
		parameters.set(index - 1, value);
	}

	@Override
	public void clearParameters() {
		parameters.clear();
	}

	@Override
	public void setNull(int index, int sqlType) throws SQLException {
		// The SQL type is ignored, and the value binds as NULL.
		setParameter(index, null);
	}

	@Override
	public void setNull(int index, int sqlType, String typeName) throws SQLException {
		setParameter(index, null);
	}

	@Override
	public void setString(int index, String value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setBoolean(int index, boolean value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setByte(int index, byte value) throws SQLException {
		// Byte, short and int values are widened to long, and bind as LONG.
		setParameter(index, (long)value);
	}

	@Override
	public void setShort(int index, short value) throws SQLException {
		setParameter(index, (long)value);
	}

	@Override
	public void setInt(int index, int value) throws SQLException {
		setParameter(index, (long)value);
	}

	@Override
	public void setLong(int index, long value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setFloat(int index, float value) throws SQLException {
		// Floats are widened to double, and bind as DOUBLE.
		setParameter(index, (double)value);
	}

	@Override
	public void setDouble(int index, double value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setBigDecimal(int index, BigDecimal value) throws SQLException {
		// A BigDecimal is a Number outside the LONG list, so it binds as DOUBLE.
		setParameter(index, value);
	}

	@Override
	public void setTimestamp(int index, Timestamp value) throws SQLException {
		// A Timestamp is a java.util.Date, so it binds as DATETIME; the Calendar overloads ignore
		// the calendar.
		setParameter(index, value);
	}

	@Override
	public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setDate(int index, Date value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setDate(int index, Date value, Calendar calendar) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setTime(int index, Time value) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setTime(int index, Time value, Calendar calendar) throws SQLException {
		setParameter(index, value);
	}

	@Override
	public void setObject(int index, Object value) throws SQLException {
		// Integer, Short and Byte become Long, so they bind the same way as setInt.
		setParameter(index, value instanceof Integer || value instanceof Short || value instanceof Byte ? (Object)((Number)value).longValue() : value);
	}

	@Override
	public void setObject(int index, Object value, int sqlType) throws SQLException {
		// The SQL type and scale are ignored, and the value is typed by its class alone.
		setObject(index, value);
	}

	@Override
	public void setObject(int index, Object value, int sqlType, int scale) throws SQLException {
		setObject(index, value);
	}

	@Override
	public ResultSetMetaData getMetaData() {
		return null;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw MemoryResultSet.unsupported();
	}

	private static SQLException unsupported() {
		return MemoryResultSet.unsupported();
	}

	/**
	 * The array, stream, LOB, binary, NString, Ref, RowId, SQLXML, URL and Unicode stream setters
	 * all throw the not-supported exception.
	 */
	@Override
	public void setArray(int index, Array value) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int index, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int index, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int index, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int index, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int index, InputStream stream, int length) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int index, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int index, InputStream stream) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int index, Blob value) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int index, InputStream stream, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setBytes(int index, byte[] value) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int index, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int index, Reader reader, int length) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int index, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int index, Clob value) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setNCharacterStream(int index, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void setNCharacterStream(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int index, Reader reader) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int index, NClob value) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	@Override
	public void setNString(int index, String value) throws SQLException { throw unsupported(); }
	@Override
	public void setRef(int index, Ref value) throws SQLException { throw unsupported(); }
	@Override
	public void setRowId(int index, RowId value) throws SQLException { throw unsupported(); }
	@Override
	public void setSQLXML(int index, SQLXML value) throws SQLException { throw unsupported(); }
	@Override
	public void setURL(int index, URL value) throws SQLException { throw unsupported(); }
	@Override
	public void setUnicodeStream(int index, InputStream stream, int length) throws SQLException { throw unsupported(); }
}
