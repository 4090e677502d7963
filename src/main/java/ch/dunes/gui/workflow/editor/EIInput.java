/*
 * Edits a user-input workflow item in five tabs: general fields, input bindings, result (output)
 * bindings, an exception binding and a parameter presentation. updateField copies the edited
 * WorkflowItemInput into the widgets, and updateObject writes the name, description, bindings,
 * presentation and exception binding back. The class is also the delegate for its two
 * BindingMapEditor instances and its PresentationView. It answers their requests for the workflow,
 * factory and variables, and adds new attributes or parameters to the workflow. Each change to the
 * output bindings is pushed into the presentation so that the two stay in step.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.presentation.editor.PresentationView;
import ch.dunes.gui.presentation.editor.PresentationViewDelegate;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EIInput extends EditorItem implements BindingMapEditorDelegate, PresentationViewDelegate
{
	private JTabbedPane tabbedPane;
	
	private JTextField tfName;
	private JTextArea taDescription;
	/**
	 * Shows the item's outgoing target and navigates to it when clicked; updateField disables it
	 * when the item has no out item.
	 */
	private JButton targetButon;
	
	/**
	 * Edits the item's in-binding; updateField never lets it add parameters.
	 */
	private BindingMapEditor inBindingEditor;
	/**
	 * Edits the item's out-binding; it may add parameters, and its changes resynchronize the
	 * presentation in didModifyBindings.
	 */
	private BindingMapEditor outBindingEditor;
	private PresentationView presentationView;
	
	@Override
	protected void initizlize()
	{
		super.initizlize();
		
		tabbedPane = VSOUIUtils.getTabbedPane();
		// The order of these adds fixes the indices used by selectViewer: 0 general, 1 input, 2
		// result, 3 exception, 4 presentation.
		tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("INPUT_SECURITY_TAB"), createInputTab());
		tabbedPane.add(getResourceString("INPUT_RESULT_TAB"), createOutputTab());
		tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());
		tabbedPane.add(getResourceString("PRESENTATION_TAB"), createPresentationTab());
		
		// Leaving any tab ends edition in all three sub-editors, so none keeps an editing state
		// behind a tab that is no longer shown.
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				inBindingEditor.endEdition();
				presentationView.endEdition();
				outBindingEditor.endEdition();
			}
		});
		
		this.add(tabbedPane);
	}
	
	/**
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		super.getMinimumSize();
		
		int tc = tabbedPane.getTabCount();
		// The minimum comes from the tabbed pane's layout for the tabbed pane alone, so the editor
		// can shrink to what its tabs need.
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}
	
	/**
	 * Create the tab panel as a node panel
	 */
	private JComponent createGeneralTab()
	{
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(true);
		centerPanel.setUI(new VMOLightPanelUI());

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		
		centerPanel.setLayout(layout);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		
		// Rows are numbered by pos: name at 0, target button at 1, description at 2, and the
		// filler separator at 3.
		tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
		registerComponentEdition(tfName);
		
		targetButon = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TARGET_FIELD"), layout, c, null);
		targetButon.addActionListener(this);
		// This command string is what actionPerformed matches to call navigateTo on the out item.
		targetButon.setActionCommand("cmd.navigate.outName");
		
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
		registerComponentEdition(taDescription);
		
		// Filler taking the remaining vertical space
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// Only this row has vertical weight, so it absorbs spare height and keeps the three fields
		// at the top; fill NONE keeps the separator from stretching.
		c.weighty = 1;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
		
		return centerPanel;
	}
	
	private JComponent createOutputTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		
		// Built with false, where the input editor below gets true.
		outBindingEditor = new BindingMapEditor(this, false);
		
		panel.add(outBindingEditor);
		return panel;
	}
	

	private JComponent createInputTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		inBindingEditor = new BindingMapEditor(this, true);
		panel.add(inBindingEditor);
		return panel;
	}
	
	private JComponent createPresentationTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		presentationView = new PresentationView(this);
		panel.add(presentationView);
		return panel;
	}
	
	/**
	 * Manage edition state of the component
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		
		// Only name, description and the three sub-editors follow the flag; the target button
		// keeps the enabled state updateField gave it.
		UIUtils.setComponentState(tfName, editable);
		UIUtils.setComponentState(taDescription, editable);
		
		outBindingEditor.setEditable(editable);
		inBindingEditor.setEditable(editable);
		presentationView.setEditable(editable);
	}
	
	/**
	 * Update field from linked element
	 */
	public void updateField()
	{
		WorkflowItemInput wiInput = (WorkflowItemInput) this.getEditedObject();
		
		if(wiInput != null)
		{
			tfName.setText(wiInput.getDisplayName());
			taDescription.setText(wiInput.getDescription());
			
			// A null out item shows the normal end label on a disabled button.
			if(wiInput.getOutItem() != null)
			{
				if(wiInput.getOutItem() instanceof WorkflowItemEnd)
				{
					// End mode 0 shows the normal end label; any other mode shows the exception
					// end label.
					if(((WorkflowItemEnd)wiInput.getOutItem()).getEndMode() == 0)
						targetButon.setText(getResourceString("END_WORKFLOW"));
					else
						targetButon.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
				}
				else
					targetButon.setText(wiInput.getOutItem().getDisplayName());
				
				targetButon.setEnabled(true);
			}
			else
			{
				targetButon.setText(getResourceString("END_WORKFLOW"));
				targetButon.setEnabled(false);
			}
			
			// The out editor may add new parameters; the in editor, set below, may not.
			outBindingEditor.setBinding(wiInput.getOutBinding());
			outBindingEditor.setAllowParameterEdition(true);
			// The origin title has two lines: the item's display name, then a fixed label.
			String originTitle = wiInput.getDisplayName() + "\n<x>User Inputs ";
			outBindingEditor.setOriginTitle(originTitle);
			
			
			inBindingEditor.setBinding(wiInput.getInBinding());
			inBindingEditor.setAllowParameterEdition(false);
			originTitle = wiInput.getDisplayName() + "\n<x>Attributes";
			inBindingEditor.setOriginTitle(originTitle);
			
			
			// The presentation is synchronized before it reaches the view, together with a
			// name-to-object map of the workflow's parameters and attributes.
			wiInput.synchronizePresentation();
			presentationView.setPresentation(wiInput.getPresentation(), getOgnlParameters(wiInput));
			
			//exceptions
			setExceptionBindName(wiInput.getExceptionBindingName());
		}
		else
		{
			// With no edited item only the text fields, editors and presentation are cleared; the
			// target button and exception binding are not touched here.
			tfName.setText("");
			taDescription.setText("");
			outBindingEditor.setBinding(null);
			inBindingEditor.setBinding(null);
			presentationView.setPresentation(null, null);
		}
	}
	
	private void appendBindingElementToSignature(StringBuffer buffer, BindingElement be)
	{
		if(this.isEditable())
		{
			String cmd = "_insert."+ be.getLocalName();
			buffer.append( "(" + be.getType() +") <a cmd='" + cmd + "'>" + be.getLocalName() + "</a>" );
		}
		else
		{
			buffer.append( "(" + be.getType() +") <b>" + be.getLocalName() + "</b>" );
				
		}
	}
	
	public Object updateObject()
	{
		// Requires the edited object to be a non-null WorkflowItemInput; each widget value,
		// bindings and presentation included, replaces the item's own value.
		WorkflowItemInput wiInput = (WorkflowItemInput) this.getEditedObject();
		
		wiInput.setDisplayName(tfName.getText());
		wiInput.setDescription(taDescription.getText());
		wiInput.setInBinding(inBindingEditor.getBindings());
		wiInput.setOutBinding(outBindingEditor.getBindings());
		wiInput.setPresentation((ParameterPresentation) presentationView.getPresentation());
		wiInput.setExceptionBindingName(getExceptionBindName());
		
		return this.getEditedObject();
	}
	
	public void endEdition()
	{
		// Ends the superclass edition first, then the same three sub-editors the tab change
		// listener ends.
		super.endEdition();
		inBindingEditor.endEdition();
		presentationView.endEdition();
		outBindingEditor.endEdition();
	}
	
	/**
	 * Component event handle
	 */
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		
		// Only the target button's command is handled here; every other command goes to the
		// superclass.
		if(action.equals("cmd.navigate.outName"))
		{
			WorkflowItemInput wiInput = (WorkflowItemInput) this.getEditedObject();
			// The button is disabled when there is no out item, so an enabled click comes with a
			// non-null target.
			navigateTo(wiInput.getOutItem());
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	
	/**
	 * Get Workflow object for the current item
	 */
	public Workflow getWorkflow(BindingMapEditor editor)
	{
		// The editor argument is not used; like the overload below, this returns the edited item's
		// workflow, or null when nothing is edited.
		WorkflowItem item = (WorkflowItem) this.getEditedObject();
		
		if(item != null)
			return item.getWorkflow();
		
		return null;
	}
	
	public Workflow getWorkflow()
	{
		WorkflowItem item = (WorkflowItem) this.getEditedObject();
		
		if(item != null)
			return item.getWorkflow();
		
		return null;
	}
	/**
	 * BindingMapEditorDelegate COmpliant
	 */

	
	public void doAddAttribute(BindingMapEditor editor, ch.dunes.model.Attribute att)
	{
		// Adds to the workflow first, then refreshes the edition panel's tables.
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		getEditionPanel().refreshTables();
	}
	
	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param)
	{
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
	}
	
	
	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param)
	{
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
	}
	
	public IVSOFactoryClient getFactory(BindingMapEditor editor)
	{
		// Requires an edited item, since the result of getWorkflow() is dereferenced directly.
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}

	public String getNextVariableName(BindingMapEditor editor, String base)
	{
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}
	
	public Collection getBindingVariables(BindingMapEditor editor, String type)
	{
		// The editor's own isInputBinding flag is passed on to choose which variables of the given
		// type are offered.
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(editor), null, type, editor.isInputBinding());
	}
	
	public void didModifyBindings(BindingMapEditor editor)
	{
		// Only output binding changes touch the presentation; changes to the input editor are
		// ignored here.
		if(editor == outBindingEditor)
		{
			WorkflowItemInput wiInput = (WorkflowItemInput) this.getEditedObject();
		
			if(wiInput != null)
			{
				// Syncs the presentation with the new out bindings and hands it back to the view;
				// reloadStructure below runs even when no item is edited.
				wiInput.getPresentation().synchronizeWithParameterList(outBindingEditor.getBindings());
				presentationView.setPresentation(wiInput.getPresentation(), getOgnlParameters(wiInput));
			}
			
			presentationView.reloadStructure();
		}
	}
	
	private boolean areScriptModulesObfuscated()
	{
		return Boolean.getBoolean("ch.dunes.workflow.script-module-item-obfuscated");
	}
	
	/**
	 * Give the ability to select a specific viewer in the edited object
	 */
	public boolean selectViewer(String tabName)
	{
		// Index 3, the exception tab, has no name here; any name not matched below returns false
		// and leaves the selection as it was.
		if(tabName.equals("general"))
		{
			tabbedPane.setSelectedIndex(0);
			return true;
		}
		
		if(tabName.equals("in"))
		{
			tabbedPane.setSelectedIndex(1);
			return true;
		}
		
		if(tabName.equals("out"))
		{
			tabbedPane.setSelectedIndex(2);
			return true;
		}

		if(tabName.equals("presentation"))
		{
			tabbedPane.setSelectedIndex(4);
			return true;
		}

		return false;
	}
	
	
	/**
	 * Fill OGNL parameter context
	 */
	
	protected Hashtable<String,?> getOgnlParameters(WorkflowItemInput wiInput)
	{
		Hashtable<String,Object> result = new Hashtable<String,Object>();
		
		Workflow wf = wiInput.getWorkflow();
		
		// Loads the workflow content first so that getParameters and getAttributes work on it.
		wf.loadContent();
		
		Collection<? extends IParameter> inParam = wf.getParameters();
		
		for(IParameter param : inParam)
		{
			result.put(param.getName(), param);
		}
		
		// Attributes go in after parameters, so a name used by both ends up mapped to the
		// attribute: parameter x and attribute x leave only the attribute under x. Hashtable
		// rejects null keys and values, so every name must be non-null.
		Collection<Attribute> attribs = wiInput.getWorkflow().getAttributes();
		
		for(Attribute attribute : attribs)
		{
			result.put(attribute.getName(), attribute);
		}
		
		return result;
	}
	
	/**
	 * Reload view ultimly due to an edition process
	 */
	protected void reloadInOutBindingViews()
	{
		// Rebinds only the two binding editors from the edited item, leaving name, description and
		// presentation as displayed.
		WorkflowItem item = (WorkflowItem) this.getEditedObject();
		
		if(item != null)
		{
			inBindingEditor.setBinding(item.getInBinding());
			outBindingEditor.setBinding(item.getOutBinding());
		}
		else
		{
			outBindingEditor.setBinding(null);
			inBindingEditor.setBinding(null);
		}
	}



	@Override
	public IVSOFactoryClient getFactory(PresentationView view) {
		// Returns the same factory the binding editors get, and likewise requires an edited item.
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}
	
	
}
