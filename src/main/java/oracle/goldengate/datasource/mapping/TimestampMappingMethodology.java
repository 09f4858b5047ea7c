/*
 * Resolves the ${opTimestamp} keyword to a timestamp string. It uses the operation's own timestamp
 * when an operation is supplied and the transaction's otherwise. It takes no configuration.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

public class TimestampMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    public TimestampMappingMethodology()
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
        String timestamp = null;
        // Without an operation, as when mapping at transaction level, the transaction's timestamp
        // is used. Whatever the chosen getter returns, including null, is passed through
        // unchanged.
        if(op == null)
            timestamp = tx.getTimestamp();
        else
            timestamp = op.getTimestamp();
        return timestamp;
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        sb.append("<operation timestamp>");
    }
}
