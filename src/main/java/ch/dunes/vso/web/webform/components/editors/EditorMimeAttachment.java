/*
 * Renders a file-upload field for a webform parameter. If the parameter's editor value is already
 * a MimeAttachment, its name and MIME type are shown first. The input takes its name and id from
 * the parameter's form name and its CSS class from the parameter's validity. When the parameter
 * fires on change, a script ties the input's blur event to the enclosing widget's step update.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.fileattachment.MimeAttachment;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

public abstract class EditorMimeAttachment extends EditorParameterComponent {
    private static final Logger log = Logger.getLogger(EditorMimeAttachment.class);

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

        // Show the name and mime type of an already attached file
        if ((getParameter().getEditorValue() != "__NULL__") && (getParameter().getEditorValue() instanceof MimeAttachment)) {
            MimeAttachment ma = (MimeAttachment) getParameter().getEditorValue();
            writer.begin("span");
            writer.print(ma.getName() + " (" + ma.getMimeType() + ")");
            writer.end();
        }

        writer.begin("input");
        writer.attribute("name", getParameter().getFormName());
        writer.attribute("id", getParameter().getFormName());
        writer.attribute("type", "file");
        writer.attribute("class", getValidCssClass());
        writer.attribute("size", "40");
        writer.end();

        // The script must come after the input because it looks the element up by the form name
        // used as its id just above.
        if (getParameter().isFireOnChange())
            connectUpdateStepEvent(writer, getParameter().getFormName(), "onblur");
    }

    public String getValidCssClass() {
        return getCssClassTextLong(getParameter().isValid());
    }

}
