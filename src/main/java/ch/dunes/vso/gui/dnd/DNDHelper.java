/*
 * Holds drag-and-drop flavor constants: a generic flavor for the dunes MIME type, and per-object
 * flavors whose parameter names the object's class.
 */
package ch.dunes.vso.gui.dnd;

import ch.dunes.model.IModelObject;

import java.awt.datatransfer.DataFlavor;

public class DNDHelper {
	private DNDHelper() {	}

	public static String DUNES_MIME_TYPE = "dunes/dunes-object"; //$NON-NLS-1$

	public static String DUNES_CLASS_PARAMETER = "dunes-classes"; //$NON-NLS-1$

	public static final DataFlavor idHolderDataFlavor = new DataFlavor(DUNES_MIME_TYPE,
			"Dunes Object Transfere"); //$NON-NLS-1$

	/**
	 * For an object of class a.B the MIME type becomes "dunes/dunes-object; dunes-classes=a.B".
	 */
	public static DataFlavor getDataFlavor(IModelObject object) {
		return new DataFlavor(DUNES_MIME_TYPE + "; " + //$NON-NLS-1$
								DUNES_CLASS_PARAMETER + "=" + //$NON-NLS-1$
								object.getClass().getName(), object.getClass().getName());
	}
}
