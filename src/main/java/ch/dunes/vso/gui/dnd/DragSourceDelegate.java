package ch.dunes.vso.gui.dnd;

import java.awt.Point;

/**
 * ModelDragSource starts a drag only when getDragableObject returns a non-null selection whose
 * isCorrect() is true. Otherwise the gesture is silently dropped.
 */
public interface DragSourceDelegate {
	
	/**
	 * Return the selection to drag according to the drag origin.
	 * <p>
	 * Depending on the dragOrigin this method should return the right
	 * selection to be dragged.
	 * 
	 * @param source the drag source
	 * @param dragOrigin the location of the drag origin
	 * @param triggerEventModifiers the mouse click modifiers
	 * @return A selection to drag. <code>null</code> if nothing
	 *	 is to be dragged
	 *
	 * @see ch.dunes.vso.gui.dnd.ModelObjectSelection
	 */
	public ModelObjectSelection getDragableObject(ModelDragSource source, 
								 				  Point dragOrigin, int triggerEventModifiers);

	/**
	 * Called when the drag and drop operation is finished.
	 * 
	 * @param source the ModelDragSource that did this gesture
	 * @param sucessfull <code>true</code> if a drop happened otherwise <code>false</code>
	 * @param dropAction one of the DnDConstants.ACTION_XXXX
	 */
	public void dragEnd(ModelDragSource source, boolean sucessfull, int dropAction);
}
