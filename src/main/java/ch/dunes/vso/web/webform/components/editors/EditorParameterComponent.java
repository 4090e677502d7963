/*
 * Base for webform editor components, bound to a required "parameter". Subclasses render markup
 * and use these helpers to turn the parameter's validity into CSS class names, build DOM ids from
 * the parameter name, and reach the user's factory through the request's WebVisitor.
 * connectUpdateStepEvent emits an inline script that links an already rendered element's event to
 * the surrounding widget's updateStep handler.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebVisitor;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

public abstract class EditorParameterComponent extends AbstractComponent {
    private static final Logger log = Logger.getLogger(EditorParameterComponent.class);

    // ----------------------------------------------------
    // Component Parameter
    // ----------------------------------------------------
    @Parameter(name = "parameter", required = true)
    public abstract WebformParameter getParameter();

    // ----------------------------------------------------
    // CSS Classes Management
    // ----------------------------------------------------
    public String getDivCssClass() {
        // Chooses the wrapper div class from validity alone.
        if (getParameter().isValid())
            return "divValid";
        else
            return "divNotValid";
    }

    public String getCssClass() {
        if (getParameter().isValid())
            return "textLong";
        else
            return "textLongNotValid";

    }

    public String getCssClassTextLong(boolean valid) {
        if (valid)
            return "textLong";
        else
            return "textLongNotValid";

    }

    public String getCssClassTextDate(boolean valid) {
        if (valid)
            return "textDate";
        else
            return "textDateNotValid";

    }

    /**
     * Unlike the no-argument getCssClass, this overload returns the text2char classes, not
     * textLong.
     */
    public String getCssClass(boolean valid) {
        if (valid)
            return "text2char";
        else
            return "text2charNotValid";

    }

    // ----------------------------------------------------
    // Helpers -> Tooling
    // ----------------------------------------------------
    public String getDomId(String prefix) {
        // For example, prefix "editor" and parameter name "host" give "editor_host".
        return prefix + "_" + getParameter().getName();
    }

    public String getDomId() {
        return getParameter().getName();
    }

    /**
     * Returns null when the factory cannot be obtained, and the error is logged only at debug
     * level, so callers must handle null.
     */
    public IVSOFactoryClient getVsoFactory() {
        IVSOFactoryClient factory = null;
        try {
            factory = getWebVisitor().getUserFactory();
        } catch (FactoryException e) {
            log.debug("Error when trying to get the factory", e);
        }

        return factory;
    }

    public WebVisitor getWebVisitor() {
        return WebVisitor.getWebVisitor(getPage().getRequestCycle());
    }

    /**
     * Generate code to add an event.
     * 
     * @param writer
     * @param editorId
     *            Parameter name
     * @param editorEvent
     *            Event type [onblur|onchange]
     */
    public void connectUpdateStepEvent(IMarkupWriter writer, String editorId, String editorEvent) {

        // The newline separates the script block from the markup written before it.
        writer.print('\n');
        StringBuilder js = new StringBuilder();
        js.append("<script type=\"text/javascript\">\n");
        // If vmo.getParentWidget finds no parent widget, the if guard leaves the event unconnected
        // and no error is raised.
        js.append("widgetparent=vmo.getParentWidget('" + editorId + "');\n");
        js.append("if(widgetparent){\n");
        js.append("dojo.event.connect(dojo.byId('" + editorId + "'), '" + editorEvent
                + "', widgetparent, 'updateStep');\n}");
        js.append("</script>");
        // Printed raw so the script tags reach the page unescaped.
        writer.print(js.toString(), true);
    }

}
