/*
 * Contract for editors that show configurable placeholder text when no value is set.
 */
package ch.dunes.gui.editor;

public interface ChooserEditor {
    public void setNotSetText(String notSetText);

    public String getNotSetText();
}
