package oracle.goldengate.datasource.mapping;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "current timestamp" substitution.
 * This will output the current timestamp at the time the substitution was performed.
 *
 *
 */
public class CurrentTimestampMappingMethodology implements NameMappingMethodology {
	/**
	 * Property value storing the simple date format object.
	 */
	private SimpleDateFormat sdf;

	/**
	 * Property value storing the timestamp format.
	 */
	private String theTimestampFormat = "yyyy-MM-dd_HH-mm-ss.SSS";

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public CurrentTimestampMappingMethodology() {
		// The pattern stays at its default until init runs. performMapping needs init to have
		// built sdf first.
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Performs initialization based on configuration values.  The configuration
	 * value should be a string containing a timestamp format compatible with
	 * <code>java.text.SimpleDateFormat</code>.
	 *
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value used to initialize the methodology instance.
	 */
	@Override
	public void init(final String configValue) {
		// Perform up front validation...
		if (configValue != null && !configValue.isEmpty()) {
			// A null or empty value keeps the default pattern, which contains no colons or spaces.
			// Any other value must be a valid SimpleDateFormat pattern, or SimpleDateFormat throws
			// IllegalArgumentException. The single SimpleDateFormat built below is reused for
			// every call, and SimpleDateFormat is not thread-safe, so one instance must not be
			// used from concurrent threads.
			theTimestampFormat = configValue;
		}

		// Now we are ready to construct our date format object.
		sdf = new SimpleDateFormat(theTimestampFormat);
	}

	/**
	 * Return the current timestamp based on the date format argument.
	 * If the date format is null or empty, this will default to a value
	 * of yyyy-MM-dd_HH-mm-ss.SSS.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the formatted current timestamp.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Return our formatted timestamp...
		return sdf.format(new Date());
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		// Reports the pattern actually in effect, whether the default or the configured one.
		sb.append("<current timestamp using format [");
		sb.append(theTimestampFormat);
		sb.append("]>");
	}
}
