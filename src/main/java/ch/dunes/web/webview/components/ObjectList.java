package ch.dunes.web.webview.components;

import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import ognl.OgnlException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.listener.ListenerInvoker;
import org.jboss.logging.Logger;

/**
 * Object list component.
 * This component displays a list of objects or objects attributes.
 * 
 * Exactly one of the 3 following parameters needs to be defined:
 * - attribute: an attribute of the current page
 * - action    : an action of the current page
 * - objects    : a list of objects
 */
public abstract class ObjectList extends WidgetComponent {
    private static final Logger log = Logger.getLogger(ObjectList.class);
    private static String SELECTED_ITEM_PARAMETER = "selectedItem";
    
    // Optional. Use this parameter only to give a list of objects.
    @Parameter(name="objects", required=false)
    public abstract Object[] getObjects();
    
    // Returns a property of the current object.
    public Object getItemProperty(String name) throws OgnlException {
        return getObject().get(name);
    }
    @Parameter
    public abstract IActionListener getListener();
    public String selectedObjectId;
    public abstract WebObject getObject();
    public abstract void setObject(WebObject object);
    @InjectObject(value="infrastructure:listenerInvoker")
    public abstract ListenerInvoker getListenerInvoker();
    
    // Current loop index and the cached objects of the component.
    public abstract int getIndex();
    public abstract Object getStoredObject();
    public abstract void setStoredObject(Object storedObject);

    /**
     * CSS class for row striping. The first row (index 0) gets "even".
     */
    public String getParityClass() {
        return (isOdd()) ? "odd" : "even" ;
    }
    
    public void doSelect(String id) {
        setSelectedObjectId(id);
    }
    

    /**
     * Returns the first list item whose "id" equals the selected id. Returns null when no id is
     * selected, when nothing matches, or when no item is a WebObject.
     */
    public WebObject getSelectedItem() throws OgnlException {
        WebObject selectedObject = null;
        if (getSelectedObjectId()!=null) {          
            for (Iterator iterator = getObjectListItems().iterator(); iterator.hasNext();) {
                Object object = iterator.next();
                if (object instanceof WebObject) {
                    selectedObject = (WebObject)object;
                    if (isSelected(selectedObject)) {
                        return selectedObject;
                    }
                }
            }
        }
        return null;
    }    
    /**
     * False when either id is null. The "id" property must be a String or the cast throws.
     */
    public boolean isSelected(WebObject object) throws OgnlException {
        String selecetdObjectIdentification = getSelectedObjectId();
        String objectId = (String)object.get("id");
        if (objectId!=null && selecetdObjectIdentification!=null) {
            return objectId.equals(selecetdObjectIdentification);
        }
        return false;
    }

    public boolean isCurrentItemSelected() throws OgnlException {
        WebObject object = getObject();
        return isSelected(object);
    }
    /**
     * The id set on this instance wins. Otherwise the "selectedItem" request parameter is read
     * again on every call and never stored.
     */
    public String getSelectedObjectId() {
        if (selectedObjectId==null) {
            return getPage().getRequestCycle().getParameter(SELECTED_ITEM_PARAMETER);
        }
        return selectedObjectId;
    }
    public void setSelectedObjectId(String selectedObjectId) {
        this.selectedObjectId = selectedObjectId;
    }
    public boolean isOdd() {
        // Tests the low bit, e.g. index 3 is odd and index 0 is even.
        return (getIndex() & 1) != 0;
    }
    
    public boolean isEven() {
        return (getIndex() & 1) == 0;
    }

    /**
     * Wraps each entry of the object array that is not one yet in a new WebObject. A null array gives an empty vector.
     */
    public Vector<WebObject> getObjectListItems() {
        Vector<WebObject> objectList = new Vector<WebObject>();
        Object[] objects = getObjectArray();
        if (objects!=null) {
            for (int i = 0; i < objects.length; i++) {
                objectList.add(objects[i] instanceof WebObject ? (WebObject)objects[i] : new WebObject(objects[i]));
            }
        }
        return objectList;
    }
    
