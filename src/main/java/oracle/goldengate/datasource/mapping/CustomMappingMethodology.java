package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "custom" substitution.
 * This will execute a custom <code>NameMappingMethodology</code> instance.<p>
 *
 * The configuration value for this substitution is a class name.  Optionally
 * a configuration value may be a comma delimited string where the first value
 * of the string represents the class name of the custom mapping instance
 * to load, and the residual part of the string represents the configuration
 * value passed to the custom mapping instance when <code>init</code> is invoked.
 * This comma delimited string can have any format and is free to include
 * additional commas.  What belongs to the <code>NameMappingMethodology</code> instance
 * specified by the first element is up to the instance.
 *
 */
public class CustomMappingMethodology implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CustomMappingMethodology.class);

	/**
	 * Stores the instance of the custom delegated mapping class.
	 */
	private NameMappingMethodology customMapping;

	/**
	 * Stores the custom mapping class name.
	 */
	private String customMappingClassName = null;

	/**
	 * Stores the configuration value used to configure the delegated custom mapping class.
	 */
	private String customMappingConfigValue = null;

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public CustomMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Performs initialization based on configuration values.  The configuration
	 * value should be a class name, optionally followed by a comma and the
	 * configuration value passed to the custom mapping instance.
	 *
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value used to initialize the methodology instance.
	 */
	@Override
	public void init(final String configValue) {
		// Validate the configuration value...
	    if (configValue == null || configValue.isEmpty()) {
	    	// Rejected up front because at least a class name is required to load the delegate.
	    	final StringBuilder sb = new StringBuilder();
	    	sb.append("The template name mapper configuration for the ");
	    	sb.append("custom name mapper is empty or null.  ");
	    	sb.append("The configuration must at a minimum include a class name.");
	    	final String err = sb.toString();
	    	logger.error(err);
	    	throw new ConfigException(err);
	    }

		// Only the first comma splits the value. Everything after it, including further commas, is
		// passed to the delegate unparsed. For example, "x.MyMapper,a=1,b=2" gives the class
		// "x.MyMapper" and the config "a=1,b=2".
		final int pos = configValue.indexOf(",");
		if (pos < 0) {
			// With no comma, customMappingConfigValue stays null, and the delegate's init receives
			// null.
			this.customMappingClassName = configValue;
		} else {
			this.customMappingClassName = configValue.substring(0, pos);
			// A trailing comma, as in "x.MyMapper,", gives an empty config string rather than
			// null. Neither part is trimmed, so surrounding spaces become part of the class name
			// or config.
			this.customMappingConfigValue = configValue.substring(pos + 1, configValue.length());
		}

		logger.info("Instantiating template custom mapper [" + this.customMappingClassName + "].");
		// The loaded class must implement NameMappingMethodology; otherwise the cast throws
		// ClassCastException.
		this.customMapping = (NameMappingMethodology)Util.newInstance(this.customMappingClassName);
		// The delegate is initialized before this init returns, so its configuration errors
		// surface at startup.
		this.customMapping.init(this.customMappingConfigValue);
	}

	/**
	 * Delegates to internal/custom <code>NameMappingMethodology</code> implementation of the same method.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the value returned by the custom mapping instance.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Requires a successful init; customMapping is null until then.
		return this.customMapping.performMapping(tx, op, tn, before, cntInfo);
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		sb.append("<custom using class [");
		sb.append(this.customMappingClassName);
		sb.append("] config [");
		// StringBuilder appends a null config as the text "null".
		sb.append(this.customMappingConfigValue);
		sb.append("]>");
	}
}
