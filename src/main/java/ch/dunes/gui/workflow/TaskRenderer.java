/*
 * TaskRenderer is a single reusable Swing panel that both draws workflow task figures in a diagram
 * and edits their titles in place. The diagram gets this same panel from getRendererComponent or
 * getFigureEditorComponent, and both call setupComponent. That method loads the figure's title,
 * colors and task into shared fields. TaskPanelUI later reads those fields (selected, m_wiTask,
 * drawingFigure) to paint the box, selection frame and markers. Editing ends on Enter or when the
 * text field loses focus: the text is written back to the figure and the registered
 * CellEditorListeners are notified.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicPanelUI;

public class TaskRenderer  extends JPanel  implements FigureRenderer,FigureEditor,FocusListener {

  private static Icon _emptyIcon=null;
  /**
   * Loaded once for the class and painted near the top right when the task's interaction string
   * contains 'l'.
   */
  private static Icon _logIcon = UIUtils.getIconImage(TaskRenderer.class,"/ch/dunes/gui/plaf/icons/File.png");  
  
  
  /**
   * Holds the CellEditorListeners; the fire methods copy it into an array before notifying.
   */
  private Vector listeners = new Vector();
  /**
   * Set only by getFigureEditorComponent and cleared by cancelCellEditing and stopCellEditing;
   * focusLost commits only while it is non-null.
   */
  private TaskFigure editedFigure;
  /**
   * Last TaskFigure set up for drawing; passed to the rollover-link painting.
   */
  private TaskFigure drawingFigure;

  private JTextField textField;
  private boolean selected;
  /**
   * Task of the last TaskFigure set up; a non-task figure leaves the previous value in place, and
   * TaskPanelUI reads it to choose markers.
   */
  private WorkflowItemTask m_wiTask;

