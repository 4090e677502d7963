package ch.dunes.vso.gui.dnd;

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

/**
 * Starts drags from one component, offering copy or move, and forwards selection and end-of-drag
 * to the delegate.
 */
public class ModelDragSource implements DragGestureListener, DragSourceListener{

    /**
     * The class implementing the DragSourceDelegate.
     * The gesture will invoke methods of this delegate when a drag gesture
     * is done, and when a drop() is done.
     */
    private DragSourceDelegate delegate = null;
    
    /**
     * Constructor for class ModelDragSource.
     * 
     * @param d the class implementing method associated with drag gesture.
     * @param c the component to watch
     * 
     * @throws IllegalArgumentException if one of the parameter is null
     */
	public ModelDragSource(DragSourceDelegate d, Component c){

		// Both arguments are checked before the recognizer is created, so a failed constructor
		// registers nothing.
		if(d == null )
			throw new IllegalArgumentException("Delegate cannot be null !!");
		
		if(c == null)
			throw new IllegalArgumentException("Component cannot be null !!");

		this.delegate = d;

		DragSource dragSource = DragSource.getDefaultDragSource();

		// both copy and move are offered as possible actions
		dragSource.createDefaultDragGestureRecognizer(c,
			DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
	 */
	public void dragGestureRecognized(DragGestureEvent dge){
		// The origin is in the watched component's coordinates. The trigger modifiers let the
		// delegate choose a different selection.
		ModelObjectSelection objectSelection = delegate.getDragableObject(this,dge.getDragOrigin(),
											 dge.getTriggerEvent().getModifiers());

		// The drag always starts with the copy cursor and the selection's image, which may be
		// null, at offset (0,0).
		if(objectSelection != null && objectSelection.isCorrect())
			dge.startDrag(DragSource.DefaultCopyDrop, objectSelection.getDragImage(),
						  new Point(0,0), objectSelection,this);
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragEnter(DragSourceDragEvent dsde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragOver(DragSourceDragEvent dsde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
	 */
	public void dragExit(DragSourceEvent dse) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Runs for both successful and failed drops.
		delegate.dragEnd(this, dsde.getDropSuccess(), dsde.getDropAction());
	}
}
