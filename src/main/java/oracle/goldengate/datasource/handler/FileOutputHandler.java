/*
 * Output handler that sends formatted text to a file or to a supplied PrintWriter. Each
 * constructor increments a class-wide instance counter, and destroy decrements it. getTarget fixes
 * the destination lazily on first use. An existing writer wins; otherwise it opens the file named
 * by the constructor, setFile or the configuration, using the append flag. So setFile and
 * setAppend only take effect before that first call.
 */
package oracle.goldengate.datasource.handler;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.format.FormattedTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOutputHandler extends FormattedOutputHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(FileOutputHandler.class); 
    /**
     * Counts live instances: every constructor increments it and destroy decrements it.
     */
    private static final InstanceCounter counter = 
        new InstanceCounter(FileOutputHandler.class);

    private FileTarget target;
    private String initialFileName;
    private PrintWriter output;
    private boolean append = false;

    public FileOutputHandler ( ) {
        counter.increment ( );
        if(logger.isTraceEnabled())
            logger.trace(counter.toString());
    }
    
    public FileOutputHandler ( PrintWriter out ) {
        counter.increment ( );
        // A metric is created when the superclass has none. The wrapping decorator is then
        // registered on it, so the metric and the writer are linked.
        if ( super.handlerMetric == null )
            super.setHandlerMetric ( new DsMetric ( ) );
        output = new NgPrintWriterDecorator ( out, handlerMetric );
        handlerMetric.setPrintWriterDecorator ( ( NgPrintWriterDecorator ) output );
        if(logger.isTraceEnabled())
            logger.trace(counter + ", printWriter=" + output);
    }    

    /**
     * The decorator is used as given and, unlike in the PrintWriter constructor, is not registered
     * on handlerMetric.
     */
    public FileOutputHandler ( NgPrintWriterDecorator out ) {
        counter.increment ( );
        output = out;
        if(logger.isTraceEnabled())
            logger.trace(counter + ", printWriter=" + output);
    }    
    
    public FileOutputHandler ( String fname ) {
        counter.increment ( );
        initialFileName = fname;
        if(logger.isTraceEnabled())
            logger.trace(counter + ", fileName=" + fname);
    }
    
    
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init ( conf, metaData );
        logger.trace(new StringBuilder("init: ").append(getDescription ( )).toString());
    }
    
   
    public final synchronized void setFile (String fname) {
        
        logger.debug(new StringBuilder("setting output file to: ").append(fname).toString());
        initialFileName = fname;
        
        // Dropping the stream makes getTarget open the named file instead, but only if no target
        // has been created yet.
        if (output != null) {
            logger.info(new StringBuilder("Overridding default output stream with file: ").append(fname).toString());
            output = null;
        }
    }

    public void setAppend(boolean doAppend) {
        logger.debug(new StringBuilder ( "setting handler to append: " ).append ( doAppend ).toString ( ) );
        append = doAppend;
    }
        
    protected String getFile ( ) {
        // The configured output filename is only a fallback. Once it yields a non-null name, that
        // name is stored in initialFileName and later calls reuse it. With neither name set, a
        // ConfigException is thrown.
        if ( 
           (initialFileName == null) && 
           ((initialFileName = getConfig().getOutputFilename ( )) == null ) )
            throw new ConfigException ("Initial output filename not specified for file output handler.");
        return initialFileName;
    }
    
    @Override
    public FormattedTarget getTarget ( ) {
        if (target == null) {
            // The warning is logged whenever a stream exists, whatever the append setting, because
            // the flag has no effect on an existing stream.
            if (output != null)
                logger.warn("Unable to set 'append' to an output stream that is already created.");
            target = output != null ? new FileTarget(output) : new FileTarget (getFile(),append);
        }
        return target;
    }

    @Override
    public String getDescription ( ) {
        // The target is joined into the format string when the description is built, so before
        // getTarget has run it reads 'null'.
        String msg = "File output, name='%s' (%d) to target='" + target + "',  using format: '%s' formatting one %s at a time.";
        String fmtInfo = "Formatter (unset)";
        String fmtMode = "record (the default)";
        
        if (getFormat ( ) != null) {
            fmtInfo = getFormat ( ).getDescription ( );
            fmtMode = getFormat ( ).isOperationMode ( ) ? "Operation" : "Transaction";
        }
        String s = String.format ( msg, getName ( ), count, fmtInfo, fmtMode );
        return s;
    }
    
    @Override
    public String reportStatus ( ) {
        return super.reportStatus ( );
    }

    /**
     * getFormat() is dereferenced without a check, so a formatter must be set before calling this
     * or setUseFooter.
     */
    public final void setUseHeader(boolean b) {
        getFormat ( ).setUseHeader ( b );
    }
    
    public final void setUseFooter(boolean b) {
        getFormat ( ).setUseFooter ( b );
    }
    
    @Override
    public void destroy() {
        if(logger.isTraceEnabled())
            logger.trace("destroy FileOutputHandler + " + counter + ", target:  " + target );
        super.destroy();
        counter.decrement ( );
    }
}
