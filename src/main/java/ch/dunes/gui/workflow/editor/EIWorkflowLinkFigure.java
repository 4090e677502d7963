/*
 * Swing editor for a workflow item that calls another workflow: it builds general, input, output,
 * exception and visual-binding tabs, fills them from the edited item in updateField and writes
 * them back in updateObject. The item's input and output bindings are shown both in two binding
 * map editors and in a visual view. An edit in either one is copied into the item and then
 * reloaded into the other, so the item is the state they share. Buttons, context-menu actions and
 * action commands let the user pick a different linked workflow, realign the bindings with the
 * linked workflow's parameters, or copy its presentation and parameters into the containing
 * workflow.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.CheckableTextField;
import ch.dunes.gui.ColorField;
import ch.dunes.gui.ColorFieldEvent;
import ch.dunes.gui.ColorFieldListener;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.visualbinding.editor.VisualView;
import ch.dunes.gui.visualbinding.editor.VisualViewListener;
import ch.dunes.gui.workflow.WorkflowConstant;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.tree.WorkflowTreeChooserDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor for a WorkflowItemLink, the workflow item that calls another (linked) workflow.
 */

public class EIWorkflowLinkFigure
	extends EditorItem
	implements BindingMapEditorDelegate, VisualViewListener
{
	private JTabbedPane tabbedPane;
	private JTextField tfName;
	private JTextArea taDescription;
	/**
	 * Button that jumps to the item this link flows into; updateField disables it when there is no
	 * outgoing item.
	 */
	private JButton targetButon;
	private BindingMapEditor inBindingEditor;
	private BindingMapEditor outBindingEditor;
	private JButton bWorkflowLink;
	/**
	 * Filled with the linked workflow's description by updateField, but never placed in the
	 * layout.
	 */
	private JTextArea taWorkflowLinkDescription;
	private ColorField cfColor;
	private VisualView visualView;
	private CheckableTextField bStatusField;
	private JButton bRelinkParameters;
	private JButton bChangeWorkflow;

	@Override
	protected void initizlize()
	{
		super.initizlize();

		// Tab order here fixes the indexes used by selectViewer: general 0, input 1, output 2,
		// then exception and visual binding.
		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("TASK_INPUT_TAB"), createInputTab());
		tabbedPane.add(getResourceString("TASK_OUTPUT_TAB"), createOutputTab());
		tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());
		tabbedPane.add(getResourceString("TASK_VISUAL_BINDING_TAB"), createVisualBindingTab());
		add(tabbedPane);
	}


	@Override
	public Dimension getMinimumSize()
	{
		super.getMinimumSize();
		tabbedPane.getTabCount();
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}

	private JComponent createGeneralTab()
	{
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(true);
		centerPanel.setUI(new VMOLightPanelUI());

		GridBagConstraints c = new GridBagConstraints();

		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);


		// prepare c
		c.fill = GridBagConstraints.HORIZONTAL;

		// Row counter: each helper call below places its label and control on row pos and then
		// increments it, so the order of the calls is the on-screen order.
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0.0;

		tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("LABEL_FIELD"), layout, c, null);
		registerComponentEdition(tfName);

		targetButon = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TARGET_FIELD"), layout, c, null);
		targetButon.addActionListener(this);
		targetButon.setActionCommand("cmd.navigate.outName");

		cfColor = ControllerHelper.createColorField(centerPanel, pos++, getResourceString("COLOR_FIELD"), layout, c, null);
		cfColor.addColorFieldListener(new ColorFieldListener()
		{
			public void colorChanged(ColorFieldEvent event)
			{
				// A null color string means "no custom color": the visual view falls back to the
				// normal item background, while the item itself stores null so it also reverts to
				// the default.
				WorkflowItem wi = (WorkflowItem) getEditedObject();
				String cStr = ColorHelper.toString(event.getNewColor());
				if (cStr == null)
				{
					visualView.setColor(ColorHelper.toString(WorkflowConstant.NORMAL_ITEM_BACKGROUND));
				}
				else
				{
					visualView.setColor(cStr);
				}
				wi.setItemColor(cStr);
				refreshFigure();
			}
		});



		bStatusField = new CheckableTextField();
		bStatusField.setOpaque(false);
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("BUSINESS_STATUS_CHANGE"), layout, c, bStatusField);


		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
		registerComponentEdition(taDescription);

		bWorkflowLink = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("LINKED_WORKFLOW_FIELD"), layout, c, null);
		bWorkflowLink.addActionListener(this);
		bWorkflowLink.setActionCommand("cmd.navigate.linked-workflow");

		bRelinkParameters = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("SYNCH_LINK_PARAMETERS"), layout, c, null);
		bRelinkParameters.addActionListener(this);
		bRelinkParameters.setText(getResourceString("SYNCH_LINK_PARAMETERS"));
		bRelinkParameters.setActionCommand("cmd.relink-parameters");

		bChangeWorkflow = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("CHANGE_WORKFLOW"), layout, c, null);
		bChangeWorkflow.addActionListener(this);
		bChangeWorkflow.setText(getResourceString("CHANGE_WORKFLOW"));
		bChangeWorkflow.setActionCommand("cmd.change-workflow");


		// Created here so updateField can always set its text, even though it is not added to the
		// panel.
		taWorkflowLinkDescription = new JTextArea();


		// The last row has weighty 1, so it takes up all spare vertical space and keeps the rows
		// above it packed at the top.
		JSeparator lower = new JSeparator();
		c.weightx = 1;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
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



		// The false and true flags passed to the two BindingMapEditor constructors tell output
		// from input; getBindingVariables reads this back through isInputBinding.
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

	private JComponent createVisualBindingTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());


		visualView = new VisualView();
		visualView.addVisualViewListener(this);
		panel.add(visualView);
		return panel;
	}

	@Override
	public void setEditable(boolean b)
	{
		super.setEditable(b);

		UIUtils.setComponentState(tfName, b);
		UIUtils.setComponentState(taDescription, b);
		bStatusField.setEnabled(b);

		cfColor.setEnabled(b);

		outBindingEditor.setEditable(b);
		inBindingEditor.setEditable(b);

		visualView.setEditable(b);

		// The linked-workflow navigation button is enabled only when the editor is not editable,
		// the reverse of the editing controls.
		bWorkflowLink.setEnabled(!b);
		bRelinkParameters.setEnabled(b);
		bChangeWorkflow.setEnabled(b);

		// The context-menu actions follow the same editable state as the buttons that run the same
		// operations.
		action_synchParameter.setEnabled(b);
		action_synchPresentation.setEnabled(b);
		action_changeWorkflow.setEnabled(b);
	}

	@Override
	public void updateField()
	{
		WorkflowItemLink link = (WorkflowItemLink) getEditedObject();
		if (link != null)
		{
			tfName.setText(link.getDisplayName());
			taDescription.setText(link.getDescription());
			bStatusField.setValue(link.getBusinessStatusChange());



			// Target label: an end item with end mode 0 shows the normal end text, any other end
			// mode shows the exception-end text, and a missing out item shows the normal end text
			// with the button disabled.
			if (link.getOutItem() != null)
			{
				if (link.getOutItem() instanceof WorkflowItemEnd)
				{
					if (((WorkflowItemEnd) link.getOutItem()).getEndMode() == 0)
					{
						targetButon.setText(getResourceString("END_WORKFLOW"));
					}
					else
					{
						targetButon.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
					}
				}
				else
				{
					targetButon.setText(link.getOutItem().getDisplayName());
				}
				targetButon.setEnabled(true);
			}
			else
			{
				targetButon.setText(getResourceString("END_WORKFLOW"));
				targetButon.setEnabled(false);
			}

			outBindingEditor.setBinding(link.getOutBinding());
			// Both binding editors forbid editing parameters and changing the binding set, because
			// the bindings are derived from the linked workflow's parameters; resynchParameters is
			// the way to change them.
			outBindingEditor.setAllowParameterEdition(false);
			outBindingEditor.setAllowBindingsChange(false);
			String originTitle = link.getDisplayName() + "\n<x>Output parameter ";
			outBindingEditor.setOriginTitle(originTitle);

			inBindingEditor.setBinding(link.getInBinding());
			inBindingEditor.setAllowParameterEdition(false);
			inBindingEditor.setAllowBindingsChange(false);
			originTitle = link.getDisplayName() + "\n<x>Input parameter ";
			inBindingEditor.setOriginTitle(originTitle);


			Workflow linked = getLinkedWorkflow();

			// must not ba called as long as the 2 binding editor have no bindinds
			reloadVisualBindingViews();

			if (linked != null)
			{
				String text = linked.getCategoryPath() + " / " + linked.getName();
				bWorkflowLink.setText(text);
				bWorkflowLink.setToolTipText(linked.getDescription());
				taWorkflowLinkDescription.setText(linked.getDescription());
			}
			else
			{
				bWorkflowLink.setText(getResourceString("WORKFLOW_NOT_FOUND"));
				bWorkflowLink.setToolTipText(null);
				taWorkflowLinkDescription.setText(""); //$NON-NLS-1$
			}

			if (link.getItemColor() != null)
			{
				cfColor.setColor(ColorHelper.toColor(link.getItemColor()));
			}
			else
			{
				cfColor.setColor(null);
			}

			setExceptionBindName(link.getExceptionBindingName());

		}
		else
		{
			tfName.setText(""); //$NON-NLS-1$
			taDescription.setText(""); //$NON-NLS-1$
			bStatusField.setValue(null);
			outBindingEditor.setBinding(null);
			inBindingEditor.setBinding(null);
		}
	}

	/**
	 * Pushes the item's containing workflow, title, bindings, the item itself and its color into
	 * the visual view, then rebuilds its table; with no item everything is set to null so the view
	 * shows nothing stale.
	 */
	protected void reloadVisualBindingViews()
	{
		WorkflowItemLink task = (WorkflowItemLink) getEditedObject();
		if (task != null)
		{

			visualView.setWorkflow(task.getWorkflow());
			visualView.setTitle(task.getDisplayName());
			visualView.setInBinding(task.getInBinding());
			visualView.setOutBinding(task.getOutBinding());
			visualView.setTask(task);
			if (task.getItemColor() == null)
			{
				visualView.setColor(ColorHelper.toString(WorkflowConstant.NORMAL_ITEM_BACKGROUND));
			}
			else
			{
				visualView.setColor(task.getItemColor());
			}
		}
		else
		{
			visualView.setWorkflow(null);
			visualView.setTitle(null);
			visualView.setInBinding(null);
			visualView.setOutBinding(null);
			visualView.setTask(null);
			visualView.setColor(null);
		}

		visualView.updateTable();
	}


	/**
	 * Copies every control back into the edited item; it casts and dereferences the edited object,
	 * so it must only run while one is set.
	 */
	@Override
	public Object updateObject()
	{
		WorkflowItemLink link = (WorkflowItemLink) getEditedObject();
		link.setDisplayName(tfName.getText());
		link.setDescription(taDescription.getText());
		link.setBusinessStatusChange(bStatusField.getValue());
		link.setInBinding(inBindingEditor.getBindings());
		link.setOutBinding(outBindingEditor.getBindings());
		// A cleared color field stores null, which elsewhere means the default item background.
		if (cfColor.getColor() != null)
		{
			link.setItemColor(ColorHelper.toString(cfColor.getColor()));
		}
		else
		{
			link.setItemColor(null);
		}

		link.setExceptionBindingName(getExceptionBindName());

		return getEditedObject();
	}


	/**
	 * Dispatches the action commands assigned to the general-tab buttons; any other command goes
	 * to the superclass handler.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		if (action.equals("cmd.navigate.outName"))
		{
			WorkflowItem link = (WorkflowItem) getEditedObject();
			navigateTo(link.getOutItem());
		}
		else if (action.equals("cmd.navigate.linked-workflow"))
		{
			// Navigation is silently skipped when the linked workflow cannot be resolved.
			Workflow wf = getLinkedWorkflow();
			if (wf != null)
			{
				selectLinkedObject(wf);
			}
		}
		else if (action.equals("cmd.relink-parameters"))
		{
			resynchParameters();
		}
		else if (action.equals("cmd.change-workflow"))
		{
			changeWorkflow();
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	/**
	 * Returns the workflow that contains this link item, not the workflow it calls;
	 * getLinkedWorkflow returns the callee.
	 */
	public Workflow getWorkflow()
	{
		WorkflowItemLink link = (WorkflowItemLink) getEditedObject();
		if (link != null)
		{
			return link.getWorkflow();
		}
		return null;
	}


	/******************************************************************************/
	// BindingMapEditorDelegate interface
	/******************************************************************************/

	@Override
	public void doAddAttribute(BindingMapEditor editor, Attribute att)
	{
		// The new attribute goes into the containing workflow; the variable tables are refreshed,
		// then both editors' bindings are written into the item before the views reload, because
		// reloadVisualBindingViews reads the bindings from the item.
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		getEditionPanel().refreshTables();
		WorkflowItemLink task = (WorkflowItemLink) getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		reloadPresentationReferenceView();
	}

	@Override
	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param)
	{
		// Same sequence as doAddAttribute, for a new input parameter of the containing workflow.
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
		WorkflowItemLink task = (WorkflowItemLink) getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		reloadPresentationReferenceView();
	}

	@Override
	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param)
	{
		// Same sequence as doAddAttribute, for a new output parameter of the containing workflow.
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
		WorkflowItemLink task = (WorkflowItemLink) getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		reloadPresentationReferenceView();
	}


	@Override
	public void didModifyBindings(BindingMapEditor editor)
	{
		// Any binding change in either editor is written into the item for both directions at
		// once, then mirrored into the visual view and the presentation reference view.
		WorkflowItemLink task = (WorkflowItemLink) getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		reloadPresentationReferenceView();
	}


	@Override
	public IVSOFactoryClient getFactory(BindingMapEditor editor)
	{
		// Uses the containing workflow's factory, so an edited item must be set.
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}

	@Override
	public String getNextVariableName(BindingMapEditor editor, String base)
	{
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	@Override
	public Collection getBindingVariables(BindingMapEditor editor, String type)
	{
		// The candidate variables come from the containing workflow, filtered by type and by
		// whether the asking editor handles input or output bindings.
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
	}


	public String[] getInteractions()
	{
		// The resource string holds the choices separated by ";"; for example "a;b" gives a
		// two-element array.
		String list = getResourceString("POSSIBLE_INTERACTION_LIST");
		Vector vector = StringUtil.stringSeparateByString(list, ";");
		String[] ret = new String[vector.size()];
		vector.toArray(ret);
		return ret;
	}



	/**
	 * Only the first three tabs can be selected by name; any other name, including the exception
	 * and visual tabs, returns false and leaves the selection unchanged.
	 */
	@Override
	public boolean selectViewer(String tabName)
	{
		if (tabName.equals("general"))
		{
			tabbedPane.setSelectedIndex(0);
			return true;
		}

		if (tabName.equals("in"))
		{
			tabbedPane.setSelectedIndex(1);
			return true;
		}

		if (tabName.equals("out"))
		{
			tabbedPane.setSelectedIndex(2);
			return true;
		}
		return false;
	}

	private Workflow getLinkedWorkflow()
	{
		WorkflowItemLink wil = (WorkflowItemLink) getEditedObject();
		if (wil != null)
		{
			return wil.getLinkedWorkflow();
		}
		return null;
	}

	/**
	 * Reverse of reloadVisualBindingViews: copies the item's bindings into the two binding
	 * editors, used after the visual view or a resync has changed them.
	 */
	protected void reloadInOutBindingViews()
	{
		WorkflowItem item = (WorkflowItem) getEditedObject();
		if (item != null)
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

	// VisualViewListener interface

	@Override
	public void addInParameter(VisualView view, ScriptModuleParameter param)
	{
		// Parameters and attributes added from the visual view only change the containing
		// workflow's variables, so only the tables need refreshing; binding additions below reload
		// the editors instead.
		getEditionPanel().refreshTables();
	}

	@Override
	public void addOutParameter(VisualView view, ScriptModuleParameter param)
	{
		getEditionPanel().refreshTables();
	}

	@Override
	public void addInBinding(VisualView view, BindingElement binding)
	{
		reloadInOutBindingViews();
	}

	@Override
	public void addOutBinding(VisualView view, BindingElement binding)
	{
		reloadInOutBindingViews();
	}

	@Override
	public void addInAttribute(VisualView view, Attribute attrib)
	{
		getEditionPanel().refreshTables();
	}

	@Override
	public void addOutAttribute(VisualView view, Attribute attrib)
	{
		getEditionPanel().refreshTables();
	}

	protected void changeWorkflow()
	{
		Workflow workflow = null;

		// Dialogs are parented to whichever window currently has focus.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();

		// choose the workflow in a tree or in a list, depending on the preference
		if (Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_AS_TREE"))
		{
			ServerDunesObject root;
			try
			{
				root = ((IVSOFactoryClient) getWorkflow().getFactory()).getServerObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}

			String types[] =
			{"Workflow"};
			WorkflowTreeChooserDialog dialog = WorkflowTreeChooserDialog.createChooser(win, root, types);
			Object result = dialog.showAndSelect();
			// Anything other than a Workflow, including a cancelled dialog, leaves workflow null
			// and changes nothing.
			if (result instanceof Workflow)
			{
				workflow = (Workflow) result;
			}
		}
		else
		{
			WorkflowFinderListPanel list = new WorkflowFinderListPanel();
			list.setVSOFactory((IVSOFactoryClient) getWorkflow().getFactory());
			GenericChooser chooser = new GenericChooser(list, false, getResourceString("CHOOSE_WORKFLOW"));
			Collection result = chooser.show(win);
			if (result != null)
			{
				if (result.size() > 0)
				{
					// Only the first selected workflow is used; a null or empty result changes
					// nothing.
					workflow = (Workflow) result.iterator().next();
				}
			}
		}

		if (workflow != null)
		{
			WorkflowItemLink wil = (WorkflowItemLink) getEditedObject();
			// The new link is stored before resynchParameters asks for confirmation, so declining
			// that question keeps the new workflow with the old bindings.
			wil.setLinkedWorkflow(workflow);
			String text = WorkflowCategoryHelper.getFullCategoryDisplay(workflow.getWorkflowCategory()) + " / " + workflow.getName();
			bWorkflowLink.setText(text);
			resynchParameters();
		}
	}


	protected void resynchParameters()
	{
		Frame f = UIUtils.getParentFrame(this);
		// A return value of -1 from the confirmation aborts the operation before anything changes.
		int ret = DialogHelper.confirmeOperation(f, getResourceString("SYNCHRONIZE_PARAMETER_QUESTION"));

		if (ret == -1)
		{
			return;
		}

		Workflow linked = getLinkedWorkflow();
		if (linked != null)
		{
			WorkflowItemLink itemLink = (WorkflowItemLink) getEditedObject();

			// Content is loaded before its input and output parameters are read, so the parameter
			// lists are populated.
			linked.loadContent();
			synchParameters(linked.getParameters(), itemLink.getInBinding());
			synchParameters(linked.getOutParameters(), itemLink.getOutBinding());

			reloadInOutBindingViews();
			reloadVisualBindingViews();

			DialogHelper.operationSuccess(f, getResourceString("LINK_PARAMETER_SUCCESS_TITLE"), getResourceString("LINK_PARAMETER_SUCCESS_TEXT"));
		}
	}

	/**
	 * Realigns bindings with parameters by name: bindings whose bind name matches a parameter take
	 * its type, bindings whose bind name matches none are removed, and each parameter left
	 * unmatched gets a new binding; bindings must not be null.
	 */
	private void synchParameters(Collection<? extends IParameter> params, Collection<BindingElement> bindings)
	{
		Hashtable<String, IParameter> table = new Hashtable<String, IParameter>();
		if (params != null)
		{
			// With duplicate parameter names the last one wins; with null params the table stays
			// empty and every binding that has a bind name is removed.
			for (IParameter parameter : params)
			{
				table.put(parameter.getName(), parameter);
			}
		}

		Iterator<BindingElement> elements = bindings.iterator();
		while (elements.hasNext())
		{
			BindingElement elm = elements.next();
			String export = elm.getBindName();
			// Bindings with a null bind name are left untouched.
			if (export != null)
			{
				IParameter param = table.get(export);
				if (param != null)
				{
					elm.setType(param.getType());
					// delete
					table.remove(export);
				}
				else
				{
					// must remove this export
					elements.remove();
				}
			}
		}

		// Example: parameters a, b, c and bindings named a and x; a takes a's type, x is removed,
		// and new bindings for b and c are added, in the Hashtable's unspecified key order.
		if (!table.isEmpty())
		{
			Enumeration<String> keys = table.keys();
			while (keys.hasMoreElements())
			{
				// must add a new BindingElement
				String k = keys.nextElement();
				IParameter p = table.get(k);
				String export = p.getName();
				// A new binding uses the parameter name both as bind name and as second argument,
				// with the parameter's type.
				BindingElement elm = new BindingElement(export, p.getName(), p.getType());
				bindings.add(elm);
			}
		}
	}

	/**
	 * Copies the linked workflow's presentation into the containing workflow, then makes sure
	 * every input binding of this item exports to a parameter of the containing workflow, creating
	 * parameters as needed.
	 */
	protected void synchPresentation()
	{
		Frame f = UIUtils.getParentFrame(this);
		int ret = DialogHelper.confirmeOperation(f, getResourceString("SYNCHRONIZE_PRESENTATION_QUESTION"));

		if (ret == -1)
		{
			return;
		}

		Workflow linked = getLinkedWorkflow();
		if (linked != null)
		{
			ParameterPresentation linkedPresentation = linked.getPresentation();
			// Working on a clone keeps the linked workflow's own presentation unmodified when its
			// elements are added to the containing workflow.
			ParameterPresentation newParent = (ParameterPresentation) linkedPresentation.clone();

			// Affect the new presentation
			// Find the same presentation element

			List<PresentationElement> newParentElements = newParent.getElements();
			for (PresentationElement element : newParentElements)
			{
				// Title match decides replacement: the first existing element with the same title
				// is removed and the cloned element is added in its place; unmatched cloned
				// elements are simply added.
				List<PresentationElement> oldElements = getWorkflow().getPresentation().getElements();
				for (PresentationElement oldElement : oldElements)
				{
					if (oldElement.getTitle().equals(element.getTitle()))
					{
						// Here the same presentation element title, remove it to replace it
						getWorkflow().getPresentation().removeElement(oldElement);
						break;
					}
				}
				// Add the presentation element 
				getWorkflow().getPresentation().addElement(element);
			}

			WorkflowItemLink itemLink = (WorkflowItemLink) getEditedObject();
			Collection bindings = itemLink.getInBinding();

			// Find the same workflow element
			Iterator iterator = bindings.iterator();
			while (iterator.hasNext())
			{
				BindingElement be = (BindingElement) iterator.next();
				// An export name that no longer matches any parameter of the containing workflow
				// is cleared, so the null branch below recreates a parameter for it.
				if (be.getExportName() != null)
				{
					// First check if the parameter do not change
					boolean found = false;
					Collection<ScriptModuleParameter> parentParameter = getWorkflow().getParameters();
					Iterator paramIterator = parentParameter.iterator();
					while (paramIterator.hasNext())
					{
						IParameter parameter = (ScriptModuleParameter) paramIterator.next();
						if (parameter.getName().equals(be.getExportName()))
						{
							found = true;
						}
					}
					if (!found)
					{
						be.setExportName(null);
					}
				}
				if (be.getExportName() == null)
				{
					// Add the new parameter
					Collection<ScriptModuleParameter> parentParameter = getWorkflow().getParameters();
					// Builds a unique name from the local name by appending 1, 2, and so on; the
					// name is checked again on each pass until a full pass finds no match.
					String paramName = be.getLocalName();
					String originalName = paramName;
					int count = 1;
					boolean alreadyExist = false;
					do
					{
						alreadyExist = false;
						Iterator paramIterator = parentParameter.iterator();
						while (paramIterator.hasNext())
						{
							IParameter parameter = (ScriptModuleParameter) paramIterator.next();
							if (parameter.getName().equals(paramName))
							{
								// this parameter already exist
								alreadyExist = true;
								// Example: local name vm with existing parameters vm then vm1; the
								// first pass moves to vm1 and then vm2 as it meets each one, the
								// second pass finds no match, so vm2 is used.
								paramName = originalName + count + "";
								count++;
							}
						}
					}
					while (alreadyExist);

					// The new parameter takes the binding's type and description, and the binding
					// is pointed at it through its export name.
					ScriptModuleParameter param = new ScriptModuleParameter(paramName, be.getType());
					param.setDescription(be.getDescription());
					be.setExportName(paramName);
					parentParameter.add(param);
				}
				else
				{
					// check if parameter existe
					// First check if the parameter do not change
					boolean found = false;
					Collection<ScriptModuleParameter> parentParameter = getWorkflow().getParameters();
					Iterator paramIterator = parentParameter.iterator();
					while (paramIterator.hasNext())
					{
						IParameter parameter = (ScriptModuleParameter) paramIterator.next();
						if (parameter.getName().equals(be.getExportName()))
						{
							found = true;
						}
					}
					if (!found)
					{
						ScriptModuleParameter param = new ScriptModuleParameter(be.getLocalName(), be.getType());
						parentParameter.add(param);
					}
				}
			}
			// The figure and tables are refreshed only after all bindings and parameters have been
			// updated.
			refreshFigure();
			getEditionPanel().refreshTables();
			DialogHelper.operationSuccess(f, getResourceString("LINK_PRESENTATION_SUCCESS_TITLE"), getResourceString("LINK_PRESENTATION_SUCCESS_TEXT"));
		}
	}


	/******************************************************************************/
	// Context menu
	/******************************************************************************/
	@Override
	public void fillPopupMenu(JPopupMenu menu)
	{
		// Both synchronise actions go under one submenu, while the change-workflow action sits
		// directly in the popup menu.
		JMenu synchMenu = UIUtils.getMenu(getResourceString("SYNCHRONIZE"), null);
		synchMenu.add(UIUtils.getMenuItem(action_synchParameter, null));
		synchMenu.add(UIUtils.getMenuItem(action_synchPresentation, null));

		menu.add(synchMenu);
		menu.add(UIUtils.getMenuItem(action_changeWorkflow, null));
	}

	/******************************************************************************/
	// Actions
	/******************************************************************************/
	private Action action_synchParameter = new AbstractAction(getResourceString("SYNCH_LINK_PARAMETERS"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			resynchParameters();
		}
	};

	private Action action_changeWorkflow = new AbstractAction(getResourceString("CHANGE_WORKFLOW"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			changeWorkflow();
		}
	};

	private Action action_synchPresentation = new AbstractAction(getResourceString("SYNCH_PRESENTATION"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			synchPresentation();
		}
	};
}
