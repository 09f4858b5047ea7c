/*
 * Resolves the ${xid} keyword to the transaction identifier as a string, preferring the
 * operation's identifier and falling back to the transaction's. It needs no configuration and
 * never returns null.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

public class TransactionIdMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    public TransactionIdMappingMethodology()
    {
        super();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void init(String configValue)
    {
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo)
    {
        String xid = null;
        // The operation is checked first, so when both are present the operation's identifier
        // wins; with neither present, xid stays null.
        if(op != null)
            xid = op.getXidStr();
        else if(tx != null)
        	xid = tx.getXidStr();
        
        // A missing identifier becomes an empty string, so a concatenated name drops this part
        // instead of gaining the text "null".
        if(xid == null)
            xid = "";
        return xid;
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        sb.append("<xid>");
    }
}
