/*
 * Swing panel for editing one workflow condition as a variable button, a comparator combo and a
 * value editor. setCurrentElement loads the element into the widgets through updateFields.
 * updateFields fills the comparator list, selects the stored comparator, builds the value editor
 * for the element type, then converts the stored comparison text into the editor value. Going the
 * other way, updateConditionElement writes the comparator, the comparison text and the variable
 * name back onto the element; getCurrentElement and endEdition both run it. The panel also serves
 * as the binding-map delegate that lets the user pick a new variable, and it passes attribute and
 * parameter additions on to its own delegate.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.DunesObjectEditor;
import ch.dunes.gui.editor.Editor;
import ch.dunes.gui.editor.EmptyEditor;
import ch.dunes.gui.editor.SDKEnumerationEditor;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.util.Localizator;
import ch.dunes.vso.attributes.editor.AttributesCellDelegate;
import ch.dunes.vso.attributes.editor.AttributesCellEditor;
import ch.dunes.vso.chooser.GenericChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
*
* Component used to edit {@link ConditionElement}
* The editor panel looks like that :
*
* variable name {...} <compare> value
*
*/
public class ConditionElementEditor extends JPanel implements ActionListener, BindingMapEditorDelegate, AttributesCellDelegate {
	
	
	
	/**
	 * Shared by every instance; it supplies the text shown when no element is set. The bundle is
	 * resolved through BindingMapEditor's class loader.
	 */
	private static Localizator _localizator;
	
	static {
		_localizator = new Localizator(BindingMapEditor.class.getClassLoader(), "ch/dunes/gui/workflow/editor/Editor");
	}

	
	/**
	 * The element being edited. It is read by most methods and replaced when the user picks a new
	 * variable.
	 */
	private ConditionElement currentElement;
	private WorkflowItemCondition currentItem;
	/**
	 * Variable name shown on the button. It is copied back into the element on update and used for
	 * both names in getBindingElement.
	 */
	private String exportName;
	
	private JButton variableButton;
	private JLabel variableTypeLabel;
	private JComboBox comparatorComboBox;
	/**
	 * Supplies a value editor for each plain type name and has this panel as its delegate.
	 */
	private AttributesCellEditor editor;
	/**
	 * Value editor now shown in comparisonPanel. placeEditor replaces it and sets it to null when
	 * there is no element.
	 */
	private Editor componentEditor;
	private JPanel comparisonPanel;
	
	private GenericChooser m_currentChooser;

	
	private ConditionElementEditorDelegate delegate;
	
	/**
	 * One instance is reused for every Task-typed element instead of building a new editor each
	 * time.
	 */
	private StateComparisonEditor taskStateEditor = new StateComparisonEditor(new String[] {"Running", "Completed", "Failed", "Canceled"});

	
	/**
	 * Kept so that value editors created later by placeEditor take the same enabled state.
	 */
	private boolean editable = true;
	
// Constructor

	public ConditionElementEditor() {
		super(new BorderLayout());
		initialize();
	}
	
