package oracle.goldengate.datasource.handler;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.messaging.handler.FormattedMessageHandler;
import oracle.goldengate.messaging.handler.GGMessage;
import oracle.goldengate.messaging.handler.MessageTarget;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.RunScript;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Runs a script (bash, perl, python, etc), sending transaction information via
 * data passed on the stdin pipe to the script.
 */
public class ScriptHandler extends FormattedMessageHandler
{
	private static final Logger logger = LoggerFactory.getLogger(ScriptHandler.class);

	private static final String INIT = "init";
	private static final String TXBEGIN="txbegin";
	private static final String OP="op";
	private static final String TXCOMMIT="txcommit";
	private static final String TXROLLBACK="txrollback";
	private static final String META="meta";
	private static final String REPORT="report";
	private static final String DESTROY="destroy";
	private static final String DEFAULT_BASH_SHELL_LAUNCHER_RESOURCE_NAME = "/bash-launcher.sh";
	private final String shebang = "#!";
	private String shell = "/bin/bash";
	private String scriptName;
	private String description;

	private String scriptSuffix;
	private String scriptPrefix;

	private String scriptContent;
	private File scriptTempFile;

	private String defaultBashShellLauncher;

	private File launcherShell = null;
	/** Comma-delimited list of arguments to pass to the script. */
	private String arguments;
	private boolean traceEnabled = false;

	private static final String EOT = "\u0004";

    private static class PositionEvent {
		public final long seqNo;
		public final long rba;

		public PositionEvent(long seqno, long rba){
			this.seqNo = seqno;
			this.rba = rba;
		}

	}

    private static class RunGGScript extends RunScript {
    	private static final Logger logger = LoggerFactory.getLogger(RunGGScript.class);
    	private PositionEvent lastPosition = null;


		public RunGGScript(ArrayList<String> cmd, String info) throws IOException {
			this(cmd.toArray(new String[0]), info);
		}


		public RunGGScript(String[] cmd, String info) throws IOException {
			super(cmd, info);
			logger.trace("init RunGGScript: {} => {}", new String[] {Convert.arrayToString(cmd), info});
			lastPosition = new PositionEvent(0L,0L);
		}

		
		public void setPosition(long seqno, long rba) {
			lastPosition = new PositionEvent(seqno,rba);
		}
		
		
	    public void event(String event_id, long seqno, long rba){
	    	setPosition(seqno,rba);
	    	send(event_id);
	    	send(lastPosition.seqNo);
	    	send(lastPosition.rba);
	    }
	    public void event(String event_id){
	    	if(logger.isDebugEnabled()) {
				logger.debug("preparing to send... ("+getDescription()+"): event="+event_id+", using last position: seqno="+lastPosition.seqNo+", rba="+lastPosition.rba);
			}

	    	event(event_id,lastPosition.seqNo,lastPosition.rba);
	    }
    }
    
    private RunGGScript processTx;
    
