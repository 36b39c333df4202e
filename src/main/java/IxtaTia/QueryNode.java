package IxtaTia;

import java.util.ArrayList;

/**
 * One node of a JSON document built by the query builder: an object, an array or a value.
 */
public class QueryNode
{
	/** Node kinds. */
	public static final int Object = 0, Array = 1, Value = 2;

	/** Value types. TYPE_JSON text is JSON and is written as it is. */
	public static final int TYPE_STRING = 0, TYPE_NUMBER = 1, TYPE_BOOLEAN = 2, TYPE_NULL = 3, TYPE_JSON = 4;

	/** The builder's names for the value types. */
	public static final int String = TYPE_STRING, Numeric = TYPE_NUMBER, Boolean = TYPE_BOOLEAN, Raw = TYPE_JSON;

	private final int kind;
	private final String name;
	private final String value;
	private final int type;
	private final ArrayList<QueryNode> children = new ArrayList<QueryNode>();

	/**
	 * Creates an object or array node.
	 */
	public QueryNode(int kind, String name)
	{
		this(kind, name, null, TYPE_NULL);
	}

	/**
	 * Creates a value node of one of the TYPE_ types.
	 */
	public QueryNode(int kind, String name, String value, int type)
	{
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public int getKind()
	{
		return kind;
	}

	public String getName()
	{
		return name;
	}

	public QueryNode getChild(int index)
	{
		return children.get(index);
	}

	public void addChild(QueryNode child)
	{
		children.add(child);
	}

	/**
	 * Writes the node as JSON: "name":value when named is set, else the value alone. The children
	 * of an object are written with their names; a raw value named "" is spliced into the object
	 * as it is (it holds members). The children of an array are written without names. An empty
	 * indent writes compact JSON; otherwise each child starts on a line of its own, with indent
	 * (which holds the line break) and one tab more per level.
	 */
	public void write(String indent, StringBuilder sb, boolean named)
	{
		if (named)
			sb.append(StringUtils.toJsonString(name)).append(':');

		if (kind == Value)
		{
			// A null value, TYPE_NULL, or an empty value of a non-string type writes null. An
			// empty TYPE_STRING value writes "".
			if (value == null || type == TYPE_NULL || (type != TYPE_STRING && value.length() == 0))
				sb.append("null");
			else
				sb.append(type == TYPE_STRING ? StringUtils.toJsonString(value) : value);
			return;
		}

		// With indent "\n", children get "\n\t" and the next level "\n\t\t"; an empty indent stays
		// empty at every depth.
		String inner = indent.length() == 0 ? "" : indent + "\t";

		sb.append(kind == Array ? '[' : '{');

		for (int i = 0; i < children.size(); i++)
		{
			QueryNode child = children.get(i);

			// The comma goes before every child but the first, so no trailing comma is written.
			sb.append(i > 0 ? "," : "").append(inner);

			// The spliced text is written without a name or quotes. It must already be members
			// such as "a":1,"b":2, or the object is not valid JSON.
			if (kind == Object && child.kind == Value && child.name.length() == 0)
				sb.append(child.value);
			else
				child.write(inner, sb, kind == Object);
		}

		// The closing bracket goes on its own line only when there are children. An empty node
		// stays "{}" or "[]".
		if (children.size() > 0)
			sb.append(indent);

		sb.append(kind == Array ? ']' : '}');
	}
}
