package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Choose a condition element.
 */
public class ConditionElementChooser extends JDialog implements ConditionElementEditorDelegate, ActionListener {

	// --------------------------------- STATICS --------------------------------
	private static Localizator _localizator = new Localizator(
			InOutElementCreator.class.getClassLoader(),
			"ch/dunes/gui/workflow/editor/Editor");

	public static final int PREFERRED_HEIGHT = 150;
	public static final int PREFERRED_WIDTH = 500;

	// --------------------------------- VARS --------------------------------
	private ConditionElementEditor conditionEditor;
	private WorkflowItemCondition workflowItemCondition;

	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Starts true and only the OK button clears it, so closing the window by other means is
	 * treated as Cancel and getResult returns null.
	 */
	private boolean canceled = true;
	// ================================== Creator =========================================

	public ConditionElementChooser(Frame parent) {
		super(parent, true);
		initialize();
	}
	
	public ConditionElementChooser(Dialog parent) {
		super(parent, true);
		initialize();
	}

	private void initialize() {
		this.setTitle(_localizator
				.getResourceString("CREATOR_CONDITION_TITLE"));

		// Intialize layout etc.
		getContentPane().setLayout(new BorderLayout());
		// Must run before setWorkflowItemCondition, which uses the conditionEditor created here.
		// Both constructors call initialize first.
		getContentPane().add(createConditionPanel(), BorderLayout.CENTER);
		getContentPane().add(createInfoPanel(), BorderLayout.NORTH);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
	}

	private JComponent createInfoPanel() {
		JPanel centerPanel = new JPanel(new BorderLayout());
		JTextArea area = new JTextArea();
		area.setText(_localizator
				.getResourceString("CREATOR_CONDITION_TEXT"));
		area.setEditable(false);
		// The text area only carries the explanation text, so it is neither editable nor enabled.
		area.setEnabled(false);
		area.setWrapStyleWord(true);
		area.setLineWrap(true);

		// Layout
		area.setBorder(new EmptyBorder(8, 8, 8, 8));
		area.setForeground(UIUtils.dunesGrayText);
		area.setFont(UIUtils.getNormalTextFont());

		centerPanel.add(area, BorderLayout.CENTER);

		return centerPanel;
	}

	private JComponent createConditionPanel() {
		// Vars.
		JPanel centerPanel = new JPanel(new BorderLayout());

		// Center panel
		centerPanel.setOpaque(true);
		centerPanel.setBackground(UIUtils.dunesControlBackground);

		conditionEditor = new ConditionElementEditor();
		conditionEditor.setDelegate(this);

		centerPanel.setBorder(new SoloLineBorder(1, UIUtils.dunesGrayBorder));
		centerPanel.add(conditionEditor, BorderLayout.NORTH);

		return centerPanel;
	}

	private JPanel createActionPanel() {
		// Vars
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);

		// ButtonPanel panel. - bottom panel -
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);

		// Add buttons.
		cancelButton = getCommonButton(_localizator
				.getResourceString("CANCEL_BUTTON"), "cmd.cancel", 0);
		// Neither button is default-capable, so Enter does not trigger OK or Cancel through the
		// root pane.
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);

		okButton = getCommonButton(_localizator.getResourceString("OK_BUTTON"),
				"cmd.ok", 0);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);

		// Add panels to full panel
		fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesControlBackground);
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();

		// Create border for this panel.
		Border outB = new SoloLineBorder(1, UIUtils.dunesGrayBorder, 1);
		Border intB = BorderFactory.createEmptyBorder(8, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		fullPanel.setBorder(fullBorder);

		return fullPanel;
	}

	/**
	 * @param name
	 * @param cmd
	 */
	private JButton getCommonButton(String name, String cmd, int pos) {
		JButton result = UIUtils.getActionButton(name, cmd, null, this);

		// Set behaviours
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);

		// Border
		Border outB = null;
		outB = new SoloLineBorder(0x7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 8, 4);

		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
		result.addActionListener(this);
		return result;
	}

	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();

		// These strings must match the commands given to getCommonButton in createActionPanel.
		if (action.equals("cmd.ok")) {
			// OK was pressed
			canceled = false;
			dispose();
		} else if (action.equals("cmd.cancel")) {
			// Cancel was pressed
			canceled = true;
			dispose();
		}
	}

	/**
	 * Show the chooser modally.
	 */
	public void show() {

		// Hard code -- Width & height.
		int h = PREFERRED_HEIGHT;
		int w = PREFERRED_WIDTH;

		// Fixed size of 500 x 150, not resizable.
		this.setSize(w, h);
		this.setResizable(false);

		// Center
		UIUtils.centerWindow(this);
		// The dialog is modal (both constructors pass true), so this call blocks until dispose()
		// or a window close.
		super.show();
	}

	/**
	 * Not used.
	 */
	public void didAddAttribute(ConditionElementEditor editor, Attribute att) {
		// a Attribute can not produce value, so dont care here.
	}

	/**
	 * Not used.
	 */
	public void didAddParameter(ConditionElementEditor editor,
			ScriptModuleParameter param) {
		// This panel cannot add input or output parameter, so dont care here.
	}

	// ------------------------- ACCESSORS ----------------------------------

	/**
	 * Accessor
	 * 
	 * @return the workflowItemCondition
	 */
	public WorkflowItemCondition getWorkflowItemCondition() {
		return workflowItemCondition;
	}

	/**
	 * Accessor
	 * 
	 * @param workflowItemCondition
	 *            the workflowItemCondition to set
	 */
	public void setWorkflowItemCondition(
			WorkflowItemCondition workflowItemCondition) {
		this.workflowItemCondition = workflowItemCondition;
		conditionEditor.setCurrentElement(workflowItemCondition, null);
	}

	/**
	 * Return zero or one element. Check for null !.
	 */
	public ConditionElement getResult() {
		// Returns null on Cancel. Otherwise it returns the editor's current element, which can
		// also be null.
		if (canceled)
			return null;
		else
			return conditionEditor.getCurrentElement();
	}

	// ------------------------- STATIC METHOD ----------------------------------
	/**
	 * Entry point to choose an element. Show it modally. Return zero or one
	 * element based on the new user choice.
	 */
	public static ConditionElement chooseElement(Window owner,
			WorkflowItemCondition item) {
		ConditionElementChooser chooser = null;

		// Create
		if (owner instanceof Dialog)
			chooser = new ConditionElementChooser((Dialog) owner);
		else if (owner instanceof Frame)
			chooser = new ConditionElementChooser((Frame) owner);
		else
			chooser = new ConditionElementChooser((Frame) null);
		
		// Set condition
		chooser.setWorkflowItemCondition(item);
		
		// Show chooser
		chooser.show();

		// Return result
		return chooser.getResult();
	}
}
