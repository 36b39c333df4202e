/*
 * Gives the code a single shared name for the UTF-8 charset.
 */
package IxtaTia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class Charsets {
	static final Charset UTF_8 = StandardCharsets.UTF_8;
}
