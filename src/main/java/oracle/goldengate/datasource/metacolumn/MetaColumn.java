/*
 * Describes one meta column: a key, a simple name, an optional field name, a source category and
 * an optional value. The class has no setters, so a value is attached only at construction. The
 * copy constructors let a descriptor be reused with a new value. getValueType maps the source
 * category to the shape of the value.
 */
package oracle.goldengate.datasource.metacolumn;

import java.io.Serializable;

public final class MetaColumn implements Serializable {
  public enum ValueType {
    STRING, LONG, MAP, LIST;
  }

  /**
   * SourceType
   *
   * <p>Enumeration of the types of meta column tokens.
   */
  enum SourceType {
    AllTokens,
    Token,
    SysEnv,
    GGEnv,
    JavaProp,
    OpType,
    Position,
    TimeStamp, // Original source timestamp
    Catalog,
    Schema,
    Table,
    ObjectName,
    CSN,
    XID,
    CurrentTimeStamp,
    CurrentTimeStampISO8601,
    OpSeqno,
    TimeStampMicro, // Original source timestamp in microseconds in long fmt
    CurrentTimeStampMicro, // Current timestamp in microseconds in long fmt
    Static,
    Txind,
    PrimaryKeyColumns;
  }

  private String key;
  private String simpleName;
  private String fieldName;
  private SourceType type;
  private Object value;


  /**
   * Leaves the value null, giving a descriptor with no resolved value yet.
   */
  public MetaColumn(String key, String simpleName, String fieldName, SourceType type) {
    this(key, simpleName, fieldName, type, null);
  }

  public MetaColumn(
      String key, String simpleName, String fieldName, SourceType type, Object value) {
    this.key = key;
    this.simpleName = simpleName;
    this.fieldName = fieldName;
    this.type = type;
    this.value = value;
  }

  public MetaColumn(MetaColumn mc) {
    key = mc.key;
    simpleName = mc.simpleName;
    fieldName = mc.fieldName;
    type = mc.type;
    value = mc.value;
  }

  /**
   * Copies every descriptor field but takes the given value, for example a template whose value is
   * null paired with a resolved string.
   */
  public MetaColumn(MetaColumn mc, Object value) {
    key = mc.key;
    simpleName = mc.simpleName;
    fieldName = mc.fieldName;
    type = mc.type;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getSimpleName() {
    return simpleName;
  }

  public String getFieldName() {
    // With no field name set, the simple name stands in. toString goes through this method, so it
    // prints the simple name in that case.
    if (fieldName != null) {
      return fieldName;
    }

    return simpleName;
  }

  public SourceType getType() {
    return type;
  }

  /**
   * AllTokens gives MAP, both microsecond timestamps give LONG and PrimaryKeyColumns gives LIST.
   * Every other category, including TimeStamp and CurrentTimeStampISO8601, gives STRING.
   */
  public ValueType getValueType() {
    switch (getType()) {
      case AllTokens:
        return ValueType.MAP;
      case TimeStampMicro:
      case CurrentTimeStampMicro:
        return ValueType.LONG;
      case PrimaryKeyColumns:
        return ValueType.LIST;
      default:
        return ValueType.STRING;
    }
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return new StringBuilder("Name(")
        .append(key)
        .append(") SimpleName(")
        .append(simpleName)
        .append(") Type(")
        .append(type)
        .append(") Field name(")
        .append(getFieldName())
        .append(") Value(")
        .append((value == null) ? "null" : value.toString())
        .append(")")
        .toString();
  }
}
