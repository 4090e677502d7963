/*
 * Builds a module description with a SAX content handler. loadByUrl parses the vso.xml found under
 * the base URL, and start and end route each element by which elements are currently open. Those
 * are tracked in fields such as finder, object, method, constructor and enumeration, each set by
 * an opening tag and cleared by its closing tag. Datasources must come before the finders that
 * name them, because finders look them up in a table that fills as datasource elements are read.
 * The model's checked exceptions travel through the parser inside SAXException, and loadByUrl
 * takes an AlreadyExistsException back out.
 */
package ch.dunes.vso.sdk.xml;

import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.net.URLHelper;
import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.vso.sdk.SDKDatasource;
import ch.dunes.vso.sdk.SDKDynamicFinder;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKFinderRelation;
import ch.dunes.vso.sdk.SDKFinderSorting;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.install.InstallationActionFactory;
import ch.dunes.vso.sdk.policy.SDKFinderEvent;
import ch.dunes.vso.sdk.policy.SDKFinderGauge;
import ch.dunes.vso.sdk.policy.SDKFinderTrigger;
import ch.dunes.vso.sdk.policy.SDKTriggerProperty;
import ch.dunes.vso.sdk.scripting.SDKConstructor;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.scripting.SDKParameter;
import ch.dunes.vso.sdk.xml.dynamic.SDKDynamicEnumeration;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumeration;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumerationEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads a plug-in's VSO-INF/vso.xml into its SDKModuleDescription:
 * <pre>
 * &lt;module name version build-number display-name image&gt;
 *   &lt;description&gt;..&lt;/description&gt;  &lt;installation mode="1|2"&gt;&lt;action type resource/&gt;&lt;/installation&gt;
 *   &lt;finder-datasource name adaptor-class concurrent-call invoker-mode anonymous-login-mode
 *       (find|find-all|fetch-relation|has-children-in-relation|execute-plugin-command)-timeout/&gt;
 *   &lt;inventory type/&gt;
 *   &lt;finders&gt;&lt;finder type datasource java-class script-object image hidden dynamic external-url&gt;
 *     &lt;id accessor/&gt; &lt;description/&gt; &lt;properties&gt;&lt;property name display-name bean-property
 *       property-accessor show-in-column show-in-description hidden/&gt;&lt;/properties&gt;
 *     &lt;relations&gt;&lt;relation name type display-name cardinality/&gt;&lt;/relations&gt;
 *     &lt;inventory-children&gt;&lt;relation-link name/&gt;&lt;/inventory-children&gt;
 *     &lt;default-sorting&gt;&lt;sort property order/&gt;&lt;/default-sorting&gt;
 *     &lt;inventory-tabs&gt;&lt;tab type (any other attribute)/&gt;&lt;/inventory-tabs&gt;
 *     &lt;events&gt;&lt;trigger name&gt;&lt;description/&gt;&lt;trigger-property name display-name type/&gt;&lt;/trigger&gt;
 *       &lt;gauge name/&gt;&lt;/events&gt;
 *   &lt;/finder&gt;&lt;/finders&gt;
 *   &lt;scripting-objects&gt;&lt;object script-name java-class strict singleton singleton-datasource&gt;
 *     &lt;description/&gt; &lt;constructor&gt;&lt;parameter name type/&gt;&lt;/constructor&gt;
 *     &lt;attribute script-name java-name return-type read-only show-in-api/&gt;
 *     &lt;method script-name java-name return-type show-in-api&gt;&lt;parameter name type/&gt;&lt;/method&gt;
 *   &lt;/object&gt;&lt;/scripting-objects&gt;
 *   &lt;enumerations&gt;&lt;enumeration type&gt;&lt;entry id name&gt;description&lt;/entry&gt;&lt;/enumeration&gt;
 *     &lt;dynamic-enumeration type&gt;&lt;datasource ../&gt;&lt;datasource-id name/&gt;
 *       &lt;datasource-entry name display/&gt;&lt;datasource-select&gt;..&lt;/datasource-select&gt;&lt;/dynamic-enumeration&gt;
 *   &lt;/enumerations&gt;
 * </pre>
 * Elements inside a finder that this reader does not know go to the finder itself.
 */
