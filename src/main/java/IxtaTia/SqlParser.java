/*
 * Turns one SQL string into the driver's statement model. parse() first rewrites the text with
 * regular expressions: it drops a trailing semicolon, turns the {call ...} escape into CALL, turns
 * a bulk UPDATE into an INSERT, and wraps a bare EXISTS select in parentheses. JSqlParser then
 * parses the text, and a fresh instance walks the tree, with statement() dispatching to one
 * builder per statement kind. Each builder calls table() before it converts any column, because
 * column() strips qualifiers by the name and alias that table() stored. Every JdbcParameter that
 * convert() meets is collected, then sorted and attached to the result.
 */
package IxtaTia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateUnitExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.upsert.Upsert;

/**
 * Turns SQL text into the driver's SQL model through JSqlParser: SELECT (OrderedSelectStatement),
 * INSERT, UPDATE, UPSERT and DELETE (ModifyStatement), EXEC and {call ...} (ExecStatement), CREATE
 * VIEW and DROP VIEW (ViewStatement). Names keep their case and lose their brackets or quotes; a
 * column qualified by the statement's table (or its alias) loses the qualifier, any other dotted
 * name such as a.b is one column name.
 */
public class SqlParser
{
	/**
	 * Must match the whole text, so group 1 holds everything between "call" and the closing brace.
	 * For example, "{ call proc(?) }" becomes "CALL proc(?) ".
	 */
	private static final Pattern CALL = Pattern.compile("\\{\\s*call\\s+(.*)\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The bulk UPDATE t (a, b) SELECT ... is read as an INSERT and then typed UPDATE
	private static final Pattern BULK_UPDATE = Pattern.compile("UPDATE\\s+((?:\\[[^\\]]*\\]|\"[^\"]*\"|[^\\s(\\[\"])+)\\s*\\(", Pattern.CASE_INSENSITIVE);
	// DELETE FROM t WHERE EXISTS SELECT ... takes the SELECT in parentheses
	private static final Pattern EXISTS = Pattern.compile("DELETE\\s.*?\\bWHERE\\s+EXISTS\\s+(SELECT\\b.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The lazy name part stops at the first AS surrounded by whitespace, so group 1 is the view's
	 * query exactly as typed. For example, "CREATE VIEW v AS SELECT a FROM t" gives "SELECT a FROM
	 * t".
	 */
	private static final Pattern VIEW_SELECT = Pattern.compile("CREATE\\s+VIEW\\s+.+?\\s+AS\\s+(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Filled by convert() in the order the tree is walked; each instance serves a single parse, so
	 * the list starts empty.
	 */
	private final List<ParameterExpression> parameters = new ArrayList<ParameterExpression>();
	/**
	 * Set by table() and read by column() to drop a matching qualifier; a later table() call, such
	 * as one for a nested select, replaces them.
	 */
	private String tableName;
	/**
	 * Null when the table has no alias; equalsIgnoreCase(null) is false, so a null alias matches
	 * nothing.
	 */
	private String tableAlias;

	/**
	 * Parses one SQL statement.
	 * @throws SchemaException Thrown if the text is not SQL, or is SQL the driver cannot run.
	 */
	public static SqlStatement parse(String sql) throws SchemaException
	{
		// Trimming comes first so that a semicolon followed by spaces still ends the text; only
		// one semicolon is removed.
		String text = sql.trim();
		boolean bulkUpdate = false;
		Statement parsed;

		if (text.endsWith(";"))
			text = text.substring(0, text.length() - 1).trim();

		Matcher m = CALL.matcher(text);

		if (m.matches())
			text = "CALL " + m.group(1);

		m = BULK_UPDATE.matcher(text);

		// lookingAt anchors only at the start, and the pattern needs a '(' right after the table
		// name. "UPDATE t (a, b) SELECT ..." matches; "UPDATE t SET a = 1" does not, because "S"
		// follows the name.
		if (m.lookingAt())
		{
			// m.end() lies just past the '(', so the parenthesis is written back: "UPDATE t (a, b)
			// SELECT a, b FROM t#TEMP" becomes "INSERT INTO t (a, b) SELECT a, b FROM t#TEMP".
			text = "INSERT INTO " + m.group(1) + " (" + text.substring(m.end());
			// Lets statement() give the parsed Insert the UPDATE type.
			bulkUpdate = true;
		}

		m = EXISTS.matcher(text);

		// Inserts parentheses around group 1: "... WHERE EXISTS SELECT a FROM t#TEMP" becomes "...
		// WHERE EXISTS (SELECT a FROM t#TEMP)". Text that already has "EXISTS (" does not match,
		// because SELECT must follow the whitespace.
		if (m.matches())
			text = text.substring(0, m.start(1)) + "(" + m.group(1) + ")";

		try
		{
			// Square-bracket quotation makes JSqlParser read [name] as a quoted identifier.
			parsed = CCJSqlParserUtil.newParser(text).withSquareBracketQuotation(true).Statement();
		}
		catch (Exception ex)
		{
			// Keeps only the first line of the parser's message; String.valueOf turns a null
			// message into "null".
			throw new SchemaException("SqlParser", "Unable to parse the SQL statement: " + String.valueOf(ex.getMessage()).split("\n")[0]);
		}

		// A new instance per call keeps the parameter list and the table state from leaking
		// between statements.
		SqlParser parser = new SqlParser();
		SqlStatement stmt = parser.statement(parsed, bulkUpdate, text);

		// Bare '?' marks are numbered in the order they are met, and numbered ones keep their own
		// index. Sorting puts ?2 after ?1 even when ?2 comes first in the text.
		parser.parameters.sort(Comparator.comparingInt(ParameterExpression::getIndex));
		stmt.getParameters().addAll(parser.parameters);
		return stmt;
	}

	private SqlStatement statement(Statement s, boolean bulkUpdate, String text) throws SchemaException
	{
		// Only a PlainSelect is read as a query; any other Select, such as a UNION, reaches
		// unsupported.
		if (s instanceof PlainSelect)
			return select((PlainSelect)s);
		if (s instanceof Insert)
			return write(bulkUpdate ? OperationType.UPDATE : OperationType.INSERT, ((Insert)s).getTable(), ((Insert)s).getColumns(), ((Insert)s).getSelect());
		if (s instanceof Upsert)
			return write(OperationType.UPSERT, ((Upsert)s).getTable(), ((Upsert)s).getColumns(), ((Upsert)s).getSelect());
		if (s instanceof Update)
			return update((Update)s);
		if (s instanceof Delete)
			return delete((Delete)s);
		if (s instanceof Execute)
			return exec((Execute)s);
		if (s instanceof CreateView)
		{
			// The matcher runs on the rewritten text. When it fails, the view body falls back to
			// JSqlParser's rendering of the select.
			Matcher m = VIEW_SELECT.matcher(text);

			return new ViewStatement(unquote(((CreateView)s).getView().getName()), m.matches() ? m.group(1).trim() : ((CreateView)s).getSelect().toString());
		}
		// DROP is accepted only for views; a DROP view statement carries a null query.
		if (s instanceof Drop && "VIEW".equalsIgnoreCase(((Drop)s).getType()))
			return new ViewStatement(unquote(((Drop)s).getName().getName()), null);

		throw unsupported(s);
	}

	private OrderedSelectStatement select(PlainSelect ps) throws SchemaException
	{
		TableReference table = null;
		ExpressionList<ColumnExpression> items = new ExpressionList<ColumnExpression>();
		ExpressionList<Expression> groupBy = new ExpressionList<Expression>();
		ExpressionList<OrderByItem> orderBy = new ExpressionList<OrderByItem>();
		Expression limit = null;
		Expression offset = null;

		// Joins and HAVING are rejected before any conversion, so the query reads one table at
		// most.
		if ((ps.getJoins() != null && ps.getJoins().size() > 0) || ps.getHaving() != null)
			throw new SchemaException("SqlParser", "JOIN and HAVING are not supported.");

		// A FROM item must be a plain table; a query with no FROM keeps a null table.
		if (ps.getFromItem() instanceof Table)
			table = table((Table)ps.getFromItem());
		else if (ps.getFromItem() != null)
			throw unsupported(ps.getFromItem());

		for (SelectItem<?> item : ps.getSelectItems())
		{
			// Each select item must convert to a ColumnExpression; any other result stops the
			// parse.
			Expression e = convert(item.getExpression());

			if (!(e instanceof ColumnExpression))
				throw new SchemaException("SqlParser", "Only columns and functions can be selected.");
			if (item.getAlias() != null)
				((ColumnExpression)e).setAlias(unquote(item.getAlias().getName()));

			items.add((ColumnExpression)e);
		}

		if (ps.getGroupBy() != null)
		{
			for (Object e : ps.getGroupBy().getGroupByExpressionList())
				groupBy.add(convert((net.sf.jsqlparser.expression.Expression)e));
		}

		if (ps.getOrderByElements() != null)
		{
			for (OrderByElement element : ps.getOrderByElements())
				orderBy.add(new OrderByItem(selected(convert(element.getExpression()), items), element.isAsc() ? SortDirection.Asc : SortDirection.Desc));
		}

		if (ps.getLimit() != null)
		{
			// convert(null) gives null, so a LIMIT without an offset leaves the offset null.
			limit = convert(ps.getLimit().getRowCount());
			offset = convert(ps.getLimit().getOffset());
		}

		// A separate OFFSET clause, when present, replaces any offset taken from LIMIT.
		if (ps.getOffset() != null)
			offset = convert(ps.getOffset().getOffset());

		return new OrderedSelectStatement(table, items, criteria(ps.getWhere()), ps.getDistinct() != null, groupBy, orderBy, limit, offset);
	}

	/**
	 * An ORDER BY name that is the alias of a select item, or a position from 1 to the number of
	 * select items, stands for that item.
	 */
	private static Expression selected(Expression e, ExpressionList<ColumnExpression> items) throws SchemaException
	{
		// Only a LONG constant counts as a position; anything else gets 0, which the range test
		// below rejects.
		long position = e instanceof ConstantExpression && ((ConstantExpression)e).getDataType() == DataType.LONG ? e.getValue().getLong(0) : 0;

		// With three items, ORDER BY 2 returns the second item (index 1); ORDER BY 0 or ORDER BY 4
		// stays a constant.
		if (position >= 1 && position <= items.size())
			return items.get((int)position - 1);

		// Only an unqualified column reference is compared, case-insensitively, with the item
		// aliases; the first match wins.
		if (e instanceof ColumnReference && ((ColumnReference)e).getTable() == null)
		{
			for (ColumnExpression item : items)
			{
				if (item.getAlias().equalsIgnoreCase(((ColumnReference)e).getName()))
					return item;
			}
		}

		return e;
	}

	private ModifyStatement write(OperationType type, Table table, net.sf.jsqlparser.expression.operators.relational.ExpressionList<Column> names, Select select) throws SchemaException
	{
		TableReference target = table(table);
		ExpressionList<ColumnExpression> columns = new ExpressionList<ColumnExpression>();
		ExpressionList<Expression> values = new ExpressionList<Expression>();
		OrderedSelectStatement bulk = null;

		// A column list is required, so "INSERT INTO t VALUES (1)" fails.
		if (names == null)
			throw new SchemaException("SqlParser", "The columns of the " + type + " must be named.");

		if (select instanceof Values)
		{
			net.sf.jsqlparser.expression.operators.relational.ExpressionList<?> row = ((Values)select).getExpressions();

			// A multi-row VALUES holds nested expression lists, one per row; that form is
			// rejected.
			if (row.size() > 0 && row.get(0) instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList)
				throw new SchemaException("SqlParser", "Only one row of VALUES can be written; write more rows from a #TEMP table.");

			for (Object e : row)
				values.add(convert((net.sf.jsqlparser.expression.Expression)e));

			// The counts are checked only for VALUES. With a select, a name without a matching
			// select item gets a null value below.
			if (values.size() != names.size())
				throw new SchemaException("SqlParser", "The number of columns and values differ.");
		}
		else if (select instanceof PlainSelect)
		{
			bulk = select((PlainSelect)select);
			// The select items become the values, paired with the named columns by position.
			values.addAll(bulk.getItems());
		}
		else
			throw unsupported(select);

		for (int i = 0; i < names.size(); i++)
			columns.add(new ColumnReference(column(names.get(i)).getName(), i < values.size() ? values.get(i) : null));

		return new ModifyStatement(type, target, columns, values, null, bulk);
	}

	private ModifyStatement update(Update update) throws SchemaException
	{
		TableReference target = table(update.getTable());
		ExpressionList<ColumnExpression> columns = new ExpressionList<ColumnExpression>();
		ExpressionList<Expression> values = new ExpressionList<Expression>();

		for (UpdateSet set : update.getUpdateSets())
		{
			// A set such as (a, b) = (1, 2) must have as many values as columns.
			if (set.getColumns().size() != set.getValues().size())
				throw new SchemaException("SqlParser", "The number of columns and values differ.");

			for (int i = 0; i < set.getColumns().size(); i++)
			{
				Expression value = convert((net.sf.jsqlparser.expression.Expression)set.getValues().get(i));

				values.add(value);
				// Each column carries the same converted expression that is also added to values,
				// so the two lists stay aligned.
				columns.add(new ColumnReference(column(set.getColumns().get(i)).getName(), value));
			}
		}

		return new ModifyStatement(OperationType.UPDATE, target, columns, values, criteria(update.getWhere()), null);
	}

	private ModifyStatement delete(Delete delete) throws SchemaException
	{
		TableReference target = table(delete.getTable());

		// DELETE FROM t WHERE EXISTS (SELECT ... FROM t#TEMP) deletes the rows of the temp table
		if (delete.getWhere() instanceof ExistsExpression && ((ExistsExpression)delete.getWhere()).getRightExpression() instanceof ParenthesedSelect)
		{
			Select inner = ((ParenthesedSelect)((ExistsExpression)delete.getWhere()).getRightExpression()).getSelect();

			// NOT EXISTS and any subquery that is not a plain select are rejected.
			if (!(inner instanceof PlainSelect) || ((ExistsExpression)delete.getWhere()).isNot())
				throw unsupported(delete.getWhere());

			// The inner select is carried as the bulk source, and the criteria stay null.
			return new ModifyStatement(OperationType.DELETE, target, null, new ExpressionList<Expression>(), null, select((PlainSelect)inner));
		}

		// Without a WHERE clause, criteria() returns null and the statement has no condition.
		return new ModifyStatement(OperationType.DELETE, target, null, new ExpressionList<Expression>(), criteria(delete.getWhere()), null);
	}

	private ExecStatement exec(Execute exec) throws SchemaException
	{
		List<String> names = new ArrayList<String>();
		ExpressionList<Expression> arguments = new ExpressionList<Expression>();

		// The expression list is null when the procedure is called without arguments.
		if (exec.getExprList() != null)
		{
			for (Object e : exec.getExprList())
			{
				// Named arguments are written name = value
				if (e instanceof EqualsTo && ((EqualsTo)e).getLeftExpression() instanceof Column)
				{
					names.add(unquote(((Column)((EqualsTo)e).getLeftExpression()).getColumnName()));
					arguments.add(convert(((EqualsTo)e).getRightExpression()));
				}
				else
				{
					// A positional argument gets a null name, so names and arguments stay aligned
					// index for index.
					names.add(null);
					arguments.add(convert((net.sf.jsqlparser.expression.Expression)e));
				}
			}
		}

		return new ExecStatement(unquote(exec.getName()), names, arguments);
	}

	/**
	 * Makes the table the one columns are qualified by.
	 */
	private TableReference table(Table table)
	{
		// JSqlParser splits one quoted name such as [logs.2026] at its dots; it stays whole
		String first = table.getASTNode().jjtGetFirstToken().image;
		// The name stays whole only when the token holds a dot after its first character and
		// unquote changes it. "[logs.2026]" is kept whole; in db.t the first token "db" has no
		// dot, so database and schema stay split.
		boolean whole = first.indexOf('.') > 0 && !first.equals(unquote(first));

		tableName = whole ? unquote(first) : unquote(table.getName());
		// The alias is stored without quotes, ready for column() to compare with.
		tableAlias = table.getAlias() != null ? unquote(table.getAlias().getName()) : null;

		return whole ? new TableReference(null, null, tableName) : new TableReference(unquote(table.getDatabaseName()), unquote(table.getSchemaName()), tableName);
	}

	private ColumnReference column(Column column)
	{
		List<String> parts = new ArrayList<String>();
		String table = null;

		if (column.getTable() != null)
		{
			// The qualifier parts are collected from database, then schema, then table; null parts
			// are skipped.
			for (String part : new String[] { column.getTable().getDatabaseName(), column.getTable().getSchemaName(), column.getTable().getName() })
			{
				// JSqlParser splits a quoted name at its dots ("a.0.b"), leaving stray quotes
				if (part != null)
					parts.add(unquote(part).replace("\"", ""));
			}
		}

		// Drop the qualifier up to the statement's table or alias
		for (int i = parts.size() - 1; i >= 0 && table == null; i--)
		{
			if (parts.get(i).equalsIgnoreCase(tableName) || parts.get(i).equalsIgnoreCase(tableAlias))
			{
				table = parts.get(i);
				parts = new ArrayList<String>(parts.subList(i + 1, parts.size()));
			}
		}

		parts.add(unquote(column.getColumnName()).replace("\"", ""));

		// The remaining parts and the column name are joined with dots into one column name.
		return new ColumnReference(table, String.join(".", parts), null);
	}

	/**
	 * Converts a WHERE clause; a function alone is the condition function = true.
	 */
	private Criteria criteria(net.sf.jsqlparser.expression.Expression e) throws SchemaException
	{
		Expression result = convert(e);

		// A null result (no WHERE) passes through, and so does any Criteria.
		if (result == null || result instanceof Criteria)
			return (Criteria)result;
		if (result instanceof FunctionCall)
			return new ComparisonPredicate(result, ComparisonOperator.EQUAL, new ConstantExpression(DataType.BOOLEAN, "true"));

		// Any other result, such as a bare column in "WHERE a", is rejected.
		throw new SchemaException("SqlParser", "'" + e + "' is not a condition.");
	}

	private Expression convert(net.sf.jsqlparser.expression.Expression e) throws SchemaException
	{
		if (e == null)
			return null;
		if (e instanceof Column)
			return column((Column)e);
		// A bare word such as year is a date unit to JSqlParser, and the column it names here
		if (e instanceof DateUnitExpression)
			return new ColumnReference(null, ((DateUnitExpression)e).getASTNode().jjtGetFirstToken().image, null);
		if (e instanceof LongValue)
			return new ConstantExpression(DataType.LONG, ((LongValue)e).getValue());
		if (e instanceof DoubleValue)
			return new ConstantExpression(DataType.DOUBLE, ((DoubleValue)e).getValue());
		if (e instanceof StringValue)
			return new ConstantExpression(DataType.STRING, ((StringValue)e).getNotExcapedValue());
		if (e instanceof NullValue)
			return new ConstantExpression(DataType.NULL, null);
		if (e instanceof BooleanValue)
			return new ConstantExpression(DataType.BOOLEAN, ((BooleanValue)e).getValue());
		if (e instanceof TimestampValue)
			return new ConstantExpression(DataType.DATETIME, ((TimestampValue)e).getValue().toString());
		if (e instanceof DateValue)
			return new ConstantExpression(DataType.DATETIME, ((DateValue)e).getValue().toString());
		if (e instanceof TimeValue)
			return new ConstantExpression(DataType.DATETIME, ((TimeValue)e).getValue().toString());
		if (e instanceof DateTimeLiteralExpression)
			return new ConstantExpression(DataType.DATETIME, ((DateTimeLiteralExpression)e).getValue().replace("'", ""));
		if (e instanceof SignedExpression)
			return signed((SignedExpression)e);
		if (e instanceof JdbcParameter)
		{
			Integer index = ((JdbcParameter)e).getIndex();
			// A bare '?' has a null index, so it gets the count so far plus one. In "a = ? AND b =
			// ?", the two marks get 1 and 2.
			ParameterExpression parameter = new ParameterExpression(index != null ? index : parameters.size() + 1);

			parameters.add(parameter);
			return parameter;
		}
		if (e instanceof AllColumns)
			return new StarExpression();
		if (e instanceof net.sf.jsqlparser.expression.TrimFunction)
			return trim((net.sf.jsqlparser.expression.TrimFunction)e);
		if (e instanceof Function)
			return function((Function)e);
		// A one-element parenthesised list is grouping, as in "(a = 1)"; a list of several
		// elements falls through to unsupported.
		if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>)e).size() == 1)
			return convert((net.sf.jsqlparser.expression.Expression)((ParenthesedExpressionList<?>)e).get(0));
		// Both sides go through criteria(), so a lone function becomes function = true and a side
		// that is not a condition is rejected.
		if (e instanceof AndExpression)
			return new LogicalPredicate(criteria(((AndExpression)e).getLeftExpression()), LogicalOperator.And, criteria(((AndExpression)e).getRightExpression()));
		if (e instanceof OrExpression)
			return new LogicalPredicate(criteria(((OrExpression)e).getLeftExpression()), LogicalOperator.Or, criteria(((OrExpression)e).getRightExpression()));
		if (e instanceof net.sf.jsqlparser.expression.NotExpression)
			return new NotExpression(criteria(((net.sf.jsqlparser.expression.NotExpression)e).getExpression()));
		if (e instanceof net.sf.jsqlparser.expression.operators.relational.ComparisonOperator)
			return comparison((net.sf.jsqlparser.expression.operators.relational.ComparisonOperator)e);
		// Only the LIKE keyword without ESCAPE is handled; other keywords of LikeExpression, and
		// any ESCAPE clause, reach unsupported.
		if (e instanceof LikeExpression && ((LikeExpression)e).getLikeKeyWord() == LikeExpression.KeyWord.LIKE && ((LikeExpression)e).getEscape() == null)
		{
			Criteria like = new ComparisonPredicate(convert(((LikeExpression)e).getLeftExpression()), ComparisonOperator.LIKE, convert(((LikeExpression)e).getRightExpression()));

			return ((LikeExpression)e).isNot() ? new NotExpression(like) : like;
		}
		// Only a literal value list is handled; IN with a subquery reaches unsupported.
		if (e instanceof InExpression && ((InExpression)e).getRightExpression() instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList)
		{
			net.sf.jsqlparser.expression.operators.relational.ExpressionList<?> list = (net.sf.jsqlparser.expression.operators.relational.ExpressionList<?>)((InExpression)e).getRightExpression();
			Expression[] values = new Expression[list.size()];

			for (int i = 0; i < values.length; i++)
				values[i] = convert((net.sf.jsqlparser.expression.Expression)list.get(i));

			return new ComparisonPredicate(convert(((InExpression)e).getLeftExpression()), ((InExpression)e).isNot() ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, new ValueListExpression(values));
		}
		if (e instanceof IsNullExpression)
			return new ComparisonPredicate(convert(((IsNullExpression)e).getLeftExpression()), ((IsNullExpression)e).isNot() ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, new ConstantExpression(DataType.NULL, null));
		if (e instanceof Between)
		{
			// x BETWEEN a AND b is x >= a AND x <= b
			Between between = (Between)e;
			// The left side is converted once and shared by both comparisons. x NOT BETWEEN 1 AND
			// 5 becomes NOT (x >= 1 AND x <= 5).
			Expression left = convert(between.getLeftExpression());
			Criteria range = new LogicalPredicate(new ComparisonPredicate(left, ComparisonOperator.BIGGER_EQUAL, convert(between.getBetweenExpressionStart())), LogicalOperator.And, new ComparisonPredicate(left, ComparisonOperator.SMALLER_EQUAL, convert(between.getBetweenExpressionEnd())));

			return between.isNot() ? new NotExpression(range) : range;
		}

		throw unsupported(e);
	}

