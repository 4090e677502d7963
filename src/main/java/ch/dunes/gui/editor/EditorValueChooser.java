/*
 * Shows a modal dialog where the user enters one value of a given type, using the editor that
 * EditorFactory builds for that type. The constructor calls createUI, which creates the editor,
 * places it beside a label, adds Cancel and OK buttons and binds Escape to cancel. show loads the
 * initial value, sizes and centers the dialog, then blocks in setVisible until an action disposes
 * it. It returns the resultCode that those actions set, and getEditorValue then reads the edited
 * value. chooseObject wraps this whole sequence in one call.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.IVSOFactoryClient;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/*
 *
 * Chooser de valeurs par panels
 *
 *
 */
public class EditorValueChooser extends JDialog implements ActionListener {

	/**
	 * Indique : OK
	 */
	public static final int RESULT_OK = 1;

	/**
	 * Indique : ABORT
	 */
	public static final int RESULT_CANCEL = -1;

	private Editor editor;

	private JLabel titleLabel;

	private JButton okButton;

	private JButton cancelButton;

	private IVSOFactoryClient factory;

	private String type;

	/**
	 * Starts as cancel, so closing the window without pressing either button makes show report
	 * RESULT_CANCEL.
	 */
	private int resultCode = RESULT_CANCEL;

	private static ResourceBundle _resourceBundle = null;

	/**
	 * Loads the DialogPanel bundle for the default locale once and caches it. If the bundle is
	 * missing, the error is printed and null is returned, and the next call tries to load it
	 * again.
	 */
	public static ResourceBundle getResourceBundle() {
		if (_resourceBundle == null)
			try {

				_resourceBundle = PropertyResourceBundle.getBundle(
						"ch/dunes/gui/resources/DialogPanel", Locale
								.getDefault(), StringChooser.class
								.getClassLoader());

			} catch (MissingResourceException e) {
				e.printStackTrace();
			}
		return _resourceBundle;
	}

	/**
	 * Field initializers run before the constructor body, so both button labels are looked up in
	 * the bundle as soon as an instance is created.
	 */
	private Action actionCancel = new AbstractAction(getResourceBundle()
			.getString("CANCEL_BUTTON"), null) {
		public void actionPerformed(ActionEvent e) {
			// resultCode must be set before dispose, because dispose ends the modal wait in show,
			// which then returns this field.
			resultCode = RESULT_CANCEL;
			dispose();
		}
	};

	private Action actionAccept = new AbstractAction(getResourceBundle()
			.getString("OK_BUTTON"), null) {
		public void actionPerformed(ActionEvent e) {
			resultCode = RESULT_OK;
			dispose();
		}
	};

	/**
	 * Constructeur
	 * 
	 * @param owner
	 *            Frame parent
	 */
	public EditorValueChooser(Frame owner, String type, IVSOFactoryClient factory) {
		super(owner, true);
		this.type = type;
		this.factory = factory;
		createUI();
		addWindowListener(new WindowAdapter() {

			// Focus and selection are applied only once the window is open, so the editor can take
			// keyboard focus and its initial value is already selected for overtyping.
			public void windowOpened(WindowEvent e) {
				editor.getComponent(true, false).requestFocus();
				editor.selectAll();
			}

		});
	}

