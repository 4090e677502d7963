/*
 * Puts attribute collections on the system clipboard as an AttributeSelection holding their XML,
 * and reads them back by parsing that XML with AttributeSelection.fromXml. A single instance is
 * handed out by getSharedClipboard and registers itself as clipboard owner; losing ownership needs
 * no action.
 */
package ch.dunes.model;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.List;

/**
 * This class allows to serialize collection of ch.dunes.model.Attribute object into the clipboard, or to retrieve these
 * from the clipboard
 */
public class AttributeClipboard implements ClipboardOwner {

    /**
     * A shared instance
     */
    private static AttributeClipboard _shared;

    /**
     * Nothing to do
     */
    private AttributeClipboard() {
    }

    /**
     * Retrieve the xml content inside the clip board and tries to get the corresponding attributes
     * 
     * @return
     */
    public List<Attribute> getAttributesFromClipboard() {

        // Stays null when the clipboard is empty, when it lacks the attribute flavor, or when
        // reading or parsing fails; the failure is only printed.
        List<Attribute> attributes = null;
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents(null);
        if (t != null) {
            // The flavor is checked on the clipboard first, so getTransferData is only asked for
            // data it should hold.
            if (clipboard.isDataFlavorAvailable(AttributeSelection.attributeValueDataFlavor)) {
                try {
                    String xmlObjectCollection = (String) t.getTransferData(AttributeSelection.attributeValueDataFlavor);
                    attributes = AttributeSelection.fromXml(xmlObjectCollection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return attributes;
    }

    /**
     * Write in this clip board the xml attribute references for this object collection
     * 
     * @param attributes
     */
    public void setAttributesToClipboard(Collection<Attribute> attributes) {
        // This instance becomes the clipboard owner; its lostOwnership does nothing.
        Transferable t = new AttributeSelection(attributes);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, this);
    }

    /**
     * Write in this clip board the xml attribute references for this object collection
     * 
     * @param attributes
     */
    public void setAttributesToClipboard(Attribute[] attributes) {
        Transferable t = new AttributeSelection(attributes);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, this);
    }

    public boolean hasAttributesInClipboard() {
        // Checks only the flavor, so getAttributesFromClipboard can still return null if the
        // content fails to parse.
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(
            AttributeSelection.attributeValueDataFlavor);
    }

    @Override
    public void lostOwnership(Clipboard arg0, Transferable arg1) {
        // Nothing to do
    }

    public static AttributeClipboard getSharedClipboard() {
        // Created on the first call; later calls return the same instance.
        if (_shared == null) {
            _shared = new AttributeClipboard();
        }
        return _shared;
    }

}
