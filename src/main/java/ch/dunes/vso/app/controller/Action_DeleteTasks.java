/*
 * Deletes tasks in the finished, canceled or error state on the server, drops each deleted one
 * from the client's task lists and the viewer, then refreshes the viewer once.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.task.Task;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Action_DeleteTasks
{
    
    /**
     * Delete all tasks whose state is 3, -2 or -1.
     */
    public static void deleteAllNonRunningTask(ViewerPane viewerPane, ServerDunesObject serverObject) 
    {
        VSOFactoryClient fc = (VSOFactoryClient) serverObject.getFactory();
        // Iterates over a copy because the loop removes tasks from the server object's own list,
        // which would otherwise break this iterator.
        Collection tasks = new Vector(serverObject.getAllTasks());
        Iterator iter = tasks.iterator();
        
        while( iter.hasNext() ) {
            Task task = (Task) iter.next();
            if( (task.getState() == Task.STATE_FINISHED) || 
                (task.getState() == Task.STATE_CANCELED) || 
                (task.getState() == Task.STATE_ERROR) ) {
                try {
                    // The server delete runs first; if it throws, the local removals and the
                    // viewer notice are skipped for that task and the loop moves on.
                    fc.deleteTask(task);
                    fc.getServerObject().getAllTasks().remove(task);
                    fc.getAllTasks().remove(task);
                    viewerPane.didDeleteObject(task);
                } catch (Exception e) {
                    // tasks that cannot be deleted are skipped
                }
            }
        }
        viewerPane.refreshCurrentSelection();
        viewerPane.getViewNamed("task").invalidateAll();
    }
    
}
