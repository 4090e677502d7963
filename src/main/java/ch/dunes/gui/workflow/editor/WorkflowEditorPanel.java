/*
 * Builds a tabbed Swing editor for one Workflow, with tabs for general fields and attributes,
 * input parameters, output parameters, the diagram with palette and inspector, the presentation,
 * and a parameter-reference tree, at indexes 0 to 5 in that order. setCurrentWorkflow fills every
 * view from the model, and saveEdition copies the edited fields back after committing pending
 * table edits. Diagram model and selection events keep the Workflow in step with the figures:
 * removed figures unlink or delete items, and the selection size decides which inspector editor
 * appears under the diagram. The editable flag fans out to every subview, the toolbar and the
 * palette, and palette drag and drop creates new items or notes.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.diagram.DiagramModel;
import ch.dunes.diagram.DiagramModelListener;
import ch.dunes.diagram.DiagramSelectionListener;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.diagram.tool.Tool;
import ch.dunes.diagram.tool.ToolListener;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.MenuButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOAbstractButtonUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.presentation.editor.PresentationView;
import ch.dunes.gui.presentation.editor.PresentationViewDelegate;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.workflow.CustomConditionFigure;
import ch.dunes.gui.workflow.GenericConditionFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;
import ch.dunes.gui.workflow.WorkflowView;
import ch.dunes.gui.workflow.WorkflowViewListener;
import ch.dunes.gui.workflow.editor.dnd.FigureDragSelection;
import ch.dunes.gui.workflow.editor.dnd.FigureDragTarget;
import ch.dunes.gui.workflow.editor.dnd.FigureDragTargetDelegate;
import ch.dunes.gui.workflow.editor.palette.PaletteGroup;
import ch.dunes.gui.workflow.editor.palette.WorkflowPaletteView;
import ch.dunes.gui.workflow.editor.plugin.LinkedCreationPlugin;
import ch.dunes.gui.workflow.param.ParameterReferenceView;
import ch.dunes.gui.workflow.param.ParameterReferenceViewDelegate;
import ch.dunes.gui.workflow.tool.ContextualMenuAdapter;
import ch.dunes.gui.workflow.tool.DoubleClickToolListener;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.gui.workflow.util.WorkflowLayouter;
import ch.dunes.gui.workflow.validate.ValidationDialog;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowHelper;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowNote;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.x509.ContentApprovalField;
import ch.dunes.vso.app.x509.ContentApprovalFieldDelegate;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.attributes.editor.AttributesViewListener;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.param.editor.FunctionParameterView;
import ch.dunes.vso.param.editor.FunctionParameterViewDelegate;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class represents the workflow editor. It holds a workflow view, a
 * property editor, a parameter table and an attribute table.
 */
public class WorkflowEditorPanel extends JPanel implements DiagramSelectionListener, ActionListener, DiagramModelListener, FunctionParameterViewDelegate, AttributesViewListener, FigureDragTargetDelegate, ToolListener, DoubleClickToolListener, AttributesViewDelegate, ParameterReferenceViewDelegate, ContentApprovalFieldDelegate, PresentationViewDelegate, WorkflowViewListener, ContextualMenuAdapter {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances; every tab title, label, action name and restart-mode text in this
	 * panel is looked up through this bundle.
	 */
	private static Localizator _localizator = new Localizator(WorkflowEditorPanel.class.getClassLoader(), "ch/dunes/gui/workflow/editor/Editor");
	/**
	 * Width in pixels of both split dividers while editable; setEditable shrinks the palette
	 * divider to 0 in read-only mode.
	 */
	private static final int DIVIDER_SIZE = 8;
	/**
	 * Must match the position at which initialize adds the diagram tab, which is fourth after
	 * general, input and output.
	 */
	private static final int SCHEMA_TAB = 3;
	/**
	 * Palette width in pixels at first layout, and the value stored whenever the remembered
	 * divider location is 0.
	 */
	private static final int DEFAULTDIAGRAMSPLITPOSITION = 250;
	/**
	 * Public so other code can find the description text area by component name.
	 */
	public static final String DESCRIPTION_TEXT_AREA_NAME = "taDescription";
	
	private JPanel generalPanel;
	private JTabbedPane tabbedPane;
	private JSplitPane split;
	private JSplitPane diagramSplit;
	/**
	 * Palette divider location remembered by setEditable while the panel is editable, and restored
	 * when editing is switched back on.
	 */
	private int oldDiagramSplitPosition;
	
	private JToolBar toolBar;
	private WorkflowView workflowView;
	private JPanel inspectorPanel;
	private JPanel uneditableInspectorPanel;
	private JLabel uneditableInspectorLabel;
	/**
	 * When non-null, selectionDidChange shows uneditableInspectorPanel with this text in place of
	 * the inspector editor.
	 */
	private String uneditableText;
	
	/**
	 * Starts true; read by selectionDidChange for every new editor and by the deferred call queued
	 * in createWorkflowPane.
	 */
	private boolean editable = true;
	private	Workflow currentWorkflow;
	/**
	 * Inspector editor for the current diagram selection; null until the first selectionDidChange,
	 * which setCurrentWorkflow triggers.
	 */
	private EditorItem currentEditor;
	private JTextField tfName;
	private JTextArea taDescription;
	private FunctionParameterView inParamView;
	private FunctionParameterView outParamView;
	private AttributesView attributeView;
	private ContentApprovalField caField;
	private MenuButton createButton;
	private JButton validateButton;
	private VersionField vfVersion;
	private JButton viewVersionHistoryButton;
	private WorkflowPaletteView paletteView;
	/**
	 * Preview figure that sits in the diagram model while a palette drag is over the view;
	 * cleanDragging removes it and sets this back to null.
	 */
	private Figure draggingFigure = null;
	// 0 = simple link drawing, 1 = the other link drawing mode
	private int drawMode = 0;
	private WorkflowEditorPanelDelegate delegate;
	private PresentationView presentationView;
	private JComboBox zoomCombo;
	private ParameterReferenceView parameterReferenceView;
	private OperationsPanel operationsPanel;
	private JComboBox cbRestartMode;
	
