/*
 * Runs the numbered actions and then the numbered static actions, collecting each result in a map
 * keyed by its topic, and prints the map as JSON. An action that throws contributes its message
 * under 'error_' plus its topic instead, and the remaining actions still run.
 */
package ch.dunes.web.webview.components;

import ch.dunes.web.webview.UtilWebviewComponent;

import java.util.HashMap;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * Executes the numbered actions and static actions given as parameters
 * and writes their results as JSON, keyed by topic.
 * 
 */
public abstract class UpdateNotifier extends WidgetComponent {
     
    private static final Logger log = Logger.getLogger(UpdateNotifier.class);
    
    /**
     * Indexes start at 0 and stop at the first missing name. With action0 and action1 but no
     * action2, two actions run and any action3 is ignored. The topic and parameters use the same
     * index, as in topic1 and actionParameters1. A later entry with the same topic overwrites an
     * earlier one.
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        int i = 0;
        String actionName = (String) getParameter("action" + i);
        String staticActionName = (String) getParameter("staticAction" + i);
        HashMap<String, Object> result = new HashMap<String, Object>();

        while (actionName != null) {
            String topic = (String) getParameter("topic" + i);
            Object[] actionParameters = getParameters("actionParameters" + i);
            Object actionResult;
            try {
                actionResult = UtilWebviewComponent.executeAction(actionName,  actionParameters, this);          
                result.put(topic, actionResult);
            } catch (Exception e) {
                log.error("Error while executing action for " + topic, e);
                result.put("error_" + topic, e.getMessage());
            }
            i++;
            actionName = (String) getParameter("action" + i);
        }

        i = 0;
        while (staticActionName != null) {
            String topic = (String) getParameter("staticTopic" + i);
            Object[] actionParameters = getParameters("staticActionParameters" + i);
            Object actionResult;
            try {
                actionResult = UtilWebviewComponent.executeStaticAction(staticActionName,  actionParameters, this);          
                result.put(topic, actionResult);
            } catch (Exception e) {
                log.error("Error while executing action for " + topic, e);
                result.put("error_" + topic, e.getMessage());
            }
            i++;
            staticActionName = (String) getParameter("staticAction" + i);
        }

        // The JSON is printed raw, so it is not HTML-escaped.
        writer.print(objectToJson(result), true);
    }
}
