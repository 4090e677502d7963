package ch.dunes.vso.configuration.web.commons.taglib;

import com.opensymphony.xwork2.util.ValueStack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.components.TextField;

/**
 * Text field component of an LDAP value (a DN or a search), rendered with the text field
 * template; the object type to search for is handed to the template as the "objectType"
 * parameter.
 */
public class LdapField extends TextField {

	protected String objectType;

	public LdapField(ValueStack stack, HttpServletRequest request, HttpServletResponse response) {
		super(stack, request, response);
	}

	@Override
	protected void evaluateExtraParams() {
		super.evaluateExtraParams();
		if (objectType != null)
			addParameter("objectType", findString(objectType));
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
