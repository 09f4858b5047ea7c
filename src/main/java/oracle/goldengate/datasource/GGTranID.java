package oracle.goldengate.datasource;

/**
 * Transaction id: the trail position (sequence number and RBA) where the transaction begins.
 */
public class GGTranID {
  /** The "no id" value: sequence number -1, RBA -1. */
  public static final GGTranID UNSET = new GGTranID(-1, -1);

  private final long seqNo;
  private final long rba;

  public GGTranID(long seqNo, long rba) {
    this.seqNo = seqNo;
    this.rba = rba;
  }

  /**
   * Position text shared by transactions and operations: the sequence number and the RBA, each
   * zero-padded to 10 digits, joined without separator (seqno 1, rba 1234 gives
   * "00000000010000001234"), so positions sort as text.
   */
  static String position(long seqNo, long rba) {
    return String.format("%010d%010d", seqNo, rba);
  }

  /** See {@link #position(long, long)}. */
  public String getPosition() {
    return position(seqNo, rba);
  }

  public long getRBA() {
    return rba;
  }

  public long getSeqNo() {
    return seqNo;
  }

  /** Same as {@link #getPosition()}. */
  public String getString() {
    return getPosition();
  }

  @Override
  public String toString() {
    return getString();
  }
}
