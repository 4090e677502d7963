/*
 * Edits a custom workflow condition in three tabs: a general tab with name, description and
 * true/false navigation buttons, an input binding map, and a script editor with breakpoint
 * support. updateField copies the edited WorkflowItemCustomCondition into the widgets, and
 * updateObject writes the name, description, script and input bindings back. The binding editor
 * calls back through the delegate methods. These add attributes or parameters to the workflow,
 * store the current bindings on the condition at once and rebuild the signature line shown above
 * the script. Breakpoint toggles in the script editor are sent to the factory client and undone in
 * the editor if the call throws.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.jedit.BreakpointListener;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.BreakpointHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as the action listener for its own navigation buttons and signature links, and as the
 * delegate of the binding editor it creates.
 */
public class EICustomConditionFigure extends EditorItem
implements ConditionElementEditorDelegate, BindingMapEditorDelegate {

	private JTabbedPane tabbedPane;
	private JTextField tfName;
	private JTextArea taDescription;
	private ScriptEditorView scriptEditor;

	private JButton trueButton;
	private JButton falseButton;

	private BindingMapEditor inBindingEditor;
	private HyperTextArea signatureArea;

	@Override
	protected void initizlize() {
		super.initizlize();

		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.add(getResourceString("CONDITION_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("TASK_INPUT_TAB"), createInputTab());
		tabbedPane.add(getResourceString("SCRIPT_TAB"), createScriptTab());
		// The index 2 test depends on the tab order above, where the script tab is added third;
		// selecting it ends the binding editor's edition before the script is shown.
		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (EICustomConditionFigure.this.tabbedPane.getSelectedIndex() == 2) {
					EICustomConditionFigure.this.inBindingEditor.endEdition();
				}
			}

		});
		this.add(tabbedPane);
	}

	@Override
	public void endEdition() {
		super.endEdition();
		// The binding editor lives outside the base class, so its edition is ended here after the
		// base class ends its own.
		inBindingEditor.endEdition();
	}

	@Override
	public Dimension getMinimumSize() {
		super.getMinimumSize();
		tabbedPane.getTabCount();

		// The size comes from the tab pane's layout, so the values computed by the two calls above
		// are not used.
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}


	private JComponent createGeneralTab() {
		JPanel centerPanel = new JPanel();

		centerPanel.setOpaque(true);
		centerPanel.setUI(new VMOLightPanelUI());

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);

		c.fill = GridBagConstraints.HORIZONTAL;
		// Each created row takes the next grid row: name 0, true button 1, false button 2,
		// description 3, separator 4.
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;

		tfName =  ControllerHelper.createTextField(centerPanel, pos ++, getResourceString("NAME_FIELD"), layout, c, null);
		registerComponentEdition(tfName);

		trueButton = ControllerHelper.createActionButton(centerPanel, pos ++, getResourceString("TRUE_FIELD"),layout, c, null);
		trueButton.addActionListener(this);
		// actionPerformed matches this command and navigates to the condition's out item; the
		// false button's command leads to the alternate out item.
		trueButton.setActionCommand("cmd.navigate.outName");

		falseButton = ControllerHelper.createActionButton(centerPanel, pos ++, getResourceString("FALSE_FIELD"),layout, c, null);
		falseButton.addActionListener(this);
		falseButton.setActionCommand("cmd.navigate.altOutName");

		taDescription =  ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
		registerComponentEdition(taDescription);

		JSeparator lower = new JSeparator();
		// a lower separator
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// Only this last row has vertical weight, so the separator takes the spare height and the
		// fields above stay packed at the top.
		c.weighty = 1.0;
		c.gridy = pos ++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);

		return centerPanel;
	}

	private JComponent createScriptTab() {
		JPanel scriptPanel = new JPanel(new BorderLayout());
		scriptPanel.setUI(new VMOLightPanelUI());
		scriptPanel.setOpaque(true);

		signatureArea = new HyperTextArea();
		// Links in the signature carry "_insert.<name>" commands, which actionPerformed turns into
		// text inserted at the script cursor.
		signatureArea.addActionListener(this);
		signatureArea.setOpaque(false);

		scriptEditor = new ScriptEditorView();

		scriptPanel.add(signatureArea, BorderLayout.NORTH);
		scriptPanel.add(scriptEditor, BorderLayout.CENTER);

		// setup scriptEditor
		scriptEditor.setFunctionMode(true);
		scriptEditor.setOpaque(false);
		// The script starts read-only; setEditable later switches it together with the other
		// fields.
		scriptEditor.setEditable(false);

		// activate debug mode
		scriptEditor.setDebugEnabled(true);

		scriptEditor.addBreakpointListener(new BreakpointListener() {
			// state is true when a breakpoint was just set on the line and false when one was
			// cleared; the condition's name identifies the breakpoint within the workflow.
			public void setBreakpointAtLine (int linenumber, boolean state) {
				WorkflowItemCustomCondition condition =  (WorkflowItemCustomCondition)getEditedObject();

				if (state) {
					// create new breakpoint, revert the toggle on failure
					try {
						((IVSOFactoryClient) getWorkflow().getFactory()).addBreakpoint(
								getWorkflow().getId(),
								"Workflow",
								condition.getName(),
								linenumber);
					}
					catch (Exception e) {
						e.printStackTrace();
						// Toggling again removes the marker the editor already drew, so the editor
						// keeps no breakpoint the server did not accept.
						scriptEditor.toggleBreakPoint(linenumber);
					}
				}
				else {
					// remove the breakpoints of this condition at the given line
					try {
						List<Breakpoint> breakpoints
							= ((IVSOFactoryClient) getWorkflow().getFactory()).getAllBreakpoints();

						if (breakpoints != null) {
							// Only breakpoints of this workflow id and this condition name are
							// kept, and every one of them on the line is removed, not just the
							// first.
							breakpoints = BreakpointHelper.getReleventBreakpoints(
									breakpoints,
									getWorkflow().getId(),
									condition.getName());

							for (Breakpoint breakpoint : breakpoints) {
								if (breakpoint.getLineNumber() == linenumber) {
									((IVSOFactoryClient) getWorkflow().getFactory()).removeBreakpoint(
											breakpoint.getId());
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// On a failed removal the toggle restores the marker, because the
						// breakpoints may still exist.
						scriptEditor.toggleBreakPoint(linenumber);
					}
				}

				// Runs after both branches, also after a failure and its reverted toggle.
				VSOApplicationFrame.breakpointChanged(scriptEditor);
			}
		});

		return scriptPanel;
	}

	private JComponent createInputTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);
		inBindingEditor =  new BindingMapEditor(this, true);
		panel.add(inBindingEditor);
		return panel;
	}


	@Override
	public void setEditable(boolean b) {
		super.setEditable(b);
		UIUtils.setComponentState(tfName, b);
		UIUtils.setComponentState(taDescription, b);
		// The signature line reads the script editor's editable state when it is next rebuilt:
		// clickable insert links when editable, bold names otherwise.
		scriptEditor.setEditable(b);
		inBindingEditor.setEditable(b);
	}

	@Override
	public void updateField() {
		WorkflowItemCustomCondition condition = (WorkflowItemCustomCondition)getEditedObject();
		if (condition != null) {
			tfName.setText(condition.getDisplayName());
			taDescription.setText(condition.getDescription());
			scriptEditor.setText(condition.getScriptContent());

			// An end item with mode 0 shows END_WORKFLOW and any other mode shows
			// END_WORKFLOW_EXCEPTION; other items show their display name. Without an out item the
			// button shows END_WORKFLOW and is disabled, so it cannot navigate.
			if (condition.getOutItem() != null) {
				if (condition.getOutItem() instanceof WorkflowItemEnd) {
					if (((WorkflowItemEnd)condition.getOutItem()).getEndMode() == 0) {
						trueButton.setText(getResourceString("END_WORKFLOW"));
					}
					else {
						trueButton.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
					}
				} else {
					trueButton.setText(condition.getOutItem().getDisplayName());
				}
				trueButton.setEnabled(true);
			} else {
				trueButton.setText(getResourceString("END_WORKFLOW"));
				trueButton.setEnabled(false);
			}

			if (condition.getAltOutItem() != null) {
				if (condition.getAltOutItem() instanceof WorkflowItemEnd) {
					if (((WorkflowItemEnd)condition.getAltOutItem()).getEndMode() == 0) {
						falseButton.setText(getResourceString("END_WORKFLOW"));
					}
					else {
						falseButton.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
					}
				} else {
					falseButton.setText(condition.getAltOutItem().getDisplayName());
				}
				falseButton.setEnabled(true);
			} else {
				falseButton.setText(getResourceString("END_WORKFLOW"));
				falseButton.setEnabled(false);
			}

			// The bindings must be loaded before updateInOutInfos, which builds the signature and
			// highlighted keywords from them.
			inBindingEditor.setBinding(condition.getInBinding());
			inBindingEditor.setAllowParameterEdition(true);

			String originTitle = condition.getDisplayName()+"\n<x>Input parameter ";
			inBindingEditor.setOriginTitle(originTitle);

			updateInOutInfos();

			// Stays null when debugging is off, the factory returns no list or the lookup throws;
			// the editor then gets null breakpoints.
			List<Breakpoint> realBreakpoints = null;

			// Debug mode is decided by the application frame for this script editor and reapplied
			// each time a condition is loaded.
			if (VSOApplicationFrame.isDebugEnabled(scriptEditor)) {
				scriptEditor.setDebugEnabled(true);

				// lookup breakpoints if available set it to the script editor
				List<Breakpoint> breakpoints;
				try {
					breakpoints = ((IVSOFactoryClient) getWorkflow().getFactory()).getAllBreakpoints();

					if (breakpoints != null) {
						realBreakpoints = BreakpointHelper.getReleventBreakpoints(
									breakpoints,
									getWorkflow().getId(),
									condition.getName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				scriptEditor.setDebugEnabled(false);
			}

			scriptEditor.setBreakpoints(realBreakpoints);
		}
		else {
			// With no edited condition the texts, breakpoints and bindings are cleared; the
			// navigation buttons keep their last label and state.
			scriptEditor.setBreakpoints(null);
			tfName.setText("");
			taDescription.setText("");
			scriptEditor.setText("");
			inBindingEditor.setBinding(null);
		}
	}

	protected void reloadInOutBindingViews() {
		// Casts to the general WorkflowItem, so it only relies on the item's input binding.
		WorkflowItem item = (WorkflowItem)getEditedObject();
		if (item != null) {
			inBindingEditor.setBinding(item.getInBinding());
		} else {
			inBindingEditor.setBinding(null);
		}
		updateInOutInfos();
	}

	private void updateInOutInfos() {
		// "workflow" is always the first keyword, followed by one entry for each binding, in
		// binding order.
		Vector<IParameter> keywords = new Vector<IParameter>();
		keywords.add(new ScriptModuleParameter("workflow", "Workflow"));

		StringBuffer buffer = new StringBuffer();

		// With bindings x and y the text is the input icon, x's entry, " , ", then y's entry; with
		// no bindings the signature is empty.
		if (inBindingEditor.getBindings().size() > 0) {
			buffer.append("<img res='"+ VCOIcons.WORKFLOWS.INPARAMETER +"'/>  ");
			Iterator iter = inBindingEditor.getBindings().iterator();
			while (iter.hasNext())  {
				BindingElement be = (BindingElement)iter.next();
				keywords.add(be);
				this.appendBindingElementToSignature(buffer, be);
				if (iter.hasNext()) buffer.append(" , ");
			}
		}

		signatureArea.setText(buffer.toString());

		scriptEditor.setHighlightedParameters(keywords);
	}

	private void appendBindingElementToSignature(StringBuffer buffer, BindingElement be) {
		// The link command "_insert." plus the local name is what actionPerformed strips off and
		// inserts at the cursor.
		if (scriptEditor.isEditable()) {
			String cmd = "_insert."+be.getLocalName();
			buffer.append("("+ be.getType() +") <a cmd='"+cmd+"'>"+be.getLocalName()+"</a>");
		} else {
			buffer.append("("+ be.getType() +") <b>"+be.getLocalName() +"</b>");
		}
	}

	@Override
	public Object updateObject() {
		// Requires an edited condition; the cast and setters run without a null check.
		WorkflowItemCustomCondition condition = (WorkflowItemCustomCondition)getEditedObject();
		condition.setInBinding(inBindingEditor.getBindings());
		condition.setDisplayName( tfName.getText());
		condition.setDescription(taDescription.getText());
		condition.setScriptContent(scriptEditor.getText());

		return getEditedObject();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		if (action.startsWith("_insert.")) {
			// A command "_insert.count" inserts "count", and only when the script editor is
			// editable.
			String toInsert = action.substring("_insert.".length());

			if (scriptEditor.isEditable()) {
				scriptEditor.insertTextAtCursor(toInsert);
			}
		} else if (action.equals("cmd.navigate.outName")) {
			WorkflowItemCondition condition = (WorkflowItemCondition)getEditedObject();
			navigateTo(condition.getOutItem());
		} else if (action.equals("cmd.navigate.altOutName")) {
			WorkflowItemCondition condition = (WorkflowItemCondition)getEditedObject();
			navigateTo(condition.getAltOutItem());
		} else {
			// Commands not matched here go to the base class.
			super.actionPerformed(e);
		}

	}

	/**
	 * Collects the workflow's parameters and attributes whose type passes isComparableType.
	 * Parameters are wrapped as output parameter bindings and attributes as plain binding
	 * variables; each parameter is cast to ScriptModuleParameter.
	 */
	private Vector getMatchingBindingVariables() {
		Vector matching = new Vector();
		WorkflowItemCondition condition = (WorkflowItemCondition)getEditedObject();
		if (condition != null) {
			Collection params = condition.getWorkflow().getParameters();
			if (params != null && params.size() > 0) {
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					ScriptModuleParameter param = (ScriptModuleParameter)iter.next();
					if (isComparableType(param.getType())) {
						matching.add(BindingVariable.createOutputParameterBinding(param));
					}
				}
			}

			params = condition.getWorkflow().getAttributes();
			if (params != null && params.size() > 0) {
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					Attribute att = (Attribute)iter.next();
					if (isComparableType(att.getTypeAsString())) {
						matching.add(new BindingVariable(att));
					}
				}
			}
		}
		return matching;
	}

	private boolean isComparableType(String type) {
		// Any non-null type is accepted except "SecureString", compared without regard to case;
		// null is rejected.
		if (type != null && (!type.equalsIgnoreCase("SecureString"))) {
			return true;
		}

		return false;
	}

	public boolean selectViewer(String tabName) {
		// select tab
		if (tabName.equals("general")) { tabbedPane.setSelectedIndex(0); return true;  };
		if (tabName.equals("in")) { tabbedPane.setSelectedIndex(1); return true;  };
		if (tabName.equals("script")) { tabbedPane.setSelectedIndex(2); return true;  };
		return false;
	}


	//
	// ConditionElementEditorDelegate
	//

	public void didAddAttribute(ConditionElementEditor editor, Attribute att) {
		getEditionPanel().refreshTables();
	}

	public void didAddParameter(ConditionElementEditor editor, ScriptModuleParameter param) {
		getEditionPanel().refreshTables();
	}

	//
	// BindingMapEditorDelegate
	//
	public Workflow getWorkflow() {
		// Returns null when nothing is edited; callers such as getFactory use the result without
		// checking.
		WorkflowItemCondition condition = (WorkflowItemCondition)getEditedObject();
		if (condition != null) {
			return condition.getWorkflow();
		}
		return null;
	}

	public Collection getBindingVariables(BindingMapEditor editor, String type) {
		// No item-specific variable is passed, and the editor's input flag selects the kind of
		// variables.
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
	}

	public String getNextVariableName(BindingMapEditor editor, String base) {
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	public IVSOFactoryClient getFactory(BindingMapEditor editor) {
		return (IVSOFactoryClient)getWorkflow().getFactory();
	}

	public void doAddAttribute(BindingMapEditor editor, Attribute att) {
		// After the attribute joins the workflow, the tables are refreshed and the current
		// bindings are stored on the condition right away, without waiting for updateObject.
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		this.getEditionPanel().refreshTables();
		WorkflowItemCustomCondition cond = (WorkflowItemCustomCondition)getEditedObject();
		cond.setInBinding(inBindingEditor.getBindings());
		reloadPresentationReferenceView();
	}

	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		// Same sequence as doAddAttribute, for a new input parameter.
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
		this.getEditionPanel().refreshTables();
		WorkflowItemCustomCondition cond = (WorkflowItemCustomCondition)getEditedObject();
		cond.setInBinding(inBindingEditor.getBindings());
		reloadPresentationReferenceView();
	}

	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		this.getEditionPanel().refreshTables();
		WorkflowItemCustomCondition cond = (WorkflowItemCustomCondition)getEditedObject();
		cond.setInBinding(inBindingEditor.getBindings());
		reloadPresentationReferenceView();
	}

	public void didModifyBindings(BindingMapEditor editor) {
		// The signature is rebuilt first, then the modified bindings are stored on the condition
		// and the presentation view is reloaded.
		updateInOutInfos();

		WorkflowItemCustomCondition cond = (WorkflowItemCustomCondition)getEditedObject();
		cond.setInBinding(inBindingEditor.getBindings());
		reloadPresentationReferenceView();
	}

}
