package oracle.goldengate.datasource.handler;

import java.util.Map;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.format.NgFormatterFactory;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.partitioner.NgPartitioner;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class which provides common implementation for handlers using a formatter.
 * Supports creation of one formatter per handler.
 */
public abstract class NgFormattedOutputHandler extends AbstractHandler {

    private static final Logger logger = LoggerFactory.getLogger(NgFormattedOutputHandler.class);

    /**
     * The actual configured formatter instance for use by handlers.
     */
    protected NgFormatter formatter;

    /** The actual configured partitioner instance for use by handlers.
     * The partitioner instance is dynamically instantiated based on
     * the class name. */
    protected NgPartitioner partitioner;


    /**
     * default constructor
     * @param opMode The handler operation mode.  Should be
     * {@link TxOpMode#OP} or {@link TxOpMode#TX}
     */
    public NgFormattedOutputHandler(TxOpMode opMode) {
        super(opMode);
    }


    /**
     * Set a string naming a formatter class or a template to a formatter class
     * @param fmt The class name or template of the formatter to use.  The
     * formatter is obtained from {@link NgFormatterFactory#getFormatter(String)}.
     * The user must specify a formatter class.
     * @throws ConfigException if the user does not specify a formatter class.
     */
    public final void setFormat( String fmt )
            throws ConfigException {

        // Only null is rejected here. Any other string, including an empty one, goes to the
        // factory unchanged.
        if ( fmt == null ) {
            throw new ConfigException( "Formatter class is not set, can't create formatter instance." );
        }

        logger.info( "Instantiating formatter ["+fmt+"] for handler: "+getName() );
        formatter = NgFormatterFactory.getFormatter( fmt );
    }

    /**
     * Set the partitioner class
     * @param val The name of the class with the partitioner routines to use.
     * @throws ConfigException if the user does not specify a partitioner
     * class.
     */
    public void setPartitioner( String val ) {
        if ( val == null ) {
            throw new ConfigException( "Partitioner class is not set, can not create partitioner instance." );
        }

        logger.info( "Instantiating partitioner ["+val+"] for handler: "+getName() );
        // The instantiated class must implement NgPartitioner, or the cast throws
        // ClassCastException.
        partitioner= (NgPartitioner)Util.newInstance( val );
    }

    /**
     * Returns the status report of this handler; empty by default.
     */
    public String reportStatus() {
        // Empty by default; subclasses override this to report their own status.
        return "";
    }



    /**
     * Called after the handler is constructed.  The
     * method sets the formatter's variables if required and initializes
     * the formatter.
     *
     * @param conf The datasource configuration
     * @param metaData The datasource metadata
     */
    @Override
    public void init( DsConfiguration conf,
                      DsMetaData metaData ) {

        super.init(conf, metaData);

        // Setting the format after init has no effect, because this is the only place the
        // formatter is defaulted and initialized.
        if ( formatter == null ) {
            logger.info( "Handler "+getName()+" does not have a formatter.  Defaulting to 'delimitedtext'.  Please set the gg.handler."+getName()+".format property if a different formatter is required." );
            setFormat( "delimitedtext" );
        }

        // The formatter is set up before the partitioner. Custom properties are applied before
        // formatter.init, so init sees the configured values.
        formatterInit( conf, metaData );
        partitionerInit( conf, metaData );
    }


    private void formatterInit( DsConfiguration conf,
                        DsMetaData metaData ) {


        if ( formatter != null ) {

            // Properties for this handler reach the formatter through the prefix
            // gg.handler.<name>.format. and are applied with STRICT type checking before the
            // formatter is initialized.
            Map<Object,Object> moreProps = getCustomProperties();
            if ( moreProps!= null && moreProps.size() > 0 ) {
                String pre = "gg.handler."+getName()+".format.";
                logger.debug( "Apply custom properties to formatter; current values: "+pre + " = " + formatter.toString());
                logger.debug( "Additional custom properties to apply: " + Convert.mapToString( moreProps ) );
                PropertyWrapper p = new PropertyWrapper( formatter, PropertyWrapper.TypeCheck.STRICT );
                p.setProperties( moreProps, pre );
                logger.debug( "After apply custom properties to formatter: "+formatter.toString());
            }
            formatter.init( conf, metaData );
        }
    }


    // transfer any custom properties on the partitioner
    private void partitionerInit( DsConfiguration conf,
        DsMetaData metaData ) {

        if ( partitioner != null ) {
            Map<Object,Object> moreProps = getCustomProperties();
            if ( moreProps!= null && moreProps.size() > 0 ) {
                // Only keys under this prefix are forwarded, with the prefix stripped. For
                // example, handler "h1" with key gg.handler.h1.partitioner.cols=a,b calls
                // setPartitionInfo("cols", "a,b"). Values are passed as their toString form.
                String pre = "gg.handler."+getName()+".partitioner.";
                for ( Map.Entry<?,?> e: moreProps.entrySet() ) {
                    String key=e.getKey().toString();
                    if ( key.startsWith( pre ) ) {
                        String pname=key.substring( pre.length() );
                        partitioner.setPartitionInfo( pname, e.getValue().toString() );
                    }
                }
            }
        }
    }


    /**
     * Called when a DDL operation is encountered.  The AbstractHandler
     * method is called first, then the formatter's ddl method is called.
     *
     * @param type The DDL operation type
     * @param objType The object type
     * @param objName The object name
     * @param ddlText The ddl which was executed.
     * @return The default return status is Status.OK.  If an
     * exception occurs, the return value will be Status.ABEND.
     */
    @Override
    public GGDataSource.Status ddlOperation(DsOperation.OpType type,
                               ObjectType objType,
                               String objName,
                               String ddlText) {
        // The base class runs first and its status is ignored. Any exception from the formatter is
        // logged and reported as ABEND instead of being thrown to the caller.
        super.ddlOperation(type, objType, objName, ddlText);
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            formatter.ddlOperation(type, objType, objName, ddlText);
        } catch(Exception e) {
            logger.error("An exception occurred calling ddlOperation in the formatter.", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    /**
     * Called when metadata changes.  The AbstractHandler
     * method is called first, then the formatter's
     * metaDataChanged method is called.
     *
     * @param e The DsEvent
     * @param meta The DsMetaData with the new table metadata.
     * @return The default is Status.OK.  If an exception occurs,
     * the return status is Status.ABEND.
     */
    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
        // Same contract as ddlOperation: the base result is ignored, and a formatter exception
        // becomes ABEND rather than propagating.
        super.metaDataChanged(e, meta);
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            formatter.metaDataChanged(e, meta);
        } catch (Exception ex) {
            logger.error("An exception occurred calling metaDataChanged in the formatter.",ex);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }
}
