/*
 * Shows a modal dialog that previews a package before import and lets the user accept or cancel
 * it. showImporter loads the package either from a local file's bytes or from a server-side path
 * through the factory. It puts a PackageImportView in the center under a header naming the file
 * and package, then blocks in showChooser until windowAction hides the dialog. Cancel, Accept and
 * closing the window all end in windowAction, which stores a result in resultValue; showImporter
 * returns the import only when that result is not -1.
 */
package ch.dunes.gui.pkg;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class PackageImporterDialog  extends JDialog {
	/**
	 * Resource strings come from the PackageImportView bundle, loaded through that class's loader.
	 */
	private static final Localizator _localizator 		= new Localizator( PackageImportView.class.getClassLoader(),
																  "ch/dunes/gui/pkg/PackageImportView");

	/**
	 * Starts at -1 and is overwritten by windowAction or disposeWithValue; showChooser returns it
	 * once the dialog is hidden.
	 */
	public int resultValue = DEFAULT_RESULT_VALUE;
	private Component initialFocusOwner = null;
	/**
	 * buttons, names and returnValues are parallel arrays: the button at index i shows names[i]
	 * and yields returnValues[i].
	 */
	private JButton[] buttons = null;
	private String[] names = null;
	private int[] returnValues = null;

	private Component content;
	private HyperTextArea headerArea;

	private static String DEFAULT_ACTION = "cmd.action.cancel";
	private static int DEFAULT_RESULT_VALUE = -1;


	public PackageImporterDialog(Frame parent) {
		super(parent, _localizator.getResourceString("DIALOG_TITLE"), true);
		initizlize();
	}

	public PackageImporterDialog(Dialog parent) {
		super(parent, _localizator.getResourceString("DIALOG_TITLE"), true);
		initizlize();
	}

	private void initizlize()
	{
		// The order pairs labels with results: index 0 is Cancel with -1 and index 1 is Accept
		// with 1, and the buttons appear left to right in this order.
		String[] actions 	= { _localizator.getResourceString("CANCEL")
							  ,_localizator.getResourceString("ACCEPT")};
		int[]    options   	= {-1, 1};

		setButtonNames(actions);
		setButtonValues(options);

		initComponents();
		// The buttons must exist before initComponents, which lays them out and picks the first as
		// focus owner.
		pack();
	}

	public void pack() {
		super.pack();
		int w = this.getWidth();
		int h = this.getHeight();
		// Adds 200 pixels to the packed width and keeps the packed height; showImporter later
		// overrides this with setSize(800, 480).
		this.setSize(w+200, h);
	}

	private void setButtonNames(String[] names)
	{
		this.names = names;
		buttons = new JButton[names.length];
		for (int t=0;t<names.length;t++) {
			buttons[t] = getCommonButton(names[t], t);
		}
	}

	private void setButtonValues(int[] values)
	{
		returnValues = values;
	}

	private void equalizeButtonSizes() {
		String[] labels = names;
		Dimension maxSize = new Dimension (0,0);
		Rectangle2D textBounds = null;
		Dimension textSize = null;
		FontMetrics metrics = buttons[0].getFontMetrics(buttons[0].getFont ());

		Graphics g = getGraphics();
		for (int i = 0; i < labels.length; i++)
		{
			textBounds = metrics.getStringBounds(labels[i], g);
			maxSize.width = Math.max(maxSize.width, (int)textBounds.getWidth());
			maxSize.height = Math.max( maxSize.height,(int)textBounds.getHeight() );
		}

		// Set buttons sizes
		Insets insets = buttons[0].getBorder().getBorderInsets(buttons[0]);
		maxSize.width +=  insets.left+insets.right + 24;
		maxSize.height +=  insets.top+insets.bottom + 6;

		for (int t=0; t<buttons.length;t++) {
			buttons[t].setPreferredSize((Dimension)maxSize.clone());
			buttons[t].setMaximumSize((Dimension)maxSize.clone());
		}
	}

	private  JButton getCommonButton(String name, int pos) {
		// Commands look like "cmd.pos.0" and never equal DEFAULT_ACTION, so windowAction resolves
		// button clicks by looking up the event source.
		String cmd = "cmd.pos." + pos;
		JButton result =  UIUtils.getActionButton(name, cmd, null, this);
		// The mnemonic is the label's first character, so a label must be non-empty or charAt
		// throws.
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);

		result.setBorderPainted(true);
		Border outB  = null;
		if (pos != -1) {
			outB = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);
		}
		else {
			outB = new EmptyBorder(0, 1, 0, 0);
		}
		// Inner padding of 4 pixels on the left and 12 on the bottom and right, inside the outer
		// border.
		Border intB = BorderFactory.createEmptyBorder( 0, 4, 12,12);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);

		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				windowAction(event);
			}
		});
		return result;
	}

	private Border getButtonBorder() {
		Border bBorder = new EmptyBorder (2,6,2,6);

		Border inBorder01 = new EtchedBorder(EtchedBorder.LOWERED
			,ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, 0.1f)
			,ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, -0.1f));
		Border inBorder = new CompoundBorder(inBorder01, bBorder);


		Border outBorder = new EmptyBorder(0,2,0,2);

		return new CompoundBorder(outBorder, inBorder);
	}

	private void initComponents() {
		setResizable(true);
		Container mainC = getContentPane();
		mainC.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
		mainC.setLayout(new java.awt.BorderLayout());

		this.getAccessibleContext().setAccessibleDescription("Dunes dialog frame" );
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent event){
				// Focus goes to the stored component only on the first open; clearing the field
				// makes later window events skip this.
				if (initialFocusOwner != null) {
                    initialFocusOwner.requestFocus();
					initialFocusOwner = null;
				}
			}
			public void windowClosing(WindowEvent event){
				Window w = event.getWindow();
				// Closing the window is turned into the cancel command, so it always yields -1.
				ActionEvent e = new ActionEvent(w, 10, DEFAULT_ACTION);
				windowAction(e);
			}
		});

		// Header Area
		headerArea = new HyperTextArea();
		headerArea.setOpaque(false);
		headerArea.setEnabled(true);
		headerArea.setEditable(false);
		Border inBorder  = new EmptyBorder(4, 4, 4, 4);
		Border outBorder = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
		Border fullBorder = new CompoundBorder(outBorder, inBorder);
		headerArea.setBorder(fullBorder);
		mainC.add(headerArea, BorderLayout.NORTH);

		// Button Area
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setOpaque(true);
		buttonPanel.setBackground(VSOUIUtils.dunesControlBackground);
		// Width 0 still fills the window, because the SOUTH region of a BorderLayout stretches
		// horizontally; only the 30-pixel height counts.
		buttonPanel.setPreferredSize(new Dimension(0, 30));

		JPanel layoutPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		layoutPanel.setOpaque(false);
		for (int t=0;t<buttons.length;t++) {
			layoutPanel.add(buttons[t]);
			if (t<buttons.length-1) {
			}
		}
		buttonPanel.add(layoutPanel, BorderLayout.EAST);

		mainC.add(buttonPanel, BorderLayout.SOUTH);

		// The first button, Cancel, receives initial focus.
		initialFocusOwner = buttons[0];
	}

	/**
	 * Matches by identity and returns -1 for any component that is not one of this dialog's
	 * buttons.
	 */
	private int getIndexOfButton(JButton button) {
		for (int t=0;t<buttons.length;t++) {
			if (buttons[t] == button) return t;
		}
		return -1;
	}

	private void windowAction(ActionEvent event) {
		String cmd = event.getActionCommand();
		Object src = event.getSource();

		// The command is checked before the source, so a synthesized close event gives -1 whatever
		// its source. Clicking Accept gives index 1 and a result of returnValues[1] = 1; clicking
		// Cancel gives index 0 and a result of -1.
		if (cmd.equals(DEFAULT_ACTION)) {
			resultValue = DEFAULT_RESULT_VALUE;
		}
		else if (src instanceof JButton) {
			int index = getIndexOfButton((JButton)src);
			if (index!=-1) {
				this.resultValue = returnValues[index];
 			}
 			else {
				resultValue = DEFAULT_RESULT_VALUE;
			}
 		}

		// Hiding the dialog ends the modal setVisible(true) call in showChooser, which then reads
		// resultValue.
		setVisible (false);
		dispose ();
	}

	public void setHeaderText(String value) {
		headerArea.setText(value);
	}

	public int showChooser() {
 		// Both constructors make the dialog modal, so this call blocks until windowAction or
 		// disposeWithValue hides it.
 		setVisible (true);
		return resultValue;
	}

	public static PackageImport showImporter(Window main
			                                ,IVSOFactoryClient factory
                                            ,String file
                                            ,boolean local) throws IOException, DunesServerException {
		PackageImporterDialog chooser = null;
 		PackageImportView  view = new PackageImportView();

		PackageImport imp = null;

		// Local files are read from the client disk and sent as bytes; otherwise the path is
		// handed to the server to resolve.
		if (local) {
			FileInputStream input	= new FileInputStream(file);
			// The file length only sets the starting buffer capacity.
			int size				= (int)new File(file).length();
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			try {
				ByteArrayHelper.fillOutputStream(input, out, 10240);
			}
			finally {
				// The input stream is closed even when the copy throws.
				input.close();
			}
			imp = factory.extractPackageImportFromFileData(out.toByteArray());
		}
		else {
			imp = factory.extractPackageImportFromServerFile(file);
		}

 		// When no import can be extracted, no dialog is shown and the caller gets null.
 		if (imp==null) return null;

		// The header is markup shown by HyperTextArea: the file path in bold, then the package
		// name.
		String header = "<b>" + file + "</b><p>Package : " + imp.getToImportPackage().getName();

  		// A Frame or a Dialog owns the dialog; any other main window gives an ownerless dialog.
  		if (!(main instanceof Dialog)) {
			chooser = new PackageImporterDialog((Frame)(main instanceof Frame ? main : null));
		}
		if (main instanceof Dialog) {
			chooser = new PackageImporterDialog((Dialog)main);
		}
		chooser.setContent(view);
		chooser.setSize(800, 480);
		chooser.setHeaderText(header);
		view.setEntries(factory, imp.getElements(), null);

		final PackageImportView fView = view;
		chooser.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e){
				// Loading of the view starts only once the window is open, not while the dialog is
				// being built.
				fView.startup();
			}
		});
 		UIUtils.centerWindow(chooser);

		// -1 comes from Cancel, from closing the window or from an unknown button source; any
		// other result returns the extracted import.
		if (chooser.showChooser()==-1) return null;
		return imp;
	}

	public Component getContent() {
		return content;
	}

	public void setContent(Component component) {
		this.content = component;
		// The component fills the CENTER region, between the header and the button bar.
		getContentPane().add(component, BorderLayout.CENTER);
	}

	/**
	 * dispose also hides the window, so a caller blocked in showChooser resumes and gets this
	 * value.
	 */
	public void disposeWithValue(int value) {
		resultValue = value;
		dispose();
	}

	public void setActionEnabled(int index, boolean enabled) {
		// Indexes follow the button order (0 Cancel, 1 Accept); an index past the last button is
		// ignored.
		if (index<buttons.length) {
			buttons[index].setEnabled(enabled);
		}
	}
}
