/*
 * Chooses which chooser page an SDK-typed webform parameter opens, and supplies the array values
 * selected on the array chooser page. getUrl first calls isTree, which picks tree or list display
 * from the parameter's qualifiers, any predefined enumeration and whether the type lives in the
 * inventory. isTree also records in isRootNotFound whether the root-object qualifier resolved to
 * nothing. getUrl then checks that the plugin exists and answers, and picks the list, tree or
 * error page URL. Type descriptions come from the module found for the type's prefix.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.ModuleInfo;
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
import ch.dunes.vso.web.webform.Webform;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

public abstract class EditorLinkToChooser extends EditorComponent 
{
	private static Logger      log = Logger.getLogger( EditorLinkToChooser.class);
	/**
	 * Set by isTree and read by getUrl in the same call, so its value is meaningful only after
	 * isTree has run.
	 */
	private boolean          isRootNotFound;

	@Parameter(required = true)
	public abstract String getWebformUuid ();

	@Parameter(required = true)
	public abstract String getWebView ();

	/**
	 * Get the url
	 * The behavior differs according to the chooser mode(=tree or list)
	 * There are several chooser mode, but here we just need to know if we are in tree mode
	 * @return the url of the chooser
	 */
	public String getUrl()
	{
		// Times the URL computation; the watcher is ended just before returning.
		CallTracer.CallWatcher watcher = WebApplication.getWebApplication().beginNewWatcher("EditorLinkToChooser.getUrl");

		// Reset before isTree runs so a previous call cannot leave a root-not-found flag behind;
		// isTree must run before the error URL is built because that URL embeds the flag.
		isRootNotFound = false;
		boolean isTree = isTree();
		String chooserListUrl = WebviewHelper.getWebviewUrl(this)
				+ "/app?service=page&page=vco:ChooserList" + "&webformUuid="
				+ getWebformUuid() + "&parameterName="
				+ getParameter().getFormName() + "&webView=" + getWebView()
				+ "&formId=" + getParameter().getFormIdWithoutPrefix();
		String chooserTreeUrl = WebviewHelper.getWebviewUrl(this)
				+ "/app?service=page&page=vco:ChooserTree" + "&webformUuid="
				+ getWebformUuid() + "&parameterName="
				+ getParameter().getFormName() + "&webView=" + getWebView()
				+ "&formId=" + getParameter().getFormIdWithoutPrefix();

		String url = null;
		// Types without a colon have no plugin and always use the list chooser.
		if( getParameter().getType().indexOf(':') != -1)
		{
			String type = getParameter().getType();
			if( type.startsWith("Array/"))
			{
				type = type.substring("Array/".length(),type.length());
			}
			int index  = type.indexOf(':');
			String pluginName = type.substring(0,index);
			String chooserErrorUrl = WebviewHelper.getWebviewUrl(this)
			+ "/app?service=page&page=vco:ErrorPlugin" + "&webformUuid="
			+ getWebformUuid() + "&parameterName="
			+ getParameter().getFormName() + "&pluginExists="+pluginExists(type)
			+ "&pluginName=" + pluginName + "&webView=" + getWebView()
			+ "&formId=" + getParameter().getFormIdWithoutPrefix()
			+ "&isRootNotFound="+isRootNotFound;
			// A missing plugin, an unreachable plugin and a tree whose root did not resolve all
			// lead to the error page, whose pluginExists and isRootNotFound flags tell them apart.
			if( pluginExists( type))
			{
				if( isPluginValid( type))
				{
					// if chooser tree is wanted
					if( isTree)
					{
						// if root is not found
						if( isRootNotFound )
						{	// we open the chooser in error mode for the root not found case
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
				}
				else
				{
					url = chooserErrorUrl;
				}
			}
			else
			{
				url = chooserErrorUrl;
			}
		}
		else
		{
			url = chooserListUrl;
		}
		watcher.end();
		return url;
	}

	public String getChooserArrayValues()
	{
		String chooserArrayValues = "";
		// Reads the values held by the array chooser page in the current request cycle.
		ChooserArray chooser = (ChooserArray) getPage().getRequestCycle().getPage("vco:ChooserArray");
		ArrayList list = chooser.getArrayValues();
		if( list!=null && ! list.isEmpty())
		{
			boolean hasValue = false;
			for( int i = 0 ; i<list.size();i++)
			{
				try 
				{
					// Each value is serialized with toParam and joined with
					// STRING_VALUES_SEPARATOR; a value that fails is logged and skipped.
					StringRepresentation repr = new StringRepresentation(list.get(i));
					String stringValue = repr.toParam();
					if( hasValue)
					{
						chooserArrayValues = chooserArrayValues+WebformParameter.STRING_VALUES_SEPARATOR+stringValue;
					}
					else
					{
						chooserArrayValues = chooserArrayValues+stringValue;
					}
					hasValue = true;
				} 
				catch (Exception e) 
				{
					log.error("Error when trying to get the StringRepresentation from the object : "+list.get(i)+"."+e.getMessage());
				}
			}

		}

		return chooserArrayValues;
	}

	/**
	 * Tells whether the chooser is shown as a tree.
	 * A "list" select-as qualifier, a predefined enumeration or a type
	 * outside the inventory make it a list.
	 */
	public boolean isTree() 
	{
		Webform webform = ChooserHelper.getWebformFromUuid(getPage().getRequestCycle(), getWebformUuid());
		WebformParameter param = ChooserHelper.getParameterFromName(webform,
				WebformParameter.deductNameFromFormName(getParameter().getFormName()));
		Vector<TypeQualifierValue> qualifiers = param.getTypeQualifierValues();
		// Starts as tree; types without a colon become a list, and a type whose module cannot be
		// found keeps the tree default.
		boolean showAsTree = true;
		String type = getParameter().getType();
		if( type.startsWith("Array/"))
		{
			type = type.substring("Array/".length(),type.length());
		}
		if( type.indexOf(':')!=-1)
		{
			ModuleInfo info = getModuleInfo( type);
			if( info!=null)
			{
				Object[] arrayOfPossible = null;
				// The enumeration is checked whether or not the parameter has qualifiers.
				if(getParameter().hasPredefinedEnumeration())
				{
					arrayOfPossible = getParameter().getPredefinedEnumeration();
				}
				if( qualifiers != null)
				{
					Iterator it = qualifiers.iterator();
					while (it.hasNext()) 
					{
						TypeQualifierValue tqv = (TypeQualifierValue) it.next();
						try 
						{
							if( tqv.getTypeQualifier() instanceof TQSDKSelectAs)
							{
								// The select-as qualifier is evaluated against the user's factory
								// and the parameter's OGNL map; "list" in any letter case switches
								// to list mode.
								String showAs = (String) tqv.getValue(WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory(),
										getParameter().getOgnlMap(),
										false,new ConvertorContext(ConvertorContext.Mode.Remote));
								if( "list".equalsIgnoreCase(showAs))
								{
									showAsTree = false;
								}
							}
							if( tqv.getTypeQualifier() instanceof TQSDKRootObject)
							{
								try 
								{
									Object root = tqv.getValue(WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory(),
											getParameter().getOgnlMap(),
											false,new ConvertorContext(ConvertorContext.Mode.Remote));
									// A root that resolves to a NotFoundObject does not change the
									// display mode; it only sends getUrl to the error page.
									if( root instanceof NotFoundObject)
									{
										isRootNotFound = true;
									}
								} 
								catch (ValueConvertionException e) 
								{
									log.debug("Error when trying to get the qualifier value" + e.getMessage());
								} 
								catch (FactoryException e)
								{
									log.debug("Error when trying to get the factory."+e.getMessage());
								}

							}
						} 
						catch (ValueConvertionException e) 
						{
							// A qualifier that cannot be evaluated is logged and ignored, so it
							// neither forces list mode nor flags the root.
							log.debug("Error when trying to get the qualifier value" + e.getMessage());
						}
						catch (FactoryException e)
						{
							log.debug("Error when trying to get the factory"+e.getMessage());
						}
					}
				}

				// a predefined enumeration is shown as a list
				if( arrayOfPossible != null)
				{	
					showAsTree = false;
				}	

				SDKTypeDescription sdkType = null;
				try 
				{
					sdkType = getSDKTypeDescription(type);
				} 
				catch (RemoteException e) 
				{
					log.debug("Error whith the type of the parameter",e);
				} 
				catch (DunesServerException e) 
				{
					log.debug("Error whith the type of the parameter",e);
				}				
				catch (SDKNoSuchTypeException e) 
				{
					log.debug("Error whith the type of the parameter",e);
				}	
				// When the type description cannot be found, the result stays as decided above.
				if( sdkType != null)
				{
					if( ! sdkType.isInInventory())
					{
						// type not in the inventory: shown as a list
						showAsTree = false;
					}
				}
			}
		}
		else
		{
			showAsTree = false;
		}		
		return  showAsTree;			
	}	

	private SDKTypeDescription getSDKTypeDescription( String sdkType) throws RemoteException, DunesServerException, SDKNoSuchTypeException
	{
		int index = sdkType.indexOf(':');
		if( index != -1 )
		{
			ModuleInfo mi = getModuleInfo( sdkType);
			if( mi!=null)
			{
				SDKTypeDescription typeDescriptions[] = mi.getDeclaredSDKTypes();
				for (SDKTypeDescription td : typeDescriptions) 
				{
					// The full type string, prefix included, is compared case-insensitively with
					// each declared type.
					if (td.getType().equalsIgnoreCase(sdkType)) 
					{
						return td;
					}
				}				
			}
		}	
		// Reached when there is no colon, no module or no matching declared type.
		throw new SDKNoSuchTypeException(sdkType);		
	}		
}
