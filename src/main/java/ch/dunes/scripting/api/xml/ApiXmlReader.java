/*
 * Reads the scripting API description XML into the description model of ch.dunes.scripting.api:
 * the core API shipped as the resource ch/dunes/scripting/api/xml/api.xml (load), and the XML
 * documentation of each plug-in module (readSDKModule).
 *
 * Format: a root element holding <object>, <enumeration>, <string-set> and <type> elements.
 *   <object name="" kind="functions|primitive|type|object|module" state="">
 *     <description/> <constructor name=""/> <attribute name="" type="" read-only="true"/>
 *     <method name=""> <parameter name="" type="" enumeration=""/> <return type="" enumeration=""/>
 *       <example>code</example> </method> <event name=""/> </object>
 *   <enumeration name=""> <value name=""><description/></value> </enumeration>
 *   <type name="" script-object=""> <property>text</property> </type>
 * Every element may hold a <description>; an absent attribute leaves the value unset.
 */
package ch.dunes.scripting.api.xml;

import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.CodeExample;
import ch.dunes.scripting.api.ConstructorDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.EventDescription;
import ch.dunes.scripting.api.MemberDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.ParameterDescription;
import ch.dunes.scripting.api.PossibleValue;
import ch.dunes.scripting.api.ReturnType;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.StringSetDescription;
import ch.dunes.scripting.api.TypeDescription;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the core objects, enumerations and types that load reads, and the modules added with
 * addSDKModule. The static readers build a fresh description tree from a DOM element and need no
 * instance.
 */
public class ApiXmlReader {

	public static final String DEFAULT_API_RESOURCE = "ch/dunes/scripting/api/xml/api.xml";

	/**
	 * An entry's index is the number passed to ObjectDescription.setType, so "functions" is 0 and
	 * "module" is 4. Reordering this array changes the numbers stored on every object.
	 */
	private static final String[] KINDS = { "functions", "primitive", "type", "object", "module" };

	/**
	 * The getters below hand out these lists themselves, not copies.
	 */
	private Vector<ObjectDescription> objects = new Vector<ObjectDescription>();
	private Vector<EnumerationDescription> enumerations = new Vector<EnumerationDescription>();
	private Vector<TypeDescription> types = new Vector<TypeDescription>();
	private Vector<SDKModule> modules = new Vector<SDKModule>();

	public ApiXmlReader() {
	}

	/**
	 * Reads the core API description from the class path. A missing resource leaves the lists as
	 * they are.
	 */
	public void load() {
		// Loaded through this class's loader, so the resource must be on that loader's class path;
		// a null stream means it is absent.
		InputStream in = ApiXmlReader.class.getClassLoader().getResourceAsStream(DEFAULT_API_RESOURCE);
		if (in == null) {
			return;
		}
		// The inner finally closes the stream even when parsing fails. Any parser, I/O or close
		// failure is turned into an IllegalStateException that names the resource.
		try {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				// Appends to the instance lists, so anything already in them stays.
				readInto(root, objects, enumerations, types);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Unable to read " + DEFAULT_API_RESOURCE + " : " + ex.getMessage(), ex);
		}
		// Reached only after a successful read; an absent resource or a failure returns or throws
		// before listeners are told.
		didChange();
	}

	/**
	 * Reads the API documentation of one plug-in module.
	 */
	public static SDKModule readSDKModule(String moduleName, String xml) throws Exception {
		// The xml argument is the document text itself, not a path; parse errors reach the caller.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		SDKModule module = new SDKModule(moduleName);
		Vector<ObjectDescription> objs = new Vector<ObjectDescription>();
		Vector<EnumerationDescription> enums = new Vector<EnumerationDescription>();
		Vector<TypeDescription> typs = new Vector<TypeDescription>();
		// Fills temporary lists first and then copies them into the module, so the module keeps
		// the XML's order.
		readInto(doc.getDocumentElement(), objs, enums, typs);
		for (ObjectDescription o : objs) {
			module.addObjectDescription(o);
		}
		for (EnumerationDescription e : enums) {
			module.addEnumerationDescriptions(e);
		}
		for (TypeDescription t : typs) {
			module.addTypeDescription(t);
		}
		// The module's description comes from the root's first direct <description> child, or null
		// when there is none.
		module.setDescrption(getDescription(doc.getDocumentElement()));
		return module;
	}

