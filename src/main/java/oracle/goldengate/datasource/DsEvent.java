package oracle.goldengate.datasource;

/**
 * Event passed to the listener callbacks; its source is the transaction, operation or table
 * metadata the event is about.
 */
public class DsEvent {
  private final Object source;

  public DsEvent(Object source) {
    this.source = source;
  }

  public Object getEventSource() {
    return source;
  }

  @Override
  public String toString() {
    return "DsEvent[" + source + "]";
  }
}
