package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "qualified table name" substitution.
 * This will output the fully qualified table name meta data for an operation. <p>
 *
 * Here are examples:
 * <pre>
 * Schema:  OGGSRC
 * Table:  FART
 * Fully Qualified:  OGGSRC.FART
 * </pre>
 *
 */
public class FullyQualifiedTableNameMappingMethodology  implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(FullyQualifiedTableNameMappingMethodology.class);

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public FullyQualifiedTableNameMappingMethodology() {
		// Stateless: the output depends only on the TableName passed to each call.
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 */
	@Override
	public void init(final String configValue) {
	}

	/**
	 * Returns the fully qualified table name for the TableName associated to a
	 * transaction operation.  If the current TableName object is null
	 * then a GGException is thrown.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the original fully qualified table name.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the TableName object...
        if (tn == null) {
        	// A missing TableName is a hard failure rather than an empty substitution.
        	final String err = "The template name mapper failed to resolve the fully qualified table name.  The table name object is null.";
        	logger.error(err);
        	throw new GGException(err);
        }

        // Uses the original name, the same key ColumnValueMappingMethodology looks up first, not
        // getFullName.
        return tn.getOriginalName();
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
		sb.append("<fully qualified table name>");
	}
}
