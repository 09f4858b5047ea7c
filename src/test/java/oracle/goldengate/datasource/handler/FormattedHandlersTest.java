/*
 * Runs the stdout, stderr and log console handlers and the file handler over the shared input, and
 * compares what each produced with the three csv records. For the console handlers it captures the
 * process's standard streams. It also checks that the file handler overwrites or appends. Table
 * filters drop single operations in operation mode but keep or drop whole transactions in
 * transaction mode.
 */
package oracle.goldengate.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console (stdout, stderr, log) and file handlers as the start runs them on the shared input,
 * in csv, and the table filters of a formatted handler.
 */
public class FormattedHandlersTest {

  /**
   * The csv records of the shared input's insert, update and delete, each ending in a newline.
   */
  private static final String I = "I,GG.T1,\"1\",\"ANN\"\n";
  private static final String U = "U,GG.T2,\"2\",\"5\"\n";
  private static final String D = "D,GG.T1,\"4\",\"BOB\"\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs a console handler of that factory with format csv, or the format of the further
   * gg.handler.c properties; returns what went to stdout or stderr.
   */
  private String console(Class<?> factory, boolean stderr, String... more) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Auto-flushing, so nothing stays buffered when the bytes are read back.
    PrintStream capture = new PrintStream(buf, true, "UTF-8");
    // Both streams are restored in finally, so a failing run does not leave later tests writing
    // into the buffer.
    PrintStream out = System.out;
    PrintStream err = System.err;
    if (stderr)
      System.setErr(capture);
    else
      System.setOut(capture);
    try {
      List<String> lines = new ArrayList<>(Arrays.asList("gg.handlerlist=c",
          "gg.handler.c.type=" + factory.getName(), "gg.handler.c.format=csv"));
      // Further settings are scoped to handler c, so "format=xml" sets its format.
      for (String p : more)
        lines.add("gg.handler.c." + p);
      FormattedRun.run(tmp.getRoot(), lines.toArray(new String[0]));
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString("UTF-8");
  }

  @Test
  public void stdoutHandlerPrintsEachRecord() throws Exception {
    assertEquals(I + U + D, console(ConsoleHandlerStdoutFactory.class, false));
  }

  @Test
  public void stderrHandlerPrintsEachRecord() throws Exception {
    String err = console(ConsoleHandlerStderrFactory.class, true);
    // Contains rather than equals, leaving room for other text on stderr.
    assertTrue(err, err.contains(I + U + D));
  }

  @Test
  public void logHandlerLogsEachRecord() throws Exception {
    // the log binding writes to stderr
    String err = console(ConsoleHandlerLogFactory.class, true);
    // The number is the message length: the insert record is 18 characters with its newline, and
    // the update is 16.
    assertTrue(err, err.contains("msg(18): " + I));
    assertTrue(err, err.contains("msg(16): " + U));
    assertTrue(err, err.contains("msg(18): " + D));
  }

  @Test
  public void logHandlerLogsATransactionFormattedPerOperationAsOneMessage() throws Exception {
    String err = console(ConsoleHandlerLogFactory.class, true, "format=xml", "mode=tx", "formatPerOp=true");
    // (?s) lets .* cross lines. The transaction element starts the message and the operations
    // follow on later lines, so the whole transaction is one message.
    assertTrue(err, err.matches("(?s).*msg\\(\\d+\\): <transaction [^\n]* ops='3'[^\n]*\n"
        + "[^\n]*<operation [^\n]*'DO_INSERT'.*<operation [^\n]*'DO_DELETE'.*</transaction>\n.*"));
  }

  @Test
  public void fileHandlerOverwritesOrAppends() throws Exception {
    File out = new File(tmp.getRoot(), "out.txt");
    // The old line is gone after the first run, and append=true adds a second copy after the
    // first.
    Files.write(out.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(I + U + D, FormattedRun.toFile(tmp.getRoot(), "format=csv"));
    assertEquals(I + U + D + I + U + D, FormattedRun.toFile(tmp.getRoot(), "format=csv", "append=true"));
  }

  @Test
  public void tableFiltersKeepOrDropOperationsInOperationMode() throws Exception {
    // An unqualified T2 matches GG.T2, so only the update is written; excluding GG.T2 leaves the
    // insert and the delete.
    assertEquals(U, FormattedRun.toFile(tmp.getRoot(), "format=csv", "includeTables=T2"));
    assertEquals(I + D, FormattedRun.toFile(tmp.getRoot(), "format=csv", "excludeTables=GG.T2"));
  }

  @Test
  public void tableFiltersKeepOrDropWholeTransactionsInTransactionMode() throws Exception {
    // The single transaction holds GG.T2, so including it keeps all three operations and excluding
    // it writes nothing.
    assertEquals(I + U + D, FormattedRun.toFile(tmp.getRoot(), "format=csv", "mode=tx", "includeTables=T2"));
    assertEquals("", FormattedRun.toFile(tmp.getRoot(), "format=csv", "mode=tx", "excludeTables=GG.T2"));
  }
}
