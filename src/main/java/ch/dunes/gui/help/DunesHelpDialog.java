/*
 * Builds a top-level window holding one DunesHelpPanel, framed by a 4-pixel margin and a gray
 * line. The constructor only lays out the panel. Each time show() runs, the shared PagesModel
 * loads its default book from the help directory and is handed to the panel, so the tree is filled
 * just before the window appears. The main method sets the help directory system property before
 * showing the window, because the default book is read from that property.
 */
package ch.dunes.gui.help;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Simple stand alone frame to display help
 */

public class DunesHelpDialog extends JFrame {
	private static Localizator _localizator = new Localizator(DunesHelpDialog.class.getClassLoader(), "ch/dunes/gui/help/HelpPanel");

	private DunesHelpPanel	helpPanel;

	public DunesHelpDialog() {
		this(null);
	}

	public DunesHelpDialog(JFrame owner) {
		if(owner != null)
			this.setIconImage(owner.getIconImage());
		this.setTitle(_localizator.getResourceString("DIALOG_TITLE"));
		initialize();
	}

	/**
	 * Initialize the dialog after having set the options
	 */

	private void initialize() {
		this.helpPanel = new DunesHelpPanel();

		EmptyBorder margin = new EmptyBorder(4, 4, 4, 4);
		LineBorder border = new LineBorder(UIUtils.dunesGrayBorder);
		// The empty margin is the outer border, so the gray line is drawn 4 pixels inside the
		// panel's edge.
		CompoundBorder cborder = new CompoundBorder(margin, border);

		helpPanel.setBorder(cborder);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.helpPanel, BorderLayout.CENTER);
	}

	public void show() {
		// This runs on every show, so the default book is read from disk again each time the
		// window opens.
		PagesModel.getCommonHelpModel().initDefaultHelpDirectory();
		this.helpPanel.setPagesModel(PagesModel.getCommonHelpModel());
		super.show();
	}

	/**
	 * Test area
	 */

	public static void main(String args[]) {
		UIUtils.setDunesLookAndFeel();

		// Fill the system properties with default help dir in order to load
		// the default help pages
		Properties systemProperties = System.getProperties();
		// This must be set before show(), because initDefaultHelpDirectory reads the property at
		// that point.
		systemProperties.put("ch.dunes.help-dir", "c:/temp");

		DunesHelpDialog help = new DunesHelpDialog();

		// ! Test code only
		PagesModel.getCommonHelpModel().addHelpDirectory("SOPS", "c:/temp");
		help.setSize(640, 480);

		UIUtils.centerWindow(help);
		help.show();
		// Closing this test window ends the JVM.
		help.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
