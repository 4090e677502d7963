/*
 * Edits the list of sub-workflows attached to one workflow item. The left side is a one-column
 * table of WorkflowItemSubElement rows, with a toolbar, a context menu and key shortcuts to add
 * and remove rows. The right side shows the selected row: a navigate button, plus tabs for its
 * input bindings, output bindings and server connection. A row selection goes through valueChanged
 * to setInspectedWise, which loads that element into the two BindingMapEditor instances and the
 * connection panel. Elements enter through setWorkflowItemSubElements and are written back by
 * fillWorkflowItemSubElements, and lookups of linked and root workflows go to the optional
 * SubElementsEditorDelegate.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowParameterData;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.WorkowAndRemoteWorkflowChooser;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Listens to its own table's selection, and serves as the delegate of both binding editors,
 * routing their requests for variables, names and new parameters to the root workflow.
 */
public class SubElementsEditor extends JPanel implements ListSelectionListener,
		BindingMapEditorDelegate {

	/**
	 * Every visible label and tab title is looked up through this resource bundle, loaded with
	 * this class's class loader.
	 */
	private static Localizator _localizator = new Localizator(
			SubElementsEditor.class.getClassLoader(),
			"ch/dunes/gui/workflow/editor/Editor");

	/**
	 * The identity of this icon is also used as state: setEditable compares the navigate button's
	 * current icon with it to know whether a local linked workflow was found.
	 */
	private static ImageIcon _workflowIcon = UIUtils.getIconImage(
			SubElementsEditor.class, VCOIcons.WORKFLOWS.ELEMENT);

	private static ImageIcon _remoteWorkflowIcon = UIUtils.getIconImage(
			SubElementsEditor.class, VCOIcons.WORKFLOWS.REMOTEWORKFLOW);

	private static ImageIcon _warningIcon = UIUtils.getIconImage(
			SubElementsEditor.class, VCOIcons.EVENTLOG.WARNING);

	private static final String NOT_SET_TEXT = _localizator
			.getResourceString("NOT_SET");

	private JTable elementsTable;
	/**
	 * Gates the context menu, cell editing and the enabled state of both actions; it changes only
	 * through setEditable.
	 */
	private boolean editable;
	private JButton workflowButton;
	private BindingMapEditor inBindingEditor;
	private BindingMapEditor outBindingEditor;
	private ServerConnectionPanel connectionPanel;
	/**
	 * May be null, in which case workflow lookups return null and navigation or refresh does
	 * nothing.
	 */
	private SubElementsEditorDelegate delegate;
	private JPopupMenu contextualMenu;

	/**
	 * Shared by the toolbar "+" button, the context menu and Ctrl+N, so disabling it disables all
	 * three at once.
	 */
	protected Action action_addWorkflow = new AbstractAction(
			_localizator.getResourceString("ADD_SUB_WORKFLOW"),
			UIUtils.getIconImage(this, VCOIcons.WORKFLOWS.ELEMENT)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			addNewSubWorkflow();
		}
	};

	/**
	 * Enabled only when the editor is editable and a row is selected; both the selection listener
	 * in createLeftPane and setEditable keep this in step.
	 */
	protected Action action_removeWorkflow = new AbstractAction(
			_localizator.getResourceString("REMOVE_SUB_WORKFLOW"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/delete_12x12.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			removeSelectedSubWorkflow();
		}
	};

	public SubElementsEditor() {
		super(new BorderLayout());
		setUI(new VMOLightPanelUI());
		// Builds every component once; the fields set here (table, binding editors, connection
		// panel, button) are assumed non-null by all later methods.
		initialize();
	}

	private void initialize() {

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		split.setOpaque(false);
		split.setBorder(null);
		split.setDividerSize(8);
		// In a horizontal split the "top" component is placed on the left and the "bottom" one on
		// the right.
		split.setTopComponent(createLeftPane());
		split.setBottomComponent(createRightPane());

		this.add(split);

		// Must run after createLeftPane, because the menu and key bindings use elementsTable and
		// the two actions it configures.
		createMenu();
		setupKeys();
	}

	/**
	 * The bindings go into the table's default focused input map, so they act only while the table
	 * has focus; Swing also skips a key binding whose action is disabled, so Delete does nothing
	 * without a selection.
	 */
	private void setupKeys() {
		elementsTable.getInputMap().put(KeyStroke.getKeyStroke("control N"),
				"new-workflow");
		elementsTable.getActionMap().put("new-workflow", action_addWorkflow);

		elementsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		elementsTable.getActionMap().put("delete", action_removeWorkflow);
	}

	private void createMenu() {
		contextualMenu = UIUtils.getContextualMenu();
		JMenuItem createMenu = UIUtils.getMenuItem(action_addWorkflow, null);
		contextualMenu.add(createMenu);
		contextualMenu.add(UIUtils.getMenuSeparator());
		JMenuItem deleteMenu = UIUtils
				.getMenuItem(action_removeWorkflow, null);
		contextualMenu.add(deleteMenu);
	}

	private Component createLeftPane() {

		// Row height in pixels; the scroll pane's minimum height is two less (40), just enough to
		// show one row.
		final int size = 42;

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		elementsTable = new JTable(new ElementsTableModel());
		elementsTable.getTableHeader().setPreferredSize(
				VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
		elementsTable.getTableHeader().setDefaultRenderer(
				new VMASortableTableHeader());
		// Separate ElementsCell instances render every column and edit column 0, so rendering
		// another row never disturbs an open editor.
		elementsTable.setDefaultRenderer(Object.class, new ElementsCell());
		elementsTable.getColumnModel().getColumn(0)
				.setCellEditor(new ElementsCell());
		elementsTable.setRowHeight(size);
		elementsTable.setOpaque(false);
		elementsTable.setShowGrid(false);
		// Single selection lets every other method rely on getSelectedRow alone.
		elementsTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		elementsTable.getSelectionModel().addListSelectionListener(this);
		// The popup trigger may only be flagged on release on some platforms, so a right button
		// press on the table also opens the menu; in read-only mode no menu appears.
		elementsTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				if (!isEditable())
					return;
				if (evt.isPopupTrigger()
						|| ((evt.getSource() == elementsTable) && SwingUtilities
								.isRightMouseButton(evt))) {
					showContextualMenu(true, evt.getX(), evt.getY());
				}
			}
		});

		// Starts disabled because the new table has no selection yet.
		action_removeWorkflow.setEnabled(false);
		// Runs alongside this class's own valueChanged; skipping adjusting events avoids toggling
		// the action on every drag step, and using editable keeps it disabled in read-only mode.
		elementsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						if (!e.getValueIsAdjusting()) {
							if (elementsTable.getSelectedRow() == -1) {
								action_removeWorkflow.setEnabled(false);
							} else {
								action_removeWorkflow.setEnabled(editable);
							}
						}
					}
				});

		JScrollPane scroll = new JScrollPane(elementsTable);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setBackground(UIUtils.dunesControlBackground);
		scroll.getViewport().setOpaque(false);
		scroll.setOpaque(false);
		scroll.setMinimumSize(new Dimension(150, size - 2));
		panel.add(scroll);

		JToolBar toolBar = new JToolBar();
		Border border = new CompoundBorder(new SoloLineBorder(1, ColorHelper
				.colorAddingBrightness(UIUtils.dunesGray50, -0.2F)),
				new SoloLineBorder(1, UIUtils.dunesControlBackground));
		toolBar.setBorder(border);
		toolBar.setRollover(true);
		toolBar.setFloatable(false);

		toolBar.add(Box.createHorizontalStrut(8));

		// The action's name moves into the tooltip and the button shows "+" beside the workflow
		// icon; the remove button below keeps only its icon.
		JButton add = new RolloverButton(action_addWorkflow);
		add.setToolTipText(add.getText());
		add.setText("+");
		add.setFont(UIUtils.getMiniTextFont());
		add.setIcon(_workflowIcon);
		add.setIconTextGap(0);
		toolBar.add(add);

		toolBar.add(Box.createHorizontalStrut(8));

		JButton remove = new RolloverButton(action_removeWorkflow);
		remove.setToolTipText(remove.getText());
		remove.setText("");
		toolBar.add(remove);

		panel.add(toolBar, BorderLayout.NORTH);

		return panel;
	}

	private Component createRightPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		topPanel.setBorder(new EmptyBorder(0, 6, 0, 6));
		panel.add(topPanel, BorderLayout.NORTH);

		// Clicking navigates to the selected element's linked workflow through the delegate.
		workflowButton = UIUtils.getActionButton("Click to navigate...",
				"cmd.workflow.goto", "", this);
		workflowButton.setIcon(_workflowIcon);

		workflowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigateSelectedWorkflow();
			}
		});

		topPanel.add(workflowButton, BorderLayout.WEST);

		JTabbedPane tablePanel = new JTabbedPane();
		tablePanel.setTabPlacement(JTabbedPane.TOP);
		tablePanel.setOpaque(false);
		tablePanel.setBorder(new MatteBorder(1, 0, 0, 0,
				VCOColors.GLOBALBORDER_HIGHLIGHT));
		// Tab order is input bindings, output bindings, then server info.
		tablePanel.add(_localizator.getResourceString("IN_BINDINGS"),
				createInputsTable());
		tablePanel.add(_localizator.getResourceString("OUT_BINDINGS"),
				createOutputsTable());
		tablePanel.add(_localizator.getResourceString("SERVER_INFO"),
				createServerInfoTab());

		panel.add(tablePanel, BorderLayout.CENTER);

		return panel;
	}

	private JComponent createInputsTable() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);

		// The flag marks this as the input editor (read back by getBindingVariables through
		// isInputBinding); its callbacks come back to this class.
		inBindingEditor = new BindingMapEditor(this, true);
		inBindingEditor.setAllowBindingsChange(false);
		panel.add(inBindingEditor);
		JLabel label = (getCommonLabel(_localizator
				.getResourceString("SUB_ELEMENT_IN")));
		label.setBorder(new EmptyBorder(2, 3, 4, 0));
		label.setUI(new VMOLabelUI());
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.FIELDLABEL);
		panel.add(label, BorderLayout.NORTH);
		return panel;
	}

	private JComponent createOutputsTable() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);

		// Output counterpart of the input editor, built with the flag false.
		outBindingEditor = new BindingMapEditor(this, false);
		outBindingEditor.setAllowBindingsChange(false);
		panel.add(outBindingEditor);
		JLabel label = getCommonLabel(_localizator
				.getResourceString("SUB_ELEMENT_OUT"));
		label.setBorder(new EmptyBorder(2, 3, 4, 0));
		label.setUI(new VMOLabelUI());
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.FIELDLABEL);
		panel.add(label, BorderLayout.NORTH);
		return panel;
	}

	private JComponent createServerInfoTab() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);

		connectionPanel = new ServerConnectionPanel();
		panel.add(connectionPanel);

		return panel;
	}

	private JLabel getCommonLabel(String title) {
		JLabel label = new JLabel(title);
		label.setFont(UIUtils.getNormalTextFont());
		label.setForeground(UIUtils.dunesGrayText);
		return label;
	}

	/**
	 * With select true, the row under the click is selected first; a click below the last row, or
	 * an empty selection, shows no menu.
	 */
	private void showContextualMenu(boolean select, int posx, int posy) {

		if (select) {
			int row = elementsTable.rowAtPoint(new Point(posx, posy));
			if (row == -1) {
				return;
			} else {
				elementsTable.getSelectionModel().setSelectionInterval(row, row);
			}
		}

		WorkflowItemSubElement wise = getSelectedElement();
		if (wise == null)
			return;

		contextualMenu.show(elementsTable, posx, posy);
	}

	/**
	 * The navigate button is enabled only in read-only mode and only while it shows the local
	 * workflow icon. For example, a remote element (remote icon) or an unresolved one (warning
	 * icon) keeps the button disabled whatever the mode.
	 */
	public void setEditable(boolean enabled) {
		editable = enabled;
		workflowButton.setEnabled(!enabled && workflowButton.getIcon() == _workflowIcon);
		action_addWorkflow.setEnabled(enabled);
		action_removeWorkflow.setEnabled(enabled && elementsTable.getSelectedRow() != -1);
		inBindingEditor.setEditable(enabled);
		outBindingEditor.setEditable(enabled);
		connectionPanel.setEditable(enabled);

	}

	public boolean isRemoteWorkflowAllowed() {
		return true;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Pending edits are committed first, so they reach the objects being replaced rather than the
	 * new ones. A null argument empties the table. The list's own bindings are shown first, but
	 * when selecting row 0 fires valueChanged, setInspectedWise replaces them with the first
	 * element's bindings.
	 */
	public void setWorkflowItemSubElements(WorkflowItemSubElements wfItemSubElements) {

		endEdition();

		inBindingEditor.setBinding(null);
		outBindingEditor.setBinding(null);
		connectionPanel.setWorkflowItemSubElement(null);

		// Fill the subWorkflow list
		if (wfItemSubElements != null) {
			 ((ElementsTableModel) elementsTable.getModel())
			.setElements(wfItemSubElements.getWfItemSubElements());

			if (wfItemSubElements.getInBinding() != null)
				inBindingEditor.setBinding(wfItemSubElements.getInBinding());
			if (wfItemSubElements.getOutBinding() != null)
				outBindingEditor.setBinding(wfItemSubElements.getOutBinding());

			// Select the first item
			if (((ElementsTableModel) elementsTable.getModel()).getRowCount() > 0) {
				elementsTable.getSelectionModel().setSelectionInterval(0, 0);
			}
		} else {
			((ElementsTableModel) elementsTable.getModel()).setElements(null);
		}
	}

	/**
	 * Only the element list is written into the target, as a copy of the table's rows; the
	 * target's own in and out bindings are left unchanged.
	 */
	public void fillWorkflowItemSubElements(
			WorkflowItemSubElements wfItemSubElements) {

		// Retrieve the WISE from the list
		Collection list = ((ElementsTableModel) elementsTable.getModel()).elements();
		wfItemSubElements.setWfItemSubElements(list);

	}


	/**
	 * Pending edits are committed before switching, so they land on the previously shown element.
	 * An element without a server URI is local and is resolved through the delegate. The button
	 * then shows one of three states: remote (server URI set), local found, or unknown (not found,
	 * or no delegate).
	 */
	private void setInspectedWise(WorkflowItemSubElement elem) {

		endEdition();

		Workflow linkedWorkflow = null;
		boolean remote = false;

		if (elem != null) {
			inBindingEditor.setBinding(elem.getInBinding());
			outBindingEditor.setBinding(elem.getOutBinding());
			if (elem.getServerUri() == null) {
				linkedWorkflow = fetchWorkflow(elem);
			} else {
				remote = true;
			}
		} else {
			inBindingEditor.setBinding(null);
			outBindingEditor.setBinding(null);
		}

		connectionPanel.setWorkflowItemSubElement(elem);

		if (remote) {
			workflowButton.setText(_localizator
					.getResourceString("REMOTE_WORKFLOW"));
			workflowButton.setToolTipText(_localizator
					.getResourceString("REMOTE_WORKFLOW_ON") + " "
					+ elem.getServerUri());
			workflowButton.setIcon(_remoteWorkflowIcon);
			workflowButton.setDisabledIcon(null);
			// A remote workflow cannot be opened from here, so the button stays disabled in both
			// modes.
			workflowButton.setEnabled(false);

		} else if (linkedWorkflow != null) {
			workflowButton.setText(linkedWorkflow.getName());
			workflowButton.setToolTipText(linkedWorkflow.getDescription());
			workflowButton.setIcon(_workflowIcon);
			workflowButton.setDisabledIcon(null);
			// Navigating is offered only when not editing, matching the rule in setEditable.
			workflowButton.setEnabled(!editable);
		} else {
			workflowButton.setText(_localizator
					.getResourceString("UNKNOWN_WORKFLOW"));
			workflowButton.setToolTipText(_localizator
					.getResourceString("UNABLE_TO_FIND_WORKFLOW"));
			workflowButton.setIcon(_warningIcon);
			// The warning icon is also the disabled icon so it stays visible on the disabled
			// button; the other branches clear it to use the default disabled look.
			workflowButton.setDisabledIcon(_warningIcon);
			workflowButton.setEnabled(false);
		}

	}

	/**
	 * Stopping the table editor makes JTable read the name field and pass it to setValueAt, which
	 * renames the element; binding and connection edits are committed too.
	 */
	public void endEdition() {
		inBindingEditor.endEdition();
		outBindingEditor.endEdition();

		if (elementsTable.isEditing()) {
			elementsTable.getCellEditor().stopCellEditing();
		}

		connectionPanel.endEdition();
	}

	/**
	 * A selection of -1 clears the right pane by inspecting null.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			int sel = elementsTable.getSelectedRow();
			WorkflowItemSubElement selection = null;
			if (sel != -1) {
				selection = ((ElementsTableModel) elementsTable.getModel())
						.getElement(sel);
			}
			setInspectedWise(selection);
		}
	}

	private String[] getMatching(int mode, String type) {
		String[] res = { "" };
		if (delegate != null) {
			res = delegate.getMatchingBindings(mode, type);
		}
		return res;
	}

	public void addNewSubWorkflow() {
		Object returnedWorkflow = null;

		// The focused window becomes the chooser's parent so the dialog opens over the current
		// editor.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();

		// The chooser is built from the root workflow's factory, using its connection URL and user
		// token.
		VSOFactoryClient vsoFactoryClient = (VSOFactoryClient) delegate
				.getRootWorkflow(this).getFactory();
		WorkowAndRemoteWorkflowChooser chooser = new WorkowAndRemoteWorkflowChooser(
				vsoFactoryClient, vsoFactoryClient.getConnectionUrl(), false);
		chooser.setUserToken(vsoFactoryClient.getUserToken());

		// Only the first chosen item is used; a null or empty result leaves returnedWorkflow null,
		// so neither branch below runs and nothing is added.
		Collection result = chooser.show(win);

		if (result != null && result.size() > 0) {
			returnedWorkflow = result.iterator().next();
		}

		if (returnedWorkflow instanceof Workflow) {
			Workflow workflow = (Workflow) returnedWorkflow;
			if (workflow != null) {
				// The workflow's content is loaded before its name, parameters, outputs and id are
				// read into the new element.
				workflow.loadContent();

				// Build new wise
				WorkflowItemSubElement newElement = new WorkflowItemSubElement();
				newElement.setDisplayName(workflow.getName());
				// Bindings start unbound: one element per parameter with an empty export name,
				// through createBindings.
				newElement.setInBinding(createBindings(workflow.getParameters()));
				newElement.setOutBinding(createBindings(workflow.getOutParameters()));
				newElement.setLinkedWorkflowId(workflow.getId());
				newElement.setDescription(workflow.getDescription());

				// The new element is attached to the edited root workflow; it is then appended as
				// the last row without changing the selection.
				newElement.setWorkflow(getRootWorkflow());
				((ElementsTableModel) elementsTable.getModel())
						.addElement(newElement);
			}
		} else

		if (returnedWorkflow instanceof WorkflowData) {
			// it is a remote Workflow
			WorkflowData workflow = (WorkflowData) returnedWorkflow;
			if (workflow != null) {
				// Build new wise
				WorkflowItemSubElement newElement = new WorkflowItemSubElement();
				newElement.setLinkedWorkflowId(workflow.getId());
				newElement.setDisplayName(workflow.getName());
				newElement.setDescription(workflow.getDescription());
				// The remote element records the server URI and the user name and password from
				// the chooser's token, the password turned from a char array into a String.
				newElement.setServerUri(chooser.getRemoteServerUri());
				newElement.setRunningUserName(chooser.getUserToken().getUserName());
				newElement.setRunningPassword(new String(chooser.getUserToken().getPassword()));

				// Each remote input parameter becomes a BindingElement with its name and type and
				// a null export name.
				Vector inBinding = new Vector();
				WorkflowParameterData[] linkedInParameters = workflow.getInParameters();
				if (linkedInParameters != null) {
					for (int i = 0; i < linkedInParameters.length; i++) {
						WorkflowParameterData param = linkedInParameters[i];
						String exportName = null;

						BindingElement be = new BindingElement(param.getName(),
								exportName, param.getType());

						inBinding.add(be);
					}
				}
				newElement.setInBinding(inBinding);

				// Same conversion for the remote output parameters; a null array gives an empty
				// binding list.
				Vector outBinding = new Vector();
				WorkflowParameterData[] linkedOutParameters = workflow.getOutParameters();
				if (linkedOutParameters != null) {
					for (int i = 0; i < linkedOutParameters.length; i++) {
						WorkflowParameterData param = linkedOutParameters[i];
						String exportName = null;

						BindingElement be = new BindingElement(param.getName(),
								exportName, param.getType());

						outBinding.add(be);
					}
				}
				newElement.setOutBinding(outBinding);

				((ElementsTableModel) elementsTable.getModel())
						.addElement(newElement);
			}
		}
	}

	/**
	 * Converts parameters to unbound binding elements, keeping name, type and description and
	 * using an empty export name. For example, parameters a:string and b:number give two elements
	 * (a,"",string) and (b,"",number); a null collection gives an empty list.
	 */
	private List createBindings(Collection scriptModuleParameters) {

		Vector result = new Vector();

		if (scriptModuleParameters != null) {
			Iterator iter = scriptModuleParameters.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();

				BindingElement be = new BindingElement(smp.getName(), "", smp
						.getType());

				be.setDescription(smp.getDescription());
				result.add(be);
			}
		}
		return result;
	}

	/**
	 * Asks for confirmation before removing the selected element, then selects row 0 if any rows
	 * remain, which refreshes the right pane through valueChanged.
	 */
	protected void removeSelectedSubWorkflow() {
		WorkflowItemSubElement sel = getSelectedElement();
		if (sel != null) {

			Frame frame = UIUtils.getParentFrame(elementsTable);
			String title = _localizator.getResourceString("REMOVE_ITEM_TITLE");
			String header = _localizator
					.getResourceString("REMOVE_ITEM_HEADER");
			String text = _localizator.getResourceString("REMOVE_ITEM_TEXT");
			String[] actions = { _localizator.getResourceString("CANCEL"),
					_localizator.getResourceString("REMOVE_SUB_WORKFLOW") };
			// Only a dialog result other than -1 removes the row.
			int[] options = { -1, 1 };
			int ret = DunesDialog2.runQuestionDialog(frame, title, header,
					text, actions, options);

			if (ret != -1) {
				((ElementsTableModel) elementsTable.getModel())
						.removeElement(sel);
				// Select the first item
				if (((ElementsTableModel) elementsTable.getModel()).getRowCount() > 0) {
					elementsTable.getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		}
	}

	private Object askWorkflow() {
		Object resultWorkflow = null;
		if (delegate == null) {
			resultWorkflow = null;
		} else {
			resultWorkflow = delegate.chooseWorkflow(this);
		}
		return resultWorkflow;
	}

	/**
	 * Returns null when there is no delegate or the delegate cannot resolve the element;
	 * setInspectedWise then shows the unknown-workflow warning.
	 */
	private Workflow fetchWorkflow(WorkflowItemSubElement wise) {
		Workflow resultWorkflow = null;
		if (delegate != null) {
			resultWorkflow = delegate.findWorkflow(this, wise);
		}
		return resultWorkflow;
	}

	/**
	 * Null without a delegate; the BindingMapEditorDelegate methods below depend on this value.
	 */
	private Workflow getRootWorkflow() {
		Workflow resultWorkflow = null;
		if (delegate != null) {
			resultWorkflow = delegate.getRootWorkflow(this);
		}
		return resultWorkflow;
	}

	public WorkflowItemSubElement getSelectedElement() {
		int row = elementsTable.getSelectedRow();
		if (row != -1) {
			return ((ElementsTableModel) elementsTable.getModel())
					.getElement(row);
		}
		return null;
	}

	public SubElementsEditorDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(SubElementsEditorDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * One panel serves as both renderer and editor: an icon for local or remote, an editable name
	 * field and a description area. When editing stops, JTable reads getCellEditorValue (the name
	 * text) and passes it to the model's setValueAt.
	 */
	private class ElementsCell extends JPanel implements TableCellEditor,
			TableCellRenderer {
		/**
		 * EventListenerList stores pairs of class and listener in one flat array, which the fire
		 * methods walk two at a time.
		 */
		protected EventListenerList listenerList = new EventListenerList();
		protected WorkflowItemSubElement editedWise;
		protected JTextField tfName;
		protected JLabel iconLabel;
		protected HyperTextArea descArea;

		protected ElementsCell() {
			super(new BorderLayout());

			setOpaque(true);
			iconLabel = new JLabel(_workflowIcon);
			iconLabel.setBorder(new EmptyBorder(0, 0, 0, 2));

			tfName = new JTextField("");
			tfName.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

			descArea = new HyperTextArea();
			descArea.setOpaque(false);
			descArea.setBorder(new EmptyBorder(2, 18, 2, 2));

			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.setOpaque(false);
			topPanel.add(iconLabel, BorderLayout.WEST);
			topPanel.add(Box.createVerticalStrut(2), BorderLayout.NORTH);
			topPanel.add(tfName);

			add(topPanel, BorderLayout.NORTH);
			add(descArea);

			setBorder(new EmptyBorder(2, 2, 2, 2));
		}

		public void cancelCellEditing() {
			fireEditingCanceled(new ChangeEvent(this));
		}

		public boolean stopCellEditing() {
			fireEditingStopped(new ChangeEvent(this));
			return true;
		}

		protected void fireEditingStopped(ChangeEvent e) {
			Object[] listeners = listenerList.getListenerList();
			// Walks the pairs from last to first, notifying each CellEditorListener with the same
			// event.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == CellEditorListener.class) {
					((CellEditorListener) listeners[i + 1]).editingStopped(e);
				}
			}
		}

		protected void fireEditingCanceled(ChangeEvent e) {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == CellEditorListener.class) {
					((CellEditorListener) listeners[i + 1]).editingCanceled(e);
				}
			}
		}

		public Object getCellEditorValue() {
			return tfName.getText();
		}

		/**
		 * Editing starts only by a double-click on a focused table while the editor is editable;
		 * any non-mouse event, including a null one, returns false, so keys never open the editor.
		 */
		public boolean isCellEditable(EventObject anEvent) {

			if (!isEditable())
				return false;

			if (anEvent instanceof MouseEvent) {
				JTable table = (JTable) anEvent.getSource();
				if (table.hasFocus())
					if (((MouseEvent) anEvent).getClickCount() > 1)
						return true;
			}
			return false;
		}

		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		public void addCellEditorListener(CellEditorListener l) {
			listenerList.add(CellEditorListener.class, l);
		}

		public void removeCellEditorListener(CellEditorListener l) {
			listenerList.remove(CellEditorListener.class, l);
		}

		/**
		 * The same component is reused for every row, so all borders and colours are reset on each
		 * call. Selection colours depend on whether the table owns focus. In editable mode the
		 * name is drawn as a boxed white field, otherwise as flat text.
		 */
		private void setupCell(JTable table, boolean isSelected, boolean hasFocus) {
			if (isSelected) {
				if (table.isFocusOwner()) {
					setBorder(VMATableCell.focusSelectionBorder);
					setBackground(UIUtils.dunesBlueSelection);
				} else {
					setBorder(VMATableCell.nonFocusSelectionBorder);
					setBackground(VMATableCell.nonFocusSelectionColor);
				}
			} else {
				setBackground(UIUtils.dunesControlBackground);
				setBorder(VMATableCell.noSelectionBorder);
			}

			descArea.setBorder(new EmptyBorder(2, 18, 2, 2));
			iconLabel.setBorder(new EmptyBorder(2, 2, 2, 4));

			if (isEditable()) {
				tfName.setBorder(new CompoundBorder(new LineBorder(UIUtils.dunesGrayBorder),
						new EmptyBorder(0, 2, 0, 2)));
				tfName.setOpaque(true);
				tfName.setBackground(Color.white);
			} else {
				tfName.setBorder(new EmptyBorder(1, 3, 1, 3));
				tfName.setOpaque(false);
			}

			tfName.setUI(new VMOTextFieldUI());
			tfName.setFont(VCOFonts.TABLECELL);
			descArea.setOpaque(false);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			setupCell(table, isSelected, hasFocus);

			// The model's column 0 returns the WorkflowItemSubElement itself, so the value can be
			// cast directly.
			WorkflowItemSubElement item = (WorkflowItemSubElement) value;
			if(item.isRemote()){
				iconLabel.setIcon(_remoteWorkflowIcon);
			}else{
				iconLabel.setIcon(_workflowIcon);
			}
			
			tfName.setUI(new VMOTextFieldUI());
			tfName.setFont(VCOFonts.TABLECELL);
			tfName.setText(item.getDisplayName());

			if (item.getDescription() != null) {
				// The description is wrapped in bold markup for the HyperTextArea; a null
				// description shows an italic placeholder and removes the tooltip.
				descArea.setText("<b>" + item.getDescription() + "</b>");
				this.setToolTipText(item.getDescription());
			} else {
				descArea.setText("<i>no description</i>");
				this.setToolTipText(null);
			}
			// The rendered field is never editable; only the editor component below turns editing
			// on.
			tfName.setEditable(false);
			return this;
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// The editor is always drawn as focused, whatever the real focus state.
			setupCell(table, isSelected, true);

			editedWise = (WorkflowItemSubElement) value;
			if(editedWise.isRemote()){
				iconLabel.setIcon(_remoteWorkflowIcon);
			}else{
				iconLabel.setIcon(_workflowIcon);
			}

			tfName.setText(editedWise.getDisplayName());

			if (editedWise.getDescription() != null) {
				descArea.setText("<b>" + editedWise.getDescription() + "</b>");
				this.setToolTipText(editedWise.getDescription());
			} else {
				descArea.setText("<i>no description</i>");
				this.setToolTipText(null);
			}

			tfName.setEditable(true);
			tfName.setOpaque(true);

			return this;

		}
	}

	// Table model of the sub elements, the rows are editable only when the
	// editor is editable

	private class ElementsTableModel extends DefaultTableModel {

		/**
		 * Rows come from this list, not from DefaultTableModel's own storage, because the row
		 * count, getValueAt and setValueAt all read it.
		 */
		private List subElements = new Vector();

		public int getColumnCount() {
			return 1;
		}

		/**
		 * Callers get a copy, so changing it cannot alter the rows without firing table events.
		 */
		public Collection elements() {
			return new Vector(subElements);
		}

		/**
		 * The given collection is copied in; a null one leaves the table empty, and every row is
		 * then redrawn.
		 */
		public void setElements(Collection elements) {
			subElements.clear();
			if (elements != null) {
				subElements.addAll(elements);
			}
			fireTableDataChanged();
		}

		/**
		 * The index is taken before removal so the deletion event names the right row; an element
		 * not in the list fires no event.
		 */
		public void removeElement(WorkflowItemSubElement elm) {
			int i = subElements.indexOf(elm);
			subElements.remove(elm);
			if (i != -1) {
				fireTableRowsDeleted(i, i);
			}
		}

		public void removeRow(int row) {
			super.removeRow(row);
		}

		/**
		 * Appends at the end; with 3 rows, pos is 3, the new last index.
		 */
		public void addElement(WorkflowItemSubElement elm) {
			int pos = subElements.size();
			subElements.add(elm);
			fireTableRowsInserted(pos, pos);
		}

		public String getColumnName(int column) {
			if (column == 0) {
				return _localizator.getResourceString("WORKFLOWS");
			}

			return "";
		}

		/**
		 * The row must be within the list's range.
		 */
		protected WorkflowItemSubElement getElement(int row) {
			if (SubElementsEditor.this != null) {
				return (WorkflowItemSubElement) subElements.get(row);
			}

			return null;
		}

		public int getRowCount() {
			if (SubElementsEditor.this != null && subElements != null) {
				return subElements.size();
			} else {
				return 0;
			}
		}

		/**
		 * Column 0 returns the element object, not text; the cell renderer and editor read it
		 * directly.
		 */
		public Object getValueAt(int row, int column) {
			if (subElements != null) {
				switch (column) {
				case 0:
					return getElement(row);
				}
			}
			return "";
		}

		/**
		 * JTable calls this when editing stops, with the name field text; a null value leaves the
		 * display name unchanged.
		 */
		public void setValueAt(Object aValue, int row, int column) {
			if (subElements != null) {
				switch (column) {
				case 0:
					if (aValue != null) {
						getElement(row).setDisplayName(aValue.toString());
					}
					break;
				}
			}
		}

		/**
		 * Every cell counts as editable while the editor is editable; ElementsCell.isCellEditable
		 * still limits starting an edit to a double-click.
		 */
		public boolean isCellEditable(int row, int column) {
			if (!isEditable())
				return false;
			else
				return true;
		}
	}

	public Workflow getWorkflow() {
		return getRootWorkflow();
	}

	/**
	 * Lets the delegate update other views after the root workflow gains variables.
	 */
	protected void askDelegateToRefresh() {
		if (delegate != null) {
			delegate.refresh(this);
		}
	}

	public void didModifyBindings(BindingMapEditor editor) {
	}

	/**
	 * Needs both a delegate and a selected row; otherwise the click does nothing.
	 */
	private void navigateSelectedWorkflow() {
		if (delegate != null && getSelectedElement() != null) {
			delegate.navigateWorkflow(this, getSelectedElement());
		}
	}

	/**
	 * New attributes and parameters requested by a binding editor go into the root workflow, and
	 * then a refresh is requested.
	 */
	public void doAddAttribute(BindingMapEditor editor, Attribute att) {
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		askDelegateToRefresh();
	}

	public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(),
				param);
		askDelegateToRefresh();
	}

	public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
		WorkflowVariablesHelper
				.addOutputParameterToWrofklow(getWorkflow(), param);
		askDelegateToRefresh();
	}

	/**
	 * Binding editors get the factory of the root workflow.
	 */
	public IVSOFactoryClient getFactory(BindingMapEditor editor) {
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}

	/**
	 * Asks the root workflow for the next free variable name built from base.
	 */
	public String getNextVariableName(BindingMapEditor editor, String base) {
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	/**
	 * collect binding variables of specified type
	 */
	public Collection getBindingVariables(BindingMapEditor editor, String type) {
		// The editor's isInputBinding flag chooses between input and output binding variables of
		// the given type.
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(),
				null, type, editor.isInputBinding());
	}

	/**
	 * The root workflow's duplicate check decides validity; with no root workflow every name is
	 * accepted.
	 */
	public boolean isElementNameValid(BindingMapEditor editor, String name) {
		if (getRootWorkflow() != null) {
			return getRootWorkflow().checkDuplicateParameterName(null, name);
		}
		return true;
	}
}
