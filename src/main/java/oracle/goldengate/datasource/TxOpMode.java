package oracle.goldengate.datasource;

/**
 * Operation mode (each operation is an event of its own) or transaction mode (whole transactions).
 */
public enum TxOpMode {
  op,
  tx;

  /**
   * Mode by name, ignoring case and surrounding blanks: "op" or "operation", "tx" or
   * "transaction".
   *
   * @throws IllegalArgumentException for any other text
   */
  public static TxOpMode find(String mode) {
    String m = mode == null ? "" : mode.trim().toLowerCase(java.util.Locale.ROOT);
    switch (m) {
      case "op":
      case "operation":
        return op;
      case "tx":
      case "transaction":
        return tx;
      default:
        throw new IllegalArgumentException("Unknown mode: '" + mode + "' (expected op, operation, tx or transaction)");
    }
  }
}
