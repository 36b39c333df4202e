/*
 * No connection is involved: source parses SQL and binds parameters by position, and builder fixes
 * a server version and an optional QueryCallback. The FIELDS metadata gives each column's source
 * field, mapping type and keyword subfield, which decide the clause each condition becomes.
 * Assertions compare exact JSON strings, sort and source filters, callback contents, and
 * aggregation trees flattened by tree.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * SQL text through SqlParser and ElasticsearchQueryBuilder to the Query DSL it yields.
 */
class QueryBuilderTest {

    /**
     * name is text with a keyword subfield, so exact and wildcard matches use name.keyword. city
     * is a non-analyzed keyword used as is. born's server format lists two formats joined by ||.
     */
    static final FieldMetadata FIELDS = new FieldMetadata(new ColumnDef[] {
        column("_id", Types.VARCHAR, "other:sourcefield", "_id", "other:isdocmetadata", "true", "IsKey", "true"),
        column("name", Types.VARCHAR, "other:sourcefield", "name", "other:estype", "text", "other:fieldnames", "keyword", "other:fieldtypes", "keyword"),
        column("city", Types.VARCHAR, "other:sourcefield", "city", "other:estype", "keyword", "other:analyzed", "false"),
        column("price", Types.DOUBLE, "other:sourcefield", "price"),
        column("qty", Types.INTEGER, "other:sourcefield", "qty"),
        column("born", Types.TIMESTAMP, "other:sourcefield", "born", "other:serverformat", "strict_date_optional_time||epoch_millis") });

    /**
     * Attributes come as alternating key and value pairs, so their count must be even or the last
     * key's value read goes out of bounds.
     */
    static ColumnDef column(String name, int type, String... attributes) {
        ColumnDef column = new ColumnDef(name, type, 0);
        for (int i = 0; i < attributes.length; i += 2) {
            column.setAttribute(attributes[i], attributes[i + 1]);
        }
        return column;
    }

    /**
     * Values are bound in order to the parsed ? markers, so there must be no more params than
     * markers.
     */
    static ParamSource source(String sql, Object... params) throws Exception {
        SqlStatement stmt = SqlParser.parse(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.getParameters().get(i).setValue(params[i]);
        }
        return new ParamSource(stmt);
    }

    /**
     * The version changes query shape: 6.0 nests terms buckets for GROUP BY, while 8.0 builds one
     * composite bucket.
     */
    static ElasticsearchQueryBuilder builder(double version, QueryCallback callback) {
        ElasticsearchQueryBuilder builder = new ElasticsearchQueryBuilder();
        builder.setVersion(version);
        builder.setCallback(callback);
        return builder;
    }

    /**
     * Wraps the condition in a fixed SELECT on t, builds it for version 8.0 and returns only the
     * query JSON.
     */
    static String where(String condition, Object... params) throws Exception {
        return builder(8.0, new QueryCallback()).buildQueryWithParams(source("SELECT name FROM t WHERE " + condition, params).getQuery(), null, FIELDS, null);
    }

    /** Each node as kind:name:repeat element:response path, depth first. */
    static List<String> tree(List<AggregationNode> nodes, List<String> out) {
        // Each node's line comes before its children's, so list positions follow the nesting depth
        // first.
        for (AggregationNode node : nodes) {
            out.add(node.kind + ":" + node.name + ":" + node.getRepeatElement() + ":" + node.getJsonResponsePath());
            tree(node.getChildren(), out);
        }
        return out;
    }

    @Test
    void selectBuildsSourceFilterQueryAndSort() throws Exception {
        // price > ? binds 5 and gives a range gt 5. LIKE 'ab%' becomes a wildcard ab* on
        // name.keyword because name is text.
        SelectStatement query = source("SELECT name, price FROM [t] WHERE price > ? AND name LIKE 'ab%' ORDER BY price DESC", 5).getQuery();
        ElasticsearchQueryBuilder builder = builder(8.0, new QueryCallback());
        builder.buildSelect(query, FIELDS);

        assertEquals("[ \"name\", \"price\" ]", builder.getSourceFilter());
        assertEquals("[{\"price\":{\"order\":\"desc\"}}]", builder.getSortSpec());
        assertEquals("{\"bool\":{\"must\":[{\"range\":{\"price\":{\"gt\":5}}},{\"wildcard\":{\"name.keyword\":\"ab*\"}}]}}",
            builder.buildQueryWithParams(query, null, FIELDS, null));
    }

