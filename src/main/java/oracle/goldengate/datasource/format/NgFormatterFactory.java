/*
 * Maps a format setting to a new NgFormatter instance by trying three routes in order. A template
 * file name must end in a "vm" extension and is passed to the Velocity template formatter's String
 * constructor. A short name is matched in any letter case against the FormatterImpl constants, and
 * its class is built with no arguments. Failing both, the setting itself is taken as a class name.
 * The first route that yields an object wins, and a null result at the end becomes a
 * ConfigException.
 */
package oracle.goldengate.datasource.format;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgFormatterFactory {
  /**
   * Each constant pairs a short format name with the class that implements it; several names share
   * one class, such as json and json_op, or avro and avro_row, so they act as aliases.
   */
  private static enum FormatterImpl
  {
    velocityTemplate("oracle.goldengate.format.velocity.VelocityTemplateFormatter",
        "The Velocity Template formatter."),
    delimitedtext("oracle.goldengate.format.text.DelimitedTextFormatter",
        "The Delimited Text formatter, row style output."),
    delimitedtext_row("oracle.goldengate.format.text.DelimitedTextFormatter",
        "The Delimited Text formatter, row style output."),
    delimitedtext_op("oracle.goldengate.format.text.DelimitedTextOpFormatter",
        "The Delimited Text formatter, operation style output."),
    binary("oracle.goldengate.format.text.BinaryTextFormatter",
       "The Length Delimited formatter."),
    json("oracle.goldengate.format.json.JsonOpFormatter",
        "The JSON operation formatter."),
    json_op("oracle.goldengate.format.json.JsonOpFormatter",
        "The JSON operation formatter."),
    json_row("oracle.goldengate.format.json.JsonRowFormatter",
        "The JSON row formatter."),
    avro("oracle.goldengate.format.avro.AvroRowFormatter",
        "The Avro formatter, row style output."),
    avro_row("oracle.goldengate.format.avro.AvroRowFormatter",
        "The Avro formatter, row style output."),
    avro_op("oracle.goldengate.format.avro.AvroOperationFormatter",
        "The Avro formatter, operation style output."),
    xml("oracle.goldengate.format.xml.XmlFormatter",
        "The XML formatter."),
    avro_row_ocf("oracle.goldengate.format.avro.AvroHDFSRowFormatter",
        "The Avro formatted, row style output for, Object Container File format."),
    avro_op_ocf("oracle.goldengate.format.avro.AvroHDFSOperationFormatter",
        "The Avro formatted, operation style output for, Object Container File format."),
    sequencefile("oracle.goldengate.format.text.SequenceFileFormatter",
        "Extension of \"delimitedtext\" formatter, with line delimiter set to an empty string");

    private final String formatterClassName;
    private final String description;
    FormatterImpl(String className, String description) {
      this.formatterClassName = className;
      this.description = description;
    }
    
    public String getClassName() {
      return this.formatterClassName;
    }
    
    public String getDescription() {
      return this.description;
    }
    
    /**
     * Returns false for null or empty input; otherwise returns true only if some constant name
     * equals the text ignoring case, so "JSON_ROW" is accepted.
     */
    public static boolean isValid(String s)
    {
      if (s == null || s.isEmpty()) return false;

      for (FormatterImpl f : FormatterImpl.values())
      {
        if (f.name().equalsIgnoreCase(s)) return true;
      }
      return false;
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(NgFormatterFactory.class);

  public static NgFormatter getFormatter(String fmt) throws ConfigException {
    NgFormatter formatter = null;
    FormatterImpl formatterImpl = null;

    if (fmt == null) {
      throw new ConfigException("Format property is not set, can't create formatter instance.");
    }

    if (TemplateLanguageType.isValidTemplate(fmt)) {
      // Only the velocity template extension is supported
      String extension = fmt.substring(fmt.lastIndexOf('.') + 1);
      // Text after the last dot is the extension, so "orders.vm" gives "vm"; with no dot,
      // lastIndexOf gives -1 and the whole string is compared.
      if (!("vm".equalsIgnoreCase(extension))) {
        throw new ConfigException(
            "Unsupported Format property is set, can't create formatter instance.");
      }
      formatterImpl = FormatterImpl.velocityTemplate;
      formatter = (NgFormatter) Util.newInstance(formatterImpl.getClassName(), new Object[]{fmt}, new Class[]{String.class});
    } else if (FormatterImpl.isValid(fmt)) {
      // matched as isValid matches, in any letter case
      for (FormatterImpl f : FormatterImpl.values())
        if (f.name().equalsIgnoreCase(fmt)) formatterImpl = f;
      formatter = (NgFormatter) Util.newInstance(formatterImpl.getClassName());
    }
    
    // Reached when no route above created an instance; the setting is then taken as a fully
    // qualified class name.
    if (formatter == null) {
      formatter = (NgFormatter) Util.newInstance(fmt);
    }

    // Both the warning and the exception carry the original setting, so the value that failed is
    // visible.
    if (formatter == null) {
      logger.warn("Unable to create formatter: \"" + fmt + "\"");
      throw new ConfigException("Unable to create formatter for: \"" + fmt + "\"");
    }
    return formatter;
  }
  
  /**
   * Returns true as soon as any TemplateLanguageType accepts the file name, and false when none
   * does.
   */
  public static boolean isValidTemplate(String filename) {
    boolean ret = false;
    for (TemplateLanguageType t : TemplateLanguageType.values()) {
      ret = t.isValid(filename);
      if (ret) {
        break;
      }
    }
    return ret;
  }
}
