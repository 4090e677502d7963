package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramModel;
import ch.dunes.diagram.DiagramModelListener;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;
import ch.dunes.diagram.tool.EditingTool;
import ch.dunes.diagram.tool.SelectionTool;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.tool.ContextualMenuAdapter;
import ch.dunes.gui.workflow.tool.ContextualMenuTool;
import ch.dunes.gui.workflow.tool.DoubleClickTool;
import ch.dunes.gui.workflow.tool.LassoSelectionTool;
import ch.dunes.gui.workflow.tool.NoteShapingTool;
import ch.dunes.gui.workflow.tool.RolloverTool;
import ch.dunes.gui.workflow.tool.ShapeConnectionTool;
import ch.dunes.gui.workflow.tool.ShapeMoveTool;
import ch.dunes.gui.workflow.tool.ShapePasteboardTool;
import ch.dunes.gui.workflow.tool.TaskTools;
import ch.dunes.gui.workflow.tool.ToolTipTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * Scroll pane showing a workflow diagram
 */
public class WorkflowView extends JScrollPane
		implements DiagramModelListener, ContextualMenuAdapter {

	// Local variables
	protected boolean editable = true;
	protected Action closeAction = new CloseAction();

	protected Dimension defaultSize;
	protected int drawingMode;

	// Tools valid for the whole diagramContainer
	private EditingTool editingTool;
	private ShapeMoveTool moveTool;
	private ShapeConnectionTool connectTool;
	private SelectionTool selectionTool;
	private LassoSelectionTool lassoTool;
	private RolloverTool rolloverTool;
	private ShapePasteboardTool clipboardTool;
	private ContextualMenuTool contextualMenuTool;
	private ToolTipTool toolTipTool;
	private DoubleClickTool doubleClickTool;
	private NoteShapingTool noteShapingTool;

	// Other variables
	private boolean directConnectionEnabled = false;

	private Vector<WorkflowViewListener> listeners = new Vector<>();
	private ContextualMenuAdapter contextualMenuAdapter;

	// Colors for the settings
	private static final String colorProperties[] = {"composition.foreground", "composition.background",
			"class.foreground", "class.background", "association.foreground", "association.background",
			"dependency.foreground", "dependency.background", "diagram.foreground", "diagram.background",
			"generalization.foreground", "generalization.background", "interface.foreground",
			"interface.background", "note.foreground", "note.background", "realization.foreground",
			"realization.background"};

	private static final String[] fontProperties = {"composition.font", "class.font", "association.font",
			"diagram.font", "generalization.font", "interface.font", "note.font", "dependency.font",
			"realization.font"};

	/**
	 * Creates a new instance of WorkflowView
	 */
	public WorkflowView() {
		// Both scroll bars stay visible even when the diagram fits.
		super(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The diagram must be in the viewport before initializeTools, because every tool installs
		// on getView(). The tools must exist before setEditalbe, because setupTools uses all of
		// them.
		this.setView(createDiagram());
		initializeTools();
		// initializeTools already ran setupTools with the field's initial true. This rebuilds the
		// tools for read-only, so a new view always starts non-editable, unfocusable and without
		// grid.
		this.setEditalbe(false);

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// On every resize of the scroll pane the diagram, if any, recomputes its size from
				// its figures.
				if (getView() != null) {
					getView().resizeAsNeeed();
				}
			}
		});
	}

	/**
	 * Creates a new diagramContainer
	 *
	 * @return The new diagramContainer
	 */
	public Diagram createDiagram() {
		// Create diagramContainer and add renderers
		Diagram diagram = new Diagram();
		// Renderers and editors are looked up by figure class, and each registration gets its own
		// instance. ItemLink is drawn by ItemLinkRenderer but edited by ItemLinkEditor.
		diagram.setFigureRenderer(ItemLink.class, new ItemLinkRenderer());
		diagram.setFigureRenderer(TaskFigure.class, new TaskRenderer());
		diagram.setFigureRenderer(GenericConditionFigure.class, new ConditionRenderer());
		diagram.setFigureRenderer(CustomConditionFigure.class, new ConditionRenderer());
		diagram.setFigureRenderer(WorkflowItemWaitingTimerFigure.class,
				new WorkflowItemWaitingTimerRenderer());
		diagram.setFigureRenderer(WorkflowItemWaitingEventFigure.class,
				new WorkflowItemWaitingEventRenderer());
		diagram.setFigureRenderer(StartFigure.class, new StartFigureRenderer());
		diagram.setFigureRenderer(EndFigure.class, new EndFigureRenderer());
		diagram.setFigureRenderer(WorkflowLinkFigure.class, new WorkflowLinkRenderer());
		diagram.setFigureRenderer(WorkflowItemSubElementsFigure.class,
				new WorkflowItemSubElementsRenderer());
		diagram.setFigureRenderer(WorkflowItemInputFigure.class, new WorkflowItemInputRenderer());
		diagram.setFigureRenderer(WorkflowNoteFigure.class, new WorkflowNoteRenderer());

		// Add editors
		diagram.setFigureEditor(TaskFigure.class, new TaskRenderer());
		diagram.setFigureEditor(GenericConditionFigure.class, new ConditionRenderer());
		diagram.setFigureEditor(CustomConditionFigure.class, new ConditionRenderer());
		diagram.setFigureEditor(WorkflowItemWaitingTimerFigure.class,
				new WorkflowItemWaitingTimerRenderer());
		diagram.setFigureEditor(WorkflowItemWaitingEventFigure.class,
				new WorkflowItemWaitingEventRenderer());
		diagram.setFigureEditor(StartFigure.class, new StartFigureRenderer());
		diagram.setFigureEditor(EndFigure.class, new EndFigureRenderer());
		diagram.setFigureEditor(WorkflowLinkFigure.class, new WorkflowLinkRenderer());
		diagram.setFigureEditor(WorkflowItemSubElementsFigure.class,
				new WorkflowItemSubElementsRenderer());
		diagram.setFigureEditor(WorkflowItemInputFigure.class, new WorkflowItemInputRenderer());
		diagram.setFigureEditor(WorkflowNoteFigure.class, new WorkflowNoteRenderer());
		diagram.setFigureEditor(ItemLink.class, new ItemLinkEditor());

		// Register as a listener of this diagramContainer
		diagram.getModel().addDiagramDataListener(this);

		// Ensure that keystrokes go to the diagramContainer
		diagram.setFocusable(true);

		// set the grid
		diagram.setGridSize(20);

		// Each new diagram registers this view as model listener, so figureAdded and figureRemoved
		// follow the diagram created here.
		return diagram;
	}

	/**
	 * Creates and initialize the tools valid for the whole diagramContainer
	 */
	private void initializeTools() {

		// Create tools
		selectionTool = new SelectionTool();
		lassoTool = new LassoSelectionTool();
		noteShapingTool = new NoteShapingTool();

		toolTipTool = new ToolTipTool();
		doubleClickTool = new DoubleClickTool();
		editingTool = new EditingTool();
		moveTool = new ShapeMoveTool();
		connectTool = new ShapeConnectionTool();
		clipboardTool = new ShapePasteboardTool();
		rolloverTool = new RolloverTool();
		contextualMenuTool = new ContextualMenuTool(this);

		// Install some tolls
		selectionTool.install(this.getView());
		lassoTool.install(this.getView());
		toolTipTool.install(this.getView());
		// The rollover tool only gets a reference here; setupTools installs it, in editable mode
		// only.
		rolloverTool.setWorkflowView(this);

		// install other tools
		setupTools();
	}

	/**
	 * This method install and uninstall the tools that apply to this diagramContainer, it should be
	 * called each time the editable property changes
	 */
	public void setupTools() {
		// Every tool, selection included, is uninstalled first, so repeated calls never install
		// one twice. Selection and the contextual menu are then reinstalled in both modes, after
		// the mode-specific tools.
		uninstallTools(this.getView());

		if (editable == true) {
			// install dynamic tolls
			editingTool.install(this.getView());
			rolloverTool.install(this.getView());
			connectTool.install(this.getView());
			clipboardTool.install(this.getView());

			// With mask 0 a connection starts without a modifier key, so the move and note-shaping
			// tools stay uninstalled. Otherwise connecting needs the platform menu shortcut key
			// (Ctrl, or Command on macOS), and both tools are installed.
			if (directConnectionEnabled) {
				connectTool.setConnectionMask(0);
			} else {
				connectTool
						.setConnectionMask(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
				noteShapingTool.install(this.getView());
				moveTool.install(this.getView());
			}
		} else {
			// install dynamic tolls
			clipboardTool.install(this.getView());
			doubleClickTool.install(this.getView());
		}
		selectionTool.install(this.getView());
		contextualMenuTool.install(this.getView());
		// The pasteboard tool is installed in both modes; this flag tells it which mode applies.
		clipboardTool.setEditableMode(editable);
	}

	/**
	 * Removes the dynamic tools and the selection tool from the given diagram.
	 */
	private void uninstallTools(Diagram diagram) {
		editingTool.uninstall(diagram);
		moveTool.uninstall(diagram);
		noteShapingTool.uninstall(diagram);
		connectTool.uninstall(diagram);
		rolloverTool.uninstall(diagram);
		clipboardTool.uninstall(diagram);
		contextualMenuTool.uninstall(diagram);
		doubleClickTool.uninstall(diagram);
		selectionTool.uninstall(diagram);
	}

	/**
	 * Set this component editable
	 *
	 * @param flag If true it makes the component editable
	 */
	public void setEditalbe(boolean flag) {
		this.editable = flag;
		this.setupTools();
		this.setFocusable(flag);
		getView().setShowGrid(flag);
	}

	/**
	 * Get the editable status of this component
	 *
	 * @return If true then editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Get the view
	 *
	 * @return The diagramContainer
	 */
	public Diagram getView() {
		// Null when no view is set, as after CloseAction. Most methods here dereference it
		// directly and so need a diagram.
		return (Diagram) getViewport().getView();
	}

	/**
	 * Set the view
	 *
	 * @param diagram The diagramContainer
	 */
	public void setView(Diagram diagram) {
		Diagram oldDiagram = getView();
		setViewportView(diagram);
		// No event is sent when the old and new diagram are the same object or both null.
		super.firePropertyChange("diagram.container", oldDiagram, diagram);
	}

	// Class actions

	protected Component getFrame(ActionEvent e) {
		// The event source must be a Component or the cast throws; the result is a Frame or null.
		return getFrame((Component) e.getSource());
	}

	protected Frame getFrame(Component c) {
		// a popup menu continues with the parent of its invoker
		for (; c != null && !(c instanceof Frame); c = c.getParent()) {
			if (c instanceof JPopupMenu) {
				c = ((JPopupMenu) c).getInvoker();
				if (c == null) {
					break;
				}
			}
		}

		return c instanceof Frame ? (Frame) c : null;
	}

	public Frame getFrame() {
		return getFrame(WorkflowView.this);
	}

	/**
	 * Always null here, so action icons appear only in a subclass that overrides this.
	 */
	protected Icon getIcon(String name) {
		return null;
	}

	protected void displayError(Throwable t) {
		t.printStackTrace();

		// The exception class name becomes the dialog title; the message may be null.
		displayError(t.getClass().getName(), t.getMessage());
	}

	protected void displayError(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	protected void resizeDiagram(Diagram diagram, Dimension size) {
		diagram.setMinimumSize(size);
		diagram.setPreferredSize(size);
		diagram.setBounds(0, 0, size.width, size.height);
		// Minimum, preferred and bounds are all set to the same size at the origin, then doLayout
		// lets the scroll pane adjust to it.
		doLayout();
	}

	// Main actions

	protected class NewAction extends AbstractAction {
		public NewAction() {
			super("New", getIcon("images/New.gif"));
		}

		public void actionPerformed(ActionEvent e) {
			Diagram oldDiagram = getView();
			if (oldDiagram != null) {
				uninstallTools(oldDiagram);
				lassoTool.uninstall(oldDiagram);
				toolTipTool.uninstall(oldDiagram);
			}
			setView(createDiagram());
			lassoTool.install(getView());
			toolTipTool.install(getView());
			setEditalbe(isEditable());
		}
	}

	protected class CloseAction extends AbstractAction {
		public CloseAction() {
			super("Close", getIcon("images/Close.gif"));
		}

		public void actionPerformed(ActionEvent e) {
			setView(null);
		}
	}

	// Edit action

	protected class CopyAction extends AbstractAction {
		public CopyAction() {
			super("Copy", getIcon("/ch/dunes/gui/graphics/buttons/copy_16x16.png"));
			// This accelerator uses Ctrl on every platform, unlike the connection mask, which
			// follows the menu shortcut key.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			Diagram diagram = getView();

			if (diagram != null) {
				// Delegates to the diagram's own action of this name; with no diagram or no such
				// action nothing happens. Cut, paste and selectAll follow the same pattern.
				Action action = diagram.getActionMap().get("copy");

				if (action != null)
					action.actionPerformed(e);
			}
		}
	}

	protected class CutAction extends AbstractAction {
		public CutAction() {
			super("Cut", getIcon("/ch/dunes/gui/graphics/buttons/cut_16x16.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			Diagram diagram = getView();

			if (diagram != null) {
				Action action = diagram.getActionMap().get("cut");

				if (action != null)
					action.actionPerformed(e);
			}
		}
	}

	protected class PasteAction extends AbstractAction {
		public PasteAction() {
			super("Paste", getIcon("/ch/dunes/gui/graphics/buttons/paste_16x16.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			Diagram diagram = getView();

			if (diagram != null) {
				Action action = diagram.getActionMap().get("paste");

				if (action != null)
					action.actionPerformed(e);
			}
		}
	}

	protected class SelectAllAction extends AbstractAction {
		public SelectAllAction() {
			super("SelectAll", getIcon("/ch/dunes/gui/graphics/buttons/selectAll_16x16.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			Diagram diagram = getView();

			if (diagram != null) {
				Action action = diagram.getActionMap().get("selectAll");

				if (action != null)
					action.actionPerformed(e);
			}
		}
	}

	// Action toggle the fast refresh state of the diagramContainer.

	protected class ToggleRefreshAction extends AbstractAction {
		public ToggleRefreshAction() {
			super("Fast refresh");
		}

		public void actionPerformed(ActionEvent e) {
			Diagram diagram = getView();

			if (diagram != null) {
				boolean flag = !diagram.isFastRefreshEnabled();
				diagram.enableFastRefresh(flag);
			}
		}
	}

	// *************************** DiagramModelListener Interface
	public void figureAdded(DiagramModel model, Figure figure) {
		// Only item figures change the needed size. A new link instead takes the current drawing
		// mode, so it matches the links already restyled by setDrawingMode.
		if (figure instanceof WorkflowItemFigure) {
			this.resizeAsNeeed();
		} else if (figure instanceof ItemLink) {
			((ItemLink) figure).setDraw(drawingMode);
		}
	}

	public void figureRemoved(DiagramModel model, Figure figure) {
		// Runs for every removed figure, link or not.
		this.resizeAsNeeed();

		if (figure instanceof ItemLink) {
			ItemLink link = (ItemLink) figure;

			Figure source = link.getSource();
			Figure target = link.getSink();

			// Listeners run in reverse order of registration. Walking the index downwards lets a
			// listener remove itself during the callback without another being skipped.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).didDisconnectFigure(this, source, target, link);
			}
		}
	}

	/**
	 * Resize the view based on the children position
	 */
	public void resizeAsNeeed() {
		this.getView().resizeAsNeeed();
	}

	/**
	 * Sets the given figure to be selected and do a scrollRectToVisible
	 *
	 * @param f Figure
	 */
	public void selectFigure(Figure f) {
		getView().getSelectionModel().add(f, true);
		getView().scrollRectToVisible(f.getBounds());
		getView().repaint();
	}

	/**
	 * Retrieve the selected WorkflowItemFigure
	 *
	 * @return The selected Figure or null
	 */
	public WorkflowItemFigure getSelectedFigure() {
		// Returns the first item figure in selection order; selected links and other figures are
		// skipped.
		Iterator iter = this.getView().getSelectionModel().iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof WorkflowItemFigure) {
				return (WorkflowItemFigure) o;
			}
		}

		return null;
	}

	public int getDrawingMode() {
		return this.drawingMode;
	}

	public void setDrawingMode(int drawingMode) {
		// An unchanged mode is a no-op; otherwise every existing link is restyled and its path
		// rebuilt before a single repaint. The field starts at 0, so setDrawingMode(0) on a new
		// view does nothing.
		if (this.drawingMode != drawingMode) {
			this.drawingMode = drawingMode;
			Iterator iter = getView().getModel().iterator();
			while (iter.hasNext()) {
				Figure fig = (Figure) iter.next();
				if (fig instanceof ItemLink) {
					ItemLink il = (ItemLink) fig;
					il.setDraw(drawingMode);
					il.updatePath(this.getView(), true);
				}
			}
			this.repaint();
		}
	}

	/**
	 * Search for the WorkflowItemFigure with the given name
	 *
	 * @param name Name of the figure
	 * @return a WorfkflowItemFigure or null
	 */
	public WorkflowItemFigure getWorkflowItemFigureWithName(String name) {
		Iterator iter = this.getView().getModel().iterator();
		while (iter.hasNext()) {
			Figure f = (Figure) iter.next();
			if (f instanceof WorkflowItemFigure) {
				WorkflowItemFigure wif = (WorkflowItemFigure) f;
				// If names repeat, the first figure in model order wins. A null name matches
				// nothing, and getName() must not return null.
				if (wif.getWorkflowItem().getName().equals(name)) {
					return wif;
				}
			}
		}
		return null;
	}

	/**
	 * Search for the first link connecting two WorkflowItemFigure specified by source and target
	 * name
	 *
	 * @param source If null the StartFigure is searched
	 * @param target Name of the target figure
	 * @return the link figure or null
	 */
	public Figure getConnectionFigureBetween(String source, String target) {
		Figure start = null;
		if (source != null) {
			start = this.getWorkflowItemFigureWithName(source);
		} else {
			// A null source starts the search at the first StartFigure in the model; if there is
			// none, null is returned.
			start = this.getStartFigure();
		}

		if (start != null) {
			// Every link attached to the start figure is checked at both ends, so direction is
			// ignored and a link from the target into the source matches too. If target names the
			// source itself, the first link found matches, since the source is always one of its
			// ends.
			Figure link[] = this.getView().getUI().getConnected(start, null);
			WorkflowItemFigure finalFigure = null;
			for (Figure i : link) {
				if (i instanceof Link) {
					Figure sink = ((Link) i).getSink();
					Figure src = ((Link) i).getSource();

					if (sink instanceof WorkflowItemFigure) {
						finalFigure = (WorkflowItemFigure) sink;
						if (finalFigure != null) {
							if (finalFigure.getWorkflowItem().getName().equals(target)) {
								return i;
							}
						}
					}

					if (src instanceof WorkflowItemFigure) {
						finalFigure = (WorkflowItemFigure) src;
						if (finalFigure != null) {
							if (finalFigure.getWorkflowItem().getName().equals(target)) {
								return i;
							}
						}
					}

				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the StartFigure
	 *
	 * @return StartFigure
	 */
	private StartFigure getStartFigure() {
		Iterator iter = this.getView().getModel().iterator();
		while (iter.hasNext()) {
			Figure f = (Figure) iter.next();
			if (f instanceof StartFigure) {
				return (StartFigure) f;
			}
		}
		return null;
	}

	/**
	 * Mark or unmark the WorkflowItemFigure
	 *
	 * @param name Name of the figure
	 * @param mark If true marks the selected figure. If false remove the mark.
	 */
	public void markWorkflowItemFigureWithName(String name, boolean mark) {
		Figure f = this.getWorkflowItemFigureWithName(name);
		if (f != null) {
			if (mark) {
				// An unknown name is ignored; the refresh makes the mark change visible at once.
				this.getView().getMarkModel().add(f);
			} else {
				this.getView().getMarkModel().remove(f);
			}
			this.getView().getUI().refreshFigure(f);
			this.getView().scrollRectToVisible(f.getBounds());
		}
	}

	/**
	 * Allows to create a link between figures without click on the links
	 *
	 * @param flag If true allow direct connection
	 */
	public void setDirectConnectionEnabled(boolean flag) {
		// Changes the tools only while editable, since setupTools reads the flag only in that
		// branch; the cursor is set either way.
		this.directConnectionEnabled = flag;
		this.setupTools();

		if (flag) {
			getView().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		} else {
			getView().setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Get the directConnectionEnabled status of of this component
	 *
	 * @return If true then allow direct connection
	 */
	public boolean isDirectConnectionEnabled() {
		return this.directConnectionEnabled;
	}

	////////////////////////////////////////////////////////////
	// GETTER AND SETTER
	////////////////////////////////////////////////////////////

	public EditingTool getEditingTool() {
		return this.editingTool;
	}

	public ShapeConnectionTool getConnectionTool() {
		return this.connectTool;
	}

	public DoubleClickTool getDoubleClickTool() {
		return this.doubleClickTool;
	}

	/**
	 * Set the backgound of the diagramContainer
	 *
	 * @param c The new backgound color
	 */
	public void setDiagramBackground(Color c) {
		this.getView().setBackground(c);
	}

	/**
	 * Switch on/off the selection of figure in the diagram
	 *
	 * @param selectable If true the tool is installed, otherwise is uninstalled
	 */
	public void setSelectable(boolean selectable) {
		// This bypasses setupTools, so the next setEditalbe or setDirectConnectionEnabled
		// reinstalls the selection tool regardless.
		if (selectable) {
			selectionTool.install(this.getView());
		} else {
			selectionTool.uninstall(this.getView());
		}
	}

	/**
	 * Animate a figure
	 */
	public void blinkFigure(Figure figure) {
		Rectangle2D rec = figure.getBounds();
		rec = DiagramUI.convertRectToView(getView(), rec);
		// Bounds are converted to view coordinates before scrolling, whereas selectFigure and
		// markWorkflowItemFigureWithName scroll to the raw figure bounds.
		getView().scrollRectToVisible(rec.getBounds());
		getView().getUI().blinkFigure(figure);
	}

	/**
	 * Animate a figure found by name
	 */
	public void blinkFigureNamed(String name) {
		Figure fig = this.getWorkflowItemFigureWithName(name);
		if (fig != null) {
			blinkFigure(fig);
		}
	}

	/**
	 * Add a listener of this workflowView
	 *
	 * @param l The listener
	 */
	public void addWorkflowViewListener(WorkflowViewListener l) {
		listeners.add(l);
	}

	/**
	 * Remove a listener of this workflowView
	 *
	 * @param l The listener
	 */
	public void removeWorkflowViewListener(WorkflowViewListener l) {
		listeners.remove(l);
	}

	/**
	 * Called when a link is created
	 */
	public void didConnectFigure(Figure source, Figure target, ItemLink link) {
		// Same reverse order and self-removal rule as for disconnections.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).didConnectFigure(this, source, target, link);
		}
	}

	/**
	 * Menu order is pasteboard entries, a separator, task entries, then the entries of the
	 * optional adapter.
	 */
	@Override
	public void fillPopupMenu(JPopupMenu menu) {
		// add shape pasteboard tool related actions
		clipboardTool.fillPopupMenu(menu);
		// add tasks related actions
		menu.add(UIUtils.getMenuSeparator());
		TaskTools.fillPopupMenu(menu, isEditable(), this);
		if (contextualMenuAdapter != null) {
			contextualMenuAdapter.fillPopupMenu(menu);
		}
	}

	public ContextualMenuAdapter getContextualMenuAdapter() {
		return this.contextualMenuAdapter;
	}

	public void setContextualMenuAdapter(ContextualMenuAdapter contextualMenuAdapter) {
		this.contextualMenuAdapter = contextualMenuAdapter;
	}
}
// end WorkflowView
