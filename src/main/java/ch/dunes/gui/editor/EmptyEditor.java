/*
 * Implements Editor as a transparent, empty panel: its setters and listener methods do nothing, it
 * never holds a value, it reports 0 for clickCount and it returns itself as its component.
 */
package ch.dunes.gui.editor;

import ch.dunes.model.type.TypeQualifierValue;

import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EmptyEditor extends JPanel implements Editor {

  public EmptyEditor( ) {
    setOpaque( false );
  }

  public void setEditorValue(Object val) {

  }

  /**
   * Ignores both flags and always returns this same panel.
   */
  public JComponent getComponent( boolean editableMode, boolean isSelected ) { return this; }

  public void setupEditor( TypeQualifierValue[] tqv, Map<String, ?> ognlMap ) {

  }

  /**
   * Always returns null, whatever was passed to setEditorValue.
   */
  public Object getEditorValue() { return null; }

  public void endEdition() { }

  public int clickCount() { return 0; }

  public void setEditable( boolean f ) { }

  public void addActionListener( ActionListener l ) { }

  public void removeActionListener( ActionListener l ) { }

  public void setActionCommand(String val) { }

  /**
   * Ne valide pas son layout
   */
  public void revalidateEditor() {  }

  public void selectAll( ) {

  }

}
