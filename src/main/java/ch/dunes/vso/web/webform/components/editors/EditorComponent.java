/*
 * Base class for webform parameter editors. It maps the bound parameter's validity to CSS class
 * names, builds DOM ids from the parameter name, and checks whether the plugin module behind an
 * SDK type can be reached. To resolve a module, getModuleInfo asks the user's factory from the
 * current request cycle for every module and matches on the part of the type before the colon.
 * isPluginValid then probes that module with a relation lookup. Subclasses combine pluginExists
 * and isPluginValid to decide whether to open a chooser or an error page.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;

import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * Base class for Chooser components.
 */
public abstract class EditorComponent extends BaseComponent 
{
	private static final Logger log = Logger.getLogger( EditorComponent.class);
	/**
	 * Bound webform parameter; every helper below reads its validity, name or type, so it must be
	 * set before rendering.
	 */
	@Parameter(required = true)
	public abstract WebformParameter getParameter () ;
	
	

	/**
	 * Get the css class for the global div the parameter
	 * In case of problem of validation, the style returned is different allowing to 
	 * show a red border around the div.
	 * @return String CssClass for the global div of the parameter
	 */
	public String getDivCssClass()
	{
		if( getParameter().isValid())
		{
			return "divValid";
		}
		else
		{
			return "divNotValid";
		}
	}

	/**
	 * Get the css class for the component itself taking into consideration the parameter validation
	 * @return String CssClass for the butttons
	 */

	public String getCssClass()
	{
		if( getParameter().isValid())
		{
			return "textLong";
		}
		else
		{
			return "textLongNotValid";
		}
	}

	public String getCssClassTextLong(boolean valid)
	{
		if( valid )
		{
			return "textLong";
		}
		else
		{
			return "textLongNotValid";
		}
	}
	
	public String getCssClassTextDate(boolean valid)
	{
		if( valid )
		{
			return "textDate";
		}
		else
		{
			return "textDateNotValid";
		}
	}	
	
	public String getCssClass(boolean valid)
	{
		if( valid )
		{
			return "text2char";
		}
		else
		{
			return "text2charNotValid";
		}
	}	

	/**
	 * Example: prefix "btn" and parameter name "vm" give "btn_vm".
	 */
	public String getDomId( String _prefix)
	{
		return _prefix+"_"+getParameter().getName();
	}
	
	public String getDomId()
	{
		return getParameter().getName();
	}	
	

	public boolean pluginExists(String typePlugin) 
	{
		boolean res = false;
		// Array types carry an "Array/" prefix; removing it lets the element type be looked up,
		// e.g. "Array/BW2:IBW2Interface" becomes "BW2:IBW2Interface".
		if( typePlugin.startsWith("Array/"))
		{
			typePlugin = typePlugin.substring("Array/".length(),typePlugin.length());
		}
		ModuleInfo info = getModuleInfo( typePlugin);
		if( (info!=null))
		{
			res = true;
		}
			return res;
	}

	public boolean isPluginValid(String typePlugin)
	{

		try
		{
			if( typePlugin.startsWith("Array/"))
			{
				typePlugin = typePlugin.substring("Array/".length(),typePlugin.length());
			}
			
			ModuleInfo info = getModuleInfo( typePlugin);
			// Add the ":" separator in order to make the test only on module name
			
			String moduleName = info.getModuleName()+":";
			WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory().findRelation(moduleName,null,"CHILDREN",ConvertorContext.REMOTE_CONTEXT);
			return true;
		}
		catch (RemoteException e) 
		{
			log.warn("Error : "+e.getMessage());
			return false;
		}
		catch (SDKNoSuchTypeException e) 
		{
			log.warn("Error : "+e.getMessage());
			return false;
		}
		catch (FactoryException e) 
		{
			log.warn("Error : "+e.getMessage());
			return false;
		}
		catch (SDKFinderException e) 
		{
			log.warn("Error : "+e.getMessage());
			// Only this exact message means the plugin replied with nothing; any other finder
			// error still counts as a reachable module and returns true.
			if( e.getMessage().equals("_findRelation() --> Plugin return null objects"))
			{
				// The module exists but the relation failed, so the choose button is disabled
				return false;
			}
			return true;
		}
		catch (DunesServerException e) 
		{
			log.warn("Error : "+e.getMessage());
			return false;
		}			
	}		

	protected ModuleInfo getModuleInfo(String type)
	{
		ModuleInfo moduleInfo = null;
		try 
		{		
			String moduleName = null;
			// A type without a colon gives index -1, so substring throws and the catch below
			// returns null.
			int index = type.indexOf(':');
			moduleName = type.substring(0,index);
			IVSOFactoryClient factory = (IVSOFactoryClient) WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory();
			ModuleInfo[] infos = factory.getAllModuleInfo();
			// Linear scan; the first module whose name matches exactly wins, and no match leaves
			// the result null.
			for (ModuleInfo info : infos) 
			{
				if( info.getModuleName().equals(moduleName))
				{
					moduleInfo = info;
					break;
				}
			}
		}
		catch (Exception e) 
		{
			moduleInfo = null;
			log.warn("Error : "+e.getMessage());
		}		
		return moduleInfo;
	}	
	
}
