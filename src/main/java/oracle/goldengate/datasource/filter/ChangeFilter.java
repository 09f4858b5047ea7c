/*
 * Drops a row operation when it repeats the operation just before it on the same table, so a run
 * of unchanged rows passes only once. Per-table column lists from setCompare or setIgnore choose
 * which after-image columns are compared: listed compare columns are checked alone, ignored
 * columns are skipped, and an unlisted table is compared as a whole record. The field prev carries
 * the last operation seen across calls, and the transaction-level doProcess clears it, so the
 * first operation of each transaction, and each one whose table differs from its predecessor,
 * always passes.
 */
package oracle.goldengate.datasource.filter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeFilter implements DsEventFilter {
	private static final Logger logger = LoggerFactory.getLogger(ChangeFilter.class);

	/**
	 * Reset at each transaction start and replaced by each operation checked, so an operation is
	 * compared with the one just before it when both are on the same table.
	 */
	private DsOperation prev = null;
	/**
	 * Maps a table to the columns whose after-images alone decide a change; when this map is set,
	 * ignoreSet is not consulted for operations.
	 */
	private TreeMap<TableName,ArrayList<ColumnName>> compareSet = null;
	/**
	 * Maps a table to the columns left out of the comparison; null means there is no ignore list.
	 */
	private TreeMap<TableName,ArrayList<ColumnName>> ignoreSet = null;
	
	public String getIgnore() { return asString(ignoreSet); }
	public String getCompare() { return asString(compareSet); }
	
	private String asString(TreeMap<TableName,ArrayList<ColumnName>> set) {
		// Null gives an empty string; otherwise the Convert.mapToString text has square brackets
		// turned into parentheses and equals signs removed.
		return (set==null) ? "" : Convert.mapToString(set).replace('[', '(').replace(']', ')').replaceAll("=", "");
	}
	Map<TableName,ArrayList<ColumnName>> getIgnoreAsMap() { return ignoreSet; }
	Map<TableName,ArrayList<ColumnName>> getCompareAsMap() { return compareSet; }
	
	public void setIgnore(String ignoreTableList) {
		// A caller still holding the old map from getIgnoreAsMap sees it emptied; a null list
		// leaves ignoreSet null.
		if ( ignoreSet!=null ) {
			logger.debug("Clearing ignoreSet, previously contained: " + ignoreSet.size() + " entries");
			ignoreSet.clear();
		}
		logger.debug("Creating set of tables to ignore for filtering: " + ignoreTableList);
		ignoreSet = createMap(ignoreTableList);
	}
	public void setCompare(String compareTableList) {
		if ( compareSet!=null ) {
			logger.debug("Clearing compareSet, previously contained: " + compareSet.size() + " entries");			
			compareSet.clear();
		}
		logger.debug("Creating set of tables to compare for filtering: " + compareTableList);
		compareSet = createMap(compareTableList);
	}
	private TreeMap<TableName,ArrayList<ColumnName>> createMap(String tableList) {
		if ( tableList==null )
			return null;
		TreeMap<TableName,ArrayList<ColumnName>> set = null;
		// Pieces such as 'A', 'c1,c2', ', B', 'c3' give A to [c1,c2] and B to [c3]; the comma
		// stripped from a name piece is the separator before a later table.
		ArrayList<String> tList = Convert.stringToArray(tableList, "[()]");
		// entries alternate: table name, then its column list
		for ( int i=0; i<tList.size(); i++ ) {
			String tnameStr = tList.get(i++).replace(",", "").trim();
			TableName tname = new TableName(tnameStr);
			String cols = tList.get(i);
			ArrayList<String> colList = Convert.stringToArray(cols);
			// The map is created on the first table piece, so text yielding no pieces returns
			// null, while a table with no columns gets no entry and a repeated table has its
			// columns appended.
			if ( set==null ) set = new TreeMap<>();
			if ( colList.size()>0 ) {
				ArrayList<ColumnName> tmpList = set.get(tname);
				if ( tmpList==null ) {
					set.put(tname, tmpList = new ArrayList<>());
				}
				for ( String cName : colList ) {
					tmpList.add(new ColumnName(cName));
					if ( logger.isDebugEnabled() ) {
						logger.debug("filter column: " + tname + "; " + cName);
					}
				}
			}
		}
		return set;
	}
	
	
	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}


	public void destroy() {
		logger.debug("destroy filter, " + this);
		
	}


	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
		// Clearing prev keeps operations from being compared with ones from an earlier
		// transaction; transactions themselves always pass.
		prev = null;
		return true;
	}

	
	public boolean doProcess(DsOperation op, DsMetaData metaData) {
		boolean ret = true;
		TableName thisTable = op.getTableName();
		if ( prev!=null && prev.getTableName().equals(thisTable) ) {
			// With neither list set every operation passes, and prev is left at the earlier
			// operation of this table.
			if ( ignoreSet==null && compareSet==null ) {
				ret = true;
				return true;
			}
			boolean diff = false;
			if ( compareSet!=null ) {
				TableMetaData tMeta = metaData.getTableMetaData(thisTable);
				ArrayList<ColumnName> compareCols = compareSet.get(thisTable);
				if ( compareCols!=null ) {
					// Each listed column is found by name in the table metadata, and its index
					// picks the after-image from both operations; the first differing column ends
					// the loop.
					for ( ColumnName c: compareCols ) {
						ColumnMetaData cMeta = tMeta.getColumnMetaData(c);
				    	DsColumn prevCol = prev.getColumn(cMeta.getIndex()).getAfter();
				    	DsColumn thisCol = op.getColumn(cMeta.getIndex()).getAfter();
				    	diff = diffCol(prevCol, thisCol);
				    	// If different, then short circuit because we only need one column different...
				    	if ( diff )
				    		break;
					}
				}
				else {
					// A table missing from compareSet is judged on whole records, so any
					// difference lets the operation through.
					DsRecord prevRec = prev.getRecord();
			    	DsRecord thisRec = op.getRecord();
			    	diff = !thisRec.equals(prevRec);
				}
			} else {
				assert (ignoreSet!=null) : "list of tables to ignore must be set";
				ArrayList<ColumnName> compareCols = ignoreSet.get(thisTable);
				if ( compareCols!=null ) {
					TableMetaData tMeta = metaData.getTableMetaData(thisTable);
					int cIndex = 0;
					// cIndex pairs each column with the metadata entry at the same position, for
					// example the third column with entry 2.
					for ( DsColumn c : op ) {
						ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
						ColumnName cName = cMeta.getColumn();
						if ( compareCols.contains(cName) ) {
							if ( logger.isDebugEnabled() ) {
								logger.debug("ignore change column on table: c=" + cName + ": " + op);
							}
							continue;
						}
						if ( logger.isDebugEnabled() ) {
							logger.debug("compare change column on table: c=" + cName + ": " + op);
						}
				    	DsColumn prevCol = prev.getColumn(cMeta.getIndex()).getAfter();
				    	DsColumn thisCol = c.getAfter();
				    	diff = diffCol(prevCol, thisCol);
				    	// If different, then short circuit because we only need one column different...
				    	if ( diff )
				    		break;
					}
				}
				else {
					DsRecord prevRec = prev.getRecord();
			    	DsRecord thisRec = op.getRecord();
			    	diff = !thisRec.equals(prevRec);
				}
			}
			// False means the operation repeats its predecessor and is filtered out; prev advances
			// either way, so the next operation is compared with this one.
			ret = diff;
			prev = op;
	    	if ( logger.isTraceEnabled() ){
	    		logger.trace("ChangeFilter: process op? " + ret + " op: " + op);
	    	}
		}
		else {
			// Never skip first table; need another to compare...
			prev = op;
	    	ret = true;
	    	return true;
		}
		return ret;
	}

	private boolean diffCol(DsColumn prevCol, DsColumn thisCol) {
		boolean diff = false;
    	// Two nulls or two missing columns count as equal, a null against a value counts as
    	// changed (null then 5 is a change), and two values are compared with DsColumn.equals.
    	if ( (prevCol.isValueNull() && thisCol.isValueNull()) ||
    		 (prevCol.isMissing() && thisCol.isMissing() ) ) {
    		diff = false;
    	}
    	else if ( prevCol.isValueNull()!=thisCol.isValueNull() ) {
	    		diff = true;
    	}
    	else if ( !prevCol.isValueNull() && !thisCol.isValueNull() ) {
    		diff = !prevCol.equals(thisCol);
    	}
    	else {
    		logger.debug("** unable to compare columns:\n" +
    				"   prev===>" + prevCol + "\n" +
    				"   this===>" + thisCol);
    	}
		return diff;
	}


	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		// Metadata events are never filtered here, and neither are DDL events below.
		return true;
	}

	
	/*
	 * We're leaving the DDL ops alone, so execute regardless...
	 * @see oracle.goldengate.datasource.DsEventFilter#doProcess(oracle.goldengate.datasource.DsOperation.OpType, oracle.goldengate.datasource.ObjectType, java.lang.String, java.lang.String)
	 */
	public boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
		return true;
	}
}
