package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "operation type" substitution.
 * This will output the operation type for an operation. <p>
 *
 * Possible values are INSERT, UPDATE, DELETE, TRUNCATE, or an empty string.
 *
 */
public class OpTypeMappingMethodology  implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OpTypeMappingMethodology.class);

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public OpTypeMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns the operation type (INSERT, UPDATE, DELETE, TRUNCATE) for the Op
	 * associated with a transaction operation.  If the current Op object is null
	 * then a GGException is thrown.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return the operation type for the Op associated to a transaction operation.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the Op object...
        if (op == null) {
        	// The operation type cannot be determined without an operation, so this fails instead
        	// of returning "".
        	final String err = "The template name mapper failed to resolve the operation type.  The operation object is null.";
        	logger.error(err);
        	throw new GGException(err);
        }

        String rtnStr;
        // The checks run in order and the first match wins.
        if (op.getOperationType().isInsert()) {
        	rtnStr = "INSERT";
        } else if (op.getOpType().isUpdate()) {
        	rtnStr = "UPDATE";
        } else if (op.getOpType().isDelete()) {
        	rtnStr = "DELETE";
        } else if (op.getOpType().isTruncate()) {
        	rtnStr = "TRUNCATE";
        } else {
        	// Any type other than the four above maps to an empty string, not to an error.
        	rtnStr = "";
        }

        // One of "INSERT", "UPDATE", "DELETE", "TRUNCATE" or "", and never null.
        return rtnStr;
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		sb.append("<operation type>");
	}
}
