/*
 * Tests the diagram package with PointFigure objects placed by explicit bounds. It covers hit
 * testing with overlap, links and zoom, link connections kept by the UI, selection events,
 * renderer lookup with decorated bounds, PolyLink bends, coordinate conversions, and the border
 * band of a figure.
 */
package ch.dunes.diagram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.diagram.figures.FigureBorder;
import ch.dunes.diagram.figures.PointFigure;
import ch.dunes.diagram.figures.PolyLink;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class DiagramTest {

  /**
   * Every figure in these tests is placed by setBounds, so its extent is x..x+w and y..y+h.
   */
  private static PointFigure figure(double x, double y, double w, double h) {
    PointFigure f = new PointFigure(w);
    f.setBounds(x, y, w, h);
    return f;
  }

  /**
   * a spans 10..30 and b spans 20..40. At (25,25), inside both, the later-added b wins, and
   * (12,12) lies only in a. At zoom 2, (15,15) becomes (7.5,7.5), which is outside both.
   */
  @Test
  void findFigureTakesTopmostFigureAndFollowsZoom() {
    Diagram d = new Diagram();
    PointFigure a = figure(10, 10, 20, 20);
    PointFigure b = figure(20, 20, 20, 20);
    d.getModel().add(a);
    d.getModel().add(b);

    assertSame(b, d.findFigure(new Point2D.Double(25, 25)));
    assertSame(a, d.findFigure(new Point2D.Double(12, 12)));
    assertNull(d.findFigure(new Point2D.Double(100, 100)));

    d.setZoomFactor(2);
    // component points are divided by the zoom: (50,50) is (25,25) in the diagram
    assertSame(b, d.findFigure(new Point2D.Double(50, 50)));
    assertNull(d.findFigure(new Point2D.Double(15, 15)));
  }

  /**
   * The link runs between the figure centres (5,5) and (105,5). (50,7) is 2 from it and hits,
   * while (50,20) is 15 away and misses. At (5,5) the figure is returned, not the link end lying
   * there.
   */
  @Test
  void linkIsFoundOnlyWhereNoFigureIs() {
    Diagram d = new Diagram();
    PointFigure a = figure(0, 0, 10, 10);
    PointFigure b = figure(100, 0, 10, 10);
    PolyLink link = new PolyLink(a, b);
    d.getModel().add(link);
    d.getModel().add(a);
    d.getModel().add(b);

    assertSame(link, d.findFigure(new Point2D.Double(50, 7)));
    assertSame(a, d.findFigure(new Point2D.Double(5, 5)));
    assertNull(d.findFigure(new Point2D.Double(50, 20)));
  }

  @Test
  void linksAddedToTheModelAreConnectedToBothEnds() {
    Diagram d = new Diagram();
    PointFigure a = figure(0, 0, 10, 10);
    PointFigure b = figure(100, 0, 10, 10);
    PolyLink link = new PolyLink(a, b);
    d.getModel().add(a);
    d.getModel().add(b);
    d.getModel().add(link);

    // With a null buffer the result holds exactly the connected figures. With a longer buffer, the
    // figures fill it from index 0 and a null follows the last one.
    assertArrayEquals(new Figure[] {link}, d.getUI().getConnected(a, null));
    Figure[] buffer = new Figure[] {a, a, a};
    buffer = d.getUI().getConnected(b, buffer);
    assertSame(link, buffer[0]);
    assertNull(buffer[1]);

    // a link moved away from a figure is no longer connected to it
    link.setSink(a);
    assertEquals(0, d.getUI().getConnected(b, null).length);

    d.getModel().remove(link);
    // Removing the link from the model drops it from the connections of its remaining end.
    assertEquals(0, d.getUI().getConnected(a, null).length);
  }

  @Test
  void exclusiveAddReplacesTheSelectionAndTellsListeners() {
    SelectionModel selection = new SelectionModel();
    PointFigure a = figure(0, 0, 10, 10);
    PointFigure b = figure(0, 0, 10, 10);
    PointFigure c = figure(0, 0, 10, 10);
    List<String> events = new ArrayList<>();
    selection.addSelectionListener(new DiagramSelectionListener() {
      public void figureAdded(SelectionModel model, Figure figure) {
        events.add("+" + (figure == a ? "a" : figure == b ? "b" : "c"));
      }

      public void figureRemoved(SelectionModel model, Figure figure) {
        events.add("-" + (figure == a ? "a" : figure == b ? "b" : "c"));
      }
    });
    selection.add(a);
    selection.add(b);
    // equal bounds do not make b the same figure as a
    assertEquals(2, selection.size());
    // Adding a figure that is already selected changes nothing and fires no event, as the event
    // list below confirms.
    selection.add(a);
    assertEquals(2, selection.size());

    // An exclusive add first removes every selected figure (firing "-a" then "-b" in selection
    // order) and then adds c.
    selection.add(c, true);
    assertEquals(1, selection.size());
    assertSame(c, selection.iterator().next());
    assertEquals(List.of("+a", "+b", "-a", "-b", "+c"), events);
  }

  @Test
  void rendererIsLookedUpBySuperclassAndGivesTheDecoratedBounds() {
    Diagram d = new Diagram();
    FigureRenderer renderer = new FigureRenderer() {
      public Component getRendererComponent(Diagram diagram, Figure figure, boolean sel, boolean marked) {
        return new JLabel("x");
      }

      public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rc) {
        Rectangle2D r = figure.getBounds2D(rc);
        r.setRect(r.getX() - 5, r.getY() - 5, r.getWidth() + 10, r.getHeight() + 10);
        return r;
      }
    };
    d.setFigureRenderer(PointFigure.class, renderer);
    PointFigure sub = new PointFigure(4) {
    };
    // No renderer is registered for the anonymous subclass itself, so the one registered for
    // PointFigure is found. No editor is registered, so the editor lookup is null.
    assertSame(renderer, d.getFigureRenderer(sub));
    assertNull(d.getFigureEditor(sub));

    sub.setBounds(100, 50, 20, 20);
    d.getModel().add(sub);
    // The decorated bounds grow (100,50,20,20) to (95,45,30,30), whose far edges are at 125 and
    // 75. sizeToFit makes that the size, and zoom 2 doubles it to 250 by 150.
    d.sizeToFit();
    assertEquals(new Dimension(125, 75), d.getSize());
    d.setZoomFactor(2);
    d.sizeToFit();
    assertEquals(new Dimension(250, 150), d.getSize());
  }

  @Test
  void polyLinkEndsFollowTheirFiguresAndBendsStay() {
    PointFigure a = figure(0, 0, 10, 10);
    PointFigure b = figure(100, 0, 10, 10);
    PolyLink link = new PolyLink(a, b);
    // A bend at (50,80) is inserted into segment 0, which gives 3 points and 2 segments.
    link.split(0, 50, 80);

    assertEquals(3, link.getPointCount());
    assertEquals(2, link.getSegmentCount());
    assertEquals(new Point2D.Double(50, 80), link.getPN(1, null));

    // The end at a follows its centre to (5,25), while the bend stays. The bounds then cover x
    // 5..105 (the two ends) and y 5..80 (b's centre to the bend).
    a.translate(0, 20);
    assertEquals(new Point2D.Double(5, 25), link.getPN(0, null));
    assertTrue(link.intersects(48, 78, 4, 4));
    assertEquals(new Rectangle2D.Double(5, 5, 100, 75), link.getBounds2D());

    // Setting the line from its two ends drops the bend, leaving only the 2 end points.
    link.setLine(link.getP1(), link.getP2());
    assertEquals(2, link.getPointCount());
  }

  @Test
  void conversionsScaleBetweenComponentAndDiagram() {
    Diagram d = new Diagram();
    d.setZoomFactor(0.5);
    assertEquals(new Point2D.Double(20, 40), DiagramUI.convertPointToView(d, new Point2D.Double(10, 20)));
    assertEquals(new Point2D.Double(5, 10), DiagramUI.convertPointFromView(d, new Point2D.Double(10, 20)));
    assertEquals(new Rectangle2D.Double(5, 5, 10, 10),
        DiagramUI.convertRectToView(d, new Rectangle2D.Double(10, 10, 20, 20)));
    // Converting from the view yields an integer Rectangle: 10.4 scaled by 2 is 20.8 and becomes
    // 21, and the width and height of 20 become 40.
    assertEquals(new java.awt.Rectangle(21, 20, 40, 40),
        DiagramUI.convertRectFromView(d, new Rectangle2D.Double(10.4, 10, 20, 20)));
  }

  @Test
  void onlyTheEdgeBandOfAFigureIsItsBorder() {
    // The figure spans 100..160 by 100..140.
    PointFigure note = figure(100, 100, 60, 40);
    assertTrue(FigureBorder.isBorderPoint(note, new Point2D.Double(102, 120)));
    // (161,141) lies 1 beyond the bottom-right corner yet still counts as border, so the band
    // reaches slightly outside the bounds; (95,120), 5 beyond the left edge, does not count.
    assertTrue(FigureBorder.isBorderPoint(note, new Point2D.Double(161, 141)));
    assertFalse(FigureBorder.isBorderPoint(note, new Point2D.Double(130, 120)));
    assertFalse(FigureBorder.isBorderPoint(note, new Point2D.Double(95, 120)));
  }
}
