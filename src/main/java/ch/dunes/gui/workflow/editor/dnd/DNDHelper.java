/*
 * Defines the MIME type and the shared DataFlavor used to drag workflow figures, plus a factory
 * for flavors that carry a figure-class parameter.
 */
package ch.dunes.gui.workflow.editor.dnd;

import java.awt.datatransfer.DataFlavor;

public class DNDHelper {

	private DNDHelper() { }

	public static String DUNES_WORKFLOW_FIGURE_MIME_TYPE = "dunes/workflow-figure";
	public static String DUNES_FIGURE_TYPE = "figute-class";

	public static final DataFlavor workflowFigureDataFlavor = new DataFlavor(DUNES_WORKFLOW_FIGURE_MIME_TYPE, "Dunes Workflow Figure Transfere"); 


	public static DataFlavor getDataFlavor(String figureClass) {
		DataFlavor d = new DataFlavor(DUNES_WORKFLOW_FIGURE_MIME_TYPE + "; " + DUNES_FIGURE_TYPE + "=" + figureClass, figureClass);

		return d;
	}    
	
}