	/**
	 * Supplies the empty, single-figure and multi-selection editors that selectionDidChange swaps
	 * into the inspector.
	 */
	private EditorItemFactory editorItemFactory = new EditorItemFactory();
	/**
	 * Turns each selected input parameter into an attribute with the same name, type and
	 * description, removes the parameters, then adds the attributes; nothing happens when the
	 * selection is null.
	 */
	protected Action action_moveInParameterToAttribute = new AbstractAction(_localizator.getResourceString("MOVE_IN_PARAMETER_TO_ATTRIBUTE"),  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAttribute_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			ScriptModuleParameter[] p = inParamView.getSelectedParameters();
			Vector<Attribute> toAdd = new Vector<Attribute>();
			if (p != null) {
				for (ScriptModuleParameter parameter: p) {
					Attribute att = new Attribute(parameter.getName(), parameter.getType());
					att.setDescription(parameter.getDescription());
					toAdd.add(att);
				}
				// Open cell edits in both tables are committed before rows are deleted and added,
				// so no table editor is still bound to a row that is about to change.
				inParamView.endEdition();
				attributeView.endEdition();
				inParamView.deleteSelectedParameter();
				attributeView.addAttributes(toAdd);
			}
		}
	};
	
	/**
	 * Same move as the input-parameter action above, working on the output-parameter table.
	 */
	protected Action action_moveOutParameterToAttribute = new AbstractAction(_localizator.getResourceString("MOVE_OUT_PARAMETER_TO_ATTRIBUTE"),  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAttribute_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			ScriptModuleParameter[] p = outParamView.getSelectedParameters();
			Vector<Attribute> toAdd = new Vector<Attribute>();
			if (p != null) {
				for (ScriptModuleParameter parameter: p) {
					Attribute att = new Attribute(parameter.getName(), parameter.getType());
					att.setDescription(parameter.getDescription());
					toAdd.add(att);
				}
				outParamView.endEdition();
				attributeView.endEdition();
				outParamView.deleteSelectedParameter();
				attributeView.addAttributes(toAdd);
			}
		}
	};
	
	/**
	 * Turns each selected attribute into an input parameter with the same name, type and
	 * description, deletes the attributes and appends the parameters to the input table.
	 */
	protected Action action_moveAttributeToInParameter = new AbstractAction(_localizator.getResourceString("MOVE_ATTRIBUTE_TO_IN_PARAMETER"),  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addInput_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Attribute[] atts = attributeView.getSelectedAttributes();
			Vector<ScriptModuleParameter> toAdd = new Vector<ScriptModuleParameter>();
			if (atts != null) {
				// The position passed to each new parameter is the input table's row count taken
				// before anything is added.
				int pos = inParamView.getRowCount();
				for (Attribute att: atts) {
					ScriptModuleParameter p = new ScriptModuleParameter(pos, att.getName(), att.getType());
					p.setDescription(att.getDescription());
					toAdd.add(p);
				}
				attributeView.endEdition();
				inParamView.endEdition();
				attributeView.deleteSelectedAttribute();
				inParamView.addScriptModuleParameter(toAdd);
			}
		}
	};
	
	/**
	 * Same move as the attribute-to-input action above, appending to the output-parameter table.
	 */
	protected Action action_moveAttributeToOutParameter = new AbstractAction(_localizator.getResourceString("MOVE_ATTRIBUTE_TO_OUT_PARAMETER"),  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addOutput_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Attribute[] atts = attributeView.getSelectedAttributes();
			Vector<ScriptModuleParameter> toAdd = new Vector<ScriptModuleParameter>();
			if (atts != null) {
				int pos = outParamView.getRowCount();
				for (Attribute att: atts) {
					ScriptModuleParameter p = new ScriptModuleParameter(pos, att.getName(), att.getType());
					p.setDescription(att.getDescription());
					toAdd.add(p);
				}
				attributeView.endEdition();
				outParamView.endEdition();
				attributeView.deleteSelectedAttribute();
				outParamView.addScriptModuleParameter(toAdd);
			}
		}
	};
	
	/**
	 * Jumps from the input table to the presentation tab, index 4, and selects the first selected
	 * parameter there, after ending any edit open in the presentation view.
	 */
	protected Action action_showInPresentation = new AbstractAction(_localizator.getResourceString("SHOW_IN_PRESENTATION"),  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/show_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			ScriptModuleParameter[] p = inParamView.getSelectedParameters();
			if (p != null) {
				// Only the first selected parameter is used when several rows are selected.
				ScriptModuleParameter toSelect = p[0]; 
				presentationView.endEdition();
				presentationView.selectParameterNamed(toSelect.getName());
				tabbedPane.setSelectedIndex(4);
			}
		}
	};
	
	
	/**
	 * Constructor for a workflow editor.
	 */
	public WorkflowEditorPanel() {
		super(new BorderLayout());
		initialize();
	}

	/**
	 * Creates and initialize the workflow editor.
	 */
	private void initialize() {
		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.setFocusable(false);
		tabbedPane.setBackground(UIManager.getColor("title-background"));
		tabbedPane.setOpaque(false);
		tabbedPane.setBorder(null);
		// The order of these adds fixes the indexes that SCHEMA_TAB, selectViewer, getSelectedTab
		// and action_showInPresentation depend on: general 0, input 1, output 2, diagram 3,
		// presentation 4, references 5.
		tabbedPane.add(_localizator.getResourceString("WORKFLOW_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(_localizator.getResourceString("WORKFLOW_INPUT_TAB"), createParameterView());
		tabbedPane.add(_localizator.getResourceString("WORKFLOW_OUTPUT_TAB"), createOutParameterView());
		tabbedPane.add(_localizator.getResourceString("SCHEMA_TAB"), createWorkflowPane());
		tabbedPane.add(_localizator.getResourceString("PRESENTATION_TAB"), createPresentationPane());
		tabbedPane.add(_localizator.getResourceString("PARAMETER_DATAFLOW_TAB"), createParameterReferencePane());
		
		// On every tab switch, open edits in the four tables are committed, and the inspector
		// editor saves to the model and reloads its fields, so the newly shown tab works on
		// current data.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				attributeView.endEdition();
				presentationView.endEdition();
				inParamView.endEdition();
				outParamView.endEdition();
				if (currentEditor != null ) {
					currentEditor.saveObject();
					currentEditor.updateField();
				}
			}
		});
		
		setOpaque(false);
		add(tabbedPane);
		// Must come after createWorkflowPane, which creates workflowView; the drop target calls
		// back into dragFigureEnter, dragFigureOver, dragFigureExit and dropFigure.
		new FigureDragTarget(this, workflowView.getView());
		// Built last; its label must exist before setCurrentWorkflow sets the label text, which
		// happens only after construction.
		createUneditablePanel();
	}
	
	/**
	 * Builds the panel shown in the inspector area instead of the editor while uneditableText is
	 * set; the label colour is the control background with brightness lowered by 0.2.
	 */
	private void createUneditablePanel() {
		uneditableInspectorPanel = new JPanel(new BorderLayout());
		uneditableInspectorPanel.setOpaque(true);
		uneditableInspectorPanel.setBackground(UIUtils.dunesControlBackground);
		uneditableInspectorLabel = new JLabel("");
		uneditableInspectorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		uneditableInspectorLabel.setFont(UIUtils.getTitleTextFont());
		uneditableInspectorLabel.setForeground(ColorHelper.colorAddingBrightness(UIUtils.dunesControlBackground, -0.2f));
		uneditableInspectorPanel.add(uneditableInspectorLabel);
	}

	/**
	 * Stores the text (null brings back the normal editor) and reruns selectionDidChange with
	 * null, which rebuilds the inspector from the view's current selection.
	 */
	private void setObfuscatedText(String value) {
		uneditableText = value;
		uneditableInspectorLabel.setText(uneditableText);
		selectionDidChange(null);
	}
	
	/**
	 * Tabs added here come after index 5; getSelectedTab reports them by their numeric index and
	 * selectViewer accepts that number back.
	 */
	public void addTabComponent(String value, JComponent cmp) {
		tabbedPane.add(value, cmp);
	}
	
	public void removeTabComponent(JComponent cmp) {
		tabbedPane.remove(cmp);
	}
	
	/**
	 * Lays out the general fields in a GridBag, one row per field counted by pos, and puts the
	 * attribute table in the centre below them.
	 */
	private JComponent createGeneralTab() {
		generalPanel = new JPanel(new BorderLayout());
		generalPanel.setUI(new VMOLightPanelUI());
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
		tfName = ControllerHelper.createTextField(centerPanel, pos++, _localizator.getResourceString("NAME_FIELD"), layout, c, null);

		vfVersion = new VersionField();
		viewVersionHistoryButton = UIUtils.getActionButton(_localizator.getResourceString("VERSION_SHOW_CMD"), "cmd.showVersionHistory", null, this);
		
		ControllerHelper.placeSpecialComponents(centerPanel, pos++, _localizator.getResourceString("VERSION_FIELD"), vfVersion, layout, c, viewVersionHistoryButton);
		
		// Its data comes back through getContentApproval once setCurrentWorkflow registers this
		// panel with the field.
		caField = new ContentApprovalField();
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, _localizator.getResourceString("OWNER_FIELD"), layout, c, caField);
		
		// A read-only, header-less display of the workflow's allowed operations, filled by
		// setCurrentWorkflow.
		operationsPanel = new OperationsPanel(0);
		operationsPanel.setEditable(false);
		operationsPanel.setShowHeader(false);
		ControllerHelper.placeSpecialComponents(centerPanel, pos++, _localizator.getResourceString("ALLOWED_OPERATIONS_FIELD"), operationsPanel, layout, c, null);
		
		// The popup index is the restart mode itself, 0 for do-not-restart and 1 for restart, in
		// the order getPossibleRestartModes returns; setCurrentWorkflow selects it and saveEdition
		// reads it back.
		cbRestartMode = ControllerHelper.createPopup(centerPanel, pos++, _localizator.getResourceString("WORKFLOW_RESTART_MODE_FIELD"), layout, c, (String)null, getPossibleRestartModes());
		
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, _localizator.getResourceString("DESCRIPTION"), layout, c, null);
		taDescription.setName(DESCRIPTION_TEXT_AREA_NAME);
		
		// The trailing separator spans four columns with weighty 1, so spare height goes to this
		// last row and the fields stay packed at the top.
		JSeparator lower = new JSeparator();
		c.weightx = 1;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 1;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
	
		generalPanel.add(centerPanel, BorderLayout.NORTH);
		generalPanel.add(createAttributeView(), BorderLayout.CENTER);
		return generalPanel;	
	}

	/**
	 * Builds the input-parameter tab; new parameter names start from "arg_in_", and this panel is
	 * the delegate, so table changes reach the presentation and reference views.
	 */
	private JComponent createParameterView() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);
		inParamView = new FunctionParameterView(false, true);
		inParamView.setBaseParameterName("arg_in_");
		inParamView.setDelegate(this);
		// Enables the show-in-presentation action once a selection exists; it is disabled at
		// construction and again in setCurrentWorkflow.
		inParamView.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) {
				if (inParamView.getSelectedParameters() != null) {
					action_showInPresentation.setEnabled(true);
				} }
		});
		
		panel.add(inParamView);
		JLabel label = new JLabel(_localizator.getResourceString("PARAMETERS"));
		label.setFont(VCOFonts.SUBTITLE);
		label.setForeground(VCOColors.FIELDLABEL);
		label.setUI(new VMOLabelUI());
		panel.add(label, BorderLayout.NORTH);
		label.setBorder(new EmptyBorder(2, 8, 2, 8));
		inParamView.addAction(action_moveInParameterToAttribute, false);
		
		action_showInPresentation.setEnabled(false);
		inParamView.addAction(action_showInPresentation, true);
		return panel;	
	}

	/**
	 * Builds the output-parameter tab; unlike the input tab, it has no presentation action, and
	 * changes here are not pushed into the presentation.
	 */
	private JComponent createOutParameterView() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);
		outParamView = new FunctionParameterView(false, false);
		outParamView.setBaseParameterName("arg_out_");
		outParamView.setDelegate(this);
		panel.add(outParamView);
		JLabel label = new JLabel(_localizator.getResourceString("PARAMETERS"));
		label.setFont(VCOFonts.SUBTITLE);
		label.setForeground(VCOColors.FIELDLABEL);
		label.setUI(new VMOLabelUI());
		panel.add(label, BorderLayout.NORTH);
		label.setBorder(new EmptyBorder(2, 8, 2, 8));
		outParamView.addAction(action_moveOutParameterToAttribute, false);
		return panel;	
	}

	/**
	 * Builds the attribute table shown under the general fields; this panel is both its delegate
	 * (data, name checks, factory) and its listener (add, remove, modify).
	 */
	private JComponent createAttributeView() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		attributeView = new AttributesView(true);
		attributeView.setDelegate(this);
		attributeView.addAttributesViewListener(this);
		
		panel.add(attributeView);
		JLabel label = new JLabel(_localizator.getResourceString("ATTRIBUTES"));
		label.setFont(VCOFonts.SUBTITLE);
		label.setForeground(VCOColors.FIELDLABEL);
		label.setUI(new VMOLabelUI());
		panel.add(label, BorderLayout.NORTH);
		label.setBorder(new EmptyBorder(2, 8, 2, 8));
		attributeView.addAction(action_moveAttributeToInParameter, false);
		attributeView.addAction(action_moveAttributeToOutParameter, false);
		return panel;
	}

	/**
	 * Nests the diagram: a horizontal split puts the palette left of the toolbar and diagram, and
	 * a vertical split puts that above the inspector that selectionDidChange fills.
	 */
	private JComponent createWorkflowPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);

		workflowView = new WorkflowView();
		// This panel listens to selection changes, double clicks, view events and the context
		// menu, so it must be built before any workflow is loaded.
		workflowView.getView().getSelectionModel().addSelectionListener(this);
		workflowView.getDoubleClickTool().addDoubleClickToolListener(this);
		workflowView.setBorder(new EmptyBorder(0, 0, 0, 0));
		workflowView.setMinimumSize(new Dimension(100, 100));
		workflowView.setPreferredSize(new Dimension(300, 300));
		workflowView.addWorkflowViewListener(this);
		workflowView.setContextualMenuAdapter(this);

		workflowView.setOpaque(false);
		// A one-cell grid, so whichever editor or label is placed here fills the whole inspector
		// area.
		inspectorPanel = new JPanel(new GridLayout(1, 1));
		inspectorPanel.setOpaque(false);
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);

		topPanel.add(workflowView);

		paletteView = new WorkflowPaletteView();
		paletteView.setBorder(new SoloLineBorder(3, UIUtils.dunesGrayBorder));
		
		topPanel.add(createToolBar(), BorderLayout.NORTH);
		topPanel.add(workflowView, BorderLayout.CENTER);
		
		diagramSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		diagramSplit.setBorder(null);
		diagramSplit.setDividerSize(DIVIDER_SIZE);
		diagramSplit.setTopComponent(paletteView);
		diagramSplit.setBottomComponent(topPanel);
		diagramSplit.setDividerLocation(DEFAULTDIAGRAMSPLITPOSITION);
		diagramSplit.setOpaque(false);
	
		split.setTopComponent(diagramSplit);
		split.setBottomComponent(inspectorPanel);
		split.setBorder(new SoloLineBorder(1, UIUtils.dunesGrayBorder));
		split.setDividerSize(DIVIDER_SIZE);
		panel.add(split, BorderLayout.CENTER);
		
		// Deferred to the event queue, so the diagram follows the panel's editable flag after
		// construction completes. setEditable changes it later.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					workflowView.setEditalbe(editable);
				}
			}
		);
		// Lets toolStarted and toolFinished keep the inspector and the model in step around edit
		// and connect gestures.
		workflowView.getEditingTool().addToolListener(this);
		workflowView.getConnectionTool().addToolListener(this);
		return panel;
	}

	private JPanel createPresentationPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);
		presentationView = new PresentationView(this);
		panel.add(presentationView);
		
		return panel;
	}
	
	private JPanel createParameterReferencePane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);
		parameterReferenceView = new ParameterReferenceView();
		parameterReferenceView.setDelegate(this);
		panel.add(parameterReferenceView);
		
		return panel;
	}

	/**
	 * After the editing or the connection tool finishes, the inspector reloads its fields to show
	 * what the gesture changed in the model.
	 */
	public void toolFinished(Tool tool) {
		if (tool.equals(workflowView.getEditingTool())) {
			currentEditor.updateField();
		}
		if (tool.equals(workflowView.getConnectionTool())) {
			currentEditor.updateField();
		}
	}

	public void setDiagramBackground(Color c) {
		workflowView.setBackground(c);
	}
	
	/**
	 * Before a connection gesture begins, the inspector writes its pending edits to the model, so
	 * the model holds them before the connection alters the items.
	 */
	public void toolStarted(Tool tool) {
		if (tool.equals(workflowView.getConnectionTool())) {
			currentEditor.saveObject();
		}
	}

	/**
	 * Builds the diagram toolbar: selection and connection toggles, a spacer, validate, add note
	 * and the zoom control; setToolBarEditable later enables or disables its buttons.
	 */
	private JComponent createToolBar() {
		JPanel panel = new JPanel(new BorderLayout());	
		panel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		
		panel.setBorder(new DunesBevelBorder(DunesBevelBorder.RAISED));
		
		toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		toolBar.setBorder(null);
		toolBar.setOrientation(JToolBar.HORIZONTAL);

		placeToolsButtons(toolBar);
		
		toolBar.addSeparator(new Dimension(18, 18));
		
		validateButton = new JButton(_localizator.getResourceString("VALIDATE_ACTION"));
		validateButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/validateWorkflow_16x16.png"));
		validateButton.setToolTipText(_localizator.getResourceString("VALIDATE_WORKFLOW"));
		validateButton.setActionCommand("cmd.validate");
		validateButton.addActionListener(this);
		validateButton.setFocusable(false);
		validateButton.setUI(new VMOAbstractButtonUI());
		toolBar.add(validateButton);
		
		JButton addNote = new JButton(_localizator.getResourceString("ADD_NOTE"));
		addNote.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addNote_16x16.png"));
		addNote.setFocusable(false);
		addNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			
			// The note goes to component point (10,10), converted to view coordinates so it lands
			// at the visible top-left whatever the zoom or scroll, then snapped to the layout
			// grid.
			Point location = new Point(10, 10);
			// We have to position the new figure
			WorkflowNote note = new WorkflowNote();
			
			note.setText("Double click to edit");
			WorkflowNoteFigure newOne = new WorkflowNoteFigure(note);
			newOne.setBounds(10, 10, 100, 60);

			Point2D newPosition = DiagramUI.convertPointToView(WorkflowEditorPanel.this.getWorkflowView().getView(), location);
			newOne.setBounds(newPosition.getX(), newPosition.getY(), newOne.getWidth(), newOne.getHeight());
			newOne.snapTo(WorkflowLayouter.GRID);
			// The note enters the workflow's note list before its figure enters the diagram; any
			// drag preview is removed first, and the selection is reset to the new note alone.
			currentWorkflow.getWorkflowNotes().add(newOne.getWorkflowNote());
			WorkflowEditorPanel.this.cleanDragging();
			WorkflowEditorPanel.this.workflowView.getView().getModel().add(newOne);
			WorkflowEditorPanel.this.workflowView.getView().getSelectionModel().clear();
			WorkflowEditorPanel.this.workflowView.getView().getSelectionModel().add(newOne);
			WorkflowEditorPanel.this.workflowView.getView().repaint();
			WorkflowEditorPanel.this.workflowView.getView().requestFocusInWindow();
			
			}
		});
		addNote.setUI(new VMOAbstractButtonUI());
		toolBar.add(addNote);
		
		JComponent zoom = createZoomComponent();
		toolBar.add(zoom);
		
		panel.add(toolBar, BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * The two toggles share a ButtonGroup, so one of them is selected at a time; the selection
	 * toggle starts selected, and each toggle's state decides whether direct connection is on.
	 */
	private void placeToolsButtons(JToolBar toolBar) {
		
		JToggleButton selectionButton = new JToggleButton((String)null);
		selectionButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/pointerTool_24x24.png"));
		selectionButton.setSelectedIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/pointerTool_24x24-selected.png"));
		selectionButton.setDisabledIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/pointerTool_24x24-disabled.png"));
		selectionButton.setDisabledSelectedIcon(selectionButton.getDisabledIcon());
		selectionButton.setBorder(null);
		selectionButton.setToolTipText(_localizator.getResourceString("SELECT_WORKFLOW"));
		selectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton but = (JToggleButton)e.getSource();
				// Selecting the pointer tool turns direct connection off; the connect toggle below
				// turns it on.
				WorkflowEditorPanel.this.getWorkflowView().setDirectConnectionEnabled(!but.isSelected());
			}
		});
		selectionButton.setSelected(true);
		selectionButton.setFocusable(false);
		toolBar.add(selectionButton);
		
		JToggleButton connectButton = new JToggleButton((String)null);
		connectButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/connectorTool_24x24.png"));
		connectButton.setSelectedIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/connectorTool_24x24-selected.png"));
		connectButton.setDisabledIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/connectorTool_24x24-disabled.png"));
		connectButton.setDisabledSelectedIcon(connectButton.getDisabledIcon());
		connectButton.setBorder(null);
		connectButton.setToolTipText(_localizator.getResourceString("CONNECT_WORKFLOW"));
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton but = (JToggleButton)e.getSource();
				WorkflowEditorPanel.this.getWorkflowView().setDirectConnectionEnabled(but.isSelected());
			}
		});
		connectButton.setFocusable(false);
		
		connectButton.setOpaque(false);
		toolBar.add(connectButton);
		
		ButtonGroup toolGroup = new ButtonGroup();
		toolGroup.add(selectionButton);
		toolGroup.add(connectButton);
	}
	
	/**
	 * Reads the WORKFLOW_LINK_SIMPLE preference, true when no application is running, maps true to
	 * mode 0 and false to mode 1, and passes the mode to the view.
	 */
	private void applyDrawingMode() {
		boolean isSelected = true;
		if(Application.getDefaultApplication() != null) {
			isSelected = Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_SIMPLE");
		}
		if (isSelected) {
			drawMode = 0;
		}
		else {
			drawMode = 1;
		}
		workflowView.setDrawingMode(drawMode);
	}
	
	/**
	 * Returns a checkbox for the same preference; creating it sets drawMode but does not push it
	 * to the view, while each toggle updates drawMode and the view at once.
	 */
	public JCheckBox createDrawingModeCheckbox() {
		JCheckBox result = new JCheckBox(_localizator.getResourceString("SIMPLE_DRAWING"));

		boolean isSelected = true;
		if(Application.getDefaultApplication() != null) {
			isSelected = Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_SIMPLE");
		}
		
		result.setSelected(isSelected);
		if (isSelected) {
			drawMode = 0;
		}
		else {
			drawMode = 1;
		}
		result.setFocusable(false);
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				if (cb.isSelected()) {
					drawMode = 0;
				}
				else {
					drawMode = 1;
				}
				workflowView.setDrawingMode(drawMode);
			}
		});
		return result;
	}
	
	public WorkflowView getWorkflowView() {
		return workflowView;
	}
	
	/**
	 * Check if the selection changed and update the property editor.
	 */
	public void figureAdded(SelectionModel model, Figure figure) {
		selectionDidChange(model);
	}

	/**
	 * Check if the selection changed and update the property editor.
	 */
	public void figureRemoved(SelectionModel model, Figure figure) {
		selectionDidChange(model);
	}
	
	/**
	 * Picks the inspector editor from the selection size: 0 gives the empty editor, 1 the editor
	 * for that figure, 2 or more the multi editor; a null model means the view's own selection
	 * model.
	 */
	protected void selectionDidChange(SelectionModel model) {
		if (model == null) {
			model = workflowView.getView().getSelectionModel();
		}
		EditorItem newEditor = null;
		Figure selection = null;
		
		switch(model.size()) {
			case 0:
				newEditor = editorItemFactory.getEmptyEditor();
				break;
			case 1:
				selection = (Figure)model.iterator().next();
				newEditor = editorItemFactory.getEditorForObject(selection);
				break;
			default:
				newEditor = editorItemFactory.getMultiEditor();
		}
		newEditor.setEditable(editable);
		
		// The outgoing editor saves and ends its edit only in editable mode, so a read-only editor
		// never writes back to the model.
		if (currentEditor != null && editable) {
			currentEditor.saveObject();
			currentEditor.endEdition();
		}
		// The inspector's child is swapped only when the factory returns a different editor; with
		// the same instance it is just re-pointed at the new figure below.
		if (currentEditor != newEditor) {
			inspectorPanel.removeAll();
			inspectorPanel.add(newEditor);
			currentEditor = newEditor;
			currentEditor.setEditionPanel(this);
		}
		currentEditor.setEditable(editable);
		// For an empty or multiple selection, selection is still null here, so the editor receives
		// no figure.
		currentEditor.setEditedFigure(selection);
		currentEditor.updateField();

		// With uneditable text set, the editor is still configured above, but the label panel
		// replaces it on screen.
		if (uneditableText != null) {
			inspectorPanel.removeAll();
			inspectorPanel.add(uneditableInspectorPanel);
		}
		
		inspectorPanel.revalidate();
		split.doLayout();
		// Moves the divider up if the inspector is below its minimum height: split height 600,
		// divider at 450 and size 8 leave 600-450-8=142 pixels; a minimum of 200 moves the divider
		// to 600-200-8=392.
		int minH = (int) inspectorPanel.getMinimumSize().getHeight();
		int currentDl = split.getHeight() - split.getDividerLocation() - split.getDividerSize();
		if (minH > currentDl) {
			split.setDividerLocation(split.getHeight() - minH - split.getDividerSize());
		}
		inspectorPanel.getParent().repaint();
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Pushes the flag to the diagram, all tables, the presentation and reference views, the
	 * version and text fields, the toolbar buttons and the current editor, then hides the palette
	 * in read-only mode.
	 */
	public void setEditable(boolean ed) {
		boolean oldEditable = editable;
		editable = ed;
		workflowView.setEditalbe(editable);
		inParamView.setEditable(editable);
		outParamView.setEditable(editable);
		attributeView.setEditable(editable);
		presentationView.setEditable(editable);
		parameterReferenceView.setEditable(editable);
		vfVersion.setEnabled(editable);
		UIUtils.setComponentState(tfName, editable);
		UIUtils.setComponentState(cbRestartMode, editable);
		UIUtils.setComponentState(taDescription, editable);

		setToolBarEditable(editable);
		if (currentEditor != null) {
			currentEditor.setEditable(editable);
			currentEditor.updateField();
		}

		paletteView.setVisible(editable);
		paletteView.setEnabled(editable);
		
		// The palette divider location is saved only when the panel was editable before this call;
		// a location of 0 is stored as the default of 250.
		if (oldEditable) {
			if (diagramSplit.getDividerLocation() == 0) {
				oldDiagramSplitPosition = DEFAULTDIAGRAMSPLITPOSITION;
			}
			else {
				oldDiagramSplitPosition = diagramSplit.getDividerLocation();
			}
		}
		// A zero-width divider in read-only mode keeps the hidden palette from leaving a gap.
		diagramSplit.setDividerSize(editable ? DIVIDER_SIZE : 0);
		// Only on a switch back to editable is the saved location restored, queued after
		// revalidate so it applies once the palette is visible again.
		if ((oldEditable != ed) && editable) {
			diagramSplit.revalidate();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					diagramSplit.setDividerLocation(oldDiagramSplitPosition);
				}
			});
		}
	}

	/**
	 * Only AbstractButton children are changed; the zoom control sits inside a JPanel, so zoom
	 * stays usable in read-only mode.
	 */
	private void setToolBarEditable(boolean flag) {
		Component[] cmps = toolBar.getComponents();
		for (int i = 0; i < cmps.length; i++) {
			Component component = cmps[i];
			if (component instanceof AbstractButton) {
				AbstractButton butt = (AbstractButton)component;
				butt.setEnabled(flag);
			}
		}
	}
	
	/**
	 * Return the workflow 
	 */
	public Workflow getCurrentWorkflow() {
		return currentWorkflow;
	}

	/**
	 * Gives a workflow with null parameter or attribute lists empty vectors, so the tables and
	 * getOgnlParameters can iterate them; a null workflow is left alone.
	 */
	private void initWorkflow() {
		if (currentWorkflow != null) {
			if (currentWorkflow.getParameters() == null) {
				currentWorkflow.setParameters(new Vector<>());
			}
			if (currentWorkflow.getAttributes() == null) {
				currentWorkflow.setAttributes(new Vector<>());
			}
		}
	}
	
	/**
	 * A null workflow is stored, and the method then returns without touching any view.
	 */
	public void setCurrentWorkflow(Workflow currentWorkflow) {
		this.currentWorkflow = currentWorkflow;
		if (currentWorkflow == null) {
			return;
		}
		initWorkflow();
		// The diagram listener is removed while the diagram is regenerated and added back at the
		// end, so figures added by the generator do not reach figureAdded and mark the workflow
		// touched.
		workflowView.getView().getModel().removeDiagramDataListener(this);
		applyDrawingMode();
		Collection items =  currentWorkflow.getWorkflowItems();
		// The tables pull their rows from this panel through getParameters and getAttributes, so
		// currentWorkflow must be set before these reloads.
		inParamView.reloadAll();
		action_showInPresentation.setEnabled(false);
		outParamView.reloadAll();
		attributeView.reloadAll();
		// The presentation is synchronized with the input parameter list before it is shown, then
		// given the name map built by getOgnlParameters.
		currentWorkflow.getPresentation().synchronizeWithParameterList(currentWorkflow.getParameters());
		presentationView.setPresentation(currentWorkflow.getPresentation(), getOgnlParameters(currentWorkflow));
		tfName.setText(currentWorkflow.getName());
		
		vfVersion.setVersion(currentWorkflow.getVersion(), VersionableHelper.isLocallyModified(currentWorkflow));
		vfVersion.setFactory((IVSOFactoryClient)currentWorkflow.getFactory());
		// The version history and element are set only when the workflow has a history; otherwise
		// the field keeps whatever it had before.
		if (currentWorkflow.getVersionHistory() != null) {
			vfVersion.setVersionHistory(currentWorkflow.getVersionHistory());
			vfVersion.setElement(currentWorkflow);
		}

		// if the workflow is obfuscated we just display an information label
		if (OperationsUtilities.isObfuscated(currentWorkflow)) {
			setObfuscatedText(_localizator.getResourceString("DISABLED_OBFUSCATED"));
		} else {
			setObfuscatedText(null);
		}
		// Registers this panel as the source of content approval data, which the field obtains
		// through getContentApproval.
		caField.setContentApproval((IVSOFactoryClient)currentWorkflow.getFactory(), this);
		
		// fillDiagramWithWorkflow rebuilds the figures for the workflow's items, resizeAsNeeed
		// then fits the view to them, and the viewport size is reset to 0 by 0.
		WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(workflowView.getView());
		generator.fillDiagramWithWorkflow(currentWorkflow, true);
		workflowView.resizeAsNeeed();
		workflowView.getViewport().setSize(0, 0);
		workflowView.setDrawingMode(drawMode);
		taDescription.setText(currentWorkflow.getDescription());
		// Rebuilds the inspector for the new diagram; on the first workflow this is also where
		// currentEditor is first set.
		selectionDidChange(workflowView.getView().getSelectionModel());
		workflowView.getView().getModel().addDiagramDataListener(this);

		boolean usermode = false;
		IVSOFactoryClient factory = (IVSOFactoryClient)currentWorkflow.getFactory();
		parameterReferenceView.setWorkflow(currentWorkflow);
		operationsPanel.setAllowedOperations(currentWorkflow.getAllowedOperations());

		// The restart mode value is used directly as the popup index, so it must be 0 or 1.
		cbRestartMode.setSelectedIndex(currentWorkflow.getRestartMode());
	}

	/**
	 * Returns the content of the current workflow for any field, so a workflow must be loaded
	 * first.
	 */
	public IContentApproval getContentApproval(ContentApprovalField field) {
		return currentWorkflow.getWorkflowContent();
	}
	/**
	 * Reloads the tables, presentation and reference tree from the current workflow without
	 * rebuilding the diagram or the general fields; currentWorkflow must be non-null.
	 */
	public void refreshTables() {
		initWorkflow();
		inParamView.reloadAll();
		outParamView.reloadAll();
		attributeView.reloadAll();
		currentWorkflow.getPresentation().synchronizeWithParameterList(currentWorkflow.getParameters());
		presentationView.setPresentation(currentWorkflow.getPresentation(), getOgnlParameters(currentWorkflow));
		parameterReferenceView.reloadTree();
		if (currentEditor != null) {
		}
	}
	
	public void refreshParameterReferences() {
		parameterReferenceView.reloadTree();
	}
	
	/**
	 * Dispatches button and toolbar commands by action-command string; cmd.delete reuses the
	 * diagram view's "cut" action, and unknown commands are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.equals("cmd.task.add")) {
			addNewTask();
		}
		else if (action.equals("cmd.condition.add")) {
			addNewGenericCondition();
		}
		else if (action.equals("cmd.validate")) {
			validateWorkflow();	
		}
		else if (action.equals("cmd.layout")) {
			layoutDiagram(0);			
		}
		else if (action.equals("cmd.delete")) {
			Action a = workflowView.getView().getActionMap().get("cut");
			a.actionPerformed(e);
		}
		else if (action.equals("cmd.showVersionHistory")) {
			showVersionHistory();
		}
	}
	/**
	 * Lays out the diagram from the start figure only when the workflow has a root item; the only
	 * mode passed from this class is 0.
	 */
	private void layoutDiagram(int mode) {
		WorkflowItem rootItem = currentWorkflow.getRootWorkflowItem();
		if (rootItem != null) {
			Figure rootFigure = WorkflowLayouter.getStartFigure(getWorkflowView().getView());
			WorkflowLayouter layouter = new WorkflowLayouter(getWorkflowView().getView());
			layouter.doLayout(rootFigure, mode);
			workflowView.resizeAsNeeed();
		}
	}
	/**
	 * Does nothing in read-only mode; otherwise shows the diagram tab, saves the inspector, clears
	 * the selection and opens the validation dialog for this workflow with this panel.
	 */
	public void validateWorkflow() {
		if (isEditable()) {
			tabbedPane.setSelectedIndex(SCHEMA_TAB);
			currentEditor.saveObject();
			workflowView.getView().getSelectionModel().clear();
			Frame f = UIUtils.getParentFrame(this);
			ValidationDialog dialog = new ValidationDialog(f, getCurrentWorkflow(), this);
			dialog.setVisible(true);
		}
	}
	public void deselectAll() {
		workflowView.getView().getSelectionModel().clear();
	}
	/**
	 * Plugin buttons are appended after the zoom control and, being AbstractButtons, follow
	 * setToolBarEditable from then on.
	 */
	public void addToolbarItem(final EditorPlugin plugin) {
		JButton button = new JButton(plugin.getTitle());
		button.setIcon(plugin.getIcon());
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				plugin.execute(WorkflowEditorPanel.this);
			}
		});
		toolBar.add(button);
	}

	/**
	 * Each addNew method creates the item through the workflow, names it from the resources,
	 * positions the figure below the selection, then adds and selects it.
	 */
	protected void addNewGenericCondition() {
		WorkflowItemGenericCondition cond = currentWorkflow.createNewGenericCondition();
		cond.setDisplayName(_localizator.getResourceString("NEW_GENERIC_CONDITION"));
		Figure figure = new GenericConditionFigure(cond);
		placeCreatedFigure(figure);
		addNewFigure(figure);
	}
	
	protected void addNewCustomCondition() {
		WorkflowItemCustomCondition cond = currentWorkflow.createNewCustomCondition();
		cond.setDisplayName(_localizator.getResourceString("NEW_CUSTOM_CONDITION"));
		Figure figure = new CustomConditionFigure(cond);
		placeCreatedFigure(figure);
		addNewFigure(figure);
	}
	
	protected void addNewTask() {
		WorkflowItemTask task = currentWorkflow.createNewTask();
		task.setDisplayName(_localizator.getResourceString("NEW_TASK"));
		Figure figure = new TaskFigure(task);
		placeCreatedFigure(figure);
		addNewFigure(figure);
	}
	
	/**
	 * Puts the figure 20 pixels below the first selected figure, aligned on its left edge: a
	 * selection at x 40, y 100, height 60 gives (40, 180). With no selection the figure keeps its
	 * bounds.
	 */
	public void placeCreatedFigure(Figure f) {
		// the new figure is placed below the current selection
		if (workflowView.getView().getSelectionModel().size() > 0) {
			Figure sel = (Figure)workflowView.getView().getSelectionModel().iterator().next();
			Rectangle2D rec = sel.getBounds();
			double x = rec.getX();
			double y = rec.getY() + rec.getHeight() + 20;
			f.setBounds(x, y, 0, 0);
		}
	}

	/**
	 * Commits open edits in the four tables and the inspector first, then copies version, name,
	 * description, presentation and restart mode into the workflow; currentWorkflow must be set.
	 */
	public void saveEdition() throws InvalideWorkflowException {
		if (inParamView != null) {
			inParamView.endEdition();
		}
		if (outParamView != null) {
			outParamView.endEdition();
		}
		if (attributeView != null) {
			attributeView.endEdition();
		}
		if (presentationView != null) {
			presentationView.endEdition();
		}
		if (currentEditor != null) {
			currentEditor.saveObject();
		}
		currentWorkflow.setVersion(vfVersion.getVersion());
		currentWorkflow.setName(tfName.getText());
		currentWorkflow.setDescription(taDescription.getText());
		currentWorkflow.setPresentation((ParameterPresentation)presentationView.getPresentation());
		currentWorkflow.setRestartMode(cbRestartMode.getSelectedIndex());
	}
	
	/**
	 * Any figure added to the diagram model while this listener is registered marks the workflow
	 * touched.
	 */
	public void figureAdded(DiagramModel model, Figure figure) {
		currentWorkflow.setTouched(true);
	}

	/**
	 * Mirrors a diagram removal in the model: an item figure deletes its item and every reference
	 * to it, a link clears the matching reference on its source item, and a note is removed from
	 * the note list.
	 */
	public void figureRemoved(DiagramModel model, Figure figure) {
		if (figure instanceof WorkflowItemFigure) {
			WorkflowItemFigure tf = (WorkflowItemFigure)figure;
			WorkflowItem wi = tf.getWorkflowItem();
			workflowItemRemoved(wi);
		}
		else if (figure instanceof ItemLink) {
			ItemLink link = (ItemLink)figure;
			Figure src = link.getSource();
			Figure trg = link.getSink();
			if ((src instanceof WorkflowItemFigure) && (trg instanceof WorkflowItemFigure)) {
				WorkflowItemFigure tfSrc = (WorkflowItemFigure)src;
				WorkflowItemFigure tfTrg = (WorkflowItemFigure)trg;
				WorkflowItem srcItem = tfSrc.getWorkflowItem();
				WorkflowItem trgItem = tfTrg.getWorkflowItem();
				workflowItemDisconnected(srcItem, trgItem);
			}
			// special case for the start Figure
			if (src instanceof StartFigure) {
				currentWorkflow.setRootItemName(null);
			}
		}
		else if (figure instanceof WorkflowNoteFigure) {
			WorkflowNoteFigure tf = (WorkflowNoteFigure)figure;
			WorkflowNote wn = tf.getWorkflowNote();
			currentWorkflow.removeWorkflowNote(wn);
		}
		currentWorkflow.setTouched(true);
		// The removed figure is also dropped from the selection, whatever kind of figure it was.
		workflowView.getView().getSelectionModel().remove(figure);
	}
	/**
	 * Clears each reference from srcItem to trgItem, matched by name: if A's out name is "B" and B
	 * is the target, A's out item becomes null; catch and alternative-out references are handled
	 * the same way.
	 */
	private void workflowItemDisconnected(WorkflowItem srcItem, WorkflowItem trgItem) {
		WorkflowItem original = srcItem;
		if (original.getOutName() != null) {
			if (original.getOutName().equals(trgItem.getName())) {
				original.setOutItem(null);
			}
		}
		if (original.getCatchItem() != null) {
			if (original.getCatchName().equals(trgItem.getName())) {
				original.setCatchItem(null);
			}
		}
		if (original instanceof WorkflowItemCondition) {
			WorkflowItemCondition wiCondition = (WorkflowItemCondition)original;
			if (wiCondition.getAltOutName() != null) {
				if (wiCondition.getAltOutName().equals(trgItem.getName())) {
					wiCondition.setAltOutItem(null);
				}
			}
		}
	}

	
	/**
	 * Every item in the workflow, the removed one included, drops its references to wi before wi
	 * itself is removed.
	 */
	private void workflowItemRemoved(WorkflowItem wi) {
		Collection items =  currentWorkflow.getWorkflowItems();
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			WorkflowItem item = (WorkflowItem) iter.next();
			workflowItemDisconnected(item, wi);
		}
		currentWorkflow.removeWorkflowItem(wi);
	}

	/**
	 * Only input parameters feed the presentation and the name map; the reference tree is reloaded
	 * for either table.
	 */
	public void didAddParameter(FunctionParameterView view, ScriptModuleParameter parameter) {
		if (view == inParamView) {
			currentWorkflow.getPresentation().addScriptModuleParameter(parameter);
			reloadOgnlMapInPresentation();
			presentationView.reloadStructure();
		}
		parameterReferenceView.reloadTree();
	}
	
	/**
	 * Removes the deleted input parameters from the presentation one by one; a null collection
	 * skips that part, but the reference tree is still reloaded.
	 */
	public void didRemoveParameter(FunctionParameterView view, Collection parameters) {
		if (view == inParamView) {
			if (parameters != null) {
				Iterator iter = parameters.iterator();
				while (iter.hasNext()) {
					ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
					currentWorkflow.getPresentation().removeScriptModuleParameter(p);
				}
				reloadOgnlMapInPresentation();
				presentationView.reloadStructure();
			}
		}
		parameterReferenceView.reloadTree();
	}
	/**
	 * Clears the presentation selection first, then renames the parameter in the presentation and
	 * rewrites bindings from the old parameter to the new one before the dependent views reload.
	 */
	public void didModifyParameter(FunctionParameterView view, ScriptModuleParameter parameter, ScriptModuleParameter oldValue) {
		presentationView.selectParameterNamed(null);
		currentWorkflow.getPresentation().computeParameterChanged(parameter, oldValue);
		WorkflowHelper.changeParameterBindings(currentWorkflow, oldValue, parameter);
		reloadOgnlMapInPresentation();
		presentationView.reloadStructure();
		parameterReferenceView.reloadTree();
	}

	/**
	 * Loads the workflow's content before handing out a list; returns null with no workflow or for
	 * a view that is neither table.
	 */
	public List<ScriptModuleParameter> getParameters(FunctionParameterView view) {
		if (currentWorkflow != null) {
			currentWorkflow.loadContent();
			if (view == inParamView) {
			   return (List) currentWorkflow.getParameters();
			}
			else if (view == outParamView) {
				return (List) currentWorkflow.getOutParameters();
			}
		}
		return null;
	}

	/**
	 * Adds the figure to the model, which marks the workflow touched while the listener is on,
	 * selects it through add(figure, true) and scrolls it into view.
	 */
	public void addNewFigure(Figure figure) {
		workflowView.getView().getModel().add(figure);
		workflowView.getView().repaint();
		workflowView.getView().getSelectionModel().add(figure, true);
		workflowView.getView().scrollRectToVisible(figure.getBounds());
	}

	/**
	 * Attributes take part in the presentation's name map and the reference tree, so both are
	 * rebuilt on every attribute change.
	 */
	public void didAddAttribute(AttributesView view, Attribute attrib) {
		parameterReferenceView.reloadTree();
		reloadOgnlMapInPresentation();
		presentationView.reloadStructure();
	}

	public void didRemoveAttribute(AttributesView view, Attribute[] attrib) {
		parameterReferenceView.reloadTree();
		reloadOgnlMapInPresentation();
		presentationView.reloadStructure();
	}

	/**
	 * Clears the presentation selection first, then carries the attribute's change into the
	 * presentation and the bindings, from the old value to the new.
	 */
	public void didModifyAttribute(AttributesView view, Attribute attrib, Attribute oldValue) {
		presentationView.selectParameterNamed(null);
		currentWorkflow.getPresentation().computeParameterChanged(attrib, oldValue);
		WorkflowHelper.changeParameterBindings(currentWorkflow, oldValue, attrib);
		parameterReferenceView.reloadTree();
		reloadOgnlMapInPresentation();
		presentationView.reloadStructure();
	}

	/**
	 * Returns null when no workflow is loaded.
	 */
	public List<Attribute> getAttributes(AttributesView view) {
		if (currentWorkflow != null) {
			return (List) currentWorkflow.getAttributes();
		}
		return null;
	}

	public void addPaletteGroup(PaletteGroup group) {
		paletteView.addPaletteGroup(group);
	}
	
	/**
	 * Moves the drag preview so it stays centred on the pointer: a view point of (300,200) and a
	 * 100 by 60 figure give bounds at (250,170); the old and new areas are both damaged for
	 * repaint. Returns false when no preview exists.
	 */
	public boolean dragFigureOver(FigureDragTarget src, FigureDragSelection sel, Point location, int dropAction) {
		if (draggingFigure != null) {
			Rectangle2D oldRec = (Rectangle2D)draggingFigure.getBounds2D().clone();
			workflowView.getView().getUI().damageFigure(draggingFigure);
			Point2D newPosition = DiagramUI.convertPointToView(this.getWorkflowView().getView(), location);
			draggingFigure.setBounds(newPosition.getX() - oldRec.getWidth()/2, newPosition.getY()- oldRec.getHeight()/2, oldRec.getWidth(), oldRec.getHeight());
			workflowView.getView().getUI().damageFigure(draggingFigure);
			return true;
		}
		return false;
	}

	/**
	 * Drops a clone of the palette figure, never the palette figure itself; the drag preview is
	 * removed first. Returns true only when an item or note was added.
	 */
	public boolean dropFigure(FigureDragTarget src, FigureDragSelection sel, Point location, int dropAction) {
		Figure figure = sel.getFigure();
		boolean result = false;
		cleanDragging();
		if (figure instanceof WorkflowItemFigure) {
			WorkflowItemFigure newOne = (WorkflowItemFigure)figure.clone();
			Rectangle2D rec = newOne.getBounds2D();
           
			
			
			// Marker values on the cloned item send the drop to LinkedCreationPlugin, which builds
			// the real figure at the drop point; a null result from the plugin cancels the drop
			// with false.
			if (newOne.getWorkflowItem() instanceof WorkflowItemTask) {
				WorkflowItemTask task = (WorkflowItemTask)newOne.getWorkflowItem();
				if (task.getScriptModuleName() != null && task.getScriptModuleName().equals("DnD_Script_Module")) {
					LinkedCreationPlugin plugin = new LinkedCreationPlugin();
					newOne = plugin.createActionAtLocation(this, location);
					if (newOne == null) {
						return false;
					}
				}
				else if (task.getLaunchedWorkflowId() != null) {
					if (task.getLaunchedWorkflowId().equals("DnD_LaunchWorkflow")) {
						LinkedCreationPlugin plugin = new LinkedCreationPlugin();
						newOne = plugin.createLaunchWorkflowAtLocation(this, location);
						if (newOne == null) {
							return false;
						}
					}
					else {
						if (task.getLaunchedWorkflowId().equals("DnD_ScheduleWorkflow")) {
							LinkedCreationPlugin plugin = new LinkedCreationPlugin();
							newOne = plugin.createScheduleWorkflowAtLocation(this, location);
							if (newOne == null) {
								return false;
							}
						}
					}
				}
			}
			else if(newOne.getWorkflowItem() instanceof WorkflowItemLink) {
				WorkflowItemLink link = (WorkflowItemLink)newOne.getWorkflowItem();
				if (link.getLinkedWorkflowId() != null) {
					if (link.getLinkedWorkflowId().equals("DnD_Workflow_ID")) {
						LinkedCreationPlugin plugin = new LinkedCreationPlugin();
						newOne = plugin.createWorkflowAtLocation(this, location);
						if (newOne == null) {
							return false;
						}
					}
				}
			}
			
			else if(newOne.getWorkflowItem() instanceof WorkflowItemSubElements) {
				WorkflowItemSubElements link = (WorkflowItemSubElements)newOne.getWorkflowItem();
				if (link != null) {
						LinkedCreationPlugin plugin = new LinkedCreationPlugin();
						newOne = plugin.createWorkflowItemSubElementsAtLocation(this, location);
						if (newOne == null) {
							return false;
						}
				}
			}

			// rec still holds the bounds of the palette clone even if a plugin replaced newOne, so
			// centring uses that size; width and height are passed as 0.
			Point2D newPosition = DiagramUI.convertPointToView(this.getWorkflowView().getView(), location);
			newOne.setBounds(newPosition.getX() - rec.getWidth()/2, newPosition.getY() - rec.getHeight()/2, 0, 0);
			newOne.snapTo(WorkflowLayouter.GRID);
			// The item is inserted into the workflow before the figure reaches the diagram, and
			// the selection is then reset to the new figure alone.
			currentWorkflow.insertWorkflowItem(newOne.getWorkflowItem());
			cleanDragging();
			workflowView.getView().getModel().add(newOne);
			workflowView.getView().getSelectionModel().clear();
			workflowView.getView().getSelectionModel().add(newOne);
			workflowView.getView().repaint();
			result = true;
			workflowView.getView().requestFocusInWindow();
			parameterReferenceView.reloadTree();

		}else if (figure instanceof WorkflowNoteFigure) {
				// A dropped note is centred on the drop point with its own size, snapped, and
				// appended to the workflow's note list.
				WorkflowNoteFigure newOne = (WorkflowNoteFigure)figure.clone();
				
				Point2D newPosition = DiagramUI.convertPointToView(this.getWorkflowView().getView(), location);
				newOne.setBounds(newPosition.getX() - newOne.getWidth()/2, newPosition.getY() - newOne.getHeight()/2, newOne.getWidth(), newOne.getHeight());
				newOne.snapTo(WorkflowLayouter.GRID);
				currentWorkflow.getWorkflowNotes().add(newOne.getWorkflowNote());
				cleanDragging();
				workflowView.getView().getModel().add(newOne);
				workflowView.getView().getSelectionModel().clear();
				workflowView.getView().getSelectionModel().add(newOne);
				workflowView.getView().repaint();
				workflowView.getView().requestFocusInWindow();
				result = true;
		}
		return result;
	}

	/**
	 * Removes the preview from the UI and the model, repaints its last area and resets the cursor;
	 * does nothing when no drag is in progress.
	 */
	private void cleanDragging() {
		if (draggingFigure != null) {
			workflowView.getView().getUI().setDraggingFigure(null);
			workflowView.getView().getModel().remove(draggingFigure);
			workflowView.getView().getUI().refreshRegion(draggingFigure.getBounds());
			workflowView.getView().setCursor(null);
			draggingFigure = null;
		}
	}

	/**
	 * The selection's figure itself, not a clone, becomes the preview; it is centred on the raw
	 * location and added to the model, so it stays there until cleanDragging removes it.
	 */
	public void dragFigureEnter(FigureDragTarget src, FigureDragSelection sel, Point location) {
		draggingFigure = sel.getFigure();
		Rectangle2D rec = draggingFigure.getBounds2D();
		draggingFigure.setBounds(location.getX() - rec.getWidth()/2, location.getY() - rec.getHeight()/2, rec.getWidth(), rec.getHeight());
		workflowView.getView().getModel().add(draggingFigure);
		workflowView.getView().getUI().setDraggingFigure(draggingFigure);
		workflowView.getView().getUI().refreshFigure(draggingFigure);
		workflowView.getView().setCursor(null);
	}
	
	public void dragFigureExit(FigureDragTarget src, FigureDragSelection sel) {
		cleanDragging();
	}

	public void setGeneralAccessoryPanel(JPanel panel) {
		generalPanel.add(panel, BorderLayout.SOUTH);
	}
	
	/**
	 * Selects the named item figure and, given a tab name, asks the new inspector editor to show
	 * that tab, returning its answer; returns false when no figure has that name.
	 */
	public boolean setSelectedItem(String itemName, String tabName) {
		WorkflowItemFigure figure = getWorkflowView().getWorkflowItemFigureWithName(itemName);
		if (figure != null) {
			getWorkflowView().selectFigure(figure);
			EditorItem ei = currentEditor;
			if (tabName != null) {
				return currentEditor.selectViewer(tabName);
			}
			return true;
		}
		return false;
	}
	
	public WorkflowItem getSelectedWorkflowItem() {
		WorkflowItemFigure fig = getWorkflowView().getSelectedFigure();
		if (fig != null) {
			return fig.getWorkflowItem();
		}
		return null;
	}

	/**
	 * Removes the given figures (except the start figure) and their connected
	 * links from the diagram.
	 */
	public void removeWorkflowItemFigure(WorkflowItemFigure[] figures) { 
		DiagramModel model = getWorkflowView().getView().getModel();
		DiagramUI ui = getWorkflowView().getView().getUI();
		Figure[] related = new Figure[4];
		Figure figure = null;

		// Stops at the first null entry, so a partly filled array works. The related array is
		// reused for each figure, and its scan also stops at the first null.
		for (int i = 0; i < figures.length && figures[i] != null; i++) {
			figure = figures[i];
			if (!(figure instanceof StartFigure)) {
				// compute the related links
				related = ui.getConnected(figure, related);
				for (int j = 0; j < related.length && related[j] != null; j++) {
					model.remove(related[j]);
					ui.damageFigure(related[j]);
				}
				model.remove(figure);
				ui.damageFigure(figure);
			}
		}
		// Only the last processed figure is refreshed, and only when the array had at least one
		// entry.
		if (figure != null) {
			ui.refreshFigure(figure);
		}
	}

	public WorkflowEditorPanelDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(WorkflowEditorPanelDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Runtime exceptions from the delegate are printed and reported as false; with no delegate the
	 * result is false as well.
	 */
	public boolean askDelegateToSelectObject(Object obj) {
		boolean ret = false;
		if (delegate != null) {
			try {
				ret = delegate.selectLinkedObject(this, obj);
			}
			catch(RuntimeException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Double clicks navigate: a link figure opens its linked workflow, and a task opens its
	 * launched workflow or, failing that, its script module; other figures do nothing.
	 */
	public void doubleClickOnFigure(Figure figure) {
		if (figure instanceof WorkflowLinkFigure) {
			// Navigate to linked workflow if it is defined
			WorkflowLinkFigure wlf = (WorkflowLinkFigure)figure;
			WorkflowItemLink link = (WorkflowItemLink)wlf.getWorkflowItem();
			Workflow wf = link.getLinkedWorkflow();
			if (wf != null) {
				askDelegateToSelectObject(wf);
			}
		}
		else if (figure instanceof TaskFigure) {
			// Navigate to launched workflow or linked script module
			TaskFigure tf = (TaskFigure)figure;
			WorkflowItemTask task = (WorkflowItemTask)tf.getWorkflowItem();
			if (task.getLaunchedWorkflowId() != null) {
				Workflow wf = fetchWorkflowWithId(task.getLaunchedWorkflowId());
				if (wf != null) {
					askDelegateToSelectObject(wf);
				}				
			}
			else if (task.getScriptModuleName() != null) {
				String fullName = task.getScriptModuleName();
				String actionName = fullName;
				String moduleName = null;
				// The name is split at the first slash: "lib.util/getValue" gives module
				// "lib.util" and action "getValue"; with no slash the module is null and the whole
				// name is the action.
				int index = fullName.indexOf('/');
				if (index != -1) {
					actionName = fullName.substring(index + 1);
					moduleName = fullName.substring(0, index);
				}
				ScriptModule sm = fetchScriptModule(moduleName, actionName);
				if (sm != null) {
					askDelegateToSelectObject(sm);
				}
			}
		}
	}

	/**
	 * Any exception from the factory lookup is printed and yields null, which doubleClickOnFigure
	 * treats as nothing to open.
	 */
	private Workflow fetchWorkflowWithId(String id) {
		try {
			VSOFactoryClient factory = (VSOFactoryClient)currentWorkflow.getFactory();
			return factory.getWorkflowForId(id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private ScriptModule fetchScriptModule(String moduleName, String actionName) {
		try {
			VSOFactoryClient factory = (VSOFactoryClient)currentWorkflow.getFactory();
			return factory.getScriptModule(moduleName, actionName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when no workflow is loaded.
	 */
	public IVSOFactoryClient getFactory(AttributesView view) {
		if (getCurrentWorkflow() != null) {
			return (IVSOFactoryClient)getCurrentWorkflow().getFactory();
		}
		return null;
	}
	
	
	/**
	 * Builds the zoom popup with percent values, starting at 100, followed by a "%" label.
	 */
	private JComponent createZoomComponent() 
	{
		JPanel globalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		zoomCombo = new JComboBox(new String[]{ "25", "50", "75", "100", "150" });
		zoomCombo.setSelectedItem("100");
		
		zoomCombo.setUI(new VCOComboBoxUI());
		zoomCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String elm = zoomCombo.getSelectedItem().toString();
				// The chosen percent becomes a factor: "75" gives 0.75, "150" gives 1.5.
				double percent = Double.parseDouble(elm);
				double zoom = percent / 100.0;
				getWorkflowView().getView().setZoomFactor(zoom);
				getWorkflowView().getView().repaint();
			}
		});
		
		// Don't put extra border on mac
		if (!UIUtils.isMacOs()) 
		{
			zoomCombo.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		}
		
		JLabel percent = new JLabel("%");
		percent.setForeground(VCOColors.FIELDLABEL);
		percent.setFont(VCOFonts.FIELDLABEL);
		percent.setUI(new VMOLabelUI());
		
		globalPanel.add(zoomCombo);
		globalPanel.add(percent);
		
		return globalPanel;
	}
	
	
	/**
	 * Maps each name to its input parameter, then to its attribute; an attribute with the same
	 * name as a parameter replaces it, since it is put later. Output parameters are left out.
	 */
	protected Hashtable<String, ?> getOgnlParameters(Workflow workflow) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		if (workflow != null) {
			Collection<? extends IParameter> inParam = workflow.getParameters();
			if (inParam != null) {
				for (IParameter p: inParam) {
					result.put(p.getName(), p);
				}
			}
			
			Collection<? extends IParameter> attribs = workflow.getAttributes();
			if (attribs != null) {
				for (IParameter p: attribs) {
					result.put(p.getName(), p);
				}
			}
		}
		return result;
	}
	
    /**
     * Creates a new VersionHistory on the workflow when it has none, so the list panel always has
     * items to show.
     */
    public void showVersionHistory()  {
    	VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
    	if (getCurrentWorkflow().getVersionHistory() == null) {
    		getCurrentWorkflow().setVersionHistory(new VersionHistory(""));
    	}
		versionHistoryListPanel.setElements(getCurrentWorkflow().getVersionHistory().getVersionHistoryItems());
		versionHistoryListPanel.showMeInDialog(UIUtils.getParentWindow(this));
	}

    /**
     * Accepts the names that getSelectedTab returns, or a tab index as text; an unparsable name
     * leaves the tab unchanged.
     */
    public void selectViewer(String name) {
    	if (name.equals("schema")) {
    		tabbedPane.setSelectedIndex(SCHEMA_TAB);
    	}
    	else if (name.equals("parameter-in")) {
    		tabbedPane.setSelectedIndex(1);
    	}
    	else if (name.equals("parameter-out")) {
    		tabbedPane.setSelectedIndex(2);
    	}
    	else if (name.equals("presentation")) {
    		tabbedPane.setSelectedIndex(4);
    	}
    	else if (name.equals("general")) {
    		tabbedPane.setSelectedIndex(0);
    	}
    	else if (name.equals("references")) {
    		tabbedPane.setSelectedIndex(5);
    	}
    	else {
    		try {
        		int result = Integer.parseInt(name);
        		tabbedPane.setSelectedIndex(result);
    		}
    		catch (NumberFormatException e) {
    			// failed just do nothing;
    		}
    	}
    }

    public void setSelectedTab(String value) {
    	selectViewer(value);
    }
    
    /**
     * Known tabs map to names, and tabs added after index 5 come back as their index, for example
     * "6", which selectViewer parses back.
     */
    public String getSelectedTab() {
    	switch(tabbedPane.getSelectedIndex()) {
    	case 0:
    		return "general";
    	case 1:
    		return "parameter-in";
    	case 2:
    		return "parameter-out";
    	case 3:
    		return "schema";
    	case 4:
    		return "presentation";
    	case 5:
    		return "references";
    	}
    	return "" + tabbedPane.getSelectedIndex();
    }

	/**
	 * Opens the diagram tab and selects the item, then picks the editor tab "in" or "out" by which
	 * binding list holds the element, else "general".
	 */
	public void navigateBinding(ParameterReferenceView view, WorkflowItem item, BindingElement element) {
		selectViewer("schema");
		String tabName = "general";
		if (item.getInBinding() != null && item.getInBinding().contains(element)) {
			tabName = "in";
		}
		else if (item.getOutBinding() != null && item.getOutBinding().contains(element)) {
			tabName = "out";
		}
		setSelectedItem(item.getName(), tabName);
	}

	/**
	 * Shows the table that owns the parameter, checking input, then output; anything else is taken
	 * to be an attribute on the general tab.
	 */
	public void navigateParameter(ParameterReferenceView view, IParameter parameter) {
		if ((getCurrentWorkflow().getParameters() != null) && getCurrentWorkflow().getParameters().contains(parameter)) {
			selectViewer("parameter-in");
			inParamView.setSelectedParameterNamed(parameter.getName());
		}
		else if ((getCurrentWorkflow().getOutParameters() != null) && getCurrentWorkflow().getOutParameters().contains(parameter)) {
			selectViewer("parameter-out");
			outParamView.setSelectedParameterNamed(parameter.getName());
		}
		else {
			selectViewer("general");
			attributeView.setSelectedAttributeNamed(parameter.getName());
		}
	}

	/**
	 * Opens the presentation tab even for a null parameter, and selects only when one is given.
	 */
	public void navigatePresentation(ParameterReferenceView view, IParameter parameter) {
		selectViewer("presentation");
		if (parameter != null) {
			presentationView.selectParameterNamed(parameter.getName());
		}
	}

	public JTabbedPane getTabComponent() {
		return tabbedPane;
	}
	
	/**
	 * Does nothing when no item figure has that name.
	 */
	public void blinkItem(String itemName) {
		WorkflowItemFigure figure = getWorkflowView().getWorkflowItemFigureWithName(itemName);
		if (figure != null) {
			workflowView.blinkFigure(figure);
		}
	}


	/**
	 * Attribute and parameter names go through the same duplicate check; with no workflow every
	 * name is accepted.
	 */
	public boolean isAttributeNameValid(IParameter original, String newName) {
		if (currentWorkflow != null) {
			return currentWorkflow.checkDuplicateParameterName(original, newName);
		}
		return true;
	}

	public boolean isParameterNameValid(IParameter original, String newName) {
		if (currentWorkflow != null) {
			return currentWorkflow.checkDuplicateParameterName(original, newName);
		}
		return true;
	}

	public IVSOFactoryClient getFactory(PresentationView view) {
		if (getCurrentWorkflow() != null) {
			return (IVSOFactoryClient)getCurrentWorkflow().getFactory();
		}
		return null;
	}

	/**
	 * Connecting and disconnecting need no handling here; the model follows through the diagram
	 * listener methods above.
	 */
	public void didConnectFigure(WorkflowView view, Figure source, Figure target, ItemLink link) {
	}

	public void didDisconnectFigure(WorkflowView view, Figure source, Figure target, ItemLink link) {
	}
	
	private void reloadOgnlMapInPresentation() {
		presentationView.setOgnlMap(getOgnlParameters(getCurrentWorkflow()));
	}
	
	/**
	 * The order of these strings sets the restart-mode index: 0 do not restart, 1 restart.
	 */
	private Object[] getPossibleRestartModes() {
		return new String[] {_localizator.getResourceString("RESTART_MODE_DONOT_RESTART"), _localizator.getResourceString("RESTART_MODE_RESTART")};
	}

	public VersionHistory getVersionHistory() {
		return vfVersion.getVersionHistory();
	}
	
	/**
	 * Asks the delegate to show the configuration element with its key, and returns true for any
	 * non-null element, whatever the delegate answers.
	 */
	public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key) {
		if (element != null) {
			ViewerSelection selection = new ViewerSelection("configuration", element, new ViewerControllerContext("key", key));
			askDelegateToSelectObject(selection);
			return true;
		}
		return false;
	}

	/**
	 * Lets the inspector editor fill the diagram's context menu; with no editor the menu is left
	 * as it is.
	 */
	public void fillPopupMenu(JPopupMenu menu) {
		if (currentEditor != null) {
			currentEditor.fillPopupMenu(menu);
		}
	}
}
