package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 
 * Simple SQL Formatter to demonstrate the {@link DsFormatterAdapter} 
 * 
 * 
 * </p>
 * 
 */

public class SqlFormatter extends DsFormatterAdapter {

	/** logger. */
	private final static Logger logger = LoggerFactory.getLogger(SqlFormatter.class);

	/**
	 * Create a SQL formatter
	 */
	public SqlFormatter() {
		// This formatter always works per operation.
		super(TxOpMode.op);
	}

	@Override
	public void header(PrintWriter output) {
		output.write("-- generic sql format for data source "+EOL);
		for (String s : this.getMetaData().getSchemaNames()) {
			output.write("--  schema: "+s+EOL);
		}
	}

	@Override
	public void footer(PrintWriter output) {
		output.write("-- end "+EOL);	
		output.flush();
	}


	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta,
			PrintWriter output) {
		// No line break here; formatTx finishes the line with ts and numOps, so beginTx must run
		// before formatTx. Formatting per operation, formatTx is not called, so it runs here.
		output.write("-- begin tx: ");
		if (isFormatPerOp()) formatTx(tx, dbMeta, output);
	}


	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta,
			PrintWriter output) {
		output.write(" ts='"+tx.getStartTxTimeAsString()+"'"+
				" numOps='"+tx.getSize()+"'"+EOL);
		output.write("BEGIN TRANSACTION"+EOL);
	}


	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta,
			PrintWriter output) {
		output.write("COMMIT"+EOL);
		output.write("-- end tx"+EOL);
	}

	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta,
			PrintWriter output) {
		String opType = op.getOperationType().toString();

		// Placeholder name keeps the line writable when metadata is missing; the error is logged
		// and no exception is thrown.
		String table = "ERROR_no_TableName";
		if(tMeta == null) {
			String msg = "Table metadata is unset for operation on table: " + op.getTableName();
			logger.error(msg);
		} else {
			table = tMeta.getTableName().getOriginalName();
		}
		output.write(opType+" "+table+": ");
		// column names are only known with table metadata
		if (tMeta != null) {
			// Columns are matched to metadata by position, so the op's column order must match the
			// metadata's column index order.
			int colNum=0;
			for (DsColumn col : op.getColumns()) {
				ColumnMetaData cMeta = tMeta.getColumnMetaData(colNum++);
				// Only after-values are written.
				output.write(cMeta.getColumnName() + " =  "+col.getAfterValue()+EOL);
			}
		} else {
			output.write(EOL);
		}
	}
}
