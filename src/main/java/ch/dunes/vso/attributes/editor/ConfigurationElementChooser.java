/*
 * Modal dialog that picks a configuration element and then a key on it, either an existing
 * attribute of a matching type or a new key name. choose stores the wanted type and array flag,
 * hands the factory to the finder panel and shows the dialog, blocking until accept, cancel or
 * window close sets the result. Selecting an element in the finder fills the parameter list with
 * its attributes, and the list adaptor lets only type-matching attributes be selected.
 * validateComponents runs after each radio, text or selection change and enables Select according
 * to the chosen mode.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.ConfigurationElementFinderListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.GenericListPanelAdaptor;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ParameterListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import layout.TableLayout;

public class ConfigurationElementChooser extends JDialog implements ListPanelListener {

	private static Localizator _localizator = new Localizator(
			ConfigurationElementChooser.class.getClassLoader(),
			"ch/dunes/vso/attributes/editor/AttributesView");

	/**
	 * Marks the active input; noselBorder is a 1 pixel pad plus a 1 pixel line, giving both
	 * borders 2 pixel insets so the layout does not shift when the selection moves.
	 */
	private static Border selBorder = new LineBorder(UIUtils.dunesSelectionColor, 2);

	private static Border noselBorder;

	private ConfigurationElementFinderListPanel finder;

	private ParameterListPanel parameterList;

	/**
	 * Set by choose: the wanted type with any "Array/" prefix removed, and whether that prefix was
	 * present.
	 */
	private String wantedType;

	private boolean isArray;

	private JRadioButton radioChoose, radioCreate;

	private JTextField tfNewKey;

	static {

		Border in = new LineBorder(UIUtils.dunesGrayBorder);
		Border out = new EmptyBorder(1, 1, 1, 1);

		noselBorder = new CompoundBorder(out, in);
	}

	public ConfigurationElementChooser(Frame parent) {
		// Title is empty here and is set by choose.
		super(parent, "", true);

		initialize();
	}

	public ConfigurationElementChooser(Dialog parent) {
		super(parent, "", true);

		initialize();
	}

	/**
	 * The "Array/" prefix is matched ignoring case, and array-ness must equal the wanted type's.
	 * The comparison ignores case, and a wanted type of "any" matches any element type. Example:
	 * wanted "Array/string" matches "array/String" but not "string".
	 */
	public boolean isTypeMatching(String attType) {

		boolean attIsArray = false;
		// The prefix is cut by its length of 6, e.g. "array/String" becomes "String" and sets the
		// array flag.
		if (attType.toLowerCase().startsWith("Array/".toLowerCase())) {
			
			attType = attType.substring("Array/".length());
			attIsArray = true;
		}

		if (attIsArray != isArray) {
			return false;
		}

		// A null wanted type matches nothing, and "any" still needs the same array-ness.
		if (wantedType != null && (wantedType.toLowerCase().equals("any")
				|| wantedType.equalsIgnoreCase(attType))) {
			return true;
		}

		return false;
	}

	protected void initialize() {

		finder = new ConfigurationElementFinderListPanel();
		finder.addListPanelListener(this);

		parameterList = new ParameterListPanel();
		parameterList.addListPanelListener(this);
		parameterList.setBackground(UIUtils.dunesControlBackground);
		// Select starts disabled until validateComponents finds a valid choice.
		actionAccept.setEnabled(false);

		ButtonGroup bGroup = new ButtonGroup();

		// TableLayout sizes: -2 is preferred and -1 is fill, so the radio buttons take column 1 at
		// preferred width and the field and list take the filling column 3; row 5 fills for the
		// list.
		double[][] layoutSize = new double[][] { { 4, -2, 4, -1, 4 }, { 4, -2, 2, 2, 2, -1, 4 } };

		TableLayout southLayout = new TableLayout(layoutSize);
		JPanel southPanel = new JPanel(southLayout);
		southPanel.setBackground(UIUtils.dunesControlBackground);
		southPanel.setBorder(new SoloLineBorder(1, UIUtils.dunesGrayBorder));

		radioCreate = new JRadioButton(_localizator.getResourceString("CREATE_NEW_KEY"));
		radioCreate.setOpaque(false);
		bGroup.add(radioCreate);
		southPanel.add(radioCreate, "1,1,l,t");

		tfNewKey = new JTextField();
		tfNewKey.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		// Accepts an insertion only when the whole resulting text is an identifier: a letter or
		// underscore, then letters, digits or underscores. E.g. typing "1" into an empty field is
		// rejected, while "a1" is accepted; pasted text is dropped whole if the result fails, and
		// removals are not checked.
		tfNewKey.setDocument(new PlainDocument() {

			public void insertString(int offset, String text, AttributeSet attributes)
					throws BadLocationException {

				String patternMatching = "[A-Za-z_]+[A-Za-z0-9_]*";

				if (text != null) {
					StringBuffer toCheck = new StringBuffer(getText(0, getLength()));
					toCheck.insert(offset, text);

					if (Pattern.matches(patternMatching, toCheck)) {
						super.insertString(offset, text, attributes);
					}
				} else {
					super.insertString(offset, text, attributes);
				}

			}
		});

		// Focusing either input selects its radio button, so the user need not click the radio
		// first.
		tfNewKey.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				radioCreate.setSelected(true);
				validateComponents();
			}
		});

		parameterList.getTable().addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				radioChoose.setSelected(true);
				validateComponents();
			}
		});

		southPanel.add(tfNewKey, "3,1");

		radioChoose = new JRadioButton(_localizator.getResourceString("CHOOSE_EXISTING_KEY"));
		radioChoose.setSelected(true);
		radioChoose.setOpaque(false);

		bGroup.add(radioChoose);

		southPanel.add(radioChoose, "1,5,l,t");
		southPanel.add(parameterList, "3,5");

		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);

		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, finder, southPanel);
		split.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split);

		parameterList.setGenericListPanelAdaptor(new GenericListPanelAdaptor() {

			public boolean isElementSelectable(GenericListPanel panel, Object element) {

				Attribute att = (Attribute) element;
				// Only attributes whose type matches the wanted type can be selected.
				return isTypeMatching(att.getType());
			}
		});

		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {

				// Closing the window leaves a null result, so choose returns null.
				ConfigurationElementChooser.this.result = null;
				setVisible(false);
			}

			public void windowActivated(WindowEvent e) {

				// Each activation resets the divider to half and reruns the finder search.
				split.setDividerLocation(0.5);
				finder.doSearch();
			}

		});

		JPanel bottomPanel = new JPanel(new BorderLayout());

		GridLayout layout1 = new GridLayout(1, 2);
		layout1.setHgap(10);
		JPanel buttonPanel = new JPanel(layout1);
		buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

		JButton but = UIUtils.getActionButton(actionCancel);

		// ESCAPE cancels the dialog
		but.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
				"cancel");
		but.getActionMap().put("cancel", actionCancel);

		buttonPanel.add(but);

		but = UIUtils.getActionButton(actionAccept);
		buttonPanel.add(but);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		// Runs before the listeners are attached so the initial borders and Select state match the
		// default choose mode.
		validateComponents();

		ActionListener radioListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				validateComponents();
			}

		};

		radioChoose.addActionListener(radioListener);
		radioCreate.addActionListener(radioListener);
		// Every change to the key text revalidates, so Select and the field color follow typing.
		tfNewKey.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				validateComponents();
			}

			public void insertUpdate(DocumentEvent e) {
				validateComponents();
			}

			public void removeUpdate(DocumentEvent e) {
				validateComponents();
			}
		});
	}

	public ConfigurationElementSelection choose(IVSOFactoryClient factory, String type) {

		// A null type fails on the next line; the title still shows the type as passed, prefix
		// included.
		this.wantedType = type;

		if (wantedType.toLowerCase().startsWith("Array/".toLowerCase())) {
			wantedType = wantedType.substring("Array/".length());
			isArray = true;
		}

		this.finder.setVSOFactory(factory);

		setTitle(_localizator.getResourceString("CHOOSER_TITLE") + " : " + type);
		setSize(new Dimension(640, 640));
		UIUtils.centerWindow(this);
		// The dialog is modal, so this returns only after accept, cancel or close.
		setVisible(true);

		return this.result;
	}

	public void listPanelDidSelect(ListPanelEvent e) {

		// A did-select on the parameter list accepts at once; did-selects from the finder are
		// ignored.
		if (e.getSource() == parameterList) {
			accept();
		}
	}

	public void listPanelSelectionChanged(ListPanelEvent e) {

		if (e.getSource() == finder) {

			// A finder selection replaces the parameter list with that element's attributes, or
			// clears it when nothing is selected.
			ConfigurationElement element = (ConfigurationElement) finder.getSelectedElement();

			if (element != null) {
				// set the list to the parameters
				parameterList.setElements(element.getAttributes());
			} else {
				parameterList.setElements(null);
			}
		} else if (e.getSource() == parameterList) {

		}

		this.validateComponents();
	}

	private void validateComponents() {
		
		boolean enabled = false;

		// Choose mode: Select is enabled when the parameter list has a valid selection.
		if (radioChoose.isSelected()) {
			enabled = parameterList.isSelectionValid();

			parameterList.setEnabled(true);
			tfNewKey.setBorder(noselBorder);
			parameterList.setBorder(selBorder);
		} else {

			// Create mode: the key must be valid and an element selected; an invalid key tints the
			// field light red (255, 200, 200).
			parameterList.setEnabled(false);
			enabled = this.isNewKeyValid(tfNewKey.getText());

			if (!enabled) {

				tfNewKey.setBackground(new Color(255, 200, 200));
			} else {
				UIUtils.setComponentState(tfNewKey, true);
			}

			tfNewKey.setBorder(selBorder);
			parameterList.setBorder(noselBorder);
			enabled = enabled && finder.getSelectedElement() != null;
		}

		actionAccept.setEnabled(enabled);
	}

	private boolean isNewKeyValid(String value) {

		// Valid means non-empty and unequal, case sensitive, to every attribute name in the list,
		// e.g. "host" is refused when the element has "host" but "Host" is allowed.
		boolean ok = (value != null && value.length() > 0);

		if (ok) {

			Collection elements = parameterList.getElements();

			for (Object object : elements) {

				Attribute att = (Attribute) object;

				if (att.getName().equals(value)) {
					return false;
				}
			}
		}

		return ok;
	}

	protected void cancel() {
		// The result stays null and dispose ends the modal wait in choose.
		this.result = null;
		dispose();
	}

	protected void accept() {

		this.result = new ConfigurationElementSelection();
		this.result.configurationElement = ((ConfigurationElement) finder.getSelectedElement());

		// A new key is flagged for creation; an existing key is the selected attribute's name.
		if (radioCreate.isSelected()) {
			result.key = tfNewKey.getText();
			result.needCreation = true;
		} else {
			result.key = ((Attribute) parameterList.getSelectedElement()).getName();
			result.needCreation = false;
		}

		dispose();
	}

	/**
	 * The actions are field initializers, which run before the constructor body, so they exist
	 * when initialize uses them.
	 */
	private Action actionAccept = new AbstractAction(_localizator.getResourceString("SELECT")) {

		public void actionPerformed(ActionEvent e) {

			ConfigurationElementChooser.this.accept();
		}
	};

	private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL")) {

		public void actionPerformed(ActionEvent e) {

			cancel();
		}
	};

	/**
	 * Null until accept runs; cancel and window close leave it null.
	 */
	private ConfigurationElementSelection result;

	/**
	 * Result of choose: the chosen element, the key, and whether that key must be created.
	 */
	public static class ConfigurationElementSelection {

		public ConfigurationElement configurationElement;

		public String key;

		public boolean needCreation;

	}
}
