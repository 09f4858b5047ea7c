package oracle.goldengate.datasource.handler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.goldengate.datasource.format.FormattedTarget;
import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formatted target that writes to a file, or to a given PrintWriter.
 */
public class FileTarget implements FormattedTarget  {

    private static final Logger logger = LoggerFactory.getLogger(FileTarget.class);
    private boolean appendToFile = false;
    private File outFile = null;
    private String fname = null;
    private PrintWriter writer = null;
    private DsMetric formatterMetrics = null;

    public DsMetric getFormatterMetrics() {
        return formatterMetrics;
    }

    public void setFormatterMetrics(DsMetric formatterMetrics) {
        this.formatterMetrics = formatterMetrics;
    }

    public FileTarget() {
    }

    /**
     * Defaults to overwriting an existing file.
     */
    public FileTarget(String f) {
        this(f,false);
    }

    public FileTarget(String f, boolean append) {
        fname = f;
        appendToFile = append;
        logger.info( new StringBuilder( "Creating a file target (append=").append(appendToFile).append("), output filename : ").append( f ).toString() );
        // Without a name the file stays unset, and getWriter throws until setFilename is called.
        if (fname != null)
            outFile = new File(fname);
    }

    /**
     * The file stays null, so the append flag never applies and toString shows the writer.
     */
    protected FileTarget(PrintWriter out) {
        if (out == null)
            throw new ConfigException("Unable to create output stream, PrintWriter is null.");

        writer = out;
    }
    protected boolean hasError ( ) {
        // checkError flushes first. Note that this returns true on error, so flush() reports
        // failure as true while deliver() reports success as true.
        boolean error = getWriter ( ).checkError ( );
        return error;
    }

    public boolean flush ( ) {
        // checkError flushes the writer and reports its error state
        return hasError ( );
    }

    @Override
    public boolean deliver ( ) {
        boolean ok = ! getWriter ( ).checkError ( );
        return ok;
    }


    public void setAppend(boolean doAppend) {
        logger.debug(new StringBuilder ( "filetarget, setting append: (was: " ).append ( appendToFile ).append ( "): " ).append ( doAppend ).toString ( ) );
        appendToFile = doAppend;
    }

    public boolean getAppend ( ) {
        logger.debug(new StringBuilder ( "filetarget, getting append: " ).append ( appendToFile ).toString ( ) );
        return appendToFile;
    }
    
    /**
     * Returns the "printWriter" wrapping the file stream target.
     * 
     * @see FormattedTarget
     */
    @Override
    public PrintWriter getWriter() {
        // The file is opened lazily on the first call, and append is read at that moment.
        // setAppend and setFilename change nothing once the writer exists.
        if (writer == null) {
            if (outFile == null)
                throw new ConfigException("Output filename not specified.");
            writer = initWriter(outFile, getAppend());
        }
        return writer;
    }
    

    /**
     * Flush and close the wrapped file stream.
     * 
     * @see FormattedTarget
     */
    @Override
    public  void close() {
        if (writer != null) {
            writer.close();            
        }
    }

    /**
     * Set the filename of this file target, and the handle to the java.io object that represents this file. 
     * 
     * @param f the name of the file to use for output.
     */
    public synchronized void setFilename(String f) {
        fname = f;
        // A later name replaces the file only if the writer has not been opened yet.
        outFile = new File(fname);
    }

    /**
     * Get the filename associated with this file target.
     * @return the filename to use for formatted output from this handler.
     */
    public synchronized String getFilename() {
        return fname;
    }
    
    /**
     * @return the java.io.File object that represents the file target.
     */
    public synchronized File getFile() { 
        return outFile; 
    }
    
    @Override
    public String toString ( ) {
        // The file name is preferred; a target given only a writer shows the writer.
        return outFile != null ? outFile.toString ( ) : writer != null ? writer.toString ( ) : "null";
    }
    
    /**
     * Opens the file and wraps it in a metrics-aware writer.
     * @param f the file to write to
     * @param append whether to append to an existing file
     * @return the writer for the file
     */
    private final PrintWriter initWriter(File f,boolean append) {    
        
        logger.debug(new StringBuilder ( "constructing FileHandler to output to file: ").append ( f.getAbsolutePath ( ) ).toString ( ) );
        try {
            if ( f.exists() ) {
                // file will be appended to or overwritten, depending on the 'append' parameter:
                String msg = new StringBuilder( append ? "Appending to" : "Overwriting" )
                               .append( " existing output file (size=" )
                               .append( f.length() ).append( "): " ).append( f.getAbsolutePath() ).toString();
                
                logger.info( msg );                
            } else {
                logger.info(new StringBuilder ( "Creating output file: ").append ( f.getAbsolutePath ( ) ).toString ( ) );

            }
            // FileWriter appends when append is true and truncates the file otherwise. The metrics
            // must be set before the first getWriter call, because the decorator is registered
            // with them on the next line.
            NgPrintWriterDecorator pwd = new NgPrintWriterDecorator( new PrintWriter(
                    new BufferedWriter( new FileWriter( f, append ) ) ), formatterMetrics );

            formatterMetrics.setPrintWriterDecorator ( pwd );
            return pwd;
        } catch (IOException e) {
            // An open failure surfaces as a ConfigException naming the absolute path, with the
            // IOException kept as its cause.
            throw new ConfigException(new StringBuilder( "Can't open output file (" ).append( e.getLocalizedMessage() ).append( "): \"" ).append( f.getAbsolutePath() ).append( "\"" ).toString(), e);
        }
}

    @Override
    public void setMetrics(DsMetric metric) {
        this.formatterMetrics = metric;
    }

    @Override
    public DsMetric getMetrics() {
        return this.formatterMetrics;
    }

}
