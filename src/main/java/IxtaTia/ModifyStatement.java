package IxtaTia;

/**
 * An INSERT, UPDATE, UPSERT or DELETE. Each assigned column is a ColumnReference carrying its
 * value expression. The bulk form reads its rows from a SELECT on a #TEMP table:
 * INSERT INTO t (a, b) SELECT a, b FROM t#TEMP (UPDATE t (a, b) SELECT ... and UPSERT INTO ...
 * alike), or DELETE FROM t WHERE EXISTS SELECT * FROM t#TEMP.
 */
public class ModifyStatement extends SqlStatement
{
	private final OperationType type;
	private final ExpressionList<Expression> values;
	private final OrderedSelectStatement selectStatement;

	/**
	 * selectStatement is null except in the bulk form, which reads its rows from a #TEMP table.
	 */
	public ModifyStatement(OperationType type, TableReference tableRef, ExpressionList<ColumnExpression> columns, ExpressionList<Expression> values, Criteria where, OrderedSelectStatement selectStatement)
	{
		// The assigned columns and the WHERE clause are held by SqlStatement as its columns and
		// criteria.
		super(tableRef, columns, where);
		this.type = type;
		// values lines up with columns by position.
		this.values = values;
		this.selectStatement = selectStatement;
	}

	public OperationType getType()
	{
		return type;
	}

	/**
	 * Returns the value expressions in column order: the VALUES or SET values, or the select list
	 * of the bulk form.
	 */
	public ExpressionList<Expression> getValues()
	{
		return values;
	}

	/**
	 * Returns the WHERE clause; the same as getCriteria().
	 */
	public Criteria getWhere()
	{
		return getCriteria();
	}

	/**
	 * Returns the SELECT on the #TEMP table of the bulk form, or <b>null</b>.
	 */
	public OrderedSelectStatement getSelectStatement()
	{
		return selectStatement;
	}
}