    @Test
    void whereClausesBecomeBoolClauses() throws Exception {
        // BETWEEN splits into separate gte and lte ranges, and the Integer 1 and Long 5 both
        // render as plain numbers.
        assertEquals("{\"bool\":{\"must\":[{\"range\":{\"qty\":{\"gte\":1}}},{\"range\":{\"qty\":{\"lte\":5}}}]}}", where("qty BETWEEN ? AND ?", 1, 5L));
        // IN on _id becomes an ids query inside a should, and IS NULL becomes must_not exists on
        // born.
        assertEquals("{\"bool\":{\"must\":[{\"bool\":{\"should\":[{\"ids\":{\"values\":[\"a\",\"b\"]}}]}},{\"bool\":{\"must_not\":[{\"exists\":{\"field\":\"born\"}}]}}]}}",
            where("_id IN ('a', 'b') AND born IS NULL"));
        // Equality on qty is a query_string. NOT wraps it in must_not, and OR makes both sides
        // should clauses.
        assertEquals("{\"bool\":{\"should\":[{\"bool\":{\"must_not\":[{\"query_string\":{\"default_field\":\"qty\",\"query\":\"3\"}}]}},{\"exists\":{\"field\":\"price\"}}]}}",
            where("NOT qty = 3 OR price IS NOT NULL"));
        assertEquals("{\"bool\":{\"must_not\":[{\"wildcard\":{\"city\":\"a*\"}}]}}", where("city NOT LIKE 'a%'"));
        // The -2 is escaped to \-2, since a leading minus is an operator in query_string syntax.
        assertEquals("{\"bool\":{\"should\":[{\"query_string\":{\"default_field\":\"qty\",\"query\":\"1\"}},{\"query_string\":{\"default_field\":\"qty\",\"query\":\"\\\\-2\"}}]}}",
            where("qty IN (1, -2)"));
        // Dates follow the column's server format: the first format gives the range format.
        assertEquals("{\"bool\":{\"must\":[{\"range\":{\"born\":{\"gte\":\"2020-01-02T00:00:00.000Z\",\"format\":\"strict_date_optional_time\"}}}]}}",
            where("born >= '2020-01-02'"));
    }

    @Test
    void datesKeepOrDropTheirOffsetByFormat() throws Exception {
        // A format with a zone keeps the +02:00 offset as given. date_hour_minute has none, so
        // 10:00+02:00 becomes 08:00 UTC, cut to minutes.
        assertEquals("2020-01-02T10:00:00+02:00", ElasticsearchQueryBuilder.formatDateValue("2020-01-02T10:00:00+02:00", "date_time_no_millis"));
        assertEquals("2020-01-02T08:00", ElasticsearchQueryBuilder.formatDateValue("2020-01-02T10:00:00+02:00", "date_hour_minute"));
        // A value without an offset is read as UTC: 2020-01-02 10:00 UTC is 1577959200 seconds,
        // shown here in milliseconds.
        assertEquals("1577959200000", ElasticsearchQueryBuilder.formatDateValue("2020-01-02 10:00:00", "epoch_millis"));
        assertEquals("2020-01-02T10:00:00", ElasticsearchQueryBuilder.parseDateValue("1577959200000", new String[] { "epoch_millis" }));
        // The +0100 offset is removed by converting to UTC, so 10:00 becomes 09:00.
        assertEquals("2020-01-02T09:00:00", ElasticsearchQueryBuilder.parseDateValue("20200102T100000.000+0100", new String[] { "yyyyMMdd'T'HHmmss.SSSZ" }));
        // Month 13 is not a valid date and surfaces as SchemaException.
        assertThrows(SchemaException.class, () -> ElasticsearchQueryBuilder.formatDateValue("2020-13-40", "date"));
    }

    @Test
    void aggregatesBuildBucketTrees() throws Exception {
        ElasticsearchQueryBuilder builder = builder(8.0, new QueryCallback());
        // On 8.0 the tree is, depth first: the composite_bucket node, its composite and
        // aggregations groups, then the city source and the sum(price) leaf. Both leaves read from
        // the shared buckets path.
        builder.buildSelect(source("SELECT city, SUM(price) FROM t GROUP BY city").getQuery(), FIELDS);
        String buckets = "/json/aggregations/composite_bucket/buckets/";
        assertEquals(List.of("4:composite_bucket:" + buckets + ":", "5:composite::", "1:city::" + buckets + "key/[city]", "6:aggregations::", "0:sum(price)::" + buckets + "[sum(price)]/value"),
            tree(builder.getAggregations(), new ArrayList<>()));
        assertEquals("sum", builder.getAggregations().get(0).getChildren().get(1).getChildren().get(0).function);
        // Rows come from the buckets, so search hits are not requested.
        assertFalse(builder.isReturnHits());

        // Before 6.5 GROUP BY nests terms; only the innermost level gives rows.
        builder = builder(6.0, new QueryCallback());
        // The alias m names the MAX leaf, and its response path runs through both the city and the
        // name bucket levels.
        builder.buildSelect(source("SELECT city, name, MAX(qty) AS m FROM t GROUP BY city, name").getQuery(), FIELDS);
        assertEquals(List.of("1:city::/json/aggregations/[city]/buckets/key", "1:name:/json/aggregations/[city]/buckets/[name]/buckets/:/json/aggregations/[city]/buckets/[name]/buckets/key",
            "0:m::/json/aggregations/[city]/buckets/[name]/buckets/[m]/value"), tree(builder.getAggregations(), new ArrayList<>()));
        // Grouping on the text column name uses its keyword subfield.
        assertEquals("\"name.keyword\"", builder.getAggregations().get(0).getChildren().get(0).value);

        builder = builder(8.0, new QueryCallback());
        builder.buildSelect(source("SELECT COUNT(DISTINCT city) FROM t").getQuery(), FIELDS);
        // COUNT(DISTINCT city) becomes a single cardinality aggregation outside any bucket.
        assertEquals(List.of("0:count(distinct(city))::/json/aggregations/[count(distinct(city))]/value"), tree(builder.getAggregations(), new ArrayList<>()));
        assertEquals("cardinality", builder.getAggregations().get(0).function);

        builder = builder(8.0, new QueryCallback());
        builder.buildSelect(source("SELECT COUNT(*) FROM t").getQuery(), FIELDS);
        // A bare COUNT(*) adds no aggregation node and is kept as the count function under alias
        // count(*).
        assertEquals("count(*)", builder.getCountFunction().getAlias());
        assertTrue(builder.getAggregations().isEmpty());

        builder = builder(8.0, new QueryCallback());
        builder.buildSelect(source("SELECT DISTINCT city FROM t").getQuery(), FIELDS);
        // DISTINCT city builds the same composite tree as GROUP BY city, with the city source as
        // its third entry.
        assertEquals("1:city::" + buckets + "key/[city]", tree(builder.getAggregations(), new ArrayList<>()).get(2));
    }

