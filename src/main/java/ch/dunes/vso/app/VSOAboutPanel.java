/*
 * Builds a modal about dialog over a background image. readAppInfo resolves the version and build
 * strings. initialize then places a table of version and JVM details, a wrapped legal text and a
 * link button in a TableLayout grid. The dialog closes on a mouse click on the dialog or on a
 * window close request. Whenever it is deactivated, it brings itself back to the front. initialize
 * calls readAppInfo itself as its second step, so the fields are filled before the table values
 * are built.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOAbstractButtonUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.net.BrowserOpener;
import ch.dunes.util.DynamicInfo;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import layout.TableLayout;

/**
 * The about panel of the application
 * 
 */
public class VSOAboutPanel extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by readAppInfo before the attribute table is built; shown as the first value row.
	 */
	private String version = null;

	private String buildNumber = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent frame
	 */
	public VSOAboutPanel(JFrame parent) {
		// Modal, so setVisible blocks the caller until the dialog is disposed, which main below
		// relies on.
		super(parent, true);
		initialize();
	}

	/**
	 * Version precedence: DynamicInfo's application version, when non-null, overrides the value
	 * from the default Application. That value itself falls back to "Unknown" when no default
	 * application exists. The build number falls back to "Internal" when DynamicInfo has none.
	 */
	private void readAppInfo() {
		if (Application.getDefaultApplication() != null) {
			version = Application.getDefaultApplication().getVersionString();
		} else {
			version = "Unknown";
		}
		if (DynamicInfo.getApplicationVersion() != null) {
			version = DynamicInfo.getApplicationVersion();
		}
		buildNumber = DynamicInfo.getBuildNumber();
		if (buildNumber == null)
			buildNumber = "Internal";
	}

	/**
	 * Initialise l'objet.
	 */
	public void initialize() {
		setResizable(false);
		// Must run before the values array below is built, since that array reads version and
		// buildNumber.
		readAppInfo();
		getContentPane().setLayout(new GridLayout(1, 1));
		ImagePanel insidePanel = new ImagePanel();
		Image image = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/AboutBackground-465x465.jpg").getImage();
		insidePanel.setBackImage(image);
		insidePanel.setOpaque(true);
		setSize(new Dimension(image.getWidth(this), image.getWidth(this)));

		// Columns come first: a 20 px left margin, a fill column for content and a 10 px right
		// margin. Rows: an 80 px top band, a fill row for the attributes, a minimum-size row for
		// the legal text and a 34 px row for the button. In TableLayout, -1 means fill and -3
		// means minimum size.
		double[][] sizes = new double[2][];
		sizes[0] = new double[] { 20, -1, 10 };
		sizes[1] = new double[] { 80, -1, -3, 34 };
		TableLayout layout1 = new TableLayout(sizes);
		insidePanel.setLayout(layout1);

		getContentPane().add(insidePanel);

		SimpleAttributeView attributeView = new SimpleAttributeView();
		attributeView.setOpaque(false);

		// keys and values are parallel arrays: entry n of keys labels entry n of values, so both
		// must keep the same length and order.
		String[] keys = new String[] { "Version", "Build Number",
				"Java VM Vendor", "Java VM Version" };

		String[] values = new String[] { version, buildNumber,
				System.getProperty("java.vm.vendor"),
				System.getProperty("java.version") };

		attributeView.setAttributes(keys, values);
		// "1,1" is column 1, row 1: the fill cell inside the margins, below the top band.
		insidePanel.add(attributeView, "1,1");

		// Legal text
		String legalText = "Copyright \u00a9 1998-2010 Example Corp, Inc. All rights reserved.\n\nProtected by one or more U.S. Patent Nos.\n" + 
			"6,075,938, 6,397,242, 6,496,847, 6,704,925, 6,711,672, 6,725,289, 6,735,601, 6,785,886, 6,789,156, 6,795,966, 6,880,022, 6,944,699, 6,961,806, 6,961,941, 7,069,413, " + 
			"7,082,598, 7,089,377, 7,111,086, 7,111,145, 7,117,481, 7,149,843, 7,155,558, 7,222,221, 7,260,815, 7,260,820, 7,269,683, 7,275,136, 7,277,998, 7,277,999, 7,278,030, " + 
			"7,281,102, 7,290,253, 7,343,599, 7,356,679, 7,409,487, 7,412,492, 7,412,702, 7,424,710, 7,428,636, 7,433,951, 7,434,002, 7,447,854, 7,475,002, 7,478,173, 7,478,180, " + 
			"7,478,218, 7,478,388, 7,484,208, 7,487,313, 7,487,314, 7,490,216, 7,500,048, 7,506,122, 7,516,453, 7,529,897, 7,555,747, 7,577,722, 7,581,064, 7,590,982, 7,594,111, " + 
			"7,603,704, 7,606,868, 7,620,766, 7,620,955, 7,624,240, 7,636,831; patents pending.\n\n" + 
			"Example Corp, the Example Corp \"boxes\" logo and design, Virtual SMP and VMotion are registered trademarks or trademarks of Example Corp, Inc. in the United States " + 
			"and/or other jurisdictions. All other marks and names mentioned herein may be trademarks of their respective companies.\n";
		
		// Read-only, word-wrapped and transparent so the background image shows under the text; it
		// goes in the minimum-size row 2.
		JTextArea legalArea = new JTextArea(legalText);
		legalArea.setFont(VCOFonts.LEGAL_ABOUT);
		legalArea.setUI(new VMOTextAreaUI());
		legalArea.setLineWrap(true);
		legalArea.setWrapStyleWord(true);
		legalArea.setOpaque(false);
		legalArea.setEditable(false);
		insidePanel.add(legalArea, "1,2");

		// Web site button
		JButton showDunesWebSite = UIUtils.getActionButton(new AbstractAction(" ") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowserOpener.openUrl("http://www.vendor.example");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		showDunesWebSite.setUI(new VMOAbstractButtonUI());
		showDunesWebSite.setOpaque(false);
		showDunesWebSite.setHorizontalAlignment(SwingConstants.RIGHT);
		insidePanel.add(showDunesWebSite, "1,3");

		// A click on the dialog's own surface closes it.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				// Each time the modal dialog loses activation it raises itself again, keeping it
				// above its parent.
				toFront();
			}
		});
		// pack sizes the dialog from its content's preferred size; centering comes after so it
		// uses that final size.
		pack();
		UIUtils.centerWindow(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	/**
	 * main test
	 * 
	 * @param args
	 *            option, unused
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame mainFrame = new JFrame("TEST");
		mainFrame.setBounds(100, 100, 500, 500);
		mainFrame.setVisible(true);
		JTextField field = new JTextField();
		mainFrame.getContentPane().add(field);

		VSOAboutPanel panel = new VSOAboutPanel(mainFrame);
		// Blocks until the modal dialog is disposed, after which the test program exits.
		panel.setVisible(true);
		System.exit(0);
	}
}
