package oracle.goldengate.datasource;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A column of an operation, and also a value node.
 * <p>
 * A column holds an optional before image and an optional after image, each a value node
 * ({@link #getBefore()}, {@link #getAfter()}; null when that image is absent or was not
 * captured). A value node holds a text value, SQL NULL ({@link #isValueNull()}), or nothing
 * because the value was not captured ({@link #isMissing()}).
 * <p>
 * On a column, {@link #getValue()}, {@link #isValueNull()}, {@link #getBinary()} and
 * {@link #toString()} answer for its after image, or for its before image when there is no after
 * image; {@link #isMissing()} is true when neither image was captured.
 */
public class DsColumn {
  /** Selects the before or the after image. */
  public enum BeforeAfter {
    BEFORE,
    AFTER
  }

  private enum Kind { COLUMN, VALUE, NULL, MISSING }

  private final Kind kind;
  private final String value;
  private final DsColumn before;
  private final DsColumn after;

  private DsColumn(Kind kind, String value, DsColumn before, DsColumn after) {
    this.kind = kind;
    this.value = value;
    this.before = before;
    this.after = after;
  }

  /**
   * A column with the given images (value nodes, see {@link #value(String)},
   * {@link #nullValue()}, {@link #missingValue()}); null for an image the operation lacks.
   */
  public DsColumn(DsColumn before, DsColumn after) {
    this(Kind.COLUMN, null, before, after);
  }

  /** A value node holding the text; null text gives SQL NULL. */
  public static DsColumn value(String text) {
    return text == null ? nullValue() : new DsColumn(Kind.VALUE, text, null, null);
  }

  /** A value node holding SQL NULL. */
  public static DsColumn nullValue() {
    return new DsColumn(Kind.NULL, null, null, null);
  }

  /** A value node for a value that was not captured. */
  public static DsColumn missingValue() {
    return new DsColumn(Kind.MISSING, null, null, null);
  }

  private static DsColumn present(DsColumn image) {
    return image == null || image.kind == Kind.MISSING ? null : image;
  }

  /** The image this column answers for: after, else before; null if none (or a value node). */
  private DsColumn current() {
    DsColumn a = present(after);
    return a != null ? a : present(before);
  }

  /** Before image; null if absent or not captured. */
  public DsColumn getBefore() {
    return present(before);
  }

  /** After image; null if absent or not captured. */
  public DsColumn getAfter() {
    return present(after);
  }

  public DsColumn getChild(BeforeAfter beforeOrAfter) {
    return beforeOrAfter == BeforeAfter.BEFORE ? getBefore() : getAfter();
  }

  public boolean hasBeforeValue() {
    return getBefore() != null;
  }

  public boolean hasAfterValue() {
    return getAfter() != null;
  }

  /** Text of the before image: "" for SQL NULL, null if there is no before image. */
  public String getBeforeValue() {
    return text(getBefore());
  }

  /** Text of the after image: "" for SQL NULL, null if there is no after image. */
  public String getAfterValue() {
    return text(getAfter());
  }

  private static String text(DsColumn image) {
    if (image == null) {
      return null;
    }
    return image.isValueNull() ? "" : image.getValue();
  }

  /** The value text; null for SQL NULL or a value not captured. */
  public String getValue() {
    if (kind == Kind.COLUMN) {
      DsColumn c = current();
      return c == null ? null : c.getValue();
    }
    return value;
  }

  /** True for SQL NULL (not for an empty string, nor for a value not captured). */
  public boolean isValueNull() {
    if (kind == Kind.COLUMN) {
      DsColumn c = current();
      return c != null && c.isValueNull();
    }
    return kind == Kind.NULL;
  }

  /** True when the value was not captured (for a column: neither image was). */
  public boolean isMissing() {
    return kind == Kind.COLUMN ? current() == null : kind == Kind.MISSING;
  }

  /** The value as UTF-8 bytes; null for SQL NULL or a value not captured. */
  public byte[] getBinary() {
    String v = getValue();
    return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
  }

  public boolean hasBinaryValue() {
    return getValue() != null;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DsColumn)) {
      return false;
    }
    DsColumn o = (DsColumn) obj;
    return kind == o.kind && Objects.equals(value, o.value)
        && Objects.equals(getBefore(), o.getBefore()) && Objects.equals(getAfter(), o.getAfter());
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, value, getBefore(), getAfter());
  }

  /** The value text; "NULL" for SQL NULL, "" for a value not captured. */
  @Override
  public String toString() {
    if (isValueNull()) {
      return "NULL";
    }
    String v = getValue();
    return v == null ? "" : v;
  }
}
