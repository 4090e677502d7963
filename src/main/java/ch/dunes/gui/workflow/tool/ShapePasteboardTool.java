package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramModel;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowNote;
import ch.dunes.util.Localizator;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;

/**
 * This tool responds to the cut, copy, delete, paste and select all actions
 * for workflow items.
 */
public class ShapePasteboardTool extends AbstractTool {

    private static Localizator _local = new Localizator(
            ShapePasteboardTool.class.getClassLoader(),
            "ch/dunes/gui/workflow/editor/Editor");

    /** diagramHolder is a holder for the diagram referenced by this tool */
    protected static ThreadLocal diagramHolder = new InheritableThreadLocal();

    /** The diagram this tool instance is installed on, held weakly */
    private WeakReference ownDiagram;

    /** Offset applied to pasted figures */
    private Point2D nextDelta = new Point2D.Double();

    /** The currently selected figures. */
    private Figure[] currentFigures = new Figure[4];

    /** The figures related to the current selection */
    private Figure[] relatedFigures = new Figure[4];

    /** the clipboard to hold workflow items, links, notes. */
    private ArrayList clipboard = new ArrayList();

    /** the copyboard to hold workflow items, links, notes. */
    private ArrayList copyboard = new ArrayList();

    /** Indicates whether the editor is currently in editable mode */
    private boolean editableMode;

    /** Holds the last click on the diagram */
    private Point2D lastClickedLocation;

