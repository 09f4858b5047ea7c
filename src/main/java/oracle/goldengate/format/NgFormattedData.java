package oracle.goldengate.format;

/**
 * Formatted output of a formatter: one or more parts (e.g. key and value), each readable as
 * bytes or as text, plus the schema texts that describe them.
 */
public interface NgFormattedData {

    /** @return number of parts */
    int size();

    /** @return part {@code index} as bytes, or null if it is not set */
    byte[] getBytes(int index);

    /** @return part {@code index} as text, or null if it is not set */
    String getString(int index);

    String getSchemaAsString();

    byte[] getSchemaAsBytes();

    void setSchemaString(String schemaString);

    String getWrapperSchemaAsString();

    byte[] getWrapperSchemaAsBytes();

    void setWrapperSchemaString(String wrapperSchemaString);

    long getPayloadSchemaFingerprint();

    String getSchemaSuffix();

    void setSchemaSuffix(String suffix);
}
