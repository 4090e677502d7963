/*
 * Takes workflow figure drops on a component by forwarding drag events to a
 * FigureDragTargetDelegate. Entry is allowed only while FigureDnDCenter holds a selection, so only
 * drags started by a FigureDragSource are taken. The delegate judges each position during dragOver
 * and performs the drop. A drop is accepted only when the transferred data is a Figure, and the
 * delegate then receives the shared selection rather than the transferred object.
 */
package ch.dunes.gui.workflow.editor.dnd;

import ch.dunes.diagram.Figure;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.IOException;

public class FigureDragTarget implements DropTargetListener {
	private FigureDragTargetDelegate delegate = null;
	private Component target;

	public FigureDragTarget(FigureDragTargetDelegate d, Component c) {
		if (d == null) throw new IllegalArgumentException("Delegate cannot be null !!");
		if (c == null) throw new IllegalArgumentException("Component cannot be null !!");
		delegate = d;
		target=c;
		// The active DropTarget attaches itself to the component, so no reference to it is kept.
		new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap());
	}

	public void drop(DropTargetDropEvent e) {
		DataFlavor dunesFlavor = DNDHelper.workflowFigureDataFlavor;
		DataFlavor currentFlavor[] = e.getCurrentDataFlavors();

		Transferable tr = e.getTransferable();
		Object dragged = null;
		try {
			dragged = tr.getTransferData(DNDHelper.workflowFigureDataFlavor);
			}
			catch (UnsupportedFlavorException ufe) {
				e.rejectDrop();
				dragExit(e);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (InvalidDnDOperationException ioe) {
				e.rejectDrop();
				dragExit(e);
				return;
			}

			if(dragged instanceof Figure) {
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

				String bufferResult = null;
				try { 
					// The delegate's answer decides whether the drop completed; any exception it
					// throws completes the drop as failed.
					if(delegate.dropFigure(this, FigureDnDCenter.getSharedCenter().getSelection(), e.getLocation(), e.getDropAction()))
        	   			e.dropComplete(true);
					else e.dropComplete(false);
				}
				catch(Exception ioe) {
					ioe.printStackTrace();
					e.dropComplete(false);
				}
								
        	} else {
				e.rejectDrop();
				dragExit(e);
			}
				
	}

	public void dragEnter(DropTargetDragEvent e) {

		if(FigureDnDCenter.getSharedCenter().getSelection() != null){
			delegate.dragFigureEnter(this, FigureDnDCenter.getSharedCenter().getSelection(), e.getLocation());
		}
		else {	
			e.rejectDrag();
		}

	}

	public void dragExit(DropTargetEvent e) {
		delegate.dragFigureExit(this, null);
	}

	public void dragOver(DropTargetDragEvent e) {
		e.getCurrentDataFlavors();
		DropTarget dt = (DropTarget) e.getSource();
		// The delegate gets only the location and action here, no selection; returning false
		// rejects the drag at this point.
		if (!delegate.dragFigureOver(this, null, e.getLocation(), e.getDropAction())) {
			e.rejectDrag();
		}
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		dragOver(e);
	}
}
