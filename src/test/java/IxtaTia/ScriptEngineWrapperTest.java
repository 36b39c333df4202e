/*
 * Runs scripts through ScriptEngineWrapper, whose callback receives each reported error as a code
 * and a message that the test joins into the messages list. One test checks the text produced for
 * an info block and for two forms of map, with nothing reported. The other checks each bad script:
 * the wrapper throws EngineRuntimeException, whose message is the element name, its line and the
 * error, and the same text is reported once under EngineCore.SCRIPT_ERROR.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScriptEngineWrapperTest {
    private final List<String> messages = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test by default, so messages starts empty in each test.
     */
    private final ScriptEngineWrapper wrapper = new ScriptEngineWrapper((code, message) -> messages.add(code + " " + message));

    @Test
    void evaluatesInfoAndMap() {
        String script = "<rsb:info title=\"T\" desc=\"D\" other:owner=\"me\"><input name=\"a\" desc=\"x &amp; y\"/></rsb:info>\n"
                + "<rsb:set item=\"in\" attr=\"a:x\" value=\"1\"/><rsb:set item=\"in\" attr=\"a:y\" value=\"2\"/>\n"
                + "<rsb:set item=\"in\" attr=\"n#1\" value=\"p\"/><rsb:set item=\"in\" attr=\"n#2\" value=\"q\"/>\n"
                + "<rsb:set item=\"cfg\" attr=\"target\" value=\"out\"/>\n"
                + "<rsb:map from=\"in\" to=\"[cfg.target]\" map=\"a:* -> b:*\"/><map in=\"in\" out=\"out\" map=\"n->m\"/>";
        // Info fills its fixed attributes with empty values and treatas "list", writes desc as
        // description, keeps other:owner and passes the input child through with &amp; still
        // escaped. The map to [cfg.target] writes to item "out", and "a:* -> b:*" turns a:x and
        // a:y into b:x and b:y. The plain map, which uses in and out attributes, sends n#1 and n#2
        // both to m, so two m attributes follow in order.
        assertEquals("<rsb:info description=\"D\" keywords=\"\" title=\"T\" treatas=\"list\" url=\"\" properties=\"\""
                + " compileoptions=\"\" connection=\"\" restrictuser=\"\" restrictrole=\"\" other:owner=\"me\" >"
                + "<input name=\"a\" desc=\"x &amp; y\"/></rsb:info>\n"
                + "<item name=\"out\"><attr name=\"b:x\">1</attr><attr name=\"b:y\">2</attr>"
                + "<attr name=\"m\">p</attr><attr name=\"m\">q</attr></item>\n", wrapper.evaluate(script));
        assertEquals(List.of(), messages);
    }

    @Test
    void badScriptsComeBackAsTheElementsError() {
        String input = "<set item=\"in\" attr=\"a\" value=\"1\"/>\n";
        assertError("info (line 1): Attribute foo is not recognized by Info keyword.", "<info foo=\"1\"/>");
        assertError("rsb:map (line 2): Unknown attribute \"x\".", "\n<rsb:map from=\"in\" to=\"o\" map=\"a -> b\" x=\"1\"/>");
        assertError("map (line 1): The \"from\", \"to\" and \"map\" attributes must be specified.", "<map from=\"in\" to=\"o\"/>");
        assertError("map (line 1): The input item none could not be found.", "<map from=\"none\" to=\"o\" map=\"a -> b\"/>");
        // The input script comes first, so item "in" exists and the error comes from the map
        // string rather than from the item lookup.
        assertError("map (line 2): Invalid map string.", input + "<map from=\"in\" to=\"o\" map=\"a -> b, c\"/>");
        assertError("map (line 2): Invalid map string.", input + "<map from=\"in\" to=\"o\" map=\"a ->\"/>");
        // A wildcard source cannot map to one plain destination attribute.
        assertError("map (line 2): If the source maps to more than one attribute, the destination cannot be a single attribute.",
                input + "<map from=\"in\" to=\"o\" map=\"a* -> b\"/>");
        assertError("rsb:push (line 1): Unknown keyword \"rsb:push\".", "<rsb:push/>");
    }

    private void assertError(String expected, String script) {
        messages.clear();
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> wrapper.evaluate(script));
        assertEquals(expected, e.getMessage());
        // The ElementException sits two causes deep inside the thrown exception.
        assertInstanceOf(ElementException.class, e.getCause().getCause());
        assertEquals(List.of(EngineCore.SCRIPT_ERROR + " " + expected), messages);
    }
}
