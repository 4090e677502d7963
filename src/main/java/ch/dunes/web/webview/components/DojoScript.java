package ch.dunes.web.webview.components;

import ch.dunes.web.webview.WebviewComponent;

import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * Dojo script component.<br>
 * Parameter <code>level</code> defines the logging level of the dojo logger.
 */
public abstract class DojoScript extends WebviewComponent implements PageBeginRenderListener {
    
	/**
	 * The level defaults to WARNING when it is not bound. setLevel lets it be overwritten, and
	 * pageBeginRender below does nothing at page start.
	 */
	private final static Logger log = Logger.getLogger(DojoScript.class);
	
	// *****************************************************************
	// PARAMETERS
	// *****************************************************************
	
	/**
	 * Gets the dojo logging level. Defaults to <code>WARNING</code>.
	 * @return the level
	 */
	@Parameter(name = "level", required = false, defaultValue = "WARNING")
	public abstract String getLevel();
	
	/**
	 * Sets the level.
	 * @param level the level to set
	 */
	public abstract void setLevel(String level);
	
	/* (non-Javadoc)
	 * @see org.apache.tapestry.event.PageBeginRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
	 */
	public void pageBeginRender(PageEvent event) {
	}
}
