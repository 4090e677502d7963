/*
 * Builds the scripting version string by joining major, minor and patch with dots, giving 3.1.0.
 */
package ch.dunes.model;

public class ScriptingConstants {

    @SuppressWarnings("boxing")
    public static String getScriptingVersion(){
    	Integer maj = 3;
    	Integer min = 1;
    	Integer patch = 0;
    	return maj.toString() + '.' + min.toString() + '.' + patch.toString();
    }
}
