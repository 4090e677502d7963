package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.chooser.WorkowAndRemoteWorkflowChooser;
import ch.dunes.vso.list.ScriptModuleFinderListPanel;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.tree.WorkflowTreeChooserDialog;

import java.awt.Point;
import java.awt.Window;
import java.util.Collection;

import javax.swing.FocusManager;
import javax.swing.Icon;

/**
 * Helper class/plugin used to choose the best approriate
 * action for the drag and drop operation of a  PaletteElement
 * during drop operation, it will create the right Figure using the provided editor and location
 * 
 * @see WorkflowFinderListPanel
 * @see GenericChooser
 *
 */
public class LinkedCreationPlugin {
	private static Localizator _localizator = new Localizator(
			WorkflowEditorPanel.class.getClassLoader(),
			"ch/dunes/gui/workflow/editor/Editor");
	
	/**
	 * gets the Icon
	 * @return the Icon of the Plugin
	 */
	public Icon getIcon() {
		return UIUtils.getIconImage(this,
				"/ch/dunes/gui/graphics/buttons/newAction_16x16.png");
	}

	/**
	 * @return the Title of the Plugin
	 */
	public String getTitle() {
		return _localizator.getResourceString("ADD_WORKFLOW_ITEM_ACTION");
	}

	/**
	 * Creates a new Action at the given location using the provided Editor
	 * @param editor the Editor to use for the choice and creation
	 * @param location the location of the new Figure
	 * @return the new ActionFigure
	 */
	public WorkflowItemFigure createActionAtLocation(WorkflowEditorPanel editor, Point location) {
		ScriptModule module = null;
		// Parent for the chooser dialog; this is null when no window of the application has focus.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		ScriptModuleFinderListPanel list = new ScriptModuleFinderListPanel();
		// Requires the current workflow's factory to implement IVSOFactoryClient, or the cast
		// throws ClassCastException.
		list.setVSOFactory((IVSOFactoryClient)editor.getCurrentWorkflow().getFactory());
		GenericChooser chooser = new GenericChooser(list, false, _localizator.getResourceString("CHOOSE_ACTION"));
		Collection result = chooser.show(win);
		// Only the first selected item is used. A null or empty result, as on cancel, returns null
		// and leaves the editor unchanged.
		if (result != null && result.size() > 0) {
			module = (ScriptModule) result.iterator().next();
		}

		if (module != null)	{
			WorkflowItemFigure figure = ActionFigureCreatorHelper.createFigureFromModule(editor.getCurrentWorkflow(), module);
			// The figure is placed first and then added to the editor; the same order is used by
			// every creation method here.
			editor.placeCreatedFigure(figure);
			editor.addNewFigure(figure);
			return figure;
		}
		return null;
	}
	
	
	/**
	 * Creates a new "launch workflow" task at the given location using the provided Editor
	 * @param editor the Editor to use for the choice and creation
	 * @param location the location of the new Figure
	 * @return the new task figure
	 */
	public WorkflowItemFigure createLaunchWorkflowAtLocation(WorkflowEditorPanel editor, Point location) {
		Workflow workflow = null;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		WorkflowFinderListPanel list = new WorkflowFinderListPanel();
		// This variant requires the factory to be a VSOFactoryClient, not just an
		// IVSOFactoryClient.
		list.setVSOFactory((VSOFactoryClient)editor.getCurrentWorkflow().getFactory());
		GenericChooser chooser = new GenericChooser(list, false, 
				_localizator.getResourceString("CHOOSE_WORKFLOW"));
		Collection result = chooser.show(win);
		if (result != null && result.size() > 0) {
			workflow = (Workflow)result.iterator().next();
		}

		if (workflow != null)	{
			WorkflowItemFigure figure = LaunchWorkflowFigureCreatorHelper.createFigureFromLaunchWorkflow(editor.getCurrentWorkflow(), workflow);
			editor.placeCreatedFigure(figure);
			editor.addNewFigure(figure);
			return figure;
		}
		return null;
	}
	
	
	/**
	 * Creates a new "schedule workflow" task at the given location using the provided Editor
	 * @param editor the Editor to use for the choice and creation
	 * @param location the location of the new Figure
	 * @return the new task figure
	 */
	public WorkflowItemFigure createScheduleWorkflowAtLocation(WorkflowEditorPanel editor, Point location) {
		Workflow workflow = null;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		WorkflowFinderListPanel list = new WorkflowFinderListPanel();
		list.setVSOFactory((IVSOFactoryClient)editor.getCurrentWorkflow().getFactory());
		GenericChooser chooser = new GenericChooser(list, false, 
				_localizator.getResourceString("CHOOSE_WORKFLOW"));
		Collection result = chooser.show(win);
		if (result != null && result.size() > 0) {
			workflow = (Workflow)result.iterator().next();
		}

		if (workflow != null)	{
			WorkflowItemFigure figure = LaunchWorkflowFigureCreatorHelper.createFigureFromScheduleWorkflow(editor.getCurrentWorkflow(), workflow);
			editor.placeCreatedFigure(figure);
			editor.addNewFigure(figure);
			return figure;
		}
		return null;	}
	
