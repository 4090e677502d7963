package ch.dunes.vso.gui.dnd;

import java.awt.Point;

/**
 * Callbacks from ModelDragTarget. acceptObject runs on every dragOver and on drop-action changes.
 * objectExit also follows a drop that was rejected for lacking a dunes flavor. The boolean from
 * dropObject is passed to dropComplete.
 */
public interface DragTargetDelegate {

	/**
	 * Called when a dunesObjectSelection is dragged over the target.
	 * 
	 * @param target the <code>ModelDragTarget</code> that received the ACTION
	 */
	void objectEnter(ModelDragTarget target);

	/**
	 * Called when a dunesObjectSelection leaves the drag target.
	 * @param target the <code>ModelDragTarget</code> that received the ACTION
	 */
	void objectExit(ModelDragTarget target);
	
    /**
     * Called while a drag operation is ongoing over the target, to decide
     * whether the dragged object may be dropped at the given location.
     *
     * @param target the <code>ModelDragTarget</code> that received the ACTION
     * @param objectClassName the class name of the dragged object
     * @param location the <code>Point</code> in the drop site receiving the drop.
     * @param action this current offered source drop action
     * @return <code>true</code> if the drag is accepted
     */
	boolean acceptObject(ModelDragTarget target, String objectClassName, Point location, int action);

	/**
     * Called from <code>dnd.ModelDragTarget</code> method of <code>drop</code>.
     * 
     * @param target the <code>ModelDragTarget</code> that received the objectSelection
     * @param objectSelection the <code>ModelObjectSelection</code> dropped
     * @param location the <code>Point</code> in the drop site receiving the drop.
     * @param action this current offered source drop action
     * @return if the drop operation performed sucessfully
     */
    boolean dropObject(ModelDragTarget target, ModelObjectSelection objectSelection, 
    				   Point location, int action);
}
