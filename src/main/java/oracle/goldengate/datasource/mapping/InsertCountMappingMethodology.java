package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "insert count" substitution.
 * This will output the number of insert operations within a transaction.<p>
 *
 * This is a pretty <i>MUCH</i> a simple class.
 *
 *
 */
public class InsertCountMappingMethodology implements NameMappingMethodology {
	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public InsertCountMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * There is no initialization needed for the insert count substitution.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns the insert count from the counter information.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.  Ignored.
	 * @param op The operation instance that is currently being processed.  Ignored.
	 * @param tn The TableName object for the current operation.  Ignored.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.  Ignored.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the number of insert operations, or "0" if no counter information is available.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the OperationCountInfo object...
        if (cntInfo == null) {
    		// A missing counter yields "0" rather than an error. Otherwise the result is the
    		// insert count at the time of the call; if counting is still in progress, it is not
    		// the final total.
    		return "0";
        }

        // Return the insert count.
        return cntInfo.getInsertCountStr();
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
		sb.append("<insert count>");
	}
}
