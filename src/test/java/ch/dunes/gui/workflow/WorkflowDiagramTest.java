/*
 * Turns workflows into diagrams and edits them through the diagram. The generator fills a diagram
 * with a figure per item, a start figure and links for the transitions, lays them out and writes
 * the positions back to the items, and the helper class renders the same diagram as a PNG without
 * a display. Further tests drag from one item figure to another to link them, delete a figure with
 * two editors open, and let the layouter pull apart two figures placed on the same spot. Shared
 * helpers build a small workflow and search the diagram model for links or for the figure of a
 * named item.
 */
package ch.dunes.gui.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.gui.workflow.util.WorkflowLayouter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkflowDiagramTest {

  /** a -> b, c unlinked; a is the root. */
  private static Workflow workflow() {
    // The tasks are looked up later as item0, item1 and item2, the names they receive in creation
    // order.
    Workflow wf = Workflow.importFromXml("<workflow name='NEW'/>");
    WorkflowItemTask a = wf.createNewTask();
    WorkflowItemTask b = wf.createNewTask();
    wf.createNewTask();
    // Gives the a to b transition; the third task stays unlinked.
    a.setOutItem(b);
    // Making a the root gives the link from the start figure to a.
    wf.setRootItemName(a.getName());
    return wf;
  }

  private static List<ItemLink> links(Diagram d) {
    List<ItemLink> links = new ArrayList<>();
    // Walks every figure in the diagram model and keeps only the links.
    for (Iterator it = d.getModel().iterator(); it.hasNext();) {
      Object f = it.next();
      if (f instanceof ItemLink) {
        links.add((ItemLink) f);
      }
    }
    return links;
  }

  private static WorkflowItemFigure figureOf(Diagram d, String name) {
    for (Iterator it = d.getModel().iterator(); it.hasNext();) {
      Object f = it.next();
      // Returns the first item figure whose item has the name, or null if there is none.
      if (f instanceof WorkflowItemFigure && ((WorkflowItemFigure) f).getWorkflowItem().getName().equals(name)) {
        return (WorkflowItemFigure) f;
      }
    }
    return null;
  }

  @Test
  void workflowItemsAndTransitionsBecomeFiguresAndLinks() throws Exception {
    Workflow wf = workflow();
    Diagram d = new Diagram();
    new WorkflowDiagramGenerator(d).fillDiagramWithWorkflow(wf, true);

    assertSame(wf, d.getDataObject());
    // three tasks, the start figure, the start link and the a -> b link
    assertEquals(6, d.getModel().size());
    List<ItemLink> links = links(d);
    assertEquals(2, links.size());
    WorkflowItemFigure a = figureOf(d, "item0");
    WorkflowItemFigure b = figureOf(d, "item1");
    assertNotNull(figureOf(d, "item2"));
    boolean startLink = false;
    boolean abLink = false;
    for (ItemLink link : links) {
      startLink |= link.getSource() instanceof StartFigure && link.getSink() == a;
      abLink |= link.getSource() == a && link.getSink() == b;
    }
    assertTrue(startLink && abLink);
    // a touches the start link and the a to b link, 2 in all, while b touches only the a to b
    // link.
    assertEquals(2, d.getUI().getConnected(a, null).length);
    assertEquals(1, d.getUI().getConnected(b, null).length);
    // the layout placed the figures one below the other and wrote it back to the items
    assertTrue(b.getY() > a.getY());
    // The layout wrote b's vertical position back to its item as graphY.
    assertEquals(b.getY(), wf.findItemWithName("item1").getGraphY());

    // the diagram prints headless through its renderers
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    WorkflowDiagramGeneratorHelper.generateImageForWorkflow(wf, png);
    // A PNG stream starts with a byte followed by the letters PNG; ISO-8859-1 maps each byte to
    // one character, so bytes 1 to 3 read as "PNG".
    assertEquals("PNG", new String(png.toByteArray(), 1, 3, "ISO-8859-1"));
  }

  @Test
  void dragFromItemToItemLinksThemInTheWorkflow() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editing tools need a display (run under Xvfb)");
    Workflow wf = workflow();
    WorkflowView view = new WorkflowView();
    view.setEditalbe(true);
    // Direct connection lets a drag that starts on one item figure and ends on another link the
    // two.
    view.setDirectConnectionEnabled(true);
    Diagram d = view.getView();
    new WorkflowDiagramGenerator(d).fillDiagramWithWorkflow(wf, true);
    List<Figure> connected = new ArrayList<>();
    view.addWorkflowViewListener(new WorkflowViewListener() {
      public void didConnectFigure(WorkflowView v, Figure source, Figure target, ItemLink link) {
        connected.add(source);
        connected.add(target);
      }

      public void didDisconnectFigure(WorkflowView v, Figure source, Figure target, ItemLink link) {
      }
    });

    WorkflowItemFigure b = figureOf(d, "item1");
    WorkflowItemFigure c = figureOf(d, "item2");
    Rectangle2D from = b.getBounds2D();
    Rectangle2D to = c.getBounds2D();
    // The press lands 10 pixels inside b's left edge at its middle height, so the gesture starts
    // on figure b.
    int x = (int) from.getX() + 10;
    int y = (int) from.getCenterY();
    // Press, drag to the centre of c and release, in that order, as a mouse drag with button 1
    // would produce.
    d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
        MouseEvent.BUTTON1));
    d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
        (int) to.getCenterX(), (int) to.getCenterY(), 0, false, MouseEvent.BUTTON1));
    d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, 0, (int) to.getCenterX(),
        (int) to.getCenterY(), 1, false, MouseEvent.BUTTON1));

    assertSame(c.getWorkflowItem(), b.getWorkflowItem().getOutItem());
    // The listener was told of the connection with b as source and c as target.
    assertEquals(List.of(b, c), connected);
    // The new b to c link joins the start link and the a to b link.
    assertEquals(3, links(d).size());
  }

  @Test
  void deleteInTheFirstOfTwoEditorsRemovesFromItsOwnDiagram() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editing tools need a display (run under Xvfb)");
    WorkflowView first = new WorkflowView();
    first.setEditalbe(true);
    Diagram d = first.getView();
    new WorkflowDiagramGenerator(d).fillDiagramWithWorkflow(workflow(), true);
    // A second editor with its own diagram is open while the first deletes, and the delete must
    // still act on the first editor's diagram.
    WorkflowView second = new WorkflowView();
    second.setEditalbe(true);
    new WorkflowDiagramGenerator(second.getView()).fillDiagramWithWorkflow(workflow(), true);

    WorkflowItemFigure c = figureOf(d, "item2");
    d.getSelectionModel().add(c, true);
    // Runs the diagram's delete action with c selected.
    d.getActionMap().get("delete").actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "delete"));
    assertFalse(d.getModel().contains(c));
  }

  @Test
  void layoutSeparatesTwoFiguresPlacedOnTopOfEachOther() {
    Workflow wf = workflow();
    // Adds item3, a fourth task with no links.
    wf.createNewTask();
    Diagram d = new Diagram();
    new WorkflowDiagramGenerator(d).fillDiagramWithWorkflow(wf, true);
    // two unlinked items, one on top of the other
    WorkflowItemFigure c = figureOf(d, "item2");
    WorkflowItemFigure e = figureOf(d, "item3");
    // Both figures sit on the same point with zero size before the layout runs.
    c.setBounds(400, 400, 0, 0);
    e.setBounds(400, 400, 0, 0);

    // A tree layout starting from the start figure must move them apart.
    new WorkflowLayouter(d).doLayout(WorkflowLayouter.getStartFigure(d), WorkflowLayouter.LAYOUT_TREE);
    assertFalse(c.getBounds2D().intersects(e.getBounds2D()));
  }
}
