package oracle.goldengate.datasource.filter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops updates in which every column present in both images has the same value. Other operation
 * types and transactions pass, and DDL is always dropped.
 */
public class NoOpColumnFilter implements DsEventFilter {
	private static final Logger logger = LoggerFactory.getLogger(NoOpColumnFilter.class);

	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}


	public void destroy() {
		logger.debug("destroy filter, " + this);
		
	}


	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
		return true;
	}

	
	public boolean doProcess(DsOperation op, DsMetaData metaData) {
		boolean ret = true;
		
		if ( op.getOperationType().isUpdate() ) {
			
			// Starts false, so an update with no columns, or only absent or both-null columns, is
			// dropped.
			ret = false;
			
			for ( DsColumn col : op.getColumns() ) {
				
				DsColumn before = col.getBefore();
				DsColumn after = col.getAfter();
				
				// Neither the before or after images of this column were present in the operation
			    if (before == null && after == null) {
			    	continue;
			    }   
			    
			    // Only one part was present, nothing to compare, correctness over performance.  
			    if(before == null || after== null) {
			    	ret = true;
			    	break;
			    }  
			    
			    // If both values are NULL then there is no change in data, move to the next column
			    if (before.isValueNull() && after.isValueNull()) {
			    	continue;
			    }
			    
			    // Only one part was NULL, nothing to compare, correctness over performance.
			    if(before.isValueNull() || after.isValueNull()) {
			    	ret = true;
			    	break;
			    }
			    
	    		// Values are compared as strings, so only an exact textual match counts as
	    		// unchanged.
	    		String beforeValue = before.getValue();
	    		String afterValue =  after.getValue();
	    		
	    		// There has been a change in this column, this is enough to be sure the update
	    		// contains an actual change in data, continuing on will not produce a different result. 
	    		if(!beforeValue.equals(afterValue)) {
	    			ret = true;
			    	break;
	    		}
			}
		}
		else {
			// Some other operation type and we don't care for those 
			ret = true;
		}

		return ret;
	}


	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		return true;
	}

	
	/*
	 * DDL ops are always filtered out.
	 * @see oracle.goldengate.datasource.DsEventFilter#doProcess(oracle.goldengate.datasource.DsOperation.OpType, oracle.goldengate.datasource.ObjectType, java.lang.String, java.lang.String)
	 */
	public boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
		return false;
	}
}
