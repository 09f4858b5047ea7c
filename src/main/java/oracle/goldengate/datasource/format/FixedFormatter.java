package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formatting operations with fixed length fields. 
 * 
 * Some notes:
 * <ul>
 * <li> the meta-columns (by default the operation type and the table name) are output first.
 * <li> the operation type is one of: I (insert), D (delete), U (update), T (truncate)
 * <ul>Any other operation types are represented as 'Z'
 * </ul>
 * </ul>
 *
 */
public class FixedFormatter extends DsFormatterAdapter {
	
	final static private Logger logger = LoggerFactory.getLogger(FixedFormatter.class);

	private boolean includeBefores = false;
	private boolean includeColumnNames = false;
	private boolean fixedLength = false;
	
	private String delim = ",";
	private String leftQuote = "\"";
	private String rightQuote = "\"";
	/**
	 * These are String.format flags. "-" left-justifies and "" right-justifies.
	 */
	private String flags = "-";		// default is left-justify

	private String opCodeDEL = "D";
	private String opCodeINS = "I";
	private String opCodeUPD = "U";
	private String opCodeTRUNCATE = "T";
	private String opCodeOther = "Z";
	private String colMissingChar = "";
	private String colNullChar = "";
	private String colValueChar = "";
	private String txBEGIN = "B";
	private String txMIDDLE = "M";
	private String txEND = "E";
	private String txWHOLE = "W";

	private String position;
	private String opCode;
	private int opCount;
	private String txind;
	private TableName tbl;
	private String timestamp;
	
	
	//-------------------------------------
	// These objects and the meta-columns structure enable the developer to control
	// the outputting of meta-columns (aka header columns)
	
	// this structure is constant, a lookup map for meta-columns
	private final LinkedHashMap<MetaCols, GetOpt> metaOpts = new LinkedHashMap<MetaCols, GetOpt>();
	
	// lookup metaOpts for the method to fetch the data, outputted into the file via 'formatDelimitedRecord'
	private LinkedHashMap<MetaCols, GetOpt> metaCols = new LinkedHashMap<MetaCols, GetOpt>();
	
