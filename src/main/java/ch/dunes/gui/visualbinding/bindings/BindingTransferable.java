/*
 * Wraps one BindingElement for AWT drag and drop, reporting a single flavor that VisualDNDHelper
 * derives from the element's class name and returning the same element object when asked for that
 * flavor or the shared workflow flavor.
 */
package ch.dunes.gui.visualbinding.bindings;

import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.model.workflow.BindingElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * DnD - Transferable, Datentransport
 *
 */
public class BindingTransferable implements Transferable {

    /**
	 * transfered data 
	 */
	private transient BindingElement parameter = null;
	private static final String DUNES_XML_NAME = "dunes-object";
	/**
	 * Each instance gets its own one-slot array, so the constructor can overwrite slot 0 without
	 * affecting other transferables.
	 */
	private DataFlavor[] flavors = { VisualDNDHelper.workflowVisualDataFlavor };

	public BindingTransferable(BindingElement param) {
		if (param != null) {
	         parameter = param;
		     // With a null element the default shared workflow flavor stays in place.
		     flavors[0] = VisualDNDHelper.getDataFlavor(param.getClass().getName());
		}
	}

	
	public BindingTransferable(BindingTransferable other) {
		// Only the element is taken over; the copy keeps the default workflow flavor array.
		this.parameter = other.parameter;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		// A clone is returned so callers cannot replace this object's flavor.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		// The shared workflow flavor and any reported flavor yield the data.
		if (flavor.equals(VisualDNDHelper.workflowVisualDataFlavor) || isDataFlavorSupported(flavor)) {
			return this.parameter;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public boolean isCorrect() {
		return true;
	}

	public BindingElement getParam() {
		return parameter;
	}
	public static BindingTransferable transfert(BindingTransferable other) {
		return new BindingTransferable(other);
	}
}
