/*
 * doParsing loads the description through the class loader, parses it into a DOM tree and hands
 * the root to readApplication. readApplication creates the Application, applies the root
 * attributes that are present, then walks the direct child elements in document order. Menus,
 * toolbars and preference groups go to readMenu, readToolBar and readPreferenceGroup. The attr,
 * intAttr and children helpers treat absent attributes as null and skip non-element nodes.
 * currentApplication stays null until a parse succeeds.
 */
package ch.dunes.gui.application.xml;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.AppMenu;
import ch.dunes.gui.application.AppMenuItem;
import ch.dunes.gui.application.AppToolBarItem;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.PreferenceElement;
import ch.dunes.gui.application.PreferenceItem;
import ch.dunes.util.Localizator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an application description (XML) into an {@link Application}: the application class,
 * its names, icons, string bundle, frame class, start bounds, frame properties, viewers, menus,
 * toolbar and preference panels. AppLoader runs {@link #doParsing()} and then starts the
 * application returned by {@link #getCurrentApplication()}.
 *
 * <pre>
 * &lt;application class="ch.dunes.vso.app.VSOApplication"   (an Application subclass with a public
 *                                                           no-argument constructor; default Application)
 *              name="..." title="..." version="..." icon="/path.png" large-icon="/path.png"
 *              bundle="ch/dunes/vso/app/resources/VSO_app"   (Localizator bundle for the title keys)
 *              frame-class="ch.dunes.vso.app.VSOApplicationFrame"
 *              default-viewer="..." help-url="..."&gt;
 *   &lt;frame x="100" y="100" width="1024" height="768"/&gt;
 *   &lt;frame-property key="..." value="..."/&gt;
 *   &lt;viewer path="..."/&gt;  &lt;viewer resource="..."/&gt;
 *   &lt;menubar&gt;
 *     &lt;menu title="MENU_KEY" name="DYNAMIC_NAME" icon="..."&gt;
 *       &lt;item title="KEY" cmd="cmd.app.exit" accelerator="control Q" icon="..." type="selection"/&gt;
 *       &lt;separator/&gt;
 *       &lt;menu title="..."&gt;...&lt;/menu&gt;
 *     &lt;/menu&gt;
 *   &lt;/menubar&gt;
 *   &lt;toolbar&gt;
 *     &lt;item title="KEY" icon="..." cmd="..." tooltip="KEY"/&gt;  &lt;separator/&gt;
 *   &lt;/toolbar&gt;
 *   &lt;preferences&gt;
 *     &lt;group title="..." icon="..."&gt;
 *       &lt;preference type="STRING|BOOLEAN|ENUM|PATH|LONG|DOUBLE|COLOR" key="..." default="..."&gt;
 *         &lt;enum index="0" value="..."/&gt;
 *       &lt;/preference&gt;
 *       &lt;separator/&gt;
 *     &lt;/group&gt;
 *   &lt;/preferences&gt;
 * &lt;/application&gt;
 * </pre>
 *
 * Element names are case-insensitive and unknown elements are ignored. A missing icon leaves the
 * item without an icon.
 */
public class ApplicationReader
{
	private ClassLoader classLoader;
	private String resourcePath;
	private Application currentApplication;

	public ApplicationReader(ClassLoader classLoader, String resourcePath)
	{
		// A null loader falls back to the loader of this class; it is used both for the resource
		// and for the classes named in it.
		this.classLoader = classLoader != null ? classLoader : ApplicationReader.class.getClassLoader();
		this.resourcePath = resourcePath;
	}

	/**
	 * Reads the application XML from the class path and starts it through an AppLoader (splash,
	 * parsing and start on the loader thread).
	 */
	public static void loadResourceApplication(ClassLoader classLoader, String resourcePath, String[] args)
	{
		// The method returns right after start and has no result of its own.
		ApplicationReader reader = new ApplicationReader(classLoader, resourcePath);
		AppLoader loader = new AppLoader(reader, args);
		loader.start();
	}

	public Application getCurrentApplication()
	{
		// Null until doParsing completes; a later failed parse leaves the previous application
		// here.
		return currentApplication;
	}

	/**
	 * Parses the resource and builds the application.
	 */
	public void doParsing() throws Exception
	{
		// Class-loader resource names take no leading slash, so "/app/main.xml" is looked up as
		// "app/main.xml".
		String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
		InputStream in = classLoader.getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException("Application description not found : " + resourcePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Entity references are kept as reference nodes instead of being replaced by their
			// text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			currentApplication = readApplication(doc.getDocumentElement());
		}
		finally
		{
			// The stream is closed even when parsing or building the application throws.
			in.close();
		}
	}

	protected Application readApplication(Element root) throws Exception
	{
		// The root name is compared case-insensitively, so <Application> is accepted too.
		if (!root.getNodeName().equalsIgnoreCase("application"))
			throw new IllegalArgumentException("Root element must be <application>, found <" + root.getNodeName() + ">");

		String className = attr(root, "class");
		Application app;
		if (className != null)
		{
			// The class is loaded and initialised through the reader's loader. It must extend
			// Application, or an IllegalArgumentException is thrown, and it must have a public
			// no-argument constructor, or getConstructor throws.
			Class clazz = Class.forName(className, true, classLoader);
			if (!Application.class.isAssignableFrom(clazz))
				throw new IllegalArgumentException(className + " is not a sub-class of " + Application.class.getName());
			app = (Application) clazz.getConstructor().newInstance();
		}
		else
		{
			app = new Application();
		}

		// Each root attribute is applied only when present, so an absent one leaves the
		// Application's own value untouched.
		String bundle = attr(root, "bundle");
		if (bundle != null)
			app.setLocalizator(new Localizator(classLoader, bundle));
		if (attr(root, "name") != null)
			app.setApplicationName(attr(root, "name"));
		if (attr(root, "title") != null)
			app.setApplicationTitle(attr(root, "title"));
		if (attr(root, "version") != null)
			app.setVersionString(attr(root, "version"));
		if (attr(root, "icon") != null)
			app.setIconPath(attr(root, "icon"));
		if (attr(root, "large-icon") != null)
			app.setLargeIconName(attr(root, "large-icon"));
		if (attr(root, "frame-class") != null)
			app.setFrameClassName(attr(root, "frame-class"));
		if (attr(root, "default-viewer") != null)
			app.setDefaultViewerName(attr(root, "default-viewer"));
		if (attr(root, "help-url") != null)
			app.setHelpBaseUrl(attr(root, "help-url"));

		for (Element child : children(root))
		{
			String name = child.getNodeName().toLowerCase();
			if (name.equals("frame"))
			{
				// Either coordinate is enough to set the position, with 100 for the missing one:
				// x="50" alone gives (50, 100). Size works the same way with 200 as the default. A
				// non-numeric value throws NumberFormatException.
				if (attr(child, "x") != null || attr(child, "y") != null)
					app.setPosition(intAttr(child, "x", 100), intAttr(child, "y", 100));
				if (attr(child, "width") != null || attr(child, "height") != null)
					app.setSize(intAttr(child, "width", 200), intAttr(child, "height", 200));
			}
			else if (name.equals("frame-property"))
			{
				String key = attr(child, "key");
				String value = attr(child, "value");
				// The value attribute wins; without it the trimmed element text is used. A
				// frame-property without a key is skipped.
				if (value == null)
					value = child.getTextContent().trim();
				if (key != null)
					app.setFrameProperty(key, value);
			}
			else if (name.equals("viewer"))
			{
				// When both are given, resource is used and path is ignored.
				if (attr(child, "resource") != null)
					app.addViewerResource(attr(child, "resource"));
				else if (attr(child, "path") != null)
					app.addViewerPath(attr(child, "path"));
			}
			else if (name.equals("menubar"))
			{
				for (Element m : children(child))
				{
					// Only menu children of a menubar count. A menu placed directly under the root
					// is added too, and all menus are added in document order.
					if (m.getNodeName().equalsIgnoreCase("menu"))
						app.addMenu(readMenu(m));
				}
			}
			else if (name.equals("menu"))
			{
				app.addMenu(readMenu(child));
			}
			else if (name.equals("toolbar"))
			{
				// Each toolbar element calls setToolBarItems again with its own list.
				app.setToolBarItems(readToolBar(child));
			}
			else if (name.equals("preferences"))
			{
				for (Element g : children(child))
				{
					// Every group element found is added as its own preference element.
					if (g.getNodeName().equalsIgnoreCase("group"))
						app.addPreferenceElements(readPreferenceGroup(g));
				}
			}
		}
		return app;
	}

	protected AppMenu readMenu(Element element)
	{
		// Without a title attribute the menu gets a null title, and without an icon attribute a
		// null icon.
		AppMenu menu = new AppMenu(attr(element, "title"), icon(attr(element, "icon")));
		if (attr(element, "name") != null)
			menu.setName(attr(element, "name"));
		for (Element child : children(element))
		{
			String name = child.getNodeName().toLowerCase();
			if (name.equals("menu"))
			{
				menu.addAppMenuItem(readMenu(child));
			}
			else if (name.equals("separator"))
			{
				// A separator is stored as an item built with no arguments.
				menu.addAppMenuItem(new AppMenuItem());
			}
			else if (name.equals("item"))
			{
				AppMenuItem item = new AppMenuItem(attr(child, "title"), icon(attr(child, "icon")));
				// A missing cmd attribute sets a null action command.
				item.setActionCommand(attr(child, "cmd"));
				if (attr(child, "accelerator") != null)
					item.setAcceleratorString(attr(child, "accelerator"));
				// The type is compared case-insensitively; any other value, or none, leaves the
				// item's own default type.
				if ("selection".equalsIgnoreCase(attr(child, "type")))
					item.setType(AppMenuItem.TYPE_SELECTION);
				menu.addAppMenuItem(item);
			}
		}
		return menu;
	}

	protected Vector<AppToolBarItem> readToolBar(Element element)
	{
		Vector<AppToolBarItem> items = new Vector<AppToolBarItem>();
		for (Element child : children(element))
		{
			String name = child.getNodeName().toLowerCase();
			if (name.equals("separator"))
			{
				// A toolbar separator is an item with a null title and a null icon.
				items.add(new AppToolBarItem(null, null));
			}
			else if (name.equals("item"))
			{
				AppToolBarItem item = new AppToolBarItem(attr(child, "title"), icon(attr(child, "icon")));
				item.setActionCommand(attr(child, "cmd"));
				if (attr(child, "tooltip") != null)
					item.setTooltip(attr(child, "tooltip"));
				items.add(item);
			}
		}
		return items;
	}

	protected PreferenceElement readPreferenceGroup(Element element)
	{
		PreferenceElement group = new PreferenceElement(attr(element, "title"), icon(attr(element, "icon")));
		for (Element child : children(element))
		{
			String name = child.getNodeName().toLowerCase();
			if (name.equals("separator"))
			{
				// Separators are stored as items of the type "SEPARATOR".
				group.addPreferenceItem(new PreferenceItem("SEPARATOR"));
			}
			else if (name.equals("preference"))
			{
				String type = attr(child, "type");
				// A preference without a type attribute is treated as "STRING".
				PreferenceItem item = new PreferenceItem(type == null ? "STRING" : type);
				item.setKey(attr(child, "key"));
				if (attr(child, "default") != null)
					item.setDefaultValue(attr(child, "default"));
				// An enum without an index gets the count of enum elements seen so far, not the
				// last index plus one. With index="5" on the first enum and none on the second,
				// the second gets 1.
				int index = 0;
				for (Element e : children(child))
				{
					if (e.getNodeName().equalsIgnoreCase("enum"))
					{
						item.setEnumValue(intAttr(e, "index", index), attr(e, "value"));
						index++;
					}
				}
				group.addPreferenceItem(item);
			}
		}
		return group;
	}

	private Icon icon(String path)
	{
		if (path == null)
			return null;
		// Icon paths are resolved through UIUtils relative to the Application class, not the
		// reader's class loader.
		return UIUtils.getIconImage(Application.class, path);
	}

	private static String attr(Element e, String name)
	{
		// hasAttribute separates an absent attribute, which gives null, from an empty one, which
		// gives "".
		if (e.hasAttribute(name))
			return e.getAttribute(name);
		return null;
	}

	private static int intAttr(Element e, String name, int defaultValue)
	{
		String v = attr(e, name);
		if (v == null)
			return defaultValue;
		// The value is trimmed before parsing, so " 80 " gives 80; any other text throws
		// NumberFormatException.
		return Integer.parseInt(v.trim());
	}

	private static Vector<Element> children(Element e)
	{
		Vector<Element> result = new Vector<Element>();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			// Only direct child elements are kept, so text, whitespace and comments between tags
			// are skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) n);
		}
		return result;
	}
}
