/*
 * Turns replication events into formatted text on a target's writer and hands each finished record
 * to the target for delivery under a retry policy; subclasses only supply the target. The
 * formatter decides the mode. In operation mode each added operation is headed, formatted, footed
 * and delivered on its own. In transaction mode the transaction is formatted at begin and at
 * commit, and delivered at commit. Header and footer output is driven by two policies and two
 * flags shared by generateHeader and generateFooter. init must run before any event, since it
 * resolves the formatter and builds the visitor; destroy writes any closing footer and then closes
 * the target.
 */
package oracle.goldengate.datasource.handler;

import java.io.PrintWriter;
import java.util.Map;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.filter.TableFilter;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.format.DsFormatterAdapter;
import oracle.goldengate.datasource.format.DsFormatterFactory;
import oracle.goldengate.datasource.format.FormatVisitor;
import oracle.goldengate.datasource.format.FormattedTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.test.DsTestUtils;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.retry.RetryAction;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes output for each record (operation or transaction) according to a {@link DsFormatter} subclass.
 * 
 * This is a base class for any sort of "formatted" output handler.  Generally only implement
 * the {@link #getTarget()} method, which defines the output target.
 * 
 * The handler takes its mode (operation or transaction) from the formatter.
 * 
 * Headers and footers are written according to {@link HeadersAndFooters}.
 */
public abstract class FormattedOutputHandler extends AbstractHandler {

    private static final Logger logger = LoggerFactory.getLogger(FormattedOutputHandler.class);

    private static final String FORMATTER_NOT_SET_BEFORE_FILTER = "Formatter not yet set, unknown mode (transaction/operation) to set filter. Format should be set before filter.";
    
    /**
     * Shared by every instance of this class: the constructor increments it and destroy decrements
     * it once.
     */
    private static final InstanceCounter counter = new InstanceCounter(FormattedOutputHandler.class);
    /**
     * This instance's number, read from the shared counter right after the increment; used only in
     * log and description text.
     */
    final int count;

    /* counts number of operations received */
    private long numOp = 0;
    /**
     * Incremented on every commit in both modes, whether or not anything is delivered.
     */
    private long numTx = 0;

    
    /* counts number of operations that have been written
     */
    private long numOpSent = 0;
    /**
     * Advances only in transaction mode after a successful delivery; numOpSent is the
     * operation-mode counterpart.
     */
    private long numTxSent = 0;

    private boolean disableSendingMessages = false;

    /* header and footer policy */
    private HeadersAndFooters useHeaders = HeadersAndFooters.ONCE_ONLY;
    /**
     * Both policies change at run time: a ONCE_ONLY policy becomes ONCE_ONLY_COMPLETE after its
     * first output.
     */
    private HeadersAndFooters useFooters = HeadersAndFooters.ONCE_ONLY;
    
    /*
     * Local copy of state, used to determine if header and footer should be created, according to useHeaders and useFooters.
     */
    private boolean doNextHeader = true;
    /**
     * Starts false, so a footer is written only after an ON header or a forced call sets it.
     */
    private boolean doNextFooter = false;
    
    /* One Formatter used to format the event and header (and footer). */
    private DsFormatter formatter;
    
    /**
     * Built by retryInitialization; stays null until init succeeds, which reportStatus uses to
     * tell whether the handler is initialized.
     */
    private FormatVisitor formatVisitor;
    
    
    /**
     * With no formatter given, init later creates one from the configuration's formatter class.
     */
    public FormattedOutputHandler(){
    	this(null);

    }

    /**
     * @param form formatter to use for output, may be null
     * 
     */
    public FormattedOutputHandler(DsFormatter form){
    	
        counter.increment();
        this.count = counter.getCount();

    	
		// May be null; init fills it in, but isOperationMode and logMsg need it set before they
		// are called.
		this.formatter = form;

		if(logger.isTraceEnabled()){
			logger.trace(logSummary("Construct"));
		}
    	
    }
    
    /**
     * Get print writer for handler target.
     */
    protected final PrintWriter getWriter() {
    	// Asks the target each time rather than caching, so a target that swaps its writer is
    	// followed.
    	return getTarget().getWriter();
    }
    
    /**
     * Concrete implementation returns configured target.
     * @return configured target.
     */
    public abstract FormattedTarget getTarget();
    
    /**
     * Wraps retryInitialization so init can rerun it under the startup retry policy. action
     * reports true whenever initialization returns normally, so failures reach the retry logic
     * only as exceptions.
     */
    protected static class RetryInitialization extends RetryAction{
        protected final FormattedOutputHandler thisHandler;
        public RetryInitialization(FormattedOutputHandler h, RetryPolicy p){
            super(p);
            thisHandler = h;
        }
        @Override
        protected boolean action() throws Exception {
            thisHandler.retryInitialization(thisHandler.getConfig(), thisHandler.getMetaData());
            return true;
        }

    }

    /**
     * One delivery attempt per call to action; the target's deliver result, or an exception it
     * throws, is what the retry policy acts on.
     */
    protected static class RetryDelivery extends RetryAction{
        protected final FormattedOutputHandler thisHandler;
        public RetryDelivery(FormattedOutputHandler h, RetryPolicy p){
            super(p);
            thisHandler = h;
        }
        @Override
        protected boolean action() throws Exception {
            return thisHandler.getTarget().deliver();
        }
    }
    
    /**
     * Most recent retry action, whether from init or from deliverMessage; read by
     * getFormattedOutputHandlerRetryAttempts.
     */
    private RetryAction retryAction = null;
    /**
     * Calls {@link FormattedTarget#deliver()}, using {@link RetryPolicy}.
     * @return result of {@link FormattedTarget#deliver()}
     */
    protected boolean deliverMessage() {
        
        if(logger.isDebugEnabled()){
            logger.debug("try sending message (previous action: " + retryAction + ")");
        }
        // A new action per message, so its attempt count covers this message alone; it also
        // replaces the shared field.
        RetryAction rd = retryAction = new RetryDelivery(this, this.getRetryPolicy());
        
        boolean result = false;
        
        try {
            // If the retries end in an exception, result stays false and the caller turns that
            // into ABEND.
            result = rd.execute();
            
        } catch (Exception e) {
            logger.debug("** Exception while delivering message, result=" + result 
                         + "; no more retries. " + e);
            // Retries are attempts minus one: three attempts are the first try plus two retries.
            logger.warn("Exception while attempting to deliver message: "
                            + " total attempts=" + rd.getAttemptCount() + " (" + (rd.getAttemptCount() - 1) + " retries)"
                            + ". Exception: " + e + "." 
                            + " => " + this.getRetryPolicy(), e);
        }

        if(logger.isDebugEnabled()){
            logger.debug("message delivery success? " + result 
                         + ", total attempts=" + rd.getAttemptCount() + " (" + (rd.getAttemptCount() - 1) + " retries)"
                         + (logger.isTraceEnabled() ? (", " + this.getRetryPolicy()) : ""));
        }

        return result;
    }

    /**
     * Get number of attempts used by the most recent retry action (delivery or initialization).
     * @return number of attempts of the most recent retry action.  Returns zero if no retry action has run yet.
     */
    protected int getFormattedOutputHandlerRetryAttempts(){
        return retryAction == null ? 0 : retryAction.getAttemptCount();
    }

    /**
     * 
     * Human friendly description, for logging.
     * 
     * @see oracle.goldengate.datasource.AbstractHandler#getDescription()
     */
    @Override
    public String getDescription() {
        // Four placeholders are filled in order: handler name, instance number, formatter
        // description and mode.
        String msg = "Formatted output, name='%s' (%d)  using format: '%s' (formatting one %s at a time.)";
        
        String fmtInfo = "Formatter (unset)";
        String fmtMode = "record (the default)";

    	// Without a formatter the description reports it as unset and the mode as record.
    	if (formatter != null) {
            fmtInfo = formatter.getDescription();
            fmtMode = formatter.isOperationMode() ? "Operation" : "Transaction";
    	}

        String s = String.format(msg, this.getName(), this.count, fmtInfo, fmtMode);
        
        return s;
    }

    /**
     * Set formatter for handler.
     * 
     * @param form Formatter to use for output.
     */
    public final void setFormat(DsFormatter form) {
        // Replaces the formatter without initializing it. The visitor built in init keeps the
        // formatter it was given, so a call after init does not change what the visitor formats
        // with.
        this.formatter = form;
    }

    /**
     * Mode of formatter for handler output; see {@link DsFormatter#isOperationMode()}
     * 
     * @see oracle.goldengate.datasource.AbstractHandler#isOperationMode()
     */
    private boolean opModeMismatchWarnOnce = false;
    @Override
    public final boolean isOperationMode() {
        // Mode always comes from the formatter, so this throws if no formatter is set yet.
        boolean opMode = getFormat().isOperationMode();
        
        // The flag is set only when a mismatch is seen while debug logging is on, so the check
        // repeats on each call until then.
        if(!opModeMismatchWarnOnce){
            // logs once per instance, only if debug
            if(logger.isDebugEnabled()){
                if(opMode != super.isOperationMode()){
                    logger.warn("Abstract handler operation mode (opMode=" + super.isOperationMode() + ") " 
                                + "is different than formatted output handler mode (opMode=" + opMode + ")");
                    opModeMismatchWarnOnce = true;
                }
            }
        }
        return opMode;
    }
    
    @Override
    public final void setMode(String opOrTx) {
        // The superclass gets the resolved name. The formatter gets the mode only if it already
        // exists; a formatter set later keeps its own mode, and isOperationMode follows the
        // formatter.
        TxOpMode t = TxOpMode.find(opOrTx);
        super.setMode(t.name());
        if(formatter != null){
            this.formatter.setMode(t);
        }
    }

    /**
     * Uses {@link DsFormatterFactory} to get formatter instance by class name.
     * 
     * @param formatterClassOrTemplate Name of formatter class or template.
     * 
     */
    public final void setFormat(String formatterClassOrTemplate) throws ConfigException{
        if(formatterClassOrTemplate == null){
            throw new ConfigException("Formatter class is not set, can't create formatter instance.");
        }
        // Replaces any formatter already set, including one passed to the constructor.
        this.formatter = DsFormatterFactory.getFormatter(formatterClassOrTemplate);
    }

    /**
     * @param listOfTables tables to include
     */
    public final void setIncludeTables(String listOfTables){
		// The filter's op/tx mode is copied from the formatter when it is added, so the format
		// must be set before the table list. Otherwise the filter is added with no mode and only a
		// warning is logged.
		TableFilter filter = new TableFilter();
		filter.setInclude(listOfTables);
		if (getFormat() != null) {
			TxOpMode mode = getFormat().isOperationMode() ? TxOpMode.op : TxOpMode.tx;
			filter.setMode(mode.toString());
		}else{
			logger.warn(FORMATTER_NOT_SET_BEFORE_FILTER);
		}
		super.addFilter(filter);
    }
    
    /**
     * @param listOfTables tables to exclude
     */
    public final void setExcludeTables(String listOfTables){
		// Same ordering rule as setIncludeTables: a formatter set later does not change the mode
		// of a filter that was already added.
		TableFilter filter = new TableFilter();
		filter.setExclude(listOfTables);
		if (getFormat() != null) {
			TxOpMode mode = getFormat().isOperationMode() ? TxOpMode.op : TxOpMode.tx;
			filter.setMode(mode.toString());
		}else{
			logger.warn(FORMATTER_NOT_SET_BEFORE_FILTER);
		}
		super.addFilter(filter);
    }
    
    /**
     * Get formatter instance for handler.
     * 
     * @return Formatter instance configured for handler.
     */
    public final DsFormatter getFormat(){
        return formatter;
    }
    

    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
    	// The superclass is initialized first, so the configuration, metadata and retry settings
    	// read below are in place.
    	super.init(conf, meta);

        if(logger.isTraceEnabled()){
            logger.trace(logSummary("init()"));
        }
    	
        if(this.formatter == null){
            // A null formatter class in the configuration makes setFormat throw ConfigException,
            // which ends init.
            this.setFormat(conf.getFormatterClass());
        }
        
        // Without startup retries, initialization runs once and any exception reaches the caller
        // as thrown, not wrapped.
        if(!this.isRetryAtStartupEnabled()){
            retryInitialization(conf, meta);
            return;
        }
        
        // Stored in the shared field, so the attempt count reports startup attempts until the
        // first delivery.
        RetryAction ri = retryAction = new RetryInitialization(this, this.getStartupRetryPolicy());
        
        boolean result = false;
        
        try {
            result = ri.execute();
            
        } catch (Exception e) {
            logger.warn("Exception while attempting to initialize handler: " + e + ". "
                            + " Total attempts=" + ri.getAttemptCount() + " (" + (ri.getAttemptCount() - 1) + " retries)"
                            + " => " + this.getStartupRetryPolicy());
            // Once the retries are exhausted, the last exception is wrapped in a ConfigException
            // so init fails as a configuration error.
            throw new ConfigException("Exception while attempting to initialize handler: " + e, e);
        }

        if(logger.isDebugEnabled()){
            logger.debug("Initialization success? " + result + "; "
                         + " total attempts=" + ri.getAttemptCount() + " (" + (ri.getAttemptCount() - 1) + " retries)"
                         + " => " + this.getStartupRetryPolicy());
        }

        // A false result is treated like an exception: the handler is left unusable and init
        // throws.
        if(!result){
            logger.error("Handler not initialized.  Invalid handler state.");
            throw new ConfigException("Unable to initialize handler.");
        }else{
            assert(result) : "initialization of handler succeeded";
        }
    }
    
    /**
     * May run several times under the retry policy, so each run reapplies the custom properties,
     * reinitializes the formatter and builds a new visitor.
     */
    private final void retryInitialization(DsConfiguration conf, DsMetaData meta){
        if(logger.isTraceEnabled()){
            logger.trace(logSummary("begin retryInitialization"));
        }

        if(formatter != null){
            
            // Custom properties are applied under a prefix built from the handler name; for a
            // handler named h1 it is gg.handler.h1.format.
            Map<Object,Object> moreProps = getCustomProperties();
            if(moreProps != null && moreProps.size() > 0){
                String propPrefix = "gg.handler." + this.getName() + ".format.";
                
                logger.debug("Apply custom properties to formatter; current values: " + propPrefix + " = " + formatter.toString());
                logger.debug("Additional custom properties to apply: " + Convert.mapToString(moreProps));
                
                // STRICT type checking is requested so that property values are checked against
                // the formatter's property types.
                PropertyWrapper p = new PropertyWrapper(formatter, PropertyWrapper.TypeCheck.STRICT);
                
                p.setProperties(moreProps, propPrefix);
                
                logger.debug("After apply custom properties to formatter: " + formatter.toString());
            }
            
            // Init runs after the properties are applied, so it sees the custom values.
            formatter.init(conf, meta);
            // Any formatter that is not a DsFormatterAdapter fails here with a ClassCastException.
            DsFormatterAdapter adapter = (DsFormatterAdapter)formatter;
            adapter.setMetrics(this.getHandlerMetric());
            adapter.setFormatPerOp(super.getFormatPerOp());
        }

        // Target metrics are set even when no formatter exists.
        getTarget().setMetrics(this.getHandlerMetric());

        // The format visitor presents transactions and operations to the formatter, writing to the target's writer.
        formatVisitor = new FormatVisitor(conf, meta, formatter, getTarget().getWriter());
        // Per-operation formatting is passed to the visitor as well as to the formatter adapter
        // above.
        formatVisitor.setFormatPerOp(this.getFormatPerOp());

        if(logger.isDebugEnabled()){
        	logger.debug("initialize, target=" + getTarget()
                        + ", formatter: " + (formatter != null ? formatter.getClass().getSimpleName() : "[null]") 
                        + ", metaData: " + meta.hashCode());
        }
        
        if(logger.isTraceEnabled()){
            logger.trace(logSummary("end retryInitialization"));
        }
    }

    /**
     * Subclasses should choose the header policy before events arrive, because generateHeader
     * rewrites this field after the first ONCE_ONLY header.
     */
    protected void setUseHeaders(HeadersAndFooters onOff){
    	this.useHeaders = onOff;
    }
    
    /**
     * Same rule for footers; destroy only writes a closing footer under ONCE_ONLY or RUNNING.
     */
    protected void setUseFooters(HeadersAndFooters onOff){
    	this.useFooters = onOff;
    }
    

    @Override
    public void destroy() {

        if(logger.isDebugEnabled()){
            logger.trace("Destroying FormattedOutputHandler (#" + count + " of " + counter +"), " + this.getDescription());
        }

        // A second destroy returns here before closing the target or decrementing the counter, so
        // each instance decrements it only once.
        if(this.getState() == DataSourceListener.State.DESTROYED){
            logger.warn("FileHandler (" + counter.getCount() + ") already closed, attempt to close again.");
            if(logger.isTraceEnabled()){
                DsTestUtils.logStackTrace(logger, counter);
            }
            return;
        }

        // Writes the single closing footer for the default once-only policy. It must run before
        // the target is closed below, or the footer has nowhere to go. With the defaults, three
        // operations in operation mode give one header, three bodies and one footer, the footer
        // written here. Under RUNNING it ends a file whose header has no footer yet.
        if((useFooters == HeadersAndFooters.ONCE_ONLY || useFooters == HeadersAndFooters.RUNNING && !doNextHeader) && getFormat().useFooter()){
        	// generate the final footer, when formatter supports it.
        	this.generateFooter(true);
        }
        
        /*
         * Close output target.
         */
        getTarget().close();


        // The superclass is destroyed only after the footer is written and the target is closed.
        super.destroy();
        
        // Decrements the class-wide count of instances.
        counter.decrement();

    }
    
    /* Area for Transaction Processing and operation processing */
    
    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {

        // The superclass sees the event first; its status is returned unchanged.
        GGDataSource.Status ret = super.transactionBegin(e, tx);

        // In transaction mode the header and the begin visit are written here, and the rest of the
        // transaction is written at commit.
        if (!this.isOperationMode()) {

        	// With per-operation formatting, the prefix writer is switched on only for the begin
        	// visit and off again right after it.
        	if (this.getFormatPerOp()) {
        		getHandlerMetric().getPrintWriterDecorator().setPrefixWriter(true);
        	}
        	
            boolean includedHeader = this.generateHeader();

            if (logger.isTraceEnabled()) {
            	logger.trace("transactionBegin: (header? " + includedHeader + ")" + this.logMsg(tx));
            }

            if (logger.isTraceEnabled()) {
            	logger.trace("transactionBegin: formatVisitor visits transaction: " + this.logMsg(tx));
            }
            // The same transaction is visited again at commit, followed there by the footer and
            // delivery.
            tx.accept(this.formatVisitor);
            
        	if (this.getFormatPerOp()) {
        		getHandlerMetric().getPrintWriterDecorator().setPrefixWriter(false);
        	}
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("transactionBegin: in \"operation\" mode, SKIP tx begin event: "
                        + this.logMsg(tx));
            }
        }

        return ret;

    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        
        GGDataSource.Status retVal = super.operationAdded(e, tx, op);

        // Counted in both modes, before the mode is checked.
        numOp++;

        if (this.isOperationMode()) {
            // Per operation: header, body, footer, deliver. With the default ONCE_ONLY policies,
            // the first operation gets the header; no operation gets a footer, since doNextFooter
            // stays false; destroy writes the footer. Under ON, every operation is wrapped in a
            // header and footer.
            boolean includedHeader = this.generateHeader();

            if (logger.isTraceEnabled()) {
                logger.trace("operationAdded: (header? " + includedHeader + "): " + this.logMsg(tx, op));
            }

            if (logger.isTraceEnabled()) {
                logger.trace("operationAdded: formatVisitor visits operation: " + this.logMsg(tx, op));
            }
            
            // The owning transaction is set before the visit so the visitor formats the operation
            // in its context.
            formatVisitor.setCurrentTx(tx);
            op.accept(this.formatVisitor);
            
            boolean includedFooter = this.generateFooter();
            
            if (logger.isTraceEnabled()) {
            	logger.trace("operationAdded: format completed (footer? " + includedFooter + ") => deliverMessage: " + this.logMsg(
                                                                                                                         tx,
                                                                                                                         op));
            }

            // A failed delivery is not counted and returns ABEND; the formatted text is not
            // removed here.
            if (this.deliverMessage()) {
                this.numOpSent++;

            } else {
                retVal = GGDataSource.Status.ABEND;
                if (logger.isDebugEnabled()) {
                    logger.debug("Operation can't be delivered: " + this.logMsg(tx, op));
                }
            }
            assert(this.getFormat().isOperationMode()) : "Formatter must be in operation mode if visiting tx one operation at a time.";
            
        } else {

            if (logger.isTraceEnabled()) {
                logger.trace("operationAdded: in \"transaction\" mode, SKIP add operation event: "
                        + this.logMsg(tx, op));
            }       
            
            // In transaction mode with per-operation formatting, each operation is formatted as it
            // arrives, but delivery waits for the commit.
            if (this.getFormatPerOp()) {
	             formatVisitor.setCurrentTx(tx);
	             op.accept(this.formatVisitor);
            }
        }

        return retVal;

    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {

        GGDataSource.Status retVal = super.transactionCommit(e, tx);

        // Counted in both modes, even when operation mode skips the commit.
        numTx++;

        if (!this.isOperationMode()) {

            if (logger.isTraceEnabled()) {
                logger.trace("transactionCommit, formatVisitor visits transaction: " + this.logMsg(tx));
            }
            // Visit, then footer, then one delivery for the whole transaction.
            tx.accept(formatVisitor);
            
            boolean includedFooter = this.generateFooter();

            if (logger.isTraceEnabled()) {
                logger.trace("transactionCommit: (footer? " + includedFooter + ") => deliverMessage: " + this.logMsg(tx));
            }

            // Only a successful delivery advances numTxSent; a failure is logged and returns
            // ABEND.
            if (deliverMessage()) {
            	numTxSent++;
                if (logger.isTraceEnabled()) {
                    logger.trace("transactionCommit: MESSAGE SENT:" + this.logMsg(tx));
                }
            } else {
                logger.warn("transactionCommit: message not sent. " + this.logMsg(tx));
                retVal = GGDataSource.Status.ABEND;
                if (logger.isDebugEnabled()) {
                    logger.debug("Transaction can't be delivered: " + this.logMsg(tx));
                }
            }


        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("transactionCommit: in \"operation\" mode, SKIP transaction event: "
                        + this.logMsg(tx));
            }
            
        }

        return retVal;
    }

    /* Now to implement status */
    public String reportStatus(){
        
        if(logger.isTraceEnabled()){
            logger.trace(logSummary("FormattedOutputHandler is reporting status"));
        }

        String MSG_OPS = "  Processing on OPERATION events.%n" +
                "  Number of operations processed: %d";

        String MSG_TXS = "  Processing on TRANSACTION events.%n" +
                "  Number of transactions processed: %d";

        // The received totals always appear; the per-mode sent count is added only after init.
        String status = String.format("Total Transactions received: %d %nTotal Operations   received: %d %n", this.numTx,
                this.numOp);


        String mode;
        // Before init there is no visitor, so the mode line is left out.
        if(this.formatVisitor != null){
            mode = (this.isOperationMode()
                    ? String.format(MSG_OPS, this.numOpSent)
                    : String.format(MSG_TXS, this.numTxSent));
        }else{
            mode = "";
        }

        return status + mode;

    }
    
    /**
     * 
     * Log human friendly formatted output message.
     * Invokes {@link #getDescription()}.
     * 
     * @see oracle.goldengate.datasource.AbstractHandler#toString()
     */
    @Override
    public String toString() {
    	logger.trace("invoked toString() on FormattedOutputHandler, which calls getDescription()");
    	// Same text as getDescription, plus a trace entry.
    	return this.getDescription();
    }

    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        // Rollback writes, delivers and counts nothing in either mode; it only passes the event to
        // the superclass and traces it.
        GGDataSource.Status ret = super.transactionRollback(e, tx);

        if (!this.isOperationMode()) {
            if (logger.isTraceEnabled()) {
                logger.trace("transactionRollback: " + this.logMsg(tx));
            }

        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("transactionRollback: in \"operation\" mode, SKIP transaction event: "
                        + this.logMsg(tx));
            }

        }

        return ret;
    }
    
    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
        // Only delegates; metadata changes need no formatting work here.
        GGDataSource.Status ret = super.metaDataChanged(e, meta);
        return ret;
    }

    /* Status Metrics */
    public final long getTotalNumOps() { return this.numOp;};
    public final long getTotalNumTx() {return this.numTx;};
    public final long getNumOpsSent() {return this.numOpSent;};
    public final long getNumTxSent() {return this.numTxSent;};

    /**
     * Only stores and returns the flag.
     */
    public boolean isSendDisabled(){
        return this.disableSendingMessages;
    }

    public void setSendDisabled(boolean flag){
        this.disableSendingMessages = flag;
    }
    
    protected boolean generateHeader(){
        
    	// A header needs both the pending flag and a formatter that uses headers. With headers off
    	// in the formatter, the policy state below never advances.
    	boolean doInclude = doNextHeader && getFormat().useHeader();
    	if(doInclude){
    		getFormat().header(this.getWriter());

        	// Only reached when a header was written; each policy then decides whether the next
        	// record gets one.
        	switch(useHeaders){
            case ONCE_ONLY:
            	// include only once
            	useHeaders = HeadersAndFooters.ONCE_ONLY_COMPLETE;
            	doNextHeader = false;
                break;
            case ONCE_ONLY_COMPLETE:
            	doNextFooter = false;
                doNextHeader = false;
                break;
            case RUNNING:
            	// header is enabled again by the next footer
            	doNextHeader = false;
                break;
            // Setting doNextFooter makes the next generateFooter close this record.
            case ON:
            	// include header and footer for every record.
            	doNextFooter = true;
                doNextHeader = true;
                break;
            case OFF:
                doNextFooter = false;
                doNextHeader = false;
                break;
            default:
                break;
        	}
    	}
    	return doInclude;
    }
    
    /**
     * Overwrites the pending flag. true forces a footer, as destroy does, and false cancels one an
     * ON header had set.
     */
    protected boolean generateFooter(boolean force){
    	doNextFooter = force;
    	return this.generateFooter();
    }

    protected boolean generateFooter(){
    	
    	// doNextFooter starts false and is set only by an ON header or by a forced call (destroy,
    	// a rolling file's rollover). Under ONCE_ONLY or RUNNING no per-record footer is written.
    	boolean doInclude = doNextFooter && getFormat().useFooter();
    	// Reached only when a footer was written; the policy then decides what follows.
    	if(doInclude){
    		getFormat().footer(this.getWriter());

            switch(useFooters){
            // After the one ONCE_ONLY footer the policy is complete and both flags are cleared, so
            // later footers need a forced call.
            case ONCE_ONLY:
                useFooters = HeadersAndFooters.ONCE_ONLY_COMPLETE;
                doNextHeader = false;
                doNextFooter = false;
                break;
            case ONCE_ONLY_COMPLETE:
                doNextFooter = false;
                doNextHeader = false;
                break;
            // Re-enabling the header starts a new header/footer pair with the next record.
            case RUNNING:
                doNextHeader = true;
                doNextFooter = false;
                break;
            // Keeps both flags set, so every record is wrapped in a header and a footer.
            case ON:
                doNextFooter = true;
                doNextHeader = true;
                break;
            case OFF:
                doNextFooter = false;
                doNextHeader = false;
                break;
            default:
                break;
            }
    	}
    	return doInclude;
    }
    
	/* Following are used to track header/footer behavior */
    protected enum HeadersAndFooters {
        ONCE_ONLY,        // output only once and never again.
        ONCE_ONLY_COMPLETE,  // the once-only output has been written.
        RUNNING,            // a footer re-enables the next header.
        /**
         * Header and footer around every record.
         */
        ON,
        /**
         * Neither is written by policy, and destroy writes no closing footer under OFF.
         */
        OFF;
    }

    /**
     * A null prefix is left out, and an unset formatter is shown as not set rather than failing.
     */
    private String logSummary(String prefixStr){
        return (prefixStr == null ? "" : (prefixStr + " ")) + "FormattedOutputHandler #" + count 
                            + " (" + counter + ")" 
                            + ", formatter=" + (formatter == null ? "(not set yet)" : formatter.getClass().getSimpleName());
    }
    
    protected String logMsg(DsTransaction tx){
        // Reads the formatter's mode, so it needs a formatter; it is called only from the event
        // methods, after init.
        return "handler '" + this.getName() + "' processing TX in mode='" + formatter.getMode() + "', "
            + "tranID=" + tx.getTranID() + ", " 
            + " numTx="+ this.numTx  + ", numOp=" + this.numOp;
    }

    protected String logMsg(DsTransaction tx, DsOperation op){
        // Adds the operation's sequence number and byte position to the transaction details for
        // tracing.
        return "handler '" + this.getName() + "' processing Op in mode='" + formatter.getMode() + "', "
            + "tranID=" + tx.getTranID() + ",  " 
            + "seqno=" + op.getPositionSeqno() + ",  " 
            + "rba=" + op.getPositionRba() + ", " 
            + " numTx="+ this.numTx + ", numOp=" + this.numOp;
    }

}
