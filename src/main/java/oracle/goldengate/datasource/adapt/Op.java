package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * <p>An operation combined with the metadata of its table and the
 * configuration. Iterating gives the operation's columns as {@link Col}s.
 * Templates call the getters by name.
 */
public class Op implements Iterable<Col> {

  private final DsOperation op;

  private final TableMetaData tMeta;

  private final DsConfiguration config;

  /**
   * @param op the operation
   * @param tMeta metadata of the operation's table; may be null
   * @param config the configuration
   */
  public Op(DsOperation op, TableMetaData tMeta, DsConfiguration config) {
    this.op = op;
    this.tMeta = tMeta;
    this.config = config;
  }

  /**
   * @return the wrapped operation
   */
  public DsOperation getOperation() {
    return op;
  }

  /**
   * @return the table metadata given to the constructor; may be null
   */
  public TableMetaData getTableMeta() {
    return tMeta;
  }

  public TableName getTableName() {
    return op.getTableName();
  }

  public DsOperation.OpType getOperationType() {
    return op.getOperationType();
  }

  /**
   * @return same as {@link #getOperationType()}
   */
  public DsOperation.OpType getOpType() {
    return op.getOperationType();
  }

  public String getSqlType() {
    return op.getSqlType();
  }

  /**
   * @return the transaction state of the operation; may be null
   */
  public TxState getTxState() {
    return op.getTxState();
  }

  /**
   * @return the operation's timestamp, "yyyy-MM-dd HH:mm:ss.SSSSSS"
   */
  public String getTimestamp() {
    return op.getTimestampAsString();
  }

  public String getPosition() {
    return op.getPosition();
  }

  /**
   * @return the sequence-number part of the position
   */
  public long getSeqno() {
    return op.getPositionSeqno();
  }

  /**
   * @return the RBA part of the position
   */
  public long getRba() {
    return op.getPositionRba();
  }

  /**
   * @return the 1-based index of the operation in its transaction; 0 when unknown
   */
  public long getOperationSeqno() {
    return op.getOperationSeqno();
  }

  /**
   * @return the transaction id as a String; null if unknown
   */
  public String getXidStr() {
    GGTranID xid = op.getTranID();
    return xid == null ? null : xid.toString();
  }

  /**
   * @return the commit sequence number; null, since nothing provides one
   */
  public String getCsnStr() {
    return null;
  }

  /**
   * @param name name of the environment value
   * @param subKey second part of the name; may be null
   * @return the environment value; null, since nothing provides one
   */
  public String getEnv(String name, String subKey) {
    return null;
  }

  /**
   * @return the operation's token of that name; null if it does not carry it
   */
  public DsToken getToken(String name) {
    Map<String, DsToken> tokens = op.getTokens();
    return tokens == null ? null : tokens.get(name);
  }

  /**
   * @return the column at that index
   */
  public DsColumn getColumn(int index) {
    return op.getColumn(index);
  }

  public List<DsColumn> getColumns() {
    return op.getColumns();
  }

  /**
   * @return the columns with their metadata (when the table metadata is known)
   */
  @Override
  public Iterator<Col> iterator() {
    List<DsColumn> columns = op.getColumns();
    List<Col> cols = new ArrayList<Col>(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      ColumnMetaData cMeta = tMeta == null ? null : tMeta.getColumnMetaData(i);
      cols.add(new Col(columns.get(i), cMeta, i));
    }
    return cols.iterator();
  }
}
