package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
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

/**
 * Writes each operation as compact XML: an <o> element with header attributes, one <c> per column
 * holding before and after images in CDATA, and an optional <tl> token list. In tx mode formatTx
 * wraps all ops in one <t>; in op mode beginTx and endTx write that wrapper.
 */
public class MinXmlFormatter2 extends DsFormatterAdapter {
	// slf4j
	private static final Logger logger = LoggerFactory.getLogger(MinXmlFormatter2.class);
	
	/**
	 * Starting capacity of each StringBuilder; it is only a sizing hint and the builder grows past
	 * it.
	 */
	private int initialCapacity = 100;
	
	// whether table/column metadata is used for column indexes
	private boolean useMetaData = true;
	
	private static final String tokenListStartTag = "<tl>";
	private static final String tokenListEndTag = "</tl>";
	private static final String tokenStartTag = "<tk>";
	private static final String tokenEndTag = "</tk>";
	private static final String tokenNameStart = "<n>";
	private static final String tokenNameEnd = "</n>";
	private static final String tokenValueStart = "<v>";
	private static final String tokenValueEnd = "</v>";

	/** Default constructor used by the <code>Adapter Foundation Class</code>. */
	public MinXmlFormatter2() {
		super(TxOpMode.tx);
	}

	/**
	 * Constructor takes in the mode of the formatter.
	 *
	 * @param mode TxOpMode to separate transactions or operations
	 */
	public MinXmlFormatter2(TxOpMode mode) {
		super(mode);
	}

	/**
	 * Sets the message capacity to use.
	 *
	 * @param initCapacity Message capacity.
	 */
	public void setMsgSize(int initCapacity) {
		this.initialCapacity = initCapacity;
	}
	
	public void setUseMeta(boolean useMeta) {
		this.useMetaData = useMeta;
	}