public class XmlModuleDescriptionReader extends BasicXmlReader {

	/**
	 * The base URL under which vso.xml is resolved; it is also handed to the new module
	 * description.
	 */
	private URL baseUrl;
	private SDKModuleDescription module;
	/**
	 * Maps each datasource name to its datasource as finder-datasource elements are read. A
	 * datasource declared after a finder that uses it is therefore reported as unknown.
	 */
	private final Hashtable<String, SDKDatasource> datasources = new Hashtable<String, SDKDatasource>();

	/**
	 * Collects character data only while a description, entry or datasource-select element is
	 * open. It is null otherwise, so text elsewhere is dropped.
	 */
	private StringBuffer text;
	/**
	 * Each of these fields is set when its element opens and reset to null when it closes. Whether
	 * they are null decides where nested elements and descriptions go.
	 */
	private SDKFinder finder;
	private SDKFinderEvent event;
	private SDKInventoryChildren inventoryChildren;
	private SDKObjectDescription object;
	private SDKConstructor constructor;
	private SDKMapping method;
	private SDKFinderEnumeration enumeration;
	private SDKDynamicEnumeration dynamicEnumeration;
	private SDKFinderEnumerationEntry entry;

	public void loadByUrl(URL baseUrl) throws FileNotFoundException, SAXException, IOException, AlreadyExistsException {
		this.baseUrl = baseUrl;
		URL xmlUrl = URLHelper.appendPath(baseUrl, SDKModuleDescription.BASE_XML_FILE);
		// parser and input are inherited fields. Registering this reader as content handler makes
		// the SAX events reach it.
		parser = XMLReaderFactory.createXMLReader();
		parser.setContentHandler(this);
		InputStream in = xmlUrl.openStream();
		try {
			input = new InputSource(in);
			parser.parse(input);
		} catch (SAXException e) {
			// AlreadyExistsException is unwrapped so callers can catch it by type; other wrapped
			// exceptions stay inside the SAXException.
			if (e.getException() instanceof AlreadyExistsException) {
				throw (AlreadyExistsException) e.getException();
			}
			throw e;
		} finally {
			in.close();
		}
	}

	public SDKModuleDescription getModule() {
		return module;
	}

	/**
	 * Text is appended rather than replaced because SAX may split one element's characters across
	 * several calls.
	 */
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	protected void processStartElement(String elm, Attributes att) throws SAXException {
		try {
			start(elm, att);
		} catch (AlreadyExistsException e) {
			throw new SAXException(e);
		} catch (SDKFinderException e) {
			throw new SAXException(e);
		}
	}