	/**
	 * Creates a new WorkflowLinkFigure at the given location using the provided Editor
	 * A tree or list chooser, depending on the preferences, is used to select the linked workflow
	 * @param editor the Editor to use for the choice and creation
	 * @param location the location of the new Figure
	 * @return the new WorkflowLinkFigure
	 */
	public WorkflowLinkFigure createWorkflowAtLocation(WorkflowEditorPanel editor, Point location) {
		Workflow workflow = null;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		
		// The preference selects the tree chooser over the flat list.
		if (Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_AS_TREE") ) {
			
			ServerDunesObject root;
			  try {
				// Any failure while fetching the server root ends the creation: the stack trace is
				// printed and null is returned.
				root = ((IVSOFactoryClient)editor.getCurrentWorkflow().getFactory()).getServerObject();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		
			// Limits the tree to Workflow objects.
			String[] types = new String[] { "Workflow" };
			
			WorkflowTreeChooserDialog dialog = WorkflowTreeChooserDialog.createChooser(win, root, types);
			
			Object result = dialog.showAndSelect();
			// The instanceof check also covers a null result, for example when the dialog is
			// cancelled.
			if (result instanceof Workflow)
				workflow = (Workflow) result;
			
		} else {
		
			WorkflowFinderListPanel list = new WorkflowFinderListPanel();
			list.setVSOFactory((IVSOFactoryClient)editor.getCurrentWorkflow().getFactory());
			GenericChooser chooser = new GenericChooser(list, false, 
					_localizator.getResourceString("CHOOSE_WORKFLOW"));
			Collection result = chooser.show(win);
			if (result != null && result.size() > 0) {
				workflow = (Workflow)result.iterator().next();
			}
		}

		if (workflow != null)	{
			WorkflowLinkFigure figure = WorkflowLinkFigureCreatorHelper.createFigureFromWorkflow(editor.getCurrentWorkflow(), workflow);
			editor.placeCreatedFigure(figure);
			editor.addNewFigure(figure);
			return figure;
		}
		return null;
	}
	
	/**
	 * Creates a new WorkflowItemSubElements at the given location using the provided Editor
	 * A chooser for local and remote workflows is used to select the workflow
	 * @param editor the Editor to use for the choice and creation
	 * @param location the location of the new Figure
	 * @return the new WorkflowItemSubElementsFigure
	 */
	public WorkflowItemSubElementsFigure createWorkflowItemSubElementsAtLocation(WorkflowEditorPanel editor, Point location) {
		// Typed as Object because the chooser can return a local Workflow or a remote
		// WorkflowData.
		Object workflow = null;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		IVSOFactoryClient vsoFactoryClient = (IVSOFactoryClient) editor.getCurrentWorkflow().getFactory();
		
		WorkowAndRemoteWorkflowChooser chooser = new WorkowAndRemoteWorkflowChooser(vsoFactoryClient, vsoFactoryClient.getConnectionUrl(), false);
		chooser.setUserToken(vsoFactoryClient.getUserToken());
		Collection result = chooser.show(win);
		if (result != null && result.size() > 0) {
			workflow = result.iterator().next();
		}
		if (workflow != null)	{ 
			if (workflow instanceof Workflow) {
				WorkflowItemSubElementsFigure figure = SubElementsFigureCreatorHelper.createFigureFromWorkflow(editor.getCurrentWorkflow(), (Workflow) workflow);
				editor.placeCreatedFigure(figure);
				editor.addNewFigure(figure);
				return figure;
			} else if (workflow instanceof WorkflowData) {
				// A remote workflow also needs the server URI and the user name and password from
				// the chooser's token, with the password copied into a new String.
				WorkflowItemSubElementsFigure figure = SubElementsFigureCreatorHelper.createFigureFromWorkflow(editor.getCurrentWorkflow(), (WorkflowData) workflow, 
						chooser.getRemoteServerUri(),
						chooser.getUserToken().getUserName(),
						new String(chooser.getUserToken().getPassword()));
				editor.placeCreatedFigure(figure);
				editor.addNewFigure(figure);
				return figure;
				
			}
		}
		// Also reached when the selection is neither a Workflow nor a WorkflowData.
		return null;
	}
	
	/**
	 * Opens the same local/remote chooser without creating a figure. Returns the first selection,
	 * either a Workflow or a WorkflowData, or null when nothing is chosen.
	 */
	public static Object chooseSubWorkflow(VSOFactoryClient vsoFactoryClient) {
		
		Object workflow = null;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		WorkowAndRemoteWorkflowChooser chooser = new WorkowAndRemoteWorkflowChooser(vsoFactoryClient, 
				vsoFactoryClient.getConnectionUrl(), false);
		chooser.setUserToken(vsoFactoryClient.getUserToken());
		Collection result = chooser.show(win);
		if (result != null && result.size() > 0) {
			workflow = result.iterator().next();
		}
		return workflow;
	}

}
