/*
 * Runs the rolling file handler in tx2xml format over generated input. Each generated transaction
 * holds two inserts with positions of their own. The test then lists the temporary folder and
 * checks each file's framing. It also collects the operation positions from all files, so a record
 * that was lost or written twice shows as a wrong count. The cases are a size limit, a time limit
 * reached by a control handler that pauses commits, and neither limit set.
 */
package oracle.goldengate.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.CaptureStandIn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGDataSource.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rolling file handler as the start runs it, writing tx2xml: every file it leaves begins with
 * the header and ends with the footer, and the files hold each record of the input once.
 */
public class RollingFileHandlerTest {

    /**
     * Captures the digits of each operation's pos attribute; each match is one record, and the set
     * of captured values exposes repeats.
     */
    private static final Pattern POS = Pattern.compile("<operation [^>]* pos='(\\d+)'");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** @return the files left in the temporary folder, by name */
    private List<File> run(int txs, String... kv) throws Exception {
        // Defaults come first and the kv pairs are full property names applied after them, so a
        // pair can override a default, as the time test does with gg.handlerlist.
        Properties p = new Properties();
        p.setProperty("gg.handlerlist", "roll");
        p.setProperty("gg.handler.roll.type", RollingFileHandlerFactory.class.getName());
        p.setProperty("gg.handler.roll.file", new File(tmp.getRoot(), "out.xml").getPath());
        p.setProperty("gg.handler.roll.format", "tx2xml");
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);

        // For t = 2 this writes begin position 200, then inserts at 201 (ID=2) and 202 (ID=-2);
        // t*100+1 and t*100+2 never repeat across transactions, so every record has its own
        // position.
        StringBuilder in = new StringBuilder("table|GG.T1|ID NUMBER 6 key|NAME VARCHAR 20\n");
        for (int t = 1; t <= txs; t++)
            in.append("begin|2026-12-17 10:00:00.000000|1|").append(t * 100).append('\n')
              .append("insert|GG.T1|").append(t * 100 + 1).append("|ID=").append(t).append("|NAME=FIRST\n")
              .append("insert|GG.T1|").append(t * 100 + 2).append("|ID=").append(-t).append("|NAME=SECOND\n")
              .append("commit\n");

        // The data source is destroyed before the folder is listed, and the checks below expect
        // the last file to end with the footer too.
        GGDataSource ds = new GGDataSource(new DsConfiguration(p));
        Status status = new CaptureStandIn(ds).run(new BufferedReader(new StringReader(in.toString())));
        ds.destroy();
        assertEquals(Status.OK, status);

        // listFiles gives no set order; sorting by path returns the files by name.
        File[] files = tmp.getRoot().listFiles();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** Checks that each file is complete and that the files hold the records of txs transactions once. */
    private static void assertComplete(List<File> files, int txs) throws Exception {
        Set<String> positions = new HashSet<>();
        int records = 0;
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()));
            assertTrue(f + " begins with the header", text.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<transaction "));
            assertTrue(f + " ends with the footer", text.endsWith("</transaction>\n<!-- end -->\n"));
            // The -1 limit keeps trailing empty pieces, so pieces minus one counts occurrences
            // even when the marker ends the text; without it the footer at the end would count as
            // zero.
            assertEquals(f + " has one header", 1, text.split("<\\?xml", -1).length - 1);
            assertEquals(f + " has one footer", 1, text.split("<!-- end -->", -1).length - 1);
            // A leftover %s would be a prefix template whose values were never filled in.
            assertFalse(f + " has an unfilled placeholder", text.contains("%s"));
            for (Matcher m = POS.matcher(text); m.find(); records++)
                positions.add(m.group(1));
        }
        // Both counts equal two records per transaction: the raw count catches duplicates and the
        // distinct count catches losses.
        assertEquals(2 * txs, records);
        assertEquals(2 * txs, positions.size());
    }

    @Test
    public void sizeRolloverGivesCompleteFilesThatAddUp() throws Exception {
        // formatPerOp=true writes through the prefix-holding writer, which must be registered
        for (String perOp : new String[] { "false", "true" }) {
            // 40 transactions give 80 records; a 2k limit should spread them over several files.
            List<File> files = run(40, "gg.handler.roll.rolloverSize", "2k", "gg.handler.roll.formatPerOp", perOp);
            assertTrue(perOp + ": " + files, files.size() >= 5);
            assertComplete(files, 40);
            for (File f : files)
                assertTrue(f + " rolled before reaching the size", f.getName().equals("out.xml") || f.length() >= 2048);
            // Empties the folder between the two passes; otherwise the second pass would also
            // count the first pass's files.
            tmp.delete();
            tmp.create();
        }
    }

    @Test
    public void timeRolloverGivesCompleteFilesThatAddUp() throws Exception {
        // the control handler sleeps 100ms before each commit: six commits make two 250ms files
        List<File> files = run(6, "gg.handlerlist", "ctl,roll",
                "gg.handler.ctl.type", ControlHandlerFactory.class.getName(),
                "gg.handler.ctl.txPause", "100ms",
                "gg.handler.roll.rolloverTime", "250ms");
        // 600ms of pauses against a 250ms limit must give at least two files.
        assertTrue(files.toString(), files.size() >= 2);
        assertComplete(files, 6);
    }

    @Test
    public void unsetSizeAndTimeNeverRoll() throws Exception {
        // No rollover properties, so all 40 transactions must land in one file.
        List<File> files = run(40);
        assertEquals(1, files.size());
        assertComplete(files, 40);
    }
}
