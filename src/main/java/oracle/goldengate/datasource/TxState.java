package oracle.goldengate.datasource;

/**
 * Position of an operation within its transaction.
 */
public enum TxState {
  BEGIN("0"),
  MIDDLE("1"),
  END("2"),
  /** The only operation of its transaction. */
  WHOLE("3");

  private final String ch;

  TxState(String ch) {
    this.ch = ch;
  }

  /** One-character indicator: "0" begin, "1" middle, "2" end, "3" whole. */
  public String getChar() {
    return ch;
  }
}
