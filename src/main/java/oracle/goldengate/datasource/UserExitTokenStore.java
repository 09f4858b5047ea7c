/*
 * Caches tokens and environment values fetched over the user exit callback, filling each cache
 * lazily on first access and reusing it until reset. The token getters call the private retrieve
 * methods once per cycle: user tokens every time, GG tokens only when the store was built with
 * includeGGTokens. Each retrieval splits one delimited string into key/value pairs, passing keys
 * through the schema replacer and values through the content replacer when these are set. getEnv
 * keeps its own cache and records misses with a sentinel, so a name is fetched from the callback
 * at most once until reset. Replacers must be set before the first token access to affect it.
 */
package oracle.goldengate.datasource;

import java.util.Map;
import java.util.Set;

import oracle.goldengate.userexit.callback.UECallback;
import oracle.goldengate.util.ContentRegexReplacer;
import oracle.goldengate.util.SchemaRegexReplacer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a TokenStore interface that stores, retrieves Tokens
 * and environment vars from/to a legacy User Exit C datasource.
 */
public class UserExitTokenStore extends TokenStoreFactory.MapTokenStore {
    private static final Logger logger =
        LoggerFactory.getLogger(UserExitTokenStore.class);
    /**
     * Log levels are read once when the class loads, so later level changes are not seen; trace
     * output also requires debug to be enabled.
     */
    private static final boolean isDebugEnabled = logger.isDebugEnabled();
    private static final boolean isTraceEnabled = isDebugEnabled && logger.isTraceEnabled();

    /**
     * Sentinel stored in the env cache for a name the callback returned null for; getEnv turns it
     * back into null.
     */
    protected static final String ENV_UNSET = " (_UNSET_) ";
    /**
     * One shared instance returned for any missing token key, with empty key and value and UNSET
     * status.
     */
    protected static final DsToken TKN_UNSET = new DsToken("", "", DsToken.TokenStatus.UNSET);

    /**
     * A single control character that separates the alternating keys and values in the string the
     * callback returns.
     */
    private static final String TOKEN_DELIMITER = String.valueOf((char)1);
    /**
     * Argument to UECallback.getTokenValue that selects GG tokens; the user indicator selects user
     * tokens.
     */
    private static final String GG_TOKEN_INDICATOR = "G";
    private static final String USER_TOKEN_INDICATOR = "U";

    /**
     * Set once the matching tokens have been copied into the map; cleared by reset so the next
     * access fetches again.
     */
    private boolean hasRetrievedUserTokens = false;
    private boolean hasRetrievedGGTokens = false;
    private ContentRegexReplacer contentRegexReplacer = null;
    private SchemaRegexReplacer schemaRegexReplacer = null;
    /**
     * Only when true do getTokens and getGGTokens fetch GG tokens; the no-argument constructor
     * leaves it false.
     */
    private boolean includeGGTokens = false;

    public UserExitTokenStore() {
        if (isTraceEnabled)
            logger.trace("creating a new, empty UserExitTokenStore");
    }

    public UserExitTokenStore(boolean includeGGTokens) {
        this.includeGGTokens = includeGGTokens;
    }

    @Override
    public void reset() {
        // Clearing both flags makes the next token access fetch again from the callback.
        super.reset();
        this.hasRetrievedGGTokens = false;
        this.hasRetrievedUserTokens = false;
    }

    /**
     * Returns implementation-specific String representing the class
     *
     * @return implementation-specific String representing the class,
     *         prefixed with "UserExit-"
     */
    @Override
    public String toString() {
        return new StringBuilder("UserExit-").append(super.toString()).toString();
    }


    public Set<String> getTokenKeys() {
        return getTokens().keySet();
    }

    /**
     * {@inheritDoc TokenStore.getTokens}
     */
    @Override
    public Map<String, DsToken> getTokens(){
        // Fetches whatever has not been fetched yet; the combined map then comes from the parent.
        if (this.includeGGTokens && !this.hasRetrievedGGTokens) {
            retrieveGGTokens();
        }
        if (!this.hasRetrievedUserTokens) {
            retrieveUserTokens();
        }
        return super.getTokens();
    }

    /**
     * {@inheritDoc TokenStore.getUserTokens}
     */
    @Override
    public Map<String, DsToken> getUserTokens() {
        if (!this.hasRetrievedUserTokens) {
            retrieveUserTokens();
        }
        return super.getUserTokens();
    }

    /**
     * {@inheritDoc TokenStore.getGGTokens}
     */
    @Override
    public Map<String, DsToken> getGGTokens(){
        // Without includeGGTokens this returns what the parent holds, with no fetch from the
        // callback.
        if (includeGGTokens && !this.hasRetrievedGGTokens) {
            retrieveGGTokens();
        }
        return super.getGGTokens(); 
    }

    public DsToken getToken(String key) {
        // Goes through getTokens, so it triggers any pending retrieval and falls back to TKN_UNSET
        // for a missing key.
        return getToken(getTokens(), key);
    }

    public DsToken getUserToken(String key) {
        return getToken(getUserTokens(), key);
    }

