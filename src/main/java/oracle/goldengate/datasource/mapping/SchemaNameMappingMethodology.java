package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "schema name" substitution.
 * This will output the original schema name of the table name meta data for an operation. <p>
 *
 * Here are examples:
 * <pre>
 * Schema:  OGGSRC
 * Table:  FART
 * Output:  OGGSRC
 * </pre>
 *
 */
public class SchemaNameMappingMethodology  implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SchemaNameMappingMethodology.class);

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public SchemaNameMappingMethodology() {
		// Stateless: the schema substitution keeps no configuration, so any value passed to init
		// is ignored.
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
	 * Returns the schema name for the TableName associated to a
	 * transaction operation.  If the current TableName object is null
	 * then a GGException is thrown.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return the schema name for the TableName associated to a transaction operation.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Not every database will have an original schema name, but we will allow
		// processing of the missing original schema name.
		// Validate the TableName object...
        if (tn == null) {
        	// A missing TableName is a hard failure rather than an empty substitution. The message
        	// is logged before throwing so it appears under this class's log category.
        	final String err = "The template name mapper failed to resolve the schema name of the table.  The table name object is null.";
        	logger.error(err);
        	throw new GGException(err);
        }

        // No default is substituted: whatever TableName reports as the original schema name,
        // including an empty value for databases without schemas, is returned unchanged.
        return tn.getOriginalSchemaName();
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
		sb.append("<schema name>");
	}
}
