package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebviewComponentsLibrary;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;

import org.apache.hivemind.ClassResolver;
import org.apache.hivemind.impl.RegistryBuilder;
import org.apache.hivemind.impl.XmlModuleDescriptorProvider;
import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

public class WebviewApplicationServletHelper
{
	private static Logger log = Logger.getLogger(WebviewApplicationServletHelper.class);

	/**
	 * Add dynamicly the components libraries listed by the MBean dunes:name=ScriptingSDK
	 * (attribute WebviewComponentsLibraries) as a HiveMind module.
	 * @param builder
	 * @param context
	 * @param resolver
	 */
	public static void addExternalModuleIfExists(RegistryBuilder builder, ServletContext context, ClassResolver resolver)
	{
		// The module descriptor is assembled in memory and served through this resource.
		StaticResource res = new StaticResource("ExternalHivemindModule");
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\"?>");
		content.append("<module id=\"ch.dunes.vso.webview.libraries\" version=\"1.0.0\">");
		content.append("<contribution configuration-id=\"ch.dunes.vso.webview.library.GlobalLibraries\">");

		WebviewComponentsLibrary [] libraries = getWebviewComponentsLibraries();
		// On lookup failure no module is registered. An empty array still registers a module with
		// an empty contribution.
		if (libraries == null)
		{
			return;
		}
		for (WebviewComponentsLibrary library : libraries)
		{
			String prefix = library.getPrefix();
			String specificationPath = library.getSpecificationPath();
			log.info("WEB - Add external mogdule: prefix=" + prefix + " location=" + specificationPath);
			// Prefix and location land inside attribute values, so they are escaped.
			content.append("<library id=\"" + escapeXml(prefix) + "\" location=\"" + escapeXml(specificationPath) + "\"/>");
		}

		content.append("</contribution>");
		content.append("</module>");

		res.setContent(content.toString());
		// Without a URL the builder is left unchanged.
		if(res.getResourceURL() == null)
			return;
		builder.addModuleDescriptorProvider(new XmlModuleDescriptorProvider(resolver, res));
	}

	/**
	 * Escapes a value to be written inside an XML attribute.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		// "&" goes first so the entities added by later replacements are not escaped again. For
		// example, "a<b" gives "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Retrieve the additionnal components libraries from the MBean that references them.
	 * @return an array of WebviewComponentsLibrary, or null on error
	 */
	private static WebviewComponentsLibrary[] getWebviewComponentsLibraries()
	{
		// Any failure, including a missing MBean, a missing attribute or a wrong type, is logged
		// and gives null.
		MBeanServer server = MBeanServerLocator.locate();
		try
		{
			ObjectName oName = new ObjectName("dunes:name=ScriptingSDK");
			Object response = server.getAttribute(oName, "WebviewComponentsLibraries");
			return (WebviewComponentsLibrary[]) response;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return null;
	}
}
