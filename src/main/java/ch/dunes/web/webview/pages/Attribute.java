/*
 * Returns, as JSON, the value of an attribute whose name is given by the "attribute" query
 * parameter. pageValidate stores the name, and getJsonResult later looks up the value and
 * serializes it.
 */
package ch.dunes.web.webview.pages;

import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.WebviewPage;

import java.rmi.RemoteException;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * The web service page returning the value of an attribute, specified by its name, as JSON.
 */
public abstract class Attribute extends WebviewPage implements PageValidateListener
{
    public static final Logger log = Logger.getLogger(Attribute.class);

    /**
     * Query parameter carrying the attribute name; it is required.
     */
    public static final String PARAMETER_ATTRIBUTE = "attribute";
    
    
    public abstract String getAttributeName();
    public abstract void setAttributeName(String actionName);

    
    /**
     * return the value of the attribute as a Json string
     * @return the json
     * @throws UnsupportedTypeException
     * @throws ConvertorException
     * @throws FactoryException
     * @throws RemoteException
     * @throws SDKNoSuchTypeException
     * @throws SDKFinderException
     * @throws DunesServerException
     */
    public String getJsonResult() 
        throws UnsupportedTypeException, ConvertorException, FactoryException, 
        RemoteException, SDKNoSuchTypeException, SDKFinderException, 
        DunesServerException {
        
        // The lookup goes through the inherited getAttribute, and its checked exceptions propagate
        // from this getter unchanged.
        Object o = getAttribute(getAttributeName());
        return WebviewHelper.objectToJson(o);
    }
    
    /* (non-Javadoc)
     * @see org.apache.tapestry.event.PageValidateListener#pageValidate(org.apache.tapestry.event.PageEvent)
     */
    public void pageValidate(PageEvent event) {
        // Runs the inherited validation first; the query parameter is read only after it returns.
        super.pageValidate(event, false);
        
        // A missing name is rejected here by the assert call, so getJsonResult always has a name
        // to look up once validation passes.
        setAttributeName(UtilWebviewComponent.getQueryParameterValueAndAssertNotNull(PARAMETER_ATTRIBUTE, this));
    }
}
