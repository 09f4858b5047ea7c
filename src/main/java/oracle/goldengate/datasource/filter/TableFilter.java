package oracle.goldengate.datasource.filter;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters transactions, operations, metadata and DDL operations by table name,
 * using either an include list or an exclude list.
 */
public class TableFilter implements DsEventFilter {
    private static final Logger logger = LoggerFactory.getLogger(TableFilter.class);
    protected static final String MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_ALLOWED = "Only an \"include\" OR \"exclude\" list can be set for a TableFilter, not both. Include set=%s; Exclude set=%s.";
    protected static final String MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_META_ALLOWED = "Only an \"include\" OR \"exclude\" list can be set for metadata for a TableFilter, not both. Include set=%s; Exclude set=%s.";
    
    private TreeSet<TableName> includeSet = null;
    private TreeSet<TableName> excludeSet = null;
    private TreeSet<TableName> excludeMetaSet = null;
    private TreeSet<TableName> includeMetaSet = null;
    /**
     * Operation mode by default: transactions pass unfiltered and each operation is checked.
     */
    private TxOpMode	mode = TxOpMode.op;

    /**
     * Set the filter mode to capture operation or transaction events.
     * @param operationOrTransaction
     * 		either 'transaction' or 'operation'
     */
    public void setMode(String operationOrTransaction) {
    	this.mode = TxOpMode.find(operationOrTransaction);
    }
    /**
     * Set the filter mode to capture operation or transaction events.
     * @param operationOrTransaction
     * 		either TxOpMode.op (default) or TxOpMode.tx
     */
    public void setMode(TxOpMode operationOrTransaction) {
    	this.mode = operationOrTransaction;
    }
    
    public TxOpMode getMode() {
    	return mode;
    }
    
    /**
     * Set the tables to include in this filter.
     * 
     * @param includeList - a list of one or more tables, in the following format, delimited by parenthesis.
     * NOTE: A parameter value cannot have an open or close parenthesis within the value.
     * <code>(tableA, tableB, GG.tableC)</code>
     */
    public void setInclude(String includeList) {
    	// The list is stored before checkConfig runs, so when checkConfig throws, both lists stay
    	// set. Passing null clears a list, which is the way to switch between include and exclude.
    	this.includeSet = parseList(includeList);
    	checkConfig();
    }
    /**
     * Returns the live set, or null when no list was given.
     */
    public SortedSet<TableName> getInclude() { return includeSet; }
    
    /**
     * Set the tables to exclude from this filter.
     * 
     * @param excludeList - a list of one or more tables, in the following format, delimited by parenthesis.
     * NOTE: A parameter value cannot have an open or close parenthesis within the value.
     * <code>(tableA, tableB, GG.tableC)</code>
     */
    public void setExclude(String excludeList) {
    	this.excludeSet = parseList(excludeList);
    	checkConfig();
    }
    public SortedSet<TableName> getExclude() { return excludeSet; }
    
    /**
     * Set the tables for which metadata table entities should be excluded from filtering
     * 
     * @param excludeList - a list of one or more tables, in the following format, delimited by parenthesis.
     * NOTE: A parameter value cannot have an open or close parenthesis within the value.
     * <code>(tableA, tableB, GG.tableC)</code>
     */
    public void setExcludeMeta(String excludeList) {
    	this.excludeMetaSet = parseList(excludeList);
    	checkConfig();
    }
    public SortedSet<TableName> getExcludeMeta() { return excludeMetaSet; }
    
    /**
     * Set the tables for which metadata table entities should be included for filtering
     * 
     * @param includeList - a list of one or more tables, in the following format, delimited by parenthesis.
     * NOTE: A parameter value cannot have an open or close parenthesis within the value.
     * <code>(tableA, tableB, GG.tableC)</code>
     */
    public void setIncludeMeta(String includeList) {
    	this.includeMetaSet = parseList(includeList);
    	checkConfig();
    }
	public SortedSet<TableName> getIncludeMeta() { return includeMetaSet; }
    