    /** Mouse handler */
    private MouseInputAdapter mouseHandler = new MouseInputAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
            // Any release counts, including the end of a drag, and the point is stored in view
            // coordinates for paste placement.
            lastClickedLocation = e.getPoint();
            Diagram diagram = (Diagram) e.getSource();
            lastClickedLocation = DiagramUI.convertPointToView(diagram,
                    lastClickedLocation);
        }
    };

    /**
     * Removes the selected workflow items, links from the diagram and puts
     * them into the clipboard.
     */
    protected Action action_cut = new AbstractAction("Cut", UIUtils
            .getIconImage(this, "/ch/dunes/gui/graphics/buttons/cut_16x16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Cut and delete change the diagram, so they run only in editable mode; copy runs in
            // any mode.
            if (editableMode) {
                doCut(true);
            }
        }
    };

    /**
     * Deletes the selected workflow items, links from the diagram without
     * putting them into the clipboard.
     */
    protected Action action_delete = new AbstractAction("Delete", UIUtils
            .getIconImage(this,
                    "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            if (editableMode) {
                doCut(false);
            }
        }
    };

    /**
     * Copies workflow items, links to the clipboard. The copied items **are
     * not** removed from the diagram.
     */
    protected Action action_copy = new AbstractAction("Copy", UIUtils
            .getIconImage(this, "/ch/dunes/gui/graphics/buttons/copy_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            doCopy();
        }
    };

    /**
     * Pastes workflow items, links from the clipboard to the diagram.
     */
    protected Action action_paste = new AbstractAction("Paste", UIUtils
            .getIconImage(this,
                    "/ch/dunes/gui/graphics/buttons/paste_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            if (editableMode) {
                doPaste();
            }
        }
    };

    // ---------------------------------------------------------- LifeCycle
    // methods
    /**
     * Installs this tool on the given diagram.
     */
    public void install(Diagram diagram) {
        ActionMap map = diagram.getActionMap();
        map.put("cut", action_cut);
        map.put("delete", action_delete);
        map.put("copy", action_copy);
        map.put("paste", action_paste);
        map.put("selectAll", action_selectAll);
        diagram.addMouseListener(mouseHandler);
        // The diagram is held only weakly, so this tool does not keep it alive.
        ownDiagram = new WeakReference(diagram);
        setDiagram(diagram);
    }

    /**
     * Uninstalls this tool from the given diagram.
     */
    public void uninstall(Diagram diagram) {
        ActionMap map = diagram.getActionMap();
        map.remove("delete");
        map.remove("cut");
        map.remove("copy");
        map.remove("paste");
        map.remove("selectAll");
        diagram.removeMouseListener(mouseHandler);

        // This clears the shared diagram for every instance of this tool on this thread, not only
        // this one.
        ownDiagram = null;
        setDiagram(null);
    }

    /**
     * This tool holds a weak reference to the diagram defined by the given
     * argument.
     * 
     * @param diagram
     *            the diagram to hold as weak reference.
     */
    public static void setDiagram(Diagram diagram) {
        // Replaces the holder only when the diagram changes. Setting null when nothing is held, or
        // the diagram was collected, changes nothing.
        if (getDiagram() != diagram) {
            diagramHolder.set(new WeakReference(diagram));
        }
    }

    /**
     * Retrieves the weak referenced diagram held by this utility and returns
     * it.
     * 
     * @return the diagram defined by this utility class.
     */
    public static Diagram getDiagram() {
        // Returns null if no diagram was ever set on this thread, it was uninstalled, or it has
        // been collected.
        Object o = diagramHolder.get();
        if (o != null) {
            o = ((WeakReference) o).get();
        }
        return (Diagram) o;
    }

    private Diagram currentDiagram() {
        if (ownDiagram == null) {
            return getDiagram();
        }
        return (Diagram) ownDiagram.get();
    }

    private static WorkflowItemFigure findWorkflowItemFigure(
            Vector<LocalItemFigureCopy> copymap, String oldName) {
        // Returns the first clone whose original has the given name, or null if none matches.
        for (LocalItemFigureCopy copy : copymap) {
            if (copy.oldItem != null
                    && copy.oldItem.getWorkflowItem().getName().equals(oldName))
                return copy.newItem;
        }
        return null;
    }

    /**
     * Returns false, leaving currentFigures unchanged, when there is no diagram or no selection
     * model.
     */
    protected boolean beforeSelection() {
        // Get the selection model
        Diagram diagram = currentDiagram();
        if (diagram == null) {
            return false;
        }
        SelectionModel selectionModel = diagram.getSelectionModel();
        if (selectionModel == null) {
            return false;
        }
        // We have a current selection model
        this.currentFigures = (Figure[]) selectionModel.toArray(currentFigures);
        return true;
    }

    public void doCopy() {
        if (!beforeSelection()) {
            return;
        }
        synchronized (currentFigures) {
            // Copy stores the selected figures themselves, not clones. Paste clones them and
            // positions them from their bounds at paste time.
            clipboard.clear();

            // Start processing the current figures
            Figure figure;
            for (int i = 0; i < currentFigures.length
                    && currentFigures[i] != null; i++) {
                // Get the first element
                figure = currentFigures[i];
                // Start figures are never copied, in the same way that doCut never removes them.
                if (figure instanceof StartFigure) {
                    continue;
                }
                clipboard.add(figure);
            }

        }
    }

    /**
     * Removes the current selection, together with the figures connected to
     * it, from the diagram and optionally adds it to the clipboard. Start
     * items are never cut.
     * 
     * @param copyInPastboard
     *            should the deleted items be added into the pastboard
     *  
     */
    public void doCut(boolean copyInPastboard) {
        if (!beforeSelection()) {
            return;
        }

        // Get the diagram model
        DiagramModel model = currentDiagram().getModel();
        DiagramUI ui = currentDiagram().getUI();

        // Start processing the current figures
        Figure figure = null;
        if (copyInPastboard) {
            // Delete leaves the clipboard as it is, so an earlier cut or copy can still be pasted.
            clipboard.clear();
        }
        for (int i = 0; i < currentFigures.length
                && currentFigures[i] != null; i++) {
            // Get the first element
            figure = currentFigures[i];

            if (figure instanceof StartFigure) {
                // We refuse to cut a start item , which actually would render
                // the whole workflow useless
                continue;
            }
            // Only if necessary
            if (copyInPastboard) {
                clipboard.add(figure);
            }

            // Get the related figures
            relatedFigures = ui.getConnected(figure, relatedFigures);
            // Remove and damage all related figures
            for (int j = 0; j < relatedFigures.length
                    && relatedFigures[j] != null; j++) {
                model.remove(relatedFigures[j]);
                ui.damageFigure(relatedFigures[j]);
            }
            model.remove(figure);
            ui.damageFigure(figure);
        }

        // figure holds the last entry visited, even a skipped start figure. It is null only when
        // the selection was empty.
        if (figure != null) {
            // Refresh the selection area
            ui.refreshFigure(figure);
        }

    }

    /**
     * Pastes the clipboard content into the diagram at the last clicked
     * location.
     *  
     */
    public void doPaste() {
        // Get the selection model
        Diagram diagram = currentDiagram();
        if (diagram == null) {
            return;
        }
        SelectionModel selectionModel = diagram.getSelectionModel();
        if (selectionModel == null) {
            return;
        }
        if (clipboard.isEmpty()) {
            return;
        }

        // Get the diagram model
        DiagramModel model = diagram.getModel();
        DiagramUI ui = diagram.getUI();

        // Start processing the current figures
        Figure figure = null;
        // Trick , transfer the clipboard into the copyboard and paste
        // from the copyboard.
        copyboard.addAll(clipboard);
        clipboard.clear();
        // Only the pasted copies end up selected.
        selectionModel.clear();
        Vector<LocalItemFigureCopy> copymap = new Vector<LocalItemFigureCopy>();
        Vector<LinkCopyInfo> connections = new Vector<LinkCopyInfo>();

        // calculate top-left corner of content pasted
        if (copyboard.size() > 0) {
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            for (int i = 0; i < copyboard.size(); i++) {
                Figure f = (Figure) copyboard.get(i);
                Rectangle2D rec = f.getBounds2D();
                minX = Math.min(minX, rec.getX());
                minY = Math.min(minY, rec.getY());
            }
            if (lastClickedLocation != null) {
                // Moves the group's top-left corner onto the last click, e.g. figures whose
                // smallest corner is (100,60) and a click at (300,200) give a delta of (200,140).
                // A figure at (120,90) then lands at (320,230) before snapping.
                nextDelta.setLocation(lastClickedLocation.getX() - minX,
                        lastClickedLocation.getY() - minY);
            } else {
                // no click on the diagram yet, shift the copy a little
                nextDelta.setLocation(20.0, 20.0);
            }
        }

        for (int i = 0; i < copyboard.size(); i++) {
            Figure f = ((Figure) copyboard.get(i));
            if (f == null)
                continue;

            // Damage the selected item
            ui.damageFigure(f);
            figure = f;
            Figure copy = doPaste(figure, model, selectionModel, ui, copymap,
                    connections);
            if (copy == null) {
                continue; // skip this element.
            }

        }
        // Are there connections which have to be recreated here ?
        if (!connections.isEmpty()) {
            Object dObject = diagram.getDataObject();
            for (LinkCopyInfo cc : connections) {
                // Matches on the name of the original item, so a name the pasted clone gets when
                // it is inserted into the workflow does not matter here.
                WorkflowItemFigure newSource = findWorkflowItemFigure(copymap,
                        cc.sourceName);
                WorkflowItemFigure newSink = findWorkflowItemFigure(copymap,
                        cc.sinkName);
                if (newSource == null || newSink == null) {
                    continue;
                }
                ItemLink link = new ItemLink(newSource, newSink, cc.type, ItemLink.DRAW_DIRECT);
                link.connectModel();
                model.add(link);
                selectionModel.add(link);
                // Pasted links go back into the clipboard too, so a repeated paste rebuilds them
                // between the next copies.
                clipboard.add(link);
                ui.damageFigure(link);
            }
        }
        // be sure copierBoard is empty
        copyboard.clear();
        if (lastClickedLocation != null) {
            // Each paste without a new click lands 20 units further right and down than the last
            // one.
            lastClickedLocation.setLocation(lastClickedLocation.getX() + 20,
                    lastClickedLocation.getY() + 20);
        }

        // extend the diagram, if needed, so we can select all elements
        diagram.resizeAsNeeed();
    }

    /**
     * Clones the given figure and adds the clone to the diagram and the
     * clipboard. Links are only recorded in the given connections.
     * 
     * @param figure
     *            the figure to copy.
     * @param model
     *            the model receiving the cloned figure
     * @param copyMap
     *            the map used to keep track of the copied items.
     * @param connections
     *            the vector receiving the copied links, identified by the
     *            names of their source and sink items.
     * @return the cloned figure or null if it is not possible to clone.
     */
    private final Figure doPaste(Figure figure, DiagramModel model,
            SelectionModel selectionModel, DiagramUI ui,
            Vector<LocalItemFigureCopy> copyMap,
            Vector<LinkCopyInfo> connections) {
        // Items and notes are cloned and added only when the diagram's data object is a Workflow.
        // Otherwise the clone is returned but never shown, and no copyMap entry is made, so its
        // links cannot be rebuilt.
        if (figure instanceof WorkflowItemFigure) {
            WorkflowItemFigure wif;
            String name = ((WorkflowItemFigure) figure).getWorkflowItem()
                    .getName();
            wif = (WorkflowItemFigure) figure.clone();
            if (nextDelta != null) {
                wif.translate(nextDelta.getX(), nextDelta.getY());
                wif.snapTo(20);
            } else {
                wif.translate(20, 20);
            }

            WorkflowItem wi = wif.getWorkflowItem();

            Object dObject = currentDiagram().getDataObject();

            if (dObject instanceof Workflow) {
                Workflow workflow = (Workflow) dObject;
                // The item is added to the workflow data before its figure is added to the
                // diagram.
                workflow.insertWorkflowItem(wi);

                // Add the item
                name = wif.getWorkflowItem().getName();

                model.add(wif);
                selectionModel.add(wif);
                clipboard.add(wif);
                ui.damageFigure(wif);
                LocalItemFigureCopy cc = new LocalItemFigureCopy();
                cc.oldItem = (WorkflowItemFigure) figure;
                cc.newItem = wif;
                copyMap.add(cc);
            }
            return wif;
        } else if (figure instanceof ItemLink) {
            // Get the source and sink names
            ItemLink link = (ItemLink) figure;

            Figure source = link.getSource();
            Figure sink = link.getSink();
            // A link is copied only if both of its ends are workflow items.
            if (!(source instanceof WorkflowItemFigure
                    && sink instanceof WorkflowItemFigure)) {
                return null;
            }

            // Links are recorded by endpoint names instead of being cloned. The caller rebuilds
            // them between the new clones, and this method returns null for them.
            String src = ((WorkflowItemFigure) source).getWorkflowItem()
                    .getName();
            String end = ((WorkflowItemFigure) sink).getWorkflowItem()
                    .getName();

            // Record the name pair so the link can be recreated later
            LinkCopyInfo cc = new LinkCopyInfo();
            cc.sourceName = src;
            cc.sinkName = end;
            cc.type = link.getType();
            connections.add(cc);
            return null;
        } else if (figure instanceof WorkflowNoteFigure) {
            WorkflowNoteFigure noteFigure = (WorkflowNoteFigure) figure.clone();
            if (nextDelta != null) {
                noteFigure.translate(nextDelta.getX(), nextDelta.getY());
                noteFigure.snapTo(20);
            } else {
                noteFigure.translate(20, 20);
            }
            WorkflowNote note = noteFigure.getWorkflowNote();

            Object dObject = currentDiagram().getDataObject();
            if (dObject instanceof Workflow) {
                Workflow workflow = (Workflow) dObject;
                workflow.getWorkflowNotes().add(note);
                model.add(noteFigure);
                selectionModel.add(noteFigure);
                clipboard.add(noteFigure);
                ui.damageFigure(noteFigure);
            }
            return noteFigure;
        }
        return null;
    }

    /** Map event to select all workflow items , links, notes in the current diagram. */
    protected Action action_selectAll = new AbstractAction("SelectAll",
            UIUtils.getIconImage(this,
                    "/ch/dunes/gui/graphics/buttons/selectAll_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            doSelectAll();
        }
    };

    private void doSelectAll() {
        Diagram diagram = currentDiagram();
        if (diagram == null) {
            return;
        }
        SelectionModel selectionModel = diagram.getSelectionModel();
        DiagramModel diagramModel = diagram.getModel();
        DiagramUI ui = diagram.getUI();

        Iterator iter = diagramModel.iterator();
        while (iter.hasNext()) {
            Figure fig = (Figure) iter.next();
            // Only figures that are not yet selected are repainted and added.
            if (!selectionModel.contains(fig)) {
                ui.damageFigure(fig);
                selectionModel.add(fig, false);
            }
        }
    }

    /**
     * Fills the given JPopupMenu with copy, cut, paste and select all actions.
     * 
     * @param menu
     *            the popup menu to be filled
     */
    public void fillPopupMenu(JPopupMenu menu) {
        JMenuItem copyItem = UIUtils.getMenuItem(_local
                .getResourceString("COPY"), UIUtils.getIconImage(this,
                "/ch/dunes/gui/graphics/buttons/copy_16x16.png"));
        // The platform menu shortcut modifier is used: Ctrl on most systems, Command on macOS.
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        // The menu items use the same actions as the key bindings, so the editable-mode checks in
        // those actions still apply.
        copyItem.addActionListener(action_copy);
        menu.add(copyItem);

        JMenuItem cutItem = UIUtils.getMenuItem(_local
                .getResourceString("CUT"), UIUtils.getIconImage(this,
                "/ch/dunes/gui/graphics/buttons/cut_16x16.png"));
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        cutItem.addActionListener(action_cut);
        menu.add(cutItem);

        JMenuItem pasteItem = UIUtils
                .getMenuItem(_local.getResourceString("PASTE"), UIUtils
                        .getIconImage(this,
                                "/ch/dunes/gui/graphics/buttons/paste_16x16.png"));
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        pasteItem.addActionListener(action_paste);
        menu.add(pasteItem);

        menu.add(UIUtils.getMenuSeparator());

        JMenuItem item3 = UIUtils.getMenuItem(_local
                .getResourceString("SELECT_ALL"), UIUtils.getIconImage(this,
                "/ch/dunes/gui/graphics/buttons/selectAll_16x16.png"));
        item3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        item3.addActionListener(action_selectAll);
        menu.add(item3);

        // Decide whether each menu component is enabled or not
        pasteItem.setEnabled(editableMode);
        // Copy needs only a selection, while cut also needs editable mode.
        Diagram diagram = currentDiagram();
        if (diagram != null && diagram.getSelectionModel().size() > 0) {
            // a selection exists , enable
            copyItem.setEnabled(true);
            cutItem.setEnabled(editableMode);
        } else {
            copyItem.setEnabled(false);
            cutItem.setEnabled(false);
        }
    }

    /** Sets the edit mode of the editor to the given argument */
    public void setEditableMode(boolean editable) {
        this.editableMode = editable;
    }

    /** Inner class to keep copy information. */
    private class LinkCopyInfo {

        /**
         * The link type
         */
        int type;

        /**
         * For the source
         */
        String sourceName;

        /**
         * For the sink
         */
        String sinkName;

    }

    // end of inner class

    private class LocalItemFigureCopy {

        /**
         * oldItem is the figure taken from the copyboard, and newItem is the clone pasted from it.
         */
        WorkflowItemFigure oldItem;

        WorkflowItemFigure newItem;
    }
}
