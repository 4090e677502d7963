/*
 * Draws condition figures as a diamond with the title in a centered text field, and reuses the
 * same panel as the in-place editor for that title. Each call to getRendererComponent or
 * getFigureEditorComponent runs setupComponent, which remembers the figure in lastFigure;
 * painting, validation and the rollover arrow all read that field, so one of these calls must come
 * before the panel is painted or editing stops. Editing ends by Enter, by the text field losing
 * focus, or by cancelCellEditing, and registered listeners are told in reverse order of
 * registration.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.diagram.shape.ArrowHead;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicPanelUI;

public class ConditionRenderer extends JPanel implements FigureRenderer, FigureEditor,FocusListener
{
  private Color selectionBorderColor;
  /**
   * Holds the flag from the last setup call; ConditionPanelUI reads it to decide whether to draw
   * the selection halo.
   */
  private boolean selected;
  private boolean mark;
  private Color selectionColor = WorkflowConstant.ITEM_SELECTION_COLOR;

  public ConditionRenderer()
  {
    // The custom UI paints the diamond behind the children, so the panel itself stays non-opaque.
    setUI(new ConditionPanelUI());
    setLayout(new BorderLayout());
    setOpaque(false);
    setBorder(null);
    textField = new JTextField();
    textField.setBorder(null);
    // Struts of 16 pixels at the sides and 12 at top and bottom keep the text field inside the
    // middle of the diamond.
    add(Box.createHorizontalStrut(16), BorderLayout.WEST);
    add(Box.createHorizontalStrut(16), BorderLayout.EAST);
    int h = 12;
    add(Box.createVerticalStrut(h), BorderLayout.SOUTH);
    add(Box.createVerticalStrut(h), BorderLayout.NORTH);
    textField.setOpaque(false);
    textField.setHorizontalAlignment(SwingConstants.CENTER);
    // text Font
    textField.setFont(VCOFonts.WORKFLOWEDITOR.WORKFLOWITEM);
    add(textField, BorderLayout.CENTER);
    // Enter commits the text and then moves focus away; editing is already false by then, so the
    // focusLost that follows does not commit a second time.
    textField.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        stopCellEditing();
        textField.transferFocus();
        textField.setOpaque(false);
        textField.repaint();
      }
    });

    /*
     * stops cell editing when the text field loses focus
     */
    textField.addFocusListener(this);

    // set defaults
    setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
    setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);

  }

  public Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked)
  {
    selected = isSelected;
    mark = isMarked;
    setupComponent(diagram, figure, isSelected, isMarked, false);
    return this;
  }

  /*
   * configures text field and colors for rendering or editing the figure
   */
  protected void setupComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked, boolean isEditor)
  {
    // The background is reset first so a mark color from a previously rendered figure does not
    // carry over to an unmarked one.
    setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);

    // Only condition figures replace lastFigure and the text; any other figure leaves the previous
    // ones in place.
    if (figure instanceof ConditionFigure)
    {
      lastFigure = (ConditionFigure) figure;
      textField.setText(lastFigure.getTitle());
    }
    selected = isSelected;

    if (isEditor)
    {
      textField.setOpaque(true);
      textField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

    }
    else
    {
      textField.setOpaque(false);
      if (UIUtils.needLeopardRenderingFix())
      {
        // textField is not transparent under leopard!
        textField.setBackground(new Color(0, 0, 0, 0));
      }
      // The 1-pixel empty border matches the width of the editor's line border, so the text stays
      // put when switching between rendering and editing.
      textField.setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    if (isMarked)
    {
      if (diagram.getMarkColor() != null)
      {
        setBackground(diagram.getMarkColor());
      }
      else
      {
        setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
      }
    }
  }

  /**
   * Grows the figure bounds by getExpansion on every side to leave room for the outline; bounds
   * (10,10,120,40) with expansion 2 become (8,8,124,44).
   */
  public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds)
  {
    double expansion = getExpansion();
    rcBounds = figure.getBounds2D(rcBounds);
    rcBounds.setFrame(rcBounds.getX() - expansion, rcBounds.getY() - expansion, rcBounds.getWidth() + 2 * expansion, rcBounds.getHeight() + 2 * expansion);
    return rcBounds;
  }

  protected double getExpansion()
  {
    return 2.0f;
  }

  public Color getSelectionBorderColor()
  {
    if (selectionBorderColor != null)
    {
      return selectionBorderColor;
    }
    return SystemColor.activeCaptionBorder;
  }

  private ConditionFigure getFigure()
  {
    return lastFigure;
  }

    /**
     * Requires lastFigure to be set and to wrap a WorkflowItemCondition; otherwise the call or the
     * cast fails.
     */
    private WorkflowItemCondition getWorkflowItemCondition()
    {
        return (WorkflowItemCondition)getFigure().getWorkflowItem();
    }

  /**
   * Marking the panel as editing lets focusLost commit the text.
   */
  public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected)
  {
    setupComponent(diagram, figure, isSelected, false, true);
    editing = true;
    return this;
  }

  /**
   * Cancelling does not write the text back, so the figure keeps its old title.
   */
  public void cancelCellEditing()
  {
    editing = false;
    fireCancelEditing();
  }

  /**
   * The text reaches the figure before listeners hear that editing stopped, so they already see
   * the new title; the result is always true.
   */
  public boolean stopCellEditing()
  {
    // set last value
    validateContent();
    fireEndEditing();
    editing = false;
    return true;
  }

  protected void validateContent()
  {
    getFigure().setTitle(textField.getText());
  }

  protected void fireCancelEditing()
  {
    // Copying to an array first means a listener that removes itself during notification does not
    // disturb the loop; listeners run from the last added to the first, each with its own
    // ChangeEvent.
    CellEditorListener[] ls = new CellEditorListener[listeners.size()];
    listeners.toArray(ls);
    for (int i = ls.length - 1; i > -1; i--)
    {
      CellEditorListener listener = ls[i];
      ChangeEvent e = new ChangeEvent(this);
      listener.editingCanceled(e);
    }

  }

  protected void fireEndEditing()
  {
    CellEditorListener[] ls = new CellEditorListener[listeners.size()];
    listeners.toArray(ls);
    for (int i = ls.length - 1; i > -1; i--)
    {
      CellEditorListener listener = ls[i];
      ChangeEvent e = new ChangeEvent(this);
      listener.editingStopped(e);
    }

  }

  public Object getCellEditorValue()
  {
    return textField.getText();
  }

  /**
   * Only a mouse event with two or more clicks starts editing; key events and single clicks never
   * do.
   */
  public boolean isCellEditable(EventObject anEvent)
  {
    if (anEvent instanceof MouseEvent)
    {
      if (((MouseEvent) anEvent).getClickCount() > 1)
      {
        return true;
      }
    }
    return false;
  }

  public boolean shouldSelectCell(EventObject anEvent)
  {
    return true;
  }

  public void addCellEditorListener(CellEditorListener l)
  {
    listeners.add(l);
  }

  public void removeCellEditorListener(CellEditorListener l)
  {
    listeners.remove(l);
  }

  /**
   * Untyped Vector of CellEditorListener; adding the same listener twice makes it get notified
   * twice.
   */
  private Vector listeners = new Vector();

  /**
   * Set by setupComponent and read by the painter and validateContent; null until the first
   * condition figure is set up.
   */
  private ConditionFigure lastFigure;
  /**
   * True from getFigureEditorComponent until editing stops or is cancelled; focusLost commits only
   * while it is true.
   */
  private boolean editing;
  private JTextField textField;

    /**
     * Paints the diamond in place of the panel background; the text field and struts are painted
     * on top of it afterwards.
     */
    public class ConditionPanelUI extends BasicPanelUI
    {
      @Override
      public void paint(Graphics g, JComponent c)
      {
        // paint diamond
        int midx = getWidth() / 2;
        int midy = getHeight() / 2;

          double arrowSize = 8;

        Stroke stroke = new BasicStroke(1.0f);

        // Both branches use the expansion as offset and a 1-pixel stroke, so selection changes
        // only the halo drawn below, not the diamond size.
        int offset = 0;
        int ext = (int) getExpansion();
        if (selected)
        {
          offset = ext;
          stroke = new BasicStroke(1.0f);
        }
        else
        {
          offset = ext;
          stroke = new BasicStroke(1.0f);
        }
        ((Graphics2D) g).setStroke(stroke);

            // Antialiasing is switched on only when the system property ch.dunes.gui.antialiasing
            // is true, and is reset to default at the end of paint.
            if(Boolean.getBoolean("ch.dunes.gui.antialiasing"))
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

        int[] xs = null;
        int[] ys = null;

        // Vertices in the order top, right, bottom, left; right and bottom are pulled in by twice
        // the offset, top and left by once. A 124x44 panel with offset 2 gives (62,2), (119,22),
        // (62,39), (2,22).
        xs = new int[]
        {
          midx, getWidth() - 1 - (offset * 2), midx, 0 + offset
        };

        ys = new int[]
        {
          offset,
         
          midy,
          getHeight() - 1 - (offset * 2),

          midy
        };
         Polygon polygon = new Polygon(xs,ys,xs.length);

        // The 5-pixel halo is drawn before the fill, so the fill covers its inner half and only
        // the outer part stays visible.
        if (selected)
        {
          stroke = new BasicStroke(5.0f);
          ((Graphics2D) g).setStroke(stroke);
          g.setColor(selectionColor);
          g.drawPolygon(polygon);
          stroke = new BasicStroke(1.0f);
          ((Graphics2D) g).setStroke(stroke);
        }

        g.setColor(getBackground());
        g.fillPolygon(polygon);

        g.setColor(getForeground());
        g.drawPolygon(polygon);

        // Custom conditions get a 5-pixel dot just below the top vertex.
        if (getWorkflowItemCondition() instanceof WorkflowItemCustomCondition)
        {
          g.fillArc(midx -2, offset + 4, 5,5, 0, 360);
        }

        RendererHelper.displayValidationInfo(g, c, getWorkflowItemCondition());

        g.setColor(getForeground());

        WorkflowItemFigure figure = getFigure();
        boolean drawArrow = false;
        // The true arrow shows only while the item has no out item, and the false arrow only while
        // it has no alt out item.
        if (figure.getRolloverPosition() == WorkflowItemFigure.ROLLOVER_TRUE)
        {
          g.setColor(WorkflowConstant.ARROW_TRUE_COLOR.darker());
          drawArrow = true;
          final int size = 10;
          if(((WorkflowItemCondition)getFigure().getWorkflowItem()).getOutItem() != null)
            drawArrow = false;
        }
        else if (figure.getRolloverPosition() == WorkflowItemFigure.ROLLOVER_FALSE)
        {
          g.setColor(WorkflowConstant.ARROW_FALSE_COLOR.darker());
          drawArrow = true;
          final int size = 10;
          if(((WorkflowItemCondition)getFigure().getWorkflowItem()).getAltOutItem() != null)
            drawArrow = false;
        }

        if(drawArrow)
        {
          // The arrow head sits one pixel above the bottom vertex and is turned a quarter turn
          // about it before being filled and then outlined in a darker shade.
          int ax = xs[2];
          int ay = ys[2]-1;
          GeneralPath path = ArrowHead.createArrowHead(arrowSize, 1, ax, ay);
          ((Graphics2D)g).rotate(-Math.PI/2.0, ax, ay);
          ((Graphics2D)g).fill(path);
          g.setColor(g.getColor().darker());
          ((Graphics2D)g).setStroke(new BasicStroke(1f));
          ((Graphics2D)g).draw(path);
        }

                if(Boolean.getBoolean("ch.dunes.gui.antialiasing"))
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_DEFAULT);

      }
    }

  /**
   * The hint set here also covers the children painted by super.paint, and is reset to default
   * afterwards.
   */
  @Override
  public void paint(Graphics g)
  {
     if(Boolean.getBoolean("ch.dunes.gui.antialiasing"))
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    super.paint(g);
         if(Boolean.getBoolean("ch.dunes.gui.antialiasing"))
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  }

  public void focusGained(FocusEvent e)
  {
  }

  /*
   * Stops cell editing if user clicks outside cell editor
   */
  public void focusLost(FocusEvent e)
  {
    // Losing focus commits the text, the same as pressing Enter, unless the edit already ended.
    if (e.getSource() == textField && editing)
    {
      stopCellEditing();
    }
  }

  /*
   * paints each child translated to its own position
   */
  @Override
  protected void printChildren(Graphics g)
  {
    // doLayout runs first so every child has its current bounds; translating back after each child
    // keeps the offset of the next one right.
    doLayout();
    Component[] cmps = getComponents();
    for (int i = 0; i < cmps.length; i++)
    {
      Component c = cmps[i];
       g.translate(c.getX(), c.getY());
      c.paint(g);
      g.translate(-c.getX(), -c.getY());
    }
  }

} // end class ConditionRenderer
