/*
 * Turns error strings into user messages through the Errors resource bundle loaded by Localizator,
 * and supplies localized titles for unknown, undefined and general errors.
 */
package ch.dunes.gui;

import ch.dunes.util.Localizator;

public class ErrorMessages {

  private static Localizator _localizator = new Localizator(ErrorMessages.class.getClassLoader(), "ch/dunes/gui/resources/Errors");
  
  private ErrorMessages() {
    // not instanciatable
  }
  
  /**
   * A null input gives an empty message, and a string that is a resource key gives its
   * translation. Otherwise the text after the first colon is returned, so "IO:disk full" gives
   * "disk full", and a string without a colon comes back unchanged.
   */
  public static String getErrorDescription(String errorString) {
    String message;
    
    if(errorString == null) {
      message = "";
    } else if(_localizator.hasKey(errorString)) {
      message = _localizator.getResourceString(errorString);
    } else {
      int idx = errorString.indexOf(":");
      if(idx != -1) {
        message = errorString.substring(idx + 1, errorString.length());
      } else {
        message = errorString;
      }  
    }
    
    return message;
  }

  public static String getUnknownErrorString() {
    return _localizator.getResourceString("UNKNOWN_ERROR_TITLE");
  }
  
  public static String getUndefinedErrorString() {
    return _localizator.getResourceString("UNDEFINED_ERROR_TITLE");
  }
  
  public static String getErrorStringTitle() {
    return _localizator.getResourceString("ERROR_TITLE");
  }

}
