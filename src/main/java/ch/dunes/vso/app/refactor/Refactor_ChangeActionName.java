/*
 * Holds the localizator for the refactor message bundle, loaded through the class loader of
 * Action_DuplicateScriptModule, and a static execute entry point that takes the application frame.
 */
package ch.dunes.vso.app.refactor;

import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.controller.Action_DuplicateScriptModule;

public class Refactor_ChangeActionName {
      
    public static Localizator _localizator = new Localizator(Action_DuplicateScriptModule.class.getClassLoader(), "ch/dunes/vso/app/refactor/Refactor");


    
    @SuppressWarnings("unused")
    public static void execute(VSOApplicationFrame basis) {
  } // execute

}
