package IxtaTia;

import java.util.Vector;

/**
 * One node of the aggregation tree the query builder makes, written as JSON by
 * ElasticsearchSelect. Kinds: 0 a metric (function such as "avg" over key/value "field"/"\"price\"";
 * no function when it reads doc_count), 1 a terms aggregation, 2 a nested wrapper, 3 a script
 * field, 4 a composite aggregation, 5 its sources, 6 its sub-aggregations.
 * <p>
 * Paths use the driver's syntax, where a bracketed segment is one literal key: the path is where
 * the node's value is read, the base path where its children's relative paths start. A path or
 * base path starting with '/' is absolute; any other is relative to the parent's full path.
 * For example (the alias a, the metric s):
 * <ul>
 * <li>terms, no parent: path /json/aggregations/[a]/buckets/key, base /json/aggregations/[a]/buckets/
 * <li>terms under terms or nested: path [a]/buckets/key, base [a]/buckets/
 * <li>nested: base /json/aggregations/[nested_a]/ (under a parent [nested_a]/), no path
 * <li>composite: base /json/aggregations/composite_bucket/buckets/, no path; sources and
 * sub-aggregations have neither; a source terms has path key/[a], base key/
 * <li>metric: path /json/aggregations/[s]/value with no parent, else [s]/value (or doc_count)
 * <li>script field: path /json/hits/hits/fields/[s][0]
 * </ul>
 * getJsonResponsePath() gives the absolute path of the column the node fills (named by name), and
 * getRepeatElement() the bucket array that gives one row per bucket.
 */
public class AggregationNode
{
	public int kind;
	public String name;
	public String function;
	public String key;
	public String value;
	/** The options (such as size, order, missing) and their JSON values, in order. */
	public final Vector<String> extraKeys = new Vector<String>();
	public final Vector<String> extraValues = new Vector<String>();

	private String path = "";
	private String basePath = "";
	private AggregationNode parent = null;
	private final Vector<AggregationNode> children = new Vector<AggregationNode>();

	public AggregationNode(int kind)
	{
		this(kind, "", "");
	}

	public AggregationNode(int kind, String name, String function)
	{
		this(kind, name, function, "", "");
	}

	/**
	 * @param kind The kind of node (see above).
	 * @param name The name the node is written under, and the column it fills.
	 * @param function The aggregation, such as "terms", "nested" or "avg".
	 * @param key The key of the aggregation's argument, such as "field", "script" or "path".
	 * @param value The JSON value of the argument.
	 */
	public AggregationNode(int kind, String name, String function, String key, String value)
	{
		this.kind = kind;
		this.name = name;
		this.function = function;
		this.key = key;
		this.value = value;
	}

	public void addOption(String name, int value)
	{
		addOption(name, Integer.toString(value), false);
	}

	/**
	 * Sets an option to a JSON value.
	 */
	public void addOption(String name, String value)
	{
		addOption(name, value, false);
	}

	/**
	 * Sets an option, replacing an earlier value of the same name.
	 * @param quote True if the value is a string to quote, false if it is JSON.
	 */
	public void addOption(String name, String value, boolean quote)
	{
		// A value that is not quoted is stored as given, so it must already be valid JSON.
		String json = quote ? StringUtils.toJsonString(value) : value;
		// The name is matched case-sensitively. A replaced option keeps its first position, so the
		// written order follows the first addOption of each name.
		int index = extraKeys.indexOf(name);

		if (index >= 0)
			extraValues.set(index, json);
		else
		{
			extraKeys.add(name);
			extraValues.add(json);
		}
	}

	public void addChild(AggregationNode child)
	{
		// The parent must be set before paths are read, because relative paths resolve through it.
		child.parent = this;
		children.add(child);
	}

	public Vector<AggregationNode> getChildren()
	{
		return children;
	}

	public AggregationNode getParent()
	{
		return parent;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * Returns the absolute base path: the parent's full path followed by the base path, for
	 * example /json/aggregations/composite_bucket/buckets/key/ for a composite source.
	 */
	public String getFullPath()
	{
		// The recursion stops at the root or at an absolute base path. Sources and
		// sub-aggregations have an empty base, so their full path equals their parent's.
		return parent == null || basePath.startsWith("/") ? basePath : parent.getFullPath() + basePath;
	}

	/**
	 * Returns the absolute path of the column value the node gives, for example
	 * /json/aggregations/[a]/buckets/[s]/value for metric s under terms a, or an empty string for
	 * a node that gives none (nested, composite, sources, sub-aggregations).
	 */
	public String getJsonResponsePath()
	{
		// Without a parent, a relative path is returned as it is, not made absolute.
		if (path.length() == 0 || path.startsWith("/") || parent == null)
			return path;

		// For example, terms a's full path /json/aggregations/[a]/buckets/ plus [s]/value gives
		// /json/aggregations/[a]/buckets/[s]/value.
		return parent.getFullPath() + path;
	}

	/**
	 * Returns the bucket array that gives one row per bucket, or an empty string. Only the
	 * innermost bucket level answers: a composite (/json/aggregations/composite_bucket/buckets/),
	 * or a terms node that is not a composite source and has no terms below it, for example
	 * /json/aggregations/[a]/buckets/ alone, /json/aggregations/[a]/buckets/[b]/buckets/ for terms
	 * b under terms a (the rows are b's buckets within each bucket of a, whose key is read from
	 * the enclosing bucket) and /json/aggregations/[nested_a]/[a]/buckets/ under a nested node.
	 */
	public String getRepeatElement()
	{
		return isBucketLevel() && !hasBucketLevelBelow() ? getFullPath() : "";
	}

	private boolean isBucketLevel()
	{
		// Terms under a composite's sources (kind 5) are not bucket levels, since their keys are
		// read from the composite's buckets.
		return kind == 4 || (kind == 1 && (parent == null || parent.kind != 5));
	}

	private boolean hasBucketLevelBelow()
	{
		// Any bucket level at any depth below, even under a nested node, means this node's rows
		// are not the innermost.
		for (AggregationNode child : children)
		{
			if (child.isBucketLevel() || child.hasBucketLevelBelow())
				return true;
		}

		return false;
	}
}
