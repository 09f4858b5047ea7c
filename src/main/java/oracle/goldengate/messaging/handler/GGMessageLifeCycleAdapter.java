package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GGMessageLifeCycleAdapter
 *
 * <p>Base class implementation for messaging handler components
 * GGMessageLifeCycleListener.
 *
 * <p>Each callback only logs the call at debug level.
 */
public class GGMessageLifeCycleAdapter<M> implements GGMessageLifeCycleListener<M> {
  /** logger */
  private static final Logger logger = LoggerFactory.getLogger(GGMessageLifeCycleAdapter.class);

  /** init */
  public void init(DsConfiguration conf, DsMetaData metaData) {
    // Every callback here is a no-op apart from debug logging. Subclasses override only the hooks
    // they need.
    if (logger.isDebugEnabled()) logger.debug("called: init(DsConfiguration conf, DsMetaData metaData)");
  }

  /**
   * preDeliver
   *
   * <p>Callback that is used by the messaging handler just before delivering (sending) a message.
   *
   * @param m The GGMessage.
   * @param currentTx The Datasource current transaction
   * @param currentOp The Datasource current operation
   */
  public void preDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
    // None of the arguments are read, so null values are accepted here.
    if (logger.isDebugEnabled()) logger.debug("called: preDeliver(GGMessage m)");
  }

  /**
   * postDeliver
   *
   * <p>Callback that is used by the messaging handler after a delivering (sending) a message.
   *
   * @param m The GGMessage.
   * @param currentTx The Datasource current transaction
   * @param currentOp The Datasource current operation
   */
  public void postDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
    // Like preDeliver, this only logs and accepts any argument, including null.
    if (logger.isDebugEnabled()) logger.debug("called: postDeliver(GGMessage m)");
  }

  /** destroy */
  public void destroy() {
    // Holds no resources, so there is nothing to release.
    if (logger.isDebugEnabled()) logger.debug("called: destroy()");
  }
}
