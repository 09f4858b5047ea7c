/*
 * Drives a RollingWriter with a 100-character size rollover, checking after each line and rolling
 * when asked as the rolling file target does, then inspects the directory. It checks that a file
 * present at start is moved aside intact and that every rolled file holds only whole lines and
 * reached the size limit. It also checks that all lines, sorted, match what was written.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Any error the writer reports fails the test at once instead of being logged.
     */
    private final ErrorReporter failOnError = (description, cause, printType) -> {
        throw new AssertionError(description, cause);
    };

    @Test
    public void sizeRolloverGivesCompleteFilesThatAddUp() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        // This earlier content must survive unchanged in a rolled file whose name starts with
        // "out.txt.".
        Files.write(out.toPath(), "old\n".getBytes(Charset.defaultCharset()));

        List<RolloverStrategy> strategies = new ArrayList<>();
        strategies.add(new FileSizeRolloverStrategy(100));
        RollingWriter rw = new RollingWriter(out.getPath(), strategies, failOnError);
        PrintWriter w = new PrintWriter(rw);

        List<String> written = new ArrayList<>();
        int rolls = 0;
        for (int i = 0; i < 50; i++) {
            // Each line is 29 characters plus a newline, so three lines (90) stay under the limit
            // and every rolled file holds at least four lines (120).
            String line = String.format("record %03d of the test output", i);
            written.add(line);
            w.print(line + "\n");
            // as the rolling file target does after each delivery
            if (rw.doRolloverCheck()) {
                assertTrue(rw.doRollover());
                rolls++;
            }
        }
        w.close();
        assertFalse(w.checkError());

        File[] files = tmp.getRoot().listFiles();
        // the file found at start, every rolled file, and the current one
        assertEquals(rolls + 2, files.length);
        assertTrue(rolls > 5);

        List<String> read = new ArrayList<>();
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
            if (text.isEmpty() && f.getName().equals("out.txt")) {
                continue; // fresh file right after the last rollover
            }
            assertTrue(f + " ends mid-line", text.endsWith("\n"));
            if (text.equals("old\n")) {
                assertTrue(f.getName().startsWith("out.txt."));
                continue;
            }
            if (!f.getName().equals("out.txt")) {
                assertTrue(f + " rolled before reaching the size", text.length() >= 100);
            }
            read.addAll(Arrays.asList(text.split("\n")));
        }
        // listFiles gives no defined order, so the lines are sorted; the zero-padded numbers make
        // sorted order equal write order.
        Collections.sort(read);
        assertEquals(written, read);
    }
}
