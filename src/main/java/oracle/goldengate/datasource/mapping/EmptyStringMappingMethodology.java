package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "empty string" substitution.
 * This will always output an empty string for the substitution.<p>
 *
 * This is a pretty <i>MUCH</i> a simple class.
 *
 *
 */
public class EmptyStringMappingMethodology implements NameMappingMethodology {
	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public EmptyStringMappingMethodology() {
		// Stateless, so one instance can serve any number of substitutions. This always returns
		// "", never null; NullMappingMethodology is the one that returns null.
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * There is no initialization needed for the empty string substitution.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns an empty string for the substitution.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.  Ignored.
	 * @param op The operation instance that is currently being processed.  Ignored.
	 * @param tn The TableName object for the current operation.  Ignored.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.  Ignored.
	 * @param cntInfo an instance where counter information is stored.  Ignored.
	 * @return String returns an empty string.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
        // Return an empty string.
		return "";
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		// Fixed label, since there is no configuration to report.
		sb.append("<empty string>");
	}
}
