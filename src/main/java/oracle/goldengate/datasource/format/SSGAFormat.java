package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats transactions as XML under a dbStream root element, with one tran element carrying the
 * transaction ID.
 */
public class SSGAFormat extends GenericXmlFormatter 
{
  private static final Logger logger = LoggerFactory
      .getLogger(SSGAFormat.class);

  @Override
  public void init(DsConfiguration conf, DsMetaData meta) 
  {
    super.init(conf, meta);
  }
  
  @Override
  public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
    if( isFormatPerOp() ) {
      //TODO review hardcoded location of xsd
      StringBuilder sb = new StringBuilder();
      sb.append("<dbStream xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://localhost:8080/RepraWebApp/dtds/dbeventstream.xsd\" environment=\"sample_repconnector.sampleQueue\">" + "\n");
      sb.append("  <tran eventId=\"" + escapeAttribute(tx.getTranID()) + "\">" + "\n");    
      output.print(sb.toString());
    }
  }

  @Override
  public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
    //TODO review hardcoded location of xsd
    StringBuilder sb = new StringBuilder();
    sb.append("<dbStream xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://localhost:8080/RepraWebApp/dtds/dbeventstream.xsd\" environment=\"sample_repconnector.sampleQueue\">" + "\n");
    // The transaction ID is escaped because it lands inside a quoted attribute value.
    sb.append("  <tran eventId=\"" + escapeAttribute(tx.getTranID()) + "\">" + "\n");
	  
    TableName prevTable = null;
    TableMetaData tMeta = null;
    DsOperation prevOp = null;

    for( DsOperation op : tx.getOperations() ) {
      TableName currTable = op.getTableName();
      // Metadata is looked up only when the table changes from the previous operation, so a run of
      // operations on one table shares one lookup.
      tMeta = currTable.equals(prevTable) ? tMeta : dbMeta.getTableMetaData(currTable);
      DsOperation.OpType opType = op.getOperationType();

      // A delete resets the pairing state, so it is never treated as the second half of an
      // insert/update pair.
      if( opType.isDelete() ) {
		    prevOp = null;
      }

      // Check previous operation was updated/ inserted .  
      // for the correct source update there should be at first before-image update / insert followed by after-image update
      // if previousOp was "I" or "U" the current operation "U" is the after-image so data does not need to be emitted again
      if( prevOp != null ) {
        DsOperation.OpType prevOpType = prevOp.getOperationType();

		    if( (prevOpType.isInsert() && opType.isUpdate()) ||
          (prevOpType.isUpdate() && opType.isUpdate()) ) {
		      // Clear last op so that we will process the Delete (if we get one).
          prevOp = null; 
          // The later update is dropped here, and clearing prevOp makes the next operation start a
          // fresh comparison.
          continue; 
        }  
      }
      // cannot drop any operations
      internalFormatOp(tx, op, tMeta, sb);
      prevOp = op;
    }
    
    // The whole transaction goes out in one print, so nothing reaches the writer until every
    // operation is formatted.
    output.print(sb.toString());
  }

  @Override
  public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
    output.print( "  </tran>\n</dbStream>\n" );
  }

  @Override
  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output){
    StringBuilder sb = new StringBuilder();
    internalFormatOp(tx, op, tMeta, sb);
    output.print(sb.toString());
  }

  /**
   * The element name is the lowercased operation type. Inserts get only values, deletes only
   * oldValues, and other types get both blocks.
   */
  private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
    DsOperation.OpType opType = op.getOperationType();

    sb.append("  <" + op.getOperationType().toString().toLowerCase() 
	 + " schema=\"" + escapeAttribute(op.getTableName().getOriginalShortName()) + "\">" + "\n");

    if (!opType.isDelete())  { // everything but deletes carries new values
       sb.append( "    <values>\n" );
       // Columns are matched by position, so column c of the operation must line up with column c
       // of the table metadata.
       for (int c = 0; c < op.getNumColumns(); c++ ) 
         formatColumn(op.getColumn(c), (tMeta.getColumnMetaData(c)), sb);
       sb.append( "    </values>\n" );
    }

    if (!opType.isInsert())  { // everything but inserts carries old values
	   sb.append( "    <oldValues>\n" );
       // formatColumn writes a column's after image, so each old value goes in as a column whose
       // after image is the before image.
       for (int c = 0; c < op.getNumColumns(); c++) 
         formatColumn(new DsColumn(null, op.getColumn(c).getBefore()), (tMeta.getColumnMetaData(c)), sb);
       sb.append( "    </oldValues>\n" );
    }
    sb.append("  </" + opType.toString().toLowerCase() + ">\n");
  }

  // Emits a cell only when the column has a before or an after image.
  @Override
  protected void formatColumn(DsColumn col, ColumnMetaData meta, StringBuilder sb) {
    DsColumn before = col.getBefore(); 
    DsColumn after  = col.getAfter();

    if( (before != null) || (after != null) ) {
       sb.append("    <cell name=\"" + escapeAttribute(meta.getOriginalColumnName()) + 
           "\" type=\"" + escapeAttribute(meta.getDataType()) + "\">" + 
			     toCData(col.getAfterValue()) + "</cell>" + "\n");
    }
  }

  /**
   * Null becomes the text "null" through String.valueOf. For example, a"b&c becomes
   * a&quot;b&amp;c.
   */
  private static String escapeAttribute(Object value) {
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '&':  out.append("&amp;");  break;
        case '<':  out.append("&lt;");   break;
        case '>':  out.append("&gt;");   break;
        case '"':  out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default:   out.append(ch);
      }
    }
    return out.toString();
  }

  private static String toCData(Object value) {
    // Any "]]>" in the value is split across two CDATA sections so it cannot end the section
    // early. For example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
    return "<![CDATA[" + String.valueOf(value).replace("]]>", "]]]]><![CDATA[>") + "]]>";
  }
}
