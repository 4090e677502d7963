package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsException;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.TaskListPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Controller pour l'objet racine liste de tâches.
 *
 * <p> Object root of the Interface, this controller is able to manage a list of tasks and operations on it.
 */
public class Controller_Root_Task extends AccessRightsOwnerController implements ListPanelListener {
    /** Inspector panel. */
    private JTabbedPane tabInspector;
    /** List of task. */
    private TaskListPanel taskList;
    /** The contextual menu. */
    private JPopupMenu popupMenu;
    /** Items used in the menu. */
    private JComponent[] menuItems;

    /**
     * Action pour la création d'une tâche.
     *  <p> Action used to create a new task.
     */
    protected Action action_createTask = new AbstractAction(getResourceString("CREATE_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createTask_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Assumes the focus frame is a VSOApplicationFrame; any other frame type fails this
            // cast.
            VSOApplicationFrame af = (VSOApplicationFrame) Application.getDefaultApplication().getFocusFrame();
            Action_CreateTask.createTask(af, getFactory(), false);
        }
    };

    /**
     * Action pour la création d'une tâche en spécifiant ses paramètres. <br>
     * <p> Action used to create a new task with some parameters.
     */
    protected Action action_createTaskAs = new AbstractAction(getResourceString("CREATE_TASK_AS"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createTaskAs_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            VSOApplicationFrame af = (VSOApplicationFrame) Application.getDefaultApplication().getFocusFrame();
            Action_CreateTask.createTask(af, getFactory(), true);
        }
    };

    /** Action pour l'effacement des tâches terminées. */
    protected Action action_deleteCompletedTask = new AbstractAction(getResourceString("DELETE_ALL_FINISHED_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteAllFinishedTasks_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            deleteCompletedTask();
        }
    };

    /** Action pour l'effacement des tâches non en cours. */
    protected Action action_deleteAllNonRunningTask = new AbstractAction(getResourceString("DELETE_ALL_FINISHED_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteAllFinishedTasks_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            deleteAllNonRunningTask();
        }
    };

    /**
     * Constructeur.
     *
     * @param local localisateur des ressources
     * @param map   map d'action
     */
    public Controller_Root_Task(Localizator local, ActionMap map) {
        super(local, map);
    }

