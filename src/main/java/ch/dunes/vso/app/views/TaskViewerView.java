/*
 * Supplies the table adapter for a viewer that lists the tasks of one server object.
 * createViewerView builds the adapter and wraps it in a ViewerViewTable. It stores that table back
 * in the adapter so the sort items can refresh it, registers controllers for tasks, the server
 * root and workflow tokens, and installs an id-based comparison. The table pulls rows through
 * getRowValues, in the order set by whichever comparator the sort menu last chose, and pulls cells
 * through getColumnValue. The popup menu, menu items and toolbar are built on first request and
 * cached, and validateActions enables the three task actions from the server object's edit right.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ArrowDownIcon;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.table.ViewerViewTableAdapter;
import ch.dunes.gui.viewer.table.ViewerViewTableColumnInfo;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.controller.Action_CreateTask;
import ch.dunes.vso.app.controller.Action_DeleteTasks;
import ch.dunes.vso.app.controller.Controller_Root_Task;
import ch.dunes.vso.app.controller.Controller_Task;
import ch.dunes.vso.app.controller.Controller_WorkflowToken;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.TaskStateHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class TaskViewerView implements ViewerViewTableAdapter {
    /**
     * Static and shared by every instance; it resolves the column titles, menu labels and action
     * names below from the VSO resource path given here.
     */
    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");
    private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class,VCOIcons.TASKS.L_32x32);
    private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class,VCOIcons.TASKS.M_24x24);
    private static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class,VCOIcons.ACTIONS.ACTION);
    private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class,VCOIcons.VSOSERVER);
    
    /**
     * Set only by the constructor, which rejects any other root, so it is non-null for the life of
     * the adapter; getFactory, getRowValues and validateActions all read it.
     */
    private ServerDunesObject serverObject;
    private ViewerPane viewerPane;
    private ViewerViewTableColumnInfo[] columns;
    private JPopupMenu popupMenu;
    /**
     * Assigned in createViewerView right after the adapter is built; the sort listeners call
     * invalidateAll on it, so they depend on that assignment having happened.
     */
    private ViewerView taskView;
    private JComponent []menuItems;
    private JToolBar toolBar;
    
    
    /**
     * Null until a sort item is chosen; while null, getRowValues keeps the order returned by
     * getAllTasks.
     */
    private DynamicComparator currentComparator;
    /**
     * Static and shared across views; each comparator names the getter whose result orders the
     * rows.
     */
    private static final DynamicComparator nameComparator =  new DynamicComparator("getName()");
    private static final DynamicComparator dateComparator =  new DynamicComparator("getExecutionDate()");
    private static final DynamicComparator recurenceComparator =  new DynamicComparator("getRecurrenceCycle()");
    
    /**
     * Entry point used instead of the private constructor; it must set taskView before any sort
     * item can fire. The controllers map each clicked object's class to actions from the pane's
     * action map.
     */
    public static ViewerView createViewerView(ViewerPane viewerPane, Object root) {
        TaskViewerView adapter = new TaskViewerView(viewerPane, root);
        ViewerViewTable view = new ViewerViewTable("task", _localizator, adapter, root);
        adapter.taskView = view;
        
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        
        view.registerController(Task.class,new Controller_Task(_localizator,viewerPane.getActionMap()));
        view.registerController(ServerDunesObject.class,new Controller_Root_Task(_localizator,viewerPane.getActionMap()));
        view.registerController(WorkflowToken.class,new Controller_WorkflowToken(_localizator,viewerPane.getActionMap()));
        
        // Returns 0 when either object is not an IModelObject, 1 when both ids match, and -1
        // otherwise, so two distinct instances carrying the same id count as the same object.
        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
            public int isSameObject(Object first,Object second){
                if(!(first instanceof IModelObject) || !(second instanceof IModelObject)) {
                    return 0;
                }
                IModelObject frA=(IModelObject)first;
                IModelObject frB=(IModelObject)second;
                return ObjectCompare.equals(frA.getId(),frB.getId())?1:-1;
            }
        });
        
        return view;
    }
    
    /**
     * Any root that is not a ServerDunesObject, including null, fails here with
     * IllegalArgumentException.
     */
    private TaskViewerView(ViewerPane viewerPane, Object rootObject) {
        this.viewerPane = viewerPane;
        if(rootObject instanceof ServerDunesObject) {
            serverObject = ((ServerDunesObject)rootObject);
        }else {
            throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
        }
    }
    
    /**
     * A null source gets the cached sort and create/delete menu; any row object gets the pane's
     * own menu for that object.
     */
    public JPopupMenu getContextualMenu(Object source) {
        if(source == null) {
            return getEmptyContextualMenu();
        }
        return viewerPane.getContextualMenuForObject(source);
    }
    
    /**
     * Built once and cached. The order here is an icon column, then name, start date and a
     * recurrence marker; it must match the cases in getColumnValue. The two untitled columns pass
     * 24 for both size values.
     */
    public ViewerViewTableColumnInfo[] getColumnInfo() {
        if(columns == null) {
            columns = new ViewerViewTableColumnInfo[] {
                new ViewerViewTableColumnInfo("",Integer.valueOf(24),Integer.valueOf(24)),
                new ViewerViewTableColumnInfo(_localizator.getResourceString("NAME_FIELD"),Integer.valueOf(50)),
                new ViewerViewTableColumnInfo(_localizator.getResourceString("START_DATE_FIELD"),Integer.valueOf(50)),
                new ViewerViewTableColumnInfo("",Integer.valueOf(24),Integer.valueOf(24))
            };
        }
        return columns;
    }
    
    /**
     * Copies getAllTasks into a new Vector on each call, so sorting never reorders the collection
     * that getAllTasks returned.
     */
    public List getRowValues() {
        Vector sortedTasks = new Vector(serverObject.getAllTasks());
        if(this.currentComparator != null){
            Collections.sort(sortedTasks, this.currentComparator);
        }
        return sortedTasks;
    }
    
    /**
     * Casts every row to Task, so rows must be tasks. Column 2 is an empty string when no
     * execution date is set. Column 3 is "R" for any recurrence cycle other than "one-time" and
     * blank for "one-time". Any other column index yields null.
     */
    public Object getColumnValue(Object rowObject,int column) {
    	Task t= (Task)rowObject;
    	
        switch (column) {
            case 0:
                return TaskStateHelper.getTaskIcon((Task)rowObject);
            case 1:
                return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject);
            case 2:
            	if(t.getExecutionDate()!= null)
            		return TimeHelper.formatDate(t.getExecutionDate());
            	else return "";
            case 3:
            	if(t.getRecurrenceCycle().equals("one-time"))
            		return "";
            	else return "R";
            default:
                return null;
        }
    }
 
    /**
     * Builds a fresh 18 by 18 arrow button on each call. A click opens the cached empty-area menu
     * at x -1 and y equal to the button height minus one, so an 18-pixel button places it at y 17,
     * just under the button.
     */
    public JComponent getAccessroyComponent() {
        JPanel panel = new JPanel(new GridLayout());
        panel.setBorder(new EmptyBorder(1,1,1,1));
        panel.setOpaque(false);
        RolloverButton mb =new RolloverButton(null,new ArrowDownIcon(8));
        mb.setForeground(VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
        mb.setUpBorder(VCOBorders.VIEWERVIEWBUTTON_UP);
        mb.setDownBorder(VCOBorders.VIEWERVIEWBUTTON_DOWN);
        mb.setBackground(VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);
        mb.setOpaque(false);
        mb.setHorizontalTextPosition(AbstractButton.LEFT);
        mb.setPreferredSize(new Dimension(18,18));
        mb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComponent cmp = (JComponent)e.getSource();
                getEmptyContextualMenu().show(cmp,-1,0+cmp.getHeight()-1);
            }
        });
        panel.add(mb);
        return panel;
    }
    
    /**
     * Built on first call and reused by both the accessory button and a right click on empty
     * space, so the checked sort item stays the same between openings.
     */
    public JPopupMenu getEmptyContextualMenu() {
        if(popupMenu==null) {
            popupMenu = UIUtils.getContextualMenu();
            
            JMenu sortMenu=UIUtils.getMenu(_localizator.getResourceString("SORT_BY"), null);
            this.populateSortMenu(sortMenu);
            popupMenu.add(sortMenu);
            
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_createTask, null));
            popupMenu.add(UIUtils.getMenuItem(action_createTaskAs, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteCompletedTask,  null));
        }
        return popupMenu;
    }
    
    /**
     * Both items share a ButtonGroup, so at most one shows as checked. Choosing one swaps
     * currentComparator, then calls invalidateAll on the table view so that the new order can take
     * effect.
     */
    private void populateSortMenu(JMenu sortMenu) {
    	ButtonGroup sortGroup = new ButtonGroup();
    	
        JCheckBoxMenuItem sortByDateButton = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_DATE"), 
                UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByDate_16x16.png"));
        sortByDateButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                TaskViewerView.this.currentComparator = TaskViewerView.dateComparator;
                TaskViewerView.this.taskView.invalidateAll();
            }
        });
        sortMenu.add(sortByDateButton);
        sortGroup.add(sortByDateButton);
        
        JCheckBoxMenuItem sortByNameMenuItem = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_NAME"), 
                UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
        sortByNameMenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                TaskViewerView.this.currentComparator = TaskViewerView.nameComparator;
                TaskViewerView.this.taskView.invalidateAll();
            }
        });
        sortMenu.add(sortByNameMenuItem);
        sortGroup.add(sortByNameMenuItem);
    }
    
    /**
     * Gives the create actions this view's server factory, cast to VSOFactoryClient.
     */
    protected VSOFactoryClient getFactory() {
        if (serverObject != null) {
            return (VSOFactoryClient) serverObject.getFactory();
        } 
        return null;
    }
    
    /**
     * Cached after the first call; the "sep" entry sits where the popup menu places its separator,
     * between the create actions and the delete action.
     */
    public JComponent[] getViewerMenuItems(){
        if(this.menuItems == null){
            this.menuItems = MenuHelper.createMenuItems(
                    new Object[]{
                            this.action_createTask,
                            this.action_createTaskAs,
                            "sep",
                            this.action_deleteCompletedTask
                    }
                    );
        }
        return this.menuItems;
    }
    
    /**
     * Cached after the first call; it holds only the create-task button.
     */
    public JComponent getViewerToolBar() {
        if (this.toolBar == null) {
            this.toolBar = UIUtils.createToolBar();
            this.toolBar.add(ViewerView.createToolBarButton(this.action_createTask));
        }
        return this.toolBar;
    }
    
    /**
     * These field initializers run before the constructor body, but the focused frame and the
     * factory are looked up only when an action fires. Both create actions pass the same factory
     * and differ only in the last argument, which is false here and true for the "as" variant.
     */
    protected Action action_createTask = new AbstractAction(_localizator.getResourceString("CREATE_TASK"),
    		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createTask_16x16.png")){
    	public void actionPerformed(ActionEvent e) {
    		VSOApplicationFrame af=(VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
    		Action_CreateTask.createTask(af,TaskViewerView.this.getFactory(),false);
    	}
    };
    protected Action action_createTaskAs = new AbstractAction(_localizator.getResourceString("CREATE_TASK_AS"),
    		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createTaskAs_16x16.png")){
    	public void actionPerformed(ActionEvent e) {
    		VSOApplicationFrame af=(VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
    		Action_CreateTask.createTask(af,TaskViewerView.this.getFactory(),true);
    	}
    };
    /**
     * Hands the pane and server object to Action_DeleteTasks, which chooses the tasks to remove.
     */
    protected Action action_deleteCompletedTask = new AbstractAction(_localizator.getResourceString("DELETE_ALL_FINISHED_TASK"),UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteAllFinishedTasks_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            Action_DeleteTasks.deleteAllNonRunningTask(TaskViewerView.this.viewerPane,TaskViewerView.this.serverObject);
        }
    };
    
    /**
     * All three actions follow one rule: each is enabled only when the current rights allow
     * editing the server object.
     */
    public void validateActions() {
        this.action_createTask.setEnabled(AccessRightsHelper.canEdit(this.serverObject));
        this.action_createTaskAs.setEnabled(AccessRightsHelper.canEdit(this.serverObject));
        this.action_deleteCompletedTask.setEnabled(AccessRightsHelper.canEdit(this.serverObject));
    }
}
