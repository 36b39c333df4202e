/*
 * Checks three scalar functions by calling evaluate directly with a null first argument and an
 * array of arguments: SubstringFunction, TrimFunction and SpaceFunction. The last test checks that
 * CriteriaRunner records statement errors in a caller's list rather than throwing them.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScalarFunctionTest {

    @Test
    void substringClampsToTheString() throws Exception {
        SubstringFunction f = new SubstringFunction();
        // Start 2 with length 10 on "abc" gives "bc", so a length that runs past the end is cut at
        // the end rather than failing.
        assertEquals("bc", f.evaluate(null, new Object[] { "abc", 2, 10 }));
        // A start given as the string "0" is accepted, and with length 2 it returns the first two
        // characters.
        assertEquals("ab", f.evaluate(null, new Object[] { "abc", "0", 2 }));
        // With the length left out, a start past the end gives an empty string, not an error.
        assertEquals("", f.evaluate(null, new Object[] { "abc", 5 }));
        assertNull(f.evaluate(null, new Object[] { null, 1 }));
        // A negative length and a missing start both throw SchemaException.
        assertThrows(SchemaException.class, () -> f.evaluate(null, new Object[] { "abc", 1, -1 }));
        assertThrows(SchemaException.class, () -> f.evaluate(null, new Object[] { "abc" }));
    }

    @Test
    void trimTakesItsModeFirst() throws Exception {
        TrimFunction f = new TrimFunction();
        // With two arguments, the second is the text, and LEADING removes only the blanks on the
        // left.
        assertEquals("a  ", f.evaluate(null, new Object[] { "LEADING", "  a  " }));
        // The mode is matched regardless of case ("trailing"), and with three arguments the middle
        // one gives what is removed.
        assertEquals("xya", f.evaluate(null, new Object[] { "trailing", "xy", "xyaxy" }));
        assertEquals("a", f.evaluate(null, new Object[] { "BOTH", "xy", "xyaxy" }));
        SchemaException ex = assertThrows(SchemaException.class, () -> f.evaluate(null, new Object[] { "MIDDLE", "a" }));
        assertTrue(ex.getMessage().startsWith("The first parameter of function TRIM is invalid."));
    }

    @Test
    void spaceRepeatsBlanks() throws Exception {
        SpaceFunction f = new SpaceFunction();
        assertEquals("   ", f.evaluate(null, new Object[] { 3 }));
        // A negative count gives an empty string instead of an error.
        assertEquals("", f.evaluate(null, new Object[] { -1 }));
        assertNull(f.evaluate(null, new Object[] { null }));
    }

    @Test
    void criteriaRunnerCollectsErrorsWithoutThrowing() throws Exception {
        List<SqlStatement> statements = List.of(SqlParser.parse("SELECT a FROM t WHERE b = ? AND c IN (1, 2)"), SqlParser.parse("INSERT INTO t (a) VALUES (?)"),
            SqlParser.parse("DELETE FROM t WHERE 1 = 2"), SqlParser.parse("UPDATE t SET a = 1 WHERE NOT b IS NULL"));
        List<Exception> errors = new ArrayList<>();

        // runAll returns 3 for these four statements. It records two errors in order, and the
        // second comes from the DELETE's 1 = 2, which compares no column.
        assertEquals(3, new CriteriaRunner(new RunnerContext(statements), errors).runAll());
        assertEquals(2, errors.size());
        assertEquals("No value was given for parameter 1.", errors.get(0).getMessage());
        assertEquals("The = comparison must involve a column.", errors.get(1).getMessage());
    }
}
