package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebviewPage;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;

/**
 * The page ("vco:ChooserArray") where the values of an array parameter of a web form are built
 * one by one with the choosers; its state is kept for the session. Opened with "webformUuid" and
 * "parameterName", it starts from the parameter's values; a value posted under the parameter's form
 * name (its EditorText2) is added when it has the format of the array's type and is not in it yet.
 */
public abstract class ChooserArray extends WebviewPage implements PageBeginRenderListener {

	/** The web form parameter whose values are built, and its web form. */
	@Persist("session")
	public abstract WebformParameter getParameter();
	public abstract void setParameter(WebformParameter parameter);

	@Persist("session")
	public abstract String getWebformUuid();
	public abstract void setWebformUuid(String webformUuid);

	/** The values of the array. */
	@Persist("session")
	public abstract ArrayList<Object> getArrayValues();
	public abstract void setArrayValues(ArrayList<Object> arrayValues);

	/** The number of values. */
	@Persist("session")
	public abstract int getArrayCounter();
	public abstract void setArrayCounter(int arrayCounter);

	/** The object chosen last. */
	@Persist("session")
	public abstract Object getSelectedLink();
	public abstract void setSelectedLink(Object selectedLink);

	/** The value being edited. */
	@Persist("session")
	public abstract Object getEditorValue();
	public abstract void setEditorValue(Object editorValue);

	@Persist("session")
	public abstract boolean isChanged();
	public abstract void setChanged(boolean changed);

	/** The value edited has not the format of the array's type. */
	@Persist("session")
	public abstract boolean isNotRightFormat();
	public abstract void setNotRightFormat(boolean notRightFormat);

	/** The value chosen is already in the array. */
	@Persist("session")
	public abstract boolean isAlreadyInArray();
	public abstract void setAlreadyInArray(boolean alreadyInArray);

	public void pageBeginRender(PageEvent event) {
		if (event.getRequestCycle().isRewinding() || getRequest().getParameter("webformUuid") == null)
			return;
		WebformParameter p = ChooserHelper.getParameterFromName(ChooserHelper.getWebformFromUuid(event.getRequestCycle(),
				getRequest().getParameter("webformUuid")), WebformParameter.deductNameFromFormName(getRequest().getParameter("parameterName")));
		setParameter(p);
		setWebformUuid(getRequest().getParameter("webformUuid"));
		String value = getRequest().getParameter(p.getFormName());
		setAlreadyInArray(false);
		setNotRightFormat(false);
		if (value == null) {
			Object values = p.getEditorValue();
			setArrayValues(values instanceof Object[] ? new ArrayList<Object>(Arrays.asList((Object[]) values)) : new ArrayList<Object>());
		} else if (!StringUtil.isBlank(value)) {
			String type = p.getType().substring("Array/".length());
			try {
				Object o = StringRepresentation.getFromUrlParameterOrStringValue(type, value, getWebVisitor().getUserFactory())
						.fetchObjectValue(getWebVisitor().getUserFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
				setEditorValue(o);
				if (o == null)
					setNotRightFormat(true);
				else if (getArrayValues().contains(o))
					setAlreadyInArray(true);
				else
					getArrayValues().add(o);
			} catch (ConvertorException e) {
				setNotRightFormat(true);
			} catch (UnsupportedTypeException e) {
				setNotRightFormat(true);
			} catch (FactoryException e) {
				throw new ApplicationRuntimeException("Cannot get the factory", e);
			}
		}
		setArrayCounter(getArrayValues().size());
	}
}
