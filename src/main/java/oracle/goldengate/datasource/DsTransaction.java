package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A transaction and its operations, open until {@link #commit(String)}.
 */
public class DsTransaction implements Iterable<DsOperation> {
  private final GGTranID tranID;
  private final String beginTimestamp;
  private final List<DsOperation> operations = new ArrayList<>();
  private String commitTimestamp;
  private boolean committed;

  /**
   * @param tranID id (begin position) of the transaction
   * @param beginTimestamp "yyyy-MM-dd HH:mm:ss.ffffff"
   */
  public DsTransaction(GGTranID tranID, String beginTimestamp) {
    this.tranID = tranID;
    this.beginTimestamp = beginTimestamp;
  }

  /** Appends the operation and sets its transaction id and its 1-based index in the transaction. */
  public void addOperation(DsOperation op) {
    op.setTranID(tranID);
    operations.add(op);
    op.setOperationSeqno(operations.size());
  }

  /** Marks the transaction committed at the given time. */
  public void commit(String commitTimestamp) {
    this.commitTimestamp = commitTimestamp;
    this.committed = true;
  }

  public void accept(DsVisitor v) {
    v.visit(this);
  }

  /** True when any operation carries tokens. */
  public boolean getIncludeTokens() {
    for (DsOperation op : operations) {
      if (op.getIncludeTokens()) {
        return true;
      }
    }
    return false;
  }

  public List<DsOperation> getOperations() {
    return Collections.unmodifiableList(operations);
  }

  @Override
  public Iterator<DsOperation> iterator() {
    return getOperations().iterator();
  }

  public int getSize() {
    return operations.size();
  }

  public int size() {
    return operations.size();
  }

  /** Operations added so far (all are kept, so the same as {@link #getSize()}). */
  public long getTotalOps() {
    return operations.size();
  }

  public String getStartTxTimeAsString() {
    return beginTimestamp;
  }

  public String getTransactionBeginTime() {
    return beginTimestamp;
  }

  /** Commit timestamp; the begin timestamp while the transaction is open. */
  public String getTimestampAsString() {
    return committed ? commitTimestamp : beginTimestamp;
  }

  public GGTranID getTranID() {
    return tranID;
  }

  public boolean isCommitted() {
    return committed;
  }

  @Override
  public String toString() {
    return "tx " + tranID + " ops=" + operations.size() + " begin=" + beginTimestamp
        + (committed ? " commit=" + commitTimestamp : " open");
  }
}
