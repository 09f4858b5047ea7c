package oracle.goldengate.datasource;

/**
 * A named token attached to an operation.
 */
public class DsToken {
  /** Whether the token holds a value. */
  public enum TokenStatus {
    SET,
    UNSET
  }

  private final String key;
  private final String value;
  private final TokenStatus status;

  public DsToken(String key, String value, TokenStatus status) {
    this.key = key;
    this.value = value;
    this.status = status;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}
