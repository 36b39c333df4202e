package IxtaTia;

/**
 * CREATE VIEW v AS SELECT ..., keeping the SELECT text as written, or DROP VIEW v (no SELECT).
 */
public class ViewStatement extends SqlStatement
{
	private final String viewName;
	private final String selectText;

	public ViewStatement(String viewName, String selectText)
	{
		super(null, null, null);
		this.viewName = viewName;
		this.selectText = selectText;
	}

	public String getViewName()
	{
		return viewName;
	}

	/**
	 * Returns the SELECT of CREATE VIEW, or <b>null</b> for DROP VIEW.
	 */
	public String getSelectText()
	{
		return selectText;
	}
}
