/*
 * Wraps the dragged figure and its drag image as a Transferable that offers one workflow-figure
 * flavor. For that flavor getTransferData returns the figure itself; any other flavor throws
 * UnsupportedFlavorException.
 */
package ch.dunes.gui.workflow.editor.dnd;

import ch.dunes.diagram.Figure;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class FigureDragSelection implements Transferable {

	private boolean correct = false;
	private Image dragImage = null;
	/**
	 * Marked transient so it is left out if the selection is serialized.
	 */
	private transient Figure m_figure = null;

	private static final String DUNES_XML_NAME = "dunes-object";

	private DataFlavor[] flavors = { DNDHelper.workflowFigureDataFlavor };

	public FigureDragSelection(Figure	figure, Image image) {
		// With a null figure nothing is stored, so getTransferData later returns null.
		if (figure != null) {
			dragImage = image;
			m_figure = figure;
			flavors[0] = DNDHelper.workflowFigureDataFlavor;
		}
	}

	/**
	 * Copies the figure and image references, so both selections point to the same Figure.
	 */
	public FigureDragSelection(FigureDragSelection other) {
		m_figure = other.m_figure;
		dragImage = other.dragImage;
	}	

	//	get the data flavors supported by this Transferable.
	public DataFlavor[] getTransferDataFlavors() {
		// Returns a copy so callers cannot alter this selection's flavor array.
		return flavors.clone();
	}

	// return true if and only if this Transferable supports the specified DataFlavor.
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavor.equals(flavors[i])) return true;
		}
		return false;	
	}

	//	return an object which represents the data to be transferred.
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(DNDHelper.workflowFigureDataFlavor)) {
			return m_figure;
		}
		throw new UnsupportedFlavorException(flavor);

	}

	public boolean isCorrect() { return true; }

	public Image getDragImage() { 
		return dragImage; 
	}

	public Figure getFigure() { 
		return m_figure; 
	}

	public static FigureDragSelection transfert(FigureDragSelection other) {
		return new FigureDragSelection(other);
	}

}
