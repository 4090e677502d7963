/*
 * Builds HTML help pages for scripting API descriptions: objects, enumerations or string sets, and
 * SDK modules. Each constructor gets the page URL from ScriptApiHelpHelper and sets it when it
 * parses. It then renders the body with the matching getHtmlContent overload and stores it with
 * setContent. Object pages list attributes and then methods. Method signatures and parameter rows
 * format their types through getHtmlForType, which links to the object or enumeration page. All
 * markup is joined into a StringBuffer by concatenation, and description text is inserted as it
 * comes.
 */
package ch.dunes.vso.api.html;

import ch.dunes.gui.help.HtmlHelpPage;
import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.CodeExample;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.ParameterDescription;
import ch.dunes.scripting.api.PossibleValue;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.StringSetDescription;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ScriptApiHelpPage extends HtmlHelpPage {

	/**
	 * If the URL does not parse, the stack trace is printed and no URL is set, but the content is
	 * still rendered.
	 */
	public ScriptApiHelpPage(ObjectDescription object) {
		super();

		String url = ScriptApiHelpHelper.getObjectUrl(object.getName());
		URL homePageUrl = null;
		try {
			homePageUrl = new URL(url);
			setUrl(homePageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		setContent(getHtmlContent(object));
	}
	
	/**
	 * Replaces only the content; the URL set at construction stays as it was.
	 */
	public void setContentWithObjectDescription(ObjectDescription object) {
		String content = getHtmlContent(object);
		setContent(content);		
	}

	public ScriptApiHelpPage(EnumerationDescription enumeration) {
		super();
		String url = "";
		// String sets take their URL from getStringSetUrl and all other enumerations from
		// getEnumerationUrl. getHtmlContent uses the same test to choose the page title.
		if (enumeration instanceof StringSetDescription){
			url = ScriptApiHelpHelper.getStringSetUrl(enumeration.getName());
		}
		else{
			url = ScriptApiHelpHelper.getEnumerationUrl(enumeration.getName());
		}
		
		URL homePageUrl = null;
		try {
			homePageUrl = new URL(url);
			setUrl(homePageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		setContent(getHtmlContent(enumeration));
	}
	
	public ScriptApiHelpPage(SDKModule module) {
		super();

		// The module page URL comes from getSDKModuleForUri, keyed by the module name.
		String url =  ScriptApiHelpHelper.getSDKModuleForUri(module.getName());
		URL homePageUrl = null;
		try {
			homePageUrl = new URL(url);
			setUrl(homePageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		setContent(getHtmlContent(module));
	}
	/**
	 * Only "alpha" (red) and "beta" (blue), compared without case, add a marker. A null, empty or
	 * other state adds nothing.
	 */
	private void appendApiState(StringBuffer MethodContent, BrowsableDescription description) {
		if ( description.getState() != null && description.getState().length() > 0 ) {
			if ( description.getState().equalsIgnoreCase("alpha") )
				MethodContent.append("<FONT color='red'>"+description.getState()+"</FONT>");
			else if ( description.getState().equalsIgnoreCase("beta") )
				MethodContent.append("<FONT color='blue'>"+description.getState()+"</FONT>");
		}
	}
	
	/**
	 * Object page order is title, description, state, then the Attributes and Methods sections. An
	 * empty collection shows a placeholder line; getAttributes and getMethods must not return
	 * null, since size() is called on them directly.
	 */
	private String getHtmlContent(ObjectDescription object) {
		StringBuffer html = new StringBuffer();
		html.append("<HEAD><TITLE>Object : "+object.getDisplayName()+"</TITLE></HEAD>");
		html.append("<BODY>");
		
		html.append("<H1>"+object.getDisplayName()+"</H1>");
		html.append("<p>"+object.getDescrption()+"</p>");

		html.append("<BR>");
		
		appendApiState(html,object);

		html.append("<TABLE width='100%'><TR><TH aligh='center' bgcolor='#EEEEEE'><H2><u>Attributes</u></H2></TH></TR></TABLE>");
		
		html.append("<HR>");
		Collection attributes = object.getAttributes();
		if (attributes.size() > 0){
			Iterator iter =  attributes.iterator();
			while(iter.hasNext()){
				AttributeDescription attribute =(AttributeDescription)iter.next();
				appendAttributeDescription(html,attribute);
			}
		}
		else{
			html.append("<p>No attribute defined</p>");
		}
		html.append("<BR>");
		html.append("<TABLE width='100%'><TR><TH aligh='center' bgcolor='#EEEEEE'><H2><u>Methods</u></H2></TH></TR></TABLE>");
		html.append("<HR>");

		Collection methods = object.getMethods();
		if (methods.size() > 0){
			Iterator iter =  methods.iterator();
			while(iter.hasNext()){
				MethodDescription method =(MethodDescription)iter.next();
				appendMethodDescription(html,method);
			}
		}
		else{
			html.append("<p>No method defined</p>");
		}
		
		html.append("</BODY>");
		return html.toString();
		
	}

	/**
	 * Objects and enumerations are listed as plain name rows, not links. Both collections must be
	 * non-null because size() is called on them.
	 */
	private String getHtmlContent(SDKModule module) {
		StringBuffer html = new StringBuffer();
		html.append("<HEAD><TITLE>SDK Module : "+module.getName()+"</TITLE></HEAD>");
		html.append("<BODY>");
		html.append("<H1>"+module.getName()+"</H1>");
		html.append("<p>"+module.getDescrption()+"</p>");
		html.append("<p>Version : "+module.getVersion()+"</p>");
		html.append("<BR>");

		appendApiState(html,module);

		html.append("<TABLE width='100%'><TR><TH aligh='center' bgcolor='#EEEEEE'><H2><u>Scripting classes</u></H2></TH></TR>");
		
		html.append("<HR>");
		Collection objects = module.getObjectDescriptions();
		if (objects.size() > 0) {
			Iterator iter = objects.iterator();
			while (iter.hasNext()) {
				ObjectDescription object = (ObjectDescription) iter.next();
				html.append("<TR><TD>"+object.getName()+"</TD></TR>");
			}
		} else {
			html.append("<p>No Objects defined</p>");
		}

		html.append("</TABLE>");

		html.append("<TABLE width='100%'><TR><TH aligh='center' bgcolor='#EEEEEE'><H2><u>Enumerations</u></H2></TH></TR>");
		html.append("<HR>");
		Collection enums = module.getEnumerationDescriptions();
		if (enums.size() > 0) {
			Iterator iter = enums.iterator();
			while (iter.hasNext()) {
				EnumerationDescription enumeration = (EnumerationDescription) iter.next();
				html.append("<TR><TD>"+enumeration.getName()+"</TD></TR>");
			}
		} else {
			html.append("<p>No Objects defined</p>");
		}
		html.append("</TABLE>");

		
		html.append("</BODY>");
		return html.toString();
	}

	/**
	 * Renders one method: a signature row, a state row, one row per parameter, then the
	 * description, the code examples and a separator.
	 */
	private void appendMethodDescription(StringBuffer html, MethodDescription method) {
		html.append("<TABLE width='100%' border=\"0\" cellpadding=\"1\" cellspacing=\"0\" >");
		html.append("<TR><TD bgcolor=\"#EEEEFF\" colspan=3>");
		// A null return description prints "void"; getHtmlForType also returns "void" for that
		// type name.
		if ( method.getReturnType() != null )
		 html.append(getHtmlForType(method.getReturnType().getType(), method.getReturnType().getEnumerationName())+" ");
		else
			html.append("void");
		
		html.append(" <b>"+method.getName()+"</b>(");
		Collection parameters = method.getParameters();
		if (parameters.size() > 0){
			Iterator iter =  parameters.iterator();
			while(iter.hasNext()){
				ParameterDescription param =(ParameterDescription)iter.next();
				html.append(getHtmlForType(param.getType(), param.getEnumerationName())+" "+param.getName());
				// The separator is written only when another parameter follows, so parameters a
				// and b give "T a, T b" with no trailing comma.
				if (iter.hasNext()){
					html.append(", ");
				}
			}
		}
		html.append(" )");
		html.append("</TD></TR>");
		html.append("<TR><TD colspan=3>");
		appendApiState(html, method);
		html.append("</TD></TR>");
		// The double cast needs getParameters to actually return a Vector; any other collection
		// throws ClassCastException here.
		for (ParameterDescription parameter : (Vector<ParameterDescription>)method.getParameters()) {
				html.append("<TR valign=top border='1'>");
				html.append("<TD><b>"+parameter.getDisplayName()+"</b></TD>");
				html.append("<TD >"+getHtmlForType(parameter.getType(), parameter.getEnumerationName())+"</TD>");
				// A missing parameter description still writes an empty cell, so every row keeps
				// three columns.
				if ( parameter.getDescrption() != null )
					html.append("<TD>"+parameter.getDescrption()+"</TD>");
				else
					html.append("<TD></TD>");
				
				html.append("</TR>");
		}
		html.append("</TABLE>");

		html.append("" + method.getDescrption() + "");
		
		// Each example is labelled and wrapped in code tags; getCodeExamples must also return a
		// Vector.
		for (CodeExample example : (Vector<CodeExample>)method.getCodeExamples()) {
			html.append("<p>Example.</p><code>"+example.getCode() + "</code>");
		}

		html.append("<BR><HR><BR>");
		
	}

	/**
	 * Formats a type name. A leading '[' is stripped once and "Array of " is put in front, so
	 * "[Foo" gives "Array of " plus a link to Foo, while "[[Foo" links "[Foo". When enumName is
	 * non-null, the link goes to the enumeration page and uses enumName as its text and key.
	 */
	private String getHtmlForType(String type, String enumName) {
		
		if ( type.equals("void"))
			return "void";
		
		StringBuffer typeHtml = new StringBuffer();
		// a leading '[' marks an array type
		if ( type.startsWith("[")) {
			type = type.substring(1);
			typeHtml.append("Array of ");
		}

		if ( enumName == null )
			typeHtml.append(getHtmlForObject(type));
		else
			typeHtml.append("string set or enumeration : "+getHtmlForEnumeration(enumName));
		
		return typeHtml.toString();
	}
	/**
	 * The link target comes from getObjectUrl and the link text is the type name.
	 */
	private String getHtmlForObject(String type) {
		String url = ScriptApiHelpHelper.getObjectUrl(type);
		return new String("<a href='" + url + "'>" + type + "</a>");
	}
	/**
	 * String sets and enumerations both link through getEnumerationUrl here.
	 */
	private String getHtmlForEnumeration(String type) {
		String url = ScriptApiHelpHelper.getEnumerationUrl(type);
		return new String("<a href='" + url + "'>" + type + "</a>");
	}

	/**
	 * Writes the attribute name, a read-only flag when set, the description and any code examples.
	 */
	private void appendAttributeDescription(StringBuffer html, AttributeDescription attribute) {
		html.append("<TABLE width='100%'>");
		html.append("<TR><TD><H3>"+attribute.getName()+"</H3></TD></TR>");
		if ( attribute.isReadonly() ) {
			html.append("<TR><TD><b>Read only</b></TD></TR>");
		}
		html.append("</TABLE>");
		html.append("" + attribute.getDescrption() + "");
		
		for (CodeExample example : (Vector<CodeExample>)attribute.getCodeExamples()) {
			html.append("<p>Example.</p><code>"+example.getCode() + "</code>");
		}
	}

	private String getHtmlContent(EnumerationDescription enumeration) {
		StringBuffer html = new StringBuffer();
		
		if (enumeration instanceof StringSetDescription){
			html.append("<HEAD><TITLE>String Set : " + enumeration.getDisplayName() + "</TITLE></HEAD>");
		}else{
			html.append("<HEAD><TITLE>Enumeration : " + enumeration.getDisplayName() + "</TITLE></HEAD>");
		}
		html.append("<BODY>");

		html.append("<H1>" + enumeration.getDisplayName() + "</H1>");
		html.append("<p>" + enumeration.getDescrption() + "</p>");
		html.append("<H2>Possible values</H2>");
		html.append("<TABLE width='100%'>");

		// The double cast needs getPossibleValues to return a Vector; otherwise a
		// ClassCastException is thrown.
		Vector<PossibleValue> possibles = (Vector<PossibleValue>)enumeration.getPossibleValues();
		for (PossibleValue possible : possibles) {
			// Each possible value takes one row with its display name and description.
			html.append("<TR><TD><b><li>" + possible.getDisplayName() + "</b></TD><TD>" + possible.getDescrption() + "</TD></TR>");
		}
		html.append("</TABLE>");

		html.append("</BODY>");
		return html.toString();
	}

	
}
