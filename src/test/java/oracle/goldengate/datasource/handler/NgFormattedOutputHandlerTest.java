/*
 * Tests a user-written subclass of the formatted output handler. The handler's formatter and
 * partitioner come from class names in the configuration, and the sub-properties under each name
 * are applied to the object that class builds. Collecting formats each operation through the
 * inherited formatter, then adds the keys from the inherited partitioner. The good-path test feeds
 * a small capture through CaptureStandIn, destroys the data source and reads the collected lines
 * from its first handler. The other test expects unusable format settings to fail while the data
 * source is being constructed.
 */
package oracle.goldengate.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import host.CaptureStandIn;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.format.NgStringBuilderFormattedData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.partitioner.NgPartitioner;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.ConfigException;

import org.junit.Test;

public class NgFormattedOutputHandlerTest {

  /** A user's handler: formats each operation and keeps the text with its partition keys. */
  public static class Collecting extends NgFormattedOutputHandler {
    /**
     * One entry per operation, in arrival order: the formatted text, a space, then the key list as
     * List.toString renders it, e.g. "[west, 1]".
     */
    final List<String> out = new ArrayList<>();

    public Collecting() {
      // Built in op mode; the test expects one collected entry per operation.
      super(TxOpMode.op);
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
      // The base handler's status is ignored, so the returned status depends only on the
      // formatting below.
      super.operationAdded(e, tx, op);
      try {
        // Reads slot 0, the only slot LineFormatter writes into; the data object comes from the
        // same formatter, so its cast inside formatOp holds.
        NgFormattedData data = formatter.createNgFormattedData();
        formatter.formatOp(tx, op, op.getTableMetaData(), data);
        // The catalog name is null here; ColumnPartitioner does not read it.
        out.add(data.getString(0) + " " + partitioner.getPartitionKeys(null, op.getTableMetaData(), op));
      } catch (Exception ex) {
        // Any formatting or key-lookup failure becomes ABEND rather than an exception thrown to
        // the caller.
        return GGDataSource.Status.ABEND;
      }
      return GGDataSource.Status.OK;
    }

    @Override
    public String getDescription() {
      return "collecting";
    }
  }

  /** A user's formatter: op type and after values, joined by the configured delimiter. */
  public static class LineFormatter implements NgFormatter {
    /**
     * Replaced through setDelim when "format.delim" is configured; the second test shows that a
     * sub-property with no matching setter is rejected.
     */
    private String delim = ",";
    /**
     * Counts metaDataChanged calls and leads every line; the single table line in the test input
     * makes it 1.
     */
    private int tables;

    public void setDelim(String delim) {
      this.delim = delim;
    }

    @Override
    public NgFormattedData createNgFormattedData() {
      return new NgStringBuilderFormattedData(StandardCharsets.UTF_8);
    }

    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
    }

    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData formattedData) {
    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
      StringBuilder sb = ((NgStringBuilderFormattedData) data).getStringBuilder(0);
      // E.g. the insert ID=1, REGION=west, QTY=5 with delim "|" and one table gives
      // "1|I|1|west|5"; an update writes only its after values.
      sb.append(tables).append(delim).append(op.getOperationType().getCharID());
      for (DsColumn c : op)
        sb.append(delim).append(c.getAfterValue());
    }

    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData formattedData) {
    }

    @Override
    public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectOwner,
        String objectName) {
    }

    @Override
    public void metaDataChanged(DsEvent event, DsMetaData tableMetaData) {
      tables++;
    }
  }

  /** A user's partitioner: the values of the columns that the "columns" info names. */
  public static class ColumnPartitioner implements NgPartitioner {
    /**
     * Partition sub-properties by name with the "partitioner." prefix removed, so
     * "partitioner.columns" is stored under "columns".
     */
    private final Map<String, String> infos = new HashMap<>();

    @Override
    public void setPartitionInfo(String partitionKey, String partitionInfo) {
      infos.put(partitionKey, partitionInfo);
    }

    @Override
    public void getPartitionLoggingInfo(StringBuilder subMessage) {
    }

    @Override
    public List<String> getPartitionKeys(String catName, TableMetaData tmeta, DsOperation dsOp) {
      List<String> keys = new ArrayList<>();
      // Names are taken in configured order and resolved to column indexes through the table
      // metadata. For the update REGION=west>east, ID=1>1 with "REGION,ID" this gives [east, 1].
      // If "columns" was never set, get returns null and the split throws, which Collecting turns
      // into ABEND.
      for (String col : infos.get("columns").split(","))
        keys.add(dsOp.getColumn(tmeta.getColumnMetaData(new ColumnName(col)).getIndex()).getAfterValue());
      return keys;
    }

    @Override
    public Map<String, String> getPartitionKeysTypes(String catName, TableMetaData tmeta) {
      return null;
    }
  }

  /**
   * Reads more as name/value pairs and prefixes each name with "gg.handler.ng."; an odd count
   * throws on the last unpaired name.
   */
  private static Properties props(String... more) {
    Properties p = new Properties();
    p.setProperty("gg.handlerlist", "ng");
    p.setProperty("gg.handler.ng.type", Collecting.class.getName());
    for (int i = 0; i < more.length; i += 2)
      p.setProperty("gg.handler.ng." + more[i], more[i + 1]);
    return p;
  }

  @Test
  public void handlerFormatsThroughNamedFormatterAndPartitioner() throws IOException {
    // The handler's format and partitioner are user classes, and their sub-properties are delim
    // and columns.
    GGDataSource ds = new GGDataSource(new DsConfiguration(props(
        "format", LineFormatter.class.getName(), "format.delim", "|",
        "partitioner", ColumnPartitioner.class.getName(), "partitioner.columns", "REGION,ID")));
    new CaptureStandIn(ds).run(new BufferedReader(new StringReader(
        "table|GG.T|ID NUMBER key|REGION VARCHAR 10|QTY NUMBER 6\n"
        + "begin|2024-01-01 10:00:00.000000|1|100\n"
        + "insert|GG.T|101|ID=1|REGION=west|QTY=5\n"
        + "update|GG.T|102|ID=1>1|REGION=west>east|QTY=5>6\n"
        + "commit\n")));
    // Destroyed before the handler's list is read, so every event has been delivered.
    ds.destroy();
    // Each line starts with the table count 1, then the op character, the after values, and the
    // keys in REGION,ID order.
    assertEquals(List.of("1|I|1|west|5 [west, 1]", "1|U|1|east|6 [east, 1]"),
        ((Collecting) ds.getHandlers().get(0)).out);
  }

  @Test
  public void rejectsBadFormatConfiguration() {
    // the default formatter (delimitedtext) and the other short names are not part of this program
    assertThrows(ConfigException.class, () -> new GGDataSource(new DsConfiguration(props())));
    // Each case fails while the data source is being built, before any input is read.
    assertThrows(ConfigException.class, () -> new GGDataSource(new DsConfiguration(props("format", "json"))));
    // ... in any letter case
    assertThrows(ConfigException.class, () -> new GGDataSource(new DsConfiguration(props("format", "JSON"))));
    // formatter properties must name a setter
    assertThrows(ConfigException.class, () -> new GGDataSource(new DsConfiguration(props(
        "format", LineFormatter.class.getName(), "format.delimiter", "|"))));
  }
}
