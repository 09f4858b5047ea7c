/*
 * Turns a comma-separated template of tokens such as ${keyword[field].name} into a list of
 * unresolved MetaColumn descriptors, then resolves that list against each replicated operation
 * into value-bearing MetaColumn copies. The constructor splits the template and rejects the first
 * piece not wrapped in ${ and }, then validateAndLoad checks every keyword and its suffix count,
 * appends one descriptor per valid token to metaCols and gathers all keyword errors into one
 * exception. getMetaColumns walks metaCols in template order and builds new columns from the
 * operation, its op type and the configurable op-type letters. A primary-key helper exists only
 * when the template names primarykeycolumns, and metaDataChanged forwards table-name changes to
 * it.
 */
package oracle.goldengate.datasource.metacolumn;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.format.NgUniqueTimestamp;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn.SourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to convert a MetaColumn template to individual MetaColumn elements
 */
public class ConfigurableMetaColumnFactory implements Serializable
{
    /**
     * Logger Handle
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurableMetaColumnFactory.class);

    /**
     * Template delimeter
     */
    private static final String TEMPLATE_DELIM = ",";
    /**
     * Template token prefix
     */
    private static final String TEMPLATE_PREFIX = "${";
    /**
     * Template token suffix
     */
    private static final String TEMPLATE_SUFFIX = "}";
    /**
     * alltokens token type
     */
    private static final String ARGS_ALLTOKENS = "alltokens";
    /**
     * token token type
     */
    private static final String ARGS_TOKEN = "token";
    /**
     * env token type
     */
    private static final String ARGS_ENV = "env";
    /**
     * sys token type
     */
    private static final String ARGS_SYS = "sys";
    /**
     * javaprop token type
     */
    private static final String ARGS_JAVAPROP = "javaprop";
    /**
     * optype token type
     */
    private static final String ARGS_OPTYPE = "optype";
    /**
     * position token type
     */
    public final static String ARGS_POSITION = "position";
    /**
     * timestamp token type
     */
    private static final String ARGS_TIMESTAMP = "timestamp";
    /**
     * catalog token type
     */
    private static final String ARGS_CATALOG = "catalog";
    /**
     * schema token type
     */
    private static final String ARGS_SCHEMA = "schema";
    /**
     * table token type
     */
    private static final String ARGS_TABLE = "table";
    /**
     * objectname token type
     */
    private static final String ARGS_OBJECTNAME = "objectname";
    /**
     * CSN token type
     */
    private static final String ARGS_CSN = "csn";
    /**
     * XID token type
     */
    private static final String ARGS_XID = "xid";
    /**
     * Current TimeStamp token type
     */
    private static final String ARGS_CURRENT_TIMESTAMP = "currenttimestamp";

    /**
     * Current TimeStamp token type in iso 8601 format
     */
    private static final String ARGS_CURRENT_TIMESTAMP_ISO8601 = "currenttimestampiso8601";

    /**
     * Operation sequence number
     */
    private static final String ARGS_OPSEQNO = "opseqno";

    /**
     * TimeStamp microseconds
     */
    private static final String ARGS_TIMESTAMP_MICRO = "timestampmicro";

    /**
     * Current Timestamp in microseconds
     */
    private static final String ARGS_CURRENT_TIMESTAMP_MICRO = "currenttimestampmicro";

    /**
     * static token type
     */
    private static final String ARGS_STATIC = "static";

    /**
     * Transaction Indicator
     */
    private static final String ARGS_TXIND = "txind";

    /**
     * Generate primary key columns.
     */
    private static final String ARGS_PRIMARY_KEY_COLUMNS = "primarykeycolumns";

    /**
     * Original metacolumn template
     */
    private String metaColumnTemplate;
    /**
     * Values written for each operation type
     */
    private String insertOpKey = "I";
    /**
     * Like insertOpKey, these letters are read by getMetaColumns (case OpType) on every call, so
     * the setters below can replace them after construction and later resolutions use the new
     * values.
     */
    private String updateOpKey = "U";
    private String deleteOpKey = "D";
    private String truncateOpKey = "T";
    /**
     * List of MetaColumns
     */
    private List<MetaColumn> metaCols = new ArrayList<MetaColumn>();
    /**
     * Stays null unless validateAndLoad meets a primarykeycolumns token; metaDataChanged tests for
     * null, while getMetaColumns relies on only such templates producing PrimaryKeyColumns
     * descriptors.
     */
    private MetaColumnPrimaryKeyColumns metaColumnPrimaryKeyColumns = null;

