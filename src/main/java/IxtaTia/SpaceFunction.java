/*
 * Implements the SQL SPACE function, returning a string of N spaces; for example SPACE(3) gives "
 * ".
 */
package IxtaTia;

import java.sql.Types;

public class SpaceFunction extends ScalarFunction {

    public SpaceFunction() {
		super("SPACE", Types.VARCHAR, 1, 1);
	}

    @Override
    public Object evaluate(EvaluationContext row, Object[] oVals) throws Exception {

    	checkArgs(oVals);
    	
        // A null argument gives null rather than an empty string.
        if (isNull(oVals[0])) 
            return null;

    	String ret = "";
    	// A value that cannot be converted counts as 0, and zero or a negative count gives an
    	// empty string.
    	int count = converter.toInt(oVals[0],0);
    	while (count>0){
    		ret += ' ';
    		count--;
    	}
    	
        return ret;
    }
}
