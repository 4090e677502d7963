/*
 * Copies TypeQualifierValue lists to and from the system clipboard through TQValueSelection, which
 * carries them as an XML string under its own data flavor. All access goes through one shared
 * instance, which also registers itself as the clipboard owner.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.Vector;

public class PresentationClipboard implements ClipboardOwner {
    /**
     * Instances are created only through getSharedClipboard.
     */
    private PresentationClipboard() {
        // nothing
    }

    /**
     * Returns the QualiferValues from the system clipboard.
     * Returns null on failure or if the data in the clipboard do not contain any
     * TypeQualifierValues.
     */
    public Vector<TypeQualifierValue> getQualifierValuesFromClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = clipboard.getContents(null);
        if (transferable != null) {
            // The flavor is checked before reading, so clipboard content of another kind returns
            // null without an attempt to parse it. A parse or transfer failure is printed and also
            // gives null.
            if (clipboard.isDataFlavorAvailable(TQValueSelection.typeQualifierValueDataFlavor)) {
                try {
                    return TQValueSelection.fromXml((String)transferable.getTransferData(TQValueSelection.typeQualifierValueDataFlavor));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Sets the given collection of TypeQualifierValue to the system's clipboard.
     */
    public void setQualifierValuesToClipboard(Collection<TypeQualifierValue> selection) {
        TQValueSelection value = new TQValueSelection(selection);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // This object becomes the clipboard owner; losing ownership later triggers no action.
        clipboard.setContents(value, this);
    }

    /**
     * Returns true if the clipboard contains data related to TypeQualifierValue.
     * Does not garantee that the data is a list of TypeQualifierValues but
     * suggests it.
     */
    public boolean hasQualifierValuesInClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        return clipboard.isDataFlavorAvailable(TQValueSelection.typeQualifierValueDataFlavor);
    }

    public void lostOwnership(Clipboard clipboard, Transferable transferable) {
    }

    private static PresentationClipboard _shared;
    /**
     * Created on the first call and reused after that.
     */
    public static PresentationClipboard getSharedClipboard() {
        if (_shared == null) {
            _shared = new PresentationClipboard();
        }
        return _shared;
    }
}
