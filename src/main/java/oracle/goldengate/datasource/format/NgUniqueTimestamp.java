/*
 * Produces timestamps that differ between calls, as an Instant, as microseconds since the epoch or
 * as text, from static state shared by every caller. A new millisecond resets the microsecond
 * counter, and repeat calls within one millisecond move forward one microsecond each.
 */
package oracle.goldengate.datasource.format;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import oracle.goldengate.util.DateString;

public class NgUniqueTimestamp {
  private static long previous = 0;
  private static long micro = 0; 
  private static Instant instant = Instant.EPOCH;
  private static int counter = 0;
  private static String format = "";

  private final static DateTimeFormatter ISO_8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
      .withZone(ZoneId.systemDefault());
  private final static DateTimeFormatter NON_ISO_8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
      .withZone(ZoneId.systemDefault());

  // Within the same millisecond, advances by one microsecond, up to 999 times.
  private static void generateUniqueTimestamp() {
    long now = System.currentTimeMillis();
    // For example, a first call at 1000 ms gives micro 1000000, and a second call in that
    // millisecond gives 1000001; after 999 steps the value stops advancing and repeats.
    if (previous != now) {
      counter = 0;
      previous = now;
      micro = now * 1000;
      instant = Instant.ofEpochMilli(now);
    } else {
      if (counter < 999) {
        counter++;
        instant = instant.plusNanos(1000);
        micro++;
      }
    }
  }

  /* 
   * Generate a unique timestamp as an Instant.
   */
  public static Instant generateUniqueTimestampInstant() {
    generateUniqueTimestamp();
    return instant;
  }

  public static long generateUniqueTimestampMicro() {
    generateUniqueTimestamp();
    return micro;
  }

  public static String generateUniqueTimestamp(boolean iso8601) {
    generateUniqueTimestamp();

    // A configured DateString formatter takes precedence over both fixed patterns.
    if (DateString.isFormatterConfigured()) {
      return DateString.format(instant);
    } else {
      if (iso8601) {
        return ISO_8601.format(instant);
      } else {
        return NON_ISO_8601.format(instant);
      }
    }
  }
}
