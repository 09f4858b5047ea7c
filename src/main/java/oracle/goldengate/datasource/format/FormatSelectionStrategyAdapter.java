package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * <p>Base class of the format selection strategies; stores the configuration
 * and the metadata given to {@link #init(DsConfiguration, DsMetaData)}.
 */
public abstract class FormatSelectionStrategyAdapter implements FormatSelectionStrategy {

  private DsConfiguration config;

  private DsMetaData metaData;

  public FormatSelectionStrategyAdapter() {
    super();
  }

  /**
   * Stores the configuration and the metadata.
   */
  @Override
  public void init(DsConfiguration config, DsMetaData metaData) {
    this.config = config;
    this.metaData = metaData;
  }

  /**
   * @return the configuration given to init
   */
  public DsConfiguration getConfig() {
    return config;
  }

  /**
   * @return the metadata given to init
   */
  public DsMetaData getMetaData() {
    return metaData;
  }
}
