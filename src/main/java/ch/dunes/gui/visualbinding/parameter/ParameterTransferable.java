package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable carrying a workflow parameter during drag and drop.
 */
public class ParameterTransferable implements Transferable{

	/**
	 * Transient, so the parameter is not written when this object is serialized.
	 */
	private transient ScriptModuleParameter parameter = null;

	//Data Flavors
	private final static String DUNES_XML_NAME = "dunes-object";

	/**
	 * Each instance owns its array, so replacing flavors[0] affects only that instance.
	 */
	private DataFlavor flavors[] = {VisualDNDHelper.workflowVisualDataFlavor};

	public ParameterTransferable(ScriptModuleParameter param) {
		if(param!=null){
			parameter = param;
			// A null param keeps the default flavor and leaves parameter null.
			flavors[0] = VisualDNDHelper.getDataFlavor((param.getClass().getName()));
		}
        }

    /**
     * Returns an array of flavors in which it can provide the data.
     */
	public DataFlavor[] getTransferDataFlavors() {
		// A copy is returned so that callers cannot change the flavors of this object.
		return flavors.clone();
	}

	/**
	 * Returns whether or not the specified data flavor is supported for
	 * this object.
     *
	 * @param flavor the requested flavor for the data
	 * @return boolean indicating whether or not the data flavor is
	 *         supported
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i=0;i<flavors.length;i++)
			if (flavor.equals(flavors[i])) return true;

		return false;
	}

    /**
	 * Returns an object which represents the data to be transferred.
	 *
	 * @param flavor the requested flavor for the data
	 * @exception UnsupportedFlavorException if the requested data flavor is
	 *              not supported.
	 */
	public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
		// workflowVisualDataFlavor and the flavors listed by getTransferDataFlavors yield data.
		if (flavor.equals(VisualDNDHelper.workflowVisualDataFlavor) || isDataFlavorSupported(flavor)){
			return parameter;
		}
		else throw new UnsupportedFlavorException(flavor);
	}

	public boolean isCorrect() {
		return true;
	}

	public ScriptModuleParameter getParam() {
		return this.parameter;
	}

	public static ParameterTransferable transfert(ParameterTransferable trans){
		return  new ParameterTransferable(trans);
	}

	/**
	 * Only the parameter reference is copied. The flavors array keeps its field initializer value.
	 */
	public ParameterTransferable(ParameterTransferable trans) {
		parameter = trans.parameter;
	}
}
