package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * <p>A transaction combined with the metadata and the configuration.
 * Iterating gives its operations as {@link Op}s, each with the metadata of
 * its table. Templates call the getters by name.
 */
public class Tx implements Iterable<Op> {

  private final DsTransaction tx;

  private final DsMetaData dbMeta;

  private final DsConfiguration config;

  /**
   * @param tx the transaction
   * @param dbMeta the metadata of the data source
   * @param config the configuration
   */
  public Tx(DsTransaction tx, DsMetaData dbMeta, DsConfiguration config) {
    this.tx = tx;
    this.dbMeta = dbMeta;
    this.config = config;
  }

  /**
   * @return the transaction id
   */
  public GGTranID getXid() {
    return tx.getTranID();
  }

  /**
   * @return the transaction id as a String; null if unknown
   */
  public String getXidStr() {
    GGTranID xid = tx.getTranID();
    return xid == null ? null : xid.toString();
  }

  /**
   * @return the position of the transaction
   */
  public String getPosition() {
    GGTranID xid = tx.getTranID();
    return xid == null ? null : xid.getPosition();
  }

  /**
   * @return the position of the first operation; the transaction's position if it has none
   */
  public String getStartPos() {
    List<DsOperation> ops = tx.getOperations();
    return ops.isEmpty() ? getPosition() : ops.get(0).getPosition();
  }

  /**
   * @return the position of the last operation; the transaction's position if it has none
   */
  public String getEndPos() {
    List<DsOperation> ops = tx.getOperations();
    return ops.isEmpty() ? getPosition() : ops.get(ops.size() - 1).getPosition();
  }

  /**
   * @return the commit timestamp of the transaction
   */
  public String getTimestamp() {
    return tx.getTimestampAsString();
  }

  /**
   * @return the operations, each with the metadata of its table
   */
  @Override
  public Iterator<Op> iterator() {
    List<DsOperation> ops = tx.getOperations();
    List<Op> list = new ArrayList<Op>(ops.size());
    for (DsOperation op : ops) {
      list.add(new Op(op, dbMeta == null ? null : dbMeta.getTableMetaData(op.getTableName()), config));
    }
    return list.iterator();
  }
}