    /**
     * Initialisation de la liste de tâches et de l'inspecteur.
     */
    public void initialize() {
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);
        createGeneralPanel();
        taskList = new TaskListPanel();
        // Registers this controller so that listPanelDidSelect receives the list's selections.
        taskList.addListPanelListener(this);
        tabInspector.add(getResourceString("TASKS"), taskList);
        // The tasks tab is added before the access rights tab, so it comes first.
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
    }

    /**
     * Création du panel général.
     *
     * @return JPanel
     */
    private JPanel createGeneralPanel() {
        JPanel generalPanel;
        generalPanel = new JPanel(new BorderLayout());
        generalPanel.setBackground(UIUtils.dunesControlBackground);
        generalPanel.setOpaque(true);
        return generalPanel;
    }

    public void updateFields() {
        // With no root object, the list keeps whatever elements it already had.
        if (getRootObject() != null) {
            taskList.setElements(getRootObject().getAllTasks());
        }
    }

    /**
     * Retourne le composant swing associé à ce controller: ici tabInspector.
     */
    public JComponent getInspector() {
        return tabInspector;
    }

    /**
     * To get the root object.
     *
     * @return ServerDunesObject which is the root object of this view.
     */
    public ServerDunesObject getRootObject() {
        return (ServerDunesObject) getDataObject();
    }

    /**
     * To get the VSOFactoryClient associated to this root object.
     *
     * @return VSOFactoryClient associated.
     */
    public VSOFactoryClient getFactory() {
        // Returns null when no root object is set; the create actions pass this value on
        // unchanged.
        if (getRootObject() != null) {
            return (VSOFactoryClient) getRootObject().getFactory();
        }
        return null;
    }

    @Override
    public void listPanelDidSelect(ListPanelEvent e) {
        // don't allow to select: inspector can be in EDIT mode
        if (Application.getDefaultApplication().getFocusFrame().isEditing())
            return;
        Object target = e.getElement();
        if (target != null) {
            VSOViewerHelper.setSelectedObject(getViewerPane(), target);
        }
    }

    @Override
    public void listPanelSelectionChanged(ListPanelEvent e) {
        /* NOOP */
    }

    /**
     * Effacement des tâches terminées.
     */
    private void deleteCompletedTask() {
        // Requires a root object; with none set, root.getFactory() throws NullPointerException.
        ServerDunesObject root = getRootObject();
        VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
        // Iterates over a copy, so removing tasks from the factory's collection inside the loop
        // cannot change what is being iterated.
        Collection allTasks = new Vector(root.getAllTasks());
        Iterator iter = allTasks.iterator();
        while (iter.hasNext()) {
            Task task = (Task) iter.next();
            // state 3: finished task
            if (task.getState() == Task.STATE_FINISHED) {
                // Each deletion has its own try block, so a failing task is skipped and the
                // remaining finished tasks are still attempted. The user gets no error report.
                try {
                    factory.deleteTask(task);
                    // After the delete call, the task is also removed from the factory's task
                    // collection so that collection matches the deletion.
                    Collection c = factory.getAllTasks();
                    c.remove(task);
                } catch (Exception ex) {
                    // failures are ignored
                }
            }
        }
        // Runs after the loop whatever happened, so the view shows the tasks that were actually
        // removed.
        getViewerPane().refreshCurrentSelection();
    }

    /**
     * Effacement des tâches non en cours.
     */
    private void deleteAllNonRunningTask() {
        ServerDunesObject root = getRootObject();
        VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
        // Iterates over a copy for the same reason as in deleteCompletedTask.
        Collection allTasks = new Vector(root.getAllTasks());
        // One try block surrounds the whole loop, so the first failure stops it. Tasks deleted
        // before that stay deleted, and the error goes to the viewer's error handler.
        try {
            Iterator iter = allTasks.iterator();
            while (iter.hasNext()) {
                Task task = (Task) iter.next();
                // states 3, -2 and -1: tasks that are not running
                if (task.getState() == Task.STATE_FINISHED || task.getState() == Task.STATE_CANCELED
                        || task.getState() == Task.STATE_ERROR) {
                    // Edit rights are checked per task. Throwing here aborts the remaining tasks
                    // instead of skipping only this one.
                    if (!AccessRightsHelper.canEdit(task)) {
                        throw new AccessRightsException("Unable to remove task, you have no 'edit' rights");
                    }
                    factory.deleteTask(task);
                    Collection c = factory.getAllTasks();
                    c.remove(task);
                }
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
        // Refreshes even after an error, so tasks deleted before the failure disappear from the
        // view.
        getViewerPane().refreshCurrentSelection();
    }

    @Override
    public JComponent getEditorComponent() {
        return tabInspector;
    }

    @Override
    public void startEdition() {
        setEditable(true);
    }

    public boolean validateContent() {
        return true;
    }

    public void doSave() {
        try {
            // Only access rights are saved here, because the task list itself is display-only.
            saveAccessRights();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    @Override
    public boolean isEditionAllowed() {
        return AccessRightsHelper.canEdit(getRootObject());
    }

    @Override
    public void cancelEdition() {
        // Discards unsaved access rights changes made during edition.
        revertAccessRights();
    }

    /**
     * Returns null and copies nothing into the model object.
     */
    public String updateObject(Object modelObject) {
        // on ne fait rien, on affiche juste
        return null;
    }

    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {
        // NOOP
    }

    public void validateActions() {
        getEditAction().setEnabled(AccessRightsHelper.canEdit(getRootObject()));
        // Bulk deletion is enabled only with admin rights on the root, while the edit action needs
        // only edit rights. Each task is still checked for edit rights when deleted.
        action_deleteAllNonRunningTask.setEnabled(AccessRightsHelper.canAdmin(getRootObject()));
    }

    @Override
    public JToolBar getToolBar() {
        return null;
    }

    public JPopupMenu getPopupMenu() {
        // Built on the first request and reused afterwards.
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_createTask, null));
            popupMenu.add(UIUtils.getMenuItem(action_createTaskAs, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteAllNonRunningTask, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    @Override
    public JComponent[] getSelectionMenuItems() {
        // Created once; "sep" entries mark separator positions for MenuHelper.
        if (menuItems == null) {
            menuItems = MenuHelper.createMenuItems(new Object[]{action_createTask, action_createTaskAs, "sep",
                    action_deleteAllNonRunningTask, "sep", getEditAction()});
        }
        return menuItems;
    }
}
