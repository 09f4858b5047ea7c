package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

/**
 * Control handler factory, creating {@link ControlHandler} instances which provide
 * a number of hooks into the internal handler processing (pause times,
 * intentionally forced errors).
 *
 */
public class ControlHandlerFactory extends HandlerFactory {
  /**
   * Each call builds a new handler with its own counters and its own elapsed-time start.
   */
  public DataSourceListener instantiateHandler() {
    return new ControlHandler();
  }
}
