/*
 * Shows the server log a page at a time: execute opens on the last page, next moves forward and
 * previous moves back. Each call opens a new LogFileReader on the file from
 * ConfigurationUtils.getFichierServerLog. It reads from the line position held in pos or startPos,
 * then copies the reader's new position and line count back into these fields. Public setters let
 * a position be handed back in from one request to the next, and prepare loads and validates the
 * "log" configuration entry that getModel exposes.
 */
package ch.dunes.vso.configuration.web.actions.log;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;
import ch.dunes.vso.configuration.web.commons.log.LogFileReader;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class LogAction extends BaseAction implements ModelDriven<Config_Log>
{
	private static Logger log = Logger.getLogger(LogAction.class);
	
	private Config_Log cl = null;
	private List<ValidationElement> validationErrors = null;
	private String theLog;
	/**
	 * Position the next forward read starts from; after each read it holds the reader's linesRead.
	 */
	private long pos;
	/**
	 * Position where the page now shown began; previous reads backwards from here.
	 */
	private long startPos;
	private long logFileSize;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		
		this.setHasTabs(false);
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("log");
		this.cl = (Config_Log) ce.getConfigElement();
		this.validationErrors =  this.cl.validateConfiguration(ce); 
	}
	
	@Override
	public String execute() throws Exception
	{
		log.debug("Executing LogAction");
		
		LogFileReader logFileReader = new LogFileReader(ConfigurationUtils.getFichierServerLog());
	    
	    // Starts linesToWrite lines before the end, so the first page is the tail: with 1000 lines
	    // and linesToWrite 100, pos is 900. With fewer lines than linesToWrite the value is
	    // negative, for example -60 for 40 lines, and readFile gets it as is.
	    pos = logFileReader.getNumberOfLines()-logFileReader.linesToWrite;
    	startPos = pos;
    			
		theLog = logFileReader.readFile(pos);
		pos = logFileReader.linesRead;
	    logFileSize = logFileReader.getNumberOfLines();
	    
		return "success";
	}
	
	public String next() throws Exception
	{
		log.debug("Executing LogAction next method");
	    LogFileReader logFileReader = new LogFileReader(ConfigurationUtils.getFichierServerLog());
	    
	    // Remembered before reading so previous can return to the start of this page.
	    startPos = pos;
	    		    
	    theLog = logFileReader.readFile(pos);
	    pos = logFileReader.linesRead;
	    logFileSize = logFileReader.getNumberOfLines();
	    
	    return "success";
	}
	
	public String previous() throws Exception
	{
		log.debug("Executing LogAction next method");
	    LogFileReader logFileReader = new LogFileReader(ConfigurationUtils.getFichierServerLog());
	    
	    theLog = logFileReader.readBackwards(startPos);
	    pos = logFileReader.linesRead;
	    logFileSize = logFileReader.getNumberOfLines();
	    // Taken from the reader after the backward read, so a further previous call continues from
	    // where this one stopped.
	    startPos = logFileReader.startingPos;		    

		return "success";
	}

	@Override
	public Config_Log getModel() 
	{
		return cl;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}
	
	public int getValidationErrorsSize()
	{
		return validationErrors.size();
	}

	public String getTheLog() {
		return theLog;
	}

	public void setTheLog(String theLog) {
		this.theLog = theLog;
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public long getLogFileSize() {
		return logFileSize;
	}

	public void setLogFileSize(long logFileSize) {
		this.logFileSize = logFileSize;
	}
}