	/**
	 * Only direct children of the root are read, dispatched on their tag; any other tag is
	 * ignored.
	 */
	private static void readInto(Element root, Collection<ObjectDescription> objs, Collection<EnumerationDescription> enums, Collection<TypeDescription> typs) {
		for (Element e : children(root)) {
			String tag = e.getTagName();
			if (tag.equals("object")) {
				objs.add(readObject(e));
			} else if (tag.equals("enumeration") || tag.equals("string-set")) {
				// A string-set builds a StringSetDescription and an enumeration builds an
				// EnumerationDescription; both are read the same way. A missing name attribute
				// gives "" through the DOM getAttribute.
				EnumerationDescription en = tag.equals("string-set") ? new StringSetDescription(e.getAttribute("name")) : new EnumerationDescription(e.getAttribute("name"));
				readCommon(e, en);
				for (Element v : children(e, "value")) {
					PossibleValue pv = new PossibleValue(v.getAttribute("name"));
					readCommon(v, pv);
					en.addPossibleValue(pv);
				}
				enums.add(en);
			} else if (tag.equals("type")) {
				TypeDescription td = new TypeDescription(e.getAttribute("name"));
				readCommon(e, td);
				// An absent script-object gives null through attribute(), whereas a missing name
				// becomes "".
				td.setScriptObjectName(attribute(e, "script-object"));
				for (Element p : children(e, "property")) {
					// The text is trimmed, so "  ip \n" is stored as "ip".
					td.addProperty(p.getTextContent().trim());
				}
				typs.add(td);
			}
		}
	}

	private static ObjectDescription readObject(Element e) {
		ObjectDescription od = new ObjectDescription(e.getAttribute("name"));
		readCommon(e, od);
		// Matching ignores case, so kind="Object" sets type 3. A missing or unknown kind leaves
		// the type at ObjectDescription's default. The entries differ, so at most one of them
		// matches.
		String kind = attribute(e, "kind");
		if (kind != null) {
			for (int i = 0; i < KINDS.length; i++) {
				if (KINDS[i].equalsIgnoreCase(kind)) {
					od.setType(i);
				}
			}
		}
		for (Element m : children(e)) {
			String tag = m.getTagName();
			if (tag.equals("constructor")) {
				// A constructor without a name takes the object's name. For example,
				// <constructor/> inside <object name="File"> becomes "File", which shows as "new
				// File()".
				ConstructorDescription cd = new ConstructorDescription(m.hasAttribute("name") ? m.getAttribute("name") : od.getName());
				readMethod(m, cd);
				od.addConstructor(cd);
			} else if (tag.equals("method")) {
				MethodDescription md = new MethodDescription(m.getAttribute("name"));
				readMethod(m, md);
				od.addMethod(md);
			} else if (tag.equals("attribute")) {
				AttributeDescription ad = new AttributeDescription(m.getAttribute("name"));
				readCommon(m, ad);
				// An absent attribute reads as "", which is not "true", so the attribute stays
				// writable.
				ad.setReadonly("true".equalsIgnoreCase(m.getAttribute("read-only")));
				// Every attribute gets a ReturnType, even when it has no type attribute. In that
				// case its type keeps ReturnType's default.
				ReturnType rt = new ReturnType();
				// The hasAttribute check keeps that default instead of storing "".
				if (m.hasAttribute("type")) {
					rt.setType(m.getAttribute("type"));
				}
				rt.setEnumerationName(attribute(m, "enumeration"));
				ad.setReturnType(rt);
				// Attributes take no parameters but can carry examples; events below take only the
				// common fields.
				readExamples(m, ad);
				od.addAttribute(ad);
			} else if (tag.equals("event")) {
				EventDescription ev = new EventDescription(m.getAttribute("name"));
				readCommon(m, ev);
				od.addEvent(ev);
			}
		}
		return od;
	}

