/*
 * Task component whose listeners suspend, resume or delete a task. Each listener looks the task up
 * by the id passed as its first listener parameter, using the visitor's factory cast to
 * VSOFactoryWebClient. Any exception in these listeners is logged as a warning and swallowed, so
 * the page renders as it would after a successful call.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.client.VSOFactoryWebClient;
import ch.dunes.model.task.Task;
import ch.dunes.web.webview.WebVisitor;

import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

public abstract class TaskAction extends WebObjectComponent {

    private static Logger log = Logger.getLogger(TaskAction.class);

    /**
     * The task whose id is the string value, or null when it cannot be found.
     */
    public Object convertFromTypeToObject() {
        try {
            return getFactory().getTaskForId(getStringValue());
        } catch (Exception e) {
            log.warn("Error when getting task: " + e.getMessage());
            return null;
        }
    }

    public void suspendTask(IRequestCycle cycle) {
        Object[] parameters = cycle.getListenerParameters();
        // Only the first listener parameter is read, and it is used as the task id.
        String taskId = (String) parameters[0];
        try {
            VSOFactoryWebClient factory = (VSOFactoryWebClient)WebVisitor.getWebVisitor(cycle).getFactory();
            Task task = factory.getTaskForId(taskId);
            factory.suspendTask(task);
        } catch (Exception e) {
            log.warn("Error when suspending task: " + e.getMessage());   
        }
    }

    public void resumeTask(IRequestCycle cycle) {
        Object[] parameters = cycle.getListenerParameters();
        String taskId = (String) parameters[0];
        try {
            VSOFactoryWebClient factory = (VSOFactoryWebClient)WebVisitor.getWebVisitor(cycle).getFactory();
            Task task = factory.getTaskForId(taskId);
            factory.resumeTask(task);
        } catch (Exception e) {
            log.warn("Error when resuming task: " + e.getMessage());   
        }
    }

    public void cancelDeleteTask(IRequestCycle cycle) {
        Object[] parameters = cycle.getListenerParameters();
        String taskId = (String) parameters[0];
        try {
            VSOFactoryWebClient factory = (VSOFactoryWebClient)WebVisitor.getWebVisitor(cycle).getFactory();
            Task task = factory.getTaskForId(taskId);
            // After deletion the task is also removed from the server object's task collection, so
            // that collection no longer holds it.
            factory.deleteTask(task);
            factory.getServerObject().getAllTasks().remove(task);
        } catch (Exception e) {
            log.warn("Error when canceling and deleting task: " + e.getMessage());   
        }
    }
}
