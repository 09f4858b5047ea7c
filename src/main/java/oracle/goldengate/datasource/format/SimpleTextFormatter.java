/*
 * Writes a human-readable text trace of transactions and operations to a PrintWriter, and keeps
 * running counters that appear in the header, the footer and debug logs. In the per-transaction
 * flow, beginTx writes a begin line, formatTx walks every buffered operation and endTx writes a
 * committed line. In the per-operation flow, formatOp handles one operation. Both flows share
 * formatOpInternal, which updates the total counters, writes the operation summary and, when
 * enabled, one line per column. Token lines follow an operation when the transaction or the
 * operation asks for them.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 
 * This is a simple example for an implementation of {@link DsFormatterAdapter}
 * 
 * 
 * </p>
 * 
 */

public class SimpleTextFormatter extends DsFormatterAdapter {

	/** logger. */
	private final static Logger logger = LoggerFactory.getLogger(SimpleTextFormatter.class);

	/**
	 * opFmtCount counts only formatOp calls and txFmtCount only formatTx calls, so they show which
	 * flow was used, unlike the totals further down.
	 */
	private long opFmtCount = 0;
	private long txFmtCount = 0;

	private long beginTxCount = 0;
	private long endTxCount = 0;

	/**
	 * totalOpCount counts every operation written by formatOpInternal, whichever flow called it.
	 * totalTxCommitCount counts operations that report isLast, so a transaction adds one when its
	 * final operation is formatted.
	 */
	private long totalOpCount = 0;
	private long totalTxCommitCount = 0;

	/**
	 * Whether the columns of each operation are included into the output.
	 */
	boolean includeColumnsInOutput = true;


	public SimpleTextFormatter() {
		super();
		logger.debug("Create SimpleTextFormatter");
	}

	/**
	 * 
	 * @param mode The operation mode of this formatter (op/tx).
	 */
	public SimpleTextFormatter(TxOpMode mode) {
		super(mode);
		logger.debug("Create SimpleTextFormatter, mode=" + mode);
	}

	public void showColumns(boolean show) {
		logger.debug(String.format(
				"SimpleTextFormatter: showColumns? %s",
				show));

		// The flag is read per operation in formatOpInternal, so the change affects only
		// operations formatted after this call.
		includeColumnsInOutput = show;
	}

	public void header(PrintWriter output) {
		if (logger.isDebugEnabled()) {
			logger.debug("header: "+this.getCount());
		}
		output.write("-- Generating output, mode=" + this.getMode()
				+ ", showColumns=" + includeColumnsInOutput + ", " 
				+ this.getDescription() + "\n");
	}

	/**
	 * Example: in transaction mode, one transaction of three operations whose third reports isLast
	 * gives "Totals: 1 tx (tx's formatted: 1, beginTx=1, endTx=1) 3 ops (op's formatted: 0).".
	 */
	private String getCount() {
		return String
				.format("Totals: %d tx (tx's formatted: %d, beginTx=%d, endTx=%d) %d ops (op's formatted: %d).",
						totalTxCommitCount, txFmtCount, beginTxCount, endTxCount,
						totalOpCount, opFmtCount);
	}

	public void footer(PrintWriter output) {
		if (logger.isDebugEnabled()) {
			logger.debug("footer: "+this.getCount());
		}
		output.write("-- End of output. " + this.getCount() + "\n");
		// Needs the metadata held by the adapter to be set before footer is called. The flush
		// below pushes all buffered text to the underlying writer.
		output.write("-- Schema list: "
				+ Convert.listToString(this.getMetaData().getSchemaNames())
				+ "\n");
		output.flush();
	}

	public void beginTx(DsTransaction tx, 
			DsMetaData dbMeta,
			PrintWriter output) {
		this.beginTxCount ++;
		if (logger.isDebugEnabled()) {
			logger.debug("beginTx: "+this.getCount());
		}
		output.write("[begin]" + tx + "\n");
	}

	public void formatTx(DsTransaction tx, 
			DsMetaData dbMeta,
			PrintWriter output) {
		this.txFmtCount++;
		if (logger.isDebugEnabled()) {
			logger.debug("formatTx: "+this.getCount());
		}
		// Table metadata is looked up per operation by its table name, so a transaction touching
		// several tables formats each operation against its own table.
		Iterator<DsOperation> ix = tx.iterator();
		while (ix.hasNext()) {
			DsOperation op = ix.next();
			this.formatOpInternal(tx, op, dbMeta.getTableMetaData(op.getTableName()), output);
			// In this flow the transaction's token flag decides; formatOp uses the operation's own
			// flag instead.
			if(tx.getIncludeTokens()) {
				this.formatTokens(output, op);
			}
		}
	}

	public void endTx(DsTransaction tx, 
			DsMetaData dbMeta,
			PrintWriter output) {
		this.endTxCount ++;
		if (logger.isDebugEnabled()) {
			logger.debug("endTx: "+this.getCount());
		}

		output.write(" [committed] " + tx + "\n");		
	}

	public void formatOp(DsTransaction tx, 
			DsOperation op, 
			TableMetaData tMeta,
			PrintWriter output) {
		this.opFmtCount++;
		if (logger.isDebugEnabled()) {
			logger.debug("formatOp: "+this.getCount());
		}
		this.formatOpInternal(tx, op, tMeta, output);
		if(op.getIncludeTokens()) {
			this.formatTokens(output, op);
		}
	}


	private void formatOpInternal(
			DsTransaction tx, 
			DsOperation op, 
			TableMetaData tMeta,
			PrintWriter output) {
		if (op.isLast()) {
			this.totalTxCommitCount++;			
		}
		this.totalOpCount++;


		if (logger.isDebugEnabled()) {
			logger.debug("formatOpInternal: "+op.getTxState()+", "+this.getCount());
		}

		// totalOps against buffered (the transaction's current size) shows how much of the
		// transaction is held at this point.
		output
		.write(" " + op + " [totalOps=" + tx.getTotalOps()
				+ ", buffered=" + tx.size() + "]" + "\n");

		if (this.includeColumnsInOutput) {
			// create an Op using the source Op data, the target table meta
			// data and our configuration
			Op opAdapter = new Op(op, tMeta,this.getConfig());

			Iterator<Col> colIx = opAdapter.iterator();
			while (colIx.hasNext()) {
				Col col = colIx.next();
				// here we print the name, datatype and the value of the column
				output.write("   " 
						+ col.getName() + " (" + col.getDataType() + "): "
						+ col + "\n");
			}
		}
	}


	private static final String CONST_STR_TOKEN_NAME_TAG = "   name=";
	private static final String tokenStartTag = " TOKENS:\n";

	/**
	 * Writes the tag line, then one name/value line per token in the map's iteration order. An
	 * empty token map yields only the tag line.
	 */
	public void formatTokens(PrintWriter output, DsOperation op) {
		output.write(tokenStartTag);

		Iterator<Map.Entry<String,DsToken>> iter;

		Map<String,DsToken> optTokenMap = op.getTokens();

		iter = optTokenMap.entrySet().iterator();

		Map.Entry<String,DsToken> entry;

		while (iter.hasNext()) {
			entry = iter.next();
			output.write(CONST_STR_TOKEN_NAME_TAG + entry.getKey() +
					" value=" + entry.getValue().getValue()
					+ EOL);
		}
	}	
}
