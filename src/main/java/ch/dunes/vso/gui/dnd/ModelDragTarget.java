package ch.dunes.vso.gui.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * This class defines the destination of the drag and drop.
 * ModelDragTarget is declared as a DropTarget associated to a particular component
 * on which all the DragAndDrop operations will be done.
 * This class has a delegate implementing DragTargetDelegate (see the drag and drop
 * as a delegation pattern).
 * The call to the delegate methods will be done on methods dragEnter, dragExit, dragOver, drop
 * see documentation for the DropTarget for more details on the difference beteen 
 * dragEnter vs dragOver methods.
 * 
 * The Drop method will be called when the mouse as been released and the associated component
 * accepts a Drop.
 * ModelDragTarget will call acceptDrop() on the incoming DropTargetDropEvent and then will call
 * the dropObject() from the delegate. The result is passed to dropComplete()
 * on the wrapped DropTargetDropEvent.
 * 
 * If the dropped data is not a dunes object, the drop is rejected and <code>dragExit()</code>
 * is called, so the DragTargetDelegate is notified of this.
 * 
 */
public class ModelDragTarget implements DropTargetListener {
	
	/**
	 * Set once in the constructor and never null afterwards.
	 */
	private DragTargetDelegate delegate = null; 

	/**
	 * Constructor for class ModelDragTarget.
	 * @param d the delegate to notify method call
	 * @param c the component to watch for dnd.
	 */
	public ModelDragTarget(DragTargetDelegate d, Component c){

		if(d == null)
			throw new IllegalArgumentException("Delegate cannot be null !!");

		if(c == null )
			throw new IllegalArgumentException("Component cannot be null !!");

		delegate = d;
		
		// The DropTarget attaches itself to the component, so no reference is kept. It is active
		// at once and accepts copy or move.
		new DropTarget(c,DnDConstants.ACTION_COPY_OR_MOVE,this,true, SystemFlavorMap.getDefaultFlavorMap());
	}//constructor

	/**
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop(DropTargetDropEvent e) {

		DataFlavor dunesFlavor = DNDHelper.idHolderDataFlavor;
    
		DataFlavor flavs[] = e.getCurrentDataFlavors();

		String dunesObjectClass = null;
        for (int t = 0; t < flavs.length;t ++)
        {
        	DataFlavor f = flavs[t];
        	// Later matches overwrite earlier ones. A trailing dunes flavor without the class
        	// parameter, such as idHolderDataFlavor, leaves the class null and the drop is
        	// rejected.
        	if (f.getMimeType().startsWith(DNDHelper.DUNES_MIME_TYPE))
        		dunesObjectClass = f.getParameter(DNDHelper.DUNES_CLASS_PARAMETER);
        }
        
		Transferable tr = e.getTransferable();

		if(dunesObjectClass != null){
			
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

 			String bufferResult = null;
			
			try {
				
				// Reads through the Unicode text flavor and decodes with that flavor's charset,
				// the same charset ModelObjectSelection.getTransferData encodes with.
				InputStream iStream = (InputStream)tr.getTransferData(DataFlavor.getTextPlainUnicodeFlavor()); 
				
				String encoder = DataFlavor.getTextPlainUnicodeFlavor().getParameter("charset");
				InputStreamReader reader = new InputStreamReader (iStream, Charset.forName (encoder));
				BufferedReader stringReader = new BufferedReader (reader);
				// Only the first line is kept, so the transferred text must be on one line.
				bufferResult = stringReader.readLine();
			} catch (Exception ex) {
				// On a read failure bufferResult stays null. The selection built from it is then
				// not correct but is still handed to the delegate.
				ex.printStackTrace();
			}
			
			try{
				ModelObjectSelection objectSelection;
				objectSelection = new ModelObjectSelection(bufferResult);

				// report to the event whether the delegate handled the dropped object
				if(delegate.dropObject(this, objectSelection, e.getLocation(), e.getDropAction()))
					e.dropComplete(true);
				else
					e.dropComplete(false);

			}catch(Exception ioe){
				ioe.printStackTrace();
			}
		}else{
			// Rejecting alone would not notify the delegate, so dragExit is called to undo what
			// objectEnter set up.
			e.rejectDrop();
			this.dragExit(e);
		}//if
	}//drop

	/**
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent e) {
		delegate.objectEnter(this);
	}//dragEnter

	/**
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent e) {
		delegate.objectExit(this);
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent e) {
		DataFlavor flavs[] = e.getCurrentDataFlavors();

		String dunesObjectClass = null;
        for (int t = 0; t < flavs.length;t ++)
        {
        	DataFlavor f = flavs[t];
        	if (f.getMimeType().startsWith(DNDHelper.DUNES_MIME_TYPE))
        		dunesObjectClass = f.getParameter(DNDHelper.DUNES_CLASS_PARAMETER);
        }
   
        // The class name comes from the flavor, so the delegate decides before any data is
        // transferred.
        if(dunesObjectClass != null){
			if(delegate.acceptObject(this, dunesObjectClass, e.getLocation(),e.getDropAction()))
				e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else
				e.acceptDrag(DnDConstants.ACTION_NONE);
		}else
			e.rejectDrag();

	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent e) {
		// A changed drop action is checked again exactly like a move over the target.
		dragOver(e);
	}
}
