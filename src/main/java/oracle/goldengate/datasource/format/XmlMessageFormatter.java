/*
 * Renders change-data transactions and single operations as XML text written to a PrintWriter. In
 * transaction mode formatTx builds the transaction start tag and every operation element in one
 * StringBuilder and prints it once, and endTx writes the closing transaction tag. In per-operation
 * mode beginTx prints a start tag with three placeholders, and endTx hands the values for them to
 * the metrics print-writer decorator. internalFormatOp writes each operation element and its
 * columns through formatColumn, and formatTokens can append the operation's tokens before the
 * closing operation tag.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlMessageFormatter extends GenericXmlFormatter {
	
	private static final Logger logger = LoggerFactory.getLogger(XmlMessageFormatter.class);
	/**
	 * Token markup is pre-indented so it nests under an operation element: four spaces for the
	 * tokens element, six for each token, and eight for its Name and Value.
	 */
	private static final String allTokenStartTag = "    <tokens>\n";
	private static final String allTokenEndTag = "    </tokens>\n";
	private static final String tokenStartTag = "      <token>\n";
	private static final String tokenEndTag = "      </token>\n";
	private static final String tokenNameStart = "        <Name>";
	private static final String tokenNameEnd = "</Name>\n";
	private static final String tokenValueStart = "        <Value>";
	private static final String tokenValueEnd = "</Value>\n";
	
	/**
	 * Defaults to transaction mode, TxOpMode.tx.
	 */
	public XmlMessageFormatter ( ) {
	  super ( TxOpMode.tx );
    }
    
	public XmlMessageFormatter ( TxOpMode mode) {
	  super ( mode );
    }

    @Override
    public void init( DsConfiguration conf, DsMetaData meta ) {
	  super.init ( conf,  meta );
    }

	@Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta,
            PrintWriter output) {
		// Only in per-operation formatting is the opening tag printed here, before the counts are
		// known. The literal %s markers hold the places of numOps, startPosition and endPosition,
		// and endTx adds those three values to the decorator's prefix params in that same order.
		if ( isFormatPerOp ( ) ) {
			StringBuilder sb = new StringBuilder ();
			sb.append ( "<transaction ts='" )
			  .append ( tx.getTimestampAsString ( ) )
			  .append ( "' numOps='" ).append ( "%s" )
			  .append ( "' startPosition='" ).append ( "%s" )
			  .append ( "' endPosition='" ).append ( "%s" )
			  .append ( new StringBuilder ( "'>" ).append(EOL).toString() );
			  		
			output.print ( sb.toString ( ) );
		}
    }

    @Override
    public void formatTx(DsTransaction tx, DsMetaData dbMeta,
            PrintWriter output) {
		if(logger.isDebugEnabled())
			logger.debug(new StringBuilder("formatting tx: ").append(tx.getTranID ( ).getString ( )).append(", ops #").append(tx.getSize ( )).toString ( ));
		
		// In operation mode the operation element is the outermost one and has no indent.
		// Otherwise it sits inside transaction and is indented two spaces, matching the start tag
		// written by internalFormatOp.
		String operation_end_tag = isOperationMode () ? new StringBuilder ( "</operation>" ).append ( EOL ).toString ( ) : new StringBuilder( "  </operation>" ).append ( EOL ).toString ( );
		
		/*
		 * Iterate over the operations in this transaction and get table metadata for each. Pass it down for each column format.
		 */
		List <DsOperation> ops = tx.getOperations ( );
		int numOps = ops.size ( );
		// Positions span the first and last operation. With no operations both fall back to the
		// transaction ID string, so an empty transaction gets numOps='0' and equal startPosition
		// and endPosition.
		String startPos = numOps > 0 ? ops.get ( 0 ).getPosition ( ) : tx.getTranID ( ).toString ( );
		String endPos = numOps > 0 ? ops.get ( numOps-1 ).getPosition ( ) : startPos;
		// All output for the transaction builds up here and is printed in one call after the loop;
		// the closing transaction tag is left to endTx.
		StringBuilder sb = new StringBuilder ( 	);
		sb.append ( "<transaction ts='" )
		  .append ( tx.getTimestampAsString ( ) )
		  .append ( "' numOps='" ).append ( numOps )
		  .append ( "' startPosition='" ).append ( startPos )
		  .append ( "' endPosition='" ).append ( endPos )
		  .append ( new StringBuilder ( "'>" ).append(EOL).toString() );

		TableName prevTable = null;
		TableMetaData tMeta = null;
		for ( DsOperation op : tx ) {
			TableName currTable = op.getTableName ( );
			// Metadata is taken from dbMeta for the operation's table. A null result is logged
			// below but does not stop formatting.
			tMeta = currTable.equals( prevTable) ? tMeta : dbMeta.getTableMetaData( currTable );
			
			if ( logger.isTraceEnabled() ) {
				logger.trace ( new StringBuilder("tableMetaData table:  ").append ( currTable ).append (", tableMeta: ").append ( tMeta ).toString ( ) );
				// Only under trace logging, a second lookup detects metadata that changed while
				// this transaction is processed. It is reported as an error and does not alter the
				// output.
				if ( tMeta != null && !tMeta.equals ( dbMeta.getTableMetaData ( currTable ) ) ) {
					logger.error ( new StringBuilder ( "Metadata has been updated on TABLE: '" ).append ( currTable ).append ( "', processing operations in TX:"  ).append ( tx ).toString ( ) );
				}
			}
			
		    // A missing table is only logged. internalFormatOp still writes the operation element
		    // but skips its columns.
		    if ( tMeta == null )
				logger.error( new StringBuilder( "Metadata is NULL on TABLE: '" ).append( currTable )
							  .append( "', using dbMetaData:" ).append( EOL )
							  .append( dbMeta ).append( EOL ).append( " processing operations in TX:" )
							  .append( tx ).toString( ) );

			internalFormatOp ( tx, op, tMeta, sb );			
			
			// Token
			if ( tx.getIncludeTokens() )
			  formatTokens ( sb, op );					    
			
			// Each operation, with its optional tokens, is closed before the next one starts.
			sb.append ( operation_end_tag );
		}
		output.print ( sb.toString ( ) );
    }
    
    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta,
            PrintWriter output) {
		// Uses the same first/last-operation rule as formatTx, with the transaction ID as the
		// fallback for an empty transaction.
		if ( isFormatPerOp ( ) ) {
			int numOps = tx.getOperations ( ).size ( );
			String startPos = numOps > 0 ? tx.getOperations ( ).get ( 0 ).getPosition ( ) : tx.getTranID ( ).toString ( );
			String endPos = numOps > 0 ? tx.getOperations ( ).get ( numOps-1 ).getPosition ( ) : startPos;
					
			// add 3 params into metric
			getMetrics ( ).getPrintWriterDecorator ( ).getPrefixParams ( ).add ( String.valueOf ( numOps ) );
			getMetrics ( ).getPrintWriterDecorator ( ).getPrefixParams ( ).add ( String.valueOf ( startPos ) );
			getMetrics ( ).getPrintWriterDecorator ( ).getPrefixParams ( ).add ( String.valueOf ( endPos ) );
		}				
		
		// write the end of the transaction
		output.print ( "</transaction>" );
		output.print(EOL);
    }

	@Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta,
            PrintWriter output) {

		// formatOp handles one operation by itself. Unlike formatTx, it uses the caller's metadata
		// and the operation's own token flag rather than the transaction's.
		String operation_end_tag = isOperationMode () ? new StringBuilder ( "</operation>" ).append ( EOL ).toString ( ) : new StringBuilder( "  </operation>" ).append ( EOL ).toString ( );
		
		if(logger.isDebugEnabled())
			logger.debug(new StringBuilder("formatting op: ").append(op.getTranID ( ).getString ( )).append(", tx=").append ( tx.getTranID ( ).getString ( ) ).append ( ", ops #").append(tx.getSize ( )).toString ( ));

		StringBuilder sb = new StringBuilder ( );
		internalFormatOp ( tx, op, tMeta, sb );
		
		// Token
		if (op.getIncludeTokens ( ))
		  formatTokens ( sb, op );		
		
		sb.append ( operation_end_tag );
		output.print ( sb.toString ( ) );
    }
    
    private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
    	
		// Same indentation rule as the end tag: no indent in operation mode, two spaces inside a
		// transaction.
		String operation_start_tag = isOperationMode () ? "<operation table='" : "  <operation table='";
    	
		// Operation
		sb.append ( operation_start_tag ).append ( op.getTableName ( ).getOriginalName ( ) )
		  .append ( "' type='" ).append ( op.getSqlType ( ) )
		  .append ( "' opType='" ).append ( op.getOperationType ( ) )
		  .append ( "' txInd='" ).append ( op.getTxState () )
		  .append ( "' ts='" ).append ( op.getTimestampAsString () );

		// A truncate carries no columns, so it gets neither the numCols attribute nor any column
		// elements. Without table metadata the columns have no names, so none are written.
		if ( op.getOperationType ( ) != DsOperation.OpType.DO_TRUNCATE )
		  sb.append ( "' numCols='" ).append ( op.getColumns ( ).size ( ) );

		// The position attribute is written for every operation type, truncates included.
		sb.append ( "' position='" ).append ( op.getPosition ( ) )
		  .append ( new StringBuilder ( "'>" ).append(EOL).toString() );

		if ( op.getOperationType ( ) != DsOperation.OpType.DO_TRUNCATE && tMeta != null ) {
			// Columns
			int cIndex = 0;
			// Column metadata is matched by position: the n-th column uses tMeta's column n.
			// cIndex advances even for columns that formatColumn skips, which keeps later columns
			// aligned with their metadata.
			for (DsColumn col : op.getColumns ( ) ) {
				ColumnMetaData cMeta = tMeta.getColumnMetaData ( cIndex++ );
				formatColumn (col,cMeta,sb);
			}
		}	

    }
    
    @Override
    protected void formatColumn(DsColumn col, ColumnMetaData meta, StringBuilder sb) {
		// Either side may be null, and only the sides that are present produce a child element.
		DsColumn before = col.getBefore ( );
		DsColumn after = col.getAfter ( );
		
		// No column tag when neither a before nor an after value is present
		if (before == null && after == null)
			return;
		
		//  Column
		sb.append ( "    <column name='" ).append ( meta.getColumnName ( ) )
		  .append ( "' index='" ).append ( meta.getIndex ( ) )
		  .append ( new StringBuilder ( "'>" ).append(EOL).toString() );
		 
		// Values
		if ( before != null ) {
			// A null value becomes a self-closing element with isNull='true', which sets it apart
			// from an empty CDATA value. Other values pass through NgUtil.escapeCData before being
			// wrapped in CDATA.
			if ( before.isValueNull () )
			  sb.append ( new StringBuilder ( "      <before-value isNull='true'/>" ).append(EOL).toString() );
			else
			  sb.append ( "      <before-value><![CDATA[" ).append ( NgUtil.escapeCData ( before.getValue ( ) ) )
				.append ( new StringBuilder( "]]></before-value>" ).append(EOL).toString() );
		}
		
		if ( after != null ) {
			if ( after.isValueNull () )
			  sb.append ( new StringBuilder( "      <after-value isNull='true'/>" ).append(EOL).toString() );
			else
			  sb.append ( "      <after-value><![CDATA[" ).append ( NgUtil.escapeCData ( after.getValue ( ) ) )
                .append ( new StringBuilder ( "]]></after-value>" ).append(EOL).toString() );
		}
	
		// Column Close
		sb.append ( new StringBuilder( "    </column>" ).append(EOL).toString() );
	
    }

    @Override
    public void formatTokens(StringBuilder sb, DsOperation op) {
        // The tokens element is written even when the map is empty, giving an empty element.
        // Tokens follow the map's iteration order.
        sb.append(XmlMessageFormatter.allTokenStartTag);
        Map<String, DsToken> optTokenMap = op.getTokens();
        for (Iterator<Map.Entry<String, DsToken>> it = optTokenMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DsToken> current = it.next();
            sb.append(XmlMessageFormatter.tokenStartTag);
            sb.append(XmlMessageFormatter.tokenNameStart).append("<![CDATA[").append(current.getKey()).append("]]>").append(XmlMessageFormatter.tokenNameEnd);
            // Only the token value passes through NgUtil.escapeCData; the key is wrapped in CDATA
            // as it is.
            sb.append(XmlMessageFormatter.tokenValueStart).append("<![CDATA[").append(NgUtil.escapeCData(current.getValue().getValue())).append("]]>").append(XmlMessageFormatter.tokenValueEnd);
            sb.append(XmlMessageFormatter.tokenEndTag);
        }
        sb.append(XmlMessageFormatter.allTokenEndTag);
    }

}