    @Test
    void buildsWithoutCallback() throws Exception {
        // LIMIT 0 and a bucket order by a selected aggregate have no callback to hand anything to
        ElasticsearchQueryBuilder builder = builder(8.0, null);
        // LIMIT 0 with a null callback still builds and still asks for hits.
        builder.buildSelect(source("SELECT name FROM t LIMIT 0").getQuery(), FIELDS);
        assertTrue(builder.isReturnHits());
        builder = builder(6.0, null);
        // On 6.0, ordering by a selected aggregate becomes the terms bucket's order keyed by the
        // alias s. extraKeys and extraValues hold it at matching indexes.
        builder.buildSelect(source("SELECT city, SUM(price) AS s FROM t GROUP BY city ORDER BY SUM(price) DESC").getQuery(), FIELDS);
        assertEquals("{\"s\":\"desc\"}", builder.getAggregations().get(0).extraValues.get(builder.getAggregations().get(0).extraKeys.indexOf("order")));
    }

    @Test
    void functionsGoToTheCallbackOrToScripts() throws Exception {
        QueryCallback callback = new QueryCallback();
        ElasticsearchQueryBuilder builder = builder(8.0, callback);
        builder.buildSelect(source("SELECT SPACE(3), SUBSTRING(name, 1, 2), TRIM(BOTH ' ' FROM name) FROM t").getQuery(), FIELDS);

        // All three functions reach the callback in SELECT order. TRIM(BOTH ' ' FROM name) is held
        // as three arguments: the mode, the characters and the column.
        assertEquals(3, callback.getUnsupported().size());
        FunctionCall trim = (FunctionCall)callback.getUnsupported().get(2).item();
        assertEquals("TRIM", trim.getLabel());
        assertEquals("BOTH", trim.getArguments().get(0).getValue().getString(null));
        assertEquals(" ", trim.getArguments().get(1).getValue().getString(null));
        assertEquals("name", ((ColumnReference)trim.getArguments().get(2)).getName());
        assertEquals("SPACE", ((FunctionCall)callback.getUnsupported().get(0).item()).getName());

        // Registered functions run on the server as script fields.
        builder = builder(8.0, new QueryCallback());
        // UPPER on a text column reads the keyword doc value and yields null when the field has no
        // value. The result is read from fields/[u][0].
        builder.buildSelect(source("SELECT UPPER(name) AS u FROM t").getQuery(), FIELDS);
        AggregationNode field = builder.getScriptFields().get(0);
        assertEquals("/json/hits/hits/fields/[u][0]", field.getJsonResponsePath());
        assertEquals("{\"source\":\"doc['name.keyword'].size()==0 ? null : doc['name.keyword'].value.toUpperCase()\",\"lang\":\"painless\"}", field.value);
    }

    @Test
    void keyCriteriaNeedTheDocumentId() throws Exception {
        ElasticsearchQueryBuilder builder = builder(8.0, null);
        DocumentKey key = new DocumentKey();
        ParamSource delete = source("DELETE FROM t WHERE _id = ?", "abc");
        // An equality on _id in the DELETE's WHERE is copied into the key as docid.
        builder.buildKeyCriteria(key, delete.getDelete().getWhere(), FIELDS, delete, null);
        assertEquals("abc", key.getValue("docid"));

        ParamSource update = source("UPDATE t SET qty = 1 WHERE price > 5");
        // A WHERE without an _id equality fails key criteria with the NONPK code. The same
        // condition still builds as a range query, and the UPDATE's table carries into its query.
        SchemaException ex = assertThrows(SchemaException.class, () -> builder.buildKeyCriteria(new DocumentKey(), update.getUpdate().getWhere(), FIELDS, update, null));
        assertEquals("ElasticsearchAttributeBuilderNONPK", ex.getCode());
        assertEquals("{\"bool\":{\"must\":[{\"range\":{\"price\":{\"gt\":5}}}]}}", builder.buildQueryWithParams(update.getQuery(), null, FIELDS, null));
        assertEquals("t", update.getQuery().getTable());
    }
}
