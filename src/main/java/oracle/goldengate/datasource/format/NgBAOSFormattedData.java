package oracle.goldengate.datasource.format;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import oracle.goldengate.format.NgFormattedData;

/**
 * Stores formatted data output in {@link ByteArrayOutputStream}, allocation of the ByteArrayOutputStream will be
 * delayed until {@link #getByteArrayOutputStream(int)} is called.
 */
public class NgBAOSFormattedData implements NgFormattedData {
  
  /**
   * Exactly two slots, 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
   */
  private ByteArrayOutputStream[] streams;
  private String schema;
  private String wrapperSchema;
  private Charset charset = null;
  private boolean isDataBinary = false;
  private long payloadSchemaFingerprint = 0;
  private String schemaSuffix = null;

  public NgBAOSFormattedData() {
    streams = new ByteArrayOutputStream[2];
  }
  
  /**
   * Sets whether the output of the formatted data is binary.
   *
   * @param binary true if the output is binary and cannot be converted to a String.
   */
  public NgBAOSFormattedData(boolean binary) {
    this();
    isDataBinary = binary;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  /**
   * Allocates the requested {@link ByteArrayOutputStream} if needed.
   *
   * @param index Index of the entry to return.
   *
   * @return a reference to the requested {@link ByteArrayOutputStream}.
   */
  public ByteArrayOutputStream getByteArrayOutputStream(int index) {
    // Created on first request, so slots never asked for stay null and size() leaves them out.
    if (streams[index] == null) {
      streams[index] = new ByteArrayOutputStream();
    }

    return streams[index];
  }

  public byte[] getBytes(int index) {
    if (streams[index] == null) {
      // A slot that was never allocated gives null, not an empty array.
      return null;
    }
    return streams[index].toByteArray();
  }

  public String getString(int index) {
    // Checked before the null check, so binary data throws even for a slot that was never
    // allocated.
    if (isDataBinary) {
      throw new UnsupportedOperationException("The output of the formatted data"
          + " is binary, conversion to String is unsupported.");
    }
    if (streams[index] == null) {
      return null;
    }
    if (charset != null) {
      return new String(getBytes(index), charset);
    }
    // Without a charset the platform default charset decodes the bytes.
    return new String(getBytes(index));
  }

  /**
   * Returns the size of the object.
   */
  @Override
  public int size() {
    // Slot 1 is counted only when slot 0 exists; slot 1 alone gives a size of 0.
    int size = 0;

    if (streams[0] != null) {
      ++size;
      if (streams[1] != null) {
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
    }
    else {
      return schema.getBytes(charset);
    }
  }

  @Override
  public void setSchemaString(String schemaString) {
    schema = schemaString;
  }

  @Override
  public void setWrapperSchemaString(String wrapperSchemaString) {
    wrapperSchema = wrapperSchemaString;
  }

  @Override
  public long getPayloadSchemaFingerprint() {
    return payloadSchemaFingerprint;
  }

  public void setPayloadSchemaFingerprint(long fingerprint) {
    payloadSchemaFingerprint = fingerprint;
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
    }
    else {
      return wrapperSchema.getBytes(charset);
    }
  }

  @Override
  public String getSchemaSuffix() {
    return schemaSuffix;
  }

  @Override
  public void setSchemaSuffix(String suffix) {
    this.schemaSuffix = suffix;
  }
}
