package IxtaTia;

import java.util.ArrayList;

/**
 * An ordered list of model nodes: select items, function arguments, GROUP BY or ORDER BY entries.
 */
public class ExpressionList<T> extends ArrayList<T>
{
}
