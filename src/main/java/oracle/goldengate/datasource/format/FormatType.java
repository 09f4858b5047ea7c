/*
 * Maps each named output format to a newly built, preconfigured formatter, and checks whether a
 * string names one of those formats. getFormatter switches on the constant, builds the matching
 * formatter and sets its mode, delimiter or header/footer flags before returning it; isValid
 * compares a string against every constant's exact name.
 */
package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.TxOpMode;

/**
 *
 * <p>Enum for different {@link DsFormatter} implementation types.
 *
 * @see DsFormatter
 */
public enum FormatType {
  xml, tx2xml, xml2, minxml, csv, fixed, text, logdump;
  /**
   *
   * @return a new formatter instance for this format type
   */
  public DsFormatter getFormatter() {
    DsFormatterAdapter adapter = null;

    switch (this) {
    case xml: {
      GenericXmlFormatter f = new GenericXmlFormatter(TxOpMode.op);
      f.setUseFooter(false);
      f.setUseHeader(false);
      adapter = f;
      break;
    }
    case tx2xml: {
      // Unlike xml, tx2xml builds a transaction-mode XML formatter with both header and footer
      // turned on.
      GenericXmlFormatter f = new GenericXmlFormatter(TxOpMode.tx);
      f.setUseFooter(true);
      f.setUseHeader(true);
      adapter = f;
      break;
    }

    case xml2: {
      XmlMessageFormatter f = new XmlMessageFormatter(TxOpMode.op);
      adapter = f;
      break;
    }

    case minxml: {
      MinXmlFormatter f = new MinXmlFormatter();
      adapter = f;
      break;
    }

    case csv: {
      // csv and fixed share FixedFormatter: csv is variable-length with a "," delimiter, fixed is
      // fixed-length with an empty delimiter.
      FixedFormatter f = new FixedFormatter();
      f.setFixedLength(false);
      f.setDelim(",");

      adapter = f;
      break;
    }

    case fixed: {
      FixedFormatter f = new FixedFormatter();
      f.setFixedLength(true);
      f.setDelim("");

      adapter = f;
      break;
    }


    case text: {
      SimpleTextFormatter f = new SimpleTextFormatter();
      f.setMode(TxOpMode.op);

      adapter = f;
      break;
    }

    case logdump: {
      LogdumpFormatter f = new LogdumpFormatter();
      f.setMode(TxOpMode.op);

      adapter = f;
      break;
    }

    }

    // Every current constant has a case, so this is non-null for each of them; a constant with no
    // case would return null.
    return adapter;
  }

  /**
   * @param s The string name of a FormatType enum
   * @return true if the string has a corresponding FormatType enum value
   */
  public static boolean isValid(final String s) {
    boolean isFound = false;
    // Null or empty returns false before the loop; matching is case-sensitive, so "csv" is true
    // but "CSV" is false.
    if ((s == null) || "".equals(s)) {
      return isFound;
    }

    for (FormatType f : FormatType.values()) {
      if (f.name().equals(s)) {
        isFound = true;
        break;
      }
    }

    return isFound;
  }
}