	private void start(String elm, Attributes att) throws SAXException, AlreadyExistsException, SDKFinderException {
		// An open dynamic enumeration is checked first and takes every element, even names such as
		// description that would match below.
		if (dynamicEnumeration != null) {
			dynamicEnumeration.processStartElement(elm, att);
		} else if (elm.equals("module")) {
			String name = att.getValue("name");
			if (name == null) {
				throw new SAXException("Module has no 'name'");
			}
			module = new SDKModuleDescription(name, baseUrl);
			module.setVersion(att.getValue("version"));
			// A missing display-name falls back to the module name. A missing or non-numeric
			// build-number becomes -1. interface-mapping is true only for the text 'true', in any
			// case.
			module.setDisplayName(att.getValue("display-name") != null ? att.getValue("display-name") : name);
			module.setImageResourceName(att.getValue("image"));
			module.setBuildNumber(toLong(att.getValue("build-number"), -1L));
			module.setUseInterfaceLookup(Boolean.valueOf(att.getValue("interface-mapping")).booleanValue());
		} else if (elm.equals("description") || elm.equals("entry") || elm.equals("datasource-select")) {
			text = new StringBuffer();
			if (elm.equals("entry")) {
				entry = new SDKFinderEnumerationEntry(enumeration != null ? enumeration.getType() : null, att.getValue("id"));
				entry.setProperty("name", att.getValue("name") != null ? att.getValue("name") : att.getValue("id"));
			}
		} else if (elm.equals("installation")) {
			// A missing or unparsable mode becomes 0; the cast keeps the low 32 bits of the parsed
			// long.
			module.setServerInstallationMode((int) toLong(att.getValue("mode"), 0L));
		} else if (elm.equals("action")) {
			try {
				module.addInstallationActions(InstallationActionFactory.getSharedFactory().createAction(att));
			} catch (Exception e) {
				// The original exception is not attached as the cause; only its message and the
				// action type are kept.
				throw new SAXException("Unable to create installation action '" + att.getValue("type") + "' : " + e.getMessage());
			}
		} else if (elm.equals("finder-datasource")) {
			SDKDatasource ds = new SDKDatasource(module, att.getValue("name"));
			ds.setAdaptorClassName(att.getValue("adaptor-class"));
			// Concurrent calls stay allowed unless the attribute reads 'false' in any case, so a
			// missing attribute allows them.
			ds.setAllowsConcurrentCall(!"false".equalsIgnoreCase(att.getValue("concurrent-call")));
			if (att.getValue("invoker-mode") != null) {
				// The value is upper-cased and must name an InvokerMode constant; otherwise
				// valueOf throws IllegalArgumentException.
				ds.setInvokerMode(SDKDatasource.InvokerMode.valueOf(att.getValue("invoker-mode").toUpperCase()));
			}
			ds.setAnonymousLoginMode(att.getValue("anonymous-login-mode"));
			// Each timeout keeps the datasource's own default when its attribute is missing or not
			// a number; for example, find-timeout="abc" leaves getFindTimeout() unchanged.
			ds.setFindTimeout(toLong(att.getValue("find-timeout"), ds.getFindTimeout()));
			ds.setFindAllTimeout(toLong(att.getValue("find-all-timeout"), ds.getFindAllTimeout()));
			ds.setFetchRelationTimeout(toLong(att.getValue("fetch-relation-timeout"), ds.getFetchRelationTimeout()));
			ds.setHasChildrenInRelationTimeout(toLong(att.getValue("has-children-in-relation-timeout"), ds.getHasChildrenInRelationTimeout()));
			ds.setExecutePluginCommandTimeout(toLong(att.getValue("execute-plugin-command-timeout"), ds.getExecutePluginCommandTimeout()));
			// A second datasource with the same name replaces the first in this lookup table.
			datasources.put(ds.getName(), ds);
			module.addDatasource(ds);
		} else if (elm.equals("inventory")) {
			module.setInventoryType(att.getValue("type"));
		} else if (elm.equals("finder")) {
			// String.valueOf turns a missing datasource attribute into the text 'null'. The lookup
			// then finds nothing and the finder is rejected, instead of Hashtable failing on a
			// null key.
			SDKDatasource ds = datasources.get(String.valueOf(att.getValue("datasource")));
			if (ds == null) {
				throw new SAXException("Finder '" + att.getValue("type") + "' uses the unknown datasource '" + att.getValue("datasource") + "'");
			}
			finder = "true".equalsIgnoreCase(att.getValue("dynamic")) ? new SDKDynamicFinder(module, att.getValue("type"), ds)
					: new SDKFinder(module, att.getValue("type"), ds);
			finder.setAssociatedJavaClassName(att.getValue("java-class"));
			finder.setLinkedScriptClass(att.getValue("script-object"));
			finder.setImageResourceName(att.getValue("image"));
			finder.setHidden("true".equalsIgnoreCase(att.getValue("hidden")));
			finder.setExternalUrl(att.getValue("external-url"));
		} else if (finder != null) {
			// Reached only for elements not matched above, so a description inside a finder still
			// collects text through the earlier branch.
			startInFinder(elm, att);
		} else if (elm.equals("object")) {
			object = new SDKObjectDescription(att.getValue("script-name"), att.getValue("java-class"));
			object.setStrict("true".equalsIgnoreCase(att.getValue("strict")));
			object.setSingletonName(att.getValue("singleton"));
			object.setSingletonDatasource(att.getValue("singleton-datasource"));
		} else if (elm.equals("constructor")) {
			constructor = new SDKConstructor();
		} else if (elm.equals("attribute") && object != null) {
			SDKMapping mapping = new SDKMapping(SDKMapping.TYPE_ATTRIBUTE, att.getValue("script-name"), javaName(att));
			mapping.setReturnType(att.getValue("return-type"));
			mapping.setReadonly("true".equalsIgnoreCase(att.getValue("read-only")));
			mapping.setShowInApi(!"false".equalsIgnoreCase(att.getValue("show-in-api")));
			object.addMapping(mapping);
			method = mapping;
		} else if (elm.equals("method") && object != null) {
			method = new SDKMapping(SDKMapping.TYPE_METHOD, att.getValue("script-name"), javaName(att));
			method.setReturnType(att.getValue("return-type"));
			method.setShowInApi(!"false".equalsIgnoreCase(att.getValue("show-in-api")));
			object.addMapping(method);
		} else if (elm.equals("parameter")) {
			SDKParameter parameter = new SDKParameter(att.getValue("name"), att.getValue("type"));
			parameter.setDescription(att.getValue("description"));
			if (constructor != null) {
				constructor.addSDKParameter(parameter);
			} else if (method != null) {
				method.addSDKParameter(parameter);
			}
		} else if (elm.equals("enumeration")) {
			enumeration = new SDKFinderEnumeration(module, att.getValue("type"));
		} else if (elm.equals("dynamic-enumeration")) {
			// From here until its closing tag, every start and end element goes to the dynamic
			// enumeration.
			dynamicEnumeration = new SDKDynamicEnumeration(module, att.getValue("type"));
		}
	}

