/*
 * Resolves the ${updateCount} keyword to the number of update operations as text, read from the
 * OperationCountInfo passed to performMapping. It takes no configuration.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

public class UpdateCountMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    public UpdateCountMappingMethodology()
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
        // With no count information the keyword yields "0" instead of failing, so templates that
        // use it still resolve when no counts are passed.
        if(cntInfo == null)
            return "0";
        return cntInfo.getUpdateCountStr();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        sb.append("<update count>");
    }
}
