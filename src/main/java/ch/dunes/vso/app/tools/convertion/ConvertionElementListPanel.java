/*
 * Shows ConvertionElement objects in a two-column generic list of owner and change description,
 * with the message also given as the single information entry. Every callback casts its object to
 * ConvertionElement, so only those may be listed.
 */
package ch.dunes.vso.app.tools.convertion;

import ch.dunes.vso.list.GenericListPanel;

public class ConvertionElementListPanel extends GenericListPanel {


  @Override
  protected void initialize() {
    super.initialize();
  }

  @Override
  protected String[] getInformationKeys(Object anObject) {
    return new String[] { _localizator.getResourceString("DESCRIPTION") };
  }

  @Override
  protected String[] getInformationValues(Object anObject) {
    ConvertionElement convertionElement = (ConvertionElement) anObject;
    return new String[] { convertionElement.getMessage() };
  }

  @Override
  protected String[] getColumnsTitle() {
    return new String[] { _localizator.getResourceString("OWNER_COLUMN"), _localizator.getResourceString("INFO_COLUMN") };
  }

  @Override
  protected Object getObjectValue(Object anObject, int column) {
    // Column 0 gives the owner icon-and-name pair and column 1 the element icon and message;
    // unlike getCellValue, column 1 always builds a pair even when the icon is null.
    ConvertionElement convertionElement = (ConvertionElement) anObject;
    switch (column) {
    case 0:
      return convertionElement.getOwnerDisplayInfo();
    case 1:
      return new Object[] { convertionElement.getIcon(), convertionElement.getMessage() }; 
    default:
      return "";
    }
  }

  @Override
  protected Comparable getComparisonValue(int column, Object anObject) {
    // Sorting uses the plain owner name and message text rather than the icon pairs shown in the
    // cells.
    ConvertionElement convertionElement = (ConvertionElement) anObject;
    switch (column) {
    case 0:
      return convertionElement.getOwnerDisplayName();
    case 1:
      return convertionElement.getMessage();
    default:
      return "";
    }
  }

  @Override
  protected boolean matchSearch(Object anObject, String aString) {
    // Search matches only the owner name, never the message text.
    String displayname = ((ConvertionElement)anObject).getOwnerDisplayName();
    return matchInputString(displayname, aString);
  }

}