	private void startInFinder(String elm, Attributes att) throws SAXException, AlreadyExistsException {
		if (elm.equals("id")) {
			finder.setIdAccessor(att.getValue("accessor"));
		} else if (elm.equals("property")) {
			// The display name falls back to the property name. Both display flags default to
			// true, and hidden defaults to false.
			SDKFinderProperty property = new SDKFinderProperty(att.getValue("name"),
					att.getValue("display-name") != null ? att.getValue("display-name") : att.getValue("name"),
					att.getValue("bean-property"), att.getValue("property-accessor"));
			property.setShowInColumn(!"false".equalsIgnoreCase(att.getValue("show-in-column")));
			property.setShowInDescription(!"false".equalsIgnoreCase(att.getValue("show-in-description")));
			property.setHidden("true".equalsIgnoreCase(att.getValue("hidden")));
			finder.addFinderProperty(property);
		} else if (elm.equals("relation")) {
			SDKFinderRelation relation = new SDKFinderRelation(att.getValue("name"), att.getValue("type"));
			relation.setDisplayName(att.getValue("display-name"));
			// Cardinality is set only when present, so otherwise the relation keeps its own
			// default.
			if (att.getValue("cardinality") != null) {
				relation.setCardinalityAsString(att.getValue("cardinality"));
			}
			finder.addFinderRelation(relation);
		} else if (elm.equals("inventory-children")) {
			inventoryChildren = new SDKInventoryChildren();
			finder.setInventoryChildren(inventoryChildren);
		} else if (elm.equals("relation-link") && inventoryChildren != null) {
			inventoryChildren.addRelationLink(att.getValue("name"));
		} else if (elm.equals("sort")) {
			finder.addFinderSorting(new SDKFinderSorting(att.getValue("property"), att.getValue("order")));
		} else if (elm.equals("tab")) {
			SDKInventoryTab tab = new SDKInventoryTab();
			tab.setType(att.getValue("type"));
			// Every attribute, type included, is copied as a tab property under its qualified
			// name.
			for (int i = 0; i < att.getLength(); i++) {
				tab.setProperty(att.getQName(i), att.getValue(i));
			}
			finder.addInventoryTab(tab);
		} else if (elm.equals("trigger")) {
			event = new SDKFinderTrigger(att.getValue("name"));
			finder.addEvent(event);
		} else if (elm.equals("gauge")) {
			event = new SDKFinderGauge(att.getValue("name"));
			finder.addEvent(event);
		} else if (elm.equals("trigger-property") && event instanceof SDKFinderTrigger) {
			SDKTriggerProperty property = new SDKTriggerProperty(att.getValue("name"));
			property.setDisplayName(att.getValue("display-name"));
			property.setType(att.getValue("type"));
			property.setDescription(att.getValue("description"));
			((SDKFinderTrigger) event).addTriggerProperty(property);
		} else {
			finder.processStartElement(elm, att);
		}
	}