	private Expression comparison(net.sf.jsqlparser.expression.operators.relational.ComparisonOperator e) throws SchemaException
	{
		ComparisonOperator op;

		// Maps the operator's text; any other comparison operator is rejected.
		switch (e.getStringExpression())
		{
			case "=": op = ComparisonOperator.EQUAL; break;
			case "<>":
			case "!=": op = ComparisonOperator.NOT_EQUAL; break;
			case ">": op = ComparisonOperator.BIGGER; break;
			case ">=": op = ComparisonOperator.BIGGER_EQUAL; break;
			case "<": op = ComparisonOperator.SMALLER; break;
			case "<=": op = ComparisonOperator.SMALLER_EQUAL; break;
			default: throw unsupported(e);
		}

		return new ComparisonPredicate(convert(e.getLeftExpression()), op, convert(e.getRightExpression()));
	}

	private Expression signed(SignedExpression e) throws SchemaException
	{
		// The inner expression is converted first, so a parameter inside it is recorded even when
		// the sign is then rejected.
		Expression inner = convert(e.getExpression());

		if (e.getSign() == '+')
			return inner;

		// A minus is folded only into a LONG or DOUBLE constant, so -5 becomes the LONG -5, while
		// -? and -col are rejected.
		if (e.getSign() == '-' && inner instanceof ConstantExpression && !(inner instanceof ParameterExpression))
		{
			ConstantValue value = inner.getValue();

			if (value.getDataType() == DataType.LONG)
				return new ConstantExpression(DataType.LONG, -value.getLong(0));
			if (value.getDataType() == DataType.DOUBLE)
				return new ConstantExpression(DataType.DOUBLE, -Double.parseDouble(value.getString("0")));
		}

		throw unsupported(e);
	}

