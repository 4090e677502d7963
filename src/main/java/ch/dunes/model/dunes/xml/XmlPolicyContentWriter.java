/*
 * Serializes a PolicyGeneric into a complete dunes-policy XML document, built in one StringBuffer
 * that every helper appends to. getXmlContentFromPolicyGeneric writes the root attributes first,
 * then the description, the attributes, the policy-level events and finally the items. Each item
 * writes its own description and events through the same appendEvent, so the event markup is
 * identical at both levels. Attribute values go through escapeAttribute, and free text
 * (descriptions, scripts, URIs) goes inside CDATA sections. savePolicyGeneric stores the generated
 * text on the policy's content and then sends both to the factory.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class XmlPolicyContentWriter implements XmlModelWriter {

	public static void main(String args[]) {

	}

	/**
	 * Anything that is not a PolicyGeneric, including null, yields null rather than an exception;
	 * policies are always written with item URIs included.
	 */
	public String writeAsXml(Object policyGeneric) {
		String xml = null;
		if (policyGeneric instanceof PolicyGeneric) {
			xml = getXmlContentFromPolicyGeneric((PolicyGeneric) policyGeneric,
					true);
		}
		return xml;
	}

	/**
	 * @param includeUri
	 *            whether the item URIs are written into the xml
	 */
	public String getXmlContentFromPolicyGeneric(PolicyGeneric policyGeneric,
			boolean includeUri) {

		StringBuffer s = new StringBuffer();

		s.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		// escapeAttribute runs String.valueOf first, so a null name or type is written as the text
		// "null" instead of failing.
		s.append("<dunes-policy name=\"" + escapeAttribute(policyGeneric.getName()) + "\"");
		s.append(" type=\"" + escapeAttribute(policyGeneric.getType())+ "\"");
		// The scripting version is appended without escaping, unlike every other attribute value.
		s.append(	" api-version=\""+ScriptingConstants.getScriptingVersion()+"\" ");	                                       
		if(policyGeneric.getId() != null){
			s.append(	" id=\""+escapeAttribute(policyGeneric.getId())+"\" ");
		}
		// Only PolicyTemplate instances carry a version and allowed operations, and each attribute
		// is written only when its value is non-null.
		if ( ( policyGeneric instanceof PolicyTemplate ) && ((PolicyTemplate) policyGeneric).getVersion() != null ){
			s.append(" version=\"" + escapeAttribute(((PolicyTemplate) policyGeneric).getVersion()) + "\" ");	
		}
		if ( ( policyGeneric instanceof PolicyTemplate) && ((PolicyTemplate) policyGeneric).getAllowedOperations() != null ){
			s.append(" allowed-operations=\"" + escapeAttribute(((PolicyTemplate) policyGeneric).getAllowedOperations()) + "\" ");	
		}
		s.append(	">\n");
		appendDescription(s, policyGeneric.getDescription());

		// Each Attribute renders its own element via toXmlElement, and each one is written on its
		// own line.
		Iterator atIter = policyGeneric.getAttributes().iterator();		
		while(atIter.hasNext()){
			Attribute attr = (Attribute) atIter.next();
			appendAttribute(s,attr);
		}	

		Iterator it;

		// events
		for (it = policyGeneric.getEvents().iterator(); it.hasNext();) {
			PolicyEventDescriptor descriptor = (PolicyEventDescriptor) it.next();

			appendEvent(s, descriptor);
		}

		// items
		for (it = policyGeneric.getPolicyItems().iterator(); it.hasNext();) {
			PolicyItem policyElement = (PolicyItem) it.next();

			appendItem(s, policyElement, includeUri);
		}

		s.append("</dunes-policy>");

		return s.toString();

	}

	/**
	 * The opening tag depends on the descriptor subclass: a gauge gets kind='gauge' plus optional
	 * min-value and max-value, and a trigger gets kind='trigger'. Values use single quotes, which
	 * escapeAttribute also escapes, so a name such as it's becomes it&apos;s.
	 */
	private static void appendEvent(StringBuffer s,
			PolicyEventDescriptor descriptor) {

		String type = descriptor.getName();
		if(descriptor instanceof PolicyGaugeEventDescriptor)
		{
			PolicyGaugeEventDescriptor gauge = (PolicyGaugeEventDescriptor)descriptor;
			s.append("<event type='" + escapeAttribute(type) + "' kind='gauge'");

			if (gauge.getMinValue() != null) {
				s.append(" min-value='" + escapeAttribute(gauge.getMinValue()) + "'");
			}
			if (gauge.getMaxValue() != null) {
				s.append(" max-value='" + escapeAttribute(gauge.getMaxValue()) + "'");
			}


		}
		else if(descriptor instanceof PolicyTriggerEventDescriptor)
		{
			s.append("<event type='" + escapeAttribute(type) + "' kind='trigger'");
		}


		// Concatenating the boolean writes the literal text true or false.
		s.append(" active='" + descriptor.isActive() + "'");		
		s.append(">\n");

		// Workflow ID

		if (descriptor.getWorkflowId() != null) {

			
			// The workflow element appears only when a workflow id is set. Its in-bindings wrapper
			// appears only when the bindings collection is non-null, even if that collection is
			// empty.
			s.append("<workflow id=\"" + escapeAttribute(descriptor.getWorkflowId()) + "\" >");

			if (descriptor.getBindings() != null) {
				s.append("<in-bindings>");

				// Bindings
				Iterator it = descriptor.getBindings().iterator();

				while (it.hasNext()) {
					BindingElement binding = (BindingElement) it.next();
					appendBindingElement(s, binding);
				}

				s.append("</in-bindings>");

			}

			s.append("</workflow>");
		}

		if (descriptor.getScript() != null) {

			String content = descriptor.getScript();
			// When UnicodeHelper reports special characters, the script is encoded first. The
			// encoded='true' flag tells a reader to decode the script before use.
			boolean encoded = UnicodeHelper.hasSpecialCharacters(content);
			if (encoded) {
				content = UnicodeHelper.encodeString(content);
			}
			s.append("<script encoded='" + (encoded ? "true" : "false") + "'>");
			// The script text is placed inside the CDATA section as is, whereas descriptions go
			// through XmlEncodingHelper.appendValideCDATA.
			s.append("<![CDATA[");
			s.append(content);
			s.append("]]>");
			s.append("</script>\n");

		}

		s.append("</event>\n");

	}

	private static void appendBindingElement(StringBuffer s,
			BindingElement binding) {
		// Each binding becomes an empty bind element, with the local name and type always present.
		// The explicitly-not-bound and export-name attributes are added only when they apply.
		s.append("<bind name='" + escapeAttribute(binding.getLocalName()) + "' type='"
				+ escapeAttribute(binding.getType()) + "' ");

		if (binding.isExplicitlyNotBound()) {
			s.append("explicitly-not-bound='true' ");
		}

		if (binding.getExportName() != null) {
			s.append("export-name='" + escapeAttribute(binding.getExportName()) + "' ");
		}

		s.append(">");

		s.append("</bind>\n");

	}

	private static void appendAttribute(StringBuffer s, Attribute attr) {
		s.append(attr.toXmlElement() + "\n");		
	}

	/**
	 * @param includeUri
	 *            whether the item URI is written into the xml
	 */
	private static void appendItem(StringBuffer s, PolicyItem policyElement,
			boolean includeUri) {
		String tag = policyElement.getTag();

		// An object item writes its numeric type unescaped and an sdkType that falls back to "Any"
		// when unset.
		if (policyElement instanceof PolicyItemObject) {
			int type = ((PolicyItemObject) policyElement).getType();
			String sdkType = ((PolicyItemObject) policyElement).getSdkType();
			if (sdkType == null) {
				sdkType = "Any";
			}
			s.append("<item tag=\"" + escapeAttribute(tag) + "\" type=\"" + type + "\" sdkType=\""
					+ escapeAttribute(sdkType) + "\">\n");

					// Uri
					URI uri = ((PolicyItemObject) policyElement).getUri();
					// The URI is emitted as CDATA only when it exists and the caller asked for
					// URIs.
					if (uri != null && includeUri) {
						s.append("<uri>");
						s.append("<![CDATA[");
						s.append(uri.toString());
						s.append("]]>");
						s.append("</uri>\n");
					}

		} else if (policyElement instanceof PolicyItemSchedule) {
			// A schedule item writes its mode as the periode attribute and its pattern as the when
			// attribute; timezone is optional.
			String modeForXml = ((PolicyItemSchedule) policyElement).getModeForXml();
			String when = ((PolicyItemSchedule) policyElement).getPattern();
			String timezoneID = ((PolicyItemSchedule) policyElement).getTimezoneID();
			s.append("<item tag=\"" + escapeAttribute(tag) + "\" periode=\"" + escapeAttribute(modeForXml)
					+ "\" when=\"" + escapeAttribute(when) + "\"");
			if(timezoneID!=null){
				s.append(" timezone=\"" + escapeAttribute(timezoneID) + "\"");
			}
			s.append(" >\n");
		}
		// The description, events and closing tag are written for every item kind, after the
		// opening tag chosen above.
		appendDescription(s, policyElement.getDescription());

		// Events
		Vector events = (Vector) policyElement.getEvents();
		Iterator it = events.iterator();
		while (it.hasNext()) {
			PolicyEventDescriptor descriptor = (PolicyEventDescriptor) it.next();

			appendEvent(s, descriptor);
		}

		s.append("</item>\n");

	}

	/**
	 * Replaces each '&' with the character reference &#38; by splitting on '&' and rejoining the
	 * pieces. For example, "a&b" gives the tokens "a" and "b", which are joined back as "a&#38;b".
	 * A string without '&' is returned unchanged.
	 */
	private static String convertXmlString(String s) {
		if (s.indexOf("&") == -1) {
			return s;
		}

		StringBuffer res = new StringBuffer("");

		StringTokenizer tk = new StringTokenizer(s, "&");
		while (tk.hasMoreTokens()) {
			res.append(tk.nextToken());
			if (tk.hasMoreTokens())
				res.append("&#38;");
		}

		return res.toString();
	}

	/**
	 * Replaces the five XML special characters with entities so the result can sit inside either
	 * quote style. For example, a<"b' becomes a&lt;&quot;b&apos;, and a null value becomes "null".
	 */
	private static String escapeAttribute(Object value) {
		String str = String.valueOf(value);
		StringBuffer res = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': res.append("&amp;"); break;
			case '<': res.append("&lt;"); break;
			case '>': res.append("&gt;"); break;
			case '"': res.append("&quot;"); break;
			case '\'': res.append("&apos;"); break;
			default: res.append(c);
			}
		}
		return res.toString();
	}

	/**
	 * The XML, with URIs included, is set on the policy's existing PolicyContent before the update
	 * call, so the content object carries the new text even if the update fails. RemoteException
	 * from the update is rethrown, and DunesServerException is rethrown wrapped in a
	 * RemoteException.
	 */
	public void savePolicyGeneric(PolicyGeneric policyGeneric)
	throws RemoteException {

		PolicyContent policyContent = policyGeneric.getPolicyContent();

		String xmlContent = getXmlContentFromPolicyGeneric(policyGeneric, true);
		policyContent.setXmlContent(xmlContent);

		try {
			((IDunesObjectFactory) policyGeneric.getFactory())
			.updatePolicyWithContent(policyGeneric, policyContent);
		} catch (RemoteException e) {
			throw e;
		} catch (DunesServerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private static void appendDescription(StringBuffer s, String description) {

		// Null and empty descriptions produce no element at all.
		if (description != null && description.length() > 0) {
			s.append("<description>");

			s.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(s, description);
			s.append("]]>");

			s.append("</description>\n");
		}
	}

}
