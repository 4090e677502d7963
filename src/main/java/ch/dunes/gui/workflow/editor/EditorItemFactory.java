/*
 * Maps workflow figure and link classes to editor items so the editor can find one for any
 * selected object. The constructor fills a class-keyed table once; getEditorForObject tests the
 * object's runtime class against each key and falls back to a default editor. The empty and multi
 * editors are returned directly. Each factory creates one instance of each editor, so repeated
 * lookups return the same object.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.workflow.CustomConditionFigure;
import ch.dunes.gui.workflow.EndFigure;
import ch.dunes.gui.workflow.GenericConditionFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemInputFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingEventFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingTimerFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;

import java.util.Enumeration;
import java.util.Hashtable;

public class EditorItemFactory
{
	@SuppressWarnings("unchecked")
	private Hashtable componentsTable = new Hashtable();
	private EditorItem defaultComponent;
	/**
	 * Each factory holds its own empty and multi editors.
	 */
	private EditorItem emptyComponent;
	private EditorItem multiComponent;

	public EditorItemFactory()
	{
		super();
		initialize();
	}
	
	private void initialize()
	{
		defaultComponent = new EIDefault();
		emptyComponent = new EIEmpty();
		multiComponent = new EIMulti();
		componentsTable.put(TaskFigure.class, new EITaskFigure());
		componentsTable.put(GenericConditionFigure.class, new EIGenericConditionFigure());
		componentsTable.put(CustomConditionFigure.class, new EICustomConditionFigure());
		componentsTable.put(ItemLink.class, new EIItemLink());
		componentsTable.put(StartFigure.class, new EIStart());
		componentsTable.put(EndFigure.class, new EIEnd());
		componentsTable.put(WorkflowLinkFigure.class, new EIWorkflowLinkFigure());
		componentsTable.put(WorkflowItemSubElementsFigure.class, new EIWorkflowItemSubElementsFigure());
		componentsTable.put(WorkflowItemInputFigure.class, new EIInput());
		componentsTable.put(WorkflowNoteFigure.class, new EINote());
		componentsTable.put(WorkflowItemWaitingTimerFigure.class, new EIWaitingTimer());
		componentsTable.put(WorkflowItemWaitingEventFigure.class, new EIWaitingEvent());
	
	}
	
	public EditorItem getMultiEditor() 
	{
		return this.multiComponent;
	}

	public EditorItem getEmptyEditor() 
	{
		return emptyComponent;
	}

	@SuppressWarnings("unchecked")
    public EditorItem getEditorForObject(Object o) 
	{
		// Hashtable key order is unspecified, so an object that is an instance of two registered
		// classes gets whichever key comes first.
		Enumeration keys = componentsTable.keys();

		while(keys.hasMoreElements()) 
		{
			Class clazz = (Class) keys.nextElement();
			// isAssignableFrom also accepts subclasses, so a subclass of TaskFigure gets the
			// TaskFigure editor. A null argument throws NullPointerException here.
			if(clazz.isAssignableFrom(o.getClass())) {
			    return (EditorItem) componentsTable.get(clazz);
			}
		}
		// Used when no registered class matches the object.
		return defaultComponent;
	}
}
