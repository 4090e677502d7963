/*
 * Draws the workflow's input node and edits its title in place, using one reused panel as both the
 * diagram's renderer and its editor. Each renderer or editor request runs setupComponent, which
 * stores the figure and its workflow item in fields and fills the centered text field. The panel
 * UI later paints the rounded outline from those fields, so a paint shows whichever figure was set
 * up last. An edit starts with getFigureEditorComponent and ends with stopCellEditing (on Enter or
 * when the text field loses focus) or with cancelCellEditing, and each of these notifies the
 * registered CellEditorListeners.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.model.workflow.WorkflowItemInput;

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
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.QuadCurve2D;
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

/**
 * This panel is used to paint the input node of the workflow, both as a
 * normal renderer and an editor.
 */
public class WorkflowItemInputRenderer extends JPanel
                implements FigureRenderer, FigureEditor, FocusListener {

    // cell editor states
    private Vector listeners = new Vector();

    /**
     * Set only while an edit of an input figure is active, and cleared by stopCellEditing and
     * cancelCellEditing. focusLost checks it so that an edit that is already finished or cancelled
     * is not committed a second time.
     */
    private WorkflowItemInputFigure editedFigure;
    /**
     * The last input figure passed to setupComponent, from either the renderer or the editor path.
     * The panel UI reads it to draw the rollover link.
     */
    private WorkflowItemInputFigure drawingFigure;

    private JTextField textField;
    /**
     * Read by the panel UI, which draws the selection halo when it is true.
     */
    private boolean selected;

    /**
     * The workflow item of the last input figure set up. The panel UI passes it on to draw
     * validation info.
     */
    private WorkflowItemInput m_wiInput;

    public WorkflowItemInputRenderer() {

        setLayout(new BorderLayout());
        setOpaque(false);

        textField = new JTextField();

        textField.setBorder(null);
        // The side struts are 10 plus the expansion, so 12 pixels, which keeps the text away from
        // the curved left and right ends. The 2-pixel top and bottom struts leave a margin above
        // and below the field.
        add(Box.createHorizontalStrut(10+(int)getExpansion()), BorderLayout.WEST);
        add(Box.createHorizontalStrut(10+(int)getExpansion()), BorderLayout.EAST);
        add(Box.createVerticalStrut(2), BorderLayout.SOUTH);
        add(Box.createVerticalStrut(2), BorderLayout.NORTH);

        textField.setOpaque(false);
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        textField.setFont(VCOFonts.WORKFLOWEDITOR.USERINTERACTION);

        add(textField, BorderLayout.CENTER);

        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Enter commits the text before focus moves away; the later focusLost finds no
                // edited figure and does not call stopCellEditing again.
                WorkflowItemInputRenderer.this.stopCellEditing();
                // After the commit, focus leaves the field and the field goes back to the
                // transparent renderer look.
                WorkflowItemInputRenderer.this.textField.transferFocus();
                WorkflowItemInputRenderer.this.textField.setOpaque(false);
                WorkflowItemInputRenderer.this.textField.repaint();
            }
        }
        );

        textField.addFocusListener(this);

        setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
        setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
        // BasicPanelUI paints during paintComponent, before the children, so the outline lies
        // beneath the text field.
        setUI(new WorkflowItemSubElementsPanelUI());
    }

    /**
     * Method that do the actual "display" work of the component (or of the editor)
     * according to the data needed to display the data.
     *
     * @param figure The inputFigure to display
     * @param isSelected If the element is displayed as selected
     * @param isMarked If the element is displayed as marked
     * @param isEditor If the element is an edition component (or a renderer)
     *
     */
    protected void setupComponent(Diagram diagram, Figure figure, boolean isSelected,
                    boolean isMarked, boolean isEditor) {

        // reset
        setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);

        // Only an input figure updates the stored figure, item and text. Any other figure keeps
        // the values from the previous call, while selection, editor look and colors are still
        // applied.
        if (figure instanceof WorkflowItemInputFigure) {
            WorkflowItemInputFigure inputFigure = (WorkflowItemInputFigure) figure;
            drawingFigure = inputFigure;
            m_wiInput = (WorkflowItemInput) inputFigure.getWorkflowItem();
            textField.setText(inputFigure.getTitle());
        }
        selected = isSelected;
        if (isSelected) {
            textField.setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
        } else {
            textField.setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
        }

        // The editor gets a 1-pixel line border and the renderer a 1-pixel empty border, so the
        // text keeps the same position when editing starts or stops.
        if (isEditor) {
            textField.setOpaque(true);
            textField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        } else {
            textField.setOpaque(false);
            // When UIUtils reports that the fix is needed, the field also gets a background with
            // zero alpha in addition to being non-opaque.
            if (UIUtils.needLeopardRenderingFix()) {
                textField.setBackground(new Color(0,0,0,0));
            }
            textField.setBorder(new EmptyBorder(1,1,1,1));
        }

        // Compute and update colors
        if (isMarked) {
            // The diagram is consulted only for marked figures, and its mark color takes
            // precedence. This background is the color the panel UI later fills the shape with.
            if (diagram.getMarkColor() != null) {
                setBackground(diagram.getMarkColor());
            } else {
                setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
            }
        }
    }

    /**
     *
     * Renderer method.
     *
     */
    public Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked) {

        // Renderer requests never use the editor look.
        setupComponent(diagram, figure, isSelected, isMarked, false);

        return this;
    }

    /**
     * The rectangle area that this figure needs to draw itself, plus borders and shadows.
     *
     */
    public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds) {

        // Grows the figure bounds by the expansion on every side. For example, a 120x20 figure at
        // (10,10) becomes (8,8) with size 124x24, which leaves room for the outline and the
        // 5-pixel selection halo.
        double expansion = getExpansion();

        rcBounds = figure.getBounds2D(rcBounds);
        rcBounds.setFrame(rcBounds.getX() - expansion, rcBounds.getY() - expansion,
                        rcBounds.getWidth() + 2 * expansion, rcBounds.getHeight() + 2 * expansion);

        return rcBounds;
    }

    /**
     * Used to determine the border of the area we try to draw.
     */
    protected double getExpansion() {
        // The same value sets the constructor's struts, the outline's inset in the panel UI and
        // the decorated bounds, so changing it affects all three.
        return 2;
    }

    /**
     * Method of the FigureEditor interface.
     * This is the active editor that we want to use for this component.
     */
    public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected) {

        // The component is set up with its editor look first, and the figure is recorded
        // afterwards. A figure that is not an input figure leaves no edit active.
        setupComponent(diagram, figure, isSelected, false, true);
        if (figure instanceof WorkflowItemInputFigure) {
            editedFigure = (WorkflowItemInputFigure) figure;
        } else {
            editedFigure = null;
        }

        return this;
    }

    /**
     * Cancels the editing.
     */
    public void cancelCellEditing() {

        // The result is invalid...
        editedFigure = null;
        // The figure is cleared before listeners are told, so a focusLost caused by the cancel
        // does not write the text.
        fireCancelEditing();
    }

    /**
     * The user validated the editor
     */
    public boolean stopCellEditing() {

        // The title is written before listeners hear editingStopped, so they already see the new
        // value. The edit is closed last, and the method reports success whatever the text is.
        validateContent();
        fireEndEditing();
        editedFigure = null;

        return true;
    }

    /**
     * Stores the edited text as the title of the edited figure.
     */
    protected void validateContent() {
        // Writes to the figure set by getFigureEditorComponent, so it is meant to run only while
        // an edit is active.
        editedFigure.setTitle(textField.getText());
    }

    /**
     * fire to all locally registered listeners
     */
    protected void fireCancelEditing() {

        // The listeners are copied into an array first, so a listener that adds or removes
        // listeners during the call does not change this loop.
        CellEditorListener[] ls = new CellEditorListener[listeners.size()];

        listeners.toArray(ls);

        // Traverse the list backwards, since the listener who
        // registered last is first in list.
        for (int i = ls.length - 1; i > -1; i--) {

            CellEditorListener listener = ls[i];
            // Each listener receives its own event, with this panel as the source.
            ChangeEvent e = new ChangeEvent(this);
            listener.editingCanceled(e);
        }
    }

    /**
     * fire to all locally registered listeners
     */
    protected void fireEndEditing() {

        CellEditorListener[] ls = new CellEditorListener[listeners.size()];
        listeners.toArray(ls);

        // Traverse the list backwards, since the listener who
        // registered last is first in list.
        for (int i = ls.length - 1; i > -1; i--) {

            CellEditorListener listener = ls[i];
            ChangeEvent e = new ChangeEvent(this);
            // By this point validateContent has already stored the text as the figure's title.
            listener.editingStopped(e);
        }
    }

    /**
     * Return the new value.
     */
    public Object getCellEditorValue() {
        // Returns the raw field text; stopCellEditing has already stored it as the title.
        return textField.getText();
    }

    /**
     * Editing starts on a double click.
     */
    public boolean isCellEditable(EventObject anEvent) {

        // A double click (click count 2) starts editing. A single click, or an event that is not a
        // mouse event, does not.
        if (anEvent instanceof MouseEvent && ((MouseEvent) anEvent).getClickCount() > 1)
            return true;
        else
            return false;
    }

    /**
     * @return true
     */
    public boolean shouldSelectCell(EventObject anEvent) {

        // Editing never blocks selection of the figure.
        return true;
    }

    /**
     * Add the listener to our list of listeners.
     */
    public void addCellEditorListener(CellEditorListener l) {

        // Vector allows duplicates, so a listener added twice is notified twice, and each remove
        // call drops only one entry.
        listeners.add(l);
    }

    /**
     * Remove the listener to our list of listeners.
     */
    public void removeCellEditorListener(CellEditorListener l) {

        listeners.remove(l);
    }

    // ================== Layout inner class ======================
    private class InternalLayout implements LayoutManager {

        public InternalLayout() {
            super();
        }

        public void removeLayoutComponent(Component comp) {
        }

        public void layoutContainer(Container parent) {

            if (parent.getComponentCount() > 0) {
                Component cmp = parent.getComponent(0);
                Dimension pref = cmp.getPreferredSize();
                if (pref == null)
                    pref = cmp.getMinimumSize();
                Insets ins = parent.getInsets();
                int x = ins.left;
                int w = parent.getWidth() - (ins.left + ins.right);
                int h = (int) pref.getHeight();
                int offY = (parent.getHeight() - h) / 2;
                int y = 0 + offY;
                cmp.setBounds(x, y, w, h);
            }
        }
        public void addLayoutComponent(String name, Component comp) {
            WorkflowItemInputRenderer.this.removeAll();
            WorkflowItemInputRenderer.this.add(comp);
        }
        public Dimension minimumLayoutSize(Container parent) {

            if (parent.getComponentCount() > 0) {
                Component cmp = parent.getComponent(0);
                return cmp.getMinimumSize();
            }
            return null;
        }
        public Dimension preferredLayoutSize(Container parent) {

            if (parent.getComponentCount() > 0) {
                Component cmp = parent.getComponent(0);
                return cmp.getMinimumSize();
            }
            return null;
        }

    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        // Queried by the panel UI during painting.
        return selected;
    }
    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void paint(Graphics g) {
        // Boolean.getBoolean is true only when the system property is set to "true", so
        // antialiasing is off unless that property is given.
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paint(g);
        // Sets the hint back to its default once the panel and its children are painted.
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
    }


    /**
     * Panel UI that paints the outline of the input node, its selection,
     * its validation info and the rollover link.
     */
    public class WorkflowItemSubElementsPanelUI extends BasicPanelUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            int size = 6;
            int offset = 4;
            int ext = (int)getExpansion();
            // The curves are scaled to the panel height, using integer division.
            int circle = getHeight();

            Graphics2D g2 = (Graphics2D)g;
            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            }

            // Each append with connect true joins the new curve to the end of the previous one, so
            // the six pieces form one continuous outline that runs down the left side, along the
            // bottom, up the right side and across the top.
            GeneralPath figurePath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            // For a height of 24 with ext 2, this curve runs from (8,2) through control point
            // (2,7) to (8,12).
            QuadCurve2D curveTopLeft = new QuadCurve2D.Double(
                            circle/4+ext, ext, ext, circle/4+ext/2, circle/4+ext, circle/2);
            QuadCurve2D curveBottomLeft = new QuadCurve2D.Double(
                            circle/4+ext, circle/2, circle/2, 3*circle/4-ext, circle/4+ext-1, circle-ext-1);
            figurePath.append(curveTopLeft, true);
            figurePath.append(curveBottomLeft, true);
            // The control point equals the start point, so this is a straight line at y = height
            // minus ext minus 1. For a height of 24 and a width of 124 it runs at y 21 from x 6 to
            // x 116.
            QuadCurve2D curveBottom = new QuadCurve2D.Double(
                            circle/4, circle-ext-1, circle/4, circle-ext-1, getWidth()-circle/4-ext, circle-ext-1);
            figurePath.append(curveBottom, true);
            QuadCurve2D curveBottomRight = new QuadCurve2D.Double(
                            getWidth()-circle/4-ext, circle-ext-1,
                            getWidth()-ext, 3*circle/4-ext,
                            getWidth()-circle/4-ext, circle/2);
            QuadCurve2D curveTopRight = new QuadCurve2D.Double(
                            getWidth()-circle/4-ext, circle/2,
                            getWidth()-circle/2-ext, circle/4+ext/2,
                            getWidth()-circle/4-ext-1, ext);
            figurePath.append(curveBottomRight, true);
            figurePath.append(curveTopRight, true);
            // Another straight line, across the top at y = ext, back to the start of the left
            // curve.
            QuadCurve2D curveTop = new QuadCurve2D.Double(
                            getWidth()-circle/4-ext, ext, getWidth()-circle/4-ext, ext, circle/4+ext, ext);
            figurePath.append(curveTop, true);

            // The 5-pixel stroke is drawn before the fill, so the fill covers its inner half and
            // leaves a halo outside the shape.
            if (((WorkflowItemInputRenderer)c).isSelected()) {
                int x = 0;
                int y = 0;
                int w = getWidth();
                int h = getHeight();
                Stroke stroke = new BasicStroke(5);
                g2.setStroke(stroke);
                g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
                g2.draw(figurePath);
                stroke = new BasicStroke(1);
                g2.setStroke(stroke);
            }
            // The fill uses the background chosen in setupComponent, which is the mark color when
            // the figure is marked. A 1-pixel outline in the foreground color is drawn on top of
            // the fill.
            g.setColor(c.getBackground());
            g2.fill(figurePath);
            g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
            g2.draw(figurePath);

            // Drawn after the shape so it appears on top, using the item from the last
            // setupComponent.
            RendererHelper.displayValidationInfo(g, c, m_wiInput);

            ConnectionRolloverHelper.drawRolloverLink(g, drawingFigure);
            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            }
        }

    };

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained(FocusEvent e) {

    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost(FocusEvent e) {

       // Commits only when the text field itself loses focus during an active edit.
       if (e.getSource() == textField && editedFigure != null) {

          stopCellEditing();
       }
    }

    @Override
    protected void printChildren(Graphics g) {

        // Lays out the children first so they have bounds that match the current size before
        // printing.
        doLayout();
        Component[] cmps = getComponents();
        for (int i=0; i<cmps.length; i++) {
            Component c = cmps[i];
            // Each child paints in its own coordinates, and the translation is undone after each
            // child so the next one starts from the panel's origin.
            g.translate(c.getX(), c.getY());
            c.paint(g);
            g.translate(-c.getX(), -c.getY());;
        }
    }

}
