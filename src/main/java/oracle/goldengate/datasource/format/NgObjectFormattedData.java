package oracle.goldengate.datasource.format;

import java.nio.charset.Charset;

import oracle.goldengate.format.NgFormattedData;

/**
 * NgFormattedData contains data and metadata in an object format.
 * In general, it is expected that if serialization is requested,
 * that the request will fail if the object cannot be serialized.
 *
 * For those formatters that are generating objects that implicitly
 * contain metadata, the schemaString, wrapperSchemaString, and payloadSchemaFingerprint
 * will not be populated, and serialization will not be allowed.
 */
public class NgObjectFormattedData implements NgFormattedData {
  
  /**
   * Two slots each. setObject and setSchema fill slot 0 first, then slot 1, and any later call
   * overwrites slot 1.
   */
  private Object[] objects;
  private Object[] schemas;
  private String schemaSuffix = null;
  
  private Charset charset = null;
  
  /**
   * These strings are set apart from the setSchema objects; getSchemaAsString returns only the
   * string.
   */
  private String schema;
  private String wrapperSchema;

  public NgObjectFormattedData(Charset charset) {
    this.charset = charset;
    objects = new Object[2];
    schemas = new Object[2];
  }
  
  /**
   * Returns the size of the formatted data.
   */
  @Override
  public int size() {
    int size = 0;

    if (objects[0] != null) {
      ++size;
      if (objects[1] != null) {
        ++size;
      }
    }

    return size;
  }

  /** 
   *  Return Objects, based on appropriate supporting data structures, since there are
   *  a variety of data structures supported.
   */
  public Object getObjects(int index) {
    return objects[index];
  }
  
  public Object getSchemas(int index) {
    return schemas[index];
  }
  
  /**
   * Sets object.  This may be bytes that are already serialized or a generic object that will be serialized later.
   * @param obj
   */
  public void setObject(Object obj) {
    // Passing null leaves slot 0 empty, so the next call still lands in slot 0.
    if (objects[0] == null) {
      objects[0] = obj;
    } else {
      objects[1] = obj;
    }
  }

  public void setSchema(Object schema) {
    if (schemas[0] == null) {
      schemas[0] = schema;
    } else {
      schemas[1] = schema;
    }
  }
  
  /**
   * The stored objects need not be bytes or text, so byte and String access always throw; callers
   * read them through getObjects.
   */
  @Override
  public byte[] getBytes(int index) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public String getString(int index) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public String getSchemaAsString() {
    return schema;
  }

  @Override
  public byte[] getSchemaAsBytes() {
    if (schema == null) { return null; }
    
    if (charset == null) {
      return schema.getBytes();
    } else {
      return schema.getBytes(charset);
    }
  }

  @Override
  public long getPayloadSchemaFingerprint() {
    // Always throws, where the other containers return a stored value that defaults to 0.
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public String getWrapperSchemaAsString() {
    return wrapperSchema;
  }

  @Override
  public byte[] getWrapperSchemaAsBytes() {
    if (wrapperSchema == null) { return null; }
    
    if (charset == null) {
      return wrapperSchema.getBytes();
    } else {
      return wrapperSchema.getBytes(charset);
    }
  }

  public String getSchemaSuffix() {
    return schemaSuffix;
  }

  public void setSchemaSuffix(String suffix) {
    this.schemaSuffix = suffix;
  }

  @Override
  public void setSchemaString(String schemaString) {
    schema = schemaString;
  }

  @Override
  public void setWrapperSchemaString(String wrapperSchemaString) {
    wrapperSchema = wrapperSchemaString;
  }
}
