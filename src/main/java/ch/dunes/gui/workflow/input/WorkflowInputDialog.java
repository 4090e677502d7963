/*
 * Shows a modal dialog in which the user fills in the inputs a workflow asks for, then reports
 * whether they submitted and what they entered. The constructors store the input and build the
 * panels. The central input view is seeded with the token's current attribute stack, which is
 * fetched from the server through the input's factory. Every view change re-runs validation, which
 * enables or disables the submit button and shows the error text. showDialog blocks until the
 * dialog is disposed and returns 1 for submit or -1 otherwise. getWorkflowTokenAttributes then
 * reads the entered values back as string-typed token attributes.
 */
package ch.dunes.gui.workflow.input;

import ch.dunes.gui.ShadedPanel;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class WorkflowInputDialog extends JDialog implements ActionListener, PresentationInputViewListener {
	/**
	 * One shared resource bundle supplies the window title, heading and button labels for all
	 * instances.
	 */
	private static Localizator _localizator = new Localizator(WorkflowInputDialog.class.getClassLoader(), "ch/dunes.gui.workflow.input.WorkflowDialogs");
	/**
	 * Starts at -1 so closing the window without pressing a button reads as a cancel; only the
	 * submit command sets it to 1.
	 */
	private int result = -1;
	private WorkflowInput workflowInput = null;
	private PresentationInputView inputView;
	
	private JButton okButton;
	private JButton cancelButton;
	private JTextArea titleLabel;
	private JLabel errorLabel;
	
	/**
	 * The third argument true makes the dialog modal, which is what lets showDialog block until
	 * the user finishes.
	 */
	public WorkflowInputDialog(JFrame owner, WorkflowInput wInput) {
		super(owner, _localizator.getResourceString("INPUT_WINDOW_TITLE"), true);
		workflowInput = wInput;
		initialize();
	}
	
	public WorkflowInputDialog(JDialog owner, WorkflowInput wInput) {
		super(owner, _localizator.getResourceString("INPUT_WINDOW_TITLE"), true);
		workflowInput = wInput;
		initialize();
	}
	
	private void initialize() {
		// Setup of the input view is deferred until the window is actually opened, not done at
		// construction.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				inputView.setup();
			}
		});
		
		// The main panel must be built first because it creates inputView, which the following
		// steps use.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createMainPanel());
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		getContentPane().add(createTitlePanel(), BorderLayout.NORTH);
		
		// viewDidChange needs okButton and errorLabel, so it can only run after createActionPanel;
		// calling it with null sets the initial button and error state before any edit happens.
		inputView.revalidateAllEditors();
		viewDidChange(null);
	}
	
	private Component createTitlePanel() {
		ShadedPanel panel = new ShadedPanel(new BorderLayout());
		panel.setShadeColor(UIUtils.dunesGrayBorder, UIUtils.dunesGrayBorder);
		panel.setOpaque(false);
		panel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
		
		titleLabel = new JTextArea(_localizator.getResourceString("MAIN_TITLE"));
		titleLabel.setOpaque(true);
		titleLabel.setForeground(UIUtils.dunesGrayText);
		titleLabel.setBorder(new EmptyBorder(8, 6, 8, 6));
		titleLabel.setLineWrap(true);
		titleLabel.setWrapStyleWord(true);
		titleLabel.setFont(UIUtils.getNormalTextFont());
		titleLabel.setEditable(false);
		titleLabel.setFocusable(false);
		
		panel.add(titleLabel);
		
		// Only the text area is added to the panel that is returned.
		ImageIcon l = Application.getDefaultApplication().getLargeIcon();
		JLabel icon = new JLabel(l);
		
		return panel;
	}
	
	/**
	 * Returns the bottom strip, with cancel and submit on the right and a red error label on the
	 * left that stays hidden until validation fails.
	 */
	private JPanel createActionPanel() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		
		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		
		// The reset button is created and wired to this listener but never added to the panel, and
		// actionPerformed has no branch for its command.
		JButton resetButton = getCommonButton(_localizator.getResourceString("RESET_FORM"), "cmd.reset-form", JButton.CENTER);
		resetButton.setDefaultCapable(false);
		
		cancelButton = getCommonButton(_localizator.getResourceString("CANCEL_BUTTON"), "cmd.cancel", JButton.CENTER);
		cancelButton.setDefaultCapable(false);
		// Registered with WHEN_IN_FOCUSED_WINDOW so Escape cancels from any focused component in
		// the dialog, not only when the cancel button has focus.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
		cancelButton.getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttonPanel.add(cancelButton);
		
		okButton = getCommonButton(_localizator.getResourceString("SUBMIT_BUTTON" ), "cmd.ok", JButton.CENTER);
		// Neither button is default-capable, so pressing Enter in an input field does not submit
		// the form.
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);
		
		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesControlBackground);
		
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();
		
		Border outB = new SoloLineBorder(1, UIUtils.dunesGrayBorder, 1);
		Border intB = BorderFactory.createEmptyBorder(8, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		fullPanel.setBorder(fullBorder);
		
		errorLabel = new JLabel("");
		errorLabel.setIcon(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
		errorLabel.setForeground(Color.red);
		errorLabel.setVerticalAlignment(JLabel.TOP);
		errorLabel.setVisible(false);
		fullPanel.add(errorLabel, BorderLayout.WEST);
		
		return fullPanel;
	}
	
	/**
	 * The mnemonic is the first character of the label, so name must be non-empty or charAt
	 * throws; the pos argument is not read.
	 */
	private JButton getCommonButton(String name, String cmd, int pos) {
		JButton result = UIUtils.getActionButton(name, cmd, null, this);
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(JButton.LEFT);
		result.setBorderPainted(true);
		
		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 8, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
				
		result.addActionListener(this);
		return result;
	}
	
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();
		// The submit button is enabled only while validation passes, so reaching this branch
		// implies the form was valid when clicked.
		if (action.equals("cmd.ok")) {
			result = 1;
			dispose();
		} else if (action.equals("cmd.cancel")) {
			cancel();
		}
	}
	
	protected void cancel() {
		result = -1;
		dispose();
	}

	/**
	 * Copies each attribute on the token's current stack into a plain Attribute (name, type,
	 * string value) for the view. If the server lookup fails, the view still gets an empty list.
	 * With no workflow input, the view is returned unconfigured.
	 */
	private Component createMainPanel() {
		inputView = new PresentationInputView();
		inputView.addPresentationInputViewListener(this);
		
		if (workflowInput != null) {
			Vector<Attribute> addition = new Vector<Attribute>();
			Collection atts = getCurrentStackWorkflowTokenAttributes();
			if (atts != null) {
				Iterator iter = atts.iterator();
				while(iter.hasNext()) {
					WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
					Attribute newAtt = new Attribute(att.getName(), att.getType(), att.getStringValue());
					addition.add(newAtt);
				}
			}
			
			inputView.setFactory((IVSOFactoryClient) workflowInput.getFactory());
			inputView.setupPresentationInputView(workflowInput.getPresentation(), workflowInput.getParameters(), addition);
			inputView.setFactory((IVSOFactoryClient) workflowInput.getFactory());
		}
		return inputView;
	}
	
	/**
	 * Sizes the dialog from the view's preferred size plus 100 pixels of height for the title and
	 * buttons. The height is clamped to between 200 and 70% of the screen, and the width is capped
	 * at 70%. For example, a 400x80 panel becomes 400x200, and on a 1080-pixel-high screen no
	 * dialog gets taller than 756.
	 */
	public int showDialog() {
		// Resize
		Dimension size = inputView.getPanelSize();
		size.height = size.height + 100;
		if (size.height < 200) {
			size.height = 200;
		}
		int maxHeight = (int) Math.round( 0.7 * Toolkit.getDefaultToolkit().getScreenSize().height);
		if (size.height > maxHeight) {
			size.height = maxHeight;
		}
		int maxWidth = (int) Math.round( 0.7 * Toolkit.getDefaultToolkit().getScreenSize().width);
		if (size.width > maxWidth) {
			size.width = maxWidth;
		}
		
		setSize(size);
		
		// Show
		UIUtils.centerWindow(this);
		// Because the dialog is modal, this call blocks until cancel or submit disposes it, so the
		// value read next is the final choice.
		setVisible(true);
		return result;
	}
	
	/**
	 * Produces one attribute per workflow parameter, in parameter order. An unset value, or one
	 * the shared converter cannot turn into a string for the parameter's type, yields an attribute
	 * whose string value is null.
	 */
	public Collection getWorkflowTokenAttributes() {
		Vector atts = new Vector();
		
		Iterator iter = workflowInput.getParameters().iterator();
		while(iter.hasNext()) {
			ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
			String pName = smp.getName();
			Object val = inputView.getValue(pName);
			
			WorkflowTokenAttribute wta = new WorkflowTokenAttribute(pName, smp.getType());
			String strValue = null;
			if (val == null) {
				// nothing
			} else {
				try {
					strValue = TypeConverter.getSharedConverter().toString(smp.getType(), val);
				} catch (UnsupportedTypeException e) {
					strValue = null;
					e.printStackTrace();
				} catch (ConvertorException e) {
					strValue = null;
					e.printStackTrace();
				}
			}
			wta.setStringValue(strValue);
			atts.add(wta);
		}
		return atts;
	}

	public void viewValidationStarted(PresentationInputViewChangedEvent event) {
		
	}

	public void viewValidationEnded(PresentationInputViewChangedEvent event) {
		
	}

	/**
	 * Also called directly with a null event from initialize; the event itself is never read.
	 */
	public void viewDidChange(PresentationInputViewChangedEvent event) {
		String errorString = validateFields();
		if (errorString != null) {
			okButton.setEnabled(false);
			errorLabel.setVisible(true);
			errorLabel.setText(errorString);
		} else {
			okButton.setEnabled(true);
			errorLabel.setVisible(false);
			errorLabel.setText("");
		}
	}
	
	/**
	 * Returns null when the form is valid, otherwise the message shown in the error label.
	 */
	protected String validateFields() {
		return inputView.validatePresentation();
	}
	
	/**
	 * Overrides the window-title setter to change the heading text area instead, so it only works
	 * after initialize has created titleLabel.
	 */
	public void setTitle(String title) {
		titleLabel.setText(title);
	}
	
	/**
	 * Looks the token up by id through the input's factory and returns its current attribute
	 * stack. Remote and server errors are printed and turned into a null result.
	 */
	public Collection getCurrentStackWorkflowTokenAttributes() {
		String wtId = workflowInput.getWorkflowTokenId();
		try {
			IVSOFactoryClient factory = (IVSOFactoryClient) workflowInput.getFactory();
			WorkflowToken token = factory.getWorkflowTokenForId(wtId);
			return token.getCurrentAttributeStack();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}
		return null;
	}
}