	private FunctionCall function(Function f) throws SchemaException
	{
		ExpressionList<Expression> arguments = new ExpressionList<Expression>();

		// COUNT(*) passes a single StarExpression as its argument.
		if (f.isAllColumns())
			arguments.add(new StarExpression());
		else if (f.getParameters() != null)
		{
			for (Object e : f.getParameters())
				arguments.add(convert((net.sf.jsqlparser.expression.Expression)e));
		}

		// COUNT(DISTINCT x) is COUNT over DISTINCT(x)
		if (f.isDistinct())
		{
			// Wraps the converted arguments, so COUNT(DISTINCT x) becomes COUNT(DISTINCT(x)).
			FunctionCall distinct = new FunctionCall("DISTINCT", null, arguments);

			arguments = new ExpressionList<Expression>();
			arguments.add(distinct);
		}

		// The function name keeps its case and loses only its quotes.
		return new FunctionCall(unquote(f.getName()), null, arguments);
	}

	/**
	 * TRIM takes the mode (LEADING, TRAILING or BOTH), then the characters to trim if given, then
	 * the string: TRIM(LEADING 'x' FROM s) and TRIM('LEADING', s) are written as they read, and
	 * TRIM(s) is TRIM('BOTH', s).
	 */
	private FunctionCall trim(net.sf.jsqlparser.expression.TrimFunction t) throws SchemaException
	{
		ExpressionList<Expression> arguments = new ExpressionList<Expression>();

		// With a mode or the FROM keyword, the arguments are the mode (BOTH if none is given),
		// then the characters if any, then the string. TRIM('x' FROM s) gives ('BOTH', 'x', s).
		if (t.getTrimSpecification() != null || t.isUsingFromKeyword())
		{
			arguments.add(new ConstantExpression(DataType.STRING, t.getTrimSpecification() != null ? t.getTrimSpecification().name() : "BOTH"));

			if (t.getExpression() != null)
				arguments.add(convert(t.getExpression()));

			arguments.add(convert(t.getFromExpression()));
		}
		else
		{
			// Without FROM and with only one argument, BOTH is put first, so TRIM(s) gives
			// ('BOTH', s).
			if (t.getFromExpression() == null)
				arguments.add(new ConstantExpression(DataType.STRING, "BOTH"));

			arguments.add(convert(t.getExpression()));

			if (t.getFromExpression() != null)
				arguments.add(convert(t.getFromExpression()));
		}

		return new FunctionCall("TRIM", null, arguments);
	}

	private static String unquote(String name)
	{
		// Strips one pair of matching [], "" or `` only when both ends match. "[my col]" gives "my
		// col", while "[a" and null are returned unchanged.
		if (name != null && name.length() >= 2 && "[\"`".indexOf(name.charAt(0)) >= 0 && name.charAt(name.length() - 1) == (name.charAt(0) == '[' ? ']' : name.charAt(0)))
			return name.substring(1, name.length() - 1);

		return name;
	}

	private static SchemaException unsupported(Object node)
	{
		// Builds the exception without throwing it; each caller throws what this returns, and the
		// message uses the node's toString.
		return new SchemaException("SqlParser", "'" + node + "' is not supported.");
	}
}
