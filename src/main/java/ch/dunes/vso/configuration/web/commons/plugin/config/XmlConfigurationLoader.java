/*
 * Reads the XML descriptor at BASE_XML_FILE under a base URL with a SAX parser and copies
 * attributes of module, configuration, finder-datasource, installation and action elements into
 * one PluginConfigurationElement. The loader is its own content handler: loadByUrl starts the
 * parse, processStartElement fills the element tag by tag, and getPluginConfigurationElement hands
 * back the result. Single values from repeated tags are overwritten by the last one, while
 * datasources and actions accumulate.
 */
package ch.dunes.vso.configuration.web.commons.plugin.config;

import ch.dunes.io.FileHelper;
import ch.dunes.net.URLHelper;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlConfigurationLoader extends BasicXmlReader
{
	public static final String BASE_XML_FILE = "/VSO-INF/vso.xml";

	private StringBuffer buffer;

	private PluginConfigurationElement currentConfigurationElement;

	public XmlConfigurationLoader(PluginConfigurationElement element)
	{
		// A null argument gets a fresh element, so the setters in processStartElement never run
		// against null.
		currentConfigurationElement = element;
		if (currentConfigurationElement == null)
		{
			currentConfigurationElement = new PluginConfigurationElement();
		}
	}

	public void loadByUrl(URL baseURl) throws FileNotFoundException,
			SAXException, IOException
	{
		URL xmlUrl = URLHelper.appendPath(baseURl, BASE_XML_FILE);
		// parser and input are fields inherited from BasicXmlReader; each call builds a new reader
		// with this object as its content handler.
		parser = XMLReaderFactory.createXMLReader();
		parser.setContentHandler(this);

		InputStream stream = xmlUrl.openStream();
		try
		{
			input = new InputSource(stream);
			parser.parse(input);
		}
		finally
		{
			// Closed in finally so the stream is released even when parse throws a SAXException.
			stream.close();
		}
	}

	public PluginConfigurationElement getPluginConfigurationElement()
	{
		return currentConfigurationElement;
	}

	protected void processStartElement(String elm, Attributes att) throws SAXException
	{
		if (elm.equals("module"))
		{
			String name = att.getValue("name");
			String displayName = att.getValue("display-name");
			String version = att.getValue("version");
			String buildNumberString = att.getValue("build-number");

			// display-name falls back to name; the null check on name comes next, so a module
			// without name is rejected either way.
			if (displayName == null)
			{
				displayName = name;
			}
			if (name == null)
			{
				throw new SAXException("Module has no 'name'");
			}

			currentConfigurationElement.setName(name);
			currentConfigurationElement.setVersion(version);
			currentConfigurationElement.setDisplayName(displayName);
			currentConfigurationElement.setVersion(version);
			if (buildNumberString != null)
			{
				try
				{
					// A missing or non-numeric build-number stores -1; for example "42" stores 42,
					// while "4.2" fails parseLong and stores -1.
					currentConfigurationElement.setBuildNumber(Long.parseLong(buildNumberString));
				}
				catch (NumberFormatException ex)
				{
					currentConfigurationElement.setBuildNumber(-1);
				}
			}
			else
			{
				currentConfigurationElement.setBuildNumber(-1);
			}

		}
		else if (elm.equals("configuration"))
		{
		
			// A configuration tag with no attributes is ignored, so hasConfiguration keeps its
			// earlier value.
			if (att.getLength() > 0)
			{
				String adaptorClass = att.getValue("adaptor-class");
				String validation = att.getValue("validation");

				String configWar = att.getValue("configuration-war");

				currentConfigurationElement.setConfigurationAdaptorClassName(adaptorClass);

				if (configWar != null)
				{
					configWar = FileHelper.getNameWithoutExtension(configWar);
				}

				// A non-null war name ends up with exactly one leading slash, e.g. "cfg" becomes
				// "/cfg" and "/cfg" stays as it is.
				if (configWar != null && !configWar.startsWith("/"))
				{
					configWar = "/" + configWar;
				}
				currentConfigurationElement.setConfigurationWar(configWar);
				currentConfigurationElement.setHasConfiguration(true);

				// Only a case-insensitive "enabled" sets the flag; any other value leaves it
				// unchanged rather than clearing it.
				if(validation != null && "enabled".equalsIgnoreCase(validation))
				{
					currentConfigurationElement.setValidationEnabled(true);
				}
			}
		}
		else if (elm.equals("finder-datasource"))
		{
			String name = att.getValue("name");
			String className = att.getValue("adaptor-class");
			currentConfigurationElement.addDatasource(name, className);
		}
		else if (elm.equals("installation"))
		{
			currentConfigurationElement.setHasInstallActions(true);
		}
		else if (elm.equals("action"))
		{
			String type = att.getValue("type");
			String name = att.getValue("resource");

			// Only the result of FileHelper.getFileName is stored as the action name.
			name = FileHelper.getFileName(name);

			InstallationAction action = new InstallationAction();
			action.setType(type);
			action.setName(name);

			// Actions are appended in document order straight into the element's
			// installationActions collection.
			currentConfigurationElement.installationActions.add(action);
		}
	}

	protected void processEndElement(String elm) throws SAXException
	{
	}

	protected void postProcessDocument() throws SAXException
	{
	}

	protected void preProcessDocument() throws SAXException
	{
	}

	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException
	{
		// Text is collected only while buffer is non-null.
		if (buffer != null)
		{
			buffer.append(chars, start, length);
		}
	}
}
