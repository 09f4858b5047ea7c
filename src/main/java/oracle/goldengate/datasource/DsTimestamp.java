package oracle.goldengate.datasource;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Timestamp of an operation, from its text "yyyy-MM-dd HH:mm:ss[.ffffff]" read as UTC.
 */
public class DsTimestamp {
  private final String text;

  DsTimestamp(String text) {
    this.text = text;
  }

  public Instant getInstant() {
    return LocalDateTime.parse(text.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC);
  }
}
