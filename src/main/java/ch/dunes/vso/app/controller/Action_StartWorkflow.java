/*
 * Lets the user pick a workflow and hands it to Action_ExecuteWorkflow.executeWorkflow.
 * startWorkflow offers the workflows that a finder list loads from the factory. startWorkflowFrom
 * works on a given collection, shows a chooser only when the collection holds more than one entry,
 * and passes the starter attributes on. Both choosers keep just the first selected workflow, and
 * any exception goes to the viewer's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.list.WorkflowListPanel;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

/**
 *		This class provides action methods for starting workflows.
 */
public class Action_StartWorkflow {
	
	/**
	 * Resource bundle that supplies the title shown by both choosers.
	 */
	protected static Localizator _localizator = new Localizator(Action_CreateTask.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");
	
	public static void startWorkflow(ViewerPane viewerPane, IVSOFactoryClient factory) {
		
		ApplicationFrame frame = Application.getDefaultApplication().getFocusFrame();
		try {
			Workflow wf = chooseWorkflow(frame, factory);
			// A null workflow, which comes from an empty or missing chooser result, ends the
			// action silently.
			if(wf != null) {
				Action_ExecuteWorkflow.executeWorkflow(viewerPane, wf, factory, false, null, true);
			}
		} catch(Exception e) {
			viewerPane.errorHandler(e);
		}		
	}
	
	private static Workflow chooseWorkflow(ApplicationFrame frame, IVSOFactoryClient factory)
		throws RemoteException, DunesServerException {
		WorkflowFinderListPanel list = new WorkflowFinderListPanel();
		list.setVSOFactory(factory);
		GenericChooser chooser = new GenericChooser(list, false,
			_localizator.getResourceString("CHOOSE_WORKFLOW_FOR_EXECUTE"));
	
		Collection result = chooser.show(frame);
		if(result != null && result.size() > 0) {
			Iterator iter = result.iterator();
			if(iter.hasNext()) {
				return (Workflow)iter.next();
			}
		}		
		return null;
	}
	
	public static void startWorkflowFrom(ViewerPane viewerPane, Collection<Workflow> workflows, Collection<Attribute> starters) {
		ApplicationFrame frame = Application.getDefaultApplication().getFocusFrame();
		try {
			if(workflows != null) {
				Workflow wf = null;
				// An empty collection reaches iterator().next(); the NoSuchElementException it
				// throws is caught below and reported by the error handler.
				if(workflows.size() > 1) {
					wf = chooseWorkflowFrom(frame, workflows);	
				}else {
					wf = workflows.iterator().next();
				}
				if(wf != null) {
					// The factory is taken from the chosen workflow itself.
					IVSOFactoryClient factory = (IVSOFactoryClient) wf.getFactory();
					Action_ExecuteWorkflow.executeWorkflow(viewerPane, wf, factory, false, starters, false);
				} 
			} else {
				Frame f = UIUtils.getParentFrame(viewerPane);
				String text = viewerPane.getResourceString("NO_WORKFLOW_ASSOCIATED_TEXT");
				String header = viewerPane.getResourceString("NO_WORKFLOW_ASSOCIATED_HEADER");
				DialogHelper.infoDialog(f, header, text);
			}
		} catch(Exception e) {
			viewerPane.errorHandler(e);

		}		
	}
	private static Workflow chooseWorkflowFrom(ApplicationFrame frame, Collection<Workflow> workflows)
		throws RemoteException, DunesServerException {
		WorkflowListPanel list = new WorkflowListPanel();
		list.setElements(workflows);
		GenericChooser chooser = new GenericChooser(list, false,
			_localizator.getResourceString("CHOOSE_WORKFLOW_FOR_EXECUTE"));
	
		Collection result = chooser.show(frame);
		// Returns the first selected workflow, or null when the chooser gives back null or an
		// empty collection.
		if(result != null && result.size() > 0) {
			Iterator iter = result.iterator();
			if(iter.hasNext()) {
				return (Workflow)iter.next();
			}
		}		
		return null;
	}
}
