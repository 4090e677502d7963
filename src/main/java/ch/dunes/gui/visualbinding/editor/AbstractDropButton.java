/*
 * Abstract base for buttons that act as drop targets: it styles the button with the grey border,
 * font and colours and registers itself as its own drop listener, leaving all five
 * DropTargetListener callbacks to subclasses. A public statut flag is kept alongside, and setting
 * it through setStatut repaints the button.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.InAttributeVisualDropButton;
import ch.dunes.gui.visualbinding.utils.SpecialButtonBorder;
import ch.dunes.util.Localizator;

import java.awt.datatransfer.SystemFlavorMap;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JButton;
import javax.swing.TransferHandler;

public abstract class AbstractDropButton extends JButton implements DropTargetListener {

	public AbstractDropButton() {
		super(_localizator.getResourceString( "ADD_BINDINGS"));
		setFocusPainted(false);
	    setBorderPainted(true);
	    setBorder(new SpecialButtonBorder(UIUtils.dunesGrayBorder));
        setRolloverEnabled(true);
        setFont(UIUtils.getNormalTextFont());
        setForeground(UIUtils.dunesGrayTextAction);
	}
	
	 /**
	  * This field initializer runs after JButton's constructor and before the rest of this
	  * constructor's body, so the button is already a valid component when the DropTarget attaches
	  * to it.
	  */
	 public DropTarget target = new DropTarget(
	            this, // component
	            TransferHandler.COPY_OR_MOVE, // actions
	            this, // drop target listener
	            true, // active
	            SystemFlavorMap.getDefaultFlavorMap()); // flavor map
	  
	
	
	/**
	 * Writing the public field directly skips the repaint that setStatut performs.
	 */
	public boolean statut;
	
	public abstract void dragEnter(DropTargetDragEvent arg0);
	public abstract void dragOver(DropTargetDragEvent arg0);
	public abstract void dropActionChanged(DropTargetDragEvent arg0);
	public abstract void dragExit(DropTargetEvent arg0);
	public abstract void drop(DropTargetDropEvent arg0);
	
	public DropTarget getTarget (){
		return target;
	}
	
	/**
	 * Only replaces the field; the DropTarget created at construction stays attached to the
	 * component.
	 */
	public void setTarget (DropTarget target){
		this.target = target;
	}	
	public boolean isStatut(){
		return statut;
	}
	
	public void setStatut(boolean statut){
		this.statut=statut;
		repaint();
	}
	

    /**
     * Resolves the resource bundle through another class's loader.
     */
    private static Localizator _localizator = new Localizator(InAttributeVisualDropButton.class
            .getClassLoader(), "ch/dunes/gui/visualbinding/editor/VisualBinding");
    
}
