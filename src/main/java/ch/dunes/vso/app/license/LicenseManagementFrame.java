/*
 * Builds a window hosting a LicenseElementPanel bound to a license factory, and adds an uneditable
 * suffix to the title when the factory denies management rights or the rights check throws. Window
 * bounds are read from the default application's rectangle preference during construction and
 * saved back when the window is closing. The panel is refreshed each time the window is activated.
 */
package ch.dunes.vso.app.license;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.model.license.ILicenseFactory;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class LicenseManagementFrame extends JFrame
{
    protected Localizator _localizator = new Localizator(
    	LicenseElementPanel.class.getClassLoader(),
    	"ch/dunes/vso/app/license/LicensePanel");

    private LicenseElementPanel licenseElementPanel;


	public LicenseManagementFrame(
		JFrame parent, ILicenseFactory factory)
	{
		// A null parent throws NullPointerException here, before anything else is set up.
		setIconImage(parent.getIconImage());

    	boolean editable = false;
    	// Any exception from the rights check is printed and leaves editable false, so a failed
    	// check produces the uneditable title.
    	try
    	{
			editable = factory.hasLicenseManagementRights();
		}
    	catch (Exception e1)
    	{
			e1.printStackTrace();
		}

    	String title =
			_localizator.getResourceString("LICENSES_MANAGER_TITLE") +
			(editable?"":" - " + _localizator.getResourceString("UNEDITABLE"));

		setTitle(title);

		// The panel is created here, before the listener is added, so licenseElementPanel is
		// already set when windowActivated first fires.
		initialize(factory);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (Application.getDefaultApplication() != null)
				{
					// Uses the same key that initialize reads, so the next frame reopens at these
					// bounds.
					Application.getDefaultApplication().setRectanglePreferences(
						"LICENSES_MANAGER_FRAME", getBounds());
				}
			}
			public void windowActivated(WindowEvent e)
			{
				licenseElementPanel.refresh();
			}
		});
	}

	public LicenseElementPanel getLicenseElementPanel()
	{
		return licenseElementPanel;
	}

	protected void initialize(ILicenseFactory factory)
	{
    	licenseElementPanel = new LicenseElementPanel();
    	licenseElementPanel.setFactory(factory);

    	getContentPane().setLayout(new BorderLayout());
    	getContentPane().add(licenseElementPanel);

	// get previous size and location
		// restore size and location
		Rectangle frame = null;
		// Without braces only the next assignment is guarded; with no default application, frame
		// stays null and the fallback size is used.
		if(Application.getDefaultApplication() != null)

			frame = Application.getDefaultApplication().getRectanglePreference("LICENSES_MANAGER_FRAME");
		if(frame != null)
			setBounds(frame);
		else
		{
			// Fallback when no bounds are stored: a 640 by 480 window centred on screen.
			setSize(640, 480);
			UIUtils.centerWindow(this);
		}

	}
}
