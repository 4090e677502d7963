/*
 * Carries one validation finding with a severity, title and description, and nests the Severity
 * enum that ranks findings as Info 0, Warning 1 and Error 2. Its fields are public and mutable, so
 * callers read and assign them directly with no accessors.
 */
package ch.dunes.vso.sdk.conf;

import java.io.Serializable;

/**
 * POJO used to return an array of configuration errors during validateConfiguration()
 *
 */
public class ConfigurationError implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Takes its value from the constructor argument, so a null passed there leaves severity null.
	 */
	public Severity severity = Severity.Info;
    public String title;
    public String description;

    public ConfigurationError(Severity severity, String title, String description)
    {
        this.severity = severity;
        this.title = title;
        this.description = description;
    }

    /**
     * The possible error levels for the plug-in.
     */
    public enum Severity implements Serializable
    {
        /**
         * UI will be displayed at ConfigurationEditor
         */
        Info(0),
        /**
         *  UI will be displayed at ConfigurationEditor
         */
        Warning(1),
        /**
         * UI will be displayed at ConfigurationEditor
         * plugin will be auto-disabled
         */
        Error(2);
        
		private static final long serialVersionUID = 1L;
		
        /**
         * Codes rise with seriousness, Info 0, Warning 1 and Error 2, so getValue() >=
         * Warning.getValue() picks out Warning and Error.
         */
        private int value;

        Severity(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
}
