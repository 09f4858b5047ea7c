/*
 * Static native methods read and update record columns by position or by name, and look up token
 * and environment values; column failures surface as the checked ColumnMissingException or
 * ColumnInvalidException.
 */
package oracle.goldengate.userexit.callback;

import oracle.goldengate.ue.callback.ColumnInvalidException;
import oracle.goldengate.ue.callback.ColumnMissingException;

/**
 * Native callbacks for reading and updating column, token and environment
 * values from the user exit.
 */
public class UECallback {
    
    /**
     * Updates pass the new value as a String with a type code and length, and declare only
     * ColumnInvalidException.
     */
    public static native void updateColumnValueByIndex   (int position, String value,    
                                                      short type,  int length) 
        throws ColumnInvalidException;

    public static native void updateColumnValueByName    (String colName,String value,    
                                                      short type,  int length) 
        throws ColumnInvalidException;

    /**
     * Reads may also throw ColumnMissingException, which updates never declare.
     */
    public static native String getColumnValueByIndex      (int position,      short type) 
        throws ColumnMissingException, ColumnInvalidException;

    public static native String getColumnValueByName       (String colName,    short type)    
        throws ColumnMissingException, ColumnInvalidException;   
    
    public static native String getTokenValue(String tname);
    /**
     * The default value is passed to native code with the name.
     */
    public static native String getEnvValue(String name, String defaultVal);
}
