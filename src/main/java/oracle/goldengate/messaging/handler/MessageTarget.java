package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.format.StringBufferTarget;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageTarget
 *
 * <p>Message target for messaging handlers.
 *
 * <p>This is the "outlet" of the messaging handler; all messages exit by invoking the send(String
 * key).
 *
 * <p>Not synchronized.
 */
public abstract class MessageTarget extends StringBufferTarget {
  /** logger */
  private static final Logger logger = LoggerFactory.getLogger(MessageTarget.class);
  /** handler */
  protected final MessagingHandler handler;

  /**
   * MessageTarget(MessagingHandler hdl)
   *
   * <p>Constructor
   *
   * @param hdl The handler.
   */
  public MessageTarget(MessagingHandler hdl) {
    super();
    // Checked at construction so that send and the fire methods can use handler without null
    // checks.
    if (hdl == null) throw new ConfigException("Handler for the message target can't be null.");
    assert hdl != null : "Handler for the message target can't be null.";
    logger.debug("Creating MessageTarget, for handler: " + hdl.getDescription());
    handler = hdl;
  }

  /**
   * send(String)
   *
   * <p>Sends a message to the Messaging specific system.
   *
   * @param key Routing key of message
   * @return boolean
   */
  public abstract boolean send(String key) throws Exception;

  /**
   * Iterate through list of message listerns, calling their preDeliver(...) method
   * in the order that they were registered.
   */
  protected void fireMessageLifeCycleListnersPreDeliver(GGMessage msg) {
    if (logger.isDebugEnabled()) {
      logger.debug("fireMessageLifeCycleListnersPreDeliver: msg=" + msg + ", handler=" + handler);
      logger.debug("fireMessageLifeCycleListnersPreDeliver: currentTx=" + handler.getCurrentTx());
    }
    // Listeners run in list order. An exception from one stops the later ones and propagates to
    // the caller. An empty list does nothing and skips the metadata lookup.
    for (GGMessageLifeCycleListener custom : handler.getLifeCycleListeners()) {
      // Metadata is looked up again for each listener. Each listener gets its own newly built Tx
      // and Op for the handler's current transaction and operation.
      TableMetaData tblMeta =
          handler.getMetaData().getTableMetaData(handler.getCurrentOp().getTableName());
      custom.preDeliver(
          msg,
          new Tx(handler.getCurrentTx(), handler.getMetaData(), handler.getConfig()),
          new Op(handler.getCurrentOp(), tblMeta, handler.getConfig()), handler.getMetaData());
    }
  }

  /**
   * Iterate through list of message listerns, calling their postDeliver(...) method
   * in the order that they were registered.
   */
  protected void fireMessageLifeCycleListnersPostDeliver(GGMessage msg) {
    // With debug on, the handler must have a current transaction, or getTranID throws.
    if (logger.isDebugEnabled())
      logger.debug(
          "fireMessageLifeCycleListnersPreDeliver: " + handler.getCurrentTx().getTranID());
    // Same order and failure rules as the pre-deliver loop. These calls follow the send, so the
    // message has already gone when a listener fails.
    for (GGMessageLifeCycleListener custom : handler.getLifeCycleListeners()) {
      TableMetaData tblMeta =
          handler.getMetaData().getTableMetaData(handler.getCurrentOp().getTableName());
      custom.postDeliver(
          msg,
          new Tx(handler.getCurrentTx(), handler.getMetaData(), handler.getConfig()),
          new Op(handler.getCurrentOp(), tblMeta, handler.getConfig()), handler.getMetaData());
    }
  }
}
