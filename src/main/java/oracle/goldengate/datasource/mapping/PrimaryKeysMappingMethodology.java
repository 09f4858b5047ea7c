package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "primary keys" substitution.
 * This will output the primary key values for a transaction operation.  In the
 * case that multiple columns make up the primary key the values will be separated by an
 * underscore '_' that can be configured.<p>
 *
 * Here are examples:
 * <pre>
 * Schema:  OGGSRC
 * Table:  FART
 * Columns:  ID1, SEQ2, SOMETHING
 * ID1 Value:  cat
 * SEQ2 Value: didThat
 * SOMETHING:  monkey.has=bananas
 * Fully Qualified:  cat_didThat
 * </pre>
 *
 * This substitution relies upon the key columns found in the table meta data object.
 *
 */
public class PrimaryKeysMappingMethodology implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PrimaryKeysMappingMethodology.class);

	/**
	 * Stores the delimiter used.
	 */
	private String delimiter = "_";

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public PrimaryKeysMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue set the delimiter used to separate columns when there is a compound key.  If this is null or
	 * an empty string, the default delimiter of '_' is used.
	 */
	@Override
	public void init(final String configValue) {
		// A null or empty value keeps "_". Any non-empty string is accepted, including one several
		// characters long.
		if (configValue != null && !configValue.isEmpty()) {
			this.delimiter = configValue;
		}
	}

	/**
	 * Returns a string containing the primary keys for the current transaction operation.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return the concatenated string value, containing all PRIMARY/UNIQUE key values.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the Op object...
        if (op == null) {
        	// Key values come from the operation's row data, so there is nothing to substitute
        	// without an operation.
        	final String err = "The template name mapper can only map primary keys went sending operation messages.  The operation object is null.";
        	logger.error(err);
        	throw new GGException(err);
        }

        // Building the string that will be returned.
        // Multiple columns can make up the primary key.
        final StringBuilder sb = new StringBuilder();

        // The table meta data provides the key columns.
        final TableMetaData tmeta = op.getTableMeta();

        // The delimiter goes before every key except the first. It is added even when a key value
        // is missing, so keys ID1 = null and SEQ2 = "x" give "_x".
        boolean firstPass = true;
    	// Keys appear in the order getKeyColumns returns them. A table with no key columns yields
    	// an empty string.
    	for (ColumnMetaData cmeta :  tmeta.getKeyColumns()) {
    		if (firstPass) {
    			firstPass = false;
    		} else {
    			sb.append(this.delimiter);
    		}

    		// Pull out the column index for this column and output the value
    		// for the operation...
    		final int index = cmeta.getIndex();
    		// The column is located by its metadata index in the operation's column list.
    		final DsColumn col = op.getColumn(index);
    		DsColumn dataCol;

    		// In theory, the value should be the same when performing key based operations,
    		// but if they are not we choose the value based on the before argument.
    		if (before) {
    			// For key columns the before and after images usually match. Where they differ,
    			// the flag decides which one is used.
    			dataCol = col.getBefore();
    		} else {
    			dataCol = col.getAfter();
    		}

			// Only output the column value if it is present and not null.
			if (dataCol != null && !dataCol.isValueNull()) {
				// Values are appended as-is, with no escaping of the delimiter.
				sb.append(dataCol.getValue());
			}
    	}

   		// Return what we have...
    	return sb.toString();
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		// Shows the delimiter in effect.
		sb.append("<primary keys [");
		sb.append(this.delimiter);
		sb.append("]>");
	}
}