    /**
     * Parsing happens entirely here, so a constructed factory always holds a fully validated
     * descriptor list; e.g. "${table}, ${token.TK}" yields a Table descriptor and a Token
     * descriptor named TK.
     */
    public ConfigurableMetaColumnFactory(String metaColumnTemplate) throws MetaColumnException
    {
        this.metaColumnTemplate = metaColumnTemplate;
        // StringTokenizer drops empty pieces, so doubled or trailing commas are ignored and an
        // empty template gives no columns and no error. Every comma splits, so a comma inside a
        // token, such as ${static.a,b}, yields "${static.a" and "b}", which fail the check below.
        StringTokenizer st = new StringTokenizer(metaColumnTemplate, TEMPLATE_DELIM);
        List<String> args = new ArrayList<String>();
        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            // Only the two ends are checked here; the inner text is validated later, so ${} passes
            // this test and is reported as empty by validateAndLoad.
            if (token.startsWith(TEMPLATE_PREFIX) && token.endsWith(TEMPLATE_SUFFIX))
                args.add(token);
            else
                throw new MetaColumnException("MetaColumn Syntax is invalid for '" + token + "'");
        }
        // Keyword errors are collected for all tokens before throwing, so every bad keyword is
        // reported at once rather than one per attempt.
        List<String> errors = validateAndLoad(args);
        if (!errors.isEmpty())
        {
            // Each error goes on its own line after a fixed header, giving one multi-line
            // exception message.
            StringBuffer sb = new StringBuffer();
            sb.append("MetaColumn format contains the following errors:\n");
            for (String error : errors)
            {
                sb.append(error).append("\n");
            }
            throw new MetaColumnException(sb.toString());
        }
    }

    /**
     * Get the list of unresolved metacolumns
     *
     * @return List of unresolved metacolumns
     */
    public List<MetaColumn> getUnresolvedMetaColumns()
    {
        // The live field is returned, not a copy, so a caller that changes this list changes what
        // getMetaColumns resolves afterwards.
        return metaCols;
    }

    /**
     * Get the list of resolved metacolumns
     *
     * @param oper Operation
     * @param opType Operation Type
     * @return List of resolved metacolumns
     */
    public List<MetaColumn> getMetaColumns(Op oper, DsOperation.OpType opType)
    {
        // A new list is built per call and the descriptors in metaCols are only read, so results
        // for one operation are never shared with the next.
        List<MetaColumn> cols = new ArrayList<MetaColumn>();
        for (MetaColumn mc : metaCols)
        {
            switch (mc.getType())
            {
                case AllTokens:
                    // Every token on the operation is copied into a key-to-value map; if two
                    // tokens share a key, the one met later in iteration order overwrites the
                    // earlier.
                    Map<String, String> tokenMap = new HashMap<String, String>();
                    Map<String, DsToken> allTokens = oper.getOperation().getTokens();
                    for (DsToken t : allTokens.values())
                    {
                        String key = t.getKey();
                        String value = t.getValue();
                        tokenMap.put(key, value);
                    }
                    cols.add(new MetaColumn(mc, tokenMap));
                    break;
                case Token:
                    String tokenValue = null;
                    // A token absent from this operation still yields a column, built with a null
                    // value, rather than being skipped.
                    DsToken token = oper.getToken(mc.getSimpleName());
                    if (token != null)
                    {
                        tokenValue = token.getValue();
                    }
                    cols.add(new MetaColumn(mc, tokenValue));
                    break;
                case SysEnv:
                case JavaProp:
                    // Both kinds were given their values during parsing (the Java property is read
                    // once, just as the environment variable is), so the single-argument form
                    // carries that stored value forward.
                    cols.add(new MetaColumn(mc));
                    break;
                case GGEnv:
                    /* The simplename maybe a key value pair */
                    MetaColumn env = null;
                    {
                        // The env checks in validateAndLoad allow only one or two names, so args has
                        // length 1 or 2 here. Two names go to getEnv as name and sub-key; one name
                        // goes with a null sub-key.
                        String[] args = mc.getSimpleName().split("\\.");
                        if (args.length == 2)
                        {
                            env = new MetaColumn(mc, oper.getEnv(args[0], args[1]));
                        }
                        else
                        {
                            env = new MetaColumn(mc, oper.getEnv(args[0], null));
                        }
                        cols.add(env);
                    }
                    break;
                // The checks run insert, update, delete, truncate in that order; an op type
                // matching none of them adds no column, so the returned list can then be shorter
                // than metaCols.
                case OpType:
                    if (opType.isInsert())
                        cols.add(new MetaColumn(mc, insertOpKey));
                    else if (opType.isUpdate())
                        cols.add(new MetaColumn(mc, updateOpKey));
                    else if (opType.isDelete())
                        cols.add(new MetaColumn(mc, deleteOpKey));
                    else if (opType.isTruncate())
                        cols.add(new MetaColumn(mc, truncateOpKey));
                    break;
                case Position:
                    cols.add(new MetaColumn(mc, oper.getPosition()));
                    break;
                case TimeStamp:
                    cols.add(new MetaColumn(mc, oper.getTimestamp()));
                    break;
                case Catalog:
                    cols.add(new MetaColumn(mc, oper.getTableName().getOriginalCatalogName()));
                    break;
                case Schema:
                    cols.add(new MetaColumn(mc, oper.getTableName().getOriginalSchemaName()));
                    break;
                case Table:
                    cols.add(new MetaColumn(mc, oper.getTableName().getOriginalShortName()));
                    break;
                case ObjectName:
                    cols.add(new MetaColumn(mc, oper.getTableName().getOriginalName()));
                    break;
                case CSN:
                    // A null CSN, or an empty CSN when a default was parsed in validateAndLoad, takes the
                    // single-argument form. An empty CSN with no default is passed on as an empty
                    // string.
                    String csn = oper.getCsnStr();
                    if (csn == null)
                    { // Good we got a Null CSN.
                        cols.add(new MetaColumn(mc));
                        break;
                    }
                    if (csn.isEmpty())
                    { // Bad, we should have a valid CSN.
                        if (mc.getValue() != null)
                        { // Empty is ok only if we have specified a valid value.
                            cols.add(new MetaColumn(mc));
                            break;
                        }

                        cols.add(new MetaColumn(mc, csn));
                        break;
                    }
                    cols.add(new MetaColumn(mc, csn));
                    break;
                case XID:
                    cols.add(new MetaColumn(mc, oper.getXidStr()));
                    break;
                case CurrentTimeStamp:
                    // A new timestamp is requested for each such column on each call, so values
                    // track resolution time, not the operation's own timestamp.
                    cols.add(new MetaColumn(mc, NgUniqueTimestamp.generateUniqueTimestamp(false))); // default to non -iso 8601 format
                    break;
                case CurrentTimeStampISO8601:
                    cols.add(new MetaColumn(mc, NgUniqueTimestamp.generateUniqueTimestamp(true)));
                    break;
                case OpSeqno:
                    // The sequence number is converted to a string here, whereas the two
                    // microsecond cases pass a long.
                    cols.add(new MetaColumn(mc, String.valueOf(oper.getOperationSeqno())));
                    break;
                case TimeStampMicro:
                    // The operation's commit-time Instant is read through its timestamp wrapper,
                    // not through oper.getTimestamp as the TimeStamp case does.
                    Instant instant = oper.getOperation().getTimestamp().getInstant();
                    // Change from nanosecond to microseconds.
                    long microsecondsAfterEpoch = (instant.getEpochSecond() * 1_000_000) + (instant.getNano() / 1_000);
                    cols.add(new MetaColumn(mc, microsecondsAfterEpoch));
                    break;
                case CurrentTimeStampMicro:
                    cols.add(new MetaColumn(mc, NgUniqueTimestamp.generateUniqueTimestampMicro()));
                    break;
                case Static:
                    cols.add(new MetaColumn(mc));
                    break;
                case Txind:
                    // A null transaction state passes a null value, so the column is still
                    // emitted.
                    String txState = null;
                    if (oper.getTxState() != null)
                    {
                        txState = oper.getTxState().getChar();
                    }
                    cols.add(new MetaColumn(mc, txState));
                    break;
                case PrimaryKeyColumns:
                    // This field is non-null only when the template named primarykeycolumns, and
                    // only such columns reach this case. initPrimaryKeyColumnsObject in validateAndLoad must
                    // run during parsing for this call to work.
                    List<String> primaryKeyColList = metaColumnPrimaryKeyColumns.getPrimaryKeyColumnsList(oper);
                    cols.add(new MetaColumn(mc, primaryKeyColList));
                    break;
            }
        }
        return cols;
    }

    /**
     * This method validates and loads each meta-column into their in-memory
     * representation.
     *
     * @param args List of processed metacolumn tokens
     * @return List of errors
     */
    private List<String> validateAndLoad(List<String> args)
    {
        // A bad token adds an error and no descriptor, and the loop carries on, so later tokens
        // are still checked and loaded.
        List<String> errors = new ArrayList<String>();
        for (String arg : args)
        {
            // Strips the two-character ${ and the one-character }, then trims; "${ token[fld].TK
            // }" becomes "token[fld].TK".
            String token = arg.substring(TEMPLATE_PREFIX.length(), arg.length()-1).trim();
            if (token.isEmpty())
            {
                errors.add("Token Syntax for '" + arg + "' is empty");
                continue;
            }

            // parts[0] holds the keyword with its optional bracketed field name and later parts
            // are names. String.split drops trailing empty strings, so "${token.}" gives one part
            // and is reported as missing a name; a field name holding a dot is cut at the dot,
            // leaving no closing bracket, so the keyword is then unknown.
            String[] parts = token.split("\\.");
            String keyword = parseKeyword(parts[0]);
            // Lowercasing makes keyword matching case-insensitive, e.g. ${TABLE} matches table,
            // while names and field names keep their case.
            keyword = keyword.toLowerCase();
            String fieldName = parseFieldName(parts[0]);
            switch (keyword)
            {
                case ARGS_ALLTOKENS:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    // For keywords that take no suffix, the whole token, bracketed field name
                    // included (e.g. "table[tbl]"), is passed as both the first and second
                    // MetaColumn argument.
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.AllTokens));
                    break;
                case ARGS_TOKEN:
                    if (parts.length < 2)
                    {
                        errors.add("Token Name not specified for '" + arg + "'");
                        break;
                    }
                    if (parts.length > 2)
                    {
                        errors.add("Invalid Token Name  for '" + arg + "', has more than one suffix");
                        break;
                    }
                    // This name is what getMetaColumns passes to oper.getToken for each operation.
                    String simpleName = parts[1];
                    metaCols.add(new MetaColumn(token, simpleName, fieldName, SourceType.Token));
                    break;
                case ARGS_CATALOG:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.Catalog));
                    break;
                case ARGS_SCHEMA:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.Schema));
                    break;
                case ARGS_TABLE:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.Table));
                    break;
                case ARGS_OBJECTNAME:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.ObjectName));
                    break;
                case ARGS_CSN:
                {
                    // Accepts ${csn}, ${csn.x} or ${csn.x.y}; any names after csn are rejoined by
                    // concat into the descriptor's value, which getMetaColumns checks when an
                    // operation's CSN is empty.
                    if (parts.length > 3)
                    {
                        errors.add("Only a maximum of 2 Names can be specified for '" + arg + "'");
                        break;
                    }
                    String csnDefault = null;
                    if (parts.length > 1)
                    {
                        csnDefault = concat(parts);
                    }
                    // Unlike the other keywords, the second argument is the lowercased keyword
                    // "csn" rather than the whole token.
                    metaCols.add(new MetaColumn(token, keyword, fieldName, SourceType.CSN, csnDefault));
                }
                    break;
                case ARGS_XID:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.XID));
                    break;
                case ARGS_POSITION:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.Position));
                    break;
                case ARGS_TIMESTAMP:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.TimeStamp));
                    break;
                case ARGS_OPTYPE:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.OpType));
                    break;
                case ARGS_OPSEQNO:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.OpSeqno));
                    break;
                /**
                 * A valid syntax for the following could be:
                 * ${env.REPLICAT_NAME}, ${env.REPLICAT_NAME.xxxyyy}.
                 */
                case ARGS_ENV:
                {
                    if (parts.length < 2)
                    {
                        errors.add("Env Name not specified for '" + arg + "'");
                        break;
                    }
                    // Capping at two names keeps the dot split in getMetaColumns (case GGEnv) to
                    // one or two entries.
                    if (parts.length > 3)
                    {
                        errors.add("Only a maximum of 2 Names can be specified for '" + arg + "'");
                        break;
                    }
                    // Rejoins the names after "env" with dots, e.g. "env.REPLICAT_NAME.xxxyyy"
                    // gives "REPLICAT_NAME.xxxyyy". getMetaColumns (case GGEnv) splits this again.
                    StringBuilder simple = new StringBuilder();
                    for (int i = 1; i < parts.length; i++)
                    {
                        simple.append(parts[i]);
                        if (i < parts.length - 1)
                            simple.append(".");
                    }
                    metaCols.add(new MetaColumn(token, simple.toString(), fieldName, SourceType.GGEnv));
                }
                    break;
                case ARGS_SYS:
                    // Any number of names is accepted; concat rejoins them with dots, so
                    // ${sys.A.B} reads the variable named "A.B".
                    if (parts.length < 2)
                    {
                        errors.add("Sys Name missing for '" + arg + "'");
                        break;
                    }
                    // The environment variable is read once, here, when the template is parsed,
                    // and the value is kept in the column. getMetaColumns (case SysEnv) reuses it, so later
                    // changes to the process environment are never seen.
                    metaCols.add(new MetaColumn(token, concat(parts), fieldName, SourceType.SysEnv, System.getenv(concat(parts))));
                    break;
                case ARGS_JAVAPROP:
                    if (parts.length < 2)
                    {
                        errors.add("Java Property Name missing for '" + arg + "'");
                        break;
                    }
                    // ${javaprop.user.dir} looks up the property "user.dir", since concat rejoins
                    // the dot-split parts.
                    metaCols.add(new MetaColumn(token, concat(parts), fieldName, SourceType.JavaProp, System.getProperty(concat(parts))));
                    break;
                case ARGS_CURRENT_TIMESTAMP:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.CurrentTimeStamp));
                    break;
                case ARGS_CURRENT_TIMESTAMP_ISO8601:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.CurrentTimeStampISO8601));
                    break;
                case ARGS_TIMESTAMP_MICRO:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.TimeStampMicro));
                    break;
                case ARGS_CURRENT_TIMESTAMP_MICRO:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.CurrentTimeStampMicro));
                    break;
                case ARGS_STATIC:
                    // The text after "static." is both the name and the value, e.g. ${static.abc}
                    // yields "abc" and ${static.a.b} yields "a.b".
                    if (parts.length < 2)
                    {
                        errors.add("Static property missing for '" + arg + "'");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, concat(parts), fieldName, SourceType.Static, concat(parts)));
                    break;
                case ARGS_TXIND:
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.Txind));
                    break;
                case ARGS_PRIMARY_KEY_COLUMNS:
                    // The helper is created before the suffix check, so even a rejected
                    // ${primarykeycolumns.x} creates it; the constructor then throws, so this has
                    // no lasting effect.
                    initPrimaryKeyColumnsObject();
                    if (parts.length > 1)
                    {
                        errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
                        break;
                    }
                    metaCols.add(new MetaColumn(token, token, fieldName, SourceType.PrimaryKeyColumns));
                    break;
                default:
                    // Also reached when brackets leave text the switch cannot match, such as
                    // "table[a" from a dotted field name.
                    errors.add("Unknown Token type for '" + arg + "'");
                    break;
            }
        }
        return errors;
    }

    /**
     * Strips an optional bracketed field name from the keyword part.
     *
     * @param part Token string
     * @return Keyword without the bracketed field name
     */
    private String parseKeyword(String part)
    {
        // Uses the first [ and first ]; "table[fld]" gives "table", and any text after ] is
        // dropped from the keyword. With a bracket missing, or ] before [, the part is returned
        // whole and usually fails the keyword match.
        int openingBracket = part.indexOf("[");
        int closingBracket = part.indexOf("]");
        if (openingBracket >= 0 && closingBracket >= 0 && closingBracket >= openingBracket)
        {
            return part.substring(0, openingBracket);
        }
        return part;
    }

    /**
     * Extracts the bracketed field name from the keyword part.
     *
     * @param part Token string
     * @return Field name, or null if absent or empty
     */
    private String parseFieldName(String part)
    {
        // Applies the same bracket test as parseKeyword so the two always agree; "schema[s1]"
        // gives "s1", while "schema[]" and a part without brackets both give null.
        int openingBracket = part.indexOf("[");
        int closingBracket = part.indexOf("]");
        if (openingBracket >= 0 && closingBracket >= 0 && closingBracket >= openingBracket)
        {
            String fieldName = part.substring(openingBracket + 1, closingBracket);
            if (fieldName.isEmpty())
            {
                fieldName = null;
            }
            return fieldName;
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Prints the original template, then each descriptor on its own tab-indented line inside
        // braces.
        StringBuffer sb = new StringBuffer();
        sb.append("MetaColumn Template(" + metaColumnTemplate + ") Elements:\n{\n");
        for (MetaColumn col : metaCols)
        {
            sb.append("\t").append(col.toString()).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * @param parts Token parts, the first being the keyword
     * @return Concatenated name
     */
    private String concat(String[] parts)
    {
        // Joins parts[1] onward with dots, undoing the earlier split; two parts return parts[1]
        // directly. A single part would give an empty string, but every caller checks for at least
        // two parts first.
        if (parts.length == 2)
        {
            return parts[1];
        }
        StringBuffer sb = new StringBuffer();

        for (int i = 1; i < parts.length; i++)
        {
            sb.append(parts[i]);
            if (i < parts.length - 1)
                sb.append(".");
        }
        return sb.toString();
    }

    public String getInsertOpKey()
    {
        return insertOpKey;
    }

    /**
     * Resolution reads these fields on each call, so a change here affects all later
     * getMetaColumns results.
     */
    public void setInsertOpKey(String insertOpKey)
    {
        this.insertOpKey = insertOpKey;
    }

    public String getUpdateOpKey()
    {
        return updateOpKey;
    }

    public void setUpdateOpKey(String updateOpKey)
    {
        this.updateOpKey = updateOpKey;
    }

    public String getDeleteOpKey()
    {
        return deleteOpKey;
    }

    public void setDeleteOpKey(String deleteOpKey)
    {
        this.deleteOpKey = deleteOpKey;
    }

    public String getTruncateOpKey()
    {
        return truncateOpKey;
    }

    public void setTruncateOpKey(String truncateOpKey)
    {
        this.truncateOpKey = truncateOpKey;
    }

    /**
     * Repeated primarykeycolumns tokens share one helper because it is created only while the
     * field is null.
     */
    private void initPrimaryKeyColumnsObject()
    {
        if (metaColumnPrimaryKeyColumns == null)
        {
            metaColumnPrimaryKeyColumns = new MetaColumnPrimaryKeyColumns();
        }

    }
    /**
     * tmeta is read only when the primary-key helper exists, so without a primarykeycolumns token
     * this call does nothing, even for a null argument.
     */
    public void metaDataChanged(TableMetaData tmeta)
    {
        if (metaColumnPrimaryKeyColumns != null)
        {
            String tableName = tmeta.getTableName().getOriginalName();
            metaColumnPrimaryKeyColumns.metaDataChanged(tableName);
        }
    }

}