	/**
	 * Pass transaction configuration properties to the script.
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData metaData){
		super.init(conf, metaData);
		logger.trace("init script handler: {}", scriptName);

		if(scriptName == null) {
			throw new ConfigException("Script name is unset. A script to run must be specified.");
		}

		writeLauncherScript();

		try {
			logger.info("launching script...");
			setupProcesses();
			logger.info("script running...");
		} catch (IOException e) {
			String msg = "Could not launch custom script, \""+ scriptName+"\"" + e.getLocalizedMessage();
			logger.error(msg);
			throw new ConfigException(msg, e);
		}
		processTx.start();

		processTx.event(INIT);
		processTx.send(Convert.mapToString(conf.getProperties(),"\n")+"\n");
		processTx.eot();
	}

	private void setupProcesses() throws IOException {
		ArrayList<String> cmd = Convert.stringToArray(arguments, ",");

		// debug the launcher script
		if(traceEnabled)
			cmd.add(0,"-debug");

		// set the launcher script
		cmd.add(0, launcherShell.getAbsolutePath());

		// set the shell program to run
		cmd.add(0,shell);

		logger.info("Run script: {}", Convert.listToString(cmd));

		processTx = new RunGGScript(cmd, scriptName);
	}

	private void writeLauncherScript() 
	{
		try
		{

			if(logger.isDebugEnabled()) {
				logger.debug("create temp file to run script: {}" , "prefix="+ scriptPrefix +"-launcher, suffix="+ scriptSuffix);
			}

			launcherShell = File.createTempFile(scriptPrefix+"-launcher", "."+ scriptSuffix);
			scriptTempFile = File.createTempFile(scriptPrefix+"-script", "."+ scriptSuffix);
			launcherShell.deleteOnExit();
			scriptTempFile.deleteOnExit();
			try{
				launcherShell.setExecutable(true);
				scriptTempFile.setExecutable(true);
			}
			catch(Throwable t)
			{
				logger.debug("Unable to set executable: {} => {}", launcherShell, t);
				// not worried about this
			}

			logger.info("Loading custom script: {}", scriptName);
			scriptContent = Util.loadResourceAsString(scriptName);

			logger.info("Creating temp script file: {}", scriptTempFile);
			Util.writeFile(scriptTempFile, scriptContent);


			// Fill in the launcher template
			String outStr = String.format(defaultBashShellLauncher,
				shebang+shell
				,new Date().toString()
				, ManagementFactory.getRuntimeMXBean().getName()
				, scriptTempFile.getCanonicalPath()
				,INIT
				,TXBEGIN
				,OP
				,TXCOMMIT
				,TXROLLBACK
				,META
				,REPORT
				,DESTROY
				,EOT
				, GGDataSource.Status.OK.getCode()
				, GGDataSource.Status.ABEND.getCode()
				, GGDataSource.Status.REDO.getCode()
				, GGDataSource.Status.ABORT.getCode()
				);
			
			
			if(logger.isTraceEnabled()) {
				logger.trace("Launcher script: =====>"+outStr);
			}
			
			logger.info("Creating temp launcher script file: {}", launcherShell);
			Util.writeFile(launcherShell, outStr);

		}
		catch(IOException ex)
		{
			String msg = "Unable to create temporary file to execute script: " + ex.getLocalizedMessage();
			logger.warn(msg);
			throw new GGException(msg,ex);
		}
	}

	protected String getDefaultBashShellLauncher() {
		return this.defaultBashShellLauncher;
	}

	protected final MessageTarget target = new MessageTarget(this) {
		@Override
		public boolean send(String txt) throws Exception {

			if(logger.isDebugEnabled()){
				logger.debug("MessageTarget send data: (len={}) [{}....]", txt.length(), txt.substring(0,Math.min(20, txt.length())));
			}

			GGMessage<String> ggMsg = null;

			if(handler.getLifeCycleListeners().size() > 0) {
				ggMsg = new GGMessage<>(txt);
				super.fireMessageLifeCycleListnersPreDeliver(ggMsg);
			}

			processTx.send(txt);

			if(handler.getLifeCycleListeners().size() > 0) {

				super.fireMessageLifeCycleListnersPostDeliver(ggMsg);
			}

    		return true;
		}
	};
	
	public ScriptHandler() {
		
		defaultBashShellLauncher = Util.loadResourceAsString(DEFAULT_BASH_SHELL_LAUNCHER_RESOURCE_NAME);
		setFormat("line_format_op.vm");
		getFormat().setOperationMode(true);
	}

	
	@Override
	public MessageTarget getTarget() {
		
		return target;
	}
	
	public void setArgs(String args) {
		this.arguments = args;
	}
	
	public void setTrace(boolean b)
	{
		this.traceEnabled = b;
	}
	
	@Override
	public String getDescription() {
		
		return this.description;
	}

	/**
	 * Sets the scriptName and description, and derives the temp file prefix and suffix
	 * from the name. A leading / is removed and any remaining / are replaced with _,
	 * e.g. /foo/bar/script.sh gives prefix foo_bar_script and suffix sh.
	 * @param name
     */
	public void setScript(String name) {
		logger.debug("setting script name: {}",name);
		this.scriptName = name;
		this.description = "Script handler: "+" "+ scriptName;

		if(name.substring(0,1).equals("/"))
			name = name.substring(1);

		if(name.contains("/"))
			name = name.replaceAll("/","_");
		
		// Get the prefix and suffix, prepare for temp file creation
		int dot = name.lastIndexOf(".");
		if(dot > 0) {
			this.scriptPrefix = name.substring(0,dot);
			this.scriptSuffix = name.substring(dot+1);
		}
		else{
			this.scriptPrefix = name;
			this.scriptSuffix = "";
		}

	}

	protected String getScriptPrefix(){
		return this.scriptPrefix;
	}

	protected String getScriptSuffix(){
		return this.scriptSuffix;
	}

	/**
	 * Sets the shell program to run the script.
	 * The default value is '/bin/bash' unless specified, for example, a python script
	 * would require "/usr/bin/python" to be set.
     * @param name
     */
	public void setShell(String name) {
		logger.debug("setting Shell: "+ name);
		this.shell = name;
	}
	
