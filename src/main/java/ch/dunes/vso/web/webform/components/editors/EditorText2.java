/*
 * Renders the text editor for a webform parameter in one of three forms. Parameters with
 * predefined answers get a select. Text types and parameters with a text-input qualifier get a
 * textarea. All others get a single-line input, which is a password field for secure strings.
 * getValue builds the displayed string: empty for Array types, decoded for SecureString, and
 * pattern-formatted for numbers. Both the select and the other fields use
 * getFormId("ChooserFieldId") as their id, and the change script looks the element up by that id.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.SecureStringConvertor;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQNumberFormat;
import ch.dunes.model.type.qualifier.TQTextInput;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

public abstract class EditorText2 extends EditorParameterComponent {
    private static final Logger log = Logger.getLogger(EditorText2.class);

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        if (isPredefinedAnswers()) {
            writer.begin("div");
            writer.attribute("class", getDivCssClass());

            writer.begin("select");
            writer.attribute("name", getParameter().getFormName());
            writer.attribute("id", getParameter().getFormId("ChooserFieldId"));
            writer.attribute("class", "normal");

            PredefinedAnswersModel model = new PredefinedAnswersModel(getParameter());
            // The two leading options both submit an empty value, so picking the placeholder or
            // the separator clears the choice.
            writer.begin("option");
            writer.attribute("value", "");
            writer.print("Select...");
            writer.end();
            writer.begin("option");
            writer.attribute("value", "");
            writer.print("---------");
            writer.end();
            for (int i = 0; i < model.getOptionCount(); i++) {
                writer.begin("option");
                String v = model.getValue(i);
                writer.attribute("value", v);
                // An option is preselected when its value equals getValue(); because getValue()
                // returns "" for Array types, an array parameter preselects only an option whose
                // value is "".
                if (v.equals(getValue()))
                    writer.attribute("selected", "selected");
                writer.print(model.getLabel(i));
                writer.end();
            }
            writer.end();
            writer.end();

            if (getParameter().isFireOnChange())
                connectUpdateStepEvent(writer, getParameter().getFormId("ChooserFieldId"), "onchange");
        }
        else {
            // Computed once because it decides both the tag to open and whether the value is
            // written as the element body.
            boolean isMultiLine = isMultiLine();

            if (isMultiLine) {
                writer.begin("textarea");
                writer.attribute("rows", "5");
                writer.attribute("cols", "39");
                writer.attribute("class", getValidCssClass() + " multiline");
            } else {
                writer.begin("input");
                writer.attribute("class", getValidCssClass());
                writer.attribute("size", "40");
                writer.attribute("type", getInputType());
                writer.attribute("value", getValue());
                if (getParameter().getType().startsWith("Array/")) {
                    writer.attribute("id", "editorText");
                    writer.attribute("onkeypress", "enterClick(event);");
                }
            }

            // Name and id are set after the branch so they apply to both the textarea and the
            // input.
            writer.attribute("name", getParameter().getFormName());
            writer.attribute("id", getParameter().getFormId("ChooserFieldId"));

            // A textarea holds its value as body text, not as a value attribute.
            if (isMultiLine)
                writer.print(getValue());

            writer.end();

            if (getParameter().isFireOnChange())
                connectUpdateStepEvent(writer, getParameter().getFormId("ChooserFieldId"), "onblur");
        }

    }

    public String getValidCssClass() {
        return getCssClassTextLong(getParameter().isValid());

    }

    private String getInputType() {
        if (isHidden())
            return "password";

        return "text";
    }

    private boolean isMultiLine() {

        // Any text-input qualifier forces a textarea, whatever the type is.
        for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
            if (tqv.getTypeQualifier() instanceof TQTextInput) {
                return true;
            }
        }

        String type = getParameter().getType();

        // Example: "Array/Text" is stripped to "Text" and gives true, while "String" gives false.
        if (type.startsWith("Array/"))
            type = type.substring("Array/".length(), type.length());

        if (type.equalsIgnoreCase("Text"))
            return true;

        else
            return false;
    }

    public String getValue() {
        String r = null;
        if (getParameter().getType().startsWith("Array/"))
            r = "";
        else if (getParameter().getType().equalsIgnoreCase("SecureString")) {
            r = getParameter().getStringValue();
            // The "__NULL__" marker is treated as no value and shows an empty field.
            if ((r != null) && (!r.equals("__NULL__"))) {
                SecureStringConvertor converter = new SecureStringConvertor();
                try {
                    r = (String) converter.toObject(r, null, null);
                } catch (Exception e) {
                    // If decoding fails, the error is logged and the field shows empty rather than
                    // failing the render.
                    log.error(e.getMessage());
                    r = "";
                }
            } else {
                r = "";
            }
        } else if (getParameter().getType().equalsIgnoreCase("number")
                && (getParameter().getTypeQualifierValues() != null)) {
            r = getNumberWithTQNumberFormat();
        } else {
            String val = getParameter().getStringValue();
            if (val != null) {
                r = val;
            }
            else
                r = "";
        }

        // Final guard: the number path can return the raw string value, which may be null or
        // "__NULL__".
        if ((r == null) || (r.equals("__NULL__")))
            r = "";

        return r;
    }

    public boolean isPredefinedAnswers() {
        // Only for existing TQ PredefinedAnswers
        return getParameter().hasPredefinedEnumeration();
    }

    public boolean isHidden() {
        String type = getParameter().getType();
        // For example, "Array/SecureString" also counts as hidden and renders as a password input.
        if (getParameter().getType().startsWith("Array/"))
            type = type.substring("Array/".length(), type.length());

        return type.equalsIgnoreCase("secureString");
    }

    private String getNumberWithTQNumberFormat() {
        NumberFormat format = null;
        // Only the first number-format qualifier is used; the loop breaks after it even if it
        // could not be turned into a format.
        for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
            if (tqv.getTypeQualifier() instanceof TQNumberFormat) {
                try {
                    // The qualifier value is evaluated in Remote mode and used as a DecimalFormat
                    // pattern, so "#,##0.00" renders 1234.5 as "1,234.50"; an invalid pattern
                    // throws a RuntimeException and leaves format null.
                    format = new DecimalFormat(tqv.getValue(getVsoFactory(), getParameter().getOgnlMap(), false,
                            new ConvertorContext(ConvertorContext.Mode.Remote)).toString());
                } catch (RuntimeException e) {
                    log.warn("Bad number format");
                } catch (ValueConvertionException e) {
                    log.debug("Error when trying to get the qualifier value" + e.getMessage());
                }

                break;
            }
        }

        String txt = "";
        // A null editor value yields "".
        if (getParameter().getEditorValue() != null) {
            if (format == null) {
                // Without a usable format, the parameter's stored string is shown as is.
                return getParameter().getStringValue();
            } else {
                try {
                    txt = format.format(getParameter().getEditorValue());
                } catch (Exception e) {
                    // If formatting fails, for example because the editor value is not a number,
                    // the field shows "0".
                    txt = "0";
                }
            }
        }

        return txt;
    }

}
