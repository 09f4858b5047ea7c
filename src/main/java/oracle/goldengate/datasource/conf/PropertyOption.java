package oracle.goldengate.datasource.conf;

/**
 * Values that a configuration property may take.
 */
public class PropertyOption {

  /** Messaging destination type. */
  public enum MsgQueueOrTopic {
    queue, topic;

    /**
     * @return the option named, ignoring case and surrounding blanks
     */
    public static MsgQueueOrTopic getOption(String name) {
      return valueOf(name.trim().toLowerCase());
    }
  }
}
