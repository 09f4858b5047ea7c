/*
 * Runs a fixed input through the script handler. The input is one committed transaction of two
 * operations and one rolled-back transaction of one operation. The handler runs a test script from
 * the class path, and its "args" value passes the path of a file; each test then reads that file
 * back. Options go in as extra name/value pairs, and a later pair overrides an earlier one. The
 * listener test uses the static calls list, which Recorder appends to.
 */
package oracle.goldengate.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import host.CaptureStandIn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.messaging.handler.GGMessage;
import oracle.goldengate.messaging.handler.GGMessageLifeCycleAdapter;
import oracle.goldengate.util.ConfigException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptHandlerTest {
  /** A transaction of two operations, then one of one operation that is rolled back. */
  private static final String INPUT = String.join("\n",
      "table|GG.T1|ID NUMBER key|NAME VARCHAR 10",
      "begin|2026-01-02 03:04:05.000000|7|100",
      "insert|GG.T1|110|ID=1|NAME=a",
      "update|GG.T1|120|ID=1>1|NAME=a>b",
      "commit",
      "begin|2026-01-02 03:04:06.000000|7|200",
      "delete|GG.T1|210|ID=1|NAME=b",
      "rollback");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Calls that {@link Recorder} received. */
  static final List<String> calls = new ArrayList<>();

  /** Life cycle listener that records the calls it receives. */
  public static class Recorder extends GGMessageLifeCycleAdapter<Object> {
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
      calls.add("init");
    }

    @Override
    public void preDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
      // Records the op type and whether the message text starts with it, e.g. "pre INSERT true"
      // when the message begins "INSERT|".
      calls.add("pre " + currentOp.getSqlType() + " " + m.getMessage().toString().startsWith(currentOp.getSqlType()));
    }

    @Override
    public void postDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
      calls.add("post " + currentOp.getSqlType());
    }

    @Override
    public void destroy() {
      calls.add("destroy");
    }
  }

  /**
   * more is read as name/value pairs under "gg.handler.script."; the script is always set first.
   */
  private static Properties props(String script, String... more) {
    Properties p = new Properties();
    p.setProperty("gg.handlerlist", "script");
    p.setProperty("gg.handler.script.type", "oracle.goldengate.datasource.handler.ScriptHandlerFactory");
    p.setProperty("gg.handler.script.script", script);
    for (int i = 0; i < more.length; i += 2)
      p.setProperty("gg.handler.script." + more[i], more[i + 1]);
    return p;
  }

  /** Runs the input through the script handler with the test script; returns what it wrote. */
  private List<String> run(String... more) throws Exception {
    File out = new File(tmp.getRoot(), "events.txt");
    // "args" carries the output path. Extra pairs follow, and because setProperty replaces a
    // value, a later "script" pair overrides the script name.
    List<String> args = new ArrayList<>(Arrays.asList("args", out.getPath()));
    args.addAll(Arrays.asList(more));
    GGDataSource ds = new GGDataSource(new DsConfiguration(props("script_handler_test.sh", args.toArray(new String[0]))));
    // The finally block makes destroy run even if the run fails, and the checks expect the destroy
    // line to be last.
    try {
      new CaptureStandIn(ds).run(new BufferedReader(new StringReader(INPUT)));
    } finally {
      ds.destroy();
    }
    return Files.readAllLines(out.toPath());
  }

  @Test
  public void scriptGetsEachEvent() throws Exception {
    List<String> lines = run();

    // The first line is init with both numbers 0, written before any transaction is seen.
    assertEquals("init 0 0", lines.get(0));
    assertTrue(lines.contains("  gg.handler.script.script=script_handler_test.sh"));
    // The expected block runs from the first meta line up to, but not including, the report line
    // that follows the last transaction.
    int meta = lines.indexOf("meta 0 0");
    int report = lines.indexOf("report 7 200");
    // Positions appear as two ten-digit zero-padded fields, e.g. seqno 7 and RBA 110 give
    // 00000000070000000110. The update line shows after values only, and the rolled-back delete
    // still gets its op line before txrollback.
    assertEquals(Arrays.asList(
        "meta 0 0",
        "  meta:table:GG.T1:2",
        "  meta:col:GG.T1:ID:NUMBER",
        "  meta:col:GG.T1:NAME:VARCHAR",
        "txbegin 7 100",
        "op 7 110",
        "  INSERT|GG.T1|2026-01-02 03:04:05.000000|00000000070000000110|ID=1|NAME=a",
        "op 7 120",
        "  UPDATE|GG.T1|2026-01-02 03:04:05.000000|00000000070000000120|ID=1|NAME=b",
        "txcommit 7 100",
        "txbegin 7 200",
        "op 7 210",
        "  DELETE|GG.T1|2026-01-02 03:04:06.000000|00000000070000000210|ID=1|NAME=b",
        "txrollback 7 200"), lines.subList(meta, report));
    // The count includes the rolled-back delete: three operations in all.
    assertTrue(lines.contains("  Total Op's  received: 3 "));
    assertEquals("destroy 7 200", lines.get(lines.size() - 1));
  }

  @Test
  public void transactionFormattedPerOperationReachesCommit() throws Exception {
    // Transaction mode with formatPerOp must still hand the script one transaction text at commit.
    List<String> lines = run("format", "xml", "mode", "tx", "formatPerOp", "true");

    // The line after txcommit holds the formatted transaction, which must report both operations.
    String tx = lines.get(lines.indexOf("txcommit 7 100") + 1);
    assertTrue(lines.toString(), tx.matches("  <transaction .* ops='2' .*"));
    assertEquals("destroy 7 200", lines.get(lines.size() - 1));
  }

  @Test
  public void listenersGetPreAndPostDelivery() throws Exception {
    // calls is static and shared by all tests, so it is cleared before this run.
    calls.clear();
    run("custom", Recorder.class.getName());

    // All three operations, including the rolled-back delete, get a pre and a post call, with init
    // before them and destroy after.
    assertEquals(Arrays.asList("init",
        "pre INSERT true", "post INSERT",
        "pre UPDATE true", "post UPDATE",
        "pre DELETE true", "post DELETE",
        "destroy"), calls);
  }

  @Test
  public void scriptWithAShortNameRuns() throws Exception {
    // a copy of the test script on the class path, its name shorter than three characters
    File dir = new File(getClass().getResource("/script_handler_test.sh").toURI()).getParentFile();
    File ab = new File(dir, "ab.sh");
    // REPLACE_EXISTING keeps a copy left by an earlier run from failing the test.
    Files.copy(new File(dir, "script_handler_test.sh").toPath(), ab.toPath(), StandardCopyOption.REPLACE_EXISTING);
    try {
      // This pair overrides the script name that props set.
      List<String> lines = run("script", "ab.sh");
      assertEquals("destroy 7 200", lines.get(lines.size() - 1));
    } finally {
      // Removes the copy from the class path folder even when the run fails.
      ab.delete();
    }
  }

  @Test
  public void missingScriptFailsAtStart() {
    try {
      // Construction alone must fail, and the message must name the missing script.
      new GGDataSource(new DsConfiguration(props("no_such_script.sh")));
      fail("a script that does not exist must fail");
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no_such_script.sh"));
    }
  }
}
