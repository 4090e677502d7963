/*
 * Boots the application on a background thread. start shows a splash screen except on Linux,
 * prints the runtime and VM names, then runs this object on a new thread. run has the reader parse
 * the application description, makes the result the default application and initializes it. It
 * then reports progress on the shared progress window, fires the start callbacks and hides the
 * splash. The constructor sets the SAX driver property, the exception consumer and the static
 * resource bundle, which each new instance reloads.
 */
package ch.dunes.gui.application.xml;

import ch.dunes.gui.ProgressWindow;
import ch.dunes.gui.SplashScreen;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.exception.ExceptionDialogLauncher;
import ch.dunes.util.DynamicInfo;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class AppLoader implements Runnable 
{
	private static ResourceBundle bundle = null;
	private SplashScreen sc = null;
	private String[] executionArguments;
    
	ApplicationReader appReader = null;

    public AppLoader(ApplicationReader reader, String[] args) 
	{
    	// Only fills in the SAX driver when none is configured, so a value given at launch wins.
    	if(System.getProperty("org.xml.sax.driver") == null)
    	{
    		// Assign a default XML parser
    		String className = "org.apache.xerces.parsers.SAXParser";
    		System.out.println("Default XML parser not set, use : " + className);
    		System.setProperty("org.xml.sax.driver", className);
    	}
    	
        executionArguments = args;
		ExceptionCenter.getDefaultCenter().setDefaultExceptionConsumer(new ExceptionDialogLauncher());
        appReader = reader;
        bundle = PropertyResourceBundle.getBundle("ch.dunes.gui.application.xml.AppLoader", 
        		Locale.getDefault(), getClass().getClassLoader());
    }
	
    public void run() 
	{
		try
		{
			appReader.doParsing();
		}
		catch(Exception e)
		{        			
			e.printStackTrace();
			Application.initError(e);
		}
        Application app = appReader.getCurrentApplication();
		Application.setDefaultApplication(app);
        app.initialize();

        String infoText = app.getApplicationTitle();
        
        ProgressWindow.getSharedProgressWindow().setMainText(infoText);
        ProgressWindow.getSharedProgressWindow().setValues(0, infoText, getResourceString("STARTING_TEXT"));
        app.applicationStarted(executionArguments);
        app.applicationDidStart();
	      hideSplash();
    }


    public void start() 
	{
		if(!System.getProperty("os.name").toLowerCase().contains("linux"))
			{
				displaySplash();			
			}

			// Print runtime information
			System.out.println("Running infos");
			System.out.println("Runtime :" + System.getProperty("java.runtime.name"));
			System.out.println("VM Name :" + System.getProperty("java.vm.name"));

        Thread t = new Thread(this, "Application loader");
		try
		{
			t.start();
		}
		catch(Exception e)
		{
			Application.initError(e);
		}
    }

    /**
     * Returns the key itself when no bundle is loaded, and the key in brackets when the bundle
     * lacks it, e.g. "STARTING_TEXT" becomes "[STARTING_TEXT]".
     */
    public String getResourceString(String value)
    {
    	String result = value;
    	if(bundle != null)
    	{
    		try
    		{
    			result = bundle.getString(value);
    		}
    		catch(MissingResourceException e)
    		{
    			result = "[" + value + "]";
    		}
    	}
    	
    	return result;
    }
    
	private void displaySplash() 
	{
		// Falls back to the bundled splash image when DynamicInfo names none.
		String imagePath = DynamicInfo.getSplashName();
		if(imagePath == null)
			{
			imagePath = "ch/dunes/gui/graphics/images/splash.png";
			}

		sc = new SplashScreen(imagePath);
			sc.run();
	}

	private void hideSplash() 
	{
		// Repeats the Linux test from start, so sc is hidden only where displaySplash created it.
		if(!System.getProperty("os.name").toLowerCase().contains("linux"))
		{
			sc.setVisible(false);
      }
	}
}