	private void initialize() {
		// The action command routes button clicks to askToChangeVariable through actionPerformed.
		variableButton = UIUtils.getActionButton("Not set", "cmd.variable.change", null, this);
		variableButton.setMinimumSize(new Dimension(50, 18));
		variableButton.setBorderPainted(true);
		variableButton.setBorder(new EmptyBorder(2, 0, 0, 0));
		
		variableTypeLabel = new JLabel();
		variableTypeLabel.setFont(UIUtils.getNormalTextFont());
		variableTypeLabel.setForeground(UIUtils.dunesGrayBorder);
		variableTypeLabel.setBorder(new EmptyBorder(2, 0, 0, 0));
		
		comparatorComboBox = new JComboBox();
		comparatorComboBox.setUI(new VCOComboBoxUI());
		comparatorComboBox.setEditor(new VCOComboBoxEditor());
		comparatorComboBox.setFont(VCOFonts.FIELD);
		comparatorComboBox.setActionCommand("cmd.comparator.change");
		comparatorComboBox.addActionListener(this);
		comparatorComboBox.setPreferredSize(new Dimension(110, 18));
		comparatorComboBox.setBorder(null);
		comparatorComboBox.setBorder(new LineBorder(Color.lightGray));
		
		// Rebuilds the value editor on every selection change, because for SDK types the editor
		// depends on which comparator is chosen. Selections made in selectComboBox and
		// updateFields also fire this listener.
		comparatorComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				placeEditor();
			}});
		
		GridLayout lay = new GridLayout(1, 1);
		lay.setHgap(0);
		lay.setVgap(1);

		comparisonPanel = new JPanel(lay);
		comparisonPanel.setOpaque(false);
		
		Border in = new EmptyBorder(0, 0, 0, 0);
		Border out = new EmptyBorder(1, 0, 1, 2);
		Border full = new CompoundBorder(out, in); 

		comparisonPanel.setBorder(full);

		FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
		layout.setVgap(1);

		JPanel leftPanel = new JPanel(layout);
		leftPanel.setOpaque(false);
		leftPanel.add(variableTypeLabel);
		leftPanel.add(variableButton);
		leftPanel.add(comparatorComboBox);
		
		
		setOpaque(false);

		add(leftPanel,BorderLayout.WEST);
		add(comparisonPanel,BorderLayout.CENTER);

		setBorder(new EmptyBorder(2, 2, 2, 2));
		
		editor = new AttributesCellEditor(this);
	}
	
	/**
	 * Also applies the state to the current value editor. Editors created later pick it up from
	 * the editable field.
	 */
	public void setEditable(boolean b) {
		editable = b;
		
		variableButton.setEnabled(b);
		UIUtils.setComponentState(comparatorComboBox, b);
		
		if (b) {
			setBackground(UIUtils.dunesControlBackground);
		} else {
			setBackground(UIUtils.dunesGray50);
		}
		
		if (componentEditor != null) {
			componentEditor.setEditable(b);
		}
	}
	
	/**
	 * Returns the current edited {@link ConditionElement}. 
	 * This methods automatically end the edition and update the current element
	 */
	public ConditionElement getCurrentElement() {
		// Flushes pending widget edits into the element first, so the caller sees the current
		// comparator and value.
		updateConditionElement();
		
		return currentElement;
	}
	
	public WorkflowItemCondition getCurrentWorkflowItemCondition() {
		return currentItem;
	}
	
	/**
	 * Set the {@link WorkflowItemCondition} and the {@link ConditionElement} used to initialize this editor.
	 * You should call {@link #endEdition()} before changing the element.
	 * @param condition
	 * @param currentElement
	 */
	public void setCurrentElement(WorkflowItemCondition condition, ConditionElement currentElement) {
		// Nothing is written back to the previous element here; unsaved edits to it are dropped
		// unless endEdition was called first.
		this.currentElement = currentElement;
		this.currentItem = condition;

		updateFields();
	}
	
	/**
	 * Linear search with sameComparator. If nothing matches, it falls back to index 0, so the
	 * combo must hold at least one item.
	 */
	private void selectComboBox(String comparator) {
		for (int i = 0 ; i < comparatorComboBox.getItemCount() ; i++) {
			ConditionElementComparator cmp = (ConditionElementComparator) comparatorComboBox.getItemAt(i);
			
			if (cmp.sameComparator(comparator)) {
				comparatorComboBox.setSelectedIndex(i);
				return;
			}
		}
		
		// select first by default
		comparatorComboBox.setSelectedIndex(0);
	}

	private void updateFields() {
		// Runs first, so the selection below picks from the list that matches the element's type.
		populateComparatorCombo();

		if (currentElement != null) {
			exportName = currentElement.getVariable();

			variableButton.setText(exportName);
			variableTypeLabel.setText(currentElement.getType());
			String comp = currentElement.getComparator();
			
			// Must run before placeEditor: for SDK types getComparisonEditor reads the selected
			// comparator to choose the editor.
			selectComboBox(comp);
			
			String txt = currentElement.getComparison();
			
			// Assigns componentEditor, which the conversion below depends on.
			placeEditor();
			
			// First, convert the text to an object
			String comparisonType = getComparisonType();
			
			try {
				// Parses the stored text using the simplified type, for example "number" stays
				// "number" while "Task" or "Mod:Item" become "string". If parsing fails, the
				// editor is cleared to null.
				Object val = TypeConverter.getSharedConverter().toObject(comparisonType, txt, null); 

				componentEditor.setEditorValue(val);
			} catch (Exception ex) {
				componentEditor.setEditorValue(null);
			}
		} else {
			exportName = null;
			variableButton.setText(_localizator.getResourceString("NOT_SET"));
			variableTypeLabel.setText("");

			// Guarded because populateComparatorCombo leaves the combo empty when there is no
			// element.
			if (comparatorComboBox.getItemCount() > 0) {
				comparatorComboBox.setSelectedIndex(0);
			}

			placeEditor();
		}
		
		revalidate();
	}
	
	private void placeEditor() {
		// Clears the old component before choosing a new editor, so at most one value component is
		// shown.
		comparisonPanel.removeAll();
		
		if (currentElement != null) {
			componentEditor = getComparisonEditor();

			// DunesObjectEditor instances are neither added to the panel nor have their editable
			// state set here. Boolean types get an editor whose state is set, but no component is
			// added.
			if (!(componentEditor instanceof DunesObjectEditor)) {
				if (!currentElement.getType().equals("boolean")) {
					JComponent cmp = componentEditor.getComponent(true, false);
					cmp.setPreferredSize(new Dimension(100, 16));
					comparisonPanel.add(cmp);
				}

				componentEditor.setEditable(editable);
			}
			
			comparisonPanel.validate();
			comparisonPanel.repaint();
		} else {
			componentEditor = null;
		}

	}

	/**
	 * Picks the value editor from the element type. Task uses the state combo. Types containing
	 * ':' are SDK types and depend on the selected comparator. Any other type uses the matching
	 * editor from AttributesCellEditor.
	 */
	private Editor getComparisonEditor() {
		String type = currentElement.getType();
		
		if (type.equalsIgnoreCase("Task")) {
			return taskStateEditor;
		} else if (type.indexOf(':') != -1) { // Any SDK type
			ConditionElementComparator cmp = getComboBoxComparator();
			
			// With no comparator selected, an SDK type shows an EmptyEditor, so there is no value
			// to enter.
			if (cmp != null && cmp.getComparator() != null) {
				try {
					// Looks for the finder attribute whose type code is 0 and whose name equals
					// the comparator, ignoring case. Example: comparator "name" on type "Mod:Item"
					// matching an attribute with result type "string" yields the string editor.
					FinderAttribute[] finderAttributes = getFactory(null).getAttributesForType(currentElement.getType());
					
					for (FinderAttribute attribute : finderAttributes) {
						if (attribute.getType() == 0) {
							if (cmp.getComparator().equalsIgnoreCase(attribute.getName())) {
								String linkedType = attribute.getPossibleResultType();
								
								if (linkedType != null) {
									// A result type without ':' gets a plain editor. A result type
									// with ':' gets an enumeration editor backed by the workflow's
									// factory.
									if (linkedType.indexOf(':') == -1) {
										return editor.getEditorForType(linkedType);
									} else {
										SDKEnumerationEditor ed = new SDKEnumerationEditor(linkedType);
										ed.setFactory(getFactory(null));
										
										return ed;
									}
								} else {
									// A matching attribute with no result type ends the search and
									// falls through to the string editor.
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Also the result when no attribute matches or the lookup throws.
				return editor.getEditorForType("string");
			} else {
				return new EmptyEditor();
			}
		} else {
			return editor.getEditorForType(type);
		}
	}

	/**
	 * Type name passed to TypeConverter. Task states and SDK values are converted as plain
	 * strings.
	 */
	private String getComparisonType() {
		String type = currentElement.getType();
		
		if (type.equalsIgnoreCase("Task")) {
			type = "string";
		}
		
		if (type.indexOf(':') != -1) { // Any SDK type
			type = "string";
		}
		
		return type;
	}

	/**
	 * Call that function each time the user validates this element...
	 */
	public void endEdition() {
		updateConditionElement();
	}

	private ConditionElementComparator getComboBoxComparator() {
		// Null when the combo is empty or has no selection.
		return ((ConditionElementComparator) comparatorComboBox.getSelectedItem());
	}
	
	/**
	 * Requires a selected comparator whenever currentElement is set, because the comparator is
	 * read without a null check.
	 */
	protected void updateConditionElement() {
		if (currentElement != null) {
			currentElement.setComparator(getComboBoxComparator().getComparator());
			
			String txt = null;
			
				// Task values are combo strings and are stored directly through toString, skipping
				// the converter.
				if (currentElement.getType().equalsIgnoreCase("Task")) {
					txt = componentEditor.getEditorValue().toString();
				} else {
					try {
						// If conversion throws, txt stays null and the element's comparison is
						// cleared.
						txt = TypeConverter.getSharedConverter().toString(getComparisonType(), componentEditor.getEditorValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
			currentElement.setComparison(txt);
			currentElement.setVariable(exportName);
		}
	}

	/**
	 * Fills the combo for the current type. No element gives an empty list, a plain type uses
	 * ConditionElement's list for that type, and an SDK type asks the factory.
	 */
	private void populateComparatorCombo() {
		String type = null;
		
		if (currentElement != null) {
			type = currentElement.getType();
		}
		
		Vector<ConditionElementComparator> cmps = new Vector<ConditionElementComparator>();
		
		if (type != null) {
			if (type.indexOf(':') == -1) {
				String[] elements = ConditionElement.getPossibleComparison(type);
				cmps = ConditionElementComparator.fromArray(elements);
				
			} else {
				cmps = ConditionElementComparator.fromSDKype(getFactory(null), type);
			}
		}
		
		// Existing entries are removed before adding, so the list never mixes comparators from a
		// previous type.
		comparatorComboBox.removeAllItems();
		
		for (ConditionElementComparator cmp : cmps) {
			comparatorComboBox.addItem(cmp);
		}
		
	}

	private void validateComparison() {
	}
	
	
	public BindingElement getBindingElement() {
		if (currentElement != null) {
			// Uses the displayed variable name as both binding and bind name, with the element's
			// type.
			return new BindingElement(exportName, exportName, currentElement.getType());
		}
		
		return null;
	}
	
	
	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		// Only the variable command starts an action. Comparator changes are handled by the
		// listener added in initialize.
		String command = e.getActionCommand();
		
		if (command.equals("cmd.variable.change")) {
			askToChangeVariable();
		} else if (command.equals("cmd.comparator.change")) {
			
		} else if (command.equals("cmd.comparison.change")) {
			validateComparison();
		}
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#getBindingVariables(ch.dunes.gui.workflow.editor.BindingMapEditor, java.lang.String)
	 */
	public Collection getBindingVariables(BindingMapEditor editor, String type) {
		// Needs a current workflow item. Lists the workflow variables of the requested type,
		// respecting whether the calling editor binds inputs.
		return WorkflowVariablesHelper.fillBindingVariables(getCurrentWorkflowItemCondition().getWorkflow(), null, type, editor.isInputBinding());
	}
	
	public Workflow getWorkflow() {
		return getCurrentWorkflowItemCondition().getWorkflow();
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#doAddAttribute(ch.dunes.gui.workflow.editor.BindingMapEditor, ch.dunes.model.Attribute)
	 */
	public void doAddAttribute(BindingMapEditor editor, Attribute att) {
		// Adds the attribute to the workflow first, then notifies the delegate.
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		
		notifyAttributeAdded(att);
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#doAddInputParameter(ch.dunes.gui.workflow.editor.BindingMapEditor, ch.dunes.model.dunes.ScriptModuleParameter)
	 */
	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
		
		notifyParameterAdded(param);		
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#doAddOutputParameter(ch.dunes.gui.workflow.editor.BindingMapEditor, ch.dunes.model.dunes.ScriptModuleParameter)
	 */
	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		
		notifyParameterAdded(param);		
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#didModifyBindings(ch.dunes.gui.workflow.editor.BindingMapEditor)
	 */
	public void didModifyBindings(BindingMapEditor editor) {
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#getFactory(ch.dunes.gui.workflow.editor.BindingMapEditor)
	 */
	public IVSOFactoryClient getFactory(BindingMapEditor editor) {
		// The BindingMapEditor argument is ignored; the factory always comes from the current
		// workflow.
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}


	public String getNextVariableName(BindingMapEditor editor, String base) {
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	private void askToChangeVariable() {
		// Returns either a newly bound element or the same element if the dialog was not
		// confirmed. The fields below are then refreshed from whichever one is returned.
		currentElement = changeConditionElement(this, currentElement);
		placeEditor();
		populateComparatorCombo();
		updateFields();
		validateComparison();
	}
	
	// Component used to edit task states, compatible with the component editor
	public class StateComparisonEditor extends JComboBox implements Editor, ActionListener {

		public StateComparisonEditor(String[] available) {
			super(available);
		}

		public JComponent getComponent(boolean editableMode, boolean isSelected) {
			UIUtils.setComponentState(this, editableMode);
			return this;
		}

		/**
		 * A null value selects the first state, "Running".
		 */
		public void setEditorValue(Object val) {
			String txt = "NULL";
			
			if (val != null) {
				setSelectedItem(val);
			} else {
				setSelectedIndex(0);
			}
		}

		public Object getEditorValue() {
			return getSelectedItem();
		}

		public void endEdition() {
			
		}

		public int clickCount() {
			return 1;
		}

		public void setEditable(boolean enabled) {
			UIUtils.setComponentState(this, enabled);
		}

		/**
		 * Reapplies the current selection through setEditorValue.
		 */
		public void actionPerformed(ActionEvent e) {
			setEditorValue(getSelectedItem());
		}

		public void setupEditor(TypeQualifierValue[] qualifiers, Map<String, ?> ognlMap) {
			// Empty
			
		}

		public void revalidateEditor() {
			// Empty
			
		}

		public void selectAll() {
			// Empty
			
		}
	}
	
	/**
	 * Standalone demo that edits a number condition with no workflow item attached.
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		
		JFrame f = new JFrame("TEST");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		ConditionElementEditor editor = new ConditionElementEditor();
		ConditionElement element = new ConditionElement();
		element.setVariable("TEST me ");
		element.setType("number");
		element.setComparator("0");
		element.setComparison("XXXX");
		
		// Passing a null condition works here only because a plain type like "number" never needs
		// the workflow's factory.
		editor.setCurrentElement(null, element);
		editor.setEditable(true);
		
		f.getContentPane().add(editor, BorderLayout.NORTH);
		
		f.setBounds(100, 100, 400, 400);
		f.setVisible(true);
	}

	/**
	 * Null and SecureString types count as not comparable; every other type does.
	 */
	private boolean isComparableType(String type) {
		if (type == null || type.equalsIgnoreCase("SecureString")) {
			return false;
		}

		return true;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Notification is skipped when no delegate is set.
	 */
	protected void notifyAttributeAdded(Attribute att) {
		if (delegate != null) {
			delegate.didAddAttribute(this, att);
		}
	}
	
	protected void notifyParameterAdded(ScriptModuleParameter param) {
		if (delegate != null) {
			delegate.didAddParameter(this, param);
		}
	}

	public ConditionElementEditorDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ConditionElementEditorDelegate delegate) {
		this.delegate = delegate;
	}
	
	// Lets the user bind the condition to an attribute or parameter; keeps the current element if cancelled
	public ConditionElement changeConditionElement(ConditionElementEditor editor, ConditionElement currentElement) {
		getCurrentWorkflowItemCondition();
		
		BindingMapEditor mapEditor = new BindingMapEditor(this, true);
		// Turns off the explicit no-binding choice, so a successful binding always names a
		// variable.
		mapEditor.setAllowExplicitNoBinding(false);
		mapEditor.setCreationMask(6);
		ConditionElement element = new ConditionElement();
		
		boolean isOk = mapEditor.bindElementExternaly(element);

		if (isOk)  {
			return element;
		}  else {
			return currentElement;
		}
	}

	public IVSOFactoryClient getFactory() {
		return null;
	}

	public boolean useFactory() {
		return false;
	}

	/**
	 * Rejects a name if the workflow reports it as a duplicate parameter name, or if any input
	 * binding of the current item already uses it, ignoring case. Without a current item, every
	 * name is accepted.
	 */
	public boolean isElementNameValid(BindingMapEditor editor, String name) {
		if (currentItem != null) {
			if (!currentItem.getWorkflow().checkDuplicateParameterName(null, name)) {
				return false;
			}
			
			// Need to check also if the name is not already used
			Collection<BindingElement> bindings = currentItem.getInBinding();
			for (BindingElement element : bindings) {
				if (element.getBindName().equalsIgnoreCase(name)) {
					return false;
				}
			}
		}
		
		return true;	
	}

	/** (non-Javadoc)
	 * @see ch.dunes.gui.workflow.editor.BindingMapEditorDelegate#navigateConfigurationElement(ch.dunes.model.configuration.ConfigurationElement, java.lang.String)
	 */
	public void navigateConfigurationElement(ConfigurationElement element, String key) {
		// Not required to implement there
	}
}
