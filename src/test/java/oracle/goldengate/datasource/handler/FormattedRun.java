package oracle.goldengate.datasource.handler;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.CaptureStandIn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGDataSource.Status;

/**
 * Runs the start on the input shared by the formatted handler and format tests: the data source
 * built from a properties file (keys apply in file order), events from the host stand-in.
 */
public final class FormattedRun {

  /** One transaction on two tables: an insert, an update and a delete. */
  public static final String INPUT = String.join("\n",
      "table|GG.T1|ID NUMBER 4 key|NAME VARCHAR 6",
      "table|GG.T2|ID NUMBER 4 key|QTY NUMBER 3",
      "begin|2026-12-17 10:00:00.000000|1|100",
      "insert|GG.T1|110|ID=1|NAME=ANN",
      "update|GG.T2|120|ID=2>2|QTY=3>5",
      "delete|GG.T1|130|ID=4|NAME=BOB",
      "commit");

  private FormattedRun() {
  }

  /**
   * @param dir folder for the properties file
   * @param lines properties, one "key=value" each
   */
  public static void run(File dir, String... lines) throws Exception {
    run(INPUT, dir, lines);
  }

  private static void run(String input, File dir, String... lines) throws Exception {
    File props = new File(dir, "run.properties");
    Files.write(props.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    GGDataSource ds = new GGDataSource(new DsConfiguration(props.getPath()));
    Status status = new CaptureStandIn(ds).run(new BufferedReader(new StringReader(input)));
    ds.destroy();
    assertEquals(Status.OK, status);
  }

  /**
   * Runs a file handler "h" writing to dir/out.txt.
   *
   * @param props further gg.handler.h properties, without the prefix, e.g. "format=csv"
   * @return the text of the file
   */
  public static String toFile(File dir, String... props) throws Exception {
    return toFile(INPUT, dir, props);
  }

  /** As {@link #toFile(File, String...)}, on the given input. */
  public static String toFile(String input, File dir, String... props) throws Exception {
    File out = new File(dir, "out.txt");
    String[] lines = new String[props.length + 3];
    lines[0] = "gg.handlerlist=h";
    lines[1] = "gg.handler.h.type=" + FileOutputHandlerFactory.class.getName();
    lines[2] = "gg.handler.h.file=" + out.getPath();
    for (int i = 0; i < props.length; i++)
      lines[i + 3] = "gg.handler.h." + props[i];
    run(input, dir, lines);
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }
}
