package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageLoggerLifeCycleListener
 *
 * <p>Simple GGMessageLifeCycleListener implementation: logs each life cycle call at info level.
 */
public class MessageLoggerLifeCycleListener extends GGMessageLifeCycleAdapter<Object> {
  /** logger */
  private static final Logger logger =
      LoggerFactory.getLogger(MessageLoggerLifeCycleListener.class);
  /** class name (esp. for derived classes) */
  private final String name = getClass().getName();

  /** init */
  public void init(DsConfiguration conf, DsMetaData metaData) {
    // name comes from getClass(), so a subclass's log lines show the subclass name.
    logger.info("called: " + name + " => init(DsConfiguration conf, DsMetaData metaData)");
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
  public void preDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
    // Logs at info level. The summary string is built on every call, even when info logging is
    // off.
    logger.info(
        "called: " + name + " => preDeliver(GGMessage: " + summary(m, currentTx, currentOp, metaData));
  }

  /**
   * postDeliver
   *
   * <p>Callback that is used by the messaging handler just after a message is delivered.
   *
   * @param m The GGMessage.
   * @param currentTx The Datasource current transaction
   * @param currentOp The Datasource current operation
   */
  public void postDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
    logger.info(
        "called: "
            + name
            + " => postDeliver(GGMessage: "
            + summary(m, currentTx, currentOp, metaData));
  }

  /**
   * String summary(GGMessage m, Tx currentTx, Op currentOp, DsMetaData metaData)
   *
   * <p>Utility formatting
   */
  protected String summary(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
    // m.getClass() names the GGMessage wrapper, not the wrapped message's type. m, currentTx, its
    // Xid and currentOp must be non-null, or this throws NullPointerException. The leading ")"
    // closes the "(GGMessage: " opened by the caller.
    String s =
        m.getClass().getName()
            + "): "
            + currentTx.getXid()
            + " (SeqNo="
            + currentTx.getXid().getSeqNo()
            + ", "
            + "Rba="
            + currentTx.getXid().getRBA()
            + "), "
            + "op="
            + currentOp.getPosition()
            + ", "
            + "txInd="
            + currentOp.getTxState()
            + ", "
            + "sql="
            + currentOp.getSqlType()
            + " ("
            + currentOp.getOperationType()
            + ")";
    return s;
  }

  /** Free up resources. */
  public void destroy() {
    // Logs only; this listener holds nothing to free.
    logger.info("called: " + name + " => destroy()");
  }
}
