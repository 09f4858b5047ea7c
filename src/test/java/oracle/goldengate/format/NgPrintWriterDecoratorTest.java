/*
 * Checks the decorator's prefix mode. Text written while the mode is on is held as a template, and
 * output after it is held too. When a flush comes after the template's %s values have been added
 * to the prefix params, the filled template is written, then the held output. Starting a new
 * prefix or closing also releases what is held. The metric counts the characters released.
 */
package oracle.goldengate.format;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.goldengate.util.DsMetric;

import org.junit.Test;

public class NgPrintWriterDecoratorTest {

    @Test
    public void prefixIsCompletedAndWrittenBeforeTheOperations() {
        StringWriter sink = new StringWriter();
        DsMetric metric = new DsMetric();
        // The metric receives the size of everything written through.
        NgPrintWriterDecorator w = new NgPrintWriterDecorator(new PrintWriter(sink), metric);

        // as a transaction in per-operation mode: begin, operations, end
        w.setPrefixWriter(true);
        w.println("<tx numOps='%s' start='%s' end='%s'>");
        w.flush(); // a flush in prefix mode releases nothing
        w.setPrefixWriter(false);
        w.println("<op id='1'/>");
        w.println("<op id='2'/>");
        w.flush(); // values still missing: still held
        assertEquals("", sink.toString());

        // Values fill the %s slots in order: numOps, then start, then end.
        w.getPrefixParams().add("2");
        w.getPrefixParams().add("p1");
        w.getPrefixParams().add("p2");
        w.println("</tx>");
        // This flush writes the filled prefix, then both operations, then the closing line.
        w.flush();

        String nl = System.lineSeparator();
        String expected = "<tx numOps='2' start='p1' end='p2'>" + nl + "<op id='1'/>" + nl + "<op id='2'/>" + nl + "</tx>" + nl;
        assertEquals(expected, sink.toString());
        // The data size equals the characters that reached the sink.
        assertEquals(expected.length(), metric.getDataSize());
        // The params are emptied once used, ready for the next prefix.
        assertEquals(0, w.getPrefixParams().size());

        // without a prefix, output passes straight through
        w.print("plain");
        // Nothing is held now, so the text reaches the sink without a flush.
        assertEquals(expected + "plain", sink.toString());
    }

    @Test
    public void nextPrefixReleasesTheHeldOne() {
        StringWriter sink = new StringWriter();
        // A null metric is accepted.
        NgPrintWriterDecorator w = new NgPrintWriterDecorator(new PrintWriter(sink), null);

        w.setPrefixWriter(true);
        w.print("[%s]");
        w.setPrefixWriter(false);
        w.print("a");
        w.getPrefixParams().add("1");
        // Starting a new prefix releases "[1]a" with the value given for the first one.
        w.setPrefixWriter(true);
        w.print("[%s]");
        w.setPrefixWriter(false);
        w.print("b");
        w.getPrefixParams().add("2");
        // Close releases the second prefix, filled with "2", and its "b".
        w.close();
        assertEquals("[1]a[2]b", sink.toString());
    }
}
