package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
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
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * One panel instance serves as both renderer and editor for every sub-elements figure, so each
 * setupComponent call overwrites the state left by the previous figure.
 */
public class WorkflowItemSubElementsRenderer extends JPanel implements FigureRenderer, FigureEditor, FocusListener {

   private Vector listeners = new Vector();
   private WorkflowItemSubElementsFigure editedFigure;
   private WorkflowItemSubElementsFigure drawingFigure;
   private JTextField textField;
   private boolean selected;
   private WorkflowItemSubElements m_wiItemSubElements;

   public WorkflowItemSubElementsRenderer() {
      setLayout(new BorderLayout());
      setOpaque(false);
      textField = new JTextField();
      textField.setBorder(null);

      // Struts widen by the expansion so the text clears the rounded ends; the east strut (20 + 2
      // = 22) also keeps the text off the 12-pixel count badge drawn at width - 15.
      add(Box.createHorizontalStrut(6 + (int) getExpansion()), BorderLayout.WEST);
      add(Box.createHorizontalStrut(20 + (int) getExpansion()), BorderLayout.EAST);
      add(Box.createVerticalStrut(2), BorderLayout.SOUTH);
      add(Box.createVerticalStrut(2), BorderLayout.NORTH);
      textField.setOpaque(false);
      textField.setHorizontalAlignment(JTextField.CENTER);
      textField.setFont(VCOFonts.WORKFLOWEDITOR.WORKFLOWITEM);
      add(textField, BorderLayout.CENTER);
      // Enter commits the edit, moves focus away and returns the field to its transparent
      // rendering look.
      textField.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            stopCellEditing();
            textField.transferFocus();
            textField.setOpaque(false);
            textField.repaint();
         }
      });
      textField.addFocusListener(this);

      setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
      setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
      setUI(new WorkflowItemSubElementsPanelUI());
   }

   /**
    * Reconfigures the shared panel for one figure. The background is reset first so a mark color
    * from an earlier call does not carry over.
    */
   protected void setupComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked, boolean isEditor) {
      setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
      if (figure instanceof WorkflowItemSubElementsFigure) {
         WorkflowItemSubElementsFigure tf = (WorkflowItemSubElementsFigure) figure;
         drawingFigure = tf;
         // The figure's item must be a WorkflowItemSubElements, otherwise the cast throws
         // ClassCastException.
         m_wiItemSubElements = (WorkflowItemSubElements)tf.getWorkflowItem();
         textField.setText(tf.getTitle());
      }
      selected = isSelected;
      if (isSelected) {
         textField.setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
      } else {
         textField.setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
      }
      // The editor gets an opaque field with a 1-pixel line border; the renderer uses a 1-pixel
      // empty border instead, so the text sits at the same place in both modes.
      if (isEditor) {
         textField.setOpaque(true);
         textField.setBackground(UIManager.getColor("TextField.background"));
         textField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
      } else {
         textField.setOpaque(false);
         // When UIUtils.needLeopardRenderingFix() reports true, the background is also set to a
         // fully transparent color, in addition to setOpaque(false).
         if (UIUtils.needLeopardRenderingFix()) {
            textField.setBackground(new Color(0,0,0,0));
         }
         textField.setBorder(new EmptyBorder(1, 1, 1, 1));
      }
      if (isMarked) {
          // diagram is only dereferenced when isMarked is true; its own mark color wins over the
          // default marked background.
          if (diagram.getMarkColor() != null)
               setBackground(diagram.getMarkColor());
          else
              setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
       }
   }

   /////////////////////////////////////////////////////////////////////
   /////////////////////// Rederer impl ////////////////////////////////

   public Component getRendererComponent(Diagram diagram, Figure figure,
                                         boolean isSelected, boolean isMarked) {
      setupComponent(diagram, figure, isSelected, isMarked, false);
      return this;
   }

   /**
    * Grows the figure bounds by the expansion on every side, e.g. (10, 10, 100, 30) becomes (8, 8,
    * 104, 34), leaving room for the selection halo.
    */
   public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds) {
      double expansion = getExpansion();
      rcBounds = figure.getBounds2D(rcBounds);
      rcBounds.setFrame(rcBounds.getX() - expansion, rcBounds.getY() - expansion, rcBounds.getWidth() + 2 * expansion, rcBounds.getHeight() + 2 * expansion);
      return rcBounds;
   }

   protected double getExpansion() {
      return 2.;
   }

   /////////////////////////////////////////////////////////////////////
   //////////////////////// Editor impl /////////////////////////////////


   public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected) {
      setupComponent(diagram, figure, isSelected, false, true);
      if (figure instanceof WorkflowItemSubElementsFigure) {
         // stopCellEditing and validateContent dereference editedFigure, so they need a prior call
         // here with a WorkflowItemSubElementsFigure.
         editedFigure = (WorkflowItemSubElementsFigure) figure;
      } else {
         editedFigure = null;
      }
      return this;
   }

   public void cancelCellEditing() {
      editedFigure = null;
      fireCancelEditing();
   }

   /**
    * The title is written to the figure before listeners are notified, so they already see the new
    * title. This always reports success.
    */
   public boolean stopCellEditing() {
      validateContent();
      fireEndEditing();
      editedFigure = null;
      return true;
   }


   protected void validateContent() {
      editedFigure.setTitle(textField.getText());
   }

   /**
    * Notifies all registered listeners, last added first, that
    * editing was canceled. A new event is created for each listener.
    */
   protected void fireCancelEditing() {
      // Listeners are copied into an array first, so a listener may add or remove listeners while
      // being notified.
      CellEditorListener[] ls = new CellEditorListener[listeners.size()];
      listeners.toArray(ls);
      for (int i = ls.length - 1; i > -1; i--) {
         CellEditorListener listener = ls[i];
         ChangeEvent e = new ChangeEvent(this);
         listener.editingCanceled(e);
      }
   }

   /**
    * Notifies all registered listeners, last added first, that
    * editing was stopped. A new event is created for each listener.
    */
   protected void fireEndEditing() {
      CellEditorListener[] ls = new CellEditorListener[listeners.size()];
      listeners.toArray(ls);
      for (int i = ls.length - 1; i > -1; i--) {
         CellEditorListener listener = ls[i];
         ChangeEvent e = new ChangeEvent(this);
         listener.editingStopped(e);
      }
   }


   /**
    * Returns the value contained in the editor
    *
    * @return the value contained in the editor
    */
   public Object getCellEditorValue() {
      return textField.getText();
   }

   /**
    * Ask the editor if it can start editing using <code>anEvent</code>
    *
    * @param anEvent the event the editor should use to consider whether to
    *                begin editing or not
    * @return true if editing can be started
    */
   public boolean isCellEditable(EventObject anEvent) {
      // Only a mouse event with two or more clicks starts editing; key and other events never do.
      if( anEvent instanceof MouseEvent ){
         if( ((MouseEvent)anEvent).getClickCount() > 1 ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Tell the editor to start editing using <code>anEvent</code> for guidance
    *
    * @param anEvent the event the editor should use to start editing
    * @return true if the editor would like the editing cell to be selected;
    *         otherwise returns false
    */
   public boolean shouldSelectCell(EventObject anEvent) {
      return true;
   }

   /**
    * Add a listener to the list that's notified when the editor
    * starts, stops, or cancels editing.
    *
    * @param l the CellEditorListener
    */
   public void addCellEditorListener(CellEditorListener l) {
      listeners.add(l);
   }

   /**
    * Removes a listener from the list that's notified when the editor
    * starts, stops, or cancels editing.
    *
    * @param l the CellEditorListener
    */
   public void removeCellEditorListener(CellEditorListener l) {
      listeners.remove(l);
   }

   public void paint(Graphics g) {
      // The system property is read on every paint. The hint is reset afterwards so the shared
      // Graphics does not keep antialiasing for later painting.
      if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
         ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                         , RenderingHints.VALUE_ANTIALIAS_ON);
      }
      super.paint(g);
      if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
         ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                         , RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      }
   }

   /////////////////////////////

   private class InternalLayout implements LayoutManager {

      public InternalLayout() {
      }

      /**
       * Replaces all components of the renderer with the given one.
       *
       * @param name name
       * @param comp a component.
       */
      public void addLayoutComponent(String name, Component comp) {
         removeAll();
         add(comp);
      }

      /**
       * Not used by this class.
       *
       * @param comp comp
       */
      public void removeLayoutComponent(Component comp) {
      }

      /**
       * Returns the minimum size of the first component of the container.
       *
       * @param parent the component which needs to be laid out
       * @return the minimum size of the first component, or null if there is none
       */
      public Dimension minimumLayoutSize(Container parent) {
         if (parent.getComponentCount() > 0) {
            Component cmp = parent.getComponent(0);
            return cmp.getMinimumSize();
         }
         return null;
      }

      /**
       * Returns the minimum size of the first component of the container
       * as the preferred layout size.
       *
       * @param parent the container to be laid out
       */
      public Dimension preferredLayoutSize(Container parent) {
         if (parent.getComponentCount() > 0) {
            Component cmp = parent.getComponent(0);
            return cmp.getMinimumSize();
         }
         return null;
      }

      /**
       * Lays out the container. The first component takes the full
       * width inside the insets and its preferred height, centered vertically.
       *
       * @param parent is the specified component being laid out.
       * @see java.awt.Container
       * @see java.awt.Container#doLayout()
       */
      public void layoutContainer(Container parent) {
         if (parent.getComponentCount() > 0) {
            Component cmp = parent.getComponent(0);
            Dimension pref = cmp.getPreferredSize();
            if (pref == null) {
               pref = cmp.getMinimumSize();
            }

            Insets ins = parent.getInsets();
            int x = ins.left;
            int w = parent.getWidth() - (ins.left + ins.right);
            int h = (int) pref.getHeight();
            // The child is centered vertically, e.g. parent height 30 and preferred height 20 give
            // y = 5.
            int offY = (parent.getHeight() - h) / 2;
            int y = 0 + offY;

            cmp.setBounds(x, y, w, h);
         }
      }

   }

   public boolean isSelected() {
      return selected;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

    /////////////////////////////////////////////////////////////////////////
    //                       UI                                    //////////


    public class  WorkflowItemSubElementsPanelUI extends BasicPanelUI {

       /**
        * Paint order matters: the 5-pixel selection halo is drawn first, and the fill then covers
        * its inner half. After that come the outline, the badge, validation info and the rollover
        * link. circle is the end-cap diameter, e.g. height 31 gives 30, and with expansion 2 each
        * cap is 26 across.
        */
       public void paint(Graphics g, JComponent c) {
           super.paint(g, c);
           int size = 6;
           int offset = 4;
           int circle = WorkflowItemSubElementsRenderer.this.getHeight() - 1;
           if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
              ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                              , RenderingHints.VALUE_ANTIALIAS_ON);
           }
           int ext = (int)WorkflowItemSubElementsRenderer.this.getExpansion();
           if (((WorkflowItemSubElementsRenderer)c).isSelected()) {
               int x = 0;
               int y = 0;
               Stroke stroke = new BasicStroke(5.0f);
               ((Graphics2D)g).setStroke(stroke);

               g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
               g.drawArc(ext, ext, circle - 2*ext, circle-2*ext, 90, 180);
               g.drawArc(WorkflowItemSubElementsRenderer.this.getWidth() - circle - 1 - ext, ext, circle - 2*ext, circle-2*ext, -90, 180);
               g.drawLine(circle /2 + ext, ext, WorkflowItemSubElementsRenderer.this.getWidth() - (circle/2) - 1 - ext, ext);
               g.drawLine(circle /2 + ext, WorkflowItemSubElementsRenderer.this.getHeight() - 1 - ext, WorkflowItemSubElementsRenderer.this.getWidth() - (circle/2) - 1 - ext, WorkflowItemSubElementsRenderer.this.getHeight() - 1 - ext);

               stroke = new BasicStroke(1.0f);
               ((Graphics2D)g).setStroke(stroke);
           } 

           g.setColor(c.getBackground());
           // Left cap, middle rectangle and right cap together fill the rounded body.
           g.fillArc(ext, ext, circle - 2*ext, circle-2*ext, 0, 360);
           g.fillRect(circle/2 - ext, ext, WorkflowItemSubElementsRenderer.this.getWidth() - circle - 2*ext, WorkflowItemSubElementsRenderer.this.getHeight() - 1 - 2*ext);
           g.fillArc(WorkflowItemSubElementsRenderer.this.getWidth() - circle - ext, ext, circle - 2*ext, circle-2*ext, 0, 360);


           g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
           g.drawArc(ext, ext, circle - 2*ext, circle-2*ext, 90, 180);
           g.drawArc(WorkflowItemSubElementsRenderer.this.getWidth() - circle - 1 - ext, ext, circle - 2*ext, circle-2*ext, -90, 180);
           g.drawLine(circle /2 + ext/2, ext, WorkflowItemSubElementsRenderer.this.getWidth() - circle/2 - 1 - ext, ext);
           g.drawLine(circle /2 + ext/2, WorkflowItemSubElementsRenderer.this.getHeight() - 1 - ext, WorkflowItemSubElementsRenderer.this.getWidth() - (circle/2) - 1  - ext, WorkflowItemSubElementsRenderer.this.getHeight() - 1 - ext);


           // badge with the number of sub elements
           if (m_wiItemSubElements != null) {
              // The badge disc takes the current color, the item foreground set just above.
              g.fillArc(WorkflowItemSubElementsRenderer.this.getWidth() - 15, 3, 12, 12, 0, 360);
              // "-" when the list is null, the digit for 0 to 9, and "*" for ten or more, so the
              // label always fits the 12-pixel disc as one character.
              String cntStr = "-";
              if (m_wiItemSubElements.getWfItemSubElements() != null) {
                 int cnt = m_wiItemSubElements.getWfItemSubElements().size();
                 if (cnt < 10) cntStr = ""+cnt;
                 else cntStr = "*";
              }
              g.setColor(Color.white);
              g.setFont(new Font("courier", Font.BOLD, 9));
              g.drawString(cntStr, WorkflowItemSubElementsRenderer.this.getWidth() - 11, 12);
           }

           // validation info
           RendererHelper.displayValidationInfo(g, c, m_wiItemSubElements);

           ConnectionRolloverHelper.drawRolloverLink(g, drawingFigure);

           if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
              ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                              , RenderingHints.VALUE_ANTIALIAS_DEFAULT);
           }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //////////////////////// Focusable impl////////////////////////////////

    public void focusGained(FocusEvent e) {
    }

    /**
     * Losing focus commits the edit rather than cancelling it.
     */
    public void focusLost(FocusEvent e) {
       if (e.getSource() == textField && editedFigure != null) {
          stopCellEditing();
       }
    }



    /**
     * Lays out first so children have bounds, then paints each child in its own coordinates,
     * undoing the translation after each one.
     */
    protected void printChildren(Graphics g) {
        doLayout();
        Component[] cmps = getComponents();
        for (int i=0;i<cmps.length;i++) {
            Component c = cmps[i];
            g.translate(c.getX(), c.getY());
            c.paint(g);
            g.translate(-c.getX(), -c.getY());
        }
    }
}
