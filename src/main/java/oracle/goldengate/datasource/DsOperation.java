package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * One captured operation of a transaction: its type, table, trail position, timestamp, columns
 * (in table order) and tokens.
 */
public class DsOperation implements Iterable<DsColumn> {
  /** Operation type. */
  public enum OpType {
    DO_INSERT('I'),
    /** The normal update. */
    DO_UPDATE_FIELDCOMP('U'),
    /** Update of the primary key. */
    DO_UPDATE_FIELDCOMP_PK('U'),
    DO_DELETE('D'),
    DO_TRUNCATE('T'),
    /** Large-object write. */
    DO_LOB('L'),
    /** DDL kinds; all share the character 'S'. */
    CREATE('S'),
    ALTER('S'),
    DROP('S'),
    RENAME('S');

    private final char charID;

    OpType(char charID) {
      this.charID = charID;
    }

    /** 'I', 'U', 'D', 'T'; 'L' for a LOB write, 'S' for DDL. */
    public char getCharID() {
      return charID;
    }

    public boolean isInsert() {
      return this == DO_INSERT;
    }

    /** True for both update kinds. */
    public boolean isUpdate() {
      return this == DO_UPDATE_FIELDCOMP || this == DO_UPDATE_FIELDCOMP_PK;
    }

    public boolean isDelete() {
      return this == DO_DELETE;
    }

    public boolean isTruncate() {
      return this == DO_TRUNCATE;
    }
  }

  private final TableName tableName;
  private final TableMetaData tableMetaData;
  private final OpType opType;
  private final String timestamp;
  private final long seqno;
  private final long rba;
  private final List<DsColumn> columns;
  private final Map<String, DsToken> tokens;
  private TxState txState;
  private GGTranID tranID;
  private long operationSeqno;

  /**
   * @param tableName the table
   * @param tableMetaData its metadata; may be null
   * @param opType the operation type
   * @param timestamp "yyyy-MM-dd HH:mm:ss.ffffff"
   * @param seqno trail sequence number of the operation
   * @param rba RBA of the operation
   * @param columns columns in table order (column i has metadata index i); null for none
   * @param tokens tokens in output order; null for none
   */
  public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, String timestamp,
      long seqno, long rba, List<DsColumn> columns, Map<String, DsToken> tokens) {
    this.tableName = tableName;
    this.tableMetaData = tableMetaData;
    this.opType = opType;
    this.timestamp = timestamp;
    this.seqno = seqno;
    this.rba = rba;
    this.columns = columns == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(columns));
    this.tokens = tokens == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
  }

  public void accept(DsVisitor v) {
    v.visit(this);
  }

  /** Column by 0-based metadata index. */
  public DsColumn getColumn(int index) {
    return columns.get(index);
  }

  public List<DsColumn> getColumns() {
    return columns;
  }

  public int getNumColumns() {
    return columns.size();
  }

  @Override
  public Iterator<DsColumn> iterator() {
    return columns.iterator();
  }

  /** True when the operation carries tokens. */
  public boolean getIncludeTokens() {
    return !tokens.isEmpty();
  }

  /** Tokens by name, in the order given. */
  public Map<String, DsToken> getTokens() {
    return tokens;
  }

  public OpType getOperationType() {
    return opType;
  }

  /** "INSERT", "UPDATE", "DELETE", "TRUNCATE"; the type's name for other types. */
  public String getSqlType() {
    if (opType.isInsert()) {
      return "INSERT";
    } else if (opType.isUpdate()) {
      return "UPDATE";
    } else if (opType.isDelete()) {
      return "DELETE";
    } else if (opType.isTruncate()) {
      return "TRUNCATE";
    }
    return opType.name();
  }

  /** Trail position, in the form of {@link GGTranID#getPosition()}. */
  public String getPosition() {
    return GGTranID.position(seqno, rba);
  }

  public long getPositionRba() {
    return rba;
  }

  public long getPositionSeqno() {
    return seqno;
  }

  /** The after images of all columns, for comparing rows. */
  public DsRecord getRecord() {
    List<DsColumn> values = new ArrayList<>(columns.size());
    for (DsColumn c : columns) {
      values.add(c.getAfter());
    }
    return new DsRecord(values);
  }

  /** May be null. */
  public TableMetaData getTableMetaData() {
    return tableMetaData;
  }

  public TableName getTableName() {
    return tableName;
  }

  public DsTimestamp getTimestamp() {
    return new DsTimestamp(timestamp);
  }

  public String getTimestampAsString() {
    return timestamp;
  }

  /** Id of the owning transaction; null until the operation is added to one. */
  public GGTranID getTranID() {
    return tranID;
  }

  void setTranID(GGTranID tranID) {
    this.tranID = tranID;
  }

  /** 1-based index in the owning transaction; 0 until the operation is added to one. */
  public long getOperationSeqno() {
    return operationSeqno;
  }

  void setOperationSeqno(long operationSeqno) {
    this.operationSeqno = operationSeqno;
  }

  /** Null until set. */
  public TxState getTxState() {
    return txState;
  }

  public void setTxState(TxState txState) {
    this.txState = txState;
  }

  /** True when the transaction state is END or WHOLE. */
  public boolean isLast() {
    return txState == TxState.END || txState == TxState.WHOLE;
  }

  @Override
  public String toString() {
    return opType + " " + tableName + " pos=" + getPosition() + " ts=" + timestamp;
  }
}
