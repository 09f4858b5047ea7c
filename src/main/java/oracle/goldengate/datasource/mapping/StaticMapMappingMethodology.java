/*
 * Maps each table to a fixed value looked up in a table of key=value pairs given as
 * comma-separated configuration, such as the bracket text of a ${staticMap[...]} keyword. init
 * must run first: it keeps the raw text for logging and error messages and fills staticMap,
 * storing each key both as written and in upper case. performMapping then looks the table up by
 * its original name, then by its full name, and yields an empty string when neither is found.
 */
package oracle.goldengate.datasource.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticMapMappingMethodology implements NameMappingMethodology
{
    // -----------------------------------------------------------------------------------
    
    private static final Logger logger = LoggerFactory.getLogger(StaticMapMappingMethodology.class);
    
    // -----------------------------------------------------------------------------------
    
    private Map<String, String> staticMap = new HashMap<>();
    /**
     * Raw configuration, kept so that logState and parse errors can echo it back exactly as given.
     */
    private String originalConfig;
    
    // -----------------------------------------------------------------------------------
    
    public StaticMapMappingMethodology()
    {
        super();
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void init(String configValue)
    {
        // Stored before parsing so that a parse failure can quote the whole configuration.
        originalConfig = configValue;
        parseMap(configValue);
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo)
    {
        String value = null; 
        if(tn == null)
        {
            String err = "The template name mapper failed to resolve the staticly mapped value.  The table name object is null.";
            logger.error(err);
            throw new GGException(err);
        }
        // The original name is tried first, so an entry keyed by it wins over one keyed by the
        // full name of the same table.
        String fqtn = tn.getOriginalName();
        value = staticMap.get(fqtn);
        if(value == null)
        {
            // Try the other name
            fqtn = tn.getFullName();
            value = staticMap.get(fqtn);
            // An unmapped table gives an empty string rather than null, so a concatenated template
            // simply drops this part.
            if(value == null)
                value = "";
        }
        return value;
    }
    
    // -----------------------------------------------------------------------------------
    
    @Override
    public void logState(StringBuilder sb)
    {
        sb.append("<static map using configuration [");
        sb.append(originalConfig);
        sb.append("]>");
    }

    // -----------------------------------------------------------------------------------
    
    private void parseMap(String props)
    {
        // Empty entries vanish because StringTokenizer skips repeated delimiters: "a=1,,b=2"
        // yields just the two entries "a=1" and "b=2".
        StringTokenizer st = new StringTokenizer(props, ",");
        while(true)
        {
            if(!st.hasMoreTokens())
                return;

            String entry = st.nextToken();
            
            StringTokenizer st1 = new StringTokenizer(entry, "=");
            // Each entry must split into exactly a key and a value; "a=b=c" gives three tokens and
            // "a" gives one, and either fails the whole configuration with a ConfigException.
            // Repeated equals signs collapse, so "a==b" still parses as key a and value b.
            if(st1.countTokens() != 2)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("The template name mapper failed to parse the static map [");
                sb.append(originalConfig);
                sb.append("].  Please check the configuration value to ensure that it follows the convention key1=value1,key2=value2,key3=value3");
                String errorMsg = sb.toString();
                logger.error(errorMsg);
                throw new ConfigException(errorMsg);
            }
            
            // Spaces are not trimmed, so "a=1, b=2" stores the second key as " b", and "a = b"
            // maps key "a " to value " b".
            String key = st1.nextToken();
            String value = st1.nextToken();
            if(value == null || value.isEmpty())
                break;

            // A later entry with the same key replaces an earlier one, since HashMap.put
            // overwrites.
            staticMap.put(key, value);
            // The upper-case copy lets a key written as myTable also match a lookup of MYTABLE; a
            // key already in upper case is stored once.
            String keyUpper = key.toUpperCase();
            if(!keyUpper.equals(key))
                staticMap.put(keyUpper, value);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("The template name mapper failed to parse the static map [");
        sb.append(originalConfig);
        sb.append("].  One of the values is empty or null.  Please check the configuration value to ensure that it follows the convention key1=value1,key2=value2,key3=value3");
        String errorMsg = sb.toString();
        logger.error(errorMsg);
        throw new ConfigException(errorMsg);
    }
    
}
