package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "operation count" substitution.
 * This will output the number of transaction operations within a transaction.<p>
 *
 * This is a pretty <i>MUCH</i> a simple class.
 *
 *
 */
public class OpCountMappingMethodology implements NameMappingMethodology {
	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public OpCountMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * There is no initialization needed for the Operation count substitution.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns the total number of operations for the current TX.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.  Ignored.
	 * @param op The operation instance that is currently being processed.  Ignored.
	 * @param tn The TableName object for the current operation.  Ignored.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.  Ignored.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the total number of operations within the current transaction, or "0"
	 * if no counter information is available.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the OperationCountInfo object...
        if (cntInfo == null) {
    		// A missing counter yields "0". The total counts every operation passed to an
    		// increment method, but setOperationCount can replace it with any value.
    		return "0";
        }

        // Return the operation count.
        return cntInfo.getOperationCountStr();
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
		sb.append("<operation count>");
	}
}
