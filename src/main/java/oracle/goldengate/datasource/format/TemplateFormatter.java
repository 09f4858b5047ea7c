/*
 * Renders replicated data through a template engine chosen from the template file's suffix. The
 * constructor rejects unsupported files and obtains the engine. init starts the engine with the
 * configuration properties and turns off header and footer. beginTx, formatTx and formatOp load
 * context variables (tx, xid, position, dbmeta, transaction, operations, numops, startpos, endpos,
 * plus operation and op) into the engine, and the template is applied in endTx or formatOp. A
 * MethodInvocationException from the engine is logged and rethrown as GGException, with a hint
 * that depends on the current mode.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.template.MethodInvocationException;
import oracle.goldengate.util.template.TemplateLanguage;
import oracle.goldengate.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateFormatter extends DsFormatterAdapter {

	/** logger. */
	private final static Logger logger = LoggerFactory.getLogger(TemplateFormatter.class);

	private final TemplateLanguage templateLanguage;

	private final String templateFileName;

	/**
	 * Appended to engine error messages when the formatter is in operation mode; the next constant
	 * is used in transaction mode.
	 */
	private static final String USING_OP_MODE_BUT_SUGGEST_TX_MODE 
	= ".  Check that the called method exists and has the correct number of " +
			"arguments.  If the template processes whole transactions (rather " + 
			"than processing individual operations), then the formatter should " +
			"be set to 'transaction mode'. (Formatter is in 'operation' mode.)";

	private static final String USING_TX_MODE_BUT_SUGGEST_OP_MODE 
	= ".  Check that the called method exists and has the correct number of " +
			"arguments.  If the template is for processing individual operations " + 
			"(rather looping through a whole transactions), then the formatter " +
			"should be set to 'operation mode'. (Formatter is in 'transaction' mode.)";

	/**
	 * Create a template formatter
	 * 
	 * @param pathToTemplate name of template file, must have known suffix
	 * in order to determine the template language engine type (see {@link TemplateLanguageType})
	 */
	public TemplateFormatter(String pathToTemplate) {
		super(TxOpMode.op);
		this.templateFileName = pathToTemplate;

		// With an unsupported suffix, the error log lists every known template type and the
		// ConfigException stops construction.
		if(!TemplateLanguageType.isValidTemplate(pathToTemplate)) {
			String msg = "Unable to find a template engine for template file: " +
					templateFileName + 
					". Valid template types are determined by filename suffix; valid options: ";
			for(TemplateLanguageType t : TemplateLanguageType.values()) {
				msg += t.getDesc() + ", ";
			}
			logger.error(msg);
			throw new ConfigException(
					"Unable to find template language engine for file: " + templateFileName);
		}

		templateLanguage = TemplateLanguageType.getEngine(templateFileName);
	}

	@Override
	public void init(DsConfiguration conf,  DsMetaData meta) {

		// The base init runs first, then header and footer output are turned off because this
		// formatter writes neither.
		super.init(conf,meta);

		super.setUseFooter(false);
		super.setUseHeader(false);

		if(templateLanguage == null) {
			String msg = "Template Engine not configured for template.";
			if(templateFileName != null && templateFileName.length() > 0) {
				msg += " Unable to find a template engine for template file: " + 
						templateFileName;
			} 
			logger.warn(msg);
			throw new ConfigException(msg);
		} else {
			// The engine receives the configuration properties before any template is applied.
			templateLanguage.init(conf.getProperties());			
		}
	}


	public void header(PrintWriter output) {
		//do nothing
	}

	public void footer(PrintWriter output) {
		//do nothing
	}

	//here, we just set the context variables which don't change between the begin/end TX/OP
	public void beginTx(DsTransaction transaction, DsMetaData dbMeta, PrintWriter output) {
		// beginTx and formatTx only fill the context; they write nothing to output.
		loadContext(transaction, dbMeta);
	}

	public void formatTx(DsTransaction transaction, DsMetaData dbMeta, PrintWriter output) {
		loadContext(transaction, dbMeta);
	}

	/**
	 * Each call overwrites the transaction-level variables with values from this transaction.
	 * numops is the size of the operation list, and startpos and endpos come from the Tx adapter.
	 */
	private void loadContext(DsTransaction transaction, DsMetaData dbMeta) {

		// Adapt this transaction with source meta data, target meta data and
		// the configuration
		Tx tx = new Tx(transaction, dbMeta, this.getConfig());

		List<DsOperation> operations = transaction.getOperations();
		int numOps = operations.size();
		String startPos = tx.getStartPos();
		String endPos = tx.getEndPos();

		templateLanguage.put("tx", tx);

		//also provide a shortcut to the Tx elements "xid" and "position"
		templateLanguage.put("xid", tx.getXid());
		templateLanguage.put("position", tx.getPosition());

		templateLanguage.put("dbmeta", dbMeta);
		templateLanguage.put("transaction", transaction);
		templateLanguage.put("operations", operations);
		templateLanguage.put("numops", numOps);
		templateLanguage.put("startpos", startPos);
		templateLanguage.put("endpos", endPos);
	}

	/**
	 * In transaction mode, endTx is the only place the template output is written to the given
	 * output.
	 */
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {

		if (logger.isDebugEnabled()) {
			logger.debug("Formatting TX using Velocity Template, "+this.templateFileName+", context="+
					this.templateLanguage+", tx="+tx);
		}

		try {

			/**
			 * Need to re-load this if presenting each op.
			 */
			if(isFormatPerOp()) {
				// In per-operation mode the context is refreshed from this transaction right
				// before the final apply.
				loadContext(tx,dbMeta);
			}

			templateLanguage.apply(output);
			return;

		} catch (MethodInvocationException ex) {
			String msg = ex.getMessage();
			msg += isOperationMode() ? 
					USING_OP_MODE_BUT_SUGGEST_TX_MODE : 
						USING_TX_MODE_BUT_SUGGEST_OP_MODE;
			logger.error(msg);
			throw new GGException(msg, ex);
		} catch (ConfigException e) {
			// ConfigException is rethrown unchanged rather than wrapped like engine method errors.
			throw e;
		}
	}

	/**
	 * Set per-operation flag.
	 * @param formatPerOp
	 */
	public void setFormatPerOp(boolean formatPerOp) {
		super.setFormatPerOp(formatPerOp);
		// The engine is handed the formatter's metrics after the base flag is set.
		templateLanguage.setMetrics(this.getMetrics());
	}

	/**
	 * In per-operation mode, the output of a template is generated once for every operation.
	 */
	public void formatOp(DsTransaction transaction, DsOperation operation,
			TableMetaData tMeta, PrintWriter output) {

		if(isFormatPerOp()) {
			// The data-size metric is reset to zero before each per-operation render.
			this.getMetrics().setDataSize(0);
			try {
				// Renders into the engine's own writer, not the output parameter. That writer is
				// cleared below only when apply returns normally.
				templateLanguage.apply(templateLanguage.getNgWriter());
			} catch (MethodInvocationException ex) {
				String msg = ex.getMessage();
				msg += isOperationMode() ? 
						USING_OP_MODE_BUT_SUGGEST_TX_MODE : 
							USING_TX_MODE_BUT_SUGGEST_OP_MODE;
				logger.error(msg);
				throw new GGException(msg, ex);
			} catch (ConfigException e) {
				throw e;
			}
			this.templateLanguage.clearNgWriter();
			return;
		}
		//If we got here, we're not formatting per operation

		//Make sure we populate the context first, to establish meta data like table names and column names.  
		 loadContext(transaction, this.getMetaData());

		Op op = new Op(operation, tMeta,this.getConfig());

		// Both the raw operation and its Op adapter, built with the target table metadata and
		// configuration, are exposed to the template.
		templateLanguage.put("operation", operation);
		templateLanguage.put("op", op);

		try {
			templateLanguage.apply(output);
			return;
		} catch (MethodInvocationException ex) {
			String msg = ex.getMessage();
			msg += isOperationMode() ? 
					USING_OP_MODE_BUT_SUGGEST_TX_MODE : 
						USING_TX_MODE_BUT_SUGGEST_OP_MODE;
			logger.error(msg);
			throw new GGException(msg, ex);
		} catch (ConfigException e) {
			throw e;
		}
	}

	/**
	 * Returns the same text as getDescription, the class name followed by the template file name
	 * in parentheses.
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "( " + this.templateFileName + " )";
	}
	
	@Override
	public String getDescription(){
		return this.getClass().getSimpleName() + "( " + this.templateFileName + " )";
	}	
}
