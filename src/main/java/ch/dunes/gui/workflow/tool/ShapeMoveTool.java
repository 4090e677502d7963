/*
 * Lets the user drag the selected figures of a diagram with the left mouse button, or step them
 * one grid unit at a time with four keyboard actions. A press on a selected figure records the
 * selection and every figure connected to it; each drag event then moves the selection by the
 * increment since the previous event and reroutes connected item links. While a drag is active, a
 * background thread polls about every 50 ms and, when the selection overhangs the diagram or the
 * visible area, grows or scrolls the diagram on the event thread and replays a synthetic drag so
 * the figures follow. Release snaps figures to the grid, finalises link paths and calls reset,
 * which clears all shared drag state.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;
import ch.dunes.diagram.NoteFigure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.SnapableFigure;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class ShapeMoveTool extends AbstractTool
{
    public static final boolean MOVE_ONLY_SELECTED = true;
    /**
     * Step size in model units for both grid snapping on release and one keyboard move.
     */
    public static final double GRID = 20.0;

    private static final Cursor MV_CURSOR  = new Cursor(Cursor.MOVE_CURSOR);
    /**
     * Cursor saved at press time and restored by reset, so the move cursor only shows while a drag
     * is active.
     */
    private              Cursor originalCursor = null;

    /**
     * Reused buffers whose first null entry marks the end of the list, which is why every loop
     * below stops at the first null; reset nulls them instead of reallocating.
     */
    protected Figure selectedFigures[] = new Figure[4], relatedFigures[] = new Figure[4];
    /**
     * Scratch list for getRelatedFigures, cleared after each use.
     */
    private ArrayList relatedList = new ArrayList();
    private Diagram   diagram;
    /**
     * Last mouse position in raw event coordinates; non-null exactly while a mouse drag is in
     * progress, and it doubles as the "drag active" guard for the handlers and the resize thread.
     */
    private Point2D   dragPoint;

    protected Action moveActionUp    = new MoveAction(0, -1);
    protected Action moveActionDown  = new MoveAction(0,  1);
    protected Action moveActionLeft  = new MoveAction(-1, 0);
    protected Action moveActionRight = new MoveAction(1,  0);

    private MouseHandler mouseHandler = new MouseHandler();
    private Dimension    originalDiagramSize = new Dimension();
    private Thread       scrollingThread     = null;
    /**
     * True only between the first drag event and release; the background resize loop and its
     * queued runnables stop acting once it turns false.
     */
    private boolean      dragging            = false;

    /**
     * Registers the mouse handler and publishes the four move actions under the names the
     * diagram's input map must bind to keys.
     */
    public void install(Diagram diagram)
    {
        diagram.addMouseListener(mouseHandler);
        diagram.addMouseMotionListener(mouseHandler);

        ActionMap map = diagram.getActionMap();
        map.put("moveUp",    moveActionUp);
        map.put("moveDown",  moveActionDown);
        map.put("moveLeft",  moveActionLeft);
        map.put("moveRight", moveActionRight);
    }

    /**
     * Undoes install; reset afterwards also restores the cursor if a drag was still in progress.
     */
    public void uninstall(Diagram diagram)
    {
        diagram.removeMouseListener(mouseHandler);
        diagram.removeMouseMotionListener(mouseHandler);

        ActionMap map = diagram.getActionMap();
        map.remove("moveUp");
        map.remove("moveDown");
        map.remove("moveLeft");
        map.remove("moveRight");
        reset();
    }

    protected class MouseHandler extends MouseInputAdapter
    {
        /**
         * Skips modified or multi-click presses, non-left buttons, events another handler already
         * consumed, and a second press while a drag is still active.
         */
        private final boolean shouldIgnore(MouseEvent e)
        {
            if (e.isControlDown() || e.isAltDown() || e.getClickCount() > 1)
                return true;

            return (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e) ||
                    dragPoint != null);
        }

        public void mousePressed(MouseEvent e)
        {
            if (shouldIgnore(e))
                return;

            // Stored on the tool so later drag, release and resize callbacks, which may not
            // receive the diagram, work on the same component.
            diagram = (Diagram) e.getSource();

            Point2D   pt = (Point2D) e.getPoint();
            Diagram   diagram = (Diagram) e.getSource();
            SelectionModel selectionModel = diagram.getSelectionModel();

            // With nothing selected there is nothing to move, so the press is left for other
            // tools.
            if (selectionModel == null || selectionModel.size() < 1)
                return;

            Figure node = diagram.findFigure(e.getPoint());

            // Links cannot be dragged directly; only a press on a non-link figure that is already
            // selected starts a move, and only then is the event consumed.
            if (node instanceof Link)
                return;
            else if (node != null && selectionModel.contains(node))
            {
                e.consume();
                fireToolStarted();
                // Snapshot of the selection taken once per drag, so later selection changes do not
                // affect this gesture.
                selectedFigures = (Figure[]) selectionModel.toArray(selectedFigures);
                // Must run after selectedFigures is filled, since connected figures are looked up
                // from it.
                getRelatedFigures();
                dragPoint = pt;
                originalDiagramSize = diagram.getSize();
                originalCursor = diagram.getCursor();
                diagram.setCursor(MV_CURSOR);
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            if (e.isConsumed() || dragPoint == null)
                return;
            dragging = true;
            e.consume();
            Dimension resizedDiagramSize = null;
            Point2D   pt = (Point2D) e.getPoint();

            // Both points go through the same conversion, so dx and dy are the view-space movement
            // since the last event, not since the press.
            pt = DiagramUI.convertPointToView(diagram, pt);
            Point2D originalPt = DiagramUI.convertPointToView(diagram, dragPoint);
            double dx = pt.getX() - originalPt.getX();
            double dy = pt.getY() - originalPt.getY();
            DiagramUI    ui = diagram.getUI();
            Figure[]     selected = selectedFigures;
            Figure[]     related = relatedFigures;

            // If moving any selected figure would give it a negative x or y, that axis is frozen
            // for the whole selection so the group keeps its layout. Example: a figure at x=5 with
            // dx=-10 gives -5, so dx becomes 0 for every figure.
            for (int i = 0; i < selected.length && selected[i] != null; i++)
            {
                Figure testFigure = selected[i];
                Rectangle2D rec = testFigure.getBounds2D();

                if (( rec.getX() + dx ) < 0) dx = 0;
                if (( rec.getY() + dy ) < 0) dy = 0;
            }
            // Damages the links' old areas and recomputes their paths in the non-final mode while
            // the figures are still moving.
            for (int i = 0; i < related.length && related[i] != null; i++)
            {
                ui.damageFigure(related[i]);
                if (related[i] instanceof ItemLink)
                    ((ItemLink) related[i]).updatePath(diagram,false);
            }
            Rectangle2D selectionBounds = null;
            int resizeX = 0;
            int resizeY = 0;

            boolean resizeit = false;
            for (int i = 0; i < selected.length && selected[i] != null; i++)
            {
                Figure figure = selected[i];

                if (selectionBounds == null)
                    selectionBounds = (Rectangle2D) figure.getBounds2D().clone();
                else
                    Rectangle2D.union(selectionBounds, figure.getBounds2D(), selectionBounds);
            }
            for (int i = 0; i < selected.length && selected[i] != null; i++)
            {
                // Damaging before and after translate repaints both the vacated and the new area.
                Figure figure = selected[i];
                ui.damageFigure(figure);
                figure.translate(dx, dy);
                ui.damageFigure(figure);
            }

            // Starts the polling thread unless one is already running.
            scheduleResize();
            for (int i = 0; i < related.length && related[i] != null; i++)
            {
                ui.damageFigure(related[i]);
            }
            // The raw event point is kept; the next event converts it again.
            dragPoint = (Point2D) e.getPoint();
        }

        /**
         * Synchronized so two drag events cannot both see no thread and start two loops. Each run
         * sleeps 50 ms, calls doResize and re-arms itself when doResize returns true; an interrupt
         * ends the loop.
         */
        private synchronized void scheduleResize()
        {
            if (scrollingThread == null)
            {
                Runnable reschedule = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(50);

                            boolean again = doResize();

                            scrollingThread = null;
                            if (again)
                                scheduleResize();
                        }
                        catch (InterruptedException interrupted)
                        {
                            // done
                        }

                    }
                };

                scrollingThread = new Thread(reschedule, "Diagram resizing");
                scrollingThread.start();
            }
        }

        private Point needScrolling(Rectangle selectionBounds, int dx, int dy) 
        {
            Point    result     = new Point(dx,dy);
            Rectangle scrollRect = diagram.getVisibleRect();

            if (selectionBounds != null)
            {
                if (selectionBounds.getMaxX() > scrollRect.getMaxX())
                {
                    result.x -= (int) (selectionBounds.getMaxX() - scrollRect.getMaxX());		
                    result.x += 6;
                }
                if (selectionBounds.getMinX() < scrollRect.getMinX())
                    result.x -= (int) (scrollRect.getMaxX() - selectionBounds.getMinX());

                if (selectionBounds.getMaxY() > scrollRect.getMaxY())
                    ;
                if (selectionBounds.getMinY() < scrollRect.getMinY())
                    ;
            }
            return result;
        }

        /**
         * Runs on the polling thread and returns true when an adjustment was queued on the event
         * thread, which keeps the polling going. Links are left out of the bounds so a long link
         * cannot trigger growth or scrolling on its own.
         */
        private boolean doResize()
        {
            // now adjust diagram
            final Diagram diagram = ShapeMoveTool.this.diagram;
            if (dragPoint != null && dragging && diagram != null)
            {
                Figure[] selected = selectedFigures;
                int moveX = 0, moveY = 0, growX = 0, growY = 0;
                boolean resizeIt = false;

                Rectangle2D selectionBounds = null;
                for (int i = 0; i < selected.length; i++)
                {
                    Figure figure = selected[i];
                    if (figure == null)
                        break;
                    if (figure instanceof Link)
                        continue;
                    else
                        figure.getBounds2D();
                    if (selectionBounds == null)
                        selectionBounds = (Rectangle2D) figure.getBounds2D().clone();
                    else
                        Rectangle2D.union(selectionBounds, figure.getBounds2D(), selectionBounds);
                }
                if (selectionBounds == null)
                    return false;
                // Compares model-space selection bounds with the diagram's size in model space;
                // overhanging the right or bottom edge grows the diagram by 6 and pushes the
                // figures 6 further.
                Rectangle maxima = DiagramUI.convertRectFromView(diagram, diagram.getBounds());
                if (selectionBounds.getMaxX() > maxima.getWidth())
                {
                    moveX = growX = 6;
                    resizeIt = true;
                }
                if (selectionBounds.getMaxY() > maxima.getHeight())
                {
                    moveY = growY = 6;
                    resizeIt = true;
                }

                // now scroll pane
                boolean scrollIt = false;
                Rectangle scrollRect = diagram.getVisibleRect();
                selectionBounds = DiagramUI.convertRectToView(diagram, selectionBounds);
                // In view coordinates the selection is compared with the visible rectangle. On
                // each axis the min check runs after the max check, so when the selection
                // overhangs both sides the shift is -6. Example: selection maxX 810 against
                // visible maxX 800 gives moveX 6, and the visible rectangle is shifted 6 to the
                // right.
                if (selectionBounds != null)
                {
                    if (selectionBounds.getMaxX() > scrollRect.getMaxX())
                    {
                        moveX = 6;
                        scrollIt = true;
                    }
                    if (selectionBounds.getMinX() < scrollRect.getMinX())
                    {
                        moveX = -6;
                        scrollIt = true;
                    }

                    if (selectionBounds.getMaxY() > scrollRect.getMaxY())
                    {
                        moveY = 6;
                        scrollIt = true;
                    }
                    if (selectionBounds.getMinY() < scrollRect.getMinY())
                    {
                        moveY = -6;
                        scrollIt = true;
                    }
                    scrollRect.translate(moveX, moveY);
                }
                if (resizeIt || scrollIt)
                {
                    // Copies into finals so the queued runnable sees this pass's values even if
                    // the polling thread computes new ones.
                    final int ox = moveX;
                    final int oy = moveY;
                    final int gx = growX;
                    final int gy = growY;
                    final Rectangle sRect = new Rectangle(scrollRect);
                    final boolean doScroll = scrollIt;
                    final boolean doResize = resizeIt;

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Re-checks dragging because the mouse may have been released before
                            // the runnable ran.
                            if (diagram != null && dragging) 
                            {
                                if (doResize)
                                {
                                    Dimension resizedDiagramSize = new Dimension(diagram.getWidth() + gx, diagram.getHeight() + gy);
                                    diagram.resizeDiagram(resizedDiagramSize);
                                    // Scrolling to the last pixel keeps the newly grown corner in
                                    // view.
                                    Rectangle rec =  new Rectangle((int) resizedDiagramSize.getWidth() - 1, (int) resizedDiagramSize.getHeight() - 1, 1, 1);
                                    if (rec != null)
                                        diagram.scrollRectToVisible(rec);
                                }
                                if (doScroll) 
                                    diagram.scrollRectToVisible(sRect);
                                // A synthetic drag offset by the scroll amount feeds back into
                                // mouseDragged, so the figures keep moving while the mouse is
                                // still; it carries no modifiers, which mouseDragged does not
                                // check.
                                MouseEvent event = new MouseEvent(diagram, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                                    0, (int) dragPoint.getX() + ox, (int) dragPoint.getY() + oy, 0, false, 0);
                                if (dragging)
                                    mouseDragged(event);									
                            }
                        }

                    });
                    return true;
                }
                return false;
            }
            return false;
        }

        public void mouseReleased(MouseEvent e)
        {
            // Cleared first so the polling thread and any queued runnable stop adjusting the
            // diagram.
            dragging = false;
            if (dragPoint == null)
                return;

            e.consume();
            Rectangle2D selectionBounds = null;
            Figure[]    selected        = selectedFigures;
            DiagramUI     ui              = diagram.getUI();

            // Snaps each snapable figure to GRID and collects the final union of the selection for
            // scrolling.
            for (int i = 0; i < selected.length && selected[i] != null; i++)
            {
                Figure figure = selected[i];

                ui.damageFigure(figure);
                if (figure instanceof SnapableFigure)
                    ((SnapableFigure) figure).snapTo(GRID);
                ui.damageFigure(figure);
                if (selectionBounds == null)
                {
                    selectionBounds = (Rectangle2D) figure.getBounds2D().clone();
                }
                else
                    Rectangle2D.union(selectionBounds, figure.getBounds2D(), selectionBounds);
            }
            // Connected item links are rerouted in final mode now that the figures have settled.
            for (int i = 0; i < relatedFigures.length && relatedFigures[i] != null; i++)
            {
                Figure figure = relatedFigures[i];
                ui.damageFigure(figure);
                if (figure instanceof ItemLink)
                    ((ItemLink) figure).updatePath(diagram, true);
                ui.refreshFigure(figure);
            }
            // Repaints the whole diagram, then lets it resize to its content before scrolling the
            // moved selection into view.
            diagram.getUI().repaintRegion(null);
            diagram.resizeAsNeeed();
            Rectangle2D selRect = DiagramUI.convertRectToView(diagram, selectionBounds);
            diagram.scrollRectToVisible(selRect.getBounds());
            // reset must come before fireToolFinished so listeners see the tool idle.
            reset();
            fireToolFinished();
        }
    }

    /**
     * Asks the UI for the figures connected to each selected figure and joins all answers into
     * relatedFigures. There is no duplicate check, so a link between two selected figures appears
     * twice and is damaged and rerouted twice. The cache array is handed back to getConnected,
     * which may return it filled or a new array.
     */
    protected void getRelatedFigures()
    {
        ArrayList    list     = relatedList;
        Figure[]     figures  = selectedFigures;
        Figure[]     cache    = relatedFigures;
        DiagramUI      ui       = diagram.getUI();
        for (int i = 0; i < figures.length && figures[i] != null; i++)
        {
            cache = ui.getConnected(figures[i], cache);
            for (int j = 0; j < cache.length && cache[j] != null; j++)
            {
                relatedList.add(cache[j]);
            }
        }
        // Must run before the list is cleared; toArray reuses relatedFigures when it is large
        // enough.
        relatedFigures = (Figure[]) list.toArray(relatedFigures);
        list.clear();
    }

    /**
     * Shared by release and uninstall; nulling dragPoint is what marks the tool idle for the mouse
     * handler and the polling thread.
     */
    protected void reset()
    {
        if (diagram != null && originalCursor != null)
            diagram.setCursor(originalCursor);
        diagram = null;
        dragPoint = null;
        Arrays.fill(selectedFigures, 0, selectedFigures.length, null);
        Arrays.fill(relatedFigures, 0, relatedFigures.length, null);
    }

    /**
     * Moves the selection by one grid step in a fixed direction.
    **/
    private class MoveAction extends AbstractAction
    {
        /**
         * Offsets in model units, set once from the direction; e.g. MoveAction(-1, 0) gives
         * offsetX -20 and offsetY 0 with GRID 20.
         */
        double offsetX;
        double offsetY;

        public MoveAction(int x, int y)
        {
            offsetX = x * GRID;
            offsetY = y * GRID;
        }

        /**
         * Keyboard move: the whole selection moves one grid step only if the moved union would
         * stay at non-negative x and y; otherwise nothing moves. Unlike a mouse drag it neither
         * clamps per axis nor snaps.
         */
        public void actionPerformed(ActionEvent e)
        {
            diagram = (Diagram) e.getSource();
            DiagramUI         ui             = diagram.getUI();
            SelectionModel selection      = diagram.getSelectionModel();

            // Uses the same buffers as a mouse drag and sets the diagram field, but does not reset
            // them afterwards.
            selectedFigures = (Figure[]) selection.toArray(selectedFigures);
            getRelatedFigures();

            Figure[] related = relatedFigures;

            if (selection.size() > 0)
            {
                Iterator      iter = selection.iterator();
                Figure        figure;
                Rectangle2D   selectionBounds = null;
                Rectangle2D   figBounds;
                double        realX, realY;
                boolean       moveIt = true;

                // First pass only computes the union of where the figures would end up, for the
                // bounds check below.
                while (iter.hasNext())
                {
                    realX = offsetX;
                    realY = offsetY;
                    figure = (Figure) iter.next();
                    if (figure instanceof NoteFigure)
                        ;
                    figBounds = figure.getBounds2D();
                    figBounds.setFrame(figBounds.getX() + realX, figBounds.getY() + realY, figBounds.getWidth(), figBounds.getHeight());
                    if (selectionBounds == null)
                        selectionBounds = (Rectangle2D) figBounds.clone();
                    else
                        Rectangle2D.union(selectionBounds, figBounds, selectionBounds);
                }
                // Example: a selection whose left edge is at x=10 moved left by 20 would start at
                // -10, so the step is refused.
                if (selectionBounds.getX() < 0 || selectionBounds.getY() < 0)
                    moveIt = false;
                if (moveIt)
                {
                    // Second pass applies the offset to each figure's current bounds and keeps
                    // growing the union from the first pass, which becomes the scroll target.
                    iter = selection.iterator();
                    while (iter.hasNext())
                    {
                        realX = offsetX;
                        realY = offsetY;
                        figure = (Figure) iter.next();
                        if (figure instanceof NoteFigure)
                            ;
                        ui.damageFigure(figure);
                        figBounds = figure.getBounds2D();
                        figure.setBounds(figBounds.getX() + realX, figBounds.getY() + realY, figBounds.getWidth(), figBounds.getHeight());
                        diagram.getUI().refreshFigure(figure);
                        if (selectionBounds == null)
                            selectionBounds = (Rectangle2D) figure.getBounds2D().clone();
                        else
                            Rectangle2D.union(selectionBounds, figure.getBounds2D(), selectionBounds);
                    }
                    // Connected links are rerouted in final mode right away, since a key move is a
                    // single complete step.
                    for (int i = 0; i < related.length && related[i] != null; i++)
                    {
                        Figure linkedFigure = related[i];
                        ui.damageFigure(linkedFigure);
                        if (linkedFigure instanceof ItemLink)
                            ((ItemLink) linkedFigure).updatePath(diagram, true);
                    }
                    diagram.getUI().repaintRegion(null);
                    diagram.resizeAsNeeed();
                    diagram.scrollRectToVisible(selectionBounds.getBounds());
                }
            }
        }
    }
}
