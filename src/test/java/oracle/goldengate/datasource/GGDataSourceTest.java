/*
 * Runs the fixed event script INPUT through GGDataSource via CaptureStandIn, with handlers built
 * from gg.handler properties, and checks what LoggerHandler writes and the final Status. run
 * builds a fresh data source on each call, points each LoggerHandler at its own StringWriter,
 * feeds the input, destroys the source and leaves the result in the status field, which the tests
 * read after each run. The expected numbers follow from INPUT: two table definitions, then three
 * transactions with three, one and one operations, the middle one rolled back, which gives 13
 * logged events.
 */
package oracle.goldengate.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import host.CaptureStandIn;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.handler.LoggerHandler;
import oracle.goldengate.util.ConfigException;

import org.junit.Test;

/**
 * The data source as the start builds it: handlers from properties, events from the host
 * stand-in's input.
 */
public class GGDataSourceTest {
  /**
   * Five operations in all; the delete at position 130 is the third one, where the 3ops case
   * expects the failure.
   */
  static final String INPUT = String.join("\n",
      "table|GG.T1|ID NUMBER 4 key|NAME VARCHAR 10",
      "table|GG.T2|ID NUMBER 4 key|QTY NUMBER 4",
      "begin|2026-12-17 10:00:00.000000|1|100",
      "insert|GG.T1|110|ID=1|NAME=ANN",
      "update|GG.T2|120|ID=7>7|QTY=1>2",
      "delete|GG.T1|130|ID=2|NAME=BOB",
      "commit",
      "begin|2026-12-17 10:00:01.000000|1|200",
      "insert|GG.T2|210|ID=8|QTY=5",
      "rollback",
      "begin|2026-12-17 10:00:02.000000|1|300",
      "insert|GG.T2|310|ID=9|QTY=6",
      "commit");

  private static final String CONTROL = "oracle.goldengate.datasource.handler.ControlHandlerFactory";
  private static final String LOGGER = LoggerHandler.class.getName();

  private GGDataSource ds;
  private Status status;

  /** @param kv gg.handler.* keys and values, the handler list first */
  private StringWriter[] run(String... kv) throws Exception {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    ds = new GGDataSource(new DsConfiguration(p));
    // One writer per handler, so the indexes match the handler list; writers of handlers other
    // than LoggerHandler stay empty.
    StringWriter[] logs = new StringWriter[ds.getHandlers().size()];
    for (int i = 0; i < logs.length; i++) {
      logs[i] = new StringWriter();
      if (ds.getHandlers().get(i) instanceof LoggerHandler)
        ((LoggerHandler) ds.getHandlers().get(i)).setWriter(new PrintWriter(logs[i], true));
    }
    // status is assigned only when construction succeeds; a ConfigException from the constructor
    // leaves the previous run's value.
    status = new CaptureStandIn(ds).run(new BufferedReader(new StringReader(INPUT)));
    ds.destroy();
    return logs;
  }

  private static int count(StringWriter w, String text) {
    // A limit of -1 keeps trailing empty strings, so a match at the very end still counts: "aXbX"
    // split on "X" gives three pieces, count 2. text is used as a regex.
    return w.toString().split(text, -1).length - 1;
  }

  @Test
  public void loggerHandlerLogsEachEventWithCounts() throws Exception {
    String log = run("gg.handlerlist", "log", "gg.handler.log.type", LOGGER)[0].toString();
    assertEquals(Status.OK, status);
    String[] lines = log.split("\n");
    // Two Metadata Changed lines, five for the first transaction (begin, three operations,
    // commit), three for the rolled-back one and three for the last.
    assertEquals(13, lines.length);
    assertTrue(lines[1].startsWith("Metadata Changed"));
    assertTrue(lines[2].startsWith("Transaction Begin event occurred: #0"));
    assertTrue(lines[5].startsWith("Operation Added event occurred: xid='00000000010000000100', #3"));
    assertTrue(lines[6].startsWith("Transaction Commit event occurred:  #0"));
    assertTrue(lines[9].startsWith("Transaction Rollback event occurred"));
    // The rolled-back transaction takes no commit number, so the last commit is #1, right after
    // #0.
    assertTrue(lines[12].startsWith("Transaction Commit event occurred:  #1"));
  }