	/**
	 * Constructor
	 */
	public FixedFormatter() {
		// operations are formatted one at a time
		super(TxOpMode.op);
		
		// Each getter reads its field when the record is written, not when it is registered, so it
		// reports the current operation.
		metaOpts.put(MetaCols.POSITION, new GetOpt() { public String get() { return position;} });
		metaOpts.put(MetaCols.OPCODE, new GetOpt() { public String get() { return opCode;} });
		metaOpts.put(MetaCols.TXIND, new GetOpt() { public String get() { return txind;} });
		metaOpts.put(MetaCols.OPCOUNT, new GetOpt() { public String get() { return Integer.toString(opCount);} });
		metaOpts.put(MetaCols.TIMESTAMP, new GetOpt() { public String get() { return timestamp;} });
		metaOpts.put(MetaCols.CATALOG, new GetOpt() { public String get() { return tbl.getCatalogName();} });
		metaOpts.put(MetaCols.SCHEMA, new GetOpt() { public String get() { return tbl.getSchemaName();} });
		metaOpts.put(MetaCols.TABLEONLY, new GetOpt() { public String get() { return tbl.getShortName();} });
		metaOpts.put(MetaCols.TABLE, new GetOpt() { public String get() { return tbl.getOriginalName();} });

		// By default each record starts with the operation code, followed by the table name.
		setAllMetaCols(MetaCols.OPCODE, MetaCols.TABLE);
	}
	
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);	// record the metadata and config; nothing else to do
	}

	
	/**
	 * Should values be padded to the column length
	 * 
	 * @param b - set/clear
	 */
	public void setFixedLength(boolean b) {
		if (logger.isDebugEnabled()) logger.debug("setFixedLength" + b );
		fixedLength = b;
	}
	

	/**
	 * Should column names be added to the output
	 * @param b - set/clear
	 */
	public void setIncludeColumnNames(boolean b) {
		if (logger.isDebugEnabled()) logger.debug("setIncludeColumnNames" + b );
		includeColumnNames = b;
	}
	

	/**
	 * Should every operation include the op-before and the op-after values OR
	 *  just the op-after; this does not impact the rows for deletion operations
	 *  as the op-before values are always present
	 *  
	 * @param b - set/clear
	 */
	public void setIncludeBefores(boolean b) {
		if (logger.isDebugEnabled()) logger.debug("setIncludeBefores" + b );
		includeBefores = b;
	}
	
	/**
	 * Formatting a column value may require knowing if their is a value and if it is NULL.  Otherwise a blank
	 * column could be interpreted to mean one of the following:
	 * 
	 * <ul>
	 * <li> a NULL value
	 * <li> a zero value
	 * <li> a column value of "space character"
	 * <li> a missing column (such as a varchar value)
	 * </ul>
	 * 
	 * This parameter defines the character for each possible condition, and has the format of:
	 *   <i>null,missing,present</i><br>
	 * For example: <code> X,M,P</code><br>
	 * or: <code> N,M,V</code><br>
	 * 	
	 * If not set and a NULL is present AND the column is "fixed length", then the file will not line up with
	 * the column definitions.
	 * @param s - format is: value-if-NULL,value-when-missing,value-when-present 
	 */
	public void setColumnValueCodes(String s) {
		// A null or empty value clears all three codes.
		if ((s==null) || s.length()==0) {
			setNullColumnChar("");
			setMissingColumnChar("");
			setPresentColumnChar("");
			return;
		}
		// split drops trailing empty strings, so "N,M," yields two entries and is rejected. The
		// present code cannot be left empty this way.
		String[] list = s.split(",");
		// Exactly three codes are required, in null, missing, present order.
		if (list.length != 3) {
			throw new ConfigException("Setting column 'code' values limited to three values, for Null, Missing, and Present values.");
		}
		setNullColumnChar(list[0].trim());
		setMissingColumnChar(list[1].trim());
		setPresentColumnChar(list[2].trim());
	}
	
	public String getColumnValueCodes() {
		return colNullChar + "," + colMissingChar + "," + colValueChar;
	}
	
	/**
	 * The default is empty string ("")
	 * @param s
	 */
	public void setMissingColumnChar(String s) {
		colMissingChar = s;
	}
	
	/**
	 * The default is empty string ("")
	 * @param s
	 */
	public void setPresentColumnChar(String s) {
		colValueChar = s;
	}
	
	/**
	 * The default is empty string ("")
	 * @param s
	 */
	public void setNullColumnChar(String s) {
		colNullChar = s;
	}
	
	/**
	 * The default is capital 'B'
	 * @param s
	 */
	public void setBeginTxChar(String s) {
		txBEGIN = s;
	}
	
	/**
	 * The default is capital 'M'
	 * @param s
	 */
	public void setMiddleTxChar(String s) {
		txMIDDLE = s;
	}

	/**
	 * The default is capital 'E'
	 * @param s
	 */
	public void setEndTxChar(String s) {
		txEND = s;
	}
	
	/**
	 * The default is capital 'W'
	 * @param s
	 */
	public void setWholeTxChar(String s) {
		txWHOLE = s;
	}

	/**
	 * The default is capital 'I'
	 * @param s
	 */
	public void setInsertChar(String s) {
		opCodeINS = s;
	}
	
	/**
	 * The default is capital 'U'
	 * @param s
	 */
	public void setUpdateChar(String s) {
		opCodeUPD = s;
	}
	
	/**
	 * The default is capital 'D'
	 * @param s
	 */
	public void setDeleteChar(String s) {
		opCodeDEL = s;
	}
	

	/**
	 * The default is capital 'T'
	 * @param s
	 */
	public void setTruncateChar(String s) {
		opCodeTRUNCATE = s;
	}
	

	/**
	 * Modify the character used as a separator in the output file.
	 * 
	 * The default value is a comma (,).
	 * @param d
	 */
	public void setDelim(String d) {
		if (logger.isDebugEnabled()) logger.debug("setDelim" + d );
		delim = d;
	}
	
	/**
	 * Set the format flag for formatting values with fixed width. By default, the values are 
	 * left-justified.  Valid values, 'left/right'.
	 * @param j - set to 'left' or 'right' to left/right justify the value; all other values are rejected and throw an exception.
	 */
	public void setJustify(String j) {
		if (logger.isDebugEnabled()) logger.debug("setJustify:"+j); 
		if ("left".equalsIgnoreCase(j)) {
			flags = "-";
		}
		else if ("right".equalsIgnoreCase(j)) {
			flags = "";
		}
		else {
			// Any other value, including null, is rejected and leaves the current justification
			// unchanged.
			throw new IllegalArgumentException("Invalid argument, left/right justify: \"" + j + "\"; must be one of: {left, right}.");
		}			
	}

	/**
	 * Modify the character used as the left quote in the output file.
	 * 
	 * The default value is a double-quote (").
	 * @param q
	 */
	public void setLeftQuote(String q) {
		if (logger.isDebugEnabled()) logger.debug("setLeftQuote: (===>"+q+"<===)" );
		leftQuote = q;
	}

	/**
	 * Modify the character used as the right quote in the output file.
	 * 
	 * The default value is a double-quote (").
	 * @param q
	 */
	public void setRightQuote(String q) {
		if (logger.isDebugEnabled()) logger.debug("setRightQuote: (===>"+q+"<===)" );
		rightQuote = q;
	}
	
	/**
	 * Modify the character used as both left and right quote in the output file.
	 * 
	 * The default value is a double-quote (").
	 * @param q
	 */
	public void setQuote(String q) {
		if (logger.isDebugEnabled()) logger.debug("setQuote: (===>"+q+"<===)" );
		leftQuote = q;
		rightQuote = q;
	}
	
	static public enum MetaCols {
		POSITION,
		OPCODE,
		TXIND,
		OPCOUNT,
		CATALOG,
		SCHEMA,
		TABLEONLY,
		TABLE,
		TIMESTAMP;
		
		/**
		 * Names match case-insensitively. Null or unknown names throw IllegalArgumentException.
		 */
		static public MetaCols find(String s) {
			if (s != null) {
				for (MetaCols m : values()) {
					if (s.equalsIgnoreCase(m.name())) {
						return m;
					}
				}
			}
			throw new IllegalArgumentException("Invalid mode, \"" + s + "\"; must be one of: " + Convert.arrayToString(values()));
		}
		
		/**
		 * Same matching as find, but this reports false instead of throwing.
		 */
		static public boolean isValid(String s) {
			if (s != null) {
				for (MetaCols m : values()) {
					if (s.equalsIgnoreCase(m.name())) {
						return true;
					}
				}
				return false;
			}
			return false;
		}

	};

	private static interface GetOpt {
		public String get();
	}
	

	/**
	 * Turn-on (or off!) the many meta-columns that are included, by default, with every operation
	 * @param opts -- the meta-columns to include; none turns-off all meta-columns
	 */
	public void setAllMetaCols(MetaCols ...opts) {
		resetMetaCols();
		String s = "";
		String d = "";
		// This joins the names with ", ". With no arguments the string is empty.
		for (MetaCols m : opts) {
			s += d + m.toString();
			d = ", ";
		}
		setMetaCols(s);
	}
	
	/**
	 * Turn-on (or off!) the many meta-columns that are included, by default, with every operation
	 * @param listOfMeta -- comma separated list of valid options, a null/empty string "" turns-off all meta-columns
	 */
	public void setMetaCols(String listOfMeta) {
		// The list is parsed before the reset. Invalid names are collected and reported together.
		final ArrayList<String> list = Convert.stringToArray(listOfMeta);
		resetMetaCols();
		
		String err = null;
		for (String s : list) {
			if (!MetaCols.isValid(s)) {
				if (err == null) err = "Unknown meta-column option";
				err += ", " + s;
			}
			else {
				MetaCols metaCol = MetaCols.find(s);
				GetOpt opt = metaOpts.get(metaCol);
				assert ((opt != null) && (metaCol != null)) : "ftn pointer can't be null";
				if (logger.isDebugEnabled()) logger.debug("adding meta-column to format: \"" + metaCol + "\", total list: " + listOfMeta);
				// Re-adding a duplicate name keeps its first position in the LinkedHashMap, so it
				// is emitted once.
				metaCols.put(metaCol, opt);
			}
		}
		// The valid names from the list are already registered when this exception is thrown.
		if (err != null) {
			String msg = err + ".  Valid options are: " + Convert.listToString(metaOpts.keySet());
			logger.error(msg);
			throw new ConfigException(msg);
		}
	}
	
	/**
	 * Start from scratch: clear all meta-columns
	 */
	void resetMetaCols() {
		if (logger.isDebugEnabled()) logger.debug("resetting meta-columns to be empty");
		metaCols.clear();
	}

	
	private String getEndOfLineDesc(String s) {
		// CRLF and LF are shown escaped so they are readable in logs. Any other terminator is
		// shown as is.
		String ret = s;
		if (s.equals("\r\n")) { ret = "\\r\\n"; }
		else if (s.equals("\n")) { ret = "\\n"; }
		
		if (logger.isDebugEnabled()) logger.debug("getEndOfLineDesc: ["+ret+"] (chars="+s.length()+"): actual=["+s+"]");
		return ret;
	}
			
	/**
	 * Called at the beginning of a transaction; resets the per-transaction state.
	 * 
	 * @param dbMeta  the metadata abstraction for the source database
	 * @param tx  the current transaction
	 * @param output writes data to the output stream
	 */
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// These resets are needed because formatOp infers the transaction indicator from opCount.
		// The tbl getters below must not run until formatOp has set tbl again.
		txind = txBEGIN;
		opCount = 0;
		tbl = null;
		timestamp = null;
	}
	
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// This is the transaction position. formatOp replaces it with each operation's own
		// position.
		position = tx.getTranID().getPosition();
		if (logger.isTraceEnabled())
			logger.trace("formatTx called, "+ tx.getTranID() + ", size=" + tx.getSize());

		TableName prevTable = null;
		TableMetaData tMeta = null;
		for (DsOperation op : tx) {
			// we save the tMeta object for things like getting the columnLength () value
			TableName currTable = op.getTableName();
			// The lookup is skipped only for consecutive operations on the same table. The first
			// operation always looks up, because equals(null) is false.
			tMeta = (currTable.equals(prevTable)? tMeta: dbMeta.getTableMetaData(currTable));
			formatOp(tx, op, tMeta, output);
		}
	}
	
	/**
	 * Called at the end of a transaction; nothing is output.
	 * 
	 * @param dbMeta  the metadata abstraction for the source database
	 * @param tx  the current transaction
	 * @param output  writes data to the output stream
	 */
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		if (logger.isTraceEnabled())
			logger.trace("endTx called, "+ tx.getTranID() + ", size=" + tx.getSize());

	}

	
	/**
	 * This is what formats (and prints) the record data, aka a single operation.
	 * 
	 * @param tx  the current transaction
	 * @param op the operation that requires formatting
	 * @param output writes data to the output stream
	 */
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
		if (logger.isTraceEnabled()) logger.trace("formatOp: (tx.isCommitted?="+tx.isCommitted()+", txState="+op.getTxState()+"): " + op.toString());
		
		position = op.getPosition();
		tbl = op.getTableName();
		timestamp = op.getTimestampAsString();
		char opCodeChar = op.getOperationType().getCharID();
		// The operation's character ID selects a configurable code. Any other type is logged and
		// written as opCodeOther.
		switch(opCodeChar) {
		case 'D':
			opCode = opCodeDEL;
			break;
		case 'I':
			opCode = opCodeINS;
			break;
		case 'U':
			opCode = opCodeUPD;
			break;
		case 'T':
			opCode = opCodeTRUNCATE;
			break;
		default:
			logger.warn("unknown operation type: " + opCodeChar);
			opCode = opCodeOther;
			break;
		}
		switch (op.getTxState()) {
		case BEGIN:
			txind = txBEGIN;
			break;
		case MIDDLE:
			txind = txMIDDLE;
			break;
		case END:
			txind = txEND;
			break;
		case WHOLE:
			txind = txWHOLE;
			break;
		// This infers the state when the operation carries none. opCount still counts only earlier
		// operations here, because it is incremented below. In a committed transaction the first
		// operation is WHOLE and later ones are END. Otherwise the first is BEGIN and later ones
		// are MIDDLE.
		default:
			if (tx.isCommitted()) {
				txind = opCount==0? txWHOLE: txEND;
			}
			else {
				txind = opCount==0? txBEGIN: txMIDDLE;
				
			}
			if (logger.isDebugEnabled()) logger.warn("operation txstate unset, determine state is: " + txind + " (opCount="+opCount+")");
			break;
		}
		++opCount;
		
		formatDelimitedRecord(tx, op, tMeta, output);
	}
	
	void formatDelimitedRecord(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
		int colNum = 0;
		String separator = ""; 

		// first generate any meta-columns that exist
		for (Map.Entry<MetaCols, GetOpt> m : metaCols.entrySet()) {
			String val = m.getValue().get();
			output.print(separator + val);
			separator = delim;
		}
		
		// then generate the columns
		for (DsColumn col : op) {
			ColumnMetaData cMeta = null;
			String cName;
			long cLen;
			// Column metadata is looked up by the column's position in the operation, so it
			// assumes the operation's columns are in table-column order. The index only advances
			// when metadata is needed.
			if (includeColumnNames || fixedLength) { // column metadata is only needed for the name or the length
				cMeta = tMeta.getColumnMetaData(colNum++);
				cName = leftQuote + cMeta.getColumnName() + rightQuote;
				cLen = cMeta.getColumnLength();
			}
			else {
				cMeta =  null;
				cName = null;
				cLen = 0;
			}

			// BEFORE value
			if ((includeBefores || op.getOperationType().isDelete()) && col.hasBeforeValue()) {
				String val = col.getBeforeValue();
				// This builds a pattern such as "%-10s", which pads "ab" to "ab" plus 8 spaces.
				// With right justification, "%10s" puts the spaces first. Values longer than the
				// width are not truncated.
				if (fixedLength) val = String.format("%" + flags + cLen + "s", val);
				if (includeColumnNames) {
					output.print(separator + cName);
					separator = delim;
				}
				// The code is printed outside the quotes. For example, a null value with null code
				// "N" and the default quotes prints N"..." with the value between the quotes.
				String nullcode = colValueChar;
				if (! col.hasBeforeValue() ) nullcode = colMissingChar;
				else if (col.getBefore().isValueNull()) nullcode = colNullChar;
				output.print(separator + nullcode + leftQuote + val + rightQuote);
				separator = delim;
			}
			
			// after VALUE, output when present; a missing one is output empty, marked by the missing
			// code, when that is set. A delete has no after image; its before values stand instead.
			if (col.hasAfterValue() || !colMissingChar.isEmpty() && !op.getOperationType().isDelete()) {
				String val = col.hasAfterValue() ? col.getAfterValue() : "";
				if (fixedLength) val = String.format("%" + flags + cLen + "s", val);
				if (includeColumnNames) {
					output.print(separator + cName);
					separator = delim;
				}
				String nullcode = colValueChar;
				if (! col.hasAfterValue() ) nullcode = colMissingChar;
				else if (col.getAfter().isValueNull()) nullcode = colNullChar;
				output.print(separator + nullcode + leftQuote + val + rightQuote);
				separator = delim;
			}
			// After the first column, any later output is preceded by the delimiter, even when
			// this column printed nothing.
			separator = delim;
		}
		
		// Every operation ends with exactly one end-of-line, even when no fields were printed.
		output.print(EOL);
	}

	
	void outputValue(DsColumn col, DsColumn.BeforeAfter beforeOrAfter, ColumnMetaData cMeta, String separator, PrintWriter output) {
		// a value can be null, blank, or missing;  we want to distinguish these in fixed-length outputs
		if (col.getChild(beforeOrAfter) != null) {
			String val = col.getChild(beforeOrAfter).getValue();
			if (fixedLength) {
				long len = cMeta.getColumnLength();
				val = String.format("%" + flags + len + "s", val);
			}
			if (includeColumnNames) {
				output.print(separator + leftQuote + cMeta.getColumnName() + rightQuote);
				separator = delim;
			}
			String nullcode = colValueChar;
			if (! col.hasAfterValue() ) nullcode = colMissingChar;
			else if (col.getAfter().isValueNull()) nullcode = colNullChar;
			output.print(separator + nullcode + leftQuote + val + rightQuote);
			separator = delim;
		}
	}
	
	

	/**
	 * For condensed display using just the class simple name (not full name)
	 */
	@Override
	public String getDescription()  {
		return "Formatter="+getClass().getSimpleName();
	}

	/**
	 * For more detail...
	 */
	@Override
	public String toString() {
		String s = "fixedLength? "+this.fixedLength
				+", delim=(" + this.delim + ")"
				+", quote=("+leftQuote+((leftQuote.equals(rightQuote))?"":("..."+rightQuote))+")"
				+", formatFlags=("+flags+")";
		s += ", eol=(" + getEndOfLineDesc(EOL) + ")";
		s += ", opCode(insert="+opCodeINS+",update="+opCodeUPD+",delete="+opCodeDEL+",truncate="+opCodeTRUNCATE+",other="+opCodeOther+")";
		s += ", column(missing="+colMissingChar+",null="+colNullChar+",value="+colValueChar+")";
		s += ", tx(begin="+txBEGIN+",middle="+txMIDDLE+",end="+txEND+",whole="+txWHOLE+")";
		s += ", includeBefores? "+ includeBefores;
		s += ", includeColumnNames?"+ includeColumnNames;
		return "Fixed-format(" + s + ")";
	}
	
}
