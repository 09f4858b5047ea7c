package oracle.goldengate.datasource.format;

import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>When using a proxy formatter ({@link FormatSelectionStrategy}), this strategy
 * associates concrete format implementations with {@link TableName}s.
 *
 * <p>Operations on tables without a mapped formatter are formatted using the
 * default formatter; if no default formatter is set, an exception is thrown.
 */
public class FormatSelectionByTableName extends FormatSelectionStrategyAdapter implements FormatSelectionStrategy {

  /**
   * Logger for this class.
   */
  private static final Logger logger = LoggerFactory.getLogger(FormatSelectionByTableName.class);

  /**
   * Null until set by the constructor or setMap. init and getFormatter both reject a null map, so
   * an empty map is how to route every table to the default formatter.
   */
  private Map<TableName, DsFormatter> map = null;
  /**
   * Only init sets this. getFormatter logs an error while it is still false but returns a
   * formatter anyway.
   */
  private boolean isInitialized = false;

  private DsFormatter defaultFmt = null;

  public FormatSelectionByTableName() {
    super();
  }

  /**
   *
   * @param mapping mapping of table names to formatters
   * @param defaultFormatter formatter used for tables without a mapping
   */
  public FormatSelectionByTableName(final Map<TableName, DsFormatter> mapping, final DsFormatter defaultFormatter) {
    super();
    this.map = mapping;
    this.defaultFmt = defaultFormatter;
  }

  /**
   * Initializes the default formatter and all mapped formatters.
   *
   * @see oracle.goldengate.datasource.format.FormatSelectionStrategyAdapter#init(oracle.goldengate.datasource.DsConfiguration, oracle.goldengate.datasource.meta.DsMetaData)
   */
  @Override
  public void init(final DsConfiguration config, final DsMetaData metaData) {
    super.init(config, metaData);

    // The default formatter is initialized before the map is checked, so it is already initialized
    // when a missing map makes init throw ConfigException.
    if (defaultFmt != null){
      defaultFmt.init(config, metaData);
    }
    if (this.map == null) {
      String msg = "Mapping of tablenames to formatters has not been set, can not initialize formatters for '" + this.getClass().getName() + "'";
      logger.error(msg);
      throw new ConfigException(msg);
    }
    // The flag is set before the mapped formatters' init calls, so it is already true if one of
    // them throws.
    this.isInitialized = true;

    // A formatter instance mapped under several table names has init called once per entry.
    for (Map.Entry<TableName, DsFormatter> entry : this.map.entrySet()) {
      entry.getValue().init(this.getConfig(), this.getMetaData());
    }
  }


  /**
   * <em><strong>NOT YET IMPLEMENTED</strong></em>
   * Setting the mapping from a string is not supported; this method always
   * throws an (unchecked) exception.
   *
   * @param mapping String - A mapping of table names to formatter instances.
   */
  public void setMap(final String mapping) {
    final String delimFields = ",";
    Convert.stringToArray(mapping, delimFields);

    throw new UnsupportedOperationException("Converting a string to a map not yet implemented.");
  }

  /**
   * <p>Set the mapping of tables to specific formatters.
   *
   * @param mapping Map&lt;TableName, DsFormatter&gt; - A mapping of table names
   *        to formatter instances.
   */
  public void setMap(final Map<TableName, DsFormatter> mapping) {
    // Replacing the map after init only logs an error. This method does not call init on the new
    // formatters.
    if (this.isInitialized) {
      logger.error("Formatters have already been initialized (" + this.map.entrySet().size() + " entries in current map). " + "Resetting the map to use new formatters (" + mapping.entrySet().size() + " entries in new map). ");
    }

    this.map = mapping;
  }

  /**
   * Get the currently configured mapping of {@link TableName}s to {@link DsFormatter}s.
   *
   * @return Map&lt;TableName, DsFormatter&gt; The current mapping of tables to
   *         specific formatters.
   */
  public Map<TableName, DsFormatter> getMap() {
    return this.map;
  }

  /**
   *
   * @param tx The current {@link DsTransaction}
   * @param op The current {@link DsOperation}
   * @param tMeta The current {@link TableMetaData}
   * @return DsFormatter The formatter mapped to the operation's table, or the default formatter.
   *
   * @exception oracle.goldengate.util.ConfigException if the map of TableName
   * to formatters has not been set, or no formatter is mapped for the table
   * and the default formatter has not been set
   */
  public DsFormatter getFormatter(final DsTransaction tx, final DsOperation op, final TableMetaData tMeta) {

    if (this.map == null) {
      String msg = "Mapping has not been set for " + this.getClass().getName();
      logger.error(msg);
      throw new ConfigException(msg);
    }

    // The operation's table name is the only key; tx and tMeta play no part in the choice.
    DsFormatter f = this.map.get(op.getTableName());

    if (!this.isInitialized) {
      logger.error("Formatter has not been initialized: " + (f == null ? "null" : f.getClass().getSimpleName()) + " (" + f + ")");
    }
    if (f == null) {
      // fall back to the default formatter
      f = this.getDefault();

      logger.debug("Mapping not found for tableName: " + op.getTableName() + ".  Using default formatter: " + f);
      // Reached only when the table has no entry and no default formatter is set.
      if (f == null) {
        String msg = "No mapping found for tableName: " + op.getTableName() + ", and default formatter is unset. Unable to format operation. (Using format proxy: " + this.getClass().getName() + ")";
        logger.error(msg);
        throw new ConfigException(msg);
      }
    }
    return f;
  }

  /**
   * Not supported: a formatter may only be selected from an operation.
   *
   * @param tx Transaction to format
   * @param dbMeta Database metadata
   */
  public DsFormatter getFormatter(final DsTransaction tx, final DsMetaData dbMeta) {
    // Selection needs a table name, which only an operation carries, so selecting for a whole
    // transaction always throws.
    throw new UnsupportedOperationException("A formatter may only be selected from an operation (not a transaction); the formatter must be in 'operation mode'.");
  }

  /**
   * @exception UnsupportedOperationException - always; the list of all
   * available formatters can not be returned.
   */
  public List<DsFormatter> getFormatters() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to return the list of all available formatters.");
  }

  /**
   * @return DsFormatter - The formatter used if the
   * {@link DsOperation#getTableName()} does not have a formatter instance
   * mapped.
   */
  public DsFormatter getDefault() {
    return this.defaultFmt;
  }

  /**
   * <p>Sets the default formatter.
   *
   * @param defaultFormatter The default formatter instance.
   */
  public void setDefault(final DsFormatter defaultFormatter) {
    // Replacing the default after init does not call init on the new formatter.
    this.defaultFmt = defaultFormatter;
  }

}