  @Test
  public void twoHandlersBothReceiveEveryEvent() throws Exception {
    StringWriter[] logs = run("gg.handlerlist", "a, b", "gg.handler.a.type", LOGGER,
        "gg.handler.b.type", LOGGER);
    assertEquals(13, count(logs[0], "event occurred"));
    assertEquals(logs[0].toString(), logs[1].toString());
  }

  @Test
  public void controlHandlerFailsAtTheConfiguredPoint() throws Exception {
    // Columns: failAfter value, the event expected last, how many of that event are logged, and
    // text in the last line; 2tx and 2commits both end at the third transaction because the
    // rollback does not count.
    String[][] cases = { { "3ops", "Operation Added", "3", "pos=00000000010000000130" },
        { "2tx", "Transaction Commit", "2", "commit=2026-12-17 10:00:02.000000" },
        { "2commits", "Transaction Commit", "2", "commit=2026-12-17 10:00:02.000000" } };
    for (String[] c : cases) {
      // the logger runs first, so it shows how far the events got before the abend
      StringWriter log = run("gg.handlerlist", "log,control", "gg.handler.log.type", LOGGER,
          "gg.handler.control.type", CONTROL, "gg.handler.control.failAfter", c[0])[0];
      assertEquals(c[0], Status.ABEND, status);
      assertEquals(c[0], Integer.parseInt(c[2]), count(log, c[1]));
      // nothing reaches any handler after the failing event
      String last = log.toString().trim().replaceAll("(?s).*\n", "");
      assertTrue(last, last.startsWith(c[1]) && last.contains(c[3]));
    }
  }

  @Test
  public void controlHandlerPausesAndFailsAfterTime() throws Exception {
    long start = System.nanoTime();
    run("gg.handlerlist", "control", "gg.handler.control.type", CONTROL,
        "gg.handler.control.opPause", "40ms", "gg.handler.control.txPause", "20ms");
    assertEquals(Status.OK, status);
    // Lower bound of 240ms: five operations at 40ms each and two transactions at 20ms each.
    assertTrue((System.nanoTime() - start) / 1000000 >= 5 * 40 + 2 * 20);

    // the log binding writes to stderr
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    System.setErr(new PrintStream(err, true, "UTF-8"));
    StringWriter log;
    try {
      log = run("gg.handlerlist", "log,control", "gg.handler.log.type", LOGGER,
          "gg.handler.control.type", CONTROL, "gg.handler.control.opPause", "100ms",
          "gg.handler.control.failAfter", "150ms")[0];
    } finally {
      System.setErr(stderr);
    }
    assertEquals(Status.ABEND, status);
    int ops = count(log, "Operation Added");
    // At 100ms per operation and failure after 150ms, some but not all five operations get logged;
    // the range leaves room for timing.
    assertTrue(String.valueOf(ops), ops >= 1 && ops < 5);
    String msg = err.toString("UTF-8");
    assertTrue(msg, msg.contains("set to fail after: 150ms"));
    // Elapsed times print as optional whole seconds followed by milliseconds, e.g. "1s 20ms" or
    // "150ms".
    assertTrue(msg, msg.matches("(?s).*Forcing failure, after (\\d+s )?\\d+ms .*elapsed=(\\d+s )?\\d+ms .*"));
  }

  @Test
  public void handlerTypeMustBeAFactoryOrListener() {
    // One class cannot be loaded, the other loads but is neither a factory nor a listener; both
    // must give a ConfigException naming handler 'h' and the type.
    for (String type : new String[] { "no.such.Handler", "java.lang.String" }) {
      try {
        run("gg.handlerlist", "h", "gg.handler.h.type", type);
        fail(type);
      } catch (Exception e) {
        assertTrue(e instanceof ConfigException);
        assertTrue(e.getMessage(), e.getMessage().contains("'h'") && e.getMessage().contains(type));
      }
    }
  }
}
