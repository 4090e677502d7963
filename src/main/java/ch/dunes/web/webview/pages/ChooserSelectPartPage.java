/*
 * Builds the selection part of a chooser on top of the finder result page. pageValidate copies
 * request parameters into page properties: the type, the target field and form, the array mode and
 * the array values. type and arrayValues persist in the session, so they are only overwritten when
 * the request supplies them. convertFromTypeToObject turns the abstract item id into an object
 * through the user factory. When conversion fails, it falls back to the ModuleInfo whose name
 * matches the id's module prefix.
 */
package ch.dunes.web.webview.pages;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * A finder display a list of item
 */
public abstract class ChooserSelectPartPage extends FinderResultPage implements PageValidateListener
{
    private static final Logger log = Logger.getLogger(ChooserSelectPartPage.class);
	
    /**
     * True only when the "isNotClickable" parameter equals "true", ignoring case.
     */
    public abstract boolean isNotClickable();
    public abstract void setNotClickable(boolean value);
    
    /**
     * Kept in the session, so a request without "type" reuses the previous value.
     */
    @Persist("session")
    public abstract String getType();
    public abstract void setType(String value);

    public abstract String getParamName();
    public abstract void setParamName(String value);

    public abstract String getFormId();
    public abstract void setFormId(String value);
    
    public abstract String getArrayChooser();
    public abstract void setArrayChooser(String value);
    
    /**
     * Kept in the session; a request without "arrayValues" keeps the earlier list.
     */
    @Persist("session")
    public abstract String getArrayValues();
    public abstract void setArrayValues(String value);

    public abstract String getCancelArrayValues();
    public abstract void setCancelArrayValues(String value);
    
   
    
    public void pageValidate(PageEvent event)
    {
    	super.pageValidate(event);
		// Boolean.valueOf gives false for null or any text other than "true", ignoring case.
		String notClickable = (String)getParameter("isNotClickable");
		setNotClickable(Boolean.valueOf(notClickable).booleanValue());
    	if (getParameter("type")!=null) {
    	    String type = (String)getParameter("type");
    	    setType(type);
    	}
    	// paramName, formId and arrayChooser are overwritten on every request, with null when they
    	// are missing.
    	String paramName = (String)getParameter("paramName");
    	setParamName(paramName);
    	String formId = (String)getParameter("formId");
    	setFormId(formId);
    	
    	String arrayChooser = (String)getParameter("arrayChooser");
    	setArrayChooser(arrayChooser);
    	
    	if (getParameter("arrayValues")!=null) {
    	    String arrayValues = (String)getParameter("arrayValues");
            setArrayValues(arrayValues);
    	}
    	// An empty "cancelArrayValues" is treated like a missing one and leaves the current value.
    	if (getParameter("cancelArrayValues")!=null && !getParameter("cancelArrayValues").equals("")) {
    	    String cancelArrayValues = (String)getParameter("cancelArrayValues");
            setCancelArrayValues(cancelArrayValues);
    	}

    }
    
    /**
     * get the object from the abstractItemId (try to convert the String into an object) 
     * @return the object if the abstractItemId String is an object id or a StringRepresentation of an object,
     * otherwise the matching module info
     */
	public Object convertFromTypeToObject() {
		Object object = null ; 
		String errMsg = null ;
		try {
			// The id is parsed as a URL-encoded StringRepresentation and fetched in remote
			// conversion mode.
			StringRepresentation rep = StringRepresentation.getFromUrlParameter(getAbstractItemId());
			object = rep.fetchObjectValue(getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
		} catch (FactoryException e) {
			errMsg = "Error when trying to get the factory" ;
			log.error(errMsg) ;
			// Factory and type failures are logged and rethrown as ApplicationRuntimeException, so
			// the page request fails.
			throw new ApplicationRuntimeException(errMsg);
		} catch (UnsupportedTypeException e) {
			errMsg = "Component error: Impossible to retrieve object with " + getAbstractItemId();
			log.error(errMsg) ;
			throw new ApplicationRuntimeException(errMsg);
		} catch (ConvertorException e) {
			// A conversion failure is not fatal when the id names a known module; the module
			// lookup then runs twice, once to test and once to return.
			if (getModuleInfo(getAbstractItemId()) != null)
				return getModuleInfo(getAbstractItemId());
			errMsg = "Component error: Impossible to convert object with " + getAbstractItemId();
			log.error(errMsg) ;
			throw new ApplicationRuntimeException(errMsg);
		}
    	return object;
	}
	
	/**
	 * get the module info from a type name
	 * @param type : Object type
	 * @return the module info, or null if none matches
	 */
    public ModuleInfo getModuleInfo(String type) {
    	ModuleInfo moduleInfo = null ;
    	// An "Array/" prefix is removed, so an array type resolves to the module of its element
    	// type.
    	if(type.startsWith("Array/"))
    		type = type.substring("Array/".length(), type.length());
    	try {
    		String moduleName = type ;
    		// Only the text before the first colon is compared. For example, "Array/Mod:Item"
    		// becomes "Mod:Item", which becomes "Mod".
    		if (moduleName.indexOf(':')!= -1) {
    			int index = moduleName.indexOf(':');
    			moduleName = moduleName.substring(0,index);
    		}
    	
    		// The user factory is cast to IVSOFactoryClient, and all modules are scanned until the
    		// first exact, case-sensitive name match.
    		ModuleInfo[] infos = ((IVSOFactoryClient)WebVisitor.getWebVisitor(getRequestCycle()).getUserFactory()).getAllModuleInfo() ;
    		for (ModuleInfo info : infos) {
    			if(info.getModuleName().equals(moduleName)) {
    				moduleInfo = info ;
    				break ;
    			}
    		}
    	} catch (Exception e) {
    		// Any exception, including a failed cast or a null module list, is logged as a warning
    		// and reported as null.
    		log.warn("Error : " + e.getMessage());
    		moduleInfo = null ;
    	}
    	return moduleInfo;
	}
}