	/**
	 * Shared by constructors and methods: common fields, then parameters, return type and
	 * examples.
	 */
	private static void readMethod(Element m, MethodDescription md) {
		readCommon(m, md);
		for (Element p : children(m, "parameter")) {
			ParameterDescription pd = new ParameterDescription(p.getAttribute("name"));
			readCommon(p, pd);
			// Type and enumeration stay null when their attributes are absent.
			pd.setType(attribute(p, "type"));
			pd.setEnumerationName(attribute(p, "enumeration"));
			md.addParameter(pd);
		}
		// Each <return> replaces the previous one, so the last one wins. Without any, the return
		// type stays null and toString shows "void".
		for (Element r : children(m, "return")) {
			ReturnType rt = new ReturnType();
			readCommon(r, rt);
			if (r.hasAttribute("type")) {
				rt.setType(r.getAttribute("type"));
			}
			rt.setEnumerationName(attribute(r, "enumeration"));
			md.setReturnType(rt);
		}
		readExamples(m, md);
	}

	private static void readExamples(Element m, MemberDescription md) {
		for (Element ex : children(m, "example")) {
			// The example text is not trimmed, so its indentation and line breaks are kept.
			md.addCodeExample(new CodeExample(ex.getTextContent()));
		}
	}

	/**
	 * Applied to every description read here, including values, parameters and return types.
	 * Absent attributes or description give null.
	 */
	private static void readCommon(Element e, BrowsableDescription desc) {
		desc.setDescrption(getDescription(e));
		desc.setState(attribute(e, "state"));
		desc.setAutocompletionCode(attribute(e, "autocompletion"));
	}

	/**
	 * Returns on the first pass of the loop, so only the first direct <description> child counts,
	 * trimmed. Descriptions nested deeper are not searched.
	 */
	private static String getDescription(Element e) {
		for (Element d : children(e, "description")) {
			return d.getTextContent().trim();
		}
		return null;
	}

	/**
	 * Tells an absent attribute (null) apart from an empty one (""), which getAttribute alone
	 * cannot do.
	 */
	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static Vector<Element> children(Element e) {
		return children(e, null);
	}

	/**
	 * Only direct element children, in document order; text and comment nodes are skipped. A null
	 * tag matches every element.
	 */
	private static Vector<Element> children(Element e, String tag) {
		Vector<Element> result = new Vector<Element>();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/* the model */

	public Vector<ObjectDescription> getAllObjects() {
		return objects;
	}

	public Vector<EnumerationDescription> getAllEnumerations() {
		return enumerations;
	}

	public Vector<TypeDescription> getAllTypes() {
		return types;
	}

	public Vector<SDKModule> getAllSKDModules() {
		return modules;
	}

	/**
	 * Looks in the core objects first, then in the objects of each module.
	 */
	public ObjectDescription getObjectWithName(String name) {
		// Core objects are searched first, so a core object hides a module object of the same
		// name. Modules are then searched in the order they were added.
		for (ObjectDescription od : objects) {
			if (od.getName().equals(name)) {
				return od;
			}
		}
		for (SDKModule module : modules) {
			for (Object o : module.getObjectDescriptions()) {
				if (((ObjectDescription) o).getName().equals(name)) {
					return (ObjectDescription) o;
				}
			}
		}
		return null;
	}

	/**
	 * A module of the same name is replaced.
	 */
	public void addSDKModule(SDKModule module) {
		// Walks backwards so a removal does not shift indexes not yet visited. The new module goes
		// to the end, which moves it last in getObjectWithName's search.
		for (int i = modules.size() - 1; i >= 0; i--) {
			if (modules.get(i).getName().equals(module.getName())) {
				modules.remove(i);
			}
		}
		modules.add(module);
		didChange();
	}

	/**
	 * Objects of the same name are replaced.
	 */
	public void addObjectDescriptions(Collection<ObjectDescription> descriptions) {
		// Each description removes earlier entries of its name, including ones added earlier in
		// this same call, so among duplicates the last wins. didChange runs once per call, even
		// for an empty collection.
		for (ObjectDescription od : descriptions) {
			for (int i = objects.size() - 1; i >= 0; i--) {
				if (objects.get(i).getName().equals(od.getName())) {
					objects.remove(i);
				}
			}
			objects.add(od);
		}
		didChange();
	}

	/**
	 * Called after the model changed; subclasses tell their listeners.
	 */
	protected void didChange() {
	}
}
