package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;
import ch.dunes.vso.web.webform.Webform;
import ch.dunes.vso.web.webform.WebformParameter;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;

/**
 * Base of the pages that give the content of a chooser of a web form parameter as JSON. Opened
 * with the "webformUuid" and "parameterName" request parameters, it finds the visitor's web form
 * parameter, the type of the objects to choose (the element type for an array) and the filtering
 * expression of the parameter's SDK expression qualifier.
 */
public abstract class MakeJasonFileForChooser extends MakeJasonFile {

	/** The web form parameter the chooser sets. */
	@Persist("session")
	public abstract WebformParameter getParameter();
	public abstract void setParameter(WebformParameter parameter);

	/** Form name of the parameter. */
	@Persist("session")
	public abstract String getParamName();
	public abstract void setParamName(String paramName);

	/** Type of the objects to choose. */
	@Persist("session")
	public abstract String getType();
	public abstract void setType(String type);

	public void pageBeginRender(PageEvent event) {
		String uuid = Util.getParameter("webformUuid", getRequest());
		if (uuid != null && uuid.length() > 0)
			setValuesFromUrl();
	}

	/**
	 * Finds the parameter named by "parameterName" (its form name) in the visitor's web form
	 * "webformUuid", and the type to choose.
	 */
	public void setValuesFromUrl() {
		String uuid = Util.getParameter("webformUuid", getRequest());
		String paramName = Util.getParameter("parameterName", getRequest());
		Webform webform = getWebVisitor().getWebform(uuid);
		setParamName(paramName);
		setParameter(null);
		for (WebformParameter p : webform.getAllParameters()) {
			if (p.getFormName().equals(paramName)) {
				setParameter(p);
				String type = p.getType();
				if (type.startsWith("Array/"))
					type = type.substring("Array/".length());
				setType(type);
				return;
			}
		}
	}

	/**
	 * Whether the object passes the filtering expression of the parameter. Objects of another type
	 * than the one to choose (the folders of the tree) always pass.
	 */
	public boolean matchExpression(FinderResult fr) {
		if (getParameter() == null || !fr.getType().equalsIgnoreCase(getType()))
			return true;
		for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
			if (tqv.getTypeQualifier() instanceof TQSDKExpression && tqv.getContentValue() != null) {
				try {
					FinderResultComparison comparison = new FinderResultComparison(getParameter().getOgnlMap(),
							getWebVisitor().getFactory());
					comparison.setThis(fr);
					return comparison.computeResult(tqv.getContentValue());
				} catch (FactoryException e) {
					throw new ApplicationRuntimeException("Cannot get the factory", e);
				}
			}
		}
		return true;
	}

	/**
	 * Only the objects of the type to choose can be chosen.
	 */
	public boolean isNotClickable(FinderResult fr) {
		return !fr.getType().equalsIgnoreCase(getType());
	}
}
