/*
 * Starts figure drags from a component by registering for move or copy drag gestures and asking
 * its delegate which FigureDragSelection to drag. It publishes that selection in FigureDnDCenter
 * and starts the drag with itself as listener. When the drop ends it reports the outcome to the
 * delegate and clears the shared selection, so targets see a selection only during a drag.
 */
package ch.dunes.gui.workflow.editor.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

public class FigureDragSource
	implements DragGestureListener, DragSourceListener
{

	private FigureDragSourceDelegate delegate = null;
	private boolean enabled = true;
	
	
	public FigureDragSource(FigureDragSourceDelegate d, Component c) {
		if (d == null) throw new IllegalArgumentException("Delegate cannot be null !!");
		if (c == null) throw new IllegalArgumentException("Component cannot be null !!");
		delegate = d;

		DragSource dragSource = DragSource.getDefaultDragSource();
		
		dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);
		

	}
    
    
	public void dragGestureRecognized(DragGestureEvent dge) {
    	// While disabled no drag begins, and a null selection from the delegate also means no
    	// drag.
    	if(!isEnabled()) return;
		FigureDragSelection selection = delegate.getDragableObject(this, dge.getDragOrigin(), dge.getTriggerEvent().getModifiers());
		if (selection != null) {
			// Published before startDrag so drop targets can read it from their first event.
			FigureDnDCenter.getSharedCenter().setSelection(selection);
			dge.startDrag(null, selection.getDragImage(), new Point (0,0), selection, this);
		}
	}
    
	public void dragEnter(DragSourceDragEvent dsde) {

	}

	public void dragOver(DragSourceDragEvent dsde) {
		dsde.getDragSourceContext().setCursor(null);
	}

	public void dropActionChanged(DragSourceDragEvent dsde) { }

	public void dragExit(DragSourceEvent dse) { }

	public void dragDropEnd(DragSourceDropEvent dsde) {
		delegate.dragEnd(this, dsde.getDropSuccess(), dsde.getDropAction());
		FigureDnDCenter.getSharedCenter().setSelection(null);
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


}