	public EditorValueChooser(Dialog owner, String type, IVSOFactoryClient factory) {
		super(owner, true);
		this.type = type;
		this.factory = factory;
		createUI();
		addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				editor.getComponent(true, false).requestFocus();
				editor.selectAll();
			}

		});
	} // constructeur

	/**
	 * show Lit le resultat de l'utilisateur
	 * 
	 * La valeur passee en parametre sera la valeur initiale de l'editeur.
	 * 
	 * 
	 * @return RESULT_OK si l'utilisateur accepte la valeur
	 */
	public int show(String title, String label, Object initialValue) {
		setTitle(title);
		if (initialValue != null) {
			editor.setEditorValue(initialValue);
		} else {
			editor.setEditorValue(null);
		}
		// The label always gets " : " appended; for example, "value" is shown as "value : ".
		titleLabel.setText(label + " : ");
		// The height is fixed at 85 pixels, while the width is the packed width plus 150; for
		// example, a packed width of 200 gives a 350 by 85 dialog.
		int h = 85;
		pack();
		int w = this.getWidth() + 150;

		this.setSize(w, h);
		this.setResizable(false);

		UIUtils.centerWindow(this); // centrage par rapport a l'application
		// Because the dialog is modal, this call blocks until one of the actions disposes it, so
		// resultCode is read only after that.
		this.setVisible(true);
		return resultCode;
	}

	private void createUI() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(UIUtils.dunesGray50);
		// The editor comes from the shared factory, so an unknown or null type yields an
		// uneditable editor instead of an error.
		editor = EditorFactory.getSharedFactory().createEditorForType(type);
		// Only an SDKEditor receives the client factory; when factory is null, as in chooseObject,
		// the editor is left without one.
		if ((factory != null) && (editor instanceof SDKEditor)) {
			((SDKEditor) editor).setFactory(factory);
		}
		titleLabel = ControllerHelper.getCommonLabel("");
		mainPanel.add(titleLabel, BorderLayout.WEST);
		mainPanel.add(editor.getComponent(true, false), BorderLayout.CENTER);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// Binding with WHEN_IN_FOCUSED_WINDOW lets Escape cancel the dialog whichever component
		// inside it has focus.
		editor.getComponent(false, false).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		editor.getComponent(false, false).getActionMap().put("cancel", actionCancel);
	}

	/**
	 * Constructeur de barre de boutons
	 * 
	 * @return JPanel Barre de boutons
	 */
	private JPanel createActionPanel() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();

		// The grid has one row of two cells: Cancel takes the left cell and OK the right, and the
		// panel sits at EAST so the pair is right-aligned.
		GridLayout layout = new GridLayout(1, 2);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);

		cancelButton = getCommonButton(actionCancel);
		cancelButton.setPreferredSize(new Dimension(80, 24));
		// Neither button can become the root pane's default button, so pressing Enter does not
		// trigger OK or Cancel through that mechanism.
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);
		okButton = getCommonButton(actionAccept);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);
		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesGray50);
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();
		return fullPanel;
	}

	/*
	 * Bouton commun avec bordure
	 * 
	 * @return JButton
	 */
	private JButton getCommonButton(Action a) {
		JButton result = UIUtils.getActionButton(a);
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);
		Border outB = null;
		// The outer line border wraps an inner padding of 4 pixels on the left and right.
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
		// Each button also reports to this dialog's actionPerformed, in addition to the Action it
		// was built from.
		result.addActionListener(this);
		return result;
	}

	/**
	 * Lit la commande
	 */
	public void actionPerformed(ActionEvent event) {
		// Only the commands "cmd.ok" and "cmd.cancel" are handled; any other command is ignored
		// and leaves resultCode unchanged.
		String action = event.getActionCommand();
		if (action.equals("cmd.ok")) {
			resultCode = RESULT_OK;
			dispose();
		} else if (action.equals("cmd.cancel")) {
			resultCode = RESULT_CANCEL;
			dispose();
		}
	}

	/**
	 * Useful after show returns; it reads the editor's current value whether or not the user
	 * accepted it.
	 */
	public Object getEditorValue() {
		return editor.getEditorValue();
	}

	public static Object chooseObject(Frame owner, String type, String title, Object initialValue) {
		// Passes no factory, so SDK-typed editors opened here get none. Returns the chosen value,
		// or null if the user cancelled.
		EditorValueChooser ch1 = new EditorValueChooser(owner, type, null);
		return ch1.show(title, "value", initialValue) == RESULT_OK ? ch1.getEditorValue() : null;
	}

	public static void main(String[] args) {
		// Demo entry point: opens an empty frame, then a chooser for the "SecureString" type, and
		// prints either the value or CANCEL.
		JFrame mainF = new JFrame();
		mainF.setBounds(100, 100, 300, 300);
		mainF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainF.setVisible(true);
		EditorValueChooser ch1 = new EditorValueChooser(mainF, "SecureString", null);
		int ret = ch1.show("Choose secure string", "value", null);
		if (ret == EditorValueChooser.RESULT_OK) {
			System.out.println("Result : " + ch1.getEditorValue());
		} else {
			System.out.println("CANCEL");
		}
	}

}
