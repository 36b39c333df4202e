/*
 * Renders an exception's stack trace, causes included, as a string.
 */
package IxtaTia;

import java.io.PrintWriter;
import java.io.StringWriter;

class ErrorDetails {
	public static String getStackTrace(Exception e) {
		StringWriter out = new StringWriter();
		// Writes to memory, not standard error.
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
