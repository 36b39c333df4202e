/*
 * Parses SQL with SqlParser.parse and inspects the resulting statements, mostly through
 * ParamSource, which gives a view for each statement type and a command type. Bulk writes take
 * their rows from a SELECT on a #TEMP table. ? parameters are bound after parsing and keep the
 * order they have in the text. Names keep the case and the dots they were written with. Text
 * outside the supported grammar throws SchemaException with code "SqlParser".
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SqlParserTest {

    @Test
    void bulkWritesReadFromTempTables() throws Exception {
        // For INSERT ... SELECT, getSelectStatement gives the temp table, the insert columns take
        // their expressions from the select list (the first is column x), and getQuery still names
        // the target t.
        ParamSource insert = new ParamSource(SqlParser.parse("INSERT INTO t (a, b) SELECT x, y FROM [t#TEMP]"));
        assertEquals("t#TEMP", insert.getInsert().getSelectStatement().getTableName());
        assertEquals("x", ((ColumnExpression)insert.getInsert().getColumns().get(0).getExpression()).getName());
        assertEquals("t", insert.getQuery().getTableRef().getName());

        // UPDATE with a column list and a SELECT is a bulk update, and getInsert gives null for a
        // statement that is not an INSERT.
        ParamSource update = new ParamSource(SqlParser.parse("UPDATE t (a, b) SELECT a, b FROM t#TEMP"));
        assertEquals(OperationType.UPDATE, update.getType());
        assertEquals("t#TEMP", update.getUpdate().getSelectStatement().getTableName());
        assertNull(update.getInsert());

        // EXISTS with or without parentheses, and a temp name with or without brackets, give the
        // same temp table and leave the DELETE with no WHERE.
        for (String sql : new String[] { "DELETE FROM t WHERE EXISTS SELECT * FROM t#TEMP", "DELETE FROM t WHERE EXISTS (SELECT * FROM [t#TEMP])" }) {
            ParamSource delete = new ParamSource(SqlParser.parse(sql));
            assertEquals("t#TEMP", delete.getDelete().getSelectStatement().getTableName());
            assertNull(delete.getDelete().getWhere());
        }
        assertEquals("t#TEMP", new ParamSource(SqlParser.parse("UPSERT INTO t (a) SELECT a FROM t#TEMP")).getUpsert().getSelectStatement().getTableName());
    }

    @Test
    void parametersBindInTextOrder() throws Exception {
        // The first ? binds to _id and the second to [a.b], which loses its brackets. The literal
        // -2.5 keeps its sign, and [s].[t] yields schema s.
        SqlStatement stmt = SqlParser.parse("UPSERT INTO [s].[t] (_id, [a.b], n) VALUES (?, ?, -2.5)");
        stmt.getParameters().get(0).setValue("k1");
        stmt.getParameters().get(1).setValue(java.sql.Timestamp.valueOf("2020-01-02 10:00:00"));
        ParamSource source = new ParamSource(stmt);
        ExpressionList<ColumnExpression> columns = source.getUpsert().getColumns();
        assertEquals("k1", columns.get(0).getValue().getString(null));
        assertEquals("a.b", columns.get(1).getName());
        // Binding a Timestamp makes the column value DATETIME.
        assertEquals(DataType.DATETIME, columns.get(1).getValue().getDataType());
        assertEquals(-2.5, Double.parseDouble(columns.get(2).getValue().getString(null)));
        assertEquals("s", source.getQuery().getTableRef().getSchema());

        // The three ? are numbered by position: index 0 in WHERE, 1 in LIMIT and 2 in OFFSET.
        // getLimit and getOffset return values bound after parsing.
        SelectStatement select = (SelectStatement)SqlParser.parse("SELECT x.a FROM t x WHERE b = ? ORDER BY a LIMIT ? OFFSET ?");
        select.getParameters().get(1).setValue(10);
        select.getParameters().get(2).setValue(5);
        assertEquals(10, select.getLimit());
        assertEquals(5, select.getOffset());
        // The qualifier x. is dropped from the column name.
        assertEquals("a", select.getColumns().get(0).getName());
        // An unbound parameter in the criteria fails only when its value is read, not at parse
        // time.
        SchemaException ex = assertThrows(SchemaException.class, () -> select.getCriteria().getValue());
        assertEquals("No value was given for parameter 1.", ex.getMessage());
    }

    @Test
    void procedureAndViewStatements() throws Exception {
        // The literal and the ? both count as named arguments, but only the ? becomes a parameter.
        ExecStatement exec = (ExecStatement)SqlParser.parse("EXEC CreateSchema TableName='x', FileName=?");
        assertEquals("CreateSchema", exec.getProcedure());
        assertEquals(Arrays.asList("TableName", "FileName"), exec.getArgumentNames());
        assertEquals(1, exec.getParameters().size());

        // The call escape form gives positional arguments with null names. The second parameter's
        // index is 2, so the indexes start at 1.
        exec = (ExecStatement)SqlParser.parse("{call CreateSchema(?, ?)}");
        assertEquals(Arrays.asList(null, null), exec.getArgumentNames());
        assertEquals(2, exec.getParameters().get(1).getIndex());
        assertEquals(CommandType.EXEC, new ParamSource(exec).getCommandType());

        ViewStatement view = (ViewStatement)SqlParser.parse("CREATE VIEW v AS SELECT a FROM t WHERE b = 'x'");
        // The text after AS is kept exactly as written, quotes included.
        assertEquals("SELECT a FROM t WHERE b = 'x'", view.getSelectText());
        assertEquals(CommandType.CREATE_VIEW, new ParamSource(view).getCommandType());
        assertEquals(CommandType.DROP_VIEW, new ParamSource(SqlParser.parse("DROP VIEW [v]")).getCommandType());
    }

    @Test
    void namesStayAsWritten() throws Exception {
        // A bracketed or double-quoted name keeps its dot as part of the table name, and the
        // schema is null, which the concatenation prints as "null". An unquoted
        // Elasticsearch.books splits into schema and table.
        assertEquals("null/logs.2026", tableOf("SELECT * FROM [logs.2026]"));
        assertEquals("null/logs.2026", tableOf("SELECT msg FROM \"logs.2026\" l WHERE l.msg = 'x'"));
        assertEquals("Elasticsearch/books", tableOf("SELECT * FROM Elasticsearch.books"));

        SelectStatement select = (SelectStatement)SqlParser.parse("SELECT Year, SUM(pages), SUM(year) FROM books WHERE year < 1900");
        // "Year" keeps its capital while the WHERE's year stays lowercase, so names are not folded
        // to one case.
        assertEquals("Year", select.getColumns().get(0).getName());
        assertEquals("year", ((ColumnReference)((ComparisonPredicate)select.getCriteria()).getLeft()).getName());
        // Unaliased calls of one function keep apart, and show the function's name
        assertEquals("sum(pages)|sum(year)|SUM", select.getColumns().get(1).getAlias() + "|" + select.getColumns().get(2).getAlias() + "|" + select.getColumns().get(2).getLabel());
    }

    private static String tableOf(String sql) throws Exception {
        TableReference table = ((SelectStatement)SqlParser.parse(sql)).getTableRef();
        return table.getSchema() + "/" + table.getName();
    }

    @Test
    void unsupportedSqlIsRefused() {
        for (String sql : new String[] { "SELEC a FROM t", "SELECT a FROM t JOIN u ON t.a = u.a", "SELECT 1 FROM t", "INSERT INTO t (a, b) VALUES (1)", "DROP TABLE t" }) {
            // A misspelled keyword, a JOIN, a constant select item, two columns with one value,
            // and DROP TABLE each throw SchemaException with code "SqlParser". The sql argument
            // labels the failing text in JUnit's report.
            assertEquals("SqlParser", assertThrows(SchemaException.class, () -> SqlParser.parse(sql), sql).getCode());
        }
    }
}
