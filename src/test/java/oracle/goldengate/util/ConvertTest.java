/*
 * Checks how Convert turns configuration text into numbers and lists: times into milliseconds or a
 * requested unit, file sizes into bytes with 1024-based multipliers, and delimited strings into
 * lists of trimmed items. Null or blank input gives -1 from the numeric parsers and an empty list
 * from stringToArray. An unknown unit or plain text raises ConfigException.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ConvertTest {

    @Test
    public void parseTimeGivesMilliseconds() {
        assertEquals(2000, Convert.parseTime("2s"));
        assertEquals(500, Convert.parseTime("500ms"));
        assertEquals(60000, Convert.parseTime("1m"));
        assertEquals(3600000, Convert.parseTime("1h"));
        assertEquals(86400000, Convert.parseTime("1d"));
        // Surrounding spaces, a fractional count and an upper-case unit word are all accepted, so
        // 1.5 seconds gives 1500.
        assertEquals(1500, Convert.parseTime(" 1.5 SEC "));
        assertEquals(0, Convert.parseTime("0ms"));
        // a bare number is in the requested unit
        assertEquals(3, Convert.parseTime("3"));
        assertEquals(3, Convert.parseTime("3", Units.TIME.ms));
        // The result is in the requested unit: 2000 ms divided by 1000 gives 2 seconds.
        assertEquals(2, Convert.parseTime("2000ms", Units.TIME.s));
        // -1 marks absent input, for null and for whitespace alike.
        assertEquals(-1, Convert.parseTime(null));
        assertEquals(-1, Convert.parseTime("  "));
    }

    @Test(expected = ConfigException.class)
    public void parseTimeRejectsUnknownUnit() {
        Convert.parseTime("5 weeks");
    }

    @Test
    public void parseFileSizeGivesBytes() {
        assertEquals(512, Convert.parseFileSize("512"));
        assertEquals(512, Convert.parseFileSize("512b"));
        assertEquals(1024, Convert.parseFileSize("1k"));
        assertEquals(1024, Convert.parseFileSize("1KB"));
        assertEquals(10L * 1024 * 1024, Convert.parseFileSize("10MB"));
        assertEquals(10L * 1024 * 1024, Convert.parseFileSize("10m"));
        // Multipliers are powers of 1024, and a space between the number and the unit is allowed.
        assertEquals(2L * 1024 * 1024 * 1024, Convert.parseFileSize("2 gb"));
        assertEquals(-1, Convert.parseFileSize(""));
    }

    @Test(expected = ConfigException.class)
    public void parseFileSizeRejectsText() {
        Convert.parseFileSize("large");
    }

    @Test
    public void stringToArrayReadsListSyntax() {
        assertEquals(Arrays.asList("a", "b", "GG.c"), Convert.stringToArray("(a, b, GG.c)"));
        assertEquals(Arrays.asList("a", "b"), Convert.stringToArray(" a ,b, "));

        // Adding to the result must not throw, so even an empty result is a modifiable list.
        ArrayList<String> empty = Convert.stringToArray("");
        assertTrue(empty.isEmpty());
        empty.add("x");
        assertTrue(Convert.stringToArray(null).isEmpty());

        // With an explicit delimiter, null still gives an empty list that accepts an insert at
        // index 0.
        ArrayList<String> none = Convert.stringToArray(null, ",");
        none.add(0, "/bin/bash");
        assertEquals(Arrays.asList("/bin/bash"), none);

        // ChangeFilter syntax: names and column lists alternate, an empty list keeps its place
        assertEquals(Arrays.asList("t1", "c1,c2", ", t2", ""), Convert.stringToArray("t1(c1,c2), t2()x", "[()]").subList(0, 4));
        // Splitting on parentheses keeps the inner spacing of a column list ("c1, c2"), and the
        // separator between entries stays attached to the next name (", t2").
        assertEquals(Arrays.asList("t1", "c1, c2", ", t2", "c3"), Convert.stringToArray("t1(c1, c2), t2(c3)", "[()]"));
    }
}
