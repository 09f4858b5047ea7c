/*
 * STAND-IN for the capture process (the host program that reads the database's change log and
 * drives this adapter). The real host is not part of this project and is not rebuilt here. This
 * class reads a plain-text input of its own simple format and makes the calls that the host makes
 * on the data source. It computes nothing that the adapter itself should compute.
 *
 * Input format: one record a line, fields separated by '|'; blank lines and lines starting with
 * '#' are skipped.
 *   table|[CATALOG.]SCHEMA.TABLE|COL TYPE [LENGTH] [key]|...   table definition
 *   begin|yyyy-MM-dd HH:mm:ss.SSSSSS|SEQNO|RBA                  transaction begin
 *   tokens|NAME=VALUE|...                                       tokens of the next operation
 *   insert|TABLE|RBA|COL=AFTER|...
 *   update|TABLE|RBA|COL=BEFORE>AFTER|...   (pkupdate for a key update; an empty side is absent)
 *   delete|TABLE|RBA|COL=BEFORE|...
 *   truncate|TABLE|RBA
 *   commit                                                      commit (or: rollback)
 *   ddl|OPTYPE|OBJECTTYPE|OBJECT NAME|DDL TEXT
 * A value @null is SQL NULL; @missing is a value that was not captured; a column not listed has
 * no image at all. The records of a transaction are handed on when its commit or rollback is read.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class CaptureStandIn {
  private final GGDataSource ds;
  private DsTransaction tx;
  private String txTime;
  private long txSeqno;
  private final List<DsOperation> ops = new ArrayList<>();
  private Map<String, DsToken> tokens;

  public CaptureStandIn(GGDataSource ds) {
    this.ds = ds;
  }

  /** Feeds every record to the data source; stops at the first ABEND. */
  public Status run(BufferedReader in) throws IOException {
    String line;
    while ((line = in.readLine()) != null) {
      if (line.isBlank() || line.startsWith("#"))
        continue;
      if (record(line.split("\\|", -1)) == Status.ABEND)
        return Status.ABEND;
    }
    return Status.OK;
  }

  private Status record(String[] f) {
    switch (f[0]) {
      case "table":
        List<ColumnMetaData> cols = new ArrayList<>();
        for (int i = 2; i < f.length; i++) {
          String[] c = f[i].trim().split("\\s+");
          long len = c.length > 2 && c[2].matches("\\d+") ? Long.parseLong(c[2]) : 0;
          cols.add(new ColumnMetaData(c[0], i - 2, c[1], len, f[i].trim().endsWith(" key")));
        }
        return ds.metaDataChanged(new TableMetaData(new TableName(f[1]), cols));
      case "begin":
        txTime = f[1];
        txSeqno = Long.parseLong(f[2]);
        tx = new DsTransaction(new GGTranID(txSeqno, Long.parseLong(f[3])), txTime);
        ops.clear();
        return Status.OK;
      case "tokens":
        tokens = new LinkedHashMap<>();
        for (int i = 1; i < f.length; i++) {
          String[] kv = f[i].split("=", 2);
          tokens.put(kv[0], new DsToken(kv[0], kv[1], DsToken.TokenStatus.SET));
        }
        return Status.OK;
      case "insert":
        return op(OpType.DO_INSERT, f);
      case "update":
        return op(OpType.DO_UPDATE_FIELDCOMP, f);
      case "pkupdate":
        return op(OpType.DO_UPDATE_FIELDCOMP_PK, f);
      case "delete":
        return op(OpType.DO_DELETE, f);
      case "truncate":
        return op(OpType.DO_TRUNCATE, f);
      case "commit":
      case "rollback":
        return endTx(f[0].equals("commit"));
      case "ddl":
        return ds.ddlOperation(OpType.valueOf(f[1]), ObjectType.valueOf(f[2]), f[3], f[4]);
      default:
        throw new IllegalArgumentException("unknown input record: " + String.join("|", f));
    }
  }

  private Status op(OpType type, String[] f) {
    TableName name = new TableName(f[1]);
    TableMetaData tMeta = ds.getMetaData().getTableMetaData(name);
    List<DsColumn> cols = new ArrayList<>();
    int n = tMeta == null ? 0 : tMeta.getNumColumns();
    for (int i = 0; i < n; i++)
      cols.add(new DsColumn(null, null));
    for (int i = 3; i < f.length; i++) {
      String[] kv = f[i].split("=", 2);
      int idx = tMeta.getColumnMetaData(new ColumnName(kv[0])).getIndex();
      String before = null, after = null;
      if (type.isUpdate()) {
        String[] ba = kv[1].split(">", 2);
        before = ba[0];
        after = ba[1];
      } else if (type.isDelete()) {
        before = kv[1];
      } else {
        after = kv[1];
      }
      cols.set(idx, new DsColumn(value(before), value(after)));
    }
    ops.add(new DsOperation(name, tMeta, type, txTime, txSeqno, Long.parseLong(f[2]), cols, tokens));
    tokens = null;
    return Status.OK;
  }

  private static DsColumn value(String s) {
    if (s == null || s.isEmpty())
      return null;
    if (s.equals("@null"))
      return DsColumn.nullValue();
    if (s.equals("@missing"))
      return DsColumn.missingValue();
    return DsColumn.value(s);
  }

  /** Hands on the transaction read since its begin: begin, each operation, commit or rollback. */
  private Status endTx(boolean commit) {
    for (int i = 0; i < ops.size(); i++) {
      DsOperation op = ops.get(i);
      op.setTxState(ops.size() == 1 ? TxState.WHOLE
          : i == 0 ? TxState.BEGIN : i == ops.size() - 1 ? TxState.END : TxState.MIDDLE);
      tx.addOperation(op);
    }
    if (ds.transactionBegin(tx) == Status.ABEND)
      return Status.ABEND;
    for (DsOperation op : ops) {
      if (ds.operationAdded(tx, op) == Status.ABEND)
        return Status.ABEND;
    }
    if (!commit)
      return ds.transactionRollback(tx);
    tx.commit(txTime);
    return ds.transactionCommit(tx);
  }

  /** Arguments: the properties file and the input file. Exits 1 when the data source abends. */
  public static void main(String[] args) throws IOException {
    GGDataSource ds = new GGDataSource(new DsConfiguration(args[0]));
    Status s;
    try (BufferedReader in = Files.newBufferedReader(Paths.get(args[1]))) {
      s = new CaptureStandIn(ds).run(in);
    } finally {
      ds.destroy();
    }
    if (s == Status.ABEND)
      System.exit(1);
  }
}
