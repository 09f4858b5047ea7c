package oracle.goldengate.datasource.handler;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.format.FormattedTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write out the transaction to the console.
 * </p>
 */
public class ConsoleHandler extends FormattedOutputHandler {
  
  private static final Logger logger = LoggerFactory.getLogger(ConsoleHandler.class);

  /**
   * Counters are bumped in the callbacks below before delegating to the superclass.
   */
  private int numOps = 0;
  private int numTx = 0;
  private int numTxRollback = 0;

  /**
   * Fixed at construction; every constructor picks the target once.
   */
  private final FormattedTarget target;

  // Handler writing to standard output; its stream is never closed.
  public static class Stdout extends ConsoleHandler {
    
    public Stdout() {
      super( System.out );
    }

    @Override
    public String getDescription() {
      return "Logging output to stdout.";
    }

    @Override
    public boolean isCloseable() {
      return false;
    }
  }

  // Handler writing to standard error; its stream is never closed.
  public static class Stderr extends ConsoleHandler {
    
    public Stderr() {
      super( System.err );
    }

    @Override
    public String getDescription() {
      return "Logging output to stderr.";
    }
    
    @Override
    public boolean isCloseable() {
      return false;
    }
    
  }

  // Handler writing each delivered message to a logger.
  public static class Log extends ConsoleHandler {
    
    public Log() {
      super( new LogTarget( logger ) );
    }

    public Log( Logger log ) {
      super( new LogTarget( log ) );
    }

    @Override
    public String getDescription() {
      return "Output to logger.";
    }
    
    @Override
    public boolean isCloseable() {
      return false;
    }
  
  }

  /**
   * This is an inner class because it wires its writer to the enclosing handler's handlerMetric.
   */
  public class ConsoleTarget implements FormattedTarget {

    private PrintWriter writer = null;
    private DsMetric formatterMetrics;

    public DsMetric getFormatterMetrics() {
    	return formatterMetrics;
	}

	public void setFormatterMetrics(DsMetric formatterMetrics) {
		this.formatterMetrics = formatterMetrics;
	}

	public ConsoleTarget( PrintWriter out ) {
      // set up the delegate print writer decorator
      NgPrintWriterDecorator pwd = new NgPrintWriterDecorator( out, handlerMetric );

      // Set the reference to this print writer decorator on the handler metric
      writer = pwd;
      // The metric keeps a reference to the same decorator that all formatted output passes
      // through.
      handlerMetric.setPrintWriterDecorator( pwd );
    }

    @Override
    public boolean deliver() {
      // PrintWriter swallows IOExceptions, so checkError is the only failure signal. It also
      // flushes, and once an error is seen it keeps reporting it.
      boolean err = getWriter().checkError();
      return !err;
    }

    @Override
    public PrintWriter getWriter() {
      return writer;
    }

    @Override
    public void close() {
      // isCloseable is the enclosing handler's. Stdout, Stderr and Log return false, so the
      // process streams are left open.
      if( writer != null && isCloseable() ) {
        logger.info( "Closing output stream, " + this.getClass().getName() );
        writer.close();
      } else {
        logger.info( "Not closing output stream, " + this.getClass().getName() );
      }
    }

    @Override
    public DsMetric getMetrics() {
      return this.formatterMetrics;
    }

    @Override
    public void setMetrics( DsMetric metric ) {
      this.formatterMetrics = metric;
    }
  }

  /**
   * Collects formatted text in memory and, on each deliver, writes it as one logger message.
   */
  private static final class LogTarget implements FormattedTarget {

    private final Logger log;
    private final int defaultInitialMsgSize = 100;
    private final StringWriter dataBuffer = new StringWriter( defaultInitialMsgSize );
    private PrintWriter writer = null;
    private StringBuffer currentBuf = null;
    // Set here: the constructor registers the decorator on it before any setMetrics call.
    private DsMetric formatterMetrics = new DsMetric();

