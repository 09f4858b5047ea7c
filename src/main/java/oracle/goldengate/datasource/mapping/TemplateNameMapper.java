/*
 * Turns a template string into an ordered list of mapping methodologies and later evaluates them
 * against a transaction, operation and table to build a name. parseTemplate splits the template
 * into literal runs and ${...} keyword tokens, maps each token to a methodology and calls its init
 * with any bracketed configuration. Case-conversion keywords re-run the same tokenising and
 * keyword matching on their bracket text to build nested lists. performMapping runs every
 * methodology in order and concatenates the results. parseTemplate must be called before
 * performMapping, and each call appends to the same list, so two calls concatenate both templates.
 */
package oracle.goldengate.datasource.mapping;

import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateNameMapper
{
    // -----------------------------------------------------------------------------------
 
    private static final Logger logger = LoggerFactory.getLogger(TemplateNameMapper.class);
    
    // -----------------------------------------------------------------------------------
    
    private final static String NULL_VALUE                  = "${null}";
    private final static String FULLY_QUALIFIED_TABLE_NAME  = "${fullyQualifiedTableName}";
    private final static String CATALOG_NAME                = "${catalogName}";
    private final static String SCHEMA_NAME                 = "${schemaName}";
    private final static String TABLE_NAME                  = "${tableName}";
    private final static String OP_TYPE                     = "${opType}";
    /**
     * Keywords that take configuration end without a closing brace because they are matched as
     * prefixes with startsWith, leaving room for a bracketed section as in ${staticMap[a=b]}.
     */
    private final static String PRIMARY_KEYS                = "${primaryKeys";
    private final static String POSITION                    = "${position}";
    private final static String OP_TIMESTAMP                = "${opTimestamp}";
    private final static String EMPTY_STRING                = "${emptyString}";
    private final static String GROUP_NAME                  = "${groupName}";
    private final static String TRANSACTION_ID              = "${xid}";
    private final static String OPERATION_COUNT             = "${operationCount}";
    private final static String INSERT_COUNT                = "${insertCount}";
    private final static String UPDATE_COUNT                = "${updateCount}";
    private final static String DELETE_COUNT                = "${deleteCount}";
    private final static String TRUNCATE_COUNT              = "${truncateCount}";
    private final static String STATIC_MAPPING              = "${staticMap";
    private final static String COLUMN_VALUE                = "${columnValue";
    private final static String CUSTOM                      = "${custom";
    private final static String CURRENT_TIMESTAMP           = "${currentTimestamp";
    private final static String TO_UPPER_CASE               = "${toUpperCase";
    private final static String TO_LOWER_CASE               = "${toLowerCase";
    
    // -----------------------------------------------------------------------------------
    
    private List<NameMappingMethodology> mappings = new LinkedList<NameMappingMethodology>();
    
    // -----------------------------------------------------------------------------------
    
    public TemplateNameMapper()
    {
        super();
    }
    
    // -----------------------------------------------------------------------------------
    
    public void parseTemplate(String template)
    {
        // Any failure during parsing, including the ConfigExceptions from the bracket checks and
        // from the methodologies' init, is logged and rethrown as a ConfigException that names the
        // whole template.
        try
        {
            // A null template or an empty one bypasses the tokenizer and becomes a single null or
            // empty-string methodology.
            if(template == null)
            {
                mappings.add(new NullMappingMethodology());
                return;
            }
            
            if(template.isEmpty())
            {
                mappings.add(new EmptyStringMappingMethodology());
                return;
            }
            
            internalParseTemplate(template);
        }
        catch (Exception e)
        {
            String err = new StringBuilder("Failed to parse template [")
                .append(template)
                .append("].")
                .toString();
            logger.error(err, e);
            throw new ConfigException(err, e);
        }
    }
    
    // -----------------------------------------------------------------------------------
    
    private void internalParseTemplate(String template)
    {
        // tokenize the inputs
        List<String> tokens = parseTokens(template);
        for(String token : tokens)
        {
            // A token that yields no methodology, such as ${toUpperCase} without brackets, adds
            // nothing to the list.
            NameMappingMethodology nmm = parseKeywords(token);
            if(nmm != null)
                mappings.add(nmm);
        }
    }

    // -----------------------------------------------------------------------------------
    
    private List<String> parseTokens(String template)
    {
        // Splits the template into alternating literal and keyword tokens; for example
        // "db_${tableName}_v1" gives "db_", "${tableName}" and "_v1".
        TokenAccumulator tokens = new TokenAccumulator();
        boolean inCommand = false;
        
        // Tracks square-bracket depth inside a keyword so that a brace inside its configuration
        // does not end the token early. In "${toUpperCase[${tableName}]}" the inner '}' is seen at
        // depth 1, and only the final one, at depth 0, closes the token.
        int bracketCnt = 0;
        
        for (int i = 0; i < template.length(); i++)
        {
            final char c = template.charAt(i);
            
            if(!inCommand)
            {
                // A dollar sign not followed by an opening brace stays literal text. When a
                // keyword does start, any pending literal run is first closed as its own token.
                if(c == '$' && i+1 < template.length() && template.charAt(i+1) == '{')
                {
                    tokens.end();
                    tokens.add(c);
                    inCommand = true;
                }
                else
                {
                    tokens.add(c);
                }
            }
            else
            {
                tokens.add(c);
                if(c == '}' && bracketCnt == 0)
                {
                    tokens.end();
                    inCommand = false;
                }
                else if (c == '[')
                {
                    bracketCnt++;
                }
                else if(c == ']')
                {
                    bracketCnt--;
                }
            }
        }

        // Flushes whatever is pending, so trailing literal text, or an unterminated keyword such
        // as "${tableName", still becomes a final token.
        tokens.end();
        return tokens.getTokens();
    }
    
    // -----------------------------------------------------------------------------------
    
    private NameMappingMethodology parseKeywords(String keyword)
    {
        // Might be a keyword, might be a simple value
        NameMappingMethodology nmm = null;
        
        String config = null;
        // Plain keywords match case-insensitively and must equal the whole token. Keywords that
        // take configuration are tested with startsWith, which is case-sensitive and matches only
        // the prefix.
        if(keyword.equalsIgnoreCase(NULL_VALUE))
        {
            nmm = new NullMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(FULLY_QUALIFIED_TABLE_NAME))
        {
            nmm = new FullyQualifiedTableNameMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(CATALOG_NAME))
        {
            nmm = new CatalogNameMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(SCHEMA_NAME))
        {
            nmm = new SchemaNameMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(TABLE_NAME))
        {
            nmm = new ShortTableNameMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(OP_TYPE))
        {
            nmm = new OpTypeMappingMethodology();
        }
        else if(keyword.startsWith(PRIMARY_KEYS))
        {
            // Primary keys and current timestamp take optional configuration; without brackets,
            // config stays null and init receives null.
            if(hasConfiguration(keyword))
                config = getKeywordConfiguration(keyword);
            nmm = new PrimaryKeysMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(POSITION))
        {
            nmm = new PositionMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(OP_TIMESTAMP))
        {
            nmm = new TimestampMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(EMPTY_STRING))
        {
            nmm = new EmptyStringMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(GROUP_NAME))
        {
            nmm = new GroupNameMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(TRANSACTION_ID))
        {
            nmm = new TransactionIdMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(OPERATION_COUNT))
        {
            nmm = new OpCountMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(INSERT_COUNT))
        {
            nmm = new InsertCountMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(DELETE_COUNT))
        {
            nmm = new DeleteCountMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(UPDATE_COUNT))
        {
            nmm = new UpdateCountMappingMethodology();
        }
        else if(keyword.equalsIgnoreCase(TRUNCATE_COUNT))
        {
            nmm = new TruncateCountMappingMethodology();
        }
        else if(keyword.startsWith(STATIC_MAPPING))
        {
            // Static map, column value and custom require brackets. getKeywordConfiguration throws
            // a ConfigException if either bracket is missing, so "${staticMap}" fails the whole
            // template.
            config = getKeywordConfiguration(keyword);
            nmm = new StaticMapMappingMethodology();
        }
        else if(keyword.startsWith(COLUMN_VALUE))
        {
            config = getKeywordConfiguration(keyword);
            nmm = new ColumnValueMappingMethodology();
        }
        else if(keyword.startsWith(CUSTOM))
        {
            config = getKeywordConfiguration(keyword);
            nmm = new CustomMappingMethodology();
        }
        else if(keyword.startsWith(CURRENT_TIMESTAMP))
        {
            if(hasConfiguration(keyword))
                config = getKeywordConfiguration(keyword);
            nmm = new CurrentTimestampMappingMethodology();
        }
        else if(keyword.startsWith(TO_UPPER_CASE))
        {
            // Case conversion returns a composite already filled with its nested methodologies, or
            // null when the keyword has no brackets.
            nmm = handleToUpperCase(keyword);
        }
        else if(keyword.startsWith(TO_LOWER_CASE))
        {
            nmm = handleToLowerCase(keyword);
        }
        else
        {
            // must be a straight static value
            config = keyword;
            // Any other token, whether literal text or an unknown ${...} keyword, is emitted
            // verbatim as a fixed string.
            nmm = new StaticValueMappingMethodology();
        }
        
        // init runs for every methodology created, including the case-conversion composites; those
        // receive null because config is not set on their branch.
        if(nmm != null)
            nmm.init(config);
        
        return nmm;
    }

    // -----------------------------------------------------------------------------------
    
    private NameMappingMethodology handleToUpperCase(String keyword)
    {
        ToUpperCaseMappingMethodology toUpperCaseMappingMethodology = null;
        if(hasConfiguration(keyword))
        {
            String config = getKeywordConfiguration(keyword);
            toUpperCaseMappingMethodology = new ToUpperCaseMappingMethodology();
            
            // The bracket text is tokenised and matched exactly like a top-level template, so
            // keywords may nest. "${toUpperCase[${schemaName}.${tableName}]}" collects a schema
            // mapper, a "." literal and a table mapper, and upper-cases their joined result.
            List<String> tokens = parseTokens(config);
            for(String token : tokens)
            {
                NameMappingMethodology nmm = parseKeywords(token);
                if(nmm != null)
                    toUpperCaseMappingMethodology.addMappingMethodology(nmm);
            }
            
            return toUpperCaseMappingMethodology;
        }
        // Without brackets the keyword yields null and contributes nothing to the template.
        return toUpperCaseMappingMethodology;
    }
    
    // -----------------------------------------------------------------------------------
    
    private NameMappingMethodology handleToLowerCase(String keyword)
    {
        ToLowerCaseMappingMethodology toLowerCaseMappingMethodology = null;
        // Mirrors handleToUpperCase, filling a lower-case composite instead.
        if(hasConfiguration(keyword))
        {
            String config = getKeywordConfiguration(keyword);
            toLowerCaseMappingMethodology = new ToLowerCaseMappingMethodology();
            
            List<String> tokens = parseTokens(config);
            for(String token : tokens)
            {
                NameMappingMethodology nmm = parseKeywords(token);
                if(nmm != null)
                    toLowerCaseMappingMethodology.addMappingMethodology(nmm);
            }
            
            return toLowerCaseMappingMethodology;
        }
        return toLowerCaseMappingMethodology;
    }
    
    // -----------------------------------------------------------------------------------
    
    private boolean hasConfiguration(String keyword)
    {
        int first = keyword.indexOf("[");
        int last = keyword.lastIndexOf("]");
        // Returns true when either bracket is present, even on its own; getKeywordConfiguration
        // then reports whichever bracket is missing.
        if(first < 0 && last < 0)
            return false;
        return true;
    }
    
    // -----------------------------------------------------------------------------------
    
    private String getKeywordConfiguration(String keyword)
    {
        // The first '[' and the last ']' bound the configuration, so nested bracketed keywords
        // inside it stay intact: "${toLowerCase[${staticMap[a=b]}]}" gives "${staticMap[a=b]}".
        int first = keyword.indexOf("[");
        int last = keyword.lastIndexOf("]");
        
        if(first < 0)
            throw new ConfigException(new StringBuilder("Missing opening square bracket for configuration section in template keyword [")
                .append(keyword)
                .append("].")
                .toString());
        if(last < 0)
            throw new ConfigException(new StringBuilder("Missing closing square bracket for configuration section in template keyword [")
                .append(keyword)
                .append("].")
                .toString());
        if(last < first)
            throw new ConfigException(new StringBuilder("Closing square bracket preceeds opening square bracket in template keyword [")
                .append(keyword)
                .append("].")
                .toString());
        
        // Text after the last ']', such as the closing brace, is dropped, so "${staticMap[a=b]}"
        // yields "a=b".
        return keyword.substring(first + 1, last);
    }
    
    // -----------------------------------------------------------------------------------
    
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo)
    {
        // A single methodology's result is returned as is, so a null from it stays null. With
        // several methodologies, StringBuilder.append turns a null result into the text "null". An
        // empty list, which is possible when the only token was a bracketless case keyword, gives
        // "".
        if(mappings.size() == 1)
        {
            NameMappingMethodology nmm = mappings.get(0);
            return nmm.performMapping(tx, op, tn, before, cntInfo);
        }
        
        StringBuilder sb = new StringBuilder();
        for(NameMappingMethodology nmm : mappings)
        {
            sb.append(nmm.performMapping(tx, op, tn, before, cntInfo));
        }
        
        return sb.toString();
    }
    
    // -----------------------------------------------------------------------------------
    
    public void logState(StringBuilder sb)
    {
        // Each methodology appends its own description in template order, so the log reads like
        // the parsed template.
        for(NameMappingMethodology nmm : mappings)
        {
            nmm.logState(sb);
        }
    }
    
}
