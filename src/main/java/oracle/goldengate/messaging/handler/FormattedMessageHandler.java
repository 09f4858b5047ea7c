package oracle.goldengate.messaging.handler;

import java.util.ArrayList;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.handler.FormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * FormattedMessageHandler
 *
 * <p>Goldengate handler framework extension for messaging producers.
 *
 * <p>This class implements the messaging handler framework extension API
 *
 */
public abstract class FormattedMessageHandler extends FormattedOutputHandler
    implements MessagingHandler {
  /** logger */
  private static final Logger logger = LoggerFactory.getLogger(FormattedMessageHandler.class);
  // * all properties have "get" and "set" methods
  protected final MsgHelper msgH;
  /**
   * Null means not configured. isSetTimeToLive tests timeToLiveMS, not this string.
   */
  private String timeToLiveStr = null;
  private Long timeToLiveMS = null;
  /**
   * Returned by getPriority while no priority has been set.
   */
  private static final int defaultPriority = 4; // jms default priority
  /**
   * Null means unset. isSetPriority is the only way to tell unset from an explicit 4.
   */
  private Integer priority = null;
  /**
   * Null means unset, and isPersistent then reports true.
   */
  private Boolean persistent = null;
  /**
   * FormattedMessageHandler()
   *
   * <p>Constructor
   */
  protected FormattedMessageHandler() {
    this(null);
  }

  /**
   * FormattedMessageHandler()
   *
   * <p>Constructor
   *
   * @param f Message formatter.
   */
  protected FormattedMessageHandler(DsFormatter f) {
    super(f);
    // The helper gets a reference to this handler. Destination, type, user and password are stored
    // in the helper, not in this class.
    msgH = new MsgHelper(this);
  }

  /**
   * init(DsConfiguration conf, DsMetaData metaData)
   *
   * <p>Initializes handler during startup.
   *
   * @param conf DsConfiguration object that represents a datasource.
   * @param metaData DsMetaData object that holds source metadata.
   */
  public void init(DsConfiguration conf, DsMetaData metaData) {
    super.init(conf, metaData);
    msgH.init(conf, metaData);
  }

  /**
   * getTarget()
   *
   * <p>Get the messaging handler message target
   *
   * @return The message target.
   */
  public abstract MessageTarget getTarget();

  /**
   * Adds a GGMessageLifeCycleListener object to the "message life cycle listener" list that is
   * executed at runtime during message processing.
   *
   * @param listener A concrete GGMessageLifeCycleListener instance.
   */
  public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) {
    msgH.addMessageLifeCycleListener(listener);
  }

  /**
   * Gets the list of message life cycle listeners.
   *
   * @return A (possibly empty) list of message life cycle listener objects.
   */
  public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners() {
    return msgH.getLifeCycleListeners();
  }

  /**
   * This allows a handler to be configured with one or more GGMessageLifeCycleListeners to add
   * custom functionality.
   *
   * @param messageLifeCycleListenerList - list of custom GGMessageLifeCycleListeners.
   */
  public void setCustom(String messageLifeCycleListenerList) {
    msgH.setCustom(messageLifeCycleListenerList);
  }

  /**
   * getNumMessagesSent()
   *
   * <p>Get the total number of messages sent by the handler.
   *
   * @return A positive integer.
   */
  public long getNumMessagesSent() {
    // These counters come from the subclass's target. If getTarget returns null, these calls throw
    // NullPointerException.
    return getTarget().getTotalSent();
  }

  public long getBytesProcessed() {
    return getTarget().getBytesProcessed();
  }

  public long getBytesSent() {
    return getTarget().getBytesSent();
  }

  /**
   * setDestination(String dest)
   *
   * @param dest Configuration property destination.
   */
  public final void setDestination(String dest) {
    msgH.setDestination(dest);
  }

  public boolean isSetDestination() {
    return msgH.isSetDestination();
  }

  /**
   * getDestination()
   *
   * @return The configuration destination property.
   */
  public final String getDestination() {
    return msgH.getDestination();
  }

  public void setPhysicalDestination(String destination) {
    msgH.setPhysicalDestination(destination);
  }

  public String getPhysicalDestination() {
    return msgH.getPhysicalDestination();
  }

  public boolean isSetPhysicalDestination() {
    return msgH.isSetPhysicalDestination();
  }

  /**
   * setPersistent()
   *
   * @param b Messge delivery mode.
   */
  public final void setPersistent(boolean b) {
    logger.info("in handler " + getName() + ", setting persistent=" + b);
    persistent = b;
  }

  public boolean isSetPersistent() {
    if (persistent != null) return true;
    return false;
  }

  /**
   * isPersistent()
   *
   * @return The configuration persistent property for delivery mode.
   */
  public boolean isPersistent() {
    // Delivery is persistent unless false was set explicitly.
    return (persistent == null) ? true : persistent.booleanValue();
  }

  /**
   * setPriority(int p)
   *
   * <p>Set the configuration property priority.
   *
   * @param p An integer.
   */
  public final void setPriority(int p) {
    logger.info("Setting priority in handler: " + p);
    priority = p;
  }

  /**
   * getPriority()
   *
   * @return The configuration property priority.
   */
  public final int getPriority() {
    // Unset gives 4. A value passed to setPriority is returned unchecked, with no range test.
    return (priority == null) ? defaultPriority : priority.intValue();
  }

  /** Return true if priority is set, false if not */
  public boolean isSetPriority() {

    if (priority != null) return true;
    return false;
  }

  /**
   * setQueueOrTopic(String queueOrTopic)
   *
   * <p>Backward compatible
   *
   * @param queueOrTopic Detination type queue or topic.
   */
  public final void setQueueOrTopic(String queueOrTopic) {
    // keeping backward compatible
    setDestinationType(queueOrTopic);
  }

  /**
   * setDestinationType(String type)
   *
   * <p>Sets the configuration property destination type.
   *
   * @param type Destination type - queue or topic.
   */
  public final void setDestinationType(String type) {

    logger.info(
        "In handler '" + getName() + "', Setting destination type (queue/topic): " + type);
    // validate the value of 'type'
    try {
      // Called only to validate, and the result is discarded. The match is case-sensitive against
      // the constant names. Null or an unknown name throws, and the catch handles both.
      PropertyOption.MsgQueueOrTopic.valueOf(type);
    } catch (Exception e) {
      String msg =
          "Destination type must be a 'queue' or 'topic'. "
              + "The given value was '"
              + type
              + "'. "
              + e.getLocalizedMessage();
      logger.error(msg, e);
      // Thrown before msgH is updated, so an invalid type never replaces the stored one.
      throw new ConfigException(msg, e);
    }

    msgH.setDestinationType(type);
  }

  public boolean isSetDestinationType() {

    return msgH.isSetDestinationType();
  }

  /**
   * getDestinationType()
   *
   * <p>Gets the configuration property destination type.
   *
   * @return The destination type - 'queue' or 'topic'.
   */
  public final PropertyOption.MsgQueueOrTopic getDestinationType() {

    return msgH.getDestinationType();
  }

  /**
   * setConnectionFactory(String factoryName)
   *
   * <p>Sets the connection factory for the configuration property connection factory
   * (jndiConnectionFactoryName)
   *
   * @param factoryName Connection factory name.
   */
  public void setConnectionFactory(String factoryName) {
    // backward compatible with old property jndiConnectionFactoryName.
    setConnectionFactoryJndiName(factoryName);
  }

  /**
   * Returns the connection factory configured with the property connection factory
   * (jndiConnectionFactoryName)
   *
   * @return The connection factory
   */
  public String getConnectionFactory() {
    return getConnectionFactoryJndiName();
  }

  /**
   * Sets the configuration property timeToLive.
   *
   * <p>An empty or missing value is treated as "0ms".
   *
   * @param ms The time to live.
   */
  public void setTimeToLive(String ms) {
    // Null, empty or all-whitespace input becomes "0ms". A non-blank value goes to parseTime
    // untrimmed. Blank input is not treated as unset; it is parsed like any other value.
    timeToLiveStr = (ms == null || ms.trim().equals("")) ? "0ms" : ms;
    timeToLiveMS = Convert.parseTime(timeToLiveStr);
  }

  /**
   * getTimeToLive()
   *
   * @return Time to live in ms.
   */
  public final long getTimeToLive() {
    // Returns 0 when the time to live was never set.
    return (timeToLiveMS == null) ? 0 : timeToLiveMS.longValue();
  }

  public final boolean isSetTimeToLive() {
    if (timeToLiveMS != null) return true;
    return false;
  }

  /**
   * Sets the configuration property user.
   *
   * <p>This property refers to the server-based user (for connection/authentication).
   *
   * @param user The username.
   */
  public final void setUser(String user) {

    msgH.setUser(user);
  }

  /**
   * getUser()
   *
   * @return The username configuration property.
   */
  public final String getUser() {

    return msgH.getUser();
  }

  public boolean isSetUser() {

    return msgH.isSetUser();
  }

  /**
   * setPassword(String pass)
   *
   * <p>Set the password.
   *
   * @param pass Unencrypted password.
   */
  public final void setPassword(String pass) {

    msgH.setPassword(pass);
  }

  public boolean isSetPassword() {

    return msgH.isSetPassword();
  }

  /**
   * getPassword()
   *
   * @return The unencrypted password.
   */
  public final String getPassword() {

    return msgH.getPassword();
  }

  /**
   * reportStatus()
   *
   * <p>Status utility.
   *
   * @return A string reporting on the current status.
   */
  public String reportStatus() {
    // Binary megabytes: 1,048,576 bytes gives 1.0 MB.
    double mbProcessed = getBytesProcessed() / (1024.0 * 1024.0);
    double mbSent = getBytesSent() / (1024.0 * 1024.0);
    long nanoDuration = System.nanoTime() - getStartTimeNS();
    // Nanoseconds to milliseconds, e.g. 90,500,000,000 ns gives 90,500 ms.
    long duration = nanoDuration / 1000000;
    // Whole seconds, truncated: 90,500 ms gives 90. Under one second this is 0. The double rate
    // divisions then give Infinity or NaN instead of throwing.
    long seconds = duration / 1000;
    String time = Convert.formatElapsedTime(duration);
    String status = String.format("Elapsed time: " + time + "%n" + "Total bytes received: %d ( %.4f MB, %.4f MB/sec )%n" + "Total bytes sent:     %d ( %.4f MB, %.4f MB/sec )%n" + "Total Tx's  received: %d %n" + "Total Op's  received: %d %n" + "Total Msg's sent: %d %n", getBytesProcessed(), mbProcessed, mbProcessed / seconds, getBytesSent(), mbSent, mbSent / seconds, getTotalNumTx(), getTotalNumOps(), getNumMessagesSent());

    return status;
  }

  /**
   * destroy()
   *
   * <p>Free up resources.
   */
  public void destroy() {
    // Frees only the helper's resources.
    msgH.destroy();
  }
}