    public LogTarget( Logger log ) {
      this.log = log;
      NgPrintWriterDecorator pwd = new NgPrintWriterDecorator( new PrintWriter( new BufferedWriter( dataBuffer ) ), formatterMetrics );
      writer = pwd;
      formatterMetrics.setPrintWriterDecorator( pwd );
    }

    @Override
    public boolean deliver() {
      // Without this flush, text still held by the BufferedWriter would be missing from the
      // message.
      writer.flush();

      currentBuf = dataBuffer.getBuffer();
      String msg = currentBuf.toString();
      send( msg );

      // Emptying the shared buffer makes each delivered message hold only what was written since
      // the last deliver.
      currentBuf.setLength( 0 );
      currentBuf = null;
      return true;
    }

    public void send( String txt ) {
      // Prefixes the character count, e.g. "msg(5): hello".
      log.info( "msg(" + txt.length() + "): " + txt );
    }

    @Override
    public PrintWriter getWriter() {
      return writer;
    }

    @Override
    public void close() {
      logger.info( "Not closing output stream, " + this.getClass().getName() );
    }

    @Override
    public DsMetric getMetrics() {
      return this.formatterMetrics;
    }

    @Override
    public void setMetrics( DsMetric metric ) {
      this.formatterMetrics = metric;
      // A decorator on the same buffer reports into the metric handed in, through which the
      // handler reaches it.
      writer.flush();
      writer = new NgPrintWriterDecorator( new PrintWriter( new BufferedWriter( dataBuffer ) ), metric );
      metric.setPrintWriterDecorator( (NgPrintWriterDecorator) writer );
    }
  }

  /** Output to stdout */
  public ConsoleHandler() {
    this( System.out );
  }

  /**
   * @param formattedTarget the target.
   */
  protected ConsoleHandler( FormattedTarget formattedTarget ) {
    this.target = formattedTarget;
  }

  /**
   * @param writer the target.
   */
  public ConsoleHandler( Writer writer ) {
    // Output is buffered and reaches the writer only when the target flushes it, as deliver does
    // through checkError.
    this.target = new ConsoleTarget( new PrintWriter( new BufferedWriter( writer ) ) );
  }

  /**
   * Wraps the stream in a writer using the platform default character set.
   * 
   * @param out the stream.
   */
  public ConsoleHandler( OutputStream out ) {
    this( new OutputStreamWriter( out ) );
  }

  // Whether the target's writer is closed when the target is closed.
  public boolean isCloseable() {
    return true;
  }

  @Override
  public void init( DsConfiguration conf, DsMetaData metaData ) {
    super.init( conf, metaData );
  }

  @Override
  public void destroy() {
    super.destroy();
  }


  @Override
  public GGDataSource.Status transactionBegin( DsEvent e, DsTransaction tx ) {
    return super.transactionBegin( e, tx );
  }

  @Override
  public GGDataSource.Status operationAdded( DsEvent e, DsTransaction tx,
      DsOperation dataOp ) {
    numOps++;
    return super.operationAdded( e, tx, dataOp );
  }

  @Override
  public GGDataSource.Status transactionCommit( DsEvent e, DsTransaction tx ) {
    numTx++;
    return super.transactionCommit( e, tx );
  }

  @Override
  public GGDataSource.Status transactionRollback( DsEvent e, DsTransaction tx ) {
    numTxRollback++;
    return super.transactionRollback( e, tx );
  }

  @Override
  public GGDataSource.Status metaDataChanged( DsEvent e, DsMetaData meta ) {
    return super.metaDataChanged( e, meta );
  }

  @Override
  public String getDescription() {
    String s = "Logging to console";
    return s;
  }

  /**
   * Returns a report of the status of this handler.
   * 
   * @return descriptive status of this handler.
   */
  @Override
  public String reportStatus() {
    String s = "Number of ops: ( " + numOps + " ) tx: ( " + numTx + " ) ";
    return s;
  }

  @Override
  public String toString() {
    return "ConsoleHandler: " + reportStatus();
  }

  /**
   * @return the formatted target.
   */
  @Override
  public FormattedTarget getTarget() {
    return target;
  }


}
