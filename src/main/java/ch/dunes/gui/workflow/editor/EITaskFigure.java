/*
 * Builds and drives the inspector panel for one workflow task item, with six tabs: general fields,
 * input bindings, output bindings, exception, visual binding and script. updateField copies the
 * task returned by getEditedObject into the widgets, and updateObject writes the widget values
 * back into that same task. The two binding editors and the visual view call back into this class
 * as delegate and listener. Each callback copies the editors' bindings into the task, then
 * refreshes the signature line, the visual view and the workflow tables. initizlize must run
 * before any other method, because it creates every component the others use. Tasks linked to a
 * script module can be resynchronised or relinked to pick up that module's parameters and script.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.CheckableTextField;
import ch.dunes.gui.ColorField;
import ch.dunes.gui.ColorFieldEvent;
import ch.dunes.gui.ColorFieldListener;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.jedit.BreakpointListener;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.visualbinding.editor.VisualView;
import ch.dunes.gui.visualbinding.editor.VisualViewListener;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowConstant;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.editor.plugin.ActionFigureCreatorHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.BreakpointHelper;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.ScriptModuleFinderListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EITaskFigure extends EditorItem implements BindingMapEditorDelegate, VisualViewListener {
	/**
	 * Position of the script tab. It is correct only because createScriptTab is the sixth tab
	 * added in initizlize, after general (0), input (1), output (2), exception (3) and visual
	 * binding (4).
	 */
	private static final int EDITOR_TAB_INDEX = 5;

	private JTabbedPane tabbedPane;

	private JTextField tfName;
	private JTextArea taDescription;

	private HyperTextArea signatureArea;
	private ScriptEditorView scriptEditor;

	private JButton targetButon;

	private JComboBox cbInteraction;

	private BindingMapEditor  inBindingEditor;
	private BindingMapEditor outBindingEditor;

	private ColorField cfColor;

	private VisualView visualView;

	private CheckableTextField bStatusField;

	/**
	 * Popup-menu action that runs the input editor's bind-parameter action and then brings the
	 * input tab (index 1) to the front.
	 */
	private Action action_addInBinding = new AbstractAction(this.getResourceString("ADD_IN_BINDING")) {
		public void actionPerformed( ActionEvent e) {
			if (inBindingEditor.isEditable()) {
				inBindingEditor.actionBindParameter.actionPerformed(e);
				tabbedPane.setSelectedIndex(1);
			}
		}
	};

	/**
	 * Popup-menu action that runs the output editor's bind-parameter action and then shows the
	 * output tab (index 2).
	 */
	private Action action_addOutBinding = new AbstractAction(this.getResourceString("ADD_OUT_BINDING")) {
		public void actionPerformed( ActionEvent e) {
			if (inBindingEditor.isEditable()) {
				outBindingEditor.actionBindParameter.actionPerformed(e);
				tabbedPane.setSelectedIndex(2);
			}
		}
	};

	/**
	 * Shown in the popup menu only for tasks with a script module name; see fillPopupMenu.
	 */
	private Action action_synchParameter = new AbstractAction(this.getResourceString("SYNCH_LINK_PARAMETERS")) {
		public void actionPerformed( ActionEvent e) {
			resynchParameters();
		}
	};

	private Action action_changeScriptModule = new AbstractAction(this.getResourceString("CHANGE_SCRIPT_MODULE")) {
		public void actionPerformed( ActionEvent e) {
			changeScriptModule();
		}
	};

	/**
	 * The order of the add calls fixes the tab indices used by EDITOR_TAB_INDEX, selectViewer and
	 * the binding actions. Inserting or reordering a tab here shifts all of them.
	 */
	protected void initizlize() {
		super.initizlize();

		tabbedPane = VSOUIUtils.getTabbedPane();

		tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("TASK_INPUT_TAB"),   createInputTab());
		tabbedPane.add(getResourceString("TASK_OUTPUT_TAB"),  createOutputTab());
		tabbedPane.add(getResourceString("TAB_EXCEPTION")  ,  createExceptionTab());
		tabbedPane.add(getResourceString("TASK_VISUAL_BINDING_TAB"),  this.createVisualBindingTab());
		tabbedPane.add(getResourceString("SCRIPT_TAB"),       createScriptTab());

		// On every tab switch, any edit in progress in either binding table is ended first. Focus
		// goes to the script editor only when the script tab is the one selected.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				inBindingEditor.endEdition();
				outBindingEditor.endEdition();

				if (tabbedPane.getSelectedIndex() == EDITOR_TAB_INDEX) {
					scriptEditor.requestFocusInWindow();
					scriptEditor.requestFocusInWindow();
				}
			}
		});

		add(tabbedPane);
	}

	public void endEdition() {
		super.endEdition();
		this.inBindingEditor.endEdition();
		this.outBindingEditor.endEdition();
	}

	/**
	 * Size is taken from the tabbed pane's layout alone, so the minimum fits the largest tab
	 * content that layout reports.
	 */
	public Dimension getMinimumSize() {
		super.getMinimumSize();
		tabbedPane.getTabCount();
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

		int pos = 0;

		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0.0;

		// Name
		tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
		registerComponentEdition(tfName);

		// Interaction
		cbInteraction = ControllerHelper.createPopup(centerPanel, pos++, getResourceString("INTERACTION_FIELD"), layout, c, (String)null, getInteractions());
		// Changing the interaction writes straight into the task and redraws the figure, without
		// waiting for updateObject.
		cbInteraction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
				if (task != null) {
					task.setInteraction(getInteractionForIndex(cbInteraction.getSelectedIndex()));
					refreshFigure();
				}
			}
		});

		cfColor = ControllerHelper.createColorField(centerPanel, pos++, getResourceString("COLOR_FIELD"), layout, c, null);
		// A null new colour means the default. The visual view then shows the normal item
		// background, while the task stores null so it keeps no custom colour.
		cfColor.addColorFieldListener(new ColorFieldListener() {
			public void colorChanged(ColorFieldEvent event) {
				WorkflowItemTask task = (WorkflowItemTask)getEditedObject();

				String cStr = ColorHelper.toString(event.getNewColor());
				if (cStr == null) {
					visualView.setColor(ColorHelper.toString(WorkflowConstant.NORMAL_ITEM_BACKGROUND));
				} else {
					visualView.setColor(cStr);
				}

				task.setItemColor(cStr);
				refreshFigure();
			}
		});

		// Target
		targetButon = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TARGET_FIELD"), layout, c, null);
		targetButon.addActionListener(this);
		targetButon.setActionCommand("cmd.navigate.outName");

		bStatusField = new CheckableTextField();
		bStatusField.setOpaque(false);
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("BUSINESS_STATUS_CHANGE"), layout, c, bStatusField);

		// Description
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
		registerComponentEdition(taDescription);

		// A filler separator with weighty 1.0 takes up the spare vertical space, so the fields
		// above stay packed at the top.
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx  = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 1.0;
		c.gridy  = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);

		return centerPanel;
	}


	private JComponent createScriptTab() {
		JPanel scriptPanel = new JPanel(new BorderLayout());
		scriptPanel.setUI(new VMOLightPanelUI());

		signatureArea = new HyperTextArea();
		// Links in the signature area carry commands of the form "_insert.<name>". actionPerformed
		// turns these into text inserted into the script.
		signatureArea.addActionListener(this);

		scriptEditor = new ScriptEditorView();


		signatureArea.setBorder(new LineBorder(UIUtils.dunesControlBackground));

		scriptPanel.add(signatureArea, BorderLayout.NORTH);

		scriptEditor.setOpaque(false);

		scriptPanel.add(scriptEditor, BorderLayout.CENTER);

		scriptEditor.setFunctionMode(false);
		scriptEditor.setDebugEnabled(true);
		// Keeps server-side breakpoints in step with the editor gutter. The breakpoint is keyed by
		// workflow id, the literal "Workflow" and the task name.
		scriptEditor.addBreakpointListener(new BreakpointListener() {
			public void setBreakpointAtLine(int linenumber, boolean state) {
				WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
				if (state) {
					// If adding fails, the gutter toggle is undone so the editor does not show a
					// breakpoint the server never recorded.
					try {
						((IVSOFactoryClient)getWorkflow().getFactory()).addBreakpoint(getWorkflow().getId(), "Workflow", task.getName(), linenumber);
					} catch (Exception e) {
						e.printStackTrace();
						scriptEditor.toggleBreakPoint(linenumber);
					}
				} else {
					try {
						// Removal goes through every breakpoint relevant to this workflow and
						// task, and deletes each one on the clicked line. A null list removes
						// nothing.
						List<Breakpoint> breakpoints = ((IVSOFactoryClient)getWorkflow().getFactory()).getAllBreakpoints();
						if (breakpoints != null) {
							breakpoints = BreakpointHelper.getReleventBreakpoints(breakpoints, getWorkflow().getId(), task.getName());
							for (Breakpoint breakpoint : breakpoints)
								if (breakpoint.getLineNumber() == linenumber)
									((IVSOFactoryClient)getWorkflow().getFactory()).removeBreakpoint(breakpoint.getId());
						}
					} catch (Exception e) {
						// If removal fails, the toggle is reverted so the gutter marker reappears.
						e.printStackTrace();
						scriptEditor.toggleBreakPoint(linenumber);
					}
				}

				// Runs after both the add and the remove branch, including after a reverted
				// failure.
				VSOApplicationFrame.breakpointChanged(scriptEditor);
			}
		});

		return scriptPanel;
	}

	private JComponent createOutputTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());

		// The second argument marks the editor as input (true) or output (false).
		// getBindingVariables reads it back through isInputBinding.
		outBindingEditor = new BindingMapEditor(this, false);
		panel.add(outBindingEditor);

		return panel;
	}

	private JComponent createInputTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());

		inBindingEditor = new BindingMapEditor(this, true);
		panel.add(inBindingEditor);

		return panel;
	}

	private JComponent createVisualBindingTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());

		visualView = new VisualView();
		visualView.addVisualViewListener(this);
		// Starts with the normal item background until a task is loaded by
		// reloadVisualBindingViews.
		visualView.setColor(ColorHelper.toString(WorkflowConstant.NORMAL_ITEM_BACKGROUND));

		panel.add(visualView);

		return panel;
	}


	/**
	 * Enables or disables every input control and the four popup actions together. It then
	 * recomputes the script editor state, because that also depends on isEditable.
	 */
	public void setEditable(boolean b) {
		super.setEditable(b);

		UIUtils.setComponentState(tfName, b);
		UIUtils.setComponentState(taDescription, b);
		UIUtils.setComponentState(cbInteraction, b);

		bStatusField.setEnabled(b);

		cfColor.setEnabled(b);

		this.outBindingEditor.setEditable(b);
		this.inBindingEditor.setEditable(b);

		this.visualView.setEditable(b);

		this.action_addInBinding.setEnabled(b);
		this.action_addOutBinding.setEnabled(b);
		this.action_synchParameter.setEnabled(b);
		this.action_changeScriptModule.setEnabled(b);

		setupScriptEditorState();
	}


	/**
	 * Loads every widget from the edited task, or clears them when there is none. The calls below
	 * run in a fixed order that the later steps depend on.
	 */
	public void updateField() {
		WorkflowItemTask task;

		task = (WorkflowItemTask)getEditedObject();
		if (task != null) {
			tfName.setText(task.getDisplayName());
			taDescription.setText(task.getDescription());
			bStatusField.setValue(task.getBusinessStatusChange());

			// The button shows the next item's name. For an end item it shows a normal or
			// exception label: end mode 0 is normal, any other mode is an exception. With no out
			// item it shows the end label and is disabled.
			if (task.getOutItem() != null) {
				if (task.getOutItem() instanceof WorkflowItemEnd) {
					if (((WorkflowItemEnd)task.getOutItem()).getEndMode() == 0) {
						targetButon.setText(getResourceString("END_WORKFLOW"));
					} else {
						targetButon.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
					}
				} else {
					targetButon.setText(task.getOutItem().getDisplayName());
				}
				targetButon.setEnabled(true);
			} else {
				targetButon.setText(getResourceString("END_WORKFLOW"));
				targetButon.setEnabled(false);
			}

			setExceptionBindName(task.getExceptionBindingName());

			outBindingEditor.setBinding(task.getOutBinding());
			outBindingEditor.setAllowParameterEdition(task.isScriptEditable());
			// Each origin title is the display name plus a second line. For a task named "Copy"
			// the input title becomes "Copy\n<x>Input parameter ".
			String originTitle = task.getDisplayName()+"\n<x>Output parameter ";
			outBindingEditor.setOriginTitle(originTitle);

			inBindingEditor.setBinding(task.getInBinding());
			inBindingEditor.setAllowParameterEdition(task.isScriptEditable());
			originTitle = task.getDisplayName()+"\n<x>Input parameter ";
			inBindingEditor.setOriginTitle(originTitle);

			this.reloadVisualBindingViews();

			// Unknown or empty interaction values select index 0; see getIndexForInteraction.
			cbInteraction.setSelectedIndex(getIndexForInteraction(task.getInteraction()));

			// Must run before updateInOutInfos. The signature links are built only when
			// scriptEditor.isEditable() is true, and this call is what sets that.
			setupScriptEditorState();

			scriptEditor.setText(task.getScriptContent());

			updateInOutInfos();

			if (task.getItemColor() != null) {
				cfColor.setColor(ColorHelper.toColor(task.getItemColor()));
			} else {
				cfColor.setColor(null);
			}

			boolean showScript = true;

			setInsepctorIndexEnabled(EDITOR_TAB_INDEX, showScript);

			// Breakpoints
			List<Breakpoint> realBreakpoints = null;
			// Breakpoints are fetched only when debugging is enabled for this editor. If debugging
			// is disabled, or the fetch throws, realBreakpoints stays null and the editor receives
			// null.
			if (VSOApplicationFrame.isDebugEnabled(scriptEditor)) {
				scriptEditor.setDebugEnabled(true);
				try {
					List<Breakpoint> breakpoints = ((IVSOFactoryClient)getWorkflow().getFactory()).getAllBreakpoints();
					if (breakpoints != null)
						realBreakpoints = BreakpointHelper.getReleventBreakpoints(breakpoints, getWorkflow().getId(), task.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				scriptEditor.setDebugEnabled(false);
			scriptEditor.setBreakpoints(realBreakpoints);
		} else {
			scriptEditor.setBreakpoints(null);

			tfName.setText("");
			taDescription.setText("");
			bStatusField.setValue(null);

			scriptEditor.setText("");

			outBindingEditor.setBinding(null);
			inBindingEditor.setBinding(null);

			setInsepctorIndexEnabled(EDITOR_TAB_INDEX, true);
		}
	}


	/**
	 * Pushes the task's workflow, title, bindings and colour into the visual view. With no task,
	 * every field is cleared, including the colour. The table is redrawn in both cases.
	 */
	protected void reloadVisualBindingViews() {
		WorkflowItemTask task;

		task = (WorkflowItemTask)getEditedObject();
		if (task != null) {
			visualView.setWorkflow(task.getWorkflow());
			visualView.setTitle(task.getDisplayName());

			visualView.setInBinding(task.getInBinding());
			visualView.setOutBinding(task.getOutBinding());
			visualView.setTask(task);
			if (task.getItemColor() == null) {
				visualView.setColor(ColorHelper.toString(WorkflowConstant.NORMAL_ITEM_BACKGROUND));
			} else {
				visualView.setColor(task.getItemColor());
			}
		} else {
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
	 * Reloads both binding editors from the item's current bindings, then rebuilds the signature
	 * and highlighted keywords. This runs when the visual view changes bindings on its side.
	 */
	protected void reloadInOutBindingViews() {
		WorkflowItem item;

		item = (WorkflowItem)getEditedObject();
		if (item != null) {
			inBindingEditor.setBinding(item.getInBinding());
			outBindingEditor.setBinding(item.getOutBinding());
		} else {
			outBindingEditor.setBinding(null);
			inBindingEditor.setBinding(null);
		}


		updateInOutInfos();
	}


	/**
	 * Builds the rich-text signature from both editors. Each binding found is also collected as a
	 * keyword for the script editor to highlight.
	 */
	private void updateInOutInfos() {
		Collection binding;
		boolean addSep = false;
		StringBuffer buffer = new StringBuffer();


		Vector<IParameter> keywords = new Vector<IParameter>();
		// "workflow" of type Workflow is always highlighted, even when the task has no bindings.
		keywords.add(new ScriptModuleParameter("workflow", "Workflow"));

		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();

		binding = inBindingEditor.getBindings();
		// Example: input bindings x (string) and y (number) produce the input icon followed by
		// "(string) x , (number) y". Each name is a link or bold text, depending on editability.
		if (binding.size() > 0) {
			buffer.append( "<img res='"+VCOIcons.WORKFLOWS.INPARAMETER+"'/>  ");
			for (Iterator iter = binding.iterator(); iter.hasNext();) {
				BindingElement be = (BindingElement)iter.next();
				keywords.add(be);
				appendBindingElementToSignature(buffer, be);
				if (iter.hasNext()) {
					buffer.append(" , ");
				}
			}
			addSep = true;
		}


		binding = outBindingEditor.getBindings();
		if (binding.size() > 0) {
			// A paragraph tag separates the output line, but only when an input line was written
			// before it.
			if (addSep) {
				buffer.append("<p>");
			}
			buffer.append( "<img res='"+VCOIcons.WORKFLOWS.OUTPARAMETER+"'/>  ");
			for (Iterator iter = binding.iterator(); iter.hasNext();) {
				BindingElement be = (BindingElement)iter.next();
				keywords.add(be);
				appendBindingElementToSignature(buffer, be);
				if (iter.hasNext()) {
					buffer.append(" , ");
				}
			}

			addSep = true;
		}

		// addSep is still false only when both binding lists are empty. The placeholder text is
		// then shown instead.
		if (!addSep) {
			buffer.append("<i>"+getResourceString("NO_INPUT_NOR_OUTPU")+"</i>");
		}

		signatureArea.setText(buffer.toString());

		this.scriptEditor.setHighlightedParameters(keywords);
	}


	/**
	 * When the script is editable, a name becomes a link with command "_insert." plus the name;
	 * for name x the command is "_insert.x". Otherwise the name is written in bold with no link.
	 */
	private void appendBindingElementToSignature(StringBuffer buffer, BindingElement be) {
		if (scriptEditor.isEditable()) {
			String cmd = "_insert."+be.getLocalName();
			buffer.append( "("+be.getType()+") <a cmd='"+cmd+"'>"+be.getLocalName()+"</a>");
		} else {
			buffer.append( "("+be.getType()+") <b>"+be.getLocalName()+"</b>");
		}
	}


	/**
	 * Writes every widget value back into the edited task and returns that task. It needs a task
	 * to be loaded and would fail on a null edited object.
	 */
	public Object updateObject() {
		WorkflowItemTask task;

		task = (WorkflowItemTask)getEditedObject();
		task.setDisplayName(tfName.getText());
		task.setDescription(taDescription.getText());
		String text = bStatusField.getValue();
		if (text != null) {
			// Removes all single and double quotes. For example, 'Done' or "Done" is stored as
			// Done.
			text = text.replaceAll("('|\")", "");
		}
		task.setBusinessStatusChange(text);
		task.setScriptContent(scriptEditor.getText());

		// The task receives the collections the binding editors return, so later edits in the
		// editors may also show through in the task.
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());

		task.setInteraction(getInteractionForIndex(cbInteraction.getSelectedIndex()));
		if (cfColor.getColor() != null) {
			task.setItemColor(ColorHelper.toString(cfColor.getColor()));
		} else {
			task.setItemColor(null);
		}

		task.setExceptionBindingName(this.getExceptionBindName());

		return getEditedObject();
	}


	/**
	 * "_insert.<name>" inserts the name at the script cursor only while the script is editable.
	 * "cmd.navigate.outName" comes from the target button. Every other command goes to the
	 * superclass.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		if (action.startsWith("_insert.")) {
			String toInsert = action.substring("_insert.".length());
			if (scriptEditor.isEditable()) {
				scriptEditor.insertTextAtCursor(toInsert);
			}
		} else if (action.equals("cmd.navigate.outName")) {
			WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
			this.navigateTo(task.getOutItem());
		} else {
			super.actionPerformed(e);
		}
	}


	/**
	 * Returns null when no task is loaded. Callers such as getFactory and the breakpoint code cast
	 * the result directly.
	 */
	public Workflow getWorkflow() {
		WorkflowItemTask task;

		task = (WorkflowItemTask)getEditedObject();
		if (task != null) {
			return task.getWorkflow();
		}

		return null;
	}

	/**
	 * The three doAdd callbacks share one order. First the new variable is added to the workflow
	 * and the tables are refreshed. Then the task takes both editors' bindings, and only after
	 * that are the visual and reference views reloaded, so they read the updated bindings.
	 */
	public void doAddAttribute(BindingMapEditor editor, Attribute att) {
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		getEditionPanel().refreshTables();
		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		this.reloadPresentationReferenceView();
	}

	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		this.reloadPresentationReferenceView();
	}

	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		getEditionPanel().refreshTables();
		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		reloadVisualBindingViews();
		this.reloadPresentationReferenceView();
	}

	public IVSOFactoryClient getFactory(BindingMapEditor editor) {
		return (IVSOFactoryClient)getWorkflow().getFactory();
	}

	public String getNextVariableName(BindingMapEditor editor, String base) {
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	/**
	 * Candidate variables are filtered by type and by whether the requesting editor is the input
	 * or the output editor.
	 */
	public Collection getBindingVariables(BindingMapEditor editor, String type) {
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
	}


	/**
	 * Any binding change from either editor refreshes the signature, copies both binding lists
	 * into the task and reloads the dependent views.
	 */
	public void didModifyBindings(BindingMapEditor editor) {
		this.updateInOutInfos();
		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
		task.setInBinding(inBindingEditor.getBindings());
		task.setOutBinding(outBindingEditor.getBindings());
		this.reloadVisualBindingViews();
		this.reloadPresentationReferenceView();

	}


	/**
	 * Splits a resource string on ";". The order of its entries must match the indices used by
	 * getInteractionForIndex and getIndexForInteraction.
	 */
	public String[] getInteractions() {
		String list = this.getResourceString("POSSIBLE_INTERACTION_LIST");
		Vector vector = StringUtil.stringSeparateByString(list, ";");
		String[] ret = new String[vector.size()];
		vector.toArray(ret);
		return ret;
	}

	/**
	 * Index 0 and any index outside 0 to 4 give null, meaning no interaction. For example, index 3
	 * gives "io".
	 */
	public String getInteractionForIndex(int index) {
		switch (index) {
		case 0:
			return null;
		case 1:
			return "i";
		case 2:
			return "o";
		case 3:
			return "io";
		case 4:
			return "l";
		}

		return null;
	}

	/**
	 * Reverse of getInteractionForIndex. Null, "" and any unrecognised value give 0, so "io" maps
	 * to 3 and back to "io", while "" maps to 0 and back to null.
	 */
	public int getIndexForInteraction(String value) {
		int index = 0;

		if (value != null) {
			if (value.equals("")) {
				index = 0;
			} else if (value.equals("i")) {
				index = 1;
			} else if (value.equals("o")) {
				index = 2;
			} else if (value.equals("io")) {
				index = 3;
			} else if (value.equals("l")) {
				index = 4;
			}
		}

		return index;
	}

	/**
	 * Reads a JVM system property. The result is true only when that property is set to the string
	 * "true".
	 */
	private boolean areScriptModulesObfuscated() {
		return Boolean.getBoolean("ch.dunes.workflow.script-module-item-obfuscated");
	}

	/**
	 * Decides whether the script tab is enabled, whether the script is editable, and whether both
	 * editors may change bindings. All three start as true.
	 */
	protected void setupScriptEditorState() {
		boolean visible = true;
		boolean editable = true;
		boolean changeBindings = true;

		WorkflowItem wi = (WorkflowItem)getEditedObject();

		if (wi != null) {
			if (wi instanceof WorkflowItemTask) {
				// A task whose script is not editable also blocks binding changes. When the system
				// property above is set, such a task's script tab is hidden as well.
				editable = ((WorkflowItemTask)wi).isScriptEditable();
				changeBindings = ((WorkflowItemTask)wi).isScriptEditable();

				if (areScriptModulesObfuscated()) {
					visible = editable;
				}
			}


			// "x" hides the script, "r" makes it read only
			if (wi.getContentMode() != null) {
				// "x" is checked before "r", so a mode containing both, such as "rx", hides the
				// script rather than only locking it.
				if (wi.getContentMode().indexOf("x") != -1) {
					visible = false;
					editable = false;
				} else  if (wi.getContentMode().indexOf("r") != -1) {
					editable = false;
				}
			}

			int editorIndex = EDITOR_TAB_INDEX;
			tabbedPane.setEnabledAt(editorIndex, visible);
			// If the script tab becomes disabled while it is selected, selection moves to the tab
			// just before it, the visual binding tab.
			if (!visible && (tabbedPane.getSelectedIndex() == editorIndex)) {
				tabbedPane.setSelectedIndex(EDITOR_TAB_INDEX-1);
			}
			// The script is editable only when the item allows it and this inspector itself is
			// editable.
			scriptEditor.setEditable(editable && isEditable());

			inBindingEditor.setAllowBindingsChange(changeBindings);
			outBindingEditor.setAllowBindingsChange(changeBindings);
		} else {
			scriptEditor.setEditable(false);
		}
	}


	/**
	 * Returns false for any name other than the four handled below, and the selection is left
	 * unchanged.
	 */
	public boolean selectViewer(String tabName) {
		if (tabName.equals("general"))  {
			tabbedPane.setSelectedIndex(0);
			return true;
		} else if (tabName.equals("in"))  {
			tabbedPane.setSelectedIndex(1);
			return true;
		} else if (tabName.equals("out"))  {
			tabbedPane.setSelectedIndex(2);
			return true;
		} else if (tabName.equals("script"))  {
			tabbedPane.setSelectedIndex(EDITOR_TAB_INDEX);
			scriptEditor.requestFocus();
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Parameter and attribute additions from the visual view only refresh the workflow tables.
	 * Binding additions below reload the binding editors instead.
	 */
	public void addInParameter(VisualView view, ScriptModuleParameter param) {
		getEditionPanel().refreshTables();
	}


	public void addOutParameter(VisualView view, ScriptModuleParameter param) {
		getEditionPanel().refreshTables();
	}


	public void addInBinding(VisualView view, BindingElement binding) {
		reloadInOutBindingViews();
	}


	public void addOutBinding(VisualView view, BindingElement binding) {
		reloadInOutBindingViews();
	}


	public void addInAttribute(VisualView view, Attribute attrib) {
		getEditionPanel().refreshTables();
	}


	public void addOutAttribute(VisualView view, Attribute attrib) {
		getEditionPanel().refreshTables();
	}

	/**
	 * Enables or disables one tab. If a disabled tab was selected, selection falls back to the
	 * general tab (index 0).
	 */
	private void setInsepctorIndexEnabled(int index, boolean flag) {
		tabbedPane.setEnabledAt(index, flag);
		if (!flag && (tabbedPane.getSelectedIndex() == index)) {
			tabbedPane.setSelectedIndex(0);
		}
	}

	/**
	 * The binding submenu is always added. The resynchronise and relink items are added only for a
	 * loaded task that has a script module name, which resynchParameters needs.
	 */
	public void fillPopupMenu(JPopupMenu menu) {
		JMenu subMenu;

		subMenu = UIUtils.getMenu(getResourceString("BINDINGS"), null);
		subMenu.add(UIUtils.getMenuItem(this.action_addInBinding, null));
		subMenu.add(UIUtils.getMenuItem(this.action_addOutBinding, null));
		menu.add(subMenu);

		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();

		if (task != null) {
			if (task.getScriptModuleName() != null) {
				menu.add(UIUtils.getMenuItem(this.action_synchParameter, null));
				menu.add(UIUtils.getMenuItem(this.action_changeScriptModule, null));
			}
		}
	}

	/**
	 * Lets the user pick a script module from a chooser owned by the focused window. Only the
	 * first selection is used, and an empty or cancelled result changes nothing.
	 */
	protected void changeScriptModule() {
		ScriptModule scriptModule;

		scriptModule = null;

		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		ScriptModuleFinderListPanel list = new ScriptModuleFinderListPanel();
		list.setVSOFactory((IVSOFactoryClient)this.getWorkflow().getFactory());
		GenericChooser chooser = new GenericChooser(list, false, this.getResourceString("CHOOSE_SCRIPT_MODULE"));
		Collection result = chooser.show(win);
		if ((result != null) && (result.size() > 0)) {
			scriptModule = (ScriptModule)result.iterator().next();
		}

		if (scriptModule != null) {
			WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
			// A temporary figure is built from the chosen module only to read its module name,
			// display name and script, which are copied into the existing task. The existing task
			// object stays in place.
			WorkflowItemFigure tempFigure = ActionFigureCreatorHelper.createFigureFromModule(getWorkflow(), scriptModule);
			WorkflowItemTask newTask = (WorkflowItemTask)tempFigure.getWorkflowItem();

			task.setScriptModuleName(newTask.getScriptModuleName());
			task.setDisplayName(newTask.getDisplayName());
			task.setScriptContent(newTask.getScriptContent());
			scriptEditor.setText(task.getScriptContent());

			refreshFigure();

			// Resynchronising after relinking fits the bindings to the new module's parameters and
			// reloads its script.
			resynchParameters();
		}
	}

	/**
	 * Reloads the linked module and makes the task's bindings match its parameters. The module
	 * name must have the form "module/action", for example "net/ping". A missing "/" throws before
	 * the try block is reached.
	 */
	protected void resynchParameters() {
		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
		String scriptModuleName = task.getScriptModuleName();

		StringTokenizer tokenizer = new StringTokenizer(scriptModuleName, "/");
		String moduleName = tokenizer.nextToken();
		String actionName = tokenizer.nextToken();

		try {
			ScriptModule linked = (ScriptModule)ScriptModuleHelper.findScriptModule((IVSOFactory)getWorkflow().getFactory(), moduleName, actionName);

			if (linked != null) {
				linked.loadContent();

				// Input

				this.synchParameters(linked.getParameters(), task.getInBinding());


				// Output has at most one parameter, named "actionResult", and only when the result
				// type is present and not "void". With a void result, every bound output binding
				// is removed.
				Collection<IParameter> outs = new Vector<IParameter>();
				if ((linked.getResultType() != null) && !linked.getResultType().equalsIgnoreCase("void")) {
					outs.add(new ScriptModuleParameter("actionResult", linked.getResultType()));
				}
				this.synchParameters(outs, task.getOutBinding());


				// The script is rebuilt the same way a new figure for the module would be, so any
				// local script edits are replaced.
				TaskFigure tf = (TaskFigure)ActionFigureCreatorHelper.createFigureFromModule(getWorkflow(), linked);
				String script = ((WorkflowItemTask)tf.getWorkflowItem()).getScriptContent();
				task.setScriptContent(script);
				scriptEditor.setText(script);

				// Both editors and the visual view reload from the task, because synchParameters
				// changed the task's collections in place.
				reloadInOutBindingViews();
				reloadVisualBindingViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes a binding list match a parameter list by name, changing the collection in place.
	 * Example: parameters a:string and b:number with bindings bound to a and c. The binding for c
	 * is removed, a's type becomes string, and a new binding for b is appended.
	 */
	private void synchParameters(Collection<? extends IParameter> params, Collection<BindingElement> bindings) {
		Hashtable<String, IParameter> table=new Hashtable<String, IParameter>();
		if (params != null) {
			for (IParameter p : params) {
				// If two parameters share a name, the later one replaces the earlier one in the
				// table.
				table.put(p.getName(), p);
			}
		}

		for (Iterator<BindingElement> elements = bindings.iterator(); elements.hasNext();) {
			BindingElement elm = elements.next();
			String export = elm.getBindName();
			// Bindings with a null bind name are neither checked nor removed.
			if (export != null) {
				IParameter param = table.get(export);
				if (param == null) {
					elements.remove();
				} else {
					elm.setType(param.getType());
					// A matched name is removed from the table, so only parameters with no binding
					// remain afterwards.
					table.remove(export);
				}
			}
		}

		if (!table.isEmpty()) {
			// Hashtable enumeration order is unspecified, so the order in which new bindings are
			// appended is not fixed. Each new binding uses the parameter name as both its first
			// and second argument.
			for(Enumeration<String> keys = table.keys();keys.hasMoreElements();) {
				String k= keys.nextElement();
				IParameter p = table.get(k);
				String export = p.getName();
				BindingElement elm = new BindingElement(export, p.getName(), p.getType());
				bindings.add(elm);
			}
		}
	}
}
