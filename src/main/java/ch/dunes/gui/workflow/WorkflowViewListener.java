package ch.dunes.gui.workflow;

import ch.dunes.diagram.Figure;

/**
 * Listener that is notified when something happens in the workflowView
 */
public interface WorkflowViewListener {

	/*
	 * Sent every time a new connection is added to the workflowView
	 * @param source source of the connection
	 * @param target target of the connection
	 */
	void didConnectFigure(WorkflowView workflowView, Figure source, Figure target, ItemLink link);

	/*
	 * Sent every time a connection is removed from the workflowView
	 * @param source source of the connection
	 * @param target target of the connection
	 */
	void didDisconnectFigure(WorkflowView workflowView, Figure source, Figure target, ItemLink link);
}
// end WorkflowViewListener
