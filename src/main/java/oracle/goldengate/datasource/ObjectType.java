package oracle.goldengate.datasource;

/**
 * Type of the object a DDL operation applies to.
 */
public enum ObjectType {
  TABLE,
  VIEW,
  MATERIALIZED_VIEW,
  INDEX
}
