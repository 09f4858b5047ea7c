/*
 * Configures a file output handler whose target starts a new file by size or by time, turning text
 * settings for size and time into byte and millisecond values. getTarget builds one
 * RollingFileTarget on its first call and copies the rollover settings into it at that point, so
 * setters called afterwards, including after getDescription, don't reach it. Headers and footers
 * are switched on in the constructor and switched on again after init. A shared InstanceCounter is
 * incremented in the constructor and decremented in destroy, and its value appears in trace logs.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.format.FormattedTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollingFileHandler extends FileOutputHandler {

    private static final Logger logger = LoggerFactory.getLogger( RollingFileHandler.class );
    private static final InstanceCounter counter = new InstanceCounter( RollingFileHandler.class );

    @Override
    public FormattedTarget getTarget() {
        if ( target == null ) {
            target = new RollingFileTarget( getFile() );
            target.setRolloverCheck( rolloverCheckInterval );
            target.setRolloverSize( rolloverSize );
            target.setRolloverTime( rolloverTime );
            // The target calls back into this handler to write the footer before each rollover.
            target.setHandler( this );
        }

        return target;
    }

    @Override
    public String getDescription() {
        return "Rolling file output to '"+getTarget()+"'. "+super.getDescription();
    }


    public RollingFileHandler() {
        // Paired with the decrement in destroy, so the trace output reflects how many handlers
        // exist.
        counter.increment();
        
        // these are enabled by default for the rolling file handler
        super.setUseFooters( HeadersAndFooters.RUNNING ); 
        super.setUseHeaders( HeadersAndFooters.RUNNING ); 

        if ( logger.isTraceEnabled() ) {
            logger.trace( counter.toString() );
        }
    }

    @Override
    public void init( DsConfiguration conf, DsMetaData metaData ) {
        super.init( conf, metaData );

        // these should always be true for the rolling file handler
        getFormat().setUseFooter( true );
        getFormat().setUseHeader( true );
        logger.trace( "init: "+getDescription() );
    }

    private RollingFileTarget target;
    /**
     * A value of -1 means unset; the target only adds a size or time strategy when the value is
     * above zero.
     */
    private long rolloverSize = -1;
    private long rolloverTime = -1;
    private String rolloverTimeStr = "";
    private long rolloverCheckInterval = -1;


    public long getRolloverSize() {
        return rolloverSize;
    }

    public void setRolloverSize( String fileSize ) {
        this.rolloverSize = Convert.parseFileSize( fileSize );

        // A result of zero or less turns off size-based rollover. A parsed value of 0 logs both
        // warnings, because it is also under 512.
        if ( rolloverSize <= 0 ) {
            logger.warn( "File rolloversize not set, file will never rollover based on file size." );
        }

        if ( rolloverSize < 512 ) {
            logger.warn( "File rollover size is less than 512 bytes (rollover size="+rolloverSize+" bytes)" );
        }

        logger.info( "Rollover size configuration of ["+fileSize+"] converted to ["+rolloverSize+"] bytes." );
    }

    public long getRolloverTime() {
        return rolloverTime;
    }

    public void setRolloverTime( String timeSpec) {
        this.rolloverTimeStr= timeSpec;
        // rolloverTimeStr keeps the raw text, while rolloverTime holds the parsed milliseconds
        // that getTarget passes to the target.
        this.rolloverTime= Convert.parseTime( rolloverTimeStr );
        logger.info ( "Rollover time configuration of ["+timeSpec+"] converted to ["+rolloverTime+"] milliseconds." );
    }

    public long getRolloverCheck() {
        return rolloverCheckInterval;
    }

    public void setRolloverCheck(long ms) {
        // Passed to each rollover strategy as its check interval.
        this.rolloverCheckInterval = ms;
    }

    @Override
    public void destroy() {
        // getTarget creates a target here if none exists yet.
        logger.trace( "destroy RollingFile handler + "+counter+", target:  "+getTarget() );
        super.destroy();
        counter.decrement();
    }

}