	protected void processEndElement(String elm) throws SAXException {
		try {
			end(elm);
		} catch (AlreadyExistsException e) {
			throw new SAXException(e);
		} catch (SDKFinderException e) {
			throw new SAXException(e);
		}
	}

	private void end(String elm) throws SAXException, AlreadyExistsException, SDKFinderException {
		if (dynamicEnumeration != null) {
			// The dynamic enumeration is added to the module as a finder only at its closing tag;
			// until then, every end tag goes to it.
			if (elm.equals("dynamic-enumeration")) {
				module.addFinder(dynamicEnumeration);
				dynamicEnumeration = null;
			} else {
				dynamicEnumeration.processEndElement(elm);
			}
		} else if (elm.equals("description")) {
			// The trimmed text goes to the innermost open owner, checked in this order: event,
			// finder, mapping, constructor, object, module. For example, a description inside a
			// trigger becomes the trigger's description, not the finder's.
			String description = text.toString().trim();
			text = null;
			if (event != null) {
				event.setDescription(description);
			} else if (finder != null) {
				finder.setDescription(description);
			} else if (method != null) {
				method.setDescription(description);
			} else if (constructor != null) {
				constructor.setDescription(description);
			} else if (object != null) {
				object.setDescription(description);
			} else if (module != null) {
				module.setDescription(description);
			}
		} else if (elm.equals("entry") && entry != null) {
			// The entry's text becomes its description, and the finished entry is added to the
			// open enumeration.
			entry.setProperty("description", text.toString().trim());
			text = null;
			enumeration.addEntry(entry);
			entry = null;
		} else if (elm.equals("trigger") || elm.equals("gauge")) {
			event = null;
		} else if (elm.equals("inventory-children")) {
			inventoryChildren = null;
		} else if (elm.equals("finder")) {
			// A finder reaches the module only at its closing tag, after all its nested elements
			// were read.
			module.addFinder(finder);
			finder = null;
		} else if (finder != null) {
			// Other end tags inside a finder go to the finder, including ends of elements that
			// startInFinder handled itself, such as property.
			finder.processEndElement(elm);
		} else if (elm.equals("attribute") || elm.equals("method")) {
			// Attribute and method share the method slot, so either closing tag clears it.
			method = null;
		} else if (elm.equals("constructor")) {
			// A constructor is attached to its object only at its end, once its parameters are
			// collected.
			object.addConstructor(constructor);
			constructor = null;
		} else if (elm.equals("object")) {
			module.addObjectDefinition(object);
			object = null;
		} else if (elm.equals("enumeration")) {
			module.addFinder(enumeration);
			enumeration = null;
		}
	}

	protected void postProcessDocument() throws SAXException {
		// A document with no module element is rejected as a whole.
		if (module == null) {
			throw new SAXException("No 'module' element in " + baseUrl);
		}
	}

	protected void preProcessDocument() throws SAXException {
	}

	private static String javaName(Attributes att) {
		return att.getValue("java-name") != null ? att.getValue("java-name") : att.getValue("script-name");
	}

	private static long toLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Surrounding spaces are trimmed, so ' 30 ' parses to 30, while '30s' falls back to
			// the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
