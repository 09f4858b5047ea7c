/*
 * Produces the same literal text for every operation. The template parser uses it for any text
 * between keywords and for any token it does not recognise as a keyword. init stores the text and
 * rejects null, and performMapping and logState then hand it back unchanged.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticValueMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    private static final Logger logger = LoggerFactory.getLogger(StaticValueMappingMethodology.class);
    
    // -----------------------------------------------------------------------------------
    
    private String staticString;
    
    // -----------------------------------------------------------------------------------
    
    public StaticValueMappingMethodology()
    {
        super();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void init(String configValue)
    {
        staticString = configValue;
        // Only null is rejected; an empty string is accepted and maps to empty output.
        if(staticString == null)
        {
            String err = "The template name mapper failed for a static string.  The static string is null.";
            logger.error(err);
            throw new ConfigException(err);
        }
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo)
    {
        // The transaction, operation, table and counts are all ignored; the result depends only on
        // what init stored.
        return staticString;
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        // The literal is written bare, without angle brackets, so fixed text in a logged template
        // reads as it will appear in the output.
        sb.append(staticString);
    }
}
