/*
 * Checked exception that carries only a message string and no cause.
 */
package oracle.goldengate.datasource.metacolumn;

public class MetaColumnException extends Exception {
  private static final long serialVersionUID = 1L;

  public MetaColumnException(String msg) {
    super(msg);
  }
}
