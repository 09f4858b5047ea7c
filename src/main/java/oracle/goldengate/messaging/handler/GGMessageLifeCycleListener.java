package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * GGMessageLifeCycleListener
 *
 * <p>Interface for handler components that need to take part in message delivery: just before
 * and just after a message is sent.
 */
public interface GGMessageLifeCycleListener<M> {

  /** init */
  void init(DsConfiguration conf, DsMetaData metaData);

  /**
   * preDeliver
   *
   * <p>Callback that is used by the messaging handler just before a message is delivered.
   *
   * @param m The GGMessage.
   * @param currentTx The Datasource current transaction
   * @param currentOp The Datasource current operation
   */
  void preDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData);

  /**
   * postDeliver
   *
   * <p>Callback that is used by the messaging handler just after a message is delivered.
   *
   * @param m The GGMessage.
   * @param currentTx The Datasource current transaction
   * @param currentOp The Datasource current operation
   */
  void postDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData);

  /** Free up resources. */
  void destroy();
}
