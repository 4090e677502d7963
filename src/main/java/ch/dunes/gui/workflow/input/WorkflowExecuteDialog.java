/*
 * Shows a modal dialog that collects input values for running a workflow, and can put a schedule
 * group and a run-as credentials group ahead of the workflow's own parameters. The constructors
 * build the title, button and waiting panels. Opening the window starts a background thread that
 * builds and sets up a PresentationInputView, applies any stored previous values, then swaps the
 * view in on the event thread. Validation events from the view enable or disable the submit button
 * and show an error label. After showDialog returns 1 on submit or -1 otherwise, callers read
 * typed values through the getters.
 */
package ch.dunes.gui.workflow.input;

import ch.dunes.gui.ShadedPanel;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierFactory;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.Localizator;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;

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
import java.util.Collection;
import java.util.Date;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A dialog to run a Workflow.
 */
public class WorkflowExecuteDialog extends JDialog implements
		ActionListener, PresentationInputViewListener {
	/**
	 * Source of every localized title, description and button label used by this dialog.
	 */
	private static Localizator _localizator = new Localizator(
			WorkflowInputDialog.class.getClassLoader(),
			"ch/dunes.gui.workflow.input.WorkflowDialogs");

	/**
	 * Stays -1 unless submit runs, so cancel, Escape and closing the window all make showDialog
	 * return -1.
	 */
	private int result = -1;

	private Workflow workflowToExecute;

	private PresentationInputView inputView;

	private JButton okButton;
	private JButton cancelButton;
	private JButton resetButton;
	private JTextArea titleLabel;
	private JTextArea descriptionLabel;

	private boolean isStartAs;
	private boolean isScheduled;

	/**
	 * These names are used as parameter names in createMainPanel and as lookup keys in the
	 * getters. TaskExecutionStartDate and RecurrencePattern also appear by name inside OGNL
	 * expressions on the end-date parameter, so renaming them means changing those expressions
	 * too.
	 */
	private static final String TOKEN_NAME = ":TokenName";
	private static final String USERNAME = ":Username";
	private static final String PASSWORD = ":Password";
	private static final String TASK_NAME = ":TaskName";
	private static final String TASK_EXECUTION_DATE = "TaskExecutionStartDate";
	private static final String RECURRENCE_PATTERN = "RecurrencePattern";
	private static final String TASK_END_DATE = "TaskExecutionEndDate";
	private JLabel errorLabel;
	/**
	 * False while the view is loading, so performValidation leaves the OK button and error label
	 * alone until endLoading sets it to true.
	 */
	private boolean showErrorLabel = false;
	private Collection<Attribute> m_additionalAttributes;
	private JPanel waitingComponent;
	/**
	 * Remembers whether the description was visible before loading hid it, so endLoading can
	 * restore it.
	 */
	private boolean descriptionShown;

	/**
	 * Held here until the loading thread applies it after inputView.setup().
	 */
	private Collection previousValues;

	public WorkflowExecuteDialog(final JFrame owner,
			final Workflow wInput, final boolean startAs,
			final boolean scheduleIt,
			final Collection<Attribute> additionalAttributes) {
		super(owner, _localizator.getResourceString("EXECUTE_WINDOW_TITLE")
				+ wInput.getName(), true);
		workflowToExecute = wInput;
		isStartAs = startAs;
		isScheduled = scheduleIt;
		m_additionalAttributes = additionalAttributes;
		initialize();
	}

	public WorkflowExecuteDialog(final JDialog owner,
			final Workflow wInput, final boolean startAs,
			final boolean scheduleIt,
			final Collection<Attribute> additionalAttributes) {
		super(owner, _localizator.getResourceString("EXECUTE_WINDOW_TITLE")
				+ wInput.getName(), true);
		workflowToExecute = wInput;
		isStartAs = startAs;
		isScheduled = scheduleIt;
		m_additionalAttributes = additionalAttributes;
		initialize();
	}

	/**
	 * Runs on the event thread from windowOpened: it disables OK and reset, hides the error and
	 * description labels, then moves the slow view construction to a worker thread so the dialog
	 * can paint its waiting message.
	 */
	private void beginLoading() {
		okButton.setEnabled(false);
		resetButton.setEnabled(false);
		showErrorLabel = false;
		errorLabel.setVisible(false);
		descriptionShown = descriptionLabel.isVisible();
		descriptionLabel.setVisible(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					createMainPanel();
					// If the dialog was closed while the view was being built, setup and value
					// loading are skipped.
					if (!isVisible()) {
						return;
					}
					inputView.setup();
					// Previous values are applied after setup and before updateEditors, so the
					// editors show them rather than defaults.
					if (previousValues != null) {
						setPreviousValues_internal(previousValues);
					}
					inputView.updateEditors();
				} finally {
					// In finally so the waiting panel is swapped out even when setup throws.
					endLoading();
				}
			}
		}, "Workflow start dialog").start();
	}

	private void endLoading() {
		// A closed dialog needs no swap; this also covers the early return in beginLoading.
		if (!this.isVisible()) {
			return;
		}
		// Called from the worker thread, so all Swing changes are queued onto the event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				descriptionLabel.setVisible(descriptionShown);
				showErrorLabel = true;
				getContentPane().remove(waitingComponent);
				getContentPane().add(inputView, BorderLayout.CENTER);
				resizeAsNeeded();
				validate();
				getContentPane().repaint();
				// First validation after showErrorLabel becomes true; this is what first enables
				// the OK button when the inputs are valid.
				performValidation();
				resetButton.setEnabled(true);
			}
		});
	}

	private void initialize() {
		// Loading is tied to windowOpened, so it starts only once showDialog makes the modal
		// dialog visible.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent e) {
				beginLoading();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(VCOColors.POPUP.BACKGROUND);
		getContentPane().add(createTitlePanel(), BorderLayout.NORTH);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		getContentPane().add(createWaitingComponent(), BorderLayout.CENTER);
	}

	private Component createWaitingComponent() {
		// Centered label with its text above the animated working-bar icon, shown in the centre
		// area until the input view replaces it.
		JLabel waitingLabel = new JLabel(_localizator
				.getResourceString("INPUT_VIEW_SETUP_TEXT"));
		waitingLabel.setFont(VCOFonts.WORKFLOWEXECUTION.WAITINGMESSAGE);
		waitingLabel.setUI(new VMOLabelUI());
		waitingLabel.setForeground(VCOColors.WORKFLOWEXECUTION.WAITINGMESSAGE);
		waitingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		waitingLabel.setVerticalAlignment(SwingConstants.CENTER);
		waitingLabel
				.setIcon(UIUtils
						.getIconImage(this,
								"/ch/dunes/gui/graphics/images/workingBar.gif"));
		waitingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		waitingLabel.setVerticalTextPosition(SwingConstants.TOP);
		waitingComponent = new JPanel(new BorderLayout());
		waitingComponent.setBackground(VCOColors.POPUP.BACKGROUND);
		waitingComponent.add(waitingLabel);
		return waitingComponent;
	}

	private Component createTitlePanel() {
		ShadedPanel panel = new ShadedPanel(new BorderLayout());
		panel.setShadeColor(UIUtils.dunesGrayBorder, UIUtils.dunesGrayBorder);
		panel.setOpaque(false);
		panel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));

		titleLabel = new JTextArea(_localizator.getResourceString("MAIN_TITLE"));
		titleLabel.setOpaque(false);
		titleLabel.setForeground(UIUtils.dunesGrayText);
		titleLabel.setBorder(new EmptyBorder(8, 6, 8, 6));
		titleLabel.setLineWrap(true);
		titleLabel.setWrapStyleWord(true);
		titleLabel.setFont(VCOFonts.TITLEBOLD);
		titleLabel.setUI(new VMOTextAreaUI());
		titleLabel.setEditable(false);
		titleLabel.setFocusable(false);
		panel.add(titleLabel);

		descriptionLabel = new JTextArea();
		descriptionLabel.setOpaque(true);
		descriptionLabel.setForeground(VCOColors.INFOTEXT);
		descriptionLabel.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR2);
		descriptionLabel.setBorder(new EmptyBorder(8, 6, 8, 6));
		descriptionLabel.setLineWrap(true);
		descriptionLabel.setWrapStyleWord(true);
		descriptionLabel.setFont(VCOFonts.GLOBALFONT);
		descriptionLabel.setUI(new VMOTextAreaUI());
		descriptionLabel.setEditable(false);
		descriptionLabel.setFocusable(false);
		panel.add(descriptionLabel);

		ImageIcon largeIcon = Application.getDefaultApplication()
				.getLargeIcon();
		new JLabel(largeIcon);

		return panel;
	}

	private JPanel createActionPanel() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);

		// reset button
		resetButton = getCommonButton(_localizator
				.getResourceString("RESET_FORM"), "cmd.reset-form", 0, 6);
		resetButton.setDefaultCapable(false);
		buttonPanel.add(resetButton);

		// cancel button
		cancelButton = getCommonButton(_localizator
				.getResourceString("CANCEL_BUTTON"), "cmd.cancel", 0, 0);
		cancelButton.setName("no-validation");

		// Allows the escape button listener to be on any level
		cancelButton.setDefaultCapable(false);
		// WHEN_IN_FOCUSED_WINDOW makes Escape trigger cancel whichever child component has focus.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
		cancelButton.getActionMap().put("escape", new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				cancel();
			}
		});
		buttonPanel.add(cancelButton);

		okButton = getCommonButton(_localizator
				.getResourceString("SUBMIT_BUTTON"), "cmd.ok", 0, 0);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(VCOColors.POPUP.BACKGROUND);
		fullPanel.add(buttonPanel, BorderLayout.EAST);

		fullPanel.doLayout();
		Border outB = new SoloLineBorder(1, VCOColors.POPUP.BORDER, 1);
		Border intB = BorderFactory.createEmptyBorder(8, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		fullPanel.setBorder(fullBorder);

		// Sits in the centre of the button bar, left of the buttons, and stays hidden until
		// performValidation finds errors.
		errorLabel = new JLabel("");
		errorLabel.setUI(new VMOLabelUI());
		errorLabel.setIcon(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
		errorLabel.setForeground(Color.red);
		errorLabel.setVerticalAlignment(SwingConstants.TOP);
		errorLabel.setVisible(false);

		fullPanel.add(errorLabel, BorderLayout.CENTER);
		return fullPanel;
	}

	/**
	 * Uses the first character of name as the mnemonic, so name must not be empty or charAt
	 * throws. The border is a line border around an empty inset of 0, 4, 8 and 4 + leftAdd pixels.
	 */
	private JButton getCommonButton(final String name, final String cmd,
			final int pos, final int leftAdd) {
		JButton result = UIUtils.getActionButton(name, cmd, null, this);
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setBorderPainted(true);

		Border outB = null;

		outB = new SoloLineBorder(7, VCOColors.POPUP.BORDER, 1);

		Border intB = BorderFactory.createEmptyBorder(0, 4, 8, 4 + leftAdd);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
		result.setBorder(fullBorder);
		result.addActionListener(this);
		return result;
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final String action = event.getActionCommand();
		if (action.equals("cmd.ok")) {
			submit();
		} else if (action.equals("cmd.cancel")) {
			cancel();
		} else if (action.equals("cmd.reset-form")) {
			inputView.resetValuesToDefault();
		}

	}

	/**
	 * endEdition commits any edit still in progress before callers read values. Dispose ends the
	 * modal setVisible call, so showDialog then returns 1.
	 */
	protected void submit() {
		inputView.endEdition();
		result = 1;
		dispose();
	}

	protected void cancel() {
		result = -1;
		dispose();
	}

	private Component createMainPanel() {
		Collection parameters = null;
		// The parameters go into a new Vector so the synthetic schedule and credential parameters
		// added below go into this copy, not into the workflow's own list.
		if (workflowToExecute.getParameters() != null) {
			parameters = new Vector<ScriptModuleParameter>(workflowToExecute
					.getParameters());
		} else {
			parameters = new Vector<ScriptModuleParameter>();
		}

		// Cloned so the groups inserted below change only this dialog's presentation.
		ParameterPresentation presentation = (ParameterPresentation) workflowToExecute
				.getPresentation().clone();
		if (presentation.getElementCount() == 0) {
			// Runs on the worker thread, so hiding the reset button is queued onto the event
			// thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					resetButton.setVisible(false);
				}
			});
		}
		if (isScheduled) {
			PresentationGroup mainGroup = new PresentationGroup();
			mainGroup.setTitle(_localizator.getResourceString("SCHEDULE_TITLE"));
			mainGroup.setDescription(_localizator
					.getResourceString("SCHEDULE_DESC"));
			// Inserted at index 0. When isStartAs is also set, that group is inserted at 0 later
			// and so appears above this one.
			presentation.addElement(mainGroup, 0);

			ScriptModuleParameter tokenNameParameter = new ScriptModuleParameter(
					0, TASK_NAME, "String");

			PresentationParameter pp = new PresentationParameter();
			pp
					.setDescription(_localizator
							.getResourceString("TASK_NAME_DESC"));
			pp.setParameterName(TASK_NAME);
			// Marks the task name as mandatory, so validatePresentation reports it when empty.
			pp.addTypeQualifierValue(TypeQualifierValue
					.createStaticTypeQualifierValue(TypeQualifierFactory
							.getDefaultFactory().getTypeQualifier("mandatory"),
							true));

			mainGroup.addElement(pp);
			parameters.add(tokenNameParameter);

			ScriptModuleParameter startDate = new ScriptModuleParameter(0,
					TASK_EXECUTION_DATE, "Date");

			PresentationParameter pp2 = new PresentationParameter();
			pp2.setDescription(_localizator
					.getResourceString("EXECUTION_DATE_DESC"));
			pp2.setParameterName(TASK_EXECUTION_DATE);
			pp2.addTypeQualifierValue(TypeQualifierValue
					.createStaticTypeQualifierValue(TypeQualifierFactory
							.getDefaultFactory().getTypeQualifier("mandatory"),
							true));

			mainGroup.addElement(pp2);
			parameters.add(startDate);

			ScriptModuleParameter recurrence = new ScriptModuleParameter(0,
					RECURRENCE_PATTERN, "RecurrencePattern");

			PresentationParameter pp3 = new PresentationParameter();
			pp3.setDescription(_localizator
					.getResourceString("RECURRENCE_DESC"));
			pp3.setParameterName(RECURRENCE_PATTERN);
			mainGroup.addElement(pp3);
			parameters.add(recurrence);

			ScriptModuleParameter endDate = new ScriptModuleParameter(0,
					TASK_END_DATE, "Date");

			PresentationParameter pp4 = new PresentationParameter();
			pp4
					.setDescription(_localizator
							.getResourceString("END_DATE_DESC"));
			pp4.setParameterName(TASK_END_DATE);

			// The end date is hidden while the recurrence pattern's mode is 0, and it must come
			// after the start date. Both rules are evaluated by the view from the named
			// parameters.
			pp4
					.addTypeQualifierValue(TypeQualifierValue
							.createOgnlTypeQualifierValue(TypeQualifierFactory
									.getDefaultFactory().getTypeQualifier(
											"notVisible"), "boolean",
									"#RecurrencePattern.mode==0"));
			pp4.addTypeQualifierValue(TypeQualifierValue
					.createOgnlTypeQualifierValue(TypeQualifierFactory
							.getDefaultFactory().getTypeQualifier("afterDate"),
							"Date", "#TaskExecutionStartDate"));
			mainGroup.addElement(pp4);
			parameters.add(endDate);

		}
		if (isStartAs) {
			PresentationGroup mainGroup = new PresentationGroup();
			mainGroup.setTitle(_localizator
					.getResourceString("MAIN_GROUP_TITLE"));
			mainGroup.setDescription(_localizator
					.getResourceString("MAIN_GROUP_DESC"));
			presentation.addElement(mainGroup, 0);

			ScriptModuleParameter userNameToken = new ScriptModuleParameter(0,
					USERNAME, "String");

			PresentationParameter pp2 = new PresentationParameter();
			pp2
					.setDescription(_localizator
							.getResourceString("USERNAME_DESC"));
			pp2.setParameterName(USERNAME);
			mainGroup.addElement(pp2);
			parameters.add(userNameToken);

			ScriptModuleParameter passwordParameter = new ScriptModuleParameter(
					0, PASSWORD, "SecureString");

			PresentationParameter pp3 = new PresentationParameter();
			pp3
					.setDescription(_localizator
							.getResourceString("PASSWORD_DESC"));
			pp3.setParameterName(PASSWORD);
			mainGroup.addElement(pp3);
			parameters.add(passwordParameter);
		}

		inputView = new PresentationInputView();
		// Merges attributes: the workflow's come first, and an additional attribute is added only
		// if no attribute with the same name is already present. For example, workflow a,b plus
		// additional b,c gives a,b,c, keeping the workflow's b.
		Vector<Attribute> addAtts = new Vector<Attribute>(workflowToExecute
				.getAttributes());
		if (m_additionalAttributes != null) {
			for (Attribute attribute : m_additionalAttributes) {
				boolean addIt = true;
				for (Attribute already : addAtts) {
					if (already.getName().equals(attribute.getName())) {
						addIt = false;
						break;
					}
				}
				if (addIt) {
					addAtts.add(attribute);
				}
			}
		}
		if (workflowToExecute != null) {
			inputView.setFactory((IVSOFactoryClient) workflowToExecute
					.getFactory());
		}
		inputView.setupPresentationInputView(presentation, parameters, addAtts);
		inputView.addPresentationInputViewListener(this);

		// Prefills the task name and token name with the workflow name.
		inputView.setValue(TASK_NAME, workflowToExecute.getName());
		inputView.setValue(TOKEN_NAME, workflowToExecute.getName());
		return inputView;
	}

	/**
	 * Opens at 400x150 to show the waiting message; resizeAsNeeded resizes it once the view is
	 * ready. Because the dialog is modal, setVisible blocks until dispose, then result is
	 * returned.
	 */
	public int showDialog() {
		setSize(new Dimension(400, 150));
		UIUtils.centerWindow(this);
		setVisible(true);
		return result;
	}

	/**
	 * Height is the panel height plus 100, clamped to between 200 and 70% of the screen height.
	 * Width is capped at 70% of the screen width. On a 1920x1080 screen, a 500x80 panel becomes
	 * 500x200, and a 1600x900 panel becomes 1344x756.
	 */
	private void resizeAsNeeded() {
		Dimension size = inputView.getPanelSize();
		size.height += 100;
		if (size.height < 200) {
			size.height = 200;
		}

		int mh = (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().height * 0.7);
		if (size.height > mh) {
			size.height = mh;
		}

		int mw = (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().width * 0.7);
		if (size.width > mw) {
			size.width = mw;
		}
		setSize(size);
		UIUtils.centerWindow(this);
	}

	/**
	 * Return the view as a collection of WorkflowTokenAttribute
	 */
	public Collection<WorkflowTokenAttribute> getWorkflowTokenAttributes() {
		Vector atts = new Vector<WorkflowTokenAttribute>();
		workflowToExecute.loadContent();
		Iterator iter = workflowToExecute.getParameters().iterator();
		while (iter.hasNext()) {
			ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
			String pName = smp.getName();
			Object val = inputView.getValue(pName);
			WorkflowTokenAttribute wta = new WorkflowTokenAttribute(pName, smp
					.getType());
			String strValue = null;
			if (val != null) {
				try {
					strValue = TypeConverter.getSharedConverter()
							.toString(smp.getType(), val);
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

	/**
	 * Before loading ends, validation still runs but has no visible effect because showErrorLabel
	 * is false.
	 */
	protected void performValidation() {
		String errorString = validateFields();
		if (showErrorLabel) {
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
	}

	/**
	 * Validates the dialog's content
	 * 
	 * @return null if everything is ok or a formatted string detailing errors
	 */
	protected String validateFields() {
		// Returns the view's message unchanged: null means no errors.
		String errors;
		errors = inputView.validatePresentation();
		return errors;
	}

	@Override
	public void setTitle(final String title) {
		if (title != null) {
			titleLabel.setVisible(true);
			titleLabel.setText(title);
		} else {
			titleLabel.setVisible(false);
			titleLabel.setText("");
		}
	}

	/**
	 * Null hides the description area, and endLoading restores whatever visibility this last set.
	 */
	public void setDescription(final String description) {
		if (description != null) {
			descriptionLabel.setVisible(true);
			descriptionLabel.setText(description);
		} else {
			descriptionLabel.setVisible(false);
			descriptionLabel.setText("");
		}
	}

	/**
	 * Retrieves the Workflow name entered by the user
	 * 
	 * @return workflow name.
	 */
	public String getWorkflowTokenName() {
		return (String) inputView.getValue(TOKEN_NAME);
	}

	/**
	 * The username may be null if the run-as group was not added. A null password becomes an empty
	 * char array.
	 */
	public UserToken getUserToken() {
		String uname = (String) inputView.getValue(USERNAME);
		String pwd = (String) inputView.getValue(PASSWORD);
		return new UserToken(uname, pwd != null ? pwd.toCharArray() : new char[0]);
	}

	public String getWorkflowTaskName() {
		return (String) inputView.getValue(TASK_NAME);
	}

	/**
	 * The cast assumes the recurrence editor yields a RecurrencePattern. The value is null when
	 * scheduling was not requested.
	 */
	public RecurrencePattern getRecurrencePattern() {
		return (RecurrencePattern) inputView
				.getValue(RECURRENCE_PATTERN);
	}

	public Date getExecutionDate() {
		return (Date) inputView.getValue(TASK_EXECUTION_DATE);
	}

	public Date getLastExecutionDate() {
		return (Date) inputView.getValue(TASK_END_DATE);
	}

	/**
	 * Only stores the values: the loading thread applies them, so this must be called before
	 * showDialog opens the window.
	 */
	public void setPreviousValues(final Collection workflowTokenAttributes) {
		previousValues = workflowTokenAttributes;
	}

	/**
	 * Converts each stored string back to an object using the attribute's own recorded type and
	 * the workflow's factory.
	 */
	private void setPreviousValues_internal(
			final Collection workflowTokenAttributes) {
		if (workflowTokenAttributes == null) {
			return;
		}
		Iterator iter = workflowTokenAttributes.iterator();
		while (iter.hasNext()) {
			WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
			String pName = att.getName();
			String val = att.getStringValue();
			String type = att.getType();
			// val may be of another type that the one supported by the
			// parameter defined for this view, just try. If the type is
			// wrong, the initial value will be set to null.
			IVSOFactory factory = (IVSOFactory) workflowToExecute.getFactory();
			Object objectVal = null;
			if (val != null) {
				try {
					objectVal = TypeConverter.getSharedConverter().toObject(
							type, val, factory);
				} catch (UnsupportedTypeException e) {
					objectVal = null;
				} catch (ConvertorException e) {
					objectVal = null;
				}
			}

			// Parameters fed by the caller keep their data binding instead of receiving the stored
			// value.
			if (isPreviousValueValid(pName)) {
				inputView.setPreviousValue(pName, objectVal);
			} else {
				inputView.updateDataBinding(pName);
			}
		}
	}

	/**
	 * inputView is created only by the loading thread, so this must not be called before loading
	 * has finished.
	 */
	public void setupStarterParameter() {
		inputView.setupStarterParameter();
	}

	/**
	 * Looks for an additional attribute named ":caller"; without one, every previous value is
	 * accepted. Otherwise it returns false for a parameter that has a TQCallerParameter qualifier
	 * and whose type equals the caller's type, ignoring case. For example, a caller of type
	 * "VC:VirtualMachine" and a parameter of type "vc:virtualmachine" with that qualifier give
	 * false.
	 */
	private boolean isPreviousValueValid(final String pName) {
		String callerType = null;
		if (m_additionalAttributes != null) {
			Iterator iter = m_additionalAttributes.iterator();
			while (iter.hasNext()) {
				Attribute starter = (Attribute) iter.next();
				if (starter.getName().equals(":caller")) {
					callerType = starter.getType();
					break;
				}
			}
		}
		if (callerType == null) {
			return true;
		}
		PresentationParameter pp = inputView
				.getPresentation().getPresentationParameterNamed(pName);
		if (pp != null) {
			Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
			for (TypeQualifierValue value : tqvs) {
				if (value.getTypeQualifier() instanceof TQCallerParameter) {
					// ok, we got its type qualifier
					if (callerType.equalsIgnoreCase(pp.getParameter().getType())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void viewDidChange(final PresentationInputViewChangedEvent event) {
		performValidation();

	}

	@Override
	public void viewValidationEnded(final PresentationInputViewChangedEvent event) {
		if (showErrorLabel) {
			resetButton.setEnabled(true);
		} else {
			resetButton.setEnabled(false);
		}
		cancelButton.setEnabled(true);
		performValidation();
	}

	@Override
	public void viewValidationStarted(final PresentationInputViewChangedEvent event) {
		okButton.setEnabled(false);
		resetButton.setEnabled(false);
	}
}
