package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.ObjectType;

public class NgUtil {
  private static final String CDATA_OPEN = "CDATA[";
  private static final String CDATA_CLOSE = "]";

  /**
   * Unwrap a String in a CDATA element: {@link #CDATA_OPEN} ... {@link #CDATA_CLOSE}.
   *
   * @param orig The wrapped String.
   *
   * @return The unwrapped String which was wrapped by CDATA annotations, or just the original String.
   */
  public static String unwrapCData(final String orig) {
    if (orig == null) {
      return orig;
    }

    // Looks for the first "CDATA[" and the last ']' in the string, e.g. "CDATA[abc]" gives "abc".
    int open = orig.indexOf(CDATA_OPEN);
    int close = orig.lastIndexOf(CDATA_CLOSE);

    // If either marker is missing, or the last ']' comes before the opening marker, the string is
    // returned unchanged.
    if ((open >= 0) && (close >= 0) && (close >= open)) {
      return orig.substring(open + CDATA_OPEN.length(), close);
    } else {
      return orig;
    }
  }

  /**
   * Splits every "]]>" of a value written into a CDATA section across two sections, so the value
   * cannot end the section early: a]]>b becomes a]]]]><![CDATA[>b.
   */
  public static String escapeCData(final String value) {
    return value.replace("]]>", "]]]]><![CDATA[>");
  }

  /**
   * True only for ALTER, DROP or RENAME on a TABLE or MATERIALIZED_VIEW; for example CREATE on a
   * table gives false.
   */
  public static boolean ddlOperationRequiresSchemaChange(DsOperation.OpType opType, ObjectType objectType) {
    boolean schemaChangeRequired = false;
    if ((opType == DsOperation.OpType.ALTER
            || opType == DsOperation.OpType.DROP
            || opType == DsOperation.OpType.RENAME)
        && (objectType == ObjectType.TABLE
            || objectType == ObjectType.MATERIALIZED_VIEW)) {
      schemaChangeRequired = true;
    }
    return schemaChangeRequired;
  }
}
