/*
 * Feeds a pipe-separated capture script through a data source whose only handler is a logger
 * carrying the filter under test. It then reads from the log the RBAs of the operations that got
 * through. ChangeFilter compares chosen columns of consecutive operations of a table within a
 * transaction, NoOpColumnFilter drops updates whose images match, and ChangeColumnFilter drops
 * some repeated changes to a row.
 */
package oracle.goldengate.datasource.filter;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.CaptureStandIn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.handler.LoggerHandler;

import org.junit.Test;

/**
 * The change filters on a handler, consulted by the data source before each operation; each test
 * lists the RBAs of the operations that reached the handler.
 */
public class ChangeFiltersTest {
  /**
   * Declares GG.T, keyed on ID, with columns V and TS; it is placed before every input so that the
   * operations on GG.T can be read.
   */
  private static final String TABLE = "table|GG.T|ID NUMBER key|V VARCHAR 10|TS VARCHAR 10\n";
  /**
   * The pos field is 20 digits, the sequence number followed by the RBA; group 1 keeps the last
   * ten, so pos=00000000010000000101 gives 101.
   */
  private static final Pattern RBA = Pattern.compile("Operation Added .* pos=\\d{10}(\\d{10})");

  /** Runs the input through a data source whose logger handler has the filter. */
  private static List<Long> passed(DsEventFilter filter, String input) throws IOException {
    Properties p = new Properties();
    p.setProperty("gg.handlerlist", "log");
    p.setProperty("gg.handler.log.type", LoggerHandler.class.getName());
    GGDataSource ds = new GGDataSource(new DsConfiguration(p));
    LoggerHandler h = (LoggerHandler) ds.getHandlers().get(0);
    StringWriter out = new StringWriter();
    // The log goes to an in-memory writer so its lines can be matched below.
    h.setWriter(new PrintWriter(out));
    h.addFilter(filter);
    new CaptureStandIn(ds).run(new BufferedReader(new StringReader(TABLE + input)));
    ds.destroy();
    List<Long> rbas = new ArrayList<>();
    Matcher m = RBA.matcher(out.toString());
    // Matches come in log order, so the list shows the order in which the handler saw the
    // operations.
    while (m.find())
      rbas.add(Long.parseLong(m.group(1)));
    return rbas;
  }

  @Test
  public void changeFilterDropsUnchangedComparedColumns() throws IOException {
    // Each update column is written as before>after.
    String input = "begin|2024-01-01 10:00:00.000000|1|100\n"
        + "insert|GG.T|101|ID=1|V=1|TS=a\n"
        + "update|GG.T|102|ID=1>1|V=1>2|TS=a>b\n"
        + "update|GG.T|103|ID=1>1|V=2>1|TS=b>c\n"
        + "update|GG.T|104|ID=1>1|V=1>1|TS=c>d\n"
        + "commit\n";
    ChangeFilter compare = new ChangeFilter();
    compare.setCompare("GG.T(V)");
    // 101 is kept as an insert, and 102 and 103 change V (1 to 2, then 2 to 1). 104 leaves V at 1,
    // so it is dropped even though TS changed.
    assertEquals(List.of(101L, 102L, 103L), passed(compare, input));

    // every column but TS: the same as comparing V and ID
    ChangeFilter ignore = new ChangeFilter();
    ignore.setIgnore("GG.T(TS)");
    assertEquals(List.of(101L, 102L, 103L), passed(ignore, input));

    // a table not in the compare list is compared by its whole after image
    ChangeFilter whole = new ChangeFilter();
    whole.setCompare("GG.OTHER(V)");
    // GG.T is not in the list, so 104's new TS counts as a change.
    assertEquals(List.of(101L, 102L, 103L, 104L), passed(whole, input));
  }

  @Test
  public void changeFilterComparesWithinTableRunAndTransaction() throws IOException {
    ChangeFilter f = new ChangeFilter();
    f.setCompare("GG.T(V)");
    // 102 repeats V=1 right after 101 and is dropped. 201 starts a new transaction and 203 follows
    // an operation on GG.U, so both are compared afresh and kept, as is the first GG.U row.
    assertEquals(List.of(101L, 201L, 202L, 203L), passed(f, "table|GG.U|ID NUMBER key|V VARCHAR 10\n"
        + "begin|2024-01-01 10:00:00.000000|1|100\n"
        + "insert|GG.T|101|ID=1|V=1|TS=a\n"
        + "insert|GG.T|102|ID=2|V=1|TS=b\n"
        + "commit\n"
        + "begin|2024-01-01 10:00:01.000000|1|200\n"
        + "insert|GG.T|201|ID=3|V=1|TS=c\n"
        + "insert|GG.U|202|ID=1|V=1\n"
        + "insert|GG.T|203|ID=4|V=1|TS=d\n"
        + "commit\n"));
  }

  @Test
  public void noOpColumnFilterDropsUpdatesWithoutChange() throws IOException {
    // 102 and 105 have equal images, null against null counting as equal. 103 changes V to null
    // and 104 from an empty value, and the insert and delete pass.
    assertEquals(List.of(101L, 103L, 104L, 106L), passed(new NoOpColumnFilter(),
        "begin|2024-01-01 10:00:00.000000|1|100\n"
        + "insert|GG.T|101|ID=1|V=1|TS=a\n"
        + "update|GG.T|102|ID=1>1|V=1>1|TS=a>a\n"
        + "update|GG.T|103|ID=1>1|V=1>@null\n"
        + "update|GG.T|104|ID=1>1|V=>2\n"
        + "update|GG.T|105|ID=1>1|V=@null>@null\n"
        + "delete|GG.T|106|ID=1\n"
        + "commit\n"));
  }

  @Test
  public void changeColumnFilterDropsUpdateAfterInsertOrUpdate() throws IOException {
    // 102 and 104 come right after a kept insert or update of row 1 and are dropped. 103 follows
    // the dropped 102, 105 is a delete, 106 is the first change to row 2, and 201 is in a new
    // transaction.
    assertEquals(List.of(101L, 103L, 105L, 106L, 201L), passed(new ChangeColumnFilter(),
        "begin|2024-01-01 10:00:00.000000|1|100\n"
        + "insert|GG.T|101|ID=1|V=1|TS=a\n"
        + "update|GG.T|102|ID=1>1|V=1>2\n"
        + "update|GG.T|103|ID=1>1|V=2>3\n"
        + "update|GG.T|104|ID=1>1|V=3>4\n"
        + "delete|GG.T|105|ID=1\n"
        + "update|GG.T|106|ID=2>2|V=1>2\n"
        + "commit\n"
        + "begin|2024-01-01 10:00:01.000000|1|200\n"
        + "update|GG.T|201|ID=2>2|V=2>3\n"
        + "commit\n"));
  }
}
