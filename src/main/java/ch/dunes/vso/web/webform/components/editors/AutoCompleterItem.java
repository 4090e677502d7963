/*
 * Supplies what a chooser widget renders for one webform parameter: the serialized value for the
 * hidden field, the display text for the visible field, and the JavaScript calls that clear the
 * field or update the step. Field ids come from the parameter's getFormId with the prefixes
 * ChooserFieldId and HiddenFieldId, the same prefixes used by the subclass's open call.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.components.WidgetComponent;

import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

public abstract class AutoCompleterItem extends WidgetComponent {
    private static final Logger log = Logger.getLogger(AutoCompleterItem.class);

    @Parameter(required=true)
    public abstract WebformParameter getParameter();

    @Parameter(name="webformUuid", required=true)
    public abstract String getUuid();

	public boolean isFireOnChange() {
    	return getParameter().isFireOnChange();
    }

    public String getDetailUrl() {
        return getWebviewPage().getAbsoluteUrl("~/system/dropdowndetail.html");
    }

	/**
	 * Yields for example vmo.clearField('<chooser field id>','<hidden field id>'), so the script
	 * receives both the visible and the hidden field.
	 */
	public String getOnClearField() {
		String method = null;
		method = "vmo.clearField" +
				"('"+getFieldId("ChooserFieldId")+"'" +
				","+"'"+getParameter().getFormId("HiddenFieldId")+"'"
				+")";
		return method;
	}

    /**
     * Null and array editor values become the null object, so they and NotFoundObject render as an
     * empty string. Other values are serialized with StringRepresentation.toParam, and conversion
     * failures are logged and also give an empty string.
     */
    public String getHiddenValue()
    {
		Object defaultValue = getParameter().getEditorValue();

        if (defaultValue == null || defaultValue instanceof Object[]) {
            defaultValue = TypeConverter.NULL_OBJECT;
        }

		if (defaultValue != null) {
			if (defaultValue instanceof NotFoundObject) {
					return "";
			}
			else if(defaultValue instanceof TypeConverter.NullObject)
			{
			   return "";
			}
			else
			{
				try {
		            StringRepresentation repr = new StringRepresentation( defaultValue );
		            return repr.toParam();
		        } catch (UnsupportedTypeException e) {
		            log.error("getHiddenValue,UnsupportedTypeException. Component error: Impossible to convert object", e );
		            return "";
		        } catch (ConvertorException e) {
		            log.error("getHiddenValue,ConvertorException. Component error: Impossible to convert object", e );
		            return "";
		        }
			}
		} else {
			return "";
		}
    }

    /**
     * Same normalization as getHiddenValue but for display: a NotFoundObject shows the literal
     * "Not found", and other values use the shared ModelObjectInfo displayable name.
     */
    public String getChooserValue()
    {
		Object defaultValue = getParameter().getEditorValue();

        if (defaultValue == null || defaultValue instanceof Object[]) {
            defaultValue = TypeConverter.NULL_OBJECT;
        }

		if (defaultValue != null) {
			if (defaultValue instanceof NotFoundObject) {
				return "Not found";
			}
			else if(defaultValue instanceof TypeConverter.NullObject)
			{
			   return "";
			}
			else
			{
    			return ModelObjectInfo.getSharedInfo().getDisplayableName(defaultValue);
			}
		} else {
			return "";
		}
    }

    public String getFieldId(String prefix) {
        return getParameter().getFormId(prefix);
    }

    public String getJsUpdateMethod() {
        return "vmo.updateStepFromParam('"+getParameter().getFormId("ChooserFieldId")+"')";
    }
}
