package oracle.goldengate.datasource.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "column value" substitution.
 * This will output a specific column values based on the table operation
 * within the transaction.  This can be configured to return a different
 * column value based upon the table operation within the transaction.
 * The value should be a fully qualified table name as it appears within the table name meta data.
 *
 *
 */
public class ColumnValueMappingMethodology implements NameMappingMethodology {
	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ColumnValueMappingMethodology.class);

	/**
	 * Maps a fully qualified table name to the configured column information.
	 */
	private Map<String, ColumnInfo> tableToColumnMap = new HashMap<String, ColumnInfo>();

        /**
         * The original configuration value.
         */
        private String originalConfig;

	///////////////////////////////////////////////////////////////////////////
	// Constructor                                                           //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public ColumnValueMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Extracts a map from fully qualified table name to column name.
	 * For instance schema1.table1=column_name1,schema2.table2=column_name2
	 * are entries within the map.
	 *
	 * @param configValue the configuration value containing the table to column pairs.
	 */
	@Override
	public void init(final String configValue) {
		// Kept verbatim for logState, because the parsed map also holds generated upper-case keys
		// that were never configured.
		originalConfig = configValue;
		// Parsing happens once, here. An empty string yields an empty map, so every later
		// performMapping call fails with a missing-column error.
		parseMap(configValue);
	}

	/**
	 * Returns the value of the column configured for the table of the current operation.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the column value, or an empty string if the column value is null.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Validate the Op object...
        if (op == null) {
        	// The column value comes from the operation's row data, so there is nothing to
        	// substitute without an operation.
        	final String err = "The template name mapper failed to resolve the column value.  The operation object is null.";
        	logger.error(err);
        	throw new GGException(err);
        }

        // This is a bit ugly.  Attempt to search using original table name first.  If that does not
        // find a column name mapped to the table name, then search using the uppercase table name.
        String fqtn = op.getTableName().getOriginalName();
        // The table comes from op, not from the tn argument. The original name is tried first and
        // the full name only as a fallback, matching the two keys parseMap stores.
        ColumnInfo columnInfo = tableToColumnMap.get(fqtn);
        if (columnInfo == null) {
            // Only reached when the original-name key has no entry.
            String fqtnUpper = op.getTableName().getFullName();
            columnInfo = tableToColumnMap.get(fqtnUpper);

            // Neither key matched. Fail fast, naming the original table name as it would appear in
            // the configuration.
            if (columnInfo == null) {
            	final StringBuilder sb = new StringBuilder();
	        	sb.append("The template name mapper failed to resolve a column value ");
	        	sb.append("for the table [");
	        	sb.append(fqtn);
	        	sb.append("] as the configured column name is missing.  ");
	        	sb.append("Modify the configuration file and restart.");
	        	final String errorMsg = sb.toString();
	        	logger.error(errorMsg);
	        	throw new GGException(errorMsg);
            }
        }

        // Now the detailed column checks and value lookup.
        final TableMetaData tmeta = op.getOperation().getTableMetaData();

        // The ColumnInfo found above is shared across calls for the same key. Its cached column
        // index avoids a linear scan per operation, and an index of -1 means it has not been
        // resolved yet.
        ColumnMetaData locatedcmeta = null;
        // The column index is not defined.  We probably have not searched for the table yet.
        if (columnInfo.getColumnIndex() < 0) {
        	// Search for the column meta data by name.
        	locatedcmeta = resolveColumnMetadata(tmeta, columnInfo.getColumnName());

        	// If we found the column meta data, try to cache the column index off
        	// the column info instance.
        	if (locatedcmeta != null) {
        		// Later calls for this table try this index first.
        		columnInfo.setColumnIndex(locatedcmeta.getIndex());
        	}
        // Column index is available.
        } else {
        	// Attempt to resolve the column name using the stored column index
        	// from the original search.
        	final ColumnMetaData tempcmeta = tmeta.getColumnMetaData(columnInfo.getColumnIndex());

        	// If the column meta data located by column index matches the column meta data from our
        	// initial search, they are the same.
        	if (tempcmeta != null && tempcmeta.getOriginalColumnName().equals(columnInfo.getColumnName())) {
        		// The cache is trusted only if the column at the cached index still has the
        		// configured name. After a metadata change the index can point at a different
        		// column or at none.
        		locatedcmeta = tempcmeta;
        	// Else we need to search again.
        	} else {
        		// Search for the column meta data by name.
            	locatedcmeta = resolveColumnMetadata(tmeta, columnInfo.getColumnName());

            	// If we found the column meta data, try to cache the column index off
            	// the column info instance.
            	if (locatedcmeta != null) {
            		// Replace the stale index with the one found by the rescan.
            		columnInfo.setColumnIndex(locatedcmeta.getIndex());
            	}
        	}
        }

        // Just checking to make sure that we located the column meta data object.
        if (locatedcmeta == null) {
        	// The configured column is not in the current table metadata, whether it never existed
        	// or was removed. Either way no value can be produced.
        	final StringBuilder sb = new StringBuilder();
        	sb.append("The template name mapper failed to resolve a column value for ");
        	sb.append("the table [");
        	sb.append(fqtn);
        	sb.append("].  This table maps to a column named [");
        	sb.append(columnInfo.getColumnName());
        	sb.append("], but the column does not exist.");
        	final String errorMsg = sb.toString();
        	logger.error(errorMsg);
        	throw new GGException(errorMsg);
        }

        // Located the meta data for the column.  Let's go find the value.
        // The index comes from the metadata just resolved, not from the cache, so it always
        // matches locatedcmeta.
        DsColumn col = op.getColumn(locatedcmeta.getIndex());

        // Pick the before or after image of the column as requested. Either image may be absent
        // for the operation.
        if (before) {
            col = col.getBefore();
        } else {
            col = col.getAfter();
        }

        // Set to an empty string and try to find the actual column value.
        String returnVal = "";

        // Set the output value if we have column data.
        if (col != null && !col.isValueNull()) {
            // An absent image or a SQL null both produce an empty string, so this method never
            // returns null.
            returnVal = col.getValue();
        }

        return returnVal;
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		sb.append("<column value using configuration [");
		sb.append(originalConfig);
		sb.append("]>");
	}

	///////////////////////////////////////////////////////////////////////////
	// Private Methods								                         //
	///////////////////////////////////////////////////////////////////////////
	/**
 	 * Parses the configuration to extract information for table - column pairs
 	 *
 	 * @param props the string containing a list of table - column pairs
 	 */
 	private void parseMap(final String props) {
		// For example, "s1.t1=c1,S2.T2=c2" maps s1.t1 and S1.T1 to c1, and S2.T2 to c2.
		// StringTokenizer skips empty tokens, so ",," acts as a single separator.
		StringTokenizer st = new StringTokenizer(props, ",");

		String key = "";
		while (st.hasMoreTokens()) {
			// Each comma separated entry is expected to be a key/value pair.
			final String entry = st.nextToken();

			// Now tokenize the key/value pair.
			StringTokenizer st1 = new StringTokenizer(entry, "=");

			// Check to see that we have a key value pair...
			if (st1.countTokens() != 2) {
	        	// Each entry needs exactly one key and one value. "a" or "a=b=c" fails, while
	        	// "a==b" parses as a=b because consecutive '=' collapse.
	        	final StringBuilder sb = new StringBuilder();
	        	sb.append("The template name mapper failed to parse the ");
	        	sb.append("configuration for resolving column values.");
				sb.append("  The configuration value of [");
				sb.append(props);
				sb.append("] appears incorrect.  Please check the configuration ");
				sb.append("value to ensure that it follows the convention ");
				sb.append("key1=value1,key2=value2,key3=value3");
	        	final String errorMsg = sb.toString();
	        	logger.error(errorMsg);
	        	throw new ConfigException(errorMsg);
			}

			// Pull out the key/value pair
			key = st1.nextToken();
			final String value = st1.nextToken();

			// Ensure that we have a value...
			if (value != null && !value.isEmpty()) {
				// This is a bit ugly.  We need to store the table name as
				// the user entered it and as uppercase (if we can do so).
				// It is assumed that a lookup will immediately be made from the
				// original table name.  In the case that this fails, we will
				// attempt a lookup from the uppercase table name.
				this.tableToColumnMap.put(key, new ColumnInfo(value));
				// The upper-case key gets its own ColumnInfo, so each key caches its column index
				// independently. toUpperCase uses the default locale. A repeated key later in the
				// configuration overwrites the earlier entry.
				final String keyUpper = key.toUpperCase();
				// Skipped when the key is already upper case, which would otherwise just re-put an
				// identical entry.
				if (!keyUpper.equals(key)) {
					this.tableToColumnMap.put(keyUpper, new ColumnInfo(value));
				}
			} else {
				// Found a key with a missing value.  Throw a ConfigException.
	        	final StringBuilder sb = new StringBuilder();
	        	sb.append("The template name mapper failed to parse the ");
	        	sb.append("configuration for resolving column values.");
				sb.append("  The configured column name for table [");
				sb.append(key);
				sb.append("] is empty or null.  Please check the configuration ");
				sb.append("value to ensure that it follows the convention ");
				sb.append("key1=value1,key2=value2,key3=value3");
	        	final String errorMsg = sb.toString();
	        	logger.error(errorMsg);
	        	throw new ConfigException(errorMsg);
			}
		}
	}

	/**
	 * Resolves the column meta data for a given column name obtained from an original configuration.
	 * @param tmeta an updated table meta data from the current operation.  This is important
	 * because a DDL operation may have been executed resulting in a table meta data update.
	 * @param columnName the original name of the configured column.
	 * @return the column meta data for the column name argument.  If this column did not exist
	 * within the current operation, then this will return null.
	 */
	private ColumnMetaData resolveColumnMetadata(final TableMetaData tmeta, final String columnName) {
		// Iterate over the column meta data to see if we can find our column.
		ColumnMetaData foundcmeta = null;
		// Linear scan with an exact, case-sensitive match on the original column name. The first
		// match wins.
		for (ColumnMetaData cmeta : tmeta.getColumnMetaData()) {
			if (cmeta.getOriginalColumnName().equals(columnName)) {
				foundcmeta = cmeta;
				break;
			}
		}
		// Null means the column is absent from this metadata, and the caller turns that into a
		// GGException.
		return foundcmeta;
	}

	/**
 	 * Simple bean class to store column name and column index information
 	 */
 	public class ColumnInfo {
 		private String columnName;
 		/**
 		 * -1 marks "not yet resolved"; performMapping treats any negative value as a cache miss.
 		 */
 		private int columnIndex = -1;

 		public ColumnInfo(final String cn) {
 			this.columnName = cn;
 		}

 		public String getColumnName() {
 			return columnName;
 		}

 		public void setColumnIndex(final int index) {
 			this.columnIndex = index;
 		}

 		public int getColumnIndex() {
 			return columnIndex;
 		}
 	}
}
