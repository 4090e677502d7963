/*
 * Paints workflow note figures with one shared JTextArea and lets the user edit a note's text in
 * place. setupComponent loads the area with a note's size, text and color, then picks colors and a
 * NoteBorder for render or editor mode; getRendererComponent and getFigureEditorComponent both go
 * through it. An edit ends through stopCellEditing, which copies the text into the edited figure
 * and notifies listeners, or through cancelCellEditing, which drops the figure without writing
 * back. Losing focus triggers stopCellEditing, and the inner NoteBorder reads the figure last set
 * up to color its outline.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.model.workflow.WorkflowNote;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public class WorkflowNoteRenderer
        implements FigureRenderer,
                   FigureEditor,
                   FocusListener
{

  private static Icon _emptyIcon = null;

  /**
   * CellEditorListeners registered by the diagram; each is notified in reverse order of
   * registration.
   */
  private Vector                      listeners;
  /**
   * Set only by getFigureEditorComponent; while null, validateContent writes nothing back.
   */
  private WorkflowNoteFigure          editedFigure;
  /**
   * Last note figure passed to setupComponent; NoteBorder reads its color, so it must be set
   * before an unselected border paints.
   */
  private WorkflowNoteFigure          drawingFigure;
  private JTextArea                   textArea;
  private boolean                     selected;
  private WorkflowNote                m_note;


  public WorkflowNoteRenderer()
  {
    listeners = new Vector();    
    textArea = new JTextArea();
    textArea.setBorder(null);
    textArea.setOpaque(true);
    textArea.setUI(new VMOTextAreaUI());
    textArea.setFont(VCOFonts.WORKFLOWEDITOR.WORKFLOWITEM);
    // The renderer listens to its own text area so that losing focus commits the edit.
    textArea.addFocusListener(this);
    // For note figures, setupComponent replaces this with the figure's color, or with white in
    // editor mode.
    textArea.setBackground(Color.blue);
    textArea.setForeground(Color.black);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
  }


  
  /**
   * Reconfigures the single shared text area on every call, so each render or edit overwrites the
   * state left by the previous one.
   */
  protected void setupComponent(Diagram diagram,
                                Figure figure, boolean isSelected,
                                boolean isMarked, boolean isEditor)
  {
    Color fgColor = WorkflowConstant.NORMAL_ITEM_FORGROUND;


    // For any other figure, the size, text and drawingFigure of the previous note stay in place.
    if (figure instanceof WorkflowNoteFigure)
    {
      WorkflowNoteFigure tf = (WorkflowNoteFigure) figure;
      textArea.setSize((int)tf.getWidth(),(int)tf.getHeight());
      m_note = tf.getWorkflowNote();
      textArea.setText(m_note.getText());
      drawingFigure = tf;
      textArea.setBackground(tf.getColor());
    }
    selected = isSelected;


    
    // Editor mode replaces the figure color with white and shows the selected outline without
    // resize handles.
    if (isEditor)
    {
      // --- THIS IS THE REAL EDITOR MODE ---
      textArea.setOpaque(true);
      textArea.setBackground(Color.white);
      textArea.setBorder(new NoteBorder(true,false));
    }
    else
    {
      textArea.setOpaque(true);
      boolean resizable = false;
      // Whether handles show comes from the WorkflowView two levels above the diagram; without a
      // parent they are never drawn.
      if (diagram!=null && diagram.getParent()!=null)
        resizable = ((WorkflowView) diagram.getParent().getParent()).isEditable();
      if (isSelected)
      {
        textArea.setForeground(fgColor);
        textArea.setBorder(new NoteBorder(true,resizable));
      }
      else
      {
        textArea.setForeground(fgColor);
        textArea.setBorder(new NoteBorder(false,resizable));
      }
    }
  }
  
  
  public Component getRendererComponent(Diagram diagram, Figure figure,
                                        boolean isSelected, boolean isMarked)
  {
    setupComponent(diagram,figure,isSelected,isMarked,false);
    return textArea;
  }


  /**
   * Shrinks the figure bounds by the expansion plus one pixel on the top and left sides; e.g.
   * (10,20,100,50) with expansion 1 becomes (12,22,97,47).
   */
  public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure,
                                        Rectangle2D rcBounds)
  {
    double expansion = getExpansion();

    rcBounds = figure.getBounds2D(rcBounds);
    rcBounds.setFrame(rcBounds.getX()+expansion+1,
                      rcBounds.getY()+expansion+1,
                      rcBounds.getWidth()-(2*expansion)-1,
                      rcBounds.getHeight()-(2*expansion)-1);

    return rcBounds;
  }


  protected double getExpansion()
  {
    return 1;
  }

  public Component getFigureEditorComponent(Diagram diagram, Figure figure,
                                            boolean isSelected)
  {
    setupComponent(diagram,figure,isSelected,false,true);
    // Recorded after setupComponent so that validateContent knows which figure gets the text.
    if (figure instanceof WorkflowNoteFigure)
      editedFigure = (WorkflowNoteFigure) figure;
    else
      editedFigure = null;
    return textArea;
  }


  /**
   * Drops the edited figure, so the typed text is never copied back.
   */
  public void cancelCellEditing()
  {
  editedFigure = null;
  fireCancelEditing();
  }


  /**
   * Always reports success; the text is written to the figure before listeners hear that editing
   * stopped.
   */
  public boolean stopCellEditing()
  {
    validateContent();
    fireEndEditing();
    return true;
  }


  protected void validateContent()
  {
    if (editedFigure!=null)
    {
      editedFigure.setText(textArea.getText());
    }
  }


  protected void fireCancelEditing()
  {
      // A snapshot array lets a listener remove itself during notification without disturbing the
      // loop.
      CellEditorListener[] ls = new CellEditorListener[listeners.size()];
      listeners.toArray(ls);

      for (int i= ls.length-1; i>-1; i--)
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

      for (int i= ls.length-1; i>-1; i--)
      {
          CellEditorListener listener = ls[i];
          ChangeEvent e = new ChangeEvent(this);
          listener.editingStopped(e);
      }
  }


  public Object getCellEditorValue()
  {
  return textArea.getText();
  }


  public boolean isCellEditable(EventObject anEvent)
  {
  // Only a mouse event with at least two clicks starts editing; any other event leaves the note
  // uneditable.
  if ((anEvent instanceof MouseEvent)
      && (((MouseEvent)anEvent).getClickCount()>1)) return true;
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


  public boolean isSelected()
  {
    return selected;
  }


  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }


  public void focusGained(FocusEvent e)
  {
  }


  public void focusLost(FocusEvent e)
  {
    // Focus leaving the area commits the edit as if editing had stopped normally.
    if (e.getSource()==textArea)
    {
      stopCellEditing();
    }
  }


  /**
   * Insets of 4 pixels on every side; when selected it draws the selection rectangle, 2 pixels
   * wide if not resizable, and adds resize handles if resizable.
   */
  public class NoteBorder
          implements Border
  {
     private boolean selected;
     private boolean editable;
     private Insets insetes = new Insets(4,4,4,4);

     private NoteBorder(boolean sel, boolean ed)
     {
       selected = sel;
       editable = ed;
     }

     public Insets getBorderInsets(java.awt.Component c)
     {
       return insetes;
     }


     public boolean isBorderOpaque()
     {
       return false;
     }


     public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
     {
       // Antialiasing is turned on only when the system property is true, and is reset at the end
       // because the Graphics is shared with later painting.
       if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
       {
         ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
       }

       if ( selected)
       {
         //paint selection
         g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
         ((Graphics2D)g).setStroke(new BasicStroke(editable?1:2));
         g.drawRect(x,y,width-1,height-1);

         if (editable)
         {
           // resize handles at the corners and the edge midpoints
           ((Graphics2D)g).setStroke(new BasicStroke(2));
           // Handle arms are s=5 pixels; e.g. width 100 and height 60 give w=98, h=58, and the top
           // middle handle spans x+44 to x+54.
           int w = width-2;
           int h = height-2;
           int s = 5;
           g.drawLine(x+1,y+1,x+1+s,y+1);
           g.drawLine(x+1,y+1,x+1,y+1+s);

           g.drawLine(x+w,y+1,x+w-s,y+1);
           g.drawLine(x+w,y+1,x+w,y+1+s);

           g.drawLine(x+(w/2)-s,y+1,x+(w/2)+s,y+1);

           g.drawLine(x+w,y+h,x+w-s,y+h);
           g.drawLine(x+w,y+h,x+w,y+h-s);

           g.drawLine(x+1,y+h,x+1+s,y+h);
           g.drawLine(x+1,y+h,x+1,y+h-s);

           g.drawLine(x+(w/2)-s,y+h,x+(w/2)+s,y+h);

           g.drawLine(x+1,y+(h/2)-5,x+1,y+(h/2)+5);
           g.drawLine(x+w,y+(h/2)-5,x+w,y+(h/2)+5);

         }
       }
       else
       {
         // Unselected notes get a thin outline in the figure color made darker by 0.5 brightness;
         // the loop runs once, for i=0.
         Color col = ColorHelper.colorAddingBrightness(
                       drawingFigure.getColor(),-0.5f);
         ((Graphics2D)g).setStroke(new BasicStroke(.5f));
         g.setColor(col);
         for (int i=0; i<1; i++)
         {
           g.drawRect(x+i,y+i,width-i-i-1,height-i-i-1);
         }

         g.setColor(Color.white);
         for (int i=0; i<1; i++)
         {
         }
       }
       ((Graphics2D)g).setStroke(new BasicStroke(1));

         // Stroke and antialiasing hint are restored so text painted after the border is
         // unaffected.
         if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
         {
           ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                      RenderingHints.VALUE_ANTIALIAS_DEFAULT);
         }
     }
  }
}
