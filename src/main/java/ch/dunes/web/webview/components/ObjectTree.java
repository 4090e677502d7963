/*
 * Tree selection component. Its select listener stores the chosen node id in the session and
 * passes the node's value and type on to two listeners supplied through parameters. Select
 * receives an id, a type and an optional string value, sets the request cycle's listener
 * parameters before each forwarded call, and clears them afterwards. The two helpers turn any
 * object into a type name and a string value through a StringRepresentation, so a template can
 * build the values that select later receives.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.web.webview.WebviewComponent;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.listener.ListenerInvoker;
import org.jboss.logging.Logger;

public abstract class ObjectTree extends WebviewComponent {
    private static Logger log = Logger.getLogger(ObjectTree.class);
    
    @Parameter(name="detailUrl", required=false)
    public abstract String getDetailUrl();
    @Parameter(name="divIdToUpdate", required=false)
    public abstract String getDivIdToUpdate();

    /**
     * Kept in the session, so the selected node stays the same across requests until another
     * select call replaces it.
     */
    @Persist("session")
    public abstract String getSelectedItemId();
    public abstract void setSelectedItemId(String selectedItemId);
    @Parameter
    public abstract IActionListener getListener();
    @Parameter
    public abstract IActionListener getTypeListener();
    
    @InjectObject(value="infrastructure:listenerInvoker")
    public abstract ListenerInvoker getListenerInvoker(); 
    
    /**
     * Listener parameters arrive as id, type and an optional string value, and the first two
     * entries are required. The main listener gets the string value when it is present and the id
     * otherwise: ('w1','Workflow') passes 'w1', while ('w1','Workflow','abc') passes 'abc'. The
     * type listener runs second and receives the type.
     */
    public void select(IRequestCycle cycle) {
        Object[] parameters = cycle.getListenerParameters();
        String id = (String)parameters[0];
        String type = (String)parameters[1];
        String stringValue = null;
        
        if (parameters.length>2) {
            stringValue = (String)parameters[2];
        }
        setSelectedItemId(id);
        try {
            if (parameters.length>2) {
                getRequestCycle().setListenerParameters(new Object[]{stringValue});
            } else {
                getRequestCycle().setListenerParameters(new Object[]{id});
            }
            getListenerInvoker().invokeListener(getListener(), this, getRequestCycle());
            getRequestCycle().setListenerParameters(new Object[]{type});
            getListenerInvoker().invokeListener(getTypeListener(), this, getRequestCycle());
        } finally {
            getRequestCycle().setListenerParameters(null);
        }
    }
    /**
     * Returns the type name from StringRepresentation. An object that is unsupported or cannot be
     * converted becomes an ApplicationRuntimeException naming its class (or null) and its
     * toString.
     */
    public String getType(Object object) {
        StringRepresentation representation = null;

        try {
            representation = new StringRepresentation(object);
        } catch (UnsupportedTypeException e) {
            String errMsg = "Component error: Impossible to retrieve object with type = '" + (object != null ? object.getClass().getName() : null) + "' and representation = '" + object + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        } catch (ConvertorException e) {
            String errMsg = "Component error: Impossible to convert object with type = '" + (object != null ? object.getClass().getName() : null) + "' and representation = '" + object + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);            
        }

        return representation.getType();
    }
    
    /**
     * Uses the same conversion and error handling as getType, but returns the representation's
     * string value instead of its type.
     */
    public String getStringValue(Object object) {
        StringRepresentation representation = null;

        try {
            representation = new StringRepresentation(object);
        } catch (UnsupportedTypeException e) {
            String errMsg = "Component error: Impossible to retrieve object with type = '" + (object != null ? object.getClass().getName() : null) + "' and representation = '" + object + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        } catch (ConvertorException e) {
            String errMsg = "Component error: Impossible to convert object with type = '" + (object != null ? object.getClass().getName() : null) + "' and representation = '" + object + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);            
        }

        return representation.getStringValue();
    }

}
