/*
 * Defines what a messaging handler exposes: the listener callbacks it inherits, access to the
 * current transaction, operation and metadata, send metrics, and connection and destination
 * settings. MsgHelper keeps each setting in a nullable field, so every isSet method can tell a
 * configured value from an absent one, while some getters fall back to defaults (persistent true,
 * priority 4, time to live 0). Methods that need the handler's runtime state throw
 * UnsupportedOperationException in MsgHelper and must be provided by the handler itself; getName
 * is read back from the AbstractHandler given to the constructor. Lifecycle listeners are
 * registered by object or by class name, then receive init and destroy in the order they were
 * added. LegacyProperties collects the property key strings.
 */
package oracle.goldengate.messaging.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MessagingHandler extends DataSourceListener {
    /**
     * Each of these constants holds the same text as its own name.
     */
    final static String GG_TX_READ_TIMESTAMP = "GG_TX_READ_TIMESTAMP";
    final static String GG_TX_TIMESTAMP_STR = "GG_TX_TIMESTAMP_STR";
    /* ---------------- Table Info Constants --------------------- */
    final static String GG_XID = "GG_XID";
    final static String GG_ID = "GG_ID";
    final static String GG_TXIND = "GG_TXIND";
    final static String GG_OPTYPE = "GG_OPTYPE";
    final static String GG_OBJNAME = "GG_OBJNAME";
    final static String GG_TABLE = "GG_TABLE";
    final static String GG_SCHEMA = "GG_SCHEMA";
    final static String GG_CATALOG = "GG_CATALOG";


    /**
     * In MsgHelper the configuration and metadata are only passed on to each lifecycle listener
     * registered so far.
     */
    public void init(DsConfiguration conf, DsMetaData metaData);

    public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) ;

    public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners();

    /**
     * The argument is a list of class names; each one is instantiated and registered as a
     * lifecycle listener.
     */
    public void setCustom(String messageLifeCycleListenerList);

    public DsTransaction getCurrentTx();

    public DsOperation getCurrentOp();

    public DsMetaData getMetaData();

    /**
     * Sets whether this handler should drop all operations.
     * @param flag true to drop all operations
     */
    public void setSendDisabled(boolean flag);

    public boolean isSendDisabled();

    /**
     * Metric. Total number of messages sent by this client
     *
     * @return long Total count of messages sent by client
     */
    public long getNumMessagesSent();

    /**
     * Total number of bytes processed by this client.
     *
     * @return long Total size of bytes processed.
     */
    public long getBytesProcessed();

    /**
     * The number of bytes sent during last send
     *
     * @return long bytes sent on last messageSendBatch (send to queue or topic)
     */
    public long getBytesSent();

    /**
     * Sets the connection url for the JMS provider.
     */
    public void setConnectionUrl(String url);

    public String getConnectionUrl();

    public boolean isSetConnectionUrl();

    /**
     * @return whether a JNDI name of the connection factory is set
     */
    public boolean isSetConnectionFactoryJndiName();

    public void setConnectionFactoryJndiName(String factoryName);

    public String getConnectionFactoryJndiName();

    public void setConnectionFactory(String factoryName);

    public String getConnectionFactory();


    /**
     * Sets the name of the destination ( could be a topic or queue )
     */
    public void setDestination(String dest);

    public String getDestination();

    public boolean isSetDestination();

    /**
     * Sets the name of the physical destination
     */
    public void setPhysicalDestination(String destination);

    public String getPhysicalDestination();

    public boolean isSetPhysicalDestination();

    /**
     * Sets the JMS Persistence setting.
     */
    public void setPersistent(boolean b);

    public boolean isPersistent();

    public boolean isSetPersistent();

    /**
     * Sets the message priority. Defaults to 4.
     */
    public void setPriority(int p);

    public int getPriority();

    public boolean isSetPriority();

    /**
     * Sets the destination type (Queue or Topic)
     */


    public void setQueueOrTopic(String queueOrTopic);

    public void setDestinationType(String queueOrTopic);

    public boolean isSetDestinationType();

    public PropertyOption.MsgQueueOrTopic getDestinationType();

    /**
     * Sets the JMS session mode.
     */

    public void setSessionMode(String mode);

    public String getSessionMode();

    public boolean isSetSessionMode();


    /**
     * Sets the Time to live setting for messages.
     */

    public void setTimeToLive(String ms);

    public long getTimeToLive();

    public boolean isSetTimeToLive();

    /**
     * Sets whether or not to use JNDI.
     */
    public void setUseJndi(boolean b);

    public boolean isUseJndi();

    public boolean isSetUseJndi();

    public void setUser(String user);

    public String getUser();

    public boolean isSetUser();

    public void setPassword(String pass);

    public boolean isSetPassword();

    public String getPassword();

    public String reportStatus();


    /**
     * This class holds the connection and destination settings and the
     * message lifecycle listeners shared by messaging handlers.
     * <p/>
     * If a different implementation of {@link MessagingHandler} is desired
     * than what is described in this class, simply create a new class that implements
     * the interface and delegates to this class for a majority of the common methods
     */
    static public class MsgHelper implements MessagingHandler {
        /**
         * The logger is keyed on the interface rather than on MsgHelper, so all helper log lines
         * appear under MessagingHandler.
         */
        private static final Logger logger = LoggerFactory.getLogger(MessagingHandler.class);
        /**
         * Shared by every method whose result MsgHelper does not hold and which the containing
         * handler has to implement itself.
         */
        private static String errMsg = "Method implemented in containing class (incorrect API usage).";
        /**
         * Used only to read the handler's name, both in getName and in the log messages of several
         * setters.
         */
        private final AbstractHandler handler;
        /**
         * Kept in insertion order and never replaced, so init and destroy reach listeners in the
         * order they were added.
         */
        private final ArrayList<GGMessageLifeCycleListener> lifeCycleListeners = new ArrayList<GGMessageLifeCycleListener>();
        /**
         * Every setting below starts as null, meaning not configured; the isSet methods test
         * exactly that null check.
         */
        private String connectUrl = null;
        private Boolean useJndi = null;
        private String connectFactoryJndiName = null;
        private String connectionFactoryClass = null;
        private String destination = null;
        private String physicalDestination = null;
        private PropertyOption.MsgQueueOrTopic destinationType = null;
        private String userName = null;
        private String password = null;
        private Long timeToLiveMS = null;
        /**
         * Returned by getPriority whenever no priority has been set.
         */
        private final static int defaultPriority = 4;
        private Integer priority = null;
        /**
         * Starts as UNSET and goes back to UNSET each time getTargetCheckpoint reads it.
         */
        private GGTranID targetCheckpoint = GGTranID.UNSET;
        /**
         * These two fields are package-private, so other classes in this package can read or write
         * them without the setters.
         */
        String sessionMode = null;
        Boolean persistent = null;

        /**
         * The handler is stored without a null check; a null handler makes getName and the logging
         * setters throw NullPointerException when they run.
         */
        public MsgHelper(AbstractHandler handler) {
            this.handler = handler;
        }

        @Override
        public void init(DsConfiguration conf, DsMetaData metaData) {
            // Listeners added after this call do not receive init, so registration has to come
            // first.
            for (GGMessageLifeCycleListener m : lifeCycleListeners)
                m.init(conf, metaData);
        }

        public final void setTargetCheckpoint(GGTranID targetCheckpoint) {
            this.targetCheckpoint = targetCheckpoint;
        }

        // Returns the stored checkpoint and resets it to UNSET
        public final GGTranID getTargetCheckpoint() {
            // Read-and-clear: after setTargetCheckpoint(x), the first call returns x and a second
            // call returns UNSET until a new checkpoint is set.
            GGTranID targetCheckpoint = this.targetCheckpoint;
            this.setTargetCheckpoint(GGTranID.UNSET);
            return targetCheckpoint;
        }

        // Copies a non-null value into the given properties
        public void updateProp(String key, Object newVal, Properties p) {
            // A null value is skipped, so any earlier value under the same key stays in the
            // properties unchanged.
            if (newVal != null) {
                p.setProperty(key, newVal.toString());
                // Only evaluated when assertions are enabled; it checks that the value's string
                // form reads back from the properties.
                assert newVal.toString().equals(p.getProperty(key)) :
                        "key/value sucessfully put into property";
            }
        }

        //------------------------------//
        //  message lifecycle listeners //
        // ---------------------------- //

        public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) {
            // No duplicate check: adding the same listener twice makes it receive init and destroy
            // twice.
            this.lifeCycleListeners.add(listener);
        }

        public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners() {
            // Returns the internal list itself, not a copy, so a caller that adds or removes
            // entries changes which listeners init and destroy reach.
            return this.lifeCycleListeners;
        }

        public void setCustom(String messageLifeCycleListenerList) {
            ArrayList<String> list = Convert.stringToArray(messageLifeCycleListenerList);
            for (String s : list) {
                // The cast throws ClassCastException for a class that does not implement
                // GGMessageLifeCycleListener; listeners created from earlier names stay registered
                // because each one is added as soon as it is built.
                GGMessageLifeCycleListener obj = (GGMessageLifeCycleListener) Util.newInstance(s);
                setCustom(obj);
            }
        }

        /**
         * Same effect as addMessageLifeCycleListener; this overload serves the string version of
         * setCustom.
         */
        private void setCustom(GGMessageLifeCycleListener listener) {
            this.lifeCycleListeners.add(listener);
        }

        //------------------------------//
        // Methods that are implemented //
        // in the containing handler    //
        //------------------------------//
        public DsTransaction getCurrentTx() {
            // MsgHelper keeps no transaction, operation, metadata, send-state or metric fields, so
            // this and the following throwing methods must be implemented by the containing
            // handler.
            throw new UnsupportedOperationException(errMsg);
        }

        public DsOperation getCurrentOp() {
            throw new UnsupportedOperationException(errMsg);
        }

        public DsMetaData getMetaData() {
            throw new UnsupportedOperationException(errMsg);
        }

        public boolean isSendDisabled() {
            throw new UnsupportedOperationException(errMsg);
        }

        public void setSendDisabled(boolean flag) {
            throw new UnsupportedOperationException(errMsg);
        }

        public long getNumMessagesSent() {
            throw new UnsupportedOperationException(errMsg);
        }

        public long getBytesProcessed() {
            throw new UnsupportedOperationException(errMsg);
        }

        public long getBytesSent() {
            throw new UnsupportedOperationException(errMsg);
        }

        /**
         * Sets the connection url for the JMS provider.
         */
        public void setConnectionUrl(String url) {
            this.connectUrl = url;
        }

        public String getConnectionUrl() {
            return this.connectUrl;
        }

        /**
         * As in the other isSet methods, only null counts as unset; an empty string is reported as
         * set.
         */
        public boolean isSetConnectionUrl() {
            if (this.connectUrl != null)
                return true;
            return false;
        }

        /**
         * @return whether a JNDI name of the connection factory is set
         */
        public boolean isSetConnectionFactoryJndiName() {
            if (this.connectFactoryJndiName != null)
                return true;
            return false;
        }

        public void setConnectionFactory(String factoryName) {
            // An alias: the name is stored as the JNDI connection factory name, so
            // getConnectionFactory and getConnectionFactoryJndiName return the same value.
            logger.debug("in handler '" + this.getName() + "', set ConnectionFactory => set ConnectionFactory Jndi Name: \"" + factoryName + "\"");
            setConnectionFactoryJndiName(factoryName);
        }

        public String getConnectionFactory() {
            return getConnectionFactoryJndiName();
        }

        public void setConnectionFactoryJndiName(String factoryName) {
            logger.debug("in handler '" + this.getName() + "', set ConnectionFactory Jndi Name: \"" + factoryName + "\"");
            // Logs a warning whenever an existing name is overwritten, whether through this method
            // or through setConnectionFactory; setting null afterwards also warns and then clears
            // the name.
            if (connectFactoryJndiName != null) {
                logger.warn("in handler '" + this.getName() + "', Resetting connectionFactory JNDI name from '" + connectFactoryJndiName + "' to '" + factoryName + "'");
            }
            this.connectFactoryJndiName = factoryName;
        }

        public String getConnectionFactoryJndiName() {
            return this.connectFactoryJndiName;
        }

        public void setConnectionFactoryClass(String c) {
            // The class name is only recorded here; nothing in this class instantiates it.
            logger.info("in handler '" + this.getName() + "', Setting ConnectionFactoryClass to explicitly instantiate (not using JNDI): " + c);
            this.connectionFactoryClass = c;
        }
        public String getConnectionFactoryClass() {
            return this.connectionFactoryClass;
        }
        /**
         * Unlike the other isSet methods this one is protected, so it is reachable only from
         * subclasses and the same package.
         */
        protected boolean isSetConnectionFactoryClass() {
            if ( this.connectionFactoryClass != null )
                return true;
            return false;
        }

        /**
         * Sets the name of the destination ( could be a topic or queue )
         */
        public void setDestination(String dest) {
            logger.debug("Setting destination: " + dest);
            this.destination = dest;
        }

        public String getDestination() {
            return this.destination;
        }

        public boolean isSetDestination() {
            if (this.destination != null)
                return true;
            return false;
        }

        /**
         * Sets the name of the physical destination
         */
        public void setPhysicalDestination(String destination) {
            this.physicalDestination = destination;
        }

        public String getPhysicalDestination() {
            return this.physicalDestination;
        }

        public boolean isSetPhysicalDestination() {
            if (this.physicalDestination != null)
                return true;
            return false;
        }

        /**
         * Sets the JMS Persistence setting.
         */
        public void setPersistent(boolean b) {
            this.persistent = b;
        }

        public boolean isPersistent() {
            // An unset flag counts as persistent: before any setPersistent call this returns true
            // while isSetPersistent returns false.
            return this.persistent == null ? true : this.persistent;
        }

        public boolean isSetPersistent() {
            if (this.persistent != null)
                return true;
            return false;
        }

        /**
         * Sets the message priority. Defaults to 4.
         */
        public void setPriority(int p) {
            // The value is stored as given, with no range check.
            this.priority = p;
        }

        public int getPriority() {
            // Falls back to defaultPriority: with nothing set this returns 4, and after
            // setPriority(7) it returns 7.
            return this.priority == null ? defaultPriority : this.priority;
        }

        public boolean isSetPriority() {
            if (this.priority != null)
                return true;
            return false;
        }

        /**
         * Sets the destination type (Queue or Topic)
         */


        public void setQueueOrTopic(String queueOrTopic) {
            // Does the same as setDestinationType; both parse the text with
            // MsgQueueOrTopic.getOption.
            this.destinationType = PropertyOption.MsgQueueOrTopic.getOption(queueOrTopic);
        }

        public void setDestinationType(String queueOrTopic) {
            this.destinationType = PropertyOption.MsgQueueOrTopic.getOption(queueOrTopic);
        }

        public boolean isSetDestinationType() {
            if (this.destinationType != null)
                return true;
            return false;
        }

        public PropertyOption.MsgQueueOrTopic getDestinationType() {
            return this.destinationType;
        }

        /**
         * Sets the JMS session mode.
         */

        public void setSessionMode(String mode) {
            this.sessionMode = mode;
        }

        public String getSessionMode() {
            return this.sessionMode;
        }

        public boolean isSetSessionMode() {
            if (this.sessionMode != null)
                return true;
            return false;
        }


        /**
         * Sets the Time to live setting for messages.
         */

        public void setTimeToLive(String ms) {
            // Null or blank input is replaced by "0ms", so isSetTimeToLive becomes true even for
            // an empty setting; non-blank input is passed on untrimmed, so " 5s" is parsed exactly
            // as written.
            String timeToLiveStr = (ms == null || ms.trim().equals("")) ? "0ms" : ms;
            this.timeToLiveMS = Convert.parseTime(timeToLiveStr);
        }

        public long getTimeToLive() {
            // Before setTimeToLive is called this returns 0 while isSetTimeToLive returns false.
            return this.timeToLiveMS == null ? 0 : this.timeToLiveMS;
        }

        public boolean isSetTimeToLive() {
            if (this.timeToLiveMS != null)
                return true;
            return false;
        }

        /**
         * Sets whether or not to use JNDI.
         */
        public void setUseJndi(boolean b) {
            logger.info("in handler '" + this.getName() + "', Setting whether or not to use JNDI'=" + b);
            useJndi = b;
        }

        public boolean isUseJndi() {
            // Unboxes the Boolean, so calling this before setUseJndi throws NullPointerException;
            // check isSetUseJndi first.
            return useJndi;
        }

        public boolean isSetUseJndi() {
            if (useJndi != null)
                return true;
            return false;
        }

        public void setUser(String user) {
            logger.info("Setting connection user in handler: " + user);
            this.userName = user;
        }

        public String getUser() {
            return this.userName;
        }

        public boolean isSetUser() {
            if (this.userName != null)
                return true;
            return false;
        }

        public void setPassword(String pass) {
            // Stored exactly as given; getPassword returns the same text.
            this.password = pass;
        }

        public boolean isSetPassword() {
            if (this.password != null)
                return true;
            return false;
        }

        public String getPassword() {
            return this.password;
        }

        public String reportStatus() {
            throw new UnsupportedOperationException(errMsg);
        }

        /* DataSourceListener methods */
        public State getState() {
            // This and the other DataSourceListener methods below throw, except destroy, which
            // passes the call on to the listeners.
            throw new UnsupportedOperationException(errMsg);
        }

        public void setState(State s) {
            throw new UnsupportedOperationException(errMsg);
        }

        public DsConfiguration getConfig() {
            throw new UnsupportedOperationException(errMsg);
        }

        public void destroy() {
            // Listeners are destroyed in the order they were added; if one throws, the loop stops
            // and later listeners are not destroyed.
            for (GGMessageLifeCycleListener m : lifeCycleListeners)
                m.destroy();
        }

        public List<DsEventFilter> getFilters() {
            throw new UnsupportedOperationException(errMsg);
        }

        public void setExcludeCols(String tableColumnMap) {
            throw new UnsupportedOperationException(errMsg);
        }

        public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
            throw new UnsupportedOperationException(errMsg);
        }

        public boolean isOperationMode() {
            throw new UnsupportedOperationException(errMsg);
        }

        public void setMode(String op_OR_tx) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
            throw new UnsupportedOperationException(errMsg);
        }

        public GGDataSource.Status ddlOperation(DsOperation.OpType opType,
                                                ObjectType objectType,
                                                String objectName,
                                                String ddlString) {
            throw new UnsupportedOperationException(errMsg);
        }
        /* END DataSourceListener methods */

        /* The following should be directed to the same methods in the handler object */

        public String getDescription() {
            throw new UnsupportedOperationException(errMsg);
        }

        public void setName(String n) {
            throw new UnsupportedOperationException(errMsg);
        }

        public String getName() {
            // The one handler call MsgHelper makes, which lets the setters' log messages include
            // the handler name.
            return handler.getName();
        }
    } //end class MsgHelper


    /**
     * Convenience class to ensure consistency among property names
     */
    static public class LegacyProperties {
        /**
         * Each key uses the gg.jmshandler. prefix and matches one MsgHelper setting by name, for
         * example PROP_PRIORITY for the priority.
         */
        public static final String PROP_USE_JNDI = "gg.jmshandler.usejndi";
        public static final String PROP_CONNECTION_FACTORY_CLASS = "gg.jmshandler.connection.factoryclass";
        public static final String PROP_CONNECTION_URL = "gg.jmshandler.connection.url";
        public static final String PROP_CONNECTION_USER = "gg.jmshandler.user";
        public static final String PROP_CONNECTION_PASSWORD = "gg.jmshandler.password";
        public static final String PROP_CF = "gg.jmshandler.connectionfactory";
        public static final String PROP_QORT = "gg.jmshandler.queueortopic";
        public static final String PROP_DN = "gg.jmshandler.destination";
        public static final String PROP_DN_PHYSICAL = "gg.jmshandler.physicalDestination";
        public static final String PROP_SESSIONMODE = "gg.jmshandler.sessionmode";
        public static final String PROP_PERSIST = "gg.jmshandler.persistent";
        public static final String PROP_PRIORITY = "gg.jmshandler.priority";
        public static final String PROP_TIMETOLIVE = "gg.jmshandler.timetolive";
        /**
         * Unlike the keys above, this one has no matching field or setter in MsgHelper.
         */
        public static final String PROP_USE_LOCAL_TX = "gg.jmshandler.localtx";
    } //end class LegacyProperties
} //end interface MessagingHandler