public TaskRenderer () {

    super();

    setLayout(new BorderLayout());
    setOpaque(false);

    textField = new JTextField();
    textField.setBorder(null);

    // Each side strut is 10 plus the expansion of 2, so 12 px, which keeps the text clear of the
    // groove lines at 8+ext and the markers drawn near the right edge.
    add(Box.createHorizontalStrut(10+(int)getExpansion()), BorderLayout.WEST);
    add(Box.createHorizontalStrut(10+(int)getExpansion()), BorderLayout.EAST);

    add(Box.createVerticalStrut(2), BorderLayout.SOUTH);
    add(Box.createVerticalStrut(2), BorderLayout.NORTH);

    textField.setOpaque(false);
    textField.setHorizontalAlignment(JTextField.CENTER);
    textField.setFont(VCOFonts.FIELD);
    add(textField, BorderLayout.CENTER);

    // Enter commits the title first and then moves focus away; because stopCellEditing has already
    // cleared editedFigure, the resulting focusLost does not commit a second time.
    textField.addActionListener
	(new ActionListener() {
 		public void actionPerformed (ActionEvent e) {
                  stopCellEditing();
		  textField.transferFocus();
                  textField.setOpaque(false);
                  textField.repaint();
		}
	    });

     // Commits the edit when the user leaves the field, through focusLost.
     textField.addFocusListener(this);

    setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
    setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);

    // Replaces the default panel painting with the task box drawing of TaskPanelUI.
    setUI(new TaskPanelUI());

  }

  /**
   * Colors are reset to defaults first because this one panel is reused for every figure. Then the
   * figure's own color is applied with a contrasting text color, then the editor styling, and last
   * the mark color. A marked figure with its own color therefore gets the mark background, but its
   * text keeps the color computed from the figure color.
   */
  protected void setupComponent(Diagram diagram,Figure figure,boolean isSelected,boolean isMarked,boolean isEditor) {

     setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
     setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
     Color fgColor=WorkflowConstant.NORMAL_ITEM_FORGROUND;


    // Other figure types keep the title, task and drawingFigure left by the previous call.
    if (figure instanceof TaskFigure) { 
       TaskFigure tf=(TaskFigure) figure;
       m_wiTask=(WorkflowItemTask) tf.getWorkflowItem();

       textField.setText(tf.getTitle());

       if (tf.getColor()!=null) {
           Color bgColor=tf.getColor(); 
           setBackground(bgColor);
           fgColor=ColorHelper.getBestForgroundColor(bgColor);
       }
  
        drawingFigure =  (TaskFigure) figure;
    }



  selected = isSelected;

  if (isSelected) {
      textField.setForeground (fgColor);
  } else {
      textField.setForeground(fgColor);
  }


  // Both borders are 1 px wide, so the text does not shift when the panel switches between editing
  // and rendering.
  if (isEditor) {
      textField.setOpaque(true);
      textField.setBorder(new LineBorder (UIUtils.dunesGrayBorder));
  }
  else
  {
     textField.setOpaque(false);
     // On platforms where UIUtils asks for the fix, the background is also made fully transparent.
     if (UIUtils.needLeopardRenderingFix()) {
        textField.setBackground(new Color(0,0,0,0));
     }
      textField.setBorder(new EmptyBorder (1,1,1,1));
  } 

  // Paint the marked ones
  if (isMarked) {
     // The diagram's own mark color wins; otherwise the constant orange-based background is used.
     if (diagram.getMarkColor()!=null) {
       setBackground(diagram.getMarkColor());
     } else setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
  }



  }



    public Component getRendererComponent (Diagram diagram,Figure figure,boolean isSelected,boolean isMarked) {

	setupComponent (diagram,figure,isSelected,isMarked,false);

	return this;
    }



    /**
     * Grows the figure bounds by the expansion on every side. For example, a figure at (10,20)
     * sized 100x40 becomes (8,18) sized 104x44.
     */
    public Rectangle2D getDecoratedBounds (Diagram diagram, Figure figure,Rectangle2D rcBounds) {

        double expansion = getExpansion();

        rcBounds = figure.getBounds2D(rcBounds);

        rcBounds.setFrame (rcBounds.getX () - expansion,
                       rcBounds.getY () - expansion,
                       rcBounds.getWidth () + 2 * expansion,
                       rcBounds.getHeight () + 2 * expansion);

        return rcBounds;
    }

    /**
     * Margin of 2 px, shared by the decorated bounds, the side struts and the inset used when
     * painting.
     */
    protected double getExpansion () {

       return 2;

    }


    /**
     * Same setup as rendering, but never marked and with editor styling; only a TaskFigure becomes
     * editedFigure.
     */
    public Component getFigureEditorComponent (Diagram diagram,Figure figure,boolean isSelected) {

	setupComponent (diagram,figure,isSelected,false,true);

         if (figure instanceof TaskFigure) {
            this.editedFigure =  (TaskFigure) figure;
         } else this.editedFigure=null;

	return this;
    }




  /**
   * Clears editedFigure before notifying, so a later focusLost cannot write the discarded text.
   */
  public void cancelCellEditing() {
	editedFigure = null;
	fireCancelEditing();
  }

 /**
  * Writes the title before listeners hear that editing stopped, then clears editedFigure so a
  * following focus loss does not commit twice; it always reports success.
  */
 public boolean stopCellEditing() {

         validateContent();
	 fireEndEditing();
	 editedFigure = null;
	 return true;
  }

  protected void validateContent() {




    // Requires an active edit, because it writes straight into editedFigure.
    editedFigure.setTitle(textField.getText());


  }

   
    protected void fireCancelEditing() {
	// Working on a copied array lets a listener remove itself during notification; listeners are
	// called from the last added to the first, each with a new ChangeEvent.
	CellEditorListener[] ls = new CellEditorListener[listeners.size()];
	listeners.toArray(ls);
	for (int i = ls.length - 1; i > -1; i--) {
	    CellEditorListener listener = ls[i];
	    ChangeEvent e = new ChangeEvent(this);
	    listener.editingCanceled(e);
	}
    }

    protected void fireEndEditing() {
	// Same snapshot and reverse order as fireCancelEditing.
	CellEditorListener[] ls = new CellEditorListener[listeners.size()];
	listeners.toArray(ls);
	for (int i = ls.length - 1; i > -1; i--) {
	    CellEditorListener listener = ls[i];
	    ChangeEvent e = new ChangeEvent(this);
	    listener.editingStopped(e);
	}
    }


     public Object getCellEditorValue() {
		// Returns the live text in the field, which may differ from the figure's stored title
		// until editing stops.
		return textField.getText();
	}
    
	/**
	 * Only a mouse event with two or more clicks starts editing; keys and single clicks never do.
	 */
	public boolean isCellEditable(EventObject anEvent) {
	    if (anEvent instanceof MouseEvent) {
		if (((MouseEvent) anEvent).getClickCount() > 1) {
		    return true;
		}
	    }
	    return false;
	}

    public boolean shouldSelectCell(EventObject anEvent) {
	return true;
    }

	
	public void addCellEditorListener(CellEditorListener l) {
	    listeners.add(l);
	}

    public void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}


	public void paint (java.awt.Graphics g) {

	    	// Boolean.getBoolean reads a system property, so antialiasing is on only when it is
	    	// set to true. The hint is reset afterwards so the shared Graphics is not left
	    	// changed.
	    	if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {

    		((java.awt.Graphics2D) g).setRenderingHint
    		(java.awt.RenderingHints.KEY_ANTIALIASING,
    		 java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
    	    }

    	    super.paint(g);

    	    if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {

    		((java.awt.Graphics2D) g).setRenderingHint
    		(java.awt.RenderingHints.KEY_ANTIALIASING,
    		 java.awt.RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    	    }


	}

        /**
         * Lays out first, then paints each child at its own position, undoing each translation so
         * the next child starts from the panel origin.
         */
        protected void printChildren(Graphics g) {
                doLayout();
 
                Component[] cmps = getComponents();
  
                for(int i=0;i<cmps.length;i++) {
                      Component c = cmps[i];
                      g.translate(c.getX(), c.getY());
                      c.paint(g);
                      g.translate(-c.getX(), -c.getY());
                   }
	}

    	    /**
    	     * Gives the first child the full width inside the insets and its preferred height,
    	     * centered vertically. For example, a parent 30 px high and a child 16 px high give y
    	     * = 7.
    	     */
    	    private class InternalLayout implements LayoutManager {

		public InternalLayout() {
		    // NOTHING;
		}

		public void removeLayoutComponent(Component comp)  {
                 // NOTHING
		}

		public void layoutContainer(Container parent)
                 {

                  if (parent.getComponentCount() > 0) {

                     Component cmp =parent.getComponent(0);
                     Dimension pref = cmp.getPreferredSize();
                     if (pref==null) pref=cmp.getMinimumSize();

  		     Insets ins = parent.getInsets();
		     int x = ins.left, y = 0, w = parent.getWidth() - (ins.left + ins.right),h=(int) pref.getHeight();
                     int offY=(parent.getHeight()-h)/2;
                     y=y+offY;
			cmp.setBounds(x, y, w, h);

 		}

		}

	    /**
	     * Adding a component replaces every existing child with it.
	     */
	    public void addLayoutComponent(String name, Component comp) {

                TaskRenderer.this.removeAll();
		TaskRenderer.this.add (comp);
	    }


	/**
	 * Returns null when there is no child.
	 */
	public Dimension minimumLayoutSize(Container parent) {
                if (parent.getComponentCount()>0) {
                    Component cmp = parent.getComponent(0);
                    return cmp.getMinimumSize();
                }
       		return null;
        }

	/**
	 * The preferred size is taken from the child's minimum size.
	 */
	public Dimension preferredLayoutSize(Container parent) {
                if (parent.getComponentCount()>0) {
                    Component cmp = parent.getComponent(0);
                    return cmp.getMinimumSize();
                }
		return null;
            }

    }
  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public class TaskPanelUI
      extends BasicPanelUI {

    /**
     * Layers are painted in order, each over the previous: selection frame, box, outline, grooves,
     * interaction markers, script stripe, launch marker, rollover link and validation info.
     */
    public void paint(Graphics g, JComponent c) {

      int size=6;
       int offset=4;

      // The 5 px frame covers the full bounds and is painted first; the box filled next, inset by
      // ext, covers its inner half and leaves a visible ring. The stroke is then reset to 1 px for
      // the rest.
      if (((TaskRenderer) c).isSelected()) {
        int x = 0;
        int y = 0;
        int width = TaskRenderer.this.getWidth();
        int height = TaskRenderer.this.getHeight();

        Stroke stroke=new BasicStroke(5.0f);
        ((Graphics2D) g).setStroke(stroke);
        g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
        g.drawRect(x -0, y -0, width - 1, height - 1);
        stroke=new BasicStroke(1.0f);
        ((Graphics2D) g).setStroke(stroke);



      }

      // For a 120x40 panel with ext 2, the box is filled and outlined at (2,2) with size 115x35.
      int ext=(int) getExpansion();
      g.setColor(c.getBackground());
      g.fillRect(ext, ext, TaskRenderer.this.getWidth()-2*ext-1, TaskRenderer.this.getHeight()-2*ext-1);
   

      g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
      g.drawRect(ext, ext, TaskRenderer.this.getWidth()-2*ext-1, TaskRenderer.this.getHeight()-2*ext-1);

      // Draw shadow
        g.setColor(c.getBackground().darker());
        // A darker line with a brighter one a pixel to its right, on both sides, gives a groove
        // effect; at width 120 the dark lines fall at x = 10 and x = 109.
        g.drawLine (8+ext, 2+ext, 8+ext, TaskRenderer.this.getHeight()-1-2*ext);
        g.drawLine (TaskRenderer.this.getWidth()-9-ext, 2+ext, TaskRenderer.this.getWidth()-9-ext, TaskRenderer.this.getHeight()-2*ext-1);

        g.setColor(c.getBackground().brighter());
        g.drawLine (8+ext+1, 2+ext, 8+ext+1, TaskRenderer.this.getHeight()-1-2*ext);
        g.drawLine (TaskRenderer.this.getWidth()-9-ext+1, 2+ext, TaskRenderer.this.getWidth()-9-ext+1, TaskRenderer.this.getHeight()-2*ext-1);


	// Draw the arrow

	if(
	  (m_wiTask!=null)&&
	   ( ( (m_wiTask.getInteraction()!=null)&&
	       (m_wiTask.getInteraction().length()>1)
	     )
	   )
	 )
        {
           // several interaction flags: start the markers at the top
           offset=0;
	}




     

        // offset starts at 4, or at 0 when the interaction string has more than one character. The
        // 'o' marker is a right-pointing triangle 8 px high at width-8-ext and pushes offset down
        // by 7, so an 'i' marker is drawn below it. For example, at width 120 with both flags, 'o'
        // spans y 4..12 at x 111..115 and 'i' starts at y 11.
        if((m_wiTask!=null)&&(m_wiTask.getInteraction()!=null)) {
          if (m_wiTask.getInteraction().indexOf('o')!=-1) {
                int x=TaskRenderer.this.getWidth()-8-ext;
                int y=2+offset+ext;
     	          int[] xs={x+1,x+5,x+1};
    		      int[] ys={y,y+4,y+8};
		          g.setColor(UIUtils.dunesBlueColor);
    		      g.fillPolygon(xs,ys,3);
    		      g.setColor(Color.blue);
    		      g.drawPolygon(xs, ys, 3);
                   offset+=7;
          }
        }

        if((m_wiTask!=null)&&(m_wiTask.getInteraction()!=null)) {
         // Left-pointing mirror of the 'o' triangle, at the same x and at the vertical position
         // left by any 'o' marker.
         if (m_wiTask.getInteraction().indexOf('i')!=-1) {

	  // Draw an arrow pointing to the left
            int x=TaskRenderer.this.getWidth()-8-ext;
            int y=2+offset+ext;

            g.setColor(Color.black);

           int[] xs={x+5,x+1,x+5};
           int[] ys={y,y+4,y+8};

         g.setColor(UIUtils.dunesBlueColor);
         g.fillPolygon(xs,ys,3);
         g.setColor(Color.blue);
         g.drawPolygon(xs, ys, 3);

        }
      }


        if((m_wiTask!=null)&&(m_wiTask.getInteraction()!=null)) {
         // The log icon is placed from the panel's right edge and the current offset, without the
         // ext inset used by the arrows.
         if (m_wiTask.getInteraction().indexOf('l')!=-1) {
           // Draw the log file icon
           int x=TaskRenderer.this.getWidth()-18;
           int y=offset;

           _logIcon.paintIcon(c,g,x,y);
        }
      }


        // A 4 px wide stripe runs down the left inside the box, from 2+ext to about 5+2*ext above
        // the bottom.
        if((m_wiTask!=null)&&(m_wiTask.getScriptModuleName()!=null)) {

		 // Draw a blue stripe to mark a task with a script module

		 int x=2+ext;
		 int y=2+ext;

		  g.setColor(new Color(17, 119, 204));
                  g.fillRect(x,y,4,TaskRenderer.this.getHeight()-5-2*ext);
		  g.setColor(new Color(8,76, 131));
		  g.drawRect(x,y,4,TaskRenderer.this.getHeight()-5-2*ext);


	}


        // Two 4x4 squares, one near the top and one near the bottom, joined by a vertical line;
        // they are painted over the script stripe when both apply.
        if((m_wiTask!=null)&&(m_wiTask.getLaunchedWorkflowId()!=null)) {

		 // Draw a linked pair of blue squares to mark a task that launches a workflow

		 int x=2+ext;
		 int y=3+ext;

		  g.setColor(new Color(17, 119, 204));
                  g.fillRect(x,y,4,4);
		  g.setColor(new Color(8,76, 131));
		  g.drawRect(x,y,4,4);
                  g.drawLine(x+3-1,y+4,x+3-1,TaskRenderer.this.getHeight()-5-ext);

		  g.setColor(new Color(17, 119, 204));
                  g.fillRect(x,TaskRenderer.this.getHeight()-8-ext,4,4);
		  g.setColor(new Color(8,76, 131));
		  g.drawRect(x,TaskRenderer.this.getHeight()-8-ext,4,4);

	}


        // Painted last so the rollover link and validation info appear on top of everything else.
        ConnectionRolloverHelper.drawRolloverLink(g,drawingFigure);
        RendererHelper.displayValidationInfo(g,c,m_wiTask); 
    }

  }

public void focusGained(FocusEvent e) {
  }

/**
 * Only a focus loss from the text field during an active edit commits, so focus changes after
 * Enter or cancel do nothing.
 */
public void focusLost(FocusEvent e) {
 if (e.getSource()==textField && editedFigure!=null) this.stopCellEditing();
}




}