    /**
     * Counts how many of 'attribute', 'action' and 'objects' are set, with blank strings counting
     * as unset. The result is true only when exactly one is set.
     */
    public boolean assertParameters(String errMsg) {
        //Assert that either attribute, objects or action parameters are defined 
        int check = 0;
        
        if (!StringUtil.isBlank(getAttribute())) {
            check++;
        }        
        if (!StringUtil.isBlank(getAction())) {
            check++;
        }
        if (getObjects()!=null) {
            check++;
        }
        
        if (check==0) {
            errMsg = "The parameters 'attribute', 'objects' and 'action' are null. One parameter must be definied.";
        }
        if (check>1) {
            errMsg = "More than one of the parameters 'attribute', 'objects' and 'action' are defined. Only one parameter must be defined.";
        }
       
        if (errMsg!=null) {
           return false; 
        }
        return true;
    }
    
    /**
     * Returns the stored array first. Only the action branch fills that store, so the 'objects'
     * path re-wraps its entries on every call and the action runs at most once while the store is
     * set.
     */
    public Object[] getObjectArray() {
        String errMsg = null;
        
        //Get the object array from this component. Try from all 4 possible sources (attribute, action, objects and storedObjects)
        //Check if we have the object in our cache
        if (getStoredObject()!=null) {
            return (Object[])getStoredObject();
        }
        //Assert parameters
        if (!assertParameters(errMsg)) {
            errMsg = "Exactly one of the parameters 'attribute', 'objects' and 'action' must be defined.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        }
        
        //Get the objects
        if (getObjects()!=null) {
            // Wraps into a new array, so the caller's 'objects' array is left unchanged.
            Object[] paramObjects = getObjects();
            Object[] objects = new Object[paramObjects.length];
            for (int i = 0; i < paramObjects.length; i++) {
                objects[i] = new WebObject(paramObjects[i]);
            }
            return objects;
            
        } else {
            Object attributeObj = null;

            if (!StringUtil.isBlank(getAttribute())) {
                attributeObj = getWebviewPage().getAttribute(getAttribute());
                
                // A NullObject here means the page attribute has no value. Rendering fails instead
                // of showing an empty list.
                if (attributeObj instanceof TypeConverter.NullObject) {
                    errMsg = "Component error: The '" + getAttribute() + "' attribute is null.";
                    log.error(errMsg);
                    throw new ApplicationRuntimeException(errMsg);
                } 
                return attributeObj instanceof Object[] ? (Object[])attributeObj : new Object[] {attributeObj};
            } else {
                //We call the result from the combination of the action and the parameters
                //Check if we have parameters or not               
                Object parametersValues = getActionParameters();
                
                Object[] actionParameters;
                // Normalizes the action arguments. An array is passed as is, and an empty
                // collection becomes no arguments at all. Any other value becomes a single
                // argument, e.g. "x" gives ["x"] and null gives [null].
                if (parametersValues instanceof Object[]) {
                    actionParameters = (Object[])parametersValues;
                } else if (parametersValues instanceof Collection<?>) {
                    if(((Collection)parametersValues).isEmpty()) {
                      //We want no parameter at all and not a parameter which would be an empty parameter array
                        actionParameters = null;
                    } else {
                        actionParameters = ((Collection)parametersValues).toArray();    
                    }
                } else {
                    actionParameters = new Object[1];
                    actionParameters[0] = parametersValues;
                }
                
                String actionName = getAction();
                // The "attribute:" prefix is matched case-insensitively and removed, e.g.
                // "Attribute:users" runs action "users".
                if (actionName.toLowerCase().startsWith("attribute:")) {
                    actionName = actionName.substring("attribute:".length());
                }
 

                Object actionExecuteObj = UtilWebviewComponent.executeAction(actionName, actionParameters, this);
                Object[] objects = null;
                if (actionExecuteObj instanceof Object[]) {
                    objects =  (Object[])actionExecuteObj;
                    // Wraps the returned array in place, so every element of the action's result
                    // becomes a WebObject.
                    for (int i = 0; i < objects.length; i++) {
                        objects[i] = new WebObject(objects[i]);
                    }
                    //Save the objects for later
                    setStoredObject(objects);
                    return objects;
                }                    
                else if (actionExecuteObj != null && !(actionExecuteObj instanceof TypeConverter.NullObject)) {
                    //For simplifying the code of the object list, we store a non array object just as array object
                    setStoredObject(new Object[] {new WebObject(actionExecuteObj)});
                    return new Object[] {new WebObject(actionExecuteObj)};
                } else {
                    //For simplifying the code of the object list, we store a non array object just as array object
                    setStoredObject(new Object[0]);
                    return new Object[0];                  
                }
            }
        }
    }
}
