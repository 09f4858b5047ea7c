package oracle.goldengate.messaging.handler;

/**
 * GGMessage<M>
 *
 * <p>Simple wrapper around a messaging system message.
 */
public class GGMessage<M> {
  /** msg */
  private M msg;

  /**
   * Wraps one messaging-system message for listener callbacks. The wrapped message is fixed at
   * construction.
   */
  public GGMessage(M msg) {
    this.msg = msg;
  }

  public M getMessage() {
    return msg;
  }
}
