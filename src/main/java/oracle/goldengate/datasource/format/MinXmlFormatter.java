/*
 * Writes transactions as compact XML. A <t> element wraps <o> operation elements; each <o> holds
 * <c> column elements with before and after values in CDATA, and an optional <tl> token list. The
 * default constructor uses transaction mode: formatTx builds the whole transaction in one
 * StringBuilder and prints it as a single line. When isFormatPerOp() is true, beginTx and endTx
 * write the <t> wrapper, and each formatOp call prints its own <o>. internalFormatOp writes only
 * the opening <o> tag and the columns, so each caller appends the tokens and the closing </o>
 * itself.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinXmlFormatter extends DsFormatterAdapter
{
	private static final Logger logger = LoggerFactory.getLogger(MinXmlFormatter.class);
	/**
	 * Starting capacity of each StringBuilder; it is only a sizing hint, because the builder grows
	 * as needed.
	 */
	private int		initialCapacity		= 100;
	private String	someProperty = "some default value";
	
	private static final String tokenListStartTag = "<tl>";
	private static final String tokenListEndTag = "</tl>";
	private static final String tokenStartTag = "<tk>";
	private static final String tokenEndTag = "</tk>";
	private static final String tokenNameStart = "<n>";
	private static final String tokenNameEnd= "</n>";
	private static final String tokenValueStart = "<v>";
	private static final String tokenValueEnd= "</v>";
	

   public MinXmlFormatter()
   {
      super(TxOpMode.tx);
   }
   
   public MinXmlFormatter(TxOpMode mode)
   {
      super(mode);
   }

   public void setMsgSize(int initCapacity)
   {
      initialCapacity = initCapacity;
   }
   
   public void setSomeProperty(String value)
   {
      this.someProperty = value;
   }
   
   @Override
   public void init(DsConfiguration conf, DsMetaData meta)
   {
      super.init(conf, meta);
   }
   
   public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out)
   {
	  if (isFormatPerOp())
	  {
		  out.print("<t>");
	  }
   }
   
   public void formatTx(DsTransaction transaction, DsMetaData dbMeta, PrintWriter out)
   {
      Tx tx = new Tx(transaction, dbMeta, getConfig());

      // One builder holds the whole transaction, so a large transaction is held in memory until it
      // is printed.
      StringBuilder sb = new StringBuilder(this.initialCapacity);
      sb.append("<t>");

      for(Op op : tx)
      {
         internalFormatOp(op, sb);
         // Tokens are appended before </o>, so the <tl> list nests inside its operation.
         if( transaction.getIncludeTokens() )
        	formatTokens( sb, op.getOperation() );
         sb.append("</o>");
      }

      sb.append("</t>");
      // println ends each transaction with a line break, keeping one transaction per line.
      out.println(sb.toString());
   }
   
   public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out)
   {
	  if (isFormatPerOp())
		out.println("</t>");
   }
   
   public void formatOp(DsTransaction transaction, DsOperation operation, TableMetaData tMeta, PrintWriter out)
   {
      Op  op = new Op(operation, tMeta, getConfig());
      
      StringBuilder sb = new StringBuilder(initialCapacity);
      internalFormatOp(op, sb);
      if( operation.getIncludeTokens() )
        formatTokens( sb, operation );
      sb.append("</o>");
      
      // print adds no line break, so per-operation elements run together between the <t> from
      // beginTx and the </t> line from endTx.
      out.print(sb.toString());
   }
   
   private void internalFormatOp(Op op, StringBuilder sb)
   {
      sb.append("<o t='").append(op.getTableName().getOriginalName()) //<o is short for <operation>
        .append("' s='").append(op.getOpType().getCharID()); //operation type character id
      // The i attribute carries the transaction state and appears only in operation mode.
      if(isOperationMode()) //in operation mode, also write the transaction state
    	sb.append("' i='").append(op.getTxState()); //appends an indicator for transaction state like begin, middle, end and etc.
      
      sb.append("' d='").append(op.getTimestamp()) //add the operation timestamp
        .append("' p='").append(op.getPosition()) //add the operation position
        .append("'>"); //close the xml here
      
      //for DO_TRUNCATE, there is no column definition. Hence check for it.
      if(op.getOpType() != DsOperation.OpType.DO_TRUNCATE) {
        // Only non-truncate operations reach this loop, because a truncate has no column
        // definitions.
        for(Col col : op)
	      internalFormatColumn(col, sb);
	  }
   }
   
   protected void internalFormatColumn(Col col, StringBuilder sb)
   {
      DsColumn	before = col.getBefore();
      DsColumn	after = col.getAfter();
      String containertag = "c";
      
      // A column with neither image emits no element at all, so the i attributes can skip index
      // numbers.
      if (before != null || after != null)
      {
         sb.append("<").append(containertag)
           .append(" i='").append(col.getIndex())
           .append("'>");
         if (before != null)
      { 
	     // A null value becomes an empty <bn/> or <an/> tag, which keeps it distinct from an empty
	     // string in CDATA.
	     if( before.isValueNull() )
	         sb.append("<bn/>");
	     else
	         sb.append("<b><![CDATA[").append(NgUtil.escapeCData(before.getValue())).append("]]></b>");
      }
         if (after != null)
         {
		     if( after.isValueNull() )
		         sb.append("<an/>");
		     else
	               sb.append("<a><![CDATA[").append(NgUtil.escapeCData(after.getValue())).append("]]></a>");
         }

         sb.append("</").append(containertag).append(">");
      }
   }

   /**
    * Appends a <tl> list with one <tk> per token; each holds a name <n> and a value <v> in CDATA
    * sections. Only values pass through escapeCData, and the order follows the token map's
    * iteration order.
    */
   public void formatTokens( StringBuilder sb, DsOperation op )
   {
       sb.append( tokenListStartTag );
       Map<String, DsToken> optTokenMap = op.getTokens( );
       for ( Map.Entry<String, DsToken> entry: optTokenMap.entrySet( ) )
       {
           sb.append( tokenStartTag );
           sb.append( tokenNameStart )
             .append( "<![CDATA[" )
             .append( entry.getKey() )
             .append( "]]>" )
             .append( tokenNameEnd );
           sb.append( tokenValueStart )
             .append( "<![CDATA[" )
             .append( NgUtil.escapeCData(entry.getValue().getValue()) )
             .append( "]]>" )
             .append( tokenValueEnd );
           sb.append( tokenEndTag );
       }
       sb.append( tokenListEndTag );
   }
 }
