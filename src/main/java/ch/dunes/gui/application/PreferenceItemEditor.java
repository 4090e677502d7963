package ch.dunes.gui.application;

/**
 * The editing component of a PreferenceItem: it shows and gives back the preference as text.
 */
interface PreferenceItemEditor {
  public void setEditable(boolean editable);

  public void setStringValue(String value);

  public String getStringValue();
}
