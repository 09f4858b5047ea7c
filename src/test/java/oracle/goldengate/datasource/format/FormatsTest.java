/*
 * Runs the file handler on the shared input once per format and compares what it wrote with that
 * format's expected layout. The formats are XML per operation or per transaction, one-line minimal
 * XML, csv, fixed width, plain text, the logdump view, user templates, and two formatters named by
 * class. Further tests cover the mode setting, format.* properties reaching the formatter, and
 * configurations that must fail with a ConfigException.
 */
package oracle.goldengate.datasource.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.handler.FormattedRun;
import oracle.goldengate.util.ConfigException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each format as the file handler writes it for the shared input (one transaction: an insert on
 * GG.T1, an update on GG.T2, a delete on GG.T1).
 */
public class FormatsTest {

  /**
   * The timestamp that every operation and the commit carry in the shared input.
   */
  private static final String TS = "2026-12-17 10:00:00.000000";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each argument is a handler setting such as "format=xml"; the result is the text the file
   * handler wrote.
   */
  private String write(String... props) throws Exception {
    return FormattedRun.toFile(tmp.getRoot(), props);
  }

  /**
   * Joins with newlines and ends with one, so lines("a", "b") is "a\nb\n", matching formats that
   * end every line.
   */
  private static String lines(String... lines) {
    return String.join("\n", lines) + "\n";
  }

