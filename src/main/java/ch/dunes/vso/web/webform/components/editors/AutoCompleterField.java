/*
 * Builds the URL and JavaScript call that open a chooser popup for a webform parameter whose type
 * may be written "module:type", optionally prefixed "Array/". The module part is matched against
 * the factory's module infos to decide whether the plugin exists, and a CHILDREN relation lookup
 * decides whether it is usable. The parameter's qualifiers and the module's declared SDK types
 * decide between list and tree display. getUrl clears the root-not-found flag and isTree may set
 * it from the root qualifier; getUrl and getOnClickMethod then read it, so the flag is only
 * meaningful after getUrl has run.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.model.type.qualifier.TQSDKSelectAs;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import java.rmi.RemoteException;
import java.util.Vector;

import org.jboss.logging.Logger;

public abstract class AutoCompleterField extends AutoCompleterItem {
    private static final Logger log = Logger.getLogger(AutoCompleterField.class);

    /**
     * Read by getUrl and getOnClickMethod; only isTree sets it to true, when the root-object
     * qualifier resolves to a NotFoundObject.
     */
    public abstract boolean isRootNotFound();
    public abstract void setRootNotFound(boolean rootNotFound);

    public String getJsonUrl() {
        return getWebviewPage().getAbsoluteUrl("~/system/autocompleter_result.html");
    }

    /**
     * Page choice: a type without ':' gives ChooserList, and a missing or unusable plugin gives
     * ErrorPlugin. A usable plugin shown as a tree gives ChooserTree, or ErrorPlugin when its root
     * object was not found, and otherwise ChooserList.
     */
    @Override
    public String getUrl() {
        CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("AutoCompleterField.getUrl");
        // The reset must come before isTree, which only ever sets the flag to true; a leftover
        // true from an earlier call would otherwise keep selecting the error page.
        setRootNotFound(false);
        // Evaluated before the branch, even for types without ':', because it also sets the
        // root-not-found flag that the error URL below embeds.
        boolean isTree = isTree();
        String chooserListUrl = WebviewHelper.getWebviewUrl(this) + "/app?service=page&page=vco:ChooserList&webformUuid=" + getUuid() + "&parameterName=" + getParameter().getFormName() + "&webView="+ WebviewHelper.getWebviewFolder(getWebviewPage()) + "&formId=" + getParameter().getFormIdWithoutPrefix();
        String chooserTreeUrl = WebviewHelper.getWebviewUrl(this) + "/app?service=page&page=vco:ChooserTree&webformUuid=" + getUuid() + "&parameterName=" + getParameter().getFormName() + "&webView="+ WebviewHelper.getWebviewFolder(getWebviewPage()) + "&formId=" + getParameter().getFormIdWithoutPrefix();
        String url = null;
        if(getParameter().getType().indexOf(':')!=-1)
        {
        	
        			String type = getParameter().getType();
            		int index = type.indexOf(':');
            		String pluginName = type.substring(0,index);
            		// The text before ':' becomes pluginName, so "Array/mod:Item" gives
            		// "Array/mod". Because of the && order, isPluginValid runs only after
            		// pluginExists found module info, which isPluginValid dereferences.
            		String chooserErrorUrl = WebviewHelper.getWebviewUrl(this) + "/app?service=page&page=vco:ErrorPlugin&webformUuid=" + getUuid() + "&parameterName=" + getParameter().getFormName() + "&pluginExists=" + (pluginExists(type)&&isPluginValid(type)) + "&pluginName="+pluginName+"&webView="+ WebviewHelper.getWebviewFolder(getWebviewPage()) + "&formId=" + getParameter().getFormIdWithoutPrefix() + "&isRootNotFound=" + isRootNotFound();
            		if(pluginExists(getParameter().getType()))
            		{
            			if(isPluginValid(getParameter().getType())){
            				if (isTree)
            				{
            					if(isRootNotFound())
            					{
            						url = chooserErrorUrl;
            					}
            					else
            					{
            						url = chooserTreeUrl;
            					}
            				}
            				else
            				{
            					url = chooserListUrl;
            				}
            			
            			}else
            			{
            				url = chooserErrorUrl;
            			}
            		}
            		else
            		{
            			url = chooserErrorUrl;
            		}
        	
        }else
        {
        	url = chooserListUrl;
        }
        w.end();
        return url;
    }


	/**
	 * Yields for example vmo.open_chooser('<url>','<hidden field id>','true'). getUrl runs first
	 * because it recomputes the root-not-found flag read just below.
	 */
	public String getOnClickMethod() {
		String method = null;
		String url = getUrl();
		// Non-plugin types also count as existing here, so they pass 'true' unless the root was
		// not found.
		boolean pluginExists = pluginExists(getParameter().getType());
		if(isRootNotFound())
		{
			pluginExists = false;
		}
		method = "vmo.open_chooser"+
				"('"+url+"'"+
				","+"'"+getParameter().getFormId("HiddenFieldId")+"'"+","+"'"+pluginExists+"'"+")";
		return method;
	}

	/**
	 * Starts as tree and switches to list when the type has no ':', a predefined enumeration
	 * exists, a select-as qualifier reads "list" in any case, a qualifier step throws, or the SDK
	 * type is unknown or not in the inventory. When no module matches, none of these checks run
	 * and the result stays true; getUrl then picks the error page because pluginExists is false.
	 */
	private boolean isTree()
	{
		Vector<TypeQualifierValue> qualifiers = getParameter().getTypeQualifierValues();
		boolean showAsTree = true;
		String type = getParameter().getType();
		// Strips the prefix so an array is judged by its element type; for example,
		// "Array/mod:Item" becomes "mod:Item".
		if(type.startsWith("Array/")){
			type = type.substring("Array/".length(),type.length());
		}
		if(type.indexOf(':')!=-1)
        {
			ModuleInfo info = getModuleInfo(type);
			if(info != null)
			{
				Object[] arrayOfPossible = null;
				if(qualifiers != null)
				{
					for (TypeQualifierValue tqv: qualifiers) {
						try
						{
            				// A non-null enumeration array, even an empty one, forces list display
            				// at the check after the loop.
            				if(getParameter().hasPredefinedEnumeration())
							{
            					arrayOfPossible = getParameter().getPredefinedEnumeration();
							}

		        			if (tqv.getTypeQualifier() instanceof TQSDKSelectAs) {
		        				String showAs = (String)tqv.getValue(getWebVisitor().getUserFactory(), getParameter().getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
		        				if("list".equalsIgnoreCase(showAs))
		        				{
		        					showAsTree = false;
		        				}
		        			}
	                        if (tqv.getTypeQualifier() instanceof TQSDKRootObject) {
	                            // This inner catch covers only conversion and factory failures,
	                            // which just log and leave the display unchanged; any other
	                            // exception reaches the outer catch.
	                            try {
	                                Object root = tqv.getValue(WebVisitor.getWebVisitor(getRequestCycle()).getUserFactory(), getParameter().getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
	                                if (root instanceof NotFoundObject) {
	                                    setRootNotFound(true);
	                                }
	                            } catch (ValueConvertionException e) {
	                                log.debug("Error when trying to get the qualifier value" + e.getMessage());
	                            } catch (FactoryException e) {
	                                log.debug("Error when trying to get the factory."+ e.getMessage());
	                            }
	                        }
						}
						catch (Exception e) {
							// An empty array records the failure so that the check after the loop
							// switches to list display.
							arrayOfPossible = new Object[]{};
							log.debug("Error : "+e);
						}
					}
				}
				if(arrayOfPossible  != null)
				{
					showAsTree = false;
				}
				SDKTypeDescription sdkType = null;
				try
				{
					sdkType = getSDKTypeDescription(type);
				} catch (RemoteException e) {
					log.debug("Error whith the type of the parameter",e);
				} catch (DunesServerException e) {
					log.debug("Error whith the type of the parameter",e);
				} catch (SDKNoSuchTypeException e) {
					log.debug("Error whith the type of the parameter",e);
				}      				
					
				// An unknown type cannot be browsed in the inventory tree
				if(sdkType == null || sdkType.isInInventory() == false)
				{
    				showAsTree = false;
				}
			}
		}
		else
		{
			showAsTree = false;
		}
		return showAsTree;
	}

	public boolean isPlugin(String generalType)
	{
		if(getParameter().getType().indexOf(':')!=-1)
        {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Types without ':' count as existing. With ':', the result is true only when getModuleInfo
	 * finds a module named by the text before ':' once any "Array/" prefix is removed.
	 */
	public boolean pluginExists(String typePlugin)
	{
		if(typePlugin.indexOf(':')!=-1)
        {

			if(typePlugin.startsWith("Array/")){
				typePlugin = typePlugin.substring("Array/".length(),typePlugin.length());

			}
			ModuleInfo info = getModuleInfo(typePlugin);
			if(info != null)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		else
		{
			return true;
		}
	}
	/**
	 * Probes the module by asking the user factory for CHILDREN relations of "<module>:" with a
	 * null parent; success means usable. An SDKFinderException counts as usable unless its message
	 * is exactly the one about null objects; every other failure gives false.
	 */
	private boolean isPluginValid(String typePlugin)
	{
		if(typePlugin.startsWith("Array/")){
			typePlugin = typePlugin.substring("Array/".length(),typePlugin.length());
		}
		ModuleInfo info = getModuleInfo(typePlugin);
		String type = info.getModuleName()+":";
        try {
            WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory().findRelation(type, null, "CHILDREN",  ConvertorContext.SERVER_CONTEXT);
            return true;
        } catch (RemoteException e) {
            log.warn("Error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            log.warn("Error : " + e.getMessage());
        } catch (FactoryException e) {
            log.warn("Error : " + e.getMessage());
        } catch (SDKFinderException e) {
            log.warn("Error : " + e.getMessage());
            if (e.getMessage().equals("_findRelation() --> Plugin return null objects")) {
                return false;
            }
            return true;
        } catch (DunesServerException e) {
            log.warn("Error : " + e.getMessage());
        }
        return false;
	}


	/**
	 * Matches the text before the first ':' case-sensitively against the factory's module infos
	 * and returns the first match. The module list is fetched on every call, and any exception,
	 * including substring failing on a type without ':', yields null.
	 */
	private ModuleInfo getModuleInfo(String type)
	{
		ModuleInfo moduleInfo = null;

		try{
			String moduleName = null;
			int index = type.indexOf(':');
			moduleName = type.substring(0,index);
			ModuleInfo[] infos = ((IVSOFactoryClient)WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory()).getAllModuleInfo();

			for(ModuleInfo info : infos)
			{
				if(info.getModuleName().equals(moduleName) == true)
				{
					moduleInfo = info;
					break;
				}
			}
		}
		catch (Exception e) {
			moduleInfo = null;
            log.warn("Error : " + e.getMessage());
		}
		return moduleInfo;
	}

	 /**
	  * Compares the whole argument, module part included, case-insensitively with each declared
	  * type of the module. No ':', no module or no match throws SDKNoSuchTypeException, which
	  * isTree logs and treats as an unknown type.
	  */
	 private SDKTypeDescription getSDKTypeDescription(String sdkType) throws RemoteException,
     DunesServerException, SDKNoSuchTypeException {
		 int index = sdkType.indexOf(':');
		 if (index != -1) {
			 ModuleInfo mi = getModuleInfo(sdkType);
			 if (mi != null) {
				 SDKTypeDescription[] typeDescriptions = mi.getDeclaredSDKTypes();
				 for (SDKTypeDescription td : typeDescriptions) {
					 if (td.getType().equalsIgnoreCase(sdkType)) {
						 return td;
					 }
				 }
			 }
		 }
		 throw new SDKNoSuchTypeException(sdkType);
	 }

}
