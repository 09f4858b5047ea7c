/*
 * Holds up to two formatted outputs as StringBuilders, plus schema text, wrapper schema text, a
 * schema fingerprint and a schema suffix. A slot is created on the first getStringBuilder call or
 * replaced by setStringBuilder. It is read back as a String, or as bytes in the configured
 * charset, or in the platform default when that charset is null.
 */
package oracle.goldengate.datasource.format;

import java.nio.charset.Charset;

import oracle.goldengate.format.NgFormattedData;

public class NgStringBuilderFormattedData implements NgFormattedData {
  
  private Charset charset;
  private StringBuilder[] builders;
  private String schema;
  private String wrapperSchema;
  /**
   * Stays 0 until setPayloadSchemaFingerprint is called.
   */
  private long payloadSchemaFingerprint = 0;
  private String schemaSuffix = null;
  
  public NgStringBuilderFormattedData(Charset charset) {
    this.charset = charset;
    builders = new StringBuilder[2];
  }
  
  /**
   * Creates an empty builder for the slot on first use, so later calls append to the same one; the
   * index must be 0 or 1.
   */
  public StringBuilder getStringBuilder(int index) {
    if (builders[index] == null) {
      this.builders[index] = new StringBuilder();
    }
    return builders[index];
  }
  
  /**
   * Discards any builder already in the slot.
   */
  public void setStringBuilder(int index, String jsonString) {
    this.builders[index] = new StringBuilder(jsonString);
  }

  /**
   * Returns null for an unused slot rather than an empty array.
   */
  public byte[] getBytes(int index) {
    if (builders[index] == null) return null;
    if (charset != null) {
      return builders[index].toString().getBytes(charset);
    }
    return builders[index].toString().getBytes();
  }

  public String getString(int index) {
    if (builders[index] == null) return null;
    return builders[index].toString();
  }

  /**
   * Returns the size of the formatted data.
   */
  public int size() {
    int size = 0;

    // Slot 1 is counted only when slot 0 is filled, so a lone slot 1 gives size 0.
    if (builders[0] != null) {
      ++size;
      if (builders[1] != null) {
        ++size;
      }
    }

    return size;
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
    return payloadSchemaFingerprint;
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

  public void setPayloadSchemaFingerprint(long fingerprint) {
    payloadSchemaFingerprint = fingerprint;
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
