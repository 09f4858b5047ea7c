/*
 * Collects characters into a list of string tokens for the template tokenizer. add appends to the
 * current token, end closes it, and getTokens returns everything closed so far. The builder is
 * created lazily on the first add after an end, which keeps empty tokens out of the list.
 */
package oracle.goldengate.datasource.mapping;

import java.util.LinkedList;
import java.util.List;

public class TokenAccumulator
{
    // -----------------------------------------------------------------------------------
    
    private List<String> tokens = new LinkedList<>(); 
    /**
     * Null between tokens, and non-null only while a token is being built.
     */
    private StringBuilder sb;
    
    // -----------------------------------------------------------------------------------
    
    public TokenAccumulator()
    {
        super();
    }

    // -----------------------------------------------------------------------------------
    
    public void add(char c)
    {
        checkStringBuilder();
        sb.append(c);
    }
    
    // -----------------------------------------------------------------------------------
    
    public void end()
    {
        // Calling end with nothing pending does nothing, so back-to-back keywords such as
        // "${a}${b}" produce no empty token between them.
        if(sb != null)
        {
            tokens.add(sb.toString());
            sb = null;
        }
    }
    
    // -----------------------------------------------------------------------------------
    
    private void checkStringBuilder()
    {
        if(sb == null)
            sb = new StringBuilder();
    }
    
    // -----------------------------------------------------------------------------------
    
    public List<String> getTokens()
    {
        // Returns the live list rather than a copy. Characters added since the last end are not
        // included until end is called.
        return tokens;
    }
}