	/**
	 * Data and metadata lists are checked separately. An include list for data may be combined
	 * with an exclude list for metadata.
	 */
	protected void checkConfig() throws ConfigException {
		if ( (excludeSet!=null) && (includeSet!=null) ) {
            String msg = String.format(MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_ALLOWED, Convert.listToString(includeSet), Convert.listToString(excludeSet));
            logger.error(msg);
            throw new ConfigException(msg);
    	}
		if ( (excludeMetaSet!=null) && (includeMetaSet!=null) ) {
	        String msg = String.format(MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_META_ALLOWED, Convert.listToString(includeMetaSet), Convert.listToString(excludeMetaSet));
	        logger.error(msg);
	        throw new ConfigException(msg);
		}
		if ( includeSet==null && excludeSet==null ) {
			return;
		}
		assert ((includeSet!=null)||(excludeSet!=null)) : "either 'include' xor 'exclude' set exist";
		assert (((includeSet!=null)&&(excludeSet==null))||
				 ((excludeSet!=null)&&(includeSet==null))) : "both 'include' and 'exclude' can't be set";
		
	}
	/**
	 * A non-null string always yields a non-null set, even with no names in it. An empty include
	 * set then passes nothing.
	 */
	protected static TreeSet<TableName> parseList(String stringList) {
		if ( stringList==null )
			return null;
		TreeSet<TableName> set = new TreeSet<>();
		ArrayList<String> tList = Convert.stringToArray(stringList);
		for ( int i=0; i<tList.size(); i++ ) {
			set.add(new TableName(tList.get(i)));
		}
		return set;
	}
	
	
	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}

	/*
	 * Filter the Data Source Transaction.  Cannot filter both Transaction and Operation boundaries.
	 */
	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
		// Only the data lists apply here. The metadata lists never affect transactions or
		// operations.
		if ( mode==TxOpMode.op || (includeSet==null&&excludeSet==null) ) {
			return true;
		}
		// There are some table(s) specified for inclusion or exclusion.
		checkConfig();
		assert ((includeSet!=null)||(excludeSet!=null)) : "either 'include' xor 'exclude' set exist";
		
		if ( includeSet!=null ) {
			// Only publish transaction if one of the tables in the transaction matches an include-filter...
			for ( TableName t : includeSet ) {
				// The transaction passes if any of its operations touches any included table.
				if ( (!matches(tx, t)) )
					continue;
				// table to include matches this transaction, therefore data is included...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: INCLUDE Transaction, table=" + t + ", matches tx=" + tx);
				}
				return true;
			}
			// didn't match any include-set entities, so filter out data...
			return false;
		}
		else if ( excludeSet!=null ) {
			// DON'T publish transaction if one of the tables in the transaction matches an exclude-filter...
			for ( TableName t : excludeSet ) {
				// One matching operation drops the whole transaction, including its operations on
				// other tables.
				if ( (!matches(tx, t)) )
					continue;
				// table to exclude matches this transaction, therefore data is excluded...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: EXCLUDE Transaction, table=" + t + ", matches tx=" + tx);
				}
				return false;
			}
			// transaction contains no tables for exclusion, so publish the transaction...
			return true;
		}
		assert false : "either include-set (tables to include) or exclude-set (tables to exclude) must be set.";
		return true;
	}
	/**
	 * Scans every operation. An empty transaction matches nothing, so an include list drops it and
	 * an exclude list passes it.
	 */
	public boolean matches(DsTransaction tx, TableName table) {
		for ( DsOperation op : tx ) {
			if ( matches(op,  table) ) {
				return true;
			}
		}
		return false;
	}
	public boolean matches(DsOperation op, TableName table) {
		return matches(op.getTableName(), table);
	}
	
	/**
	 * An entry with a schema must equal the event's full name; "GG.tableC" matches only GG.tableC.
	 * An entry without one matches by short name in any schema; "tableA" matches both GG.tableA
	 * and X.tableA.
	 */
	protected boolean matches(TableName tableFromEvent, TableName tableFromList) {
		// Simple case, fully-qualified name equals.
		if ( tableFromList.hasSchemaName() ) {
			if ( tableFromEvent.equals(tableFromList) )
				return true;
		} else if ( tableFromEvent.getShortName().equals(tableFromList.getShortName())) {
			// assume table doesn't exist in different schemas or if it does, and it's matched, we're ok with that.
			return true;
		}
		return false;
	}

	public boolean doProcess(DsOperation op, DsMetaData metaData) {
		if ( mode==TxOpMode.tx || (includeSet==null&&excludeSet==null) ) {
			return true;
		}
		// There are some table(s) specified for inclusion or exclusion.
		checkConfig();
		assert ((includeSet!=null)||(excludeSet!=null)) : "either 'include' xor 'exclude' set exist";
		
		if ( includeSet!=null ) {
			for ( TableName t : includeSet ) {
				if ( (!matches(op, t)) )
					continue;
				// table to include matches this operation, therefore data is included...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: INCLUDE Operation, table=" + t + ", matches op=" + op);
				}
				return true;
			}
			// didn't match any include-set entities, so filter out data...
			return false;
		}
		else if ( excludeSet!=null ) {
			for ( TableName t : excludeSet ) {
				if ( (!matches(op, t)) )
					continue;
				// table to exclude matches this operation, therefore data is excluded...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: EXCLUDE Operation, table=" + t + ", matches op=" + op);
				}
				return false;
			}
			// Doesn't match any filtered entities, therefore include data...
			return true;
		}
		assert false : "either include-set (tables to include) or exclude-set (tables to exclude) must be set.";
		return true;
	}

	
	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		// Only the metadata lists decide here. With data lists set but no metadata lists, control
		// reaches the final return and metadata passes.
		if ( ( includeSet==null && excludeSet==null ) && 
				( includeMetaSet == null && excludeMetaSet==null)) {
			return true;
		}
		// There are some table(s) specified for inclusion or exclusion.
		
		if ( includeMetaSet !=null ) {
			for ( TableName t : includeMetaSet ) {
				if ( (!matches(tbl.getTableName(), t)) )
					continue;
				// table to include matches this operation, therefore meta is included...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: INCLUDE Metadata, table=" + t + ", matches meta=" + tbl);
				}
				return true;
			}
			// didn't match any include-set entities, so filter out meta...
			return false;
		}
		else if ( excludeMetaSet !=null ) {
			for ( TableName t : excludeMetaSet ) {
				if ( (!matches(tbl.getTableName(), t)) )
					continue;
				// table to exclude matches this metadata, therefore meta is excluded...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: EXCLUDE Metadata, table=" + t + ", matches meta=" + tbl);
				}
				return false;
			}
			// Doesn't match any filtered entities, therefore include meta...
			return true;
		}
		
		return true;
	}
	
	/*
	 * Filter incoming DDL operation on whether it is included or excluded table. Only supports
	 * operations against table objects
	 * @see oracle.goldengate.datasource.DsEventFilter#doProcess(oracle.goldengate.datasource.DsOperation.OpType, oracle.goldengate.datasource.ObjectType, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
		if ( ( includeSet==null && excludeSet==null ) && 
				( includeMetaSet == null && excludeMetaSet==null)) {
			return true;
		}
		// There are some table(s) specified for inclusion or exclusion.
		
		// Only support operations against table objects
		if (objectType != ObjectType.TABLE) {
			return true;
		}
		
		if ( includeMetaSet !=null ) {
			for ( TableName t : includeMetaSet ) {
				// The DDL check requires objectName to equal t.getFullName() exactly. The
				// short-name rule of matches() is not applied.
				if ( !t.getFullName().equals(objectName) )
					continue;
				// table to include matches this operation, therefore meta is included...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: INCLUDE DDL Operation, table " + objectName + ", matches meta " + t);
				}
				return true;
			}
			// didn't match any include-set entities, so filter out Operation...
			return false;
		}
		else if ( excludeMetaSet !=null ) {
			for ( TableName t : excludeMetaSet ) {
				if ( !t.getFullName().equals(objectName) )
					continue;
				// table to exclude matches this operation, therefore the operation is excluded...
				if ( logger.isDebugEnabled() ) {
					logger.debug("filter: EXCLUDE DDL Operation, table " + objectName + ", matches meta " + t);
				}
				return false;
			}
			// Doesn't match any filtered entities, therefore include Operation...
			return true;
		}
		
		return true;
	}

	public void destroy() {
		logger.debug("destroy filter, " + this);
		
	}

	public String toString() {
		String str = "";
		if ( includeSet!=null ) {
			str += "include: " + Convert.listToString(includeSet);
		}
		if ( excludeSet!=null ) {
			str += "exclude: " + Convert.listToString(excludeSet);
		}
		if (includeMetaSet != null) {
			str += ", includeMeta: " + Convert.listToString(includeMetaSet);
		}
		if (excludeMetaSet != null) {
			str += ", excludeMeta: " + Convert.listToString(excludeMetaSet);
		}
		return str;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TableFilter other = (TableFilter) obj;
		if (this.includeSet != other.includeSet && (this.includeSet == null || !this.includeSet.equals(other.includeSet))) {
			return false;
		}
		if (this.excludeSet != other.excludeSet && (this.excludeSet == null || !this.excludeSet.equals(other.excludeSet))) {
			return false;
		}
		if (this.excludeMetaSet != other.excludeMetaSet && (this.excludeMetaSet == null || !this.excludeMetaSet.equals(other.excludeMetaSet))) {
			return false;
		}
		if (this.includeMetaSet != other.includeMetaSet && (this.includeMetaSet == null || !this.includeMetaSet.equals(other.includeMetaSet))) {
			return false;
		}
		if (this.mode != other.mode) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals. With all sets null the result is 45054401 +
		// mode.hashCode(). Enum hash codes are identity-based, so the value can differ between JVM
		// runs.
		int hash = 7;
		hash = 23 * hash + (this.includeSet != null ? this.includeSet.hashCode() : 0);
		hash = 23 * hash + (this.excludeSet != null ? this.excludeSet.hashCode() : 0);
		hash = 23 * hash + (this.excludeMetaSet != null ? this.excludeMetaSet.hashCode() : 0);
		hash = 23 * hash + (this.includeMetaSet != null ? this.includeMetaSet.hashCode() : 0);
		hash = 23 * hash + this.mode.hashCode();
		return hash;
	}

}
