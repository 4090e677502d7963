/*
 * Modal dialog that collects the name, description, type and creation mode of a new workflow
 * input, output or attribute, plus an initial value when an attribute is created. A static
 * chooseElement call builds the dialog, passes in the factory and description, and calls
 * showCreator, which fills the type list and then blocks while the dialog is visible. After it
 * closes, getResult reads the widgets into a Result, or returns null when the dialog was canceled.
 * The mode radios, the simple/array radios and the type list call back into changeMode and
 * changeEditor, which rebuild the type list and the value editor from the current selections. Each
 * edit of the name rechecks it against scripting keywords and the delegate, enabling or disabling
 * OK.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.MemberDocument;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.Editor;
import ch.dunes.gui.editor.FactoryEditor;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Bindable;
import ch.dunes.util.Localizator;
import ch.dunes.vso.attributes.editor.AttributesCellDelegate;
import ch.dunes.vso.attributes.editor.AttributesCellEditor;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.TypeListPanel;
import ch.dunes.vso.script.editor.ScriptingAPITokenMarker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InOutElementCreator extends JDialog implements ActionListener, AttributesCellDelegate {
	
	/**
	 * Mode codes returned in Result.mode; their decimal strings also serve as the mode radio
	 * button names that getCurrentMode reads back, so "0", "1" and "2" in the string comparisons
	 * below stand for these constants.
	 */
	public static final int MODE_CREATE_NONE = 0;
	public static final int MODE_CREATE_ATTRIBUTE = 1;
	public static final int MODE_CREATE_PARAMETER = 2;
	
	private static Icon _iconInput = UIUtils.getIconImage(InOutElementCreator.class, VCOIcons.WORKFLOWS.INPUTPARAMETER);
	private static Icon _iconOutput = UIUtils.getIconImage(InOutElementCreator.class, VCOIcons.WORKFLOWS.OUTPARAMETER);
	private static Icon _iconAttribute = UIUtils.getIconImage(InOutElementCreator.class.getClassLoader(),
			VCOIcons.WORKFLOWS.ATTRIBUTE);
	
	/**
	 * Fixed dialog height applied by showCreator after pack; only the width comes from the packed
	 * layout.
	 */
	public static final int PREFERRED_HEIGHT = 560;
	private TypeListPanel typeListPanel;
	private JTextField tfName;
	private JTextArea taDescription;
	private JLabel headerLabel;
	private Editor attributeEditor;

	private JPanel editorPanel;
	private AttributesCellEditor attributesCellEditor = new AttributesCellEditor(this);
	private JLabel uneditableLabel;

	private ButtonGroup modeGroup;

	private JLabel titleLabel;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Set by OK, Cancel, Escape and window closing; starts false, and getResult returns null
	 * whenever it is true.
	 */
	private boolean canceled;

	/**
	 * Type of an existing element being edited, possibly with an "Array/" prefix; when non-null,
	 * changeMode limits the type list to this type and locks the simple/array radios.
	 */
	private String m_desiredType;
	
	/**
	 * Bit flags combined into creationMask to choose which mode radios are offered; ALLOW_ALL_MASK
	 * (1|2|4) offers all three.
	 */
	public static final int ALLOW_NON_BINDING_MASK = 1;
	public static final int ALLOW_PARAMETER_MASK = 2;
	public static final int ALLOW_ATTRIBUTE_MASK = 4;
	public static final int ALLOW_ALL_MASK = 7;
	private int m_creationMask;

	/**
	 * Chooses between the input and output parameter label and icon in the mode panel.
	 */
	private boolean m_isInput;
	// ************************************************
	// LOCALIZATION
	// ************************************************
	private static Localizator _localizator = new Localizator(InOutElementCreator.class.getClassLoader(),
			"ch/dunes/gui/workflow/editor/Editor");

	private IVSOFactoryClient m_factory;

	private InOutElementCreatorDelegate delegate;

	private JRadioButton radioArray;

	private JRadioButton radioSimple;
	
	// ************************************************
	// CONSTRUCTOR
	// ************************************************
	public InOutElementCreator(Frame owner, InOutElementCreatorDelegate delegate, String desiredType, int creationMask,
			boolean isInput) {
		// The second argument makes the dialog modal, so setVisible in showCreator blocks until
		// dispose is called.
		super(owner, true);
		this.delegate = delegate;
		m_isInput = isInput;
		setup(desiredType, creationMask);
	}
	
	public InOutElementCreator(Dialog owner, InOutElementCreatorDelegate delegate, String desiredType, int creationMask,
			boolean isInput) {
		super(owner, true);
		this.delegate = delegate;
		m_isInput = isInput;
		setup(desiredType, creationMask);
	}
	
	/**
	 * Shared by both constructors; the fields must be set before initialize because
	 * createModePanel reads m_desiredType and m_creationMask while building the radios.
	 */
	private void setup(String desiredType, int creationMask) {
		m_desiredType = desiredType;
		m_creationMask = creationMask;
		initialize();
		
		addWindowListener(new WindowAdapter() {
			// Runs once the window is shown: the type list already holds its elements from
			// changeMode, so a type can be selected here, and only after that can changeEditor
			// build an editor for it. nameChanged(null) sets the initial OK state for the name
			// given to showCreator.
			public void windowOpened(WindowEvent e) {
				tfName.requestFocus();
				tfName.selectAll();
				if (m_desiredType == null) {
					setSelectedType("string");
				} else {
					setSelectedType(m_desiredType);
				}
				changeEditor();
				nameChanged(null);
			}
			
			public void windowClosing(WindowEvent e) {
				canceled = true;
				dispose();
			}
			
		});
		
		// Bound in the focused-window map, so Escape cancels wherever focus is inside the dialog,
		// not only in the type list.
		typeListPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		typeListPanel.getActionMap().put("cancel", new AbstractAction() {
		      //Close the dialog
		      public void actionPerformed(ActionEvent e) {
					canceled = true;
					dispose();
		      }
		});
    
	}

	/**
	 * Splits an "Array/" prefix, matched case-insensitively, into the array radio plus a base
	 * type; for example "Array/string" selects the array radio and the type "string", while
	 * "string" selects the simple radio. A null type selects the simple radio and passes null to
	 * the list.
	 */
	public void setSelectedType(String currentType) {
		boolean isArray = false;
		String type = currentType;
		if (currentType != null && currentType.toLowerCase().startsWith("Array/".toLowerCase())) {
			isArray = true;
			type = currentType.substring("Array/".length());
		}
		if (isArray)
			radioArray.setSelected(true);
		else
			radioSimple.setSelected(true);

		typeListPanel.setSelectedElement(type);
	}

	// ************************************************
	// MODAL METHODS
	// ************************************************

	public void showCreator(String baseString) {

		changeMode();

		tfName.setText(baseString);

		int h = PREFERRED_HEIGHT;
		pack();
		int w = getWidth();
		setSize(w, h);
		
		setResizable(false);

		UIUtils.centerWindow(this);
		setVisible(true);

	}

	// ************************************************
	// USER INTERFACE
	// ************************************************

	private void initialize() {

		setTitle(_localizator.getResourceString("CREATOR_PARAMETER_TITLE"));

		getContentPane().setLayout(new BorderLayout());
		// add the title panel
		getContentPane().add(createTitlePanel(), BorderLayout.NORTH);
		// add the general panel
		getContentPane().add(createGeneralPanel(), BorderLayout.CENTER);
		// add the action panel
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		
	}

	/**
	 * Header strip at the top of the dialog; headerLabel is kept in a field so setHeaderString can
	 * change its text later.
	 */
	private JComponent createTitlePanel() {
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);

		Border insideB = new EmptyBorder(6, 6, 6, 6);
		Border outsideB = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
		Border fullBorder = new CompoundBorder(outsideB, insideB);

		headerLabel = new JLabel(_localizator.getResourceString("CREATOR_PARAMETER_HEADER"));
		headerLabel.setFont(UIUtils.getTitleTextFont());
		headerLabel.setForeground(UIUtils.dunesBlackColor);

		panel.add(headerLabel, BorderLayout.WEST);

		panel.setBorder(fullBorder);
		
		return panel;
	}

	/**
	 * A null or empty value restores the default localized header instead of leaving the label
	 * blank.
	 */
	public void setHeaderString(String value) {
		if (null != value && value.length() > 0) {
			headerLabel.setText(value);
		}
		else {
			headerLabel.setText(_localizator.getResourceString("CREATOR_PARAMETER_HEADER"));
		}
	}
	// ********************
	// GENERAL PANEL
	// ********************

	private JPanel createGeneralPanel() {
		JPanel generalPanel = new JPanel(new BorderLayout());
		generalPanel.setBackground(UIUtils.dunesControlBackground);
		generalPanel.setOpaque(true);

		JPanel centerPanel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque(false);

		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		tfName = ControllerHelper.createTextField(centerPanel, pos++, _localizator.getResourceString("NAME_FIELD"),
				layout, c, null);
		tfName.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		// MemberDocument is installed before the listener is added so the listener is attached to
		// the document that stays in the field.
		MemberDocument.installInJTextField(tfName);
		DocumentListener dl = new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				nameChanged(e);
			}

			public void removeUpdate(DocumentEvent e) {
				nameChanged(e);
			}

			public void changedUpdate(DocumentEvent e) {
				nameChanged(e);
			}
		};
		tfName.getDocument().addDocumentListener(dl);

		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, _localizator.getResourceString("DESCRIPTION_FIELD"), layout, c, null);
		taDescription.setBackground(UIUtils.dunesControlBackground);

		createTypeTableComponent(centerPanel, pos++, layout, c);

		JPanel modePanel = createModePanel();
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, _localizator.getResourceString("CREATE_FIELD"),
				layout, c, modePanel);

		// The single-cell GridLayout makes whichever component changeEditor puts here fill the
		// whole value row.
		editorPanel = new JPanel();
		editorPanel.setMinimumSize(new Dimension(0, 18));
		editorPanel.setLayout(new GridLayout(1, 1));
		editorPanel.setOpaque(false);
		uneditableLabel = new JLabel(InOutElementCreator._localizator.getResourceString("UNEDITABLE_VALUE_NO_CREATE"));
		uneditableLabel.setFont(UIUtils.getNormalTextFont());
		uneditableLabel.setForeground(UIUtils.dunesGrayText);

		ControllerHelper.placeSpecialComponent(centerPanel, pos++, _localizator.getResourceString("VALUE_FIELD"), layout, c,
				editorPanel);

		JSeparator lower = new JSeparator();
		c.weightx = 1;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;

		// The last row takes weighty 1 so it absorbs all extra vertical space and the field rows
		// above keep their preferred heights.
		c.weighty = 1;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);

		generalPanel.add(centerPanel, BorderLayout.CENTER);

		generalPanel.setBorder(new EmptyBorder(12, 0, 0, 0));
		return generalPanel;
	}

	// ************************************************
	// TYPE PANEL
	// ************************************************
	public void createTypeTableComponent(Container container, int line, GridBagLayout gbLayout,
			GridBagConstraints c) {
		JPanel table = createTypePanel();
		
		ActionListener changeTypeListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				changeEditor();
			}
		};
		
		ButtonGroup bg = new ButtonGroup();
		
		JPanel arrayPanel = new JPanel();

		LayoutManager layout = new GridLayout(2, 1);
		arrayPanel.setLayout(layout);
		arrayPanel.setOpaque(false);

		radioSimple = new JRadioButton(_localizator.getResourceString("TYPE_SIMPLE"));
		radioSimple.setOpaque(false);
		radioSimple.setHorizontalTextPosition(SwingConstants.LEFT);
		radioSimple.setForeground(UIUtils.dunesGrayText);
		radioSimple.setHorizontalAlignment(SwingConstants.RIGHT);
		radioSimple.addActionListener(changeTypeListener);
		
		arrayPanel.add(radioSimple);
		bg.add(radioSimple);

		radioArray = new JRadioButton(_localizator.getResourceString("TYPE_ARRAY"));
		radioArray.setOpaque(false);
		radioArray.setHorizontalTextPosition(SwingConstants.LEFT);
		radioArray.setForeground(UIUtils.dunesGrayText);
		radioArray.setHorizontalAlignment(SwingConstants.RIGHT);
		radioArray.addActionListener(changeTypeListener);
		arrayPanel.add(radioArray);
		JPanel fullArrayPanel = new JPanel(new BorderLayout());
		fullArrayPanel.add(arrayPanel, BorderLayout.NORTH);
		
		fullArrayPanel.setOpaque(false);
		bg.add(radioArray);

		
		// With width 2 the filler column gets weightx 0.01, so nearly all extra horizontal space
		// goes to the type list with weightx 1.
		int width = 2;
		c.weightx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = line;
		gbLayout.setConstraints(fullArrayPanel, c);
		container.add(fullArrayPanel);
		c.gridx = 1;
		c.weightx = 0;
		JPanel sep = new JPanel(new BorderLayout());
		JSeparator sepa = ControllerHelper.getCommonSeparator();
		sep.setBorder(new EmptyBorder(8, 0, 0, 0));
		sep.add(sepa, BorderLayout.NORTH);
		sep.setOpaque(false);
		sep.setPreferredSize(new Dimension(5, 2));
		sep.setMinimumSize(new Dimension(5, 2));
		sep.setMaximumSize(new Dimension(5, 0));
		gbLayout.setConstraints(sep, c);
		container.add(sep);
		c.gridx = 2;
		c.gridwidth = width;
		c.weightx = 1;
		// weighty is saved and restored around the list so this row does not grow vertically and
		// the caller's value carries to later rows.
		double oldWeighty = c.weighty;
		c.weighty = 0.0D;
		gbLayout.setConstraints(table, c);
		container.add(table);
		c.weighty = oldWeighty;
		// gridwidth and fill are reset here because the caller reuses the same constraints object
		// for the following rows.
		c.gridwidth = 1;
		c.gridx = 2 + width;
		if (width > 1)
			c.weightx = 0.01D;
		else
			c.weightx = 0.3D;
		JLabel sep2 = new JLabel(" ");
		gbLayout.setConstraints(sep2, c);
		container.add(sep2);
		c.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Rejects a name that matches any scripting keyword ignoring case, or that the delegate
	 * reports invalid; a null delegate skips that second check. A rejected name turns the field
	 * red with white text and disables OK, so the dialog can only be confirmed with an accepted
	 * name.
	 */
	protected void nameChanged(DocumentEvent e) {
		String txt = tfName.getText();
		boolean basicAllowed = true;
		for (String key : ScriptingAPITokenMarker.getUsedKeywords()) {
			if (key.equalsIgnoreCase(txt)) {
				basicAllowed = false;
				break;
			}
		}
		if (!basicAllowed || (delegate != null && !delegate.isElementNameValid(this, txt)) ) {
			tfName.setBackground(new Color(255, 150, 150));
			tfName.setForeground(Color.white);
			okButton.setEnabled(false);
		} else {
			tfName.setBackground(UIUtils.dunesControlBackground);
			tfName.setForeground(UIUtils.dunesBlackColor);
			okButton.setEnabled(true);
		}
	}

	/**
	 * Creates the type list and stores it in typeListPanel; a selection change rebuilds the value
	 * editor, while the select event is ignored.
	 */
	private JPanel createTypePanel() {
		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.setOpaque(false);

		typeListPanel = new TypeListPanel();
		typeListPanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		typeListPanel.addListPanelListener(new ListPanelListener() {

			@Override
			public void listPanelDidSelect(ListPanelEvent e) {
			}

			@Override
			public void listPanelSelectionChanged(ListPanelEvent e) {
				changeEditor();
			}
		});
		mainPanel.add(typeListPanel, BorderLayout.CENTER);
		
		mainPanel.setMinimumSize(new Dimension(0, 120));
		return mainPanel;
	}

	// ************************************************
	// MODE PANEL
	// ************************************************

	private JPanel createModePanel() {
		int nbChoice = 3;
		GridLayout layout = new GridLayout(nbChoice, 1);
		layout.setVgap(4);
		JPanel panel = new JPanel(layout);
		panel.setBorder(new SoloLineBorder(7, UIUtils.dunesGrayBorder));
		panel.setOpaque(false);

		modeGroup = new ButtonGroup();

		JRadioButton buttonNone = getCommonRadioButton(String.valueOf(MODE_CREATE_NONE), _localizator.getResourceString("CREATE_NONE"));
		if (m_desiredType == null && (m_creationMask & ALLOW_NON_BINDING_MASK) > 0) {
			modeGroup.add(buttonNone);
			panel.add(buttonNone);
			buttonNone.setSelected(true);
		}
		String parameterString = null;
		Icon paramIcon = null;
		if (m_isInput) {
			parameterString = _localizator.getResourceString("CREATE_INPUT_PARAMETER");
			paramIcon = _iconInput;
		} else {
			parameterString = _localizator.getResourceString("CREATE_OUTPUT_PARAMETER");
			paramIcon = _iconOutput;			
		}
		JRadioButton buttonParameter = getCommonRadioButton(String.valueOf(MODE_CREATE_PARAMETER), parameterString);
		if ((m_creationMask & ALLOW_PARAMETER_MASK) > 0) {
			modeGroup.add(buttonParameter);
			JPanel inside = new JPanel(new BorderLayout());
			inside.setOpaque(false);
			inside.add(buttonParameter);
			inside.add(new JLabel(paramIcon), BorderLayout.EAST);
			panel.add(inside);
			buttonParameter.setSelected(true);
		}

		JRadioButton buttonAttribute = getCommonRadioButton(String.valueOf(MODE_CREATE_ATTRIBUTE), _localizator.getResourceString("CREATE_ATTRIBUTE"));
		if ((m_creationMask & ALLOW_ATTRIBUTE_MASK) > 0) {
			modeGroup.add(buttonAttribute);
			JPanel inside = new JPanel(new BorderLayout());
			inside.setOpaque(false);
			inside.add(buttonAttribute);
			inside.add(new JLabel(_iconAttribute), BorderLayout.EAST);
			panel.add(inside);
			buttonAttribute.setSelected(true);
		}

		return panel;

	}

	// ************************************************
	// ACTION PANEL
	// ************************************************

	private JPanel createActionPanel() {

		JPanel fullPanel = new JPanel(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
		layout.setVgap(0);
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		cancelButton = this.getCommonButton(_localizator.getResourceString("CANCEL_BUTTON"), "cmd.cancel", 0);
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);
		okButton = this.getCommonButton(_localizator.getResourceString("OK_BUTTON"), "cmd.ok", 0);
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

		return fullPanel;

	}

	// ************************************************
	// MODE RADIO BUTTONS
	// ************************************************

	private JRadioButton getCommonRadioButton(String name, String title) {

		JRadioButton result = new JRadioButton(title);
		result.setName(name);
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);

		result.setBorderPainted(false);
		result.setOpaque(false);

		result.setFont(UIUtils.getNormalTextFont());
		result.setForeground(UIUtils.dunesGrayText);

		result.setVerticalAlignment(SwingConstants.TOP);
		result.setBorder(null);
		Border outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

		result.setBorder(fullBorder);

		result.addActionListener(this);
		result.setActionCommand("mode.change");
		return result;

	}

	// ************************************************
	// ACTION BUTTONS
	// ************************************************
	
	private JButton getCommonButton(String name, String cmd, int pos) {

		JButton result = UIUtils.getActionButton(name, cmd, null, this);

		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(SwingConstants.LEFT);

		result.setBorderPainted(true);
		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 8, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

		result.setBorder(fullBorder);

		result.addActionListener(this);
		return result;

	}

	// ************************************************
	// ACTION HANDLING
	// ************************************************

	public void actionPerformed(ActionEvent event) {

		String action = event.getActionCommand();
		if (action.equals("cmd.ok")) {
			canceled = false;
			dispose();
		} else if (action.equals("cmd.cancel")) {
			canceled = true;
			dispose();
		} else if (action.equals("mode.change")) {
			changeMode();
			changeEditor();
		}

	}

	// ************************************************
	// EDITOR STUFF
	// ************************************************
	private void changeEditor() {

		// oldVal stays null, so each new editor is given a null value.
		Object oldVal = null;
		if (null != attributeEditor) {
		}

		attributeEditor = attributesCellEditor.getEditorForType(getCurrentType());
		try {
			attributeEditor.setEditorValue(oldVal);
			if (attributeEditor instanceof FactoryEditor) {
				((FactoryEditor) attributeEditor).setFactory(getFactory());
			}
		} catch (Exception ex) {

		}

		JComponent c = uneditableLabel;
		// If no mode radio is selected, getCurrentMode returns "create.none", none of these
		// branches matches, and the label is shown with whatever text it last had.
		if (getCurrentMode().equals("1")) {
			editorPanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
			c = attributeEditor.getComponent(true, false);
		} else if (getCurrentMode().equals("2")) {
			editorPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			uneditableLabel.setText(InOutElementCreator._localizator.getResourceString("UNEDITABLE_VALUE_PARAMETER"));
			c = uneditableLabel;
		} else if (getCurrentMode().equals("0")) {
			editorPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			uneditableLabel.setText(InOutElementCreator._localizator.getResourceString("UNEDITABLE_VALUE_NO_CREATE"));
			c = uneditableLabel;
		}
		// removeAll before add keeps a single child in the one-cell grid; revalidate and repaint
		// are needed for Swing to show the swap while the dialog is open.
		editorPanel.removeAll();
		editorPanel.add(c);
		editorPanel.revalidate();
		editorPanel.repaint();

	}

	private String getCurrentName() {
		return tfName.getText();
	}

	/**
	 * Returns null when nothing is selected in the list; otherwise prefixes "Array/" when the
	 * array radio is on, for example "string" becomes "Array/string".
	 */
	private String getCurrentType() {
		String val = (String) typeListPanel.getSelectedElement();
		if (val != null && radioArray.isSelected()) {
			val = "Array/" + val; 
		}
		return val;
	}

	private String getCurrentDescription() {
		return taDescription.getText();
	}

	/**
	 * Returns the name of the selected mode radio, one of "0", "1" or "2", or "create.none" when
	 * the group has no selection.
	 */
	private String getCurrentMode() {
		String selName = "create.none";
		Enumeration buttons = modeGroup.getElements();
		while (buttons.hasMoreElements()) {
			AbstractButton butt = (AbstractButton) buttons.nextElement();
			if (butt.isSelected()) {
				selName = butt.getName();
				break;
			}
		}
		return selName;
	}

	/**
	 * Converts the editor's value to its string form for the current type through the shared
	 * TypeConverter; returns null when no editor exists yet or the conversion throws.
	 */
	private String getCurrentValue() {

		String result = null;
		if (null != attributeEditor) {

			Object val = attributeEditor.getEditorValue();
			try {
				result = TypeConverter.getSharedConverter().toString(getCurrentType(), val);
			} catch (Exception e) {

				result = null;
			}

		}
		return result;
	}

	/**
	 * Repopulates the type list for the current mode and reselects the type that was selected
	 * before, so switching modes keeps the user's choice where the new list contains it. The
	 * simple/array radios are re-enabled first and only locked again when a desired type is set.
	 */
	private void changeMode() {

		String[] types = new String[0];
		String selName = getCurrentMode();

		String selectedType = (String) typeListPanel.getSelectedElement();
		
		// specific type has been requested
		radioArray.setEnabled(true);
		radioSimple.setEnabled(true);
		// With a desired type the list holds only its base type and the radios are forced to match
		// its prefix, so an existing element's type cannot be changed here.
		if (null != m_desiredType) {
			boolean isArray = false;
			String type = m_desiredType;
			if (m_desiredType.toLowerCase().startsWith("Array/".toLowerCase())) {
				type = m_desiredType.substring("Array/".length());
				isArray = true;
			}
			types = new String[] { type };
			if (selName.equals("1")) {
				// if no editor for this type => basic editor with any
				String[] atts = TypeConverter.getSharedConverter().getAvailableInputTypes();
				// Arrays.binarySearch needs the available types in sorted order; the search uses
				// the full desired type, including any "Array/" prefix. When it is not found in
				// attribute mode, the list offers only "Any".
				int index = Arrays.binarySearch(atts, m_desiredType);
				if (index < 0) {
					types = new String[] { "Any" };
				}
			}
			if (isArray)
				radioArray.setSelected(true);
			else
				radioSimple.setSelected(true);
			radioArray.setEnabled(false);
			radioSimple.setEnabled(false);
		} else if (selName.equals("1")) {
			// attribute
			types = TypeConverter.getSharedConverter().getAvailableInputTypes();
		} else if (selName.equals("0")) {
			// none
			types = TypeConverter.getSharedConverter().getAvailableInputTypes();
		} else if (selName.equals("2")) {
			// parameter
			types = TypeConverter.getSharedConverter().getAvailableInputTypes();
		}
		typeListPanel.setElements(Arrays.asList(types));
		typeListPanel.setSelectedElement(selectedType);
	}

	// ************************************************
	// GET RESULT
	// ************************************************
	public Result getResult() {

		Result result = null;
		if (!canceled) {
			String selName = getCurrentMode();
			if (selName.equals("1")) {
				result = new Result(MODE_CREATE_ATTRIBUTE);
			} else if (selName.equals("0")) {
				result = new Result(MODE_CREATE_NONE);
			} else if (selName.equals("2")) {
				result = new Result(MODE_CREATE_PARAMETER);
			}
		}
		return result;

	}

	// ************************************************
	// STATIC METHODS
	// ************************************************

	public static Result chooseElement(Window owner, InOutElementCreatorDelegate delegate, String baseString, Bindable be, String title, int creationMask,
			boolean isInput, IVSOFactoryClient factory) {
		
		String desiredType = null;
		String desc = "";
		if (be != null) {
			desiredType = be.getType();
			desc = be.getDescription();
			if (desc == null) {
				desc = "";
			}
		}
		InOutElementCreator ch = null;
		if (owner instanceof Frame) {
			ch = new InOutElementCreator((Frame) owner, delegate, desiredType, creationMask, isInput);
		}
		if (owner instanceof Dialog) {
			ch = new InOutElementCreator((Dialog) owner, delegate, desiredType, creationMask, isInput);
		}
		ch.setFactory(factory);
		ch.taDescription.setText(desc);
		ch.setHeaderString(null);
		
		ch.showCreator(baseString);

		return ch.getResult();
	}

	/**
	 * Same flow as the other chooseElement, except that a true dropTrue disables the type list
	 * before the dialog is shown.
	 */
	public static Result chooseElement(Window owner, InOutElementCreatorDelegate delegate, String baseString,
			Bindable be, String title, int creationMask,
			boolean isInput, IVSOFactoryClient factory, boolean dropTrue) {

		String desiredType = null;
		String desc = "";
		if (be != null) {
			desiredType = be.getType();
			desc = be.getDescription();
			if (desc == null) {
				desc = "";
			}
		}
		InOutElementCreator ch = null;
		if (owner instanceof Frame) {
			ch = new InOutElementCreator((Frame) owner, delegate, desiredType, creationMask, isInput);
		}
		if (owner instanceof Dialog) {
			ch = new InOutElementCreator((Dialog) owner, delegate, desiredType, creationMask, isInput);
		}
		if (dropTrue) {
			ch.typeListPanel.setEnabled(false);
		}
		ch.setFactory(factory);
		ch.taDescription.setText(desc);
		ch.setHeaderString(null);

		ch.showCreator(baseString);

		return ch.getResult();
	}


	// ************************************************
	// RESULT CLASS
	// ************************************************

	public class Result {
		public int mode;
		public String name;
		public String type;
		public String description;
		public String value;

		protected Result(int m) {
			mode = m;
			name = getCurrentName();
			type = getCurrentType();
			description = getCurrentDescription();
			value = getCurrentValue();
		}

		/**
		 * Shows only name and type, for example "Result : foo(Array/string)".
		 */
		public String toString() {
			return "Result : " + name + "(" + type + ")";
		}

	}

	/**
	 * Stand-alone demo: opens an empty frame, shows the dialog with all modes allowed, no delegate
	 * and no factory, prints the Result and exits.
	 */
	public static void main(String[] args) {

		UIUtils.setDunesLookAndFeel();

		JFrame mainF = new JFrame();
		mainF.setBounds(100, 100, 300, 300);
		mainF.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		mainF.setVisible(true);

		String[] values = { "one", "two", "three", "four", "five" };

		Object result = InOutElementCreator.chooseElement(mainF, null, "test", null, null, ALLOW_ALL_MASK, true, null);
		System.out.println("Result : " + result);

		System.exit(0);

	}

	/**
	 * Stored for FactoryEditor instances, which changeEditor hands this factory when it builds
	 * them.
	 */
	public void setFactory(IVSOFactoryClient factory) {
		m_factory = factory;
	}

	public IVSOFactoryClient getFactory() {
		return m_factory;
	}

	/**
	 * useFactory and navigateConfigurationElement implement AttributesCellDelegate, since the cell
	 * editor is built with this dialog as its delegate; here one returns false and the other does
	 * nothing.
	 */
	public boolean useFactory() {
		return false;
	}


	public void navigateConfigurationElement(ConfigurationElement element, String key) {
	
	}

}
