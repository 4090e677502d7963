package ch.dunes.gui.editor;

import ch.dunes.model.type.TypeQualifierValue;

import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Contract for a single-value editor. Callers pass type qualifiers through setupEditor, then call
 * revalidateEditor to evaluate them, and read the result with getEditorValue. Listeners are told
 * of user changes through ActionEvents carrying the command set by setActionCommand; setName lets
 * one listener tell several editors apart. Setting a value with setEditorValue is not a user
 * change. getComponent may return the editor itself, so the same instance can serve as both
 * renderer and editor.
 */
public interface Editor extends Inspector {

    /**
     * Sets the value of the editor.
     * This will update the Editor to display the value
     * set in parameter.
     *
     * @param val the object this editor will display
     */
    public void setEditorValue(Object val);

    /**
     * Returns the actual component for the editing.
     *
     * @param editableMode flag set to true if the abstraction of the application enables this Editor
     * @param isSelected true if the Editor should have the selected look, false otherwise
     * @return the actual shown JComponent
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected);

    /**
     * Gives the editor its type qualifiers and the OGNL map used to evaluate them.
     */
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap);

    /**
     * Returns the actual editor value.
     *
     * @return the new value you wish to give back to caller.
     */
    public Object getEditorValue();

    /**
     * Callback to finish the edition.
     */
    public void endEdition();

    /**
     * Returns how many click are needed to start editing
     * with this editor.
     *
     * @return the number of click to edit, typically 1 or 2.
     */
    public int clickCount();

    /**
     * Sets if the Editor can edit the field.
     * @param editable flag set to true if the abstraction of the application enables this Editor
     */
    public void setEditable(boolean editable);

    /**
     * Adds a listener for this editor.  This events will
     * be fired for example when we select a object in a dropdown.
     * @param listener the lister you wish to receive ActionEvents
     */
    public void addActionListener(ActionListener listener);

    /**
     * Removes a listener for this editor.  This events will
     * be fired for example when we select a object in a dropdown.
     * @param listener the lister you wish to receive ActionEvents
     */
    public void removeActionListener(ActionListener listener);

    /**
     * Sets the current Event action command to this.  This events will
     * be fired for example when we select a object in a dropdown.
     * @param actionCommand the action command fired with ActionEvent thru the call to actionPerformed.
     */
    public void setActionCommand(String actionCommand);

    /**
     * Allows the editor to be identified with a specific name
     * so once we get an event from an editor we know who fired it.
     * @param name the name of this Editor
     */
    public void setName(String name);

    /**
     * Returns the name of the Editor set with the setName() method.
     * @return String name of this editor.
     */
    public String getName();

    /**
     * Forces the Editor to revalidate in case value depends on other Editors values.
     */
    public void revalidateEditor();

    /**
     * Select all the content of the editor.
     */
    public void selectAll();
}
