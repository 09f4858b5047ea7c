package oracle.goldengate.datasource;

/**
 * Creates a handler. A handler's configured type may name a subclass; the data source then calls
 * {@link #instantiateHandler()} once per configured handler.
 */
public abstract class HandlerFactory {

  /**
   * @return a new handler
   */
  public abstract DataSourceListener instantiateHandler();
}
