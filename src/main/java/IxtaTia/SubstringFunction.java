/*
 * Implements SQL SUBSTRING with a 1-based start and an optional length, returning null for a null
 * input.
 */
package IxtaTia;

import java.sql.Types;

public class SubstringFunction extends ScalarFunction
{
  public SubstringFunction()
  {
    super("SUBSTRING", Types.VARCHAR, 2, 3);
  }
  
  @Override
  public Object evaluate(EvaluationContext context, Object[] values) throws Exception
  {
    checkArgs(values);
    
    if (isNull(values[0]))
      return null;
    
    String value = this.converter.asString(values[0], null);
    // Start is 1-based and clamped to 0, so SUBSTRING('hello', 2, 3) starts at index 1.
    int start = this.converter.toInt(values[1], 0) - 1;
    
    if (start < 0)
      start = 0;
    
    if (start >= value.length())
      return "";
    
    int length = value.length() - start;
    
    if (values.length > 2)
      length = this.converter.toInt(values[2], 0);
    
    if (length < 0)
      throw ErrorFactory.create("Function", ErrorFactory.localize("You must specify a positive number for the length."));
    
    // The end is capped at the string's length, so that example returns ell.
    return value.substring(start, Math.min(value.length(), start + length));
  }
}
