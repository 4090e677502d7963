/*
 * A page that picks the action to run and its arguments from the request, and exposes the action
 * result as JSON. pageValidate sets the action name, the parameters and the static flag.
 * getJsonResult serializes whatever was stored with setActionResult.
 */
package ch.dunes.web.webview.pages;

import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.WebviewPage;

import org.apache.tapestry.annotations.InitialValue;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * The web service page allow us to execute an action by specifying it's name.
 */
public abstract class Action extends WebviewPage implements PageValidateListener
{
    public static final Logger log = Logger.getLogger(Action.class);

    /**
     * Fallback query parameter for the action name, used only when "actionName" is blank.
     */
    public static final String PARAMETER_ACTION1 = "action"; 
    public static final String PARAMETER_ACTION2 = "actionName";
    public static final String PARAMETER_ACTION_PARAMETERS = "actionParameters";
    /**
     * Only the presence of this query parameter matters, not its value.
     */
    public static final String PARAMETER_STATIC = "static";

    
    public abstract String getAction();
    public abstract void setAction(String action);
    
    // Defines if the action should be executed as 'static'
    // default is dynamic
    @InitialValue("ognl:false")
    public abstract boolean getIsStatic();
    public abstract void setIsStatic(boolean v);
    
    public abstract Object getActionResult();
    public abstract void setActionResult(Object res);
    
    public abstract Object[] getActionParameters();
    public abstract void setActionParameters(Object[] res);    
    
    /**
     * A null or unset result is passed to objectToJson unchanged.
     */
    public String getJsonResult() {
        Object result = getActionResult();
        return WebviewHelper.objectToJson(result);
    }
    
    /* (non-Javadoc)
     * @see org.apache.tapestry.event.PageValidateListener#pageValidate(org.apache.tapestry.event.PageEvent)
     */
    public void pageValidate(PageEvent event) {
        super.pageValidate(event, false);
        
        String actionName2 = UtilWebviewComponent.getQueryParameterValue(PARAMETER_ACTION2, this);
        // If actionName2 can not be found, try action1
        if (!StringUtil.isBlank(actionName2)) {
        	setAction(actionName2);
        }
        else {
		    setAction(UtilWebviewComponent.getQueryParameterValueAndAssertNotNull(PARAMETER_ACTION1, this));
        }
        
        
        // The action parameter is the object id found in the "data" request parameter
        String data = getRequestCycle().getParameter("data");
        // When a "data" parameter exists, "actionParameters" is ignored. If no objectId is found
        // in data, the action parameters are left unset.
        if (data != null) {
            String objectId = getObjectIdFromDataString(data,"objectId");
            if (objectId != null) {
            	Object[] parameters = new Object[1];
            	parameters[0] = objectId;
            	setActionParameters(parameters);
            }
        }
        else {
    	    Object[] parameters = UtilWebviewComponent.getQueryParameterValues(PARAMETER_ACTION_PARAMETERS, this);
    	    setActionParameters(parameters);
        }
        
        // Any value, even "false", makes the action static; absence leaves the initial false.
        if (UtilWebviewComponent.getQueryParameterValue(PARAMETER_STATIC, this) != null)
            setIsStatic(true);
    }
    
    
    /**
     * Extracts the quoted value following stringObject in data.
     * @param data the data string
     * @param stringObject the key to look for
     * @return the value, or null if the key is not in data
     */
    public String getObjectIdFromDataString(String data, String stringObject) {

		// The key is used as a regular expression, and only the text after its first occurrence is
		// read.
		String[] objs = data.split(stringObject);
		// The key does not occur in data, or nothing follows its first occurrence.
		if (objs.length < 2)
			return null;
		String widget = objs[1];
		// The value is taken to end at the next comma. For example, data {"objectId":"abc","x":1}
		// gives objs[1] = ":"abc","x":1}, and the first piece is ":"abc".
		String[] widgetObjs = widget.split(",");
		String widgetId =widgetObjs[0];
		int beginIndex = widgetId.indexOf(":");
		// Takes the text after the colon. A quoted value is read between its quotes; an unquoted
		// value drops any closing braces or brackets. For ":"abc", this returns abc.
		widgetId = widgetId.substring(beginIndex+1).trim();
		if (widgetId.startsWith("\""))
			widgetId = widgetId.substring(1, Math.max(1, widgetId.lastIndexOf("\"")));
		else
			widgetId = widgetId.replaceAll("[\\s}\\]]+$", "");
		
		return widgetId;
		
    }
    
}
