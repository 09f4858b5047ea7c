package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.util.DsMetric;

/**
 * <p>Delivers formatted data to a target when paired with a formatter.
 */
public interface FormattedTarget {

  /**
   * @return a {@link PrintWriter} that acts as an output stream for formatted
   * data.
   */
  public abstract PrintWriter getWriter();

  /**
   * <p>Delivers the data to the target.
   *
   * @return true if the data was delivered successfully
   * @throws Exception any exception thrown while delivering
   */
  public abstract boolean deliver() throws Exception;

  /**
   * <p>Close the underlying data stream and free the resources
   */
  public abstract void close();

  /**
   * Metrics for this target are exchanged through this pair of accessors. The interface sets no
   * rule on null or on when they must be set.
   */
  public abstract DsMetric getMetrics();

  public abstract void setMetrics(DsMetric metrics);
}
