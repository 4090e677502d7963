/*
 * Lets the user pick a workflow in a chooser dialog and passes the first pick to the scheduling
 * action along with the immediately flag. Any failure, from the chooser's remote and server
 * exceptions or from scheduling itself, goes to the viewer pane's error handler instead of
 * reaching the caller.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WorkflowFinderListPanel;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

public class Action_CreateTask
{
	/**
	 * Resource strings are loaded through this class's class loader; the chooser title comes from
	 * here.
	 */
	protected static Localizator 			 _localizator = new Localizator( Action_CreateTask.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	/**
	 * Creates a new Task based on the user choice
	 * 
	 * @param a_applicationFrame : VSOApplicationFrame
	 * @param a_factory : VSOFactoryClient
	 * @param immediately : passed on to the workflow scheduling
	 */
	public static void createTask(VSOApplicationFrame a_applicationFrame, VSOFactoryClient a_factory, boolean immediately)
	{
		try
		{
			Workflow workflow = chooseWorkflow(a_applicationFrame, a_factory);
			// A null workflow means nothing usable came back from the chooser, so nothing is
			// scheduled.
			if (workflow != null)
				Action_ScheduleWorkflow.scheduleWorkflow(a_applicationFrame.getViewerPane(), workflow, a_factory, immediately);
		}
		catch (Exception e)
		{
			a_applicationFrame.getViewerPane().errorHandler(e);
		}
	}
	
	private static Workflow chooseWorkflow(ApplicationFrame a_applicationFrame, VSOFactoryClient a_factory)
		throws RemoteException, DunesServerException
	{
		WorkflowFinderListPanel list = new WorkflowFinderListPanel();
		list.setVSOFactory(a_factory);
		GenericChooser chooser = new GenericChooser(list, false, _localizator.getResourceString("CHOOSE_WORKFLOW_FOR_TASK") );		
		Object workflowList = chooser.show(a_applicationFrame); 
		// The chooser's result is an Object treated as a Collection; a null or empty result gives
		// null.
		if (workflowList != null && ((Collection)workflowList).size() > 0)
		{
			Iterator iter = ((Collection)workflowList).iterator();
			while(iter.hasNext())
			{
				// The loop returns on its first pass, so only the first element of the selection
				// is used, however many were returned.
				return (Workflow)iter.next();
			}
	    }
		
		return null;
	}
}
