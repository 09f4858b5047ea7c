/*
 * Resolves a template keyword to the unqualified name of the table being processed, taken from the
 * TableName's original short name. It needs no configuration, so init ignores its argument. A null
 * TableName is a hard failure rather than an empty result.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortTableNameMappingMethodology implements
    NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
 
    private static final Logger logger = LoggerFactory.getLogger(ShortTableNameMappingMethodology.class);
    
    // -----------------------------------------------------------------------------------
    
    public ShortTableNameMappingMethodology()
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
    public String performMapping(Tx tx,
                                 Op op,
                                 TableName tn,
                                 boolean before,
                                 OperationCountInfo cntInfo)
    {
        // Without a table there is nothing to resolve, so the error is logged and raised as a
        // GGException, which stops the mapping instead of letting a blank name through.
        if (tn == null)
        {
            String err = "The template name mapper failed to resolve the short table name of the table.  The table name object is null.";
            logger.error(err);
            throw new GGException(err);
        }
        // Only the short name is returned; the catalog and schema parts come from their own
        // keywords in the template.
        return tn.getOriginalShortName();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        // The placeholder marks where this element sits when the composed template is written out
        // for logging.
        sb.append("<short table name>");
    }
}
