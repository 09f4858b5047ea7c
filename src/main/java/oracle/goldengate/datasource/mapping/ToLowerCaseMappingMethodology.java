/*
 * Wraps a sequence of nested mapping methodologies and lower-cases their concatenated output. The
 * template parser builds it by tokenising a ${toLowerCase[...]} keyword's bracket text and adding
 * each resulting methodology through addMappingMethodology, so the whole nested template is
 * converted at once. init takes no configuration, and children must be added before performMapping
 * is called.
 */
package oracle.goldengate.datasource.mapping;

import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

public class ToLowerCaseMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    private List<NameMappingMethodology> mappings = new LinkedList<NameMappingMethodology>();
    
    // -----------------------------------------------------------------------------------
    
    public ToLowerCaseMappingMethodology()
    {
        super();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void init(String configValue)
    {
    }
    
    // -----------------------------------------------------------------------------------
    
    public void addMappingMethodology(NameMappingMethodology nmm)
    {
        // The order in which children are added is the order in which their outputs are
        // concatenated.
        mappings.add(nmm);
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo)
    {
        StringBuilder sb = new StringBuilder();
        for(NameMappingMethodology nmm : mappings)
        {
            sb.append(nmm.performMapping(tx, op, tn, before, cntInfo));
        }
        // String.toLowerCase() without an argument uses the default locale. With no children the
        // result is an empty string.
        return sb.toString().toLowerCase();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        // Nested descriptions are written inside the brackets so that the log shows which parts
        // are lower-cased.
        sb.append("<to lower case[");
        for(NameMappingMethodology nmm : mappings)
        {
            nmm.logState(sb);
        }
        sb.append("]>");
    }
}
