package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "POSITION" substitution.  The  "POSITION"
 * is used to output the transaction operation position.
 *
 *
 */
public class PositionMappingMethodology implements NameMappingMethodology {
	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public PositionMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Does nothing.  The position substitution does not require any type of
	 * configuration or initialization to function properly.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the provided configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns the position of the current transaction operation.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.  Ignored
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.  Ignored.
	 * @param cntInfo an instance where counter information is stored.  Ignored.
	 * @return String the position of the current transaction operation.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// If the operation is null, use the end position of the transaction.
        String position;
		// Without an operation, the transaction's end position is used, so tx must not be null in
		// that case.
		if (op == null) {
        	position = tx.getEndPos();
        } else {
        	// With an operation, its own position is used and tx is not read.
        	position = op.getPosition();
        }
        return position;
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
		sb.append("<position>");
	}
}
