package oracle.goldengate.datasource.format;

import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * <p>Picks the formatter to use for a transaction or an operation
 * (a "proxy formatter").
 */
public interface FormatSelectionStrategy {

  /**
   * Called once, before any formatter is selected.
   */
  public void init(DsConfiguration config, DsMetaData metaData);

  /**
   * @return the formatter for a whole transaction
   */
  public DsFormatter getFormatter(DsTransaction tx, DsMetaData dbMeta);

  /**
   * @return the formatter for one operation
   */
  public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta);

  /**
   * @return all formatters of this strategy
   */
  public List<DsFormatter> getFormatters();

  /**
   * @return the formatter used when no other one is chosen
   */
  public DsFormatter getDefault();

  public void setDefault(DsFormatter defaultFormatter);
}