    public DsToken getGGToken(String key) {
        return getToken(getGGTokens(), key); 
    }

    @Override
    protected DsToken getToken(final Map<String,DsToken> m, final String key){
        DsToken ret = super.getToken(m, key);
        // Missing tokens are reported as unset rather than null.
        if(ret == null){
            ret = TKN_UNSET;
        }

        return ret;
    }

    private void retrieveGGTokens() {
        String val = UECallback.getTokenValue(GG_TOKEN_INDICATOR);
        if(val != null) {
            // Example, with the delimiter shown as |: "A|x|B" splits into A, x, B, giving A=x and
            // B with an empty value; split drops trailing empty strings, so "A|x|B|" gives the
            // same.
            String[] tokens = val.split(TOKEN_DELIMITER);
            for (int i = 0; i < tokens.length; i+=2) {
                if (schemaRegexReplacer != null) {
                    // Keys are rewritten before they are stored, so lookups must use the replaced
                    // name.
                    tokens[i] = schemaRegexReplacer.executeRegexReplacementString(tokens[i]);
                }
                // An odd element count leaves the last key without a value, and it is stored with
                // an empty string.
                if ((i + 1) >= tokens.length) {
                    super.setGGToken(tokens[i], "");
                } else {
                    if (contentRegexReplacer != null) {
                        tokens[i + 1] = contentRegexReplacer.executeRegexReplacementString(tokens[i + 1]);
                    }
                    super.setGGToken(tokens[i], tokens[i + 1]);
                }
            }
        }

        // Set even when the callback returned null, so a missing token string is not requested
        // again until reset.
        this.hasRetrievedGGTokens = true;
        return;
    }

    private void retrieveUserTokens(){
        String val = UECallback.getTokenValue(USER_TOKEN_INDICATOR);
        if(val != null) {
            String[] tokens = val.split(TOKEN_DELIMITER);
            for (int i = 0; i < tokens.length; i+=2) {
                if (schemaRegexReplacer != null) {
                    // Same parsing as for GG tokens: keys pass through the schema replacer, values
                    // through the content replacer.
                    tokens[i] = schemaRegexReplacer.executeRegexReplacementString(tokens[i]);
                }
                if((i+1) >= tokens.length){
                    super.setUserToken(tokens[i], "");
                } else {
                    if (contentRegexReplacer != null) {
                        tokens[i+1] = contentRegexReplacer.executeRegexReplacementString(tokens[i+1]);
                    }
                    super.setUserToken(tokens[i], tokens[i+1]);
                }
            }
        }
        // Marked done even when nothing came back.
        this.hasRetrievedUserTokens = true;
        return;
    }

    /**
     * {@inheritDoc TokenStore.getEnv}
     */
    @Override
    public String getEnv(final String type, final String name) {
        //Even if we got this value before, it would still be faster to lookup
        //than get over JNI.
        String ret = super.getEnv(type, name);

        if(ret != null) {
            // A cached sentinel means an earlier lookup found nothing, so null is returned without
            // a callback.
            ret = ret.equals(ENV_UNSET) ? null : ret;
            if(isDebugEnabled){
                logger.debug(new StringBuilder("looked-up cached getenv for ")
                    .append("type='").append(type).append("', ")
                    .append("name='").append(name).append("', ")
                    .append("value='").append(ret).append("' ")
                    .append("(cached)").toString());
            }
        }else{
            if(isTraceEnabled){
                logger.trace(new StringBuilder("looking up new getenv for ")
                    .append("type='").append(type).append("', ")
                    .append("name='").append(name).append("'...").toString());
            }
            // Reached only on a cache miss; the result, null included, is cached below.
            ret = UECallback.getEnvValue(type,name);
            if(isDebugEnabled){
                logger.debug(new StringBuilder("lookup getenv result for ")
                    .append("type='").append(type).append("', ")
                    .append("name='").append(name).append("', ")
                    .append("value='").append(ret).append("'").toString());
            }
            //Store it as unset so we don't walk the map again.
            if(ret == null){
                super.setEnv(type, name, ENV_UNSET);
            }else{
                super.setEnv(type, name, ret);
            }
        }

        return ret;
    }

    public TokenStore newStore(){
        // The new store has empty caches, no replacers and includeGGTokens false.
        return new UserExitTokenStore();
    }

    public TokenStore newStore(boolean includeGGTokens){
        // Like newStore() but with the given GG-token setting; replacers are not carried over.
        return new UserExitTokenStore(includeGGTokens);
    }

    /**
     * Set the contentRegexReplacer.
     * @param contentRegexReplacer
     */
    public void setContentRegexReplacer(ContentRegexReplacer contentRegexReplacer) {
        // Applies to token values during the next retrieval; values already cached keep their old
        // form.
        this.contentRegexReplacer = contentRegexReplacer;
    }

    /**
     * Set the schemaRegexReplacer.
     * @param schemaRegexReplacer
     */
    public void setSchemaRegexReplacer(SchemaRegexReplacer schemaRegexReplacer) {
        this.schemaRegexReplacer =  schemaRegexReplacer;
    }
}
