package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.vso.web.Util;
import ch.dunes.vso.web.webform.Webform;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebviewComponent;
import ch.dunes.web.webview.WebviewHelper;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageBeginRenderListener;

/**
 * Base of the choosers of a web form parameter. The chooser page is opened with the
 * "webformUuid" and "parameterName" request parameters: setValuesFromUrl finds the web form of
 * the visitor and its parameter, and setChooserValues takes the type of the objects to choose
 * (the element type for an array) and the parameter's type qualifiers from it.
 */
public abstract class ChooserEditor extends WebviewComponent implements PageBeginRenderListener {

	@InjectObject("service:tapestry.globals.HttpServletRequest")
	public abstract HttpServletRequest getRequest();

	/** The web form parameter the chooser sets. */
	@Persist("session")
	public abstract WebformParameter getParameter();
	public abstract void setParameter(WebformParameter parameter);

	/** Type of the objects to choose. */
	@Persist("session")
	public abstract String getType();
	public abstract void setType(String type);

	/** Type qualifiers of the parameter (filtering expression...). */
	@Persist("session")
	public abstract Vector<TypeQualifierValue> getTypeQualifierValue();
	public abstract void setTypeQualifierValue(Vector<TypeQualifierValue> typeQualifierValue);

	public String getWebviewUrl() {
		return WebviewHelper.getWebviewUrl(this);
	}

	/**
	 * Finds the parameter named by "parameterName" (its form name) in the visitor's web form
	 * "webformUuid".
	 */
	public void setValuesFromUrl() {
		String uuid = Util.getParameter("webformUuid", getRequest());
		String parameterName = Util.getParameter("parameterName", getRequest());
		Webform webform = getWebVisitor().getWebform(uuid);
		for (WebformParameter p : webform.getAllParameters()) {
			if (p.getFormName().equals(parameterName)) {
				setParameter(p);
				return;
			}
		}
		setParameter(null);
	}

	public void setChooserValues() {
		WebformParameter p = getParameter();
		if (p == null)
			return;
		String type = p.getType();
		if (type.startsWith("Array/"))
			type = type.substring("Array/".length());
		setType(type);
		setTypeQualifierValue(p.getTypeQualifierValues());
	}
}
