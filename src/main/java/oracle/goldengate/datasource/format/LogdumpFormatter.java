/*
 * Renders change-data operations as logdump-style text on a PrintWriter, running in per-operation
 * mode. The header and footer methods frame the output with the schema names from the metadata.
 * beginTx, formatTx and endTx each print one transaction-level line. formatOp either lists each
 * column's value with its hex bytes, or builds one summary line per before or after image through
 * the nested PrintRec. The four flags, changed through the setters, control indentation, summary
 * mode, whether Len counts bytes or characters, and op-type casing. PrintRec reads the length and
 * casing flags from its owning formatter, so setter changes apply to later records.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Convert;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogdumpFormatter extends DsFormatterAdapter 
{
	private static final Logger logger = LoggerFactory.getLogger(LogdumpFormatter.class);
	protected boolean	doIndent = true; // use to indent the B/A image and op-type for TX boundaries
	protected boolean	doSummary = false; // control summary or simple details output
	protected boolean	doBinaryLen = false; //use binary length or string based length
	protected boolean   doCamelCaseOpType = true; // use the camel case in op-type or not
   
   public LogdumpFormatter()
   {
      // Per-operation mode; each operation arrives separately through formatOp.
      super(TxOpMode.op);
   }
   
   @Override
   public void init(DsConfiguration conf, DsMetaData meta)
   {
      super.init(conf, meta);
   }
   
   public void setSummary(boolean summary) 
   {
	   doSummary = summary;
   }
   
   public void setIndent(boolean indent) 
   {
      doIndent = indent;
   }
   
   public void setBinaryLength(boolean binaryLength) //use binary length or string based length
   {
	  doBinaryLen = binaryLength;
   }
   
   public void setCamelCaseOpType(boolean camelCaseOpType) //control op-type style , use camelcase or not
   {
	  doCamelCaseOpType = camelCaseOpType;
   }
   
   public void header(PrintWriter output)
   {
      output.write(new StringBuilder("=====Begin===========").append(EOL).toString());
      output.write(new StringBuilder("Output for data sources: ").append(EOL).toString());
      // Writes one line per schema name; with no schemas only the two border lines appear.
      for(String s : getMetaData().getSchemaNames())
         output.write(new StringBuilder("  schema: ").append(s).append(EOL).toString());
      output.write(new StringBuilder("=======================").append(EOL).toString());
   }
   
   public void footer(PrintWriter output)
   {
      output.write(new StringBuilder("=====End===============").append(EOL).toString());
      // The footer flushes, so output still buffered in the writer goes out when formatting ends.
      output.flush();
   }
   
   public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output)
   {
      output.printf("Begin TX='%s' TranID=%s%s", tx.getTransactionBeginTime()
                                                 , tx.getTranID()
                                                 , EOL);
   }
   
   public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output)
   {
      // getSize is printed as the operation count of the transaction.
      output.printf("Operations=%d  Commit='%s'%s", tx.getSize()
                                                      , tx.getTimestampAsString()
                                                      , EOL);
   }
   
   public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output)
   {
      output.printf("Commit TranID='%s'%s", tx.getTranID()
                                          , EOL);
   }
   
   public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output)
   { 
      if (doSummary) 
         formatOpSummary(tx, op, tMeta, output);
      else 
    	  formatOpSimple(tx, op, tMeta, output);    	  
   }
   
   protected void formatOpSimple(DsTransaction tx, DsOperation operation, TableMetaData tMeta, PrintWriter output)
   {
      // Op wraps the raw operation with its table metadata and configuration, which supplies the
      // name, type, position, sequence number and RBA below.
      Op  op = new Op(operation, tMeta, getConfig());
      String opType = op.getOperationType().toString();
      long seqno = op.getSeqno();
      long rba = op.getRba();
      
      // Prints a header line and then a dashed separator, e.g. "Name: 'T1' Insert Pos: ... (SeqNo:
      // 5 RBA: 1024) <timestamp>".
      output.printf("Name: '%s' %s Pos: %s (SeqNo: %d RBA: %d) %s%s--------------------------------%s"
                  , op.getTableName().getOriginalName()
                  , opType
                  , op.getPosition()
                  , seqno 
                  , rba 
                  , op.getTimestamp()
                  , EOL
                  , EOL);
      
      // Columns are paired with metadata by position, so the operation's columns must be in the
      // same order as the table metadata's columns.
      int colNum = 0;
      for(DsColumn col : op.getColumns())
      {
         ColumnMetaData cMeta = tMeta.getColumnMetaData(colNum++);
         
         boolean hasBefore = col.hasBeforeValue();
         boolean hasAfter = col.hasAfterValue();
         
         if (hasBefore)
         {
            String beforeVal = col.getBeforeValue();
            
            // The BEFORE and AFTER labels are printed only when a column has both images, as in an
            // update; an insert or delete prints a single unlabelled line.
            if (hasAfter)
               output.printf("BEFORE:%s", EOL);
            
            // Hex of the string's bytes in the platform default charset, left-aligned in 40
            // characters; in ASCII the value "AB" gives "4142".
            char[] carr = Hex.encodeHex(beforeVal.getBytes());
            output.printf("%-40s | %s = '%s'%s", new String(carr), cMeta.getColumnName(), beforeVal, EOL);
         }
         if (hasAfter)
         {
            String afterVal = col.getAfterValue();
            
            if (hasBefore)
               output.printf("AFTER:%s", EOL);
            
            char[] carr = Hex.encodeHex(afterVal.getBytes());
            output.printf("%-40s | %s = '%s'%s", new String(carr), cMeta.getColumnName(), afterVal, EOL);
         }
      }
      output.printf("--------------------------------%s", EOL);
   }
   
   protected void formatOpSummary(DsTransaction tx, DsOperation operation, TableMetaData tMeta, PrintWriter out) 
   {
      Op  op = new Op(operation, tMeta, getConfig());
      
      // PrintRec builds the whole text in its constructor, and the writer is flushed after every
      // operation.
      out.write(new PrintRec(this, op, doIndent).getText());
      out.flush();
   }
   
   /**
    * Builds the summary text for one operation: one line for the before image and one for the
    * after image, each present only if some column has that image.
    */
   static class PrintRec 
   {
      /**
       * Accumulates up to two lines, each ending in EOL; it stays empty when no column has either
       * image.
       */
      String	line = "";
      final LogdumpFormatter outer;
      
      // start of internal ctor
      public PrintRec(LogdumpFormatter outer, Op op, boolean doIndent) 
      {
         this.outer = outer;
         
         String tableName = op.getTableName().getOriginalName();
         String opTypeStr = getOperationType(op.getOperationType());
         TxState txInd = op.getTxState();
         String beforeInd = "B(x42)";
         String afterInd = "A(x41)";
         // Reshapes the timestamp: a '.' is inserted at index 23, " \t" at index 10, and the
         // characters at 4 and 7 become '/'. Inserting at 23 first keeps index 10 valid, and
         // indexes 4 and 7 come before both inserts. A timestamp shorter than 23 characters makes
         // the insert throw.
         StringBuilder timeStampStrBld = new StringBuilder(op.getTimestamp());
         timeStampStrBld.insert(23, ".");
         timeStampStrBld.insert(10, " \t");
         timeStampStrBld.setCharAt(4, '/');
         timeStampStrBld.setCharAt(7, '/');
         String timeStampStr = timeStampStrBld.toString();
         
         boolean hasBefore = false;
         boolean hasAfter = false;
         
         // The byte and character totals are kept separately for each image, and the doBinaryLen
         // choice is made only when a line is printed.
         int lenA_bin = 0, lenB_bin = 0, lenA_str = 0, lenB_str = 0, lenA = 0, lenB = 0;
         
         // setup the indent string strings
         String txBEGIN = doIndent ? "  (x00) \t " : "(x00) \t ";
         String txMIDDLE = doIndent ? "    (x01) \t " : "(x01) \t ";
         String txEND = doIndent ? "  (x02) \t " : "(x02) \t ";
         String txWHOLE = doIndent ? " (x03) \t " : "(x03) \t ";
         String txUNSET = doIndent ? " (x??) \t " : "(x??) \t ";
         
         long seqno = op.getSeqno();
         long rba = op.getRba();
         
         // Totals the value lengths over all columns and notes whether any column carries a before
         // or an after image.
         for (Col col : op) 
         {
            if (col.hasBefore()) 
            {
               hasBefore = true;
               lenB_str = lenB_str + col.getBeforeValue().length();
               if (col.getBefore().getBinary() != null) lenB_bin = lenB_bin + col.getBefore().getBinary().length; // before binary length could be null if for binary type before image value is missing
            }
            
            if (col.hasAfter()) 
            {
               hasAfter = true;
               lenA_str = lenA_str + col.getAfterValue().length();
               // Only columns whose after image has a binary value add to the binary length;
               // character lengths count every after value.
               if (col.getAfter().hasBinaryValue()) lenA_bin = lenA_bin + col.getAfter().getBinary().length;
            }
         }
         
         // A marker stays (x??) when the state is unknown, or when that image does not appear.
         String txIndStr_B = txUNSET;
         String txIndStr_A = txUNSET;
         
         //Setup the indentation string for B and A images;
         switch (txInd) 
         {
            // At a transaction begin with both images, the before line is marked begin and the
            // after line middle, so the pair reads as the start of a continuing transaction.
            case BEGIN :
               if (hasBefore && hasAfter) 
               {
                  txIndStr_B = txBEGIN;
                  txIndStr_A = txMIDDLE;
               } else if (hasBefore) 
               {
                  txIndStr_B = txBEGIN;
               } else if (hasAfter) 
               {
                  txIndStr_A = txBEGIN;
               }
               ;
               break;
               
            case MIDDLE :
               if (hasBefore && hasAfter) 
               {
                  txIndStr_B = txMIDDLE;
                  txIndStr_A = txMIDDLE;
               } else if (hasBefore) 
               {
                  txIndStr_B = txMIDDLE;
               } else if (hasAfter) 
               {
                  txIndStr_A = txMIDDLE;
               }
               ;
               break;
            // At a transaction end with both images, the before line becomes middle and the after
            // line end, so the final line closes the transaction.
            case END :
               if (hasBefore && hasAfter) 
               {
                  txIndStr_B = txMIDDLE;
                  txIndStr_A = txEND;
               } else if (hasBefore) 
               {
                  txIndStr_B = txEND;
               } else if (hasAfter) 
               {
                  txIndStr_A = txEND;
               }
               ;
               break;
               
            // A single-operation transaction with both images is split into begin and end; with
            // only one image, that image gets the whole marker.
            case WHOLE :
               if (hasBefore && hasAfter) 
               {
                  txIndStr_B = txBEGIN;
                  txIndStr_A = txEND;
               } 
               else if (hasBefore) 
               {
                  txIndStr_B = txWHOLE;
               } 
               else if (hasAfter) 
               {
                  txIndStr_A = txWHOLE;
               }
               ;
               break;
            default :
               // Unknown states are logged with seqno and RBA, and both markers stay (x??).
               logger.warn("Unknown transaction indicator type: {} (seqno={}, rba={})", txInd, seqno, rba);
               break;
         }
         
         // Printout the before and after CRs;
         if (hasBefore) 
         {
        	 // Reads the flag from the owning formatter, so the length shown is either the byte
        	 // total or the character total.
        	 lenB = outer.doBinaryLen?lenB_bin:lenB_str;
        	 // Fields are separated by " \t ": marker, image tag, timestamp, op type, Len, RBA and
        	 // table name.
        	 this.line += txIndStr_B + beforeInd + " \t " + timeStampStr +  " \t " + opTypeStr + " \t " +  "Len " + lenB + " \t " +  "RBA " + rba + " \t " + tableName + EOL;
         }
         
         if (hasAfter) 
         {
        	 lenA = outer.doBinaryLen?lenA_bin:lenA_str;
        	 this.line += txIndStr_A + afterInd + " \t " + timeStampStr + " \t " + opTypeStr + " \t " + "Len " + lenA + " \t " + "RBA " + rba + " \t " + tableName + EOL;
         }         
      } // end of internal ctor
      
      /**
       * Gives five operation types fixed names. Every other type uses its enum name, camel-cased
       * through Convert when doCamelCaseOpType is set.
       */
      private final String getOperationType(DsOperation.OpType t) 
      {
    	  String ret;
    	  
    	  switch(t)
    	  {
    		  case DO_DELETE : ret = "Delete";break;
    		  case DO_INSERT : ret = "Insert";break;
    		  case DO_UPDATE_FIELDCOMP: ret = "FieldComp"; break;
    		  case DO_UPDATE_FIELDCOMP_PK: ret = "GGSPKUpdate"; break;
    		  case DO_LOB: ret = "LargeObject"; break;
    		  default:
    			  ret = outer.doCamelCaseOpType ? Convert.toCamelCase(t.toString()) : t.toString();     			    		 
    	  }
    	  
    	  return ret;
      }
      
      String getText() 
      {
         return line;
      }
   }
   // end of internal class
}
// end of LogdumpFormatter
