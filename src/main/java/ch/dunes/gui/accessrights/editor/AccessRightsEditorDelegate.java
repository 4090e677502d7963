package ch.dunes.gui.accessrights.editor;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;

import java.util.ArrayList;

/**
 * Told by an AccessRightsEditor of the access rights the user adds or removes, asked for new ones,
 * and handed the errors.
 */
public interface AccessRightsEditorDelegate {
    public void accessRightInserted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner);

    public void accessRightDeleted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner);

    /**
     * @return the access rights to add (for instance for users or groups the user picked), or null
     */
    public ArrayList<AccessRights> createNewAccessRights(AccessRightsEditor editor, IAccessRightsOwner owner);

    public void handleAccessRightsEditorError(AccessRightsEditor editor, Exception e);
}
