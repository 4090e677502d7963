/*
 * Builds the API document as one string in memory. generateXml writes a root element for the
 * module, then every scripting object, then every finder, and picks an enumeration or a type
 * element by the finder's class. Each writer method appends to the same StringBuffer. The static
 * helpers escape attribute values and wrap descriptions in CDATA sections. Subclasses change only
 * the extra attributes of object elements, through objectAttributes.
 */
package ch.dunes.vso.sdk.xml;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.util.xml.XmlEncodingHelper;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.scripting.SDKConstructor;
import ch.dunes.vso.sdk.scripting.SDKMapping;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.scripting.SDKParameter;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumeration;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumerationEntry;

/**
 * Writes the scripting API of a plug-in module in the format that
 * ch.dunes.scripting.api.xml.ApiXmlReader reads: an object for each scripting object (its
 * constructors, attributes and methods shown in the API), a type for each finder with its
 * properties, and an enumeration for each static enumeration with its entries.
 */
public class APIXmlWriter {

	protected final SDKModuleDescription module;

	public APIXmlWriter(SDKModuleDescription module) {
		this.module = module;
	}

	public String generateXml() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// A null module name leaves out the name attribute, because attribute returns an empty
		// string for null values.
		sb.append("<api").append(attribute("module", module.getModuleName())).append(">\n");
		description(sb, module.getDescription());
		// Objects and finders are iterated as Object and cast, so a list holding another class
		// fails here with ClassCastException.
		for (Object o : module.getObjectDescrptions()) {
			writeObject(sb, (SDKObjectDescription) o);
		}
		for (Object f : module.getFindersDescrptions()) {
			SDKFinder finder = (SDKFinder) f;
			// The enumeration test must come first: an SDKFinderEnumeration is itself an SDKFinder
			// and would otherwise be written as a type.
			if (finder instanceof SDKFinderEnumeration) {
				writeEnumeration(sb, (SDKFinderEnumeration) finder);
			} else {
				writeType(sb, finder);
			}
		}
		sb.append("</api>\n");
		return sb.toString();
	}

	protected void writeObject(StringBuffer sb, SDKObjectDescription od) {
		sb.append("<object").append(attribute("name", od.getScriptingName())).append(attribute("kind", "object"))
				.append(objectAttributes(od)).append(">\n");
		description(sb, od.getDescription());
		for (SDKConstructor cst : od.getConstructors()) {
			// Each constructor element repeats the object's scripting name rather than carrying a
			// name of its own.
			sb.append("<constructor").append(attribute("name", od.getScriptingName())).append(">\n");
			description(sb, cst.getDescription());
			parameters(sb, cst.getSKDParameters());
			sb.append("</constructor>\n");
		}
		for (Object m : od.getMapping()) {
			SDKMapping mapping = (SDKMapping) m;
			if (!mapping.getShowInApi()) {
				continue;
			}
			// Any mapping type other than TYPE_ATTRIBUTE is written as a method. The read-only
			// flag is written only when it is set, so a missing flag means false.
			if (mapping.getType() == SDKMapping.TYPE_ATTRIBUTE) {
				sb.append("<attribute").append(attribute("name", mapping.getScriptingName())).append(attribute("type", mapping.getReturnType()))
						.append(mapping.isReadonly() ? " read-only=\"true\"" : "").append(">\n");
				description(sb, mapping.getDescription());
				sb.append("</attribute>\n");
			} else {
				sb.append("<method").append(attribute("name", mapping.getScriptingName())).append(">\n");
				description(sb, mapping.getDescription());
				parameters(sb, mapping.getSKDParameters());
				// A mapping read without a return-type attribute gets no return element, only its
				// parameters.
				if (mapping.getReturnType() != null) {
					sb.append("<return").append(attribute("type", mapping.getReturnType())).append("/>\n");
				}
				sb.append("</method>\n");
			}
		}
		sb.append("</object>\n");
	}

	/** Extra attributes of an object element; none here. */
	protected String objectAttributes(SDKObjectDescription od) {
		return "";
	}

	protected void writeType(StringBuffer sb, SDKFinder finder) {
		sb.append("<type").append(attribute("name", finder.getFullType())).append(attribute("script-object", finder.getLinkedScriptClass()))
				.append(">\n");
		description(sb, finder.getDescription());
		for (FinderAttribute fa : finder.getAttributes()) {
			// Only finder attributes of type 0 become property elements; the finder's other
			// attributes are left out of the document.
			if (fa.getType() == 0) {
				sb.append("<property>").append(escape(fa.getName())).append("</property>\n");
			}
		}
		sb.append("</type>\n");
	}

	protected void writeEnumeration(StringBuffer sb, SDKFinderEnumeration enumeration) {
		sb.append("<enumeration").append(attribute("name", enumeration.getFullType())).append(">\n");
		description(sb, enumeration.getDescription());
		for (SDKFinderEnumerationEntry entry : enumeration.getEntries()) {
			sb.append("<value").append(attribute("name", entry.getId())).append(">\n");
			description(sb, entry.getDescription());
			sb.append("</value>\n");
		}
		sb.append("</enumeration>\n");
	}

	protected void parameters(StringBuffer sb, SDKParameter[] parameters) {
		for (SDKParameter p : parameters) {
			// Unlike the other start tags, this one ends without a newline, so a description
			// follows on the same line.
			sb.append("<parameter").append(attribute("name", p.getName())).append(attribute("type", p.getType())).append(">");
			description(sb, p.getDescription());
			sb.append("</parameter>\n");
		}
	}

	protected static void description(StringBuffer sb, String description) {
		if (description != null && description.length() > 0) {
			sb.append("<description><![CDATA[");
			// Splitting each ']]>' across two CDATA sections stops the text from closing the
			// section early. For example, 'a]]>b' becomes 'a]]]]><![CDATA[>b', which a parser
			// reads back as 'a]]>b'.
			XmlEncodingHelper.appendValideCDATA(sb, description.replace("]]>", "]]]]><![CDATA[>"));
			sb.append("]]></description>\n");
		}
	}

	protected static String attribute(String name, String value) {
		// Returns a fragment ready to append, with its leading space, so optional attributes can
		// be chained without checks. For name 'type' and value 'a"b' it gives ' type="a&quot;b"'.
		return value == null ? "" : " " + name + "=\"" + escape(value) + "\"";
	}

	protected static String escape(String s) {
		// Ampersands are replaced first; replacing them later would turn the '&' of '&lt;' into
		// '&amp;lt;'.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