	public String getShell() {
		logger.debug("get Shell: "+this.shell);
		return this.shell;
	}

	public String getScript() {
		return this.scriptName;
	}

	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		GGTranID tid = tx.getTranID();
		logger.debug("on transactionBegin.... tx id={}", tid);
		this.processTx.event(TXBEGIN,tid.getSeqNo(),tid.getRBA());
		GGDataSource.Status retVal = super.transactionBegin(e, tx);
		this.processTx.eot();
		return retVal;
	}
	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
		
		long seqno = op.getPositionSeqno();
		long rba = op.getPositionRba();
		logger.debug("on operationAdded.... op seqno={}, rba={}", seqno, rba);
		this.processTx.event(OP,seqno, rba);
		GGDataSource.Status retVal = super.operationAdded(e, tx, op);
		this.processTx.eot();
		return retVal;
	}
	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx){
		GGTranID tid = tx.getTranID();
		logger.debug("on transaction.... tx id={}", tid);
		this.processTx.event(TXCOMMIT,tid.getSeqNo(),tid.getRBA());
		GGDataSource.Status retVal = super.transactionCommit(e, tx);
		this.processTx.eot();
		return retVal;
	}
	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx){
		logger.info("on rollback.... tx id="+tx.getTranID());
		this.processTx.event(TXROLLBACK,tx.getTranID().getSeqNo(),tx.getTranID().getRBA());
		GGDataSource.Status retVal = super.transactionRollback(e, tx);
		this.processTx.eot();
		return retVal;
	}
	@Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		logger.debug("on metaDataChanged.... event={}",e);

		this.processTx.event(META);
		GGDataSource.Status retVal = super.metaDataChanged(e, meta);
		TableMetaData src = (TableMetaData)e.getEventSource();
		String t = src.getTableName().getOriginalName();
		String s =META+":table:"+ t +":"+src.getNumColumns()+"\n";
		for(ColumnMetaData m : src.getColumnMetaData()) {
			s+=META+":col:"+t+":"+m.getColumnName()+":"+m.getDataType().toString()+"\n";
		}
		this.processTx.send(s);
		this.processTx.eot();
		return retVal;
	}

	@Override
	public void destroy() {
		logger.debug("destroying handler: " + getDescription());
		this.processTx.event(DESTROY);
		this.processTx.eot();
		this.processTx.destroy();
		super.destroy();
		
	}
	

	@Override
	public String reportStatus(){
		String str = super.reportStatus();
		logger.debug("run report: {}", this.processTx.getDescription());
		this.processTx.event(REPORT);
		this.processTx.send(str);
		this.processTx.eot();
		return str;
	}


	@Override
	public void groupStart(GGTranID id, int flags) {
		logger.trace("call to groupStart({}, {})",id, flags);
		super.groupStart(id,flags);
	}

	@Override
	public void groupEnd(GGTranID id, int flags) {
		logger.trace("call to groupEnd({}, {})",id, flags);
		super.groupEnd(id,flags);
	}

	@Override
	public int groupPrepare(GGTranID id) {
		logger.trace("call to groupPrepare({})",id);
		return super.groupPrepare(id);
	}

	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {
		logger.trace("call to groupCommit({})",id, onePhase);
		super.groupCommit(id, onePhase);
	}

	@Override
	public void groupRollback(GGTranID id) {
		logger.trace("call to groupRollback({})",id);
		super.groupRollback(id);
	}

	@Override
	public String getConnectionUrl() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public boolean isSetConnectionUrl() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public boolean isSetConnectionFactoryJndiName() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public void setConnectionFactory(String connectionFactory) {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public String getConnectionFactory() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public void setConnectionFactoryJndiName(String connectionFactoryJndiName) {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public String getConnectionFactoryJndiName() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public String getSessionMode() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public boolean isSetSessionMode() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public boolean isUseJndi() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public boolean isSetUseJndi() {
		throw new UnsupportedOperationException("Operation not implemented.");
	}

	@Override
	public void setConnectionUrl(String connectionUrl) {
		throw new UnsupportedOperationException("Unsupported operation.");

	}

	@Override
	public void setSessionMode(String sessionMode) {
		throw new UnsupportedOperationException("Unsupported operation.");
	}

	@Override
	public void setUseJndi(boolean useJndi) {
		throw new UnsupportedOperationException("Unsupported operation.");
	}

}