	/**
	 * This will be called to initialize the formatter.
	 *
	 * @param conf {@link DsConfiguration} the data source configuration.
	 * @param meta {@link DsMetaData} the data source meta data.
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
	}

	/**
	 * Format a prologue; it will be called at the start of transaction.<br/>
	 * This method will only be called for the 'tx' mode formatter.
	 *
	 * @param tx  {@link DsTransaction} the tx handled to create an operation.
	 * @param dbMeta {@link DsMetaData} the data source meta data.
	 * @param out {@link PrintWriter} the Writer use for output
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out) {
		// Op based implementations can put prologue logic here and take advantage of Op Level formatting
		if(isFormatPerOp()) {
			// In op mode the opening <t> is written here and closed in endTx, and formatOp writes
			// only the <o> elements between them.
			out.print("<t>");
		}
	}
	
	/**
	 * This method is called by GG.<br/>
	 * The {@link DsTransaction} will be rendered into the desired format and
	 * written using {@link PrintWriter}
	 *
	 * @param tx  {@link DsTransaction} the data source event.
	 * @param dbMeta {@link DsMetaData} the data source meta data.
	 * @param out {@link PrintWriter} the Writer used to output the formatted {@link DsOperation}, which could be the whole transaction.
	 */
	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out) {
		if(logger.isTraceEnabled()) {
			logger.trace("formatting tx: " + tx.getTranID().getString() + ", ops #" + tx.getSize());
		}
		
		StringBuilder sb = new StringBuilder(initialCapacity);
		/** transaction xml tag begin */
		sb.append("<t>");

		TableName currTable = null;
		TableName prevTable = null;
		TableMetaData tMeta = null;

		// format each data Operation in the transaction
		for (DsOperation op : tx) {
			// With metadata off currTable stays null, but the equals call below is guarded by
			// useMetaData, so it is never dereferenced.
			currTable = useMetaData ? op.getTableName() : null;
			
			if (useMetaData && (!currTable.equals(prevTable))) {
				tMeta = dbMeta.getTableMetaData(currTable);
			}
			
			// Missing metadata is only logged here; the op is still passed on to be formatted.
			if (useMetaData && (null == tMeta)) {
				logger.error("Metadata is NULL on TABLE: '" + currTable + "', using dbMetaData:" + EOL + dbMeta + EOL + " => processing op's in tx:" + tx);
			}
			
			// call common format helper method - NOTE: we won't append prologue / epilogue here.
			internalFormatOp(tx, op, tMeta, sb);
			
			// Tokens are switched on per transaction here, but per operation in formatOp.
			if(tx.getIncludeTokens()) {
				formatTokens(sb, op);
			}
			// Closed here rather than in internalFormatOp so the token list ends up inside the <o>
			// element.
			sb.append("</o>");
		}

		/** close transaction xml */
		sb.append("</t>");

		/** format the output */
		out.println(sb.toString());
	}

	/**
	 * Format the epilogue; it will be called at the end of transaction.
	 * This method will only be called for the 'tx' mode formatter.
	 *
	 * @param out {@link PrintWriter} the Writer use for output
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData meta, PrintWriter out) {
		if(isFormatPerOp()) {
			out.println("</t>");
		}
	}
	
	/**
	 * This method is called by GG in <code>'op'</code> format mode.<br/>
	 * The {@link DsOperation} will be rendered into the desired format and
	 * written using {@link PrintWriter}<br/>
	 *
	 * @param tx {@link DsTransaction} the transaction of the operation.
	 * @param op {@link DsOperation} the data source event.
	 * @param tMeta {@link TableMetaData} the table for the operation.
	 * @param out {@link PrintWriter} the Writer used to output the formatted {@link DsOperation}
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter out) {
		/** build an xml string representation */
		StringBuilder sb = new StringBuilder(initialCapacity);

		// call common format helper method - NOTE: we ignore prologue / epilogue here
		internalFormatOp(tx, op, tMeta, sb);
		
		if(op.getIncludeTokens()) {
			formatTokens(sb, op);
		}

		/** end op */
		sb.append("</o>");

		/** format the output */
		out.print(sb.toString());
	}
	
	/**
	 * This method is called by formatOp when in 'op' mode or by formatTx when in 'tx' mode.
	 * 
	 * @param tx {@link DsTransaction}
	 * @param op {@link DsOperation}
	 * @param tMeta  {@link TableMetaData}
	 * @param sb to build on
	 */
	private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		/** Write the operation header, then each column **/
		sb.append("<o t='").append(op.getTableName().getOriginalName());
		sb.append("' s='").append(op.getOperationType().getCharID());
		// The tx state attribute is written only in operation mode, where each op is formatted on
		// its own.
		if(isOperationMode()) {
			sb.append("' i='").append(op.getTxState());
		}
		sb.append("' d='").append(op.getTimestampAsString()).append("' p='").append(op.getPosition()).append("'>");
		
		// Counts every column, including ones skipped for having no images, so cIndex stays
		// aligned with the column positions in the table metadata.
		int cIndex = 0;
		for (DsColumn col : op.getColumns()) {
			internalFormatColumn(col, tMeta, cIndex++, sb);
		}
		
	}
	
	/**
	 * A column with neither a before nor an after image is left out entirely. A null value is
	 * written as <bn/> or <an/>, so it differs from an empty value, which gives an empty CDATA
	 * section.
	 */
	protected void internalFormatColumn(DsColumn col, TableMetaData tMeta, int cIndex, StringBuilder sb) {
		DsColumn before = col.getBefore();
		DsColumn after = col.getAfter();

		// we choose to skip null or missing columns from output
		if ((before != null) || (after != null)) {
			// With metadata on, tMeta must hold a column at cIndex. With it off, or with no metadata
			// for the table, the written index is the column's position in the op.
			ColumnMetaData cMeta = useMetaData && tMeta != null ? tMeta.getColumnMetaData(cIndex) : null;
			int idx = cMeta != null ? cMeta.getIndex() : cIndex;
			if(logger.isTraceEnabled()) {
				logger.trace("lookup metadata? " + useMetaData + ",  colIndex=" + idx + ", colMeta=> " + cMeta );
			}
			
			sb.append("<c i='").append(idx).append("'>");

			if(before != null) {
				if(before.isValueNull()) {
					sb.append("<bn/>");
				}
				else {
					sb.append("<b><![CDATA[").append(NgUtil.escapeCData(before.getValue())).append("]]></b>");
				}
			}
			
			if(after != null) {
				if(after.isValueNull()) {
					sb.append("<an/>");
				}
				else {
					sb.append("<a><![CDATA[").append(NgUtil.escapeCData(after.getValue())).append("]]></a>");
				}
			}
			
			sb.append("</c>");
			
		} // end-if: skip missing columns here
	}
	
	/**
	 * Writes <tl><tk><n>name</n><v>value</v></tk>...</tl> in the map's iteration order. An empty
	 * token map still writes <tl></tl>.
	 */
	public void formatTokens(StringBuilder sb, DsOperation op) {
		sb.append(tokenListStartTag);

		// add the token data to the output
		Map<String,DsToken> optTokenMap = op.getTokens();
		for (Map.Entry<String,DsToken> entry : optTokenMap.entrySet()) {
			sb.append(tokenStartTag);
			sb.append(tokenNameStart).append("<![CDATA[").append(entry.getKey()).append("]]>").append(tokenNameEnd);
			sb.append(tokenValueStart).append("<![CDATA[").append(NgUtil.escapeCData(entry.getValue().getValue())).append("]]>").append(tokenValueEnd);
			sb.append(tokenEndTag);
		}
		
		sb.append(tokenListEndTag);
	}
	
} // end class
