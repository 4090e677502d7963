/*
 * Struts UI tag that backs an LDAP field component. getBean creates the LdapField, and
 * populateParams copies the tag's string attributes onto it.
 */
package ch.dunes.vso.configuration.web.commons.taglib;

import com.opensymphony.xwork2.util.ValueStack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.components.Component;
import org.apache.struts2.views.jsp.ui.AbstractUITag;

/**
 * JSP tag 
 */
public class LdapFieldTag extends AbstractUITag {

	private static final long serialVersionUID = -4530724348099323415L;

	protected String maxlength;
	protected String readonly;
	protected String size;
	protected String objectType;
	
	@Override
	public Component getBean(ValueStack stack, HttpServletRequest request,
			HttpServletResponse response) {
		// populateParams relies on this being an LdapField, because it casts the component that
		// getBean returns.
		return new LdapField(stack,request,response);
	}

	@Override
	protected void populateParams() {
		// The base parameters are populated first, and then the LDAP-specific values are copied as
		// raw strings, so null stays null.
		super.populateParams();
		
		LdapField ldapField = (LdapField) component;
		ldapField.setMaxlength(maxlength);
		ldapField.setReadonly(readonly);
		ldapField.setSize(size);
		ldapField.setObjectType(objectType);
	}

	/**
	 * @param maxlength custom maxlength attributw for field 
	 */
	public void setMaxlength(String maxlength) {
		this.maxlength = maxlength;
	}

	/**
	 * @param readonly to make field readonly
	 */
	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	/**
	 * @param size custom size attribute for field 
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * @param objectType the ot to use when searching for object
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	


}
