/*
 * Resolves webview item paths that begin with "_RES_/" or "components/_RES_/" to resource
 * elements, read through the webview's factory when that factory is a SharedVSOFactoryClient. Each
 * public lookup checks the prefix, strips it with getResourcePath and calls getResourceElement.
 * That method also expands a leading "_ATT_" segment into the full folder path of a resource
 * element category held in a webview attribute. Paths without the prefix, other factory types and
 * lookups failing with a remote or server error give false or null.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebviewHelper;

import java.rmi.RemoteException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

public class VsoResourcesConnector implements IResourcesConnector
{
	static public final Logger log = Logger.getLogger(VsoResourcesConnector.class);

	/**
	 * A null webview gives "0.0". Otherwise the result is the resource element's version, or null
	 * when the path is not a resource path or no element is found.
	 */
	public String getContentVersion(String itemPath, WebView webview)
	{
		if (webview == null)
		{
			return "0.0";
		}
		IObjectFactory f = webview.getFactory();
		if ((f instanceof SharedVSOFactoryClient))
		{
			SharedVSOFactoryClient sf = (SharedVSOFactoryClient) f;
			if (isStartWithResourcePrefix(itemPath))
			{
				itemPath = getResourcePath(itemPath);

				ResourceElement r = getResourceElement(itemPath, sf, webview.getUrlFolder());
				if (r != null)
				{
					return r.getVersion();
				}
			}
		}
		return null;
	}

	/**
	 * Text of ".html" elements is passed through WebviewTemplateParser before being returned;
	 * other elements are returned as stored.
	 */
	public String getTapestryFileContent(String componentName, WebView webview)
	{
		IObjectFactory f = webview.getFactory();
		if ((f instanceof SharedVSOFactoryClient))
		{
			SharedVSOFactoryClient sf = (SharedVSOFactoryClient) f;
			if (isStartWithResourcePrefix(componentName))
			{
				componentName = getResourcePath(componentName);

				ResourceElement r = getResourceElement(componentName, sf, webview.getUrlFolder());
				if (r != null)
				{
					if (componentName.endsWith(".html"))
						return WebviewTemplateParser.parse(getResourceElementContent(r), webview);
					else
						return getResourceElementContent(r);
				}
			}
		}

		return null;
	}

	/**
	 * The cache item records the original itemPath, not the stripped resource path, together with
	 * the element's MIME type and raw bytes.
	 */
	public WebviewItemForCache getWebviewContent(String itemPath, WebView webview)
	{
		IObjectFactory f = webview.getFactory();
		if ((f instanceof SharedVSOFactoryClient))
		{
			SharedVSOFactoryClient sf = (SharedVSOFactoryClient) f;
			if (isStartWithResourcePrefix(itemPath))
			{
				String resPath = getResourcePath(itemPath);

				ResourceElement r = getResourceElement(resPath, sf, webview.getUrlFolder());
				if (r != null)
				{
					String mimeType = r.getMimeType();
					byte[] content = r.getResourceElementContent().getContent();

					return new WebviewItemForCache(content, mimeType, itemPath);
				}
			}
		}
		return null;
	}

	public boolean isItemExist(String itemPath, WebView webview)
	{
		// The prefix is checked before the factory, so a non-resource path returns false without
		// touching the webview.
		if (!isStartWithResourcePrefix(itemPath))
			return false;
		IObjectFactory f = webview.getFactory();
		if ((f instanceof SharedVSOFactoryClient))
		{
			SharedVSOFactoryClient sf = (SharedVSOFactoryClient) f;
			itemPath = getResourcePath(itemPath);
			ResourceElement r = getResourceElement(itemPath, sf, webview.getUrlFolder());
			return r != null;
		}
		return false;
	}

	public String getDefaultPagename(WebView webview)
	{
		log.warn("method String getDefaultPagename(WebView webview) not implemented");
		return null;
	}

	public String getDefaultPagename(WebView webview, String folderPath)
	{
		log.warn("method getDefaultPagename(WebView webview, String folderPath) not implemented");
		return null;
	}

	private boolean isStartWithResourcePrefix(String itemPath)
	{
		// Both forms are accepted, so component template candidates under "components/" can also
		// name resource elements.
		return itemPath.startsWith("_RES_/") || itemPath.startsWith("components/_RES_/");
	}

	private String getResourcePath(String itemPath)
	{
		// Decoding runs before stripping. For a path the decoding leaves unchanged,
		// "components/_RES_/css/a.css" becomes "css/a.css".
		itemPath = decode(itemPath);
		if (itemPath.startsWith("_RES_/"))
		{
			return itemPath.substring("_RES_/".length());
		}
		else
		{
			return itemPath.substring("components/_RES_/".length());
		}
	}

	private String retrievePathFromAttribute(String itemPath, String wvFolder)
	{
		// The attribute name runs up to the first slash and the rest, slash included, is appended
		// to the category's full path. With a category "Icons" in folder "Web" under top folder
		// "Lib", "_ATT_icons/logo.png" becomes "Lib/Web/Icons/logo.png". The path must contain
		// that slash, otherwise substring throws StringIndexOutOfBoundsException.
		itemPath = itemPath.substring("_ATT_".length());
		int slashPos = itemPath.indexOf("/");
		String attributeName = itemPath.substring(0, slashPos);
		Object attributeO = WebviewHelper.getAttribute(attributeName, null, wvFolder);
		if (attributeO instanceof ResourceElementCategory)
		{
			ResourceElementCategory cat = (ResourceElementCategory) attributeO;
			itemPath = itemPath.substring(slashPos);
			itemPath = getFullName(cat) + itemPath;
		}
		else
		{
			String msg = "The attribute '" + attributeName + "' is not a ResourceElementCategory or is null.";
			log.warn(msg);
			// The exception is not caught in getResourceElement and reaches the caller of the
			// public lookup.
			throw new ApplicationRuntimeException(msg);
		}
		return itemPath;
	}

	/**
	 * If the path starts with _ATT_ string, the path is refered to one of the
	 * user web-application properties. The method getFullName retrieves the full path.
	 * 
	 * @param itemPath
	 * @param factory
	 * @param wvFolder
	 * @return the resourceElement requested with itemPath 
	 */
	private ResourceElement getResourceElement(String itemPath, IVSOFactory factory, String wvFolder)
	{
		if (itemPath.startsWith("_ATT_"))
		{
			itemPath = retrievePathFromAttribute(itemPath, wvFolder);
		}

		// Only RemoteException and DunesServerException are logged and mapped to null here.
		try
		{
			return ResourceElementHelper.getResourceElementWithPath(factory, itemPath);
		}
		catch (RemoteException e)
		{
			log.error(e);
		}
		catch (DunesServerException e)
		{
			log.error(e);
		}
		return null;
	}

	public static void main(String[] args)
	{
	}

	private String getResourceElementContent(ResourceElement re)
	{
		byte[] b = re.getResourceElementContent().getContent();
		// The bytes are decoded with the platform default charset.
		return new String(b);
	}

	private String decode(String itemPath)
	{
		return Util.DecodeUrl(itemPath);
	}

	private String getFullName(ResourceElementCategory cat)
	{
		String fullName = cat.getName();
		IFolder folder = cat.getParentFolder();
		// Parent folder names are prepended one by one until a folder has no parent.
		while (folder != null)
		{
			fullName = folder.getName() + "/" + fullName;
			folder = folder.getParentFolder();
		}
		return fullName;
	}
}