  private static int count(String text, String part) {
    // The part is quoted so characters such as ? in "<?xml" are literal, and the limit of -1 keeps
    // trailing empty pieces: "x<o y<o" splits into three pieces, so the count is two.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  /**
   * The whole text is the failure message, so a mismatch shows the output.
   */
  private static void assertHas(String text, String part) {
    assertTrue(text, text.contains(part));
  }

  @Test
  public void xmlWritesEachOperationWithoutHeaderOrFooter() throws Exception {
    String text = write("format=xml");
    // The pos attribute holds sequence number 1 and RBA 110, each padded to ten digits.
    assertTrue(text, text.startsWith(lines(
        "<operation table='GG.T1' type='DO_INSERT' ts='" + TS + "' pos='00000000010000000110' numCols='2'>",
        " <col name='ID' index='0'>",
        "   <after><![CDATA[1]]></after>")));
    assertHas(text, lines(" <col name='QTY' index='1'>",
        "   <before><![CDATA[3]]></before>",
        "   <after><![CDATA[5]]></after>",
        " </col>",
        "</operation>"));
    // The delete ends the file with its before image only, and this format writes no header or
    // footer.
    assertTrue(text, text.endsWith(lines("   <before><![CDATA[BOB]]></before>", " </col>", "</operation>")));
    assertEquals(3, count(text, "<operation "));
  }

  @Test
  public void tx2xmlWritesTheTransactionBetweenHeaderAndFooter() throws Exception {
    String text = write("format=tx2xml");
    // The transaction id is the begin position, RBA 100, and the transaction element counts three
    // operations.
    assertTrue(text, text.startsWith(lines("<?xml version='1.0' encoding='UTF-8'?>",
        "<transaction tid='00000000010000000100' ts='" + TS + "' ops='3' commitTs='" + TS + "'>",
        " <operation table='GG.T1' type='DO_INSERT' ts='" + TS + "' pos='00000000010000000110' numCols='2'>")));
    // The operations are indented one space inside the transaction, and a comment line closes the
    // file.
    assertTrue(text, text.endsWith(lines("   <before><![CDATA[BOB]]></before>", " </col>", " </operation>",
        "</transaction>", "<!-- end -->")));
    assertEquals(3, count(text, "<operation "));
  }

  @Test
  public void xml2WritesOperationsWithTransactionIndicators() throws Exception {
    String text = write("format=xml2");
    // Each operation carries BEGIN, MIDDLE or END for its place in the transaction, and a short
    // type beside the full operation type.
    assertTrue(text, text.startsWith(lines("<?xml version='1.0' encoding='UTF-8'?>",
        "<operation table='GG.T1' type='INSERT' opType='DO_INSERT' txInd='BEGIN' ts='" + TS
            + "' numCols='2' position='00000000010000000110'>",
        "    <column name='ID' index='0'>",
        "      <after-value><![CDATA[1]]></after-value>")));
    assertHas(text, lines("<operation table='GG.T2' type='UPDATE' opType='DO_UPDATE_FIELDCOMP' txInd='MIDDLE' ts='" + TS
        + "' numCols='2' position='00000000010000000120'>"));
    assertHas(text, lines("      <before-value><![CDATA[3]]></before-value>",
        "      <after-value><![CDATA[5]]></after-value>"));
    assertHas(text, "type='DELETE' opType='DO_DELETE' txInd='END'");
    assertTrue(text, text.endsWith(lines("</operation>", "<!-- end -->")));
  }

  /**
   * One line holds the whole transaction. The insert has only after values, the update has before
   * and after values (QTY 3 then 5), and the delete has only before values.
   */
  private static final String MINXML = "<t>"
      + "<o t='GG.T1' s='I' d='" + TS + "' p='00000000010000000110'><c i='0'><a><![CDATA[1]]></a></c><c i='1'><a><![CDATA[ANN]]></a></c></o>"
      + "<o t='GG.T2' s='U' d='" + TS + "' p='00000000010000000120'><c i='0'><b><![CDATA[2]]></b><a><![CDATA[2]]></a></c>"
      + "<c i='1'><b><![CDATA[3]]></b><a><![CDATA[5]]></a></c></o>"
      + "<o t='GG.T1' s='D' d='" + TS + "' p='00000000010000000130'><c i='0'><b><![CDATA[4]]></b></c><c i='1'><b><![CDATA[BOB]]></b></c></o>"
      + "</t>\n";

  @Test
  public void minxmlWritesOneLinePerTransaction() throws Exception {
    assertEquals(MINXML, write("format=minxml"));
  }

  @Test
  public void minXmlFormatter2ByClassNameWritesTheSameLine() throws Exception {
    // The formatter class named directly writes exactly the same line as minxml.
    assertEquals(MINXML, write("format=" + MinXmlFormatter2.class.getName()));
  }

  @Test
  public void xmlFormatsSplitACDataEndInAValue() throws Exception {
    // A "]]>" inside a value would close the CDATA section early. Each XML format therefore ends
    // the section after "a]]" and opens a new one for ">b": "<![CDATA[a]]" + "]]>" +
    // "<![CDATA[>b]]>".
    String input = FormattedRun.INPUT.replace("NAME=ANN", "NAME=a]]>b");
    for (String format : new String[] {"xml", "xml2", "minxml", MinXmlFormatter2.class.getName()})
      assertHas(FormattedRun.toFile(input, tmp.getRoot(), "format=" + format), "<![CDATA[a]]]]><![CDATA[>b]]>");
  }

  @Test
  public void csvWritesOneLinePerOperation() throws Exception {
    // Each line is an operation code, the table, then the quoted values: after values for the
    // update and before values for the delete.
    assertEquals(lines("I,GG.T1,\"1\",\"ANN\"", "U,GG.T2,\"2\",\"5\"", "D,GG.T1,\"4\",\"BOB\""), write("format=csv"));
  }

  @Test
  public void fixedPadsValuesToTheColumnLength() throws Exception {
    // Each value is padded to its column length inside the quotes: ID to 4 characters, NAME to 6
    // and QTY to 3. Below, with codes N, M and P, the captured ID gets P and the missing QTY gets
    // M.
    assertEquals(lines("IGG.T1\"1   \"\"ANN   \"", "UGG.T2\"2   \"\"5  \"", "DGG.T1\"4   \"\"BOB   \""),
        write("format=fixed"));
    // with codes set, a value that was not captured keeps its field, empty and marked missing
    assertHas(FormattedRun.toFile(FormattedRun.INPUT.replace("QTY=3>5", "QTY=3>@missing"), tmp.getRoot(),
        "format=fixed", "format.columnValueCodes=N,M,P"), "UGG.T2P\"2   \"M\"   \"\n");
  }

  @Test
  public void textWritesOperationsAndColumnsBetweenHeaderAndFooter() throws Exception {
    String text = write("format=text");
    // The header names the mode, the column flag and the formatter. Each column comes with its
    // type, and the update shows only after values.
    assertTrue(text, text.startsWith(lines("-- Generating output, mode=op, showColumns=true, SimpleTextFormatter",
        " DO_INSERT GG.T1 pos=00000000010000000110 ts=" + TS + " [totalOps=3, buffered=3]",
        "   ID (NUMBER): 1",
        "   NAME (VARCHAR): ANN",
        " DO_UPDATE_FIELDCOMP GG.T2 pos=00000000010000000120 ts=" + TS + " [totalOps=3, buffered=3]",
        "   ID (NUMBER): 2",
        "   QTY (NUMBER): 5")));
    // The footer counts one transaction and three formatted operations, with no transaction
    // formatted in operation mode, and lists the schemas seen.
    assertTrue(text, text.endsWith(lines("   NAME (VARCHAR): BOB",
        "-- End of output. Totals: 1 tx (tx's formatted: 0, beginTx=0, endTx=0) 3 ops (op's formatted: 3).",
        "-- Schema list: [GG]")));
  }

  @Test
  public void logdumpWritesHexAndValuesOfEachImage() throws Exception {
    String text = write("format=logdump");
    // Each column line shows the hex of the value's bytes, left-aligned in 40 characters, then the
    // name and value. The position line splits pos into sequence number and RBA.
    assertTrue(text, text.startsWith(lines("=====Begin===========", "Output for data sources: ", "  schema: GG",
        "=======================",
        "Name: 'GG.T1' DO_INSERT Pos: 00000000010000000110 (SeqNo: 1 RBA: 110) " + TS,
        "--------------------------------",
        String.format("%-40s | ID = '1'", "31"),
        String.format("%-40s | NAME = 'ANN'", "414e4e"))));
    // The update gets separate BEFORE and AFTER blocks.
    assertHas(text, lines("BEFORE:", String.format("%-40s | QTY = '3'", "33"), "AFTER:", String.format("%-40s | QTY = '5'", "35")));
    assertTrue(text, text.endsWith(lines(String.format("%-40s | NAME = 'BOB'", "424f42"),
        "--------------------------------", "=====End===============")));
  }

  @Test
  public void templateRendersEachOperationWithTheContext() throws Exception {
    File vm = tmp.newFile("op.vm");
    // The template runs once per operation with op, xid and numops in its context. Iterating op
    // yields its columns: after values for the update and before values for the delete.
    Files.write(vm.toPath(), "${op.sqlType} ${op.tableName} xid=${xid} numops=${numops}#foreach( $c in $op ) $c.name=$c#end\n"
        .getBytes(StandardCharsets.UTF_8));
    assertEquals(lines("INSERT GG.T1 xid=00000000010000000100 numops=3 ID=1 NAME=ANN",
        "UPDATE GG.T2 xid=00000000010000000100 numops=3 ID=2 QTY=5",
        "DELETE GG.T1 xid=00000000010000000100 numops=3 ID=4 NAME=BOB"), write("format=" + vm.getPath()));
  }

  @Test
  public void templateInTransactionModeRendersEachTransaction() throws Exception {
    File vm = tmp.newFile("tx.vm");
    // In transaction mode the template runs once per transaction. startpos and endpos are the
    // first and last operation positions, and iterating tx yields the operations.
    Files.write(vm.toPath(), "tx ${xid} ${startpos}-${endpos}\n#foreach( $o in $tx )${o.opType} ${o.tableName}\n#end"
        .getBytes(StandardCharsets.UTF_8));
    assertEquals(lines("tx 00000000010000000100 00000000010000000110-00000000010000000130",
        "DO_INSERT GG.T1", "DO_UPDATE_FIELDCOMP GG.T2", "DO_DELETE GG.T1"), write("format=" + vm.getPath(), "mode=tx"));
  }

  @Test
  public void sqlFormatterByClassNameWritesColumnAssignments() throws Exception {
    String text = write("format=" + SqlFormatter.class.getName());
    // Columns after the first go on lines of their own, with two spaces after each equals sign;
    // only the start of the delete is checked.
    assertTrue(text, text.startsWith(lines("-- generic sql format for data source ", "--  schema: GG",
        "DO_INSERT GG.T1: ID =  1", "NAME =  ANN", "DO_UPDATE_FIELDCOMP GG.T2: ID =  2", "QTY =  5")
        + "DO_DELETE GG.T1: ID =  "));
    assertTrue(text, text.endsWith("-- end \n"));

    // each operation formatted as it comes in transaction mode: the begin line ends before it
    text = write("format=" + SqlFormatter.class.getName(), "mode=tx", "formatPerOp=true");
    assertHas(text, lines("-- begin tx:  ts='" + TS + "' numOps='3'", "BEGIN TRANSACTION", "DO_INSERT GG.T1: ID =  1"));
  }

  @Test
  public void ssgaFormatByClassNameClosesEachElement() throws Exception {
    String text = write("format=" + SSGAFormat.class.getName());
    // Each element is named by the lower-cased operation type, with the table name without its
    // schema as the schema attribute. New values go in values and old values in oldValues.
    assertTrue(text, text.startsWith(lines("<?xml version='1.0' encoding='UTF-8'?>",
        "  <do_insert schema=\"T1\">",
        "    <values>",
        "    <cell name=\"ID\" type=\"NUMBER\"><![CDATA[1]]></cell>",
        "    <cell name=\"NAME\" type=\"VARCHAR\"><![CDATA[ANN]]></cell>",
        "    </values>",
        "  </do_insert>",
        "  <do_update_fieldcomp schema=\"T2\">")));
    assertHas(text, lines("    <cell name=\"QTY\" type=\"NUMBER\"><![CDATA[3]]></cell>", "    </oldValues>",
        "  </do_update_fieldcomp>", "  <do_delete schema=\"T1\">"));
    assertTrue(text, text.endsWith(lines("    <cell name=\"NAME\" type=\"VARCHAR\"><![CDATA[BOB]]></cell>",
        "    </oldValues>", "  </do_delete>", "<!-- end -->")));

    // in transaction mode the operations stand inside one tran of one dbStream
    text = write("format=" + SSGAFormat.class.getName(), "mode=tx");
    assertTrue(text, text.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<dbStream "));
    assertHas(text, lines("  <tran eventId=\"00000000010000000100\">", "  <do_insert schema=\"T1\">"));
    assertTrue(text, text.endsWith(lines("  </do_delete>", "  </tran>", "</dbStream>", "<!-- end -->")));
    // formatted per operation, the tran is opened at begin
    text = write("format=" + SSGAFormat.class.getName(), "mode=tx", "formatPerOp=true");
    assertHas(text, lines("  <tran eventId=\"00000000010000000100\">", "  <do_insert schema=\"T1\">"));
  }

  @Test
  public void modeSwitchesBetweenOperationsAndTransactions() throws Exception {
    // In transaction mode the text format adds a begin line before the operations and a committed
    // line after them.
    String text = write("format=text", "mode=tx");
    assertHas(text, lines("-- Generating output, mode=tx, showColumns=true, SimpleTextFormatter",
        "[begin]tx 00000000010000000100 ops=3 begin=" + TS + " open",
        " DO_INSERT GG.T1 pos=00000000010000000110 ts=" + TS + " [totalOps=3, buffered=3]"));
    assertHas(text, lines("   NAME (VARCHAR): BOB",
        " [committed] tx 00000000010000000100 ops=3 begin=" + TS + " commit=" + TS));

    // tx2xml in operation mode: one header, the operations, one footer; no transaction element
    text = write("format=tx2xml", "mode=op");
    assertTrue(text, text.startsWith(lines("<?xml version='1.0' encoding='UTF-8'?>",
        "<operation table='GG.T1' type='DO_INSERT' ts='" + TS + "' pos='00000000010000000110' numCols='2'>")));
    assertTrue(text, text.endsWith(lines("</operation>", "<!-- end -->")));
    // One XML declaration for the whole run.
    assertEquals(1, count(text, "<?xml"));
    assertEquals(0, count(text, "<transaction"));
  }

  @Test
  public void formatPropertiesReachTheFormatter() throws Exception {
    // format.delim replaces the comma between fields.
    assertEquals(lines("I|GG.T1|\"1\"|\"ANN\"", "U|GG.T2|\"2\"|\"5\"", "D|GG.T1|\"4\"|\"BOB\""),
        write("format=csv", "format.delim=|"));

    String summary = "(x00) \t A(x41) \t 2026/12/17 \t 10:00:00.000.000 \t Insert \t Len 4 \t RBA 110 \t GG.T1\n";
    // format.summary adds a tab-separated summary line under the separator, indented two spaces
    // unless format.indent is false.
    assertHas(write("format=logdump", "format.summary=true"), "=======================\n  " + summary);
    assertHas(write("format=logdump", "format.summary=true", "format.indent=false"), "=======================\n" + summary);
  }

  @Test
  public void unknownFormatOrPropertyFailsAtStart() throws Exception {
    // The cases are an unknown format name, a class that is not a formatter, and an unknown format
    // property.
    String[][] bad = {
        { "format=bogus" },
        { "format=" + String.class.getName() }, // a class that is no formatter
        { "format=csv", "format.noSuchProperty=1" } };
    for (String[] props : bad) {
      try {
        write(props);
        // fail throws an AssertionError, which the catch below does not swallow; any other
        // exception also ends the test.
        fail("started with " + String.join(", ", props));
      } catch (ConfigException expected) {
      }
    }
  }
}
