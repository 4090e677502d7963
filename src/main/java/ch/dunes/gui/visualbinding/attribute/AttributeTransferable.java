package ch.dunes.gui.visualbinding.attribute;

import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.model.Attribute;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable carrying an attribute during drag and drop operations
 */
public class AttributeTransferable implements Transferable {

    /**
     * transient, so Java serialization skips the attribute.
     */
    private transient Attribute parameter = null;

    // possible data flavor
    private DataFlavor[] flavors = {
        VisualDNDHelper.workflowVisualDataFlavor
    };

    /**
     * Constructor method
     * @param param the attribute to transfer
     */
    public AttributeTransferable(Attribute param) {
        // With a null attribute, the shared workflow flavor stays the only flavor offered and the
        // transferred data is null.
        if(null != param) {
            parameter = param;
            // The offered flavor is derived from the attribute's class name.
            flavors[0] = VisualDNDHelper.getDataFlavor(param.getClass().getName());
        }
    }
    /**
     * Constructor method
     * @param other the transferable to copy the attribute from
     */
    public AttributeTransferable(AttributeTransferable other) {
        // Copies only the attribute. The flavor list keeps its initial value, the shared workflow
        // flavor.
        this.parameter = other.parameter;
    }
    /**
     * To make a clone of the existant transferable data flavor
     */
    public DataFlavor[] getTransferDataFlavors() {
        // Returns a copy so callers cannot replace entries in this transferable's own array.
        return flavors.clone();
    }
    /**
     * The method is supposed to check the flavorable when the transfair operation are occured
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * To return the data of transferable
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The shared workflow flavor and the offered flavors yield the attribute. Any other flavor throws.
        if (flavor.equals(VisualDNDHelper.workflowVisualDataFlavor) || isDataFlavorSupported(flavor)) {
            return parameter;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }

    }
    /**
     * Tells whether the transferable is correct
     * @return always true
     */
    public boolean isCorrect() {
        return true;
    }
    /**
     * To return the called Param
     * @return the Param
     */
    public Attribute getParam() {
        return parameter;
    }
    /**
     * To make a copy of the other transferable
     * @param other is the object copy from
     * @return AttributeTransferable
     */
    public static AttributeTransferable transfert(AttributeTransferable other) {
        return new AttributeTransferable(other);
    }
}
