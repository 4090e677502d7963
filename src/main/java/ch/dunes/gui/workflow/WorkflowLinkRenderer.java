/*
 * A single Swing panel that both draws and edits a workflow-link figure on a diagram.
 * setupComponent copies the figure's title, color and link state into the panel and its text
 * field, and the inner panel UI then paints a half-round outline, selection marks, a workflow icon
 * and a red dashed line when the linked workflow is missing. Editing starts in
 * getFigureEditorComponent, which records the edited figure. stopCellEditing writes the text back
 * as that figure's title, notifies the registered listeners last to first and clears the figure.
 * Each setup call overwrites the panel's state, and painting reads whatever the last call left.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.WorkflowItemLink;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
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
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicPanelUI;

public class WorkflowLinkRenderer extends JPanel implements FigureRenderer,FigureEditor,FocusListener
{
	private static Icon _emptyIcon = null;
	private static Icon _isActionIcon = UIUtils.getIconImage(TaskRenderer.class, VCOIcons.ACTIONS.ACTION);
	private static Icon _isOutIcon = UIUtils.getIconImage(TaskRenderer.class, VCOIcons.ACTIONS.ACTION);
	private static Icon _isInIcon = UIUtils.getIconImage(TaskRenderer.class, VCOIcons.ACTIONS.ACTION);

	/**
	 * Drawn at the left end, only when the link has a linked workflow id.
	 */
	private static ImageIcon _workflowIcon = UIUtils.getIconImage(TaskRenderer.class,VCOIcons.WORKFLOWS.ELEMENT);
	
	/**
	 * Holds the CellEditorListener objects. The fire methods copy it into an array first, so a
	 * listener that removes itself while being notified does not disturb the loop.
	 */
	private Vector listeners = new Vector();
	/**
	 * Non-null only between getFigureEditorComponent and stop or cancel; validateContent needs it
	 * set.
	 */
	private WorkflowLinkFigure editedFigure;
	/**
	 * The last WorkflowLinkFigure passed to setupComponent; the UI uses it to draw the rollover
	 * link.
	 */
	private WorkflowLinkFigure drawingFigure;
	private JTextField textField;
	private boolean selected;
	private WorkflowItemLink m_wiLink;
	/**
	 * Reset on every setup; true when the link has a workflow but no linked workflow.
	 */
	boolean missingLinkedWorkflow = false;
	
	
	public WorkflowLinkRenderer()
	{		
		setLayout( new BorderLayout() );
		setOpaque(false);
				
		textField = new JTextField();
		textField.setBorder(null);
		// With the 2-pixel expansion the west strut is 22 pixels wide, which keeps the text clear
		// of the rounded left end and the icon drawn at x = 6.
		add( Box.createHorizontalStrut( 20 + (int)getExpansion() ), BorderLayout.WEST );
		
		add( Box.createHorizontalStrut( 2 + (int)getExpansion() ), BorderLayout.EAST );
		add( Box.createVerticalStrut(2), BorderLayout.SOUTH );
		add( Box.createVerticalStrut(2), BorderLayout.NORTH );
		textField.setOpaque(false);
		textField.setHorizontalAlignment( JTextField.CENTER );
		textField.setFont(VCOFonts.WORKFLOWEDITOR.WORKFLOWITEM);
		add(textField, BorderLayout.CENTER );
		textField.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					// The title is committed before focus moves; the later focusLost finds no
					// edited figure and does not commit again.
					stopCellEditing();
					textField.transferFocus();
					textField.setOpaque(false);
					textField.repaint();
				} 
			} );
		textField.addFocusListener(this);
		setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
		setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
		
		// The custom UI draws the figure shape behind the text field.
		setUI(new LinkedWorkflowPanelUI());
	}

	/**
	 * Colors and the missing-link flag are reset first, so nothing carries over from an earlier
	 * call. If the figure is not a WorkflowLinkFigure, the previous link, text and drawing figure
	 * stay in place.
	 */
	protected void setupComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked,boolean isEditor) 
	{	
		
		setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
		setForeground(WorkflowConstant.NORMAL_ITEM_FORGROUND);		

		Color fgColor = WorkflowConstant.NORMAL_ITEM_FORGROUND;
		missingLinkedWorkflow = false;
		
		if( figure instanceof WorkflowLinkFigure )
		{
			WorkflowLinkFigure tf = (WorkflowLinkFigure)figure;
			drawingFigure = tf;
			// The cast throws ClassCastException if the item is not a WorkflowItemLink.
			m_wiLink = (WorkflowItemLink)tf.getWorkflowItem();
			if (m_wiLink.getLinkedWorkflow() == null && m_wiLink.getWorkflow() != null)
				missingLinkedWorkflow = true;
			textField.setText( tf.getTitle() );
			if( tf.getColor() != null )
			{
				Color bgColor = tf.getColor();
				setBackground( bgColor );
				// The text color is picked to contrast with the figure's own background color.
				fgColor = ColorHelper.getBestForgroundColor(bgColor);
			}
		}
		
			
		selected = isSelected;
		if( isSelected )
			textField.setForeground( fgColor );
		else			
			textField.setForeground(fgColor);
		
		// In editor mode the field is opaque with a gray line border. In renderer mode it is
		// transparent, and its 1-pixel empty border takes the same space as the line border, so
		// the text does not shift when editing starts.
		if( isEditor )
		{
			textField.setOpaque(true);
			textField.setBorder( new LineBorder(UIUtils.dunesGrayBorder) );
		}
		else
		{
			textField.setOpaque(false);
			if (UIUtils.needLeopardRenderingFix()) 
				textField.setBackground(new Color(0,0,0,0));
			textField.setBorder( new EmptyBorder(1,1,1,1) );
		}
		
		
		/*
		 * overwrite colors if it is a marked task
		 */
		if( isMarked )
		{
			// Applied after the figure color, so a marked figure always shows the diagram's mark
			// color, or the default mark background when the diagram has none.
			if( diagram.getMarkColor() != null )
				setBackground(diagram.getMarkColor());
			else
				setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
		}
	}
	
	public Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked) 
	{
		setupComponent(diagram, figure, isSelected,isMarked,false);
		
		return this;
	}

	/**
	 * Grows the figure bounds by the expansion on every side. For example, a 100x30 figure at
	 * (10,10) becomes 104x34 at (8,8).
	 */
	public Rectangle2D getDecoratedBounds(  Diagram diagram,
	                                        Figure figure,
	                                        Rectangle2D rcBounds)
	{
		double expansion = getExpansion();

		rcBounds = figure.getBounds2D( rcBounds );
		rcBounds.setFrame( rcBounds.getX()-expansion,
			rcBounds.getY()-expansion,
			rcBounds.getWidth()+2*expansion,
			rcBounds.getHeight()+2*expansion);
		return rcBounds;
	}

	/**
	 * This 2-pixel margin sizes the side struts, the decorated bounds and the inset of every
	 * outline drawn by the UI.
	 */
	protected double getExpansion()
	{		
		return 2.0;
	}

	/* IMPLEMENTING FIGURE EDITOR */
	public Component getFigureEditorComponent( Diagram diagram,
	                                        Figure figure,
	                                        boolean isSelected)
	{
		// An edited figure is never shown as marked.
		setupComponent(diagram, figure, isSelected,false, true);
		if( figure instanceof WorkflowLinkFigure)
			editedFigure = (WorkflowLinkFigure)figure;
		else
			editedFigure = null;
		
		return this;
	}

	/* IMPLEMENTING ABSTRACT CELL EDITOR */
	public void cancelCellEditing()
	{
		// Drops the edited figure without touching its title.
		editedFigure = null;
		fireCancelEditing();
	}

	public boolean stopCellEditing()
	{
		// Needs editedFigure to be set, because validateContent calls it directly. The field is
		// cleared only after the listeners run.
		validateContent();
		fireEndEditing();
		editedFigure = null;
		return true;
	}
	
	protected void validateContent()
	{
		editedFigure.setTitle( textField.getText() );
	}
	
	/**
	 * Creates a new ChangeEvent for each listener, with this panel as the source.
	 */
	protected void fireCancelEditing()
	{
	//	Guaranteed to return a non-null array
		CellEditorListener[] ls = new CellEditorListener[listeners.size()];
		listeners.toArray(ls);
	// Process the listeners last to first, notifying
	// those that are interested in this event
		for (int i = ls.length-1; i > -1; i--) 
		{
			CellEditorListener listener = ls[i];
			ChangeEvent e = new ChangeEvent(this);
			listener.editingCanceled(e);
        }
	}		

	protected void fireEndEditing()
	{
	//	Guaranteed to return a non-null array
		CellEditorListener[] ls = new CellEditorListener[listeners.size()];
		listeners.toArray(ls);
	// Process the listeners last to first, notifying
	// those that are interested in this event
		for (int i = ls.length-1; i > -1; i--) 
		{
			CellEditorListener listener = ls[i];
			ChangeEvent e = new ChangeEvent(this);
			listener.editingStopped(e);
        }
	}		

	/**
	 * Returns the live text, which may differ from the figure's title until editing stops.
	 */
	public Object getCellEditorValue()
	{
		return textField.getText();
	}

	public boolean isCellEditable( EventObject anEvent )
	{
		// Only a mouse event with two or more clicks starts editing; single clicks and other
		// events never do.
		if( anEvent instanceof MouseEvent &&  ((MouseEvent)anEvent).getClickCount() > 1 )
			return true;
		else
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

	/* LAYOUT OF ABSTRACT CELL EDITOR (THIS) */
	private class InternalLayout implements LayoutManager
	{
		public InternalLayout()
		{
		}
		
	  	public void removeLayoutComponent(Component comp) 
	  	{
	  	}

	  	/**
	  	 * Gives the first child the full width inside the insets and its preferred height,
	  	 * centered vertically. For example, with a parent 30 high and a child 20 high, the child
	  	 * sits at y = 5.
	  	 */
	  	public void layoutContainer(Container parent)
		{
			if( parent.getComponentCount() > 0 )
			{
				Component cmp = parent.getComponent(0);
				Dimension pref = cmp.getPreferredSize();
				if( pref == null )
					pref = cmp.getMinimumSize();

				Insets ins = parent.getInsets();
				int xpos = ins.left;
				int ypos = 0;
				int wit = parent.getWidth()-(ins.left + ins.right);
				int hit = (int)pref.getHeight();
				int offY = (parent.getHeight()-hit)/2;
				ypos += offY;
				cmp.setBounds( xpos, ypos, wit, hit );				
			}
	  	}
	  
	  	public void addLayoutComponent(String name, Component comp) 
	  	{
	  		// combine all args to one single component
	  		removeAll();
	  		add(comp);
	  	}	  

	  	/**
	  	 * Returns the first child's minimum size, or null when the container is empty;
	  	 * preferredLayoutSize does the same.
	  	 */
	  	public Dimension minimumLayoutSize(Container parent) 
		{
			if( parent.getComponentCount() > 0 )
			{
				Component cmp = parent.getComponent(0);
				return cmp.getMinimumSize();
			}
			else
				return null;
		}

	  	public Dimension preferredLayoutSize(Container parent) 
		{
			if( parent.getComponentCount() > 0 )
			{
				Component cmp = parent.getComponent(0);
				return cmp.getMinimumSize();
			}
			else
				return null;
	  	}
	}

	/**
	 * @return Returns the selected.
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * @param selected The selected to set.
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public void paint(Graphics g) 
	{
		// Boolean.getBoolean is true only when that system property is set to "true". The hint is
		// put back to its default after the children are painted.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(g);
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}
	
	public class LinkedWorkflowPanelUI extends BasicPanelUI
	{
		public LinkedWorkflowPanelUI()
		{
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			super.paint(g, c);
			int size = 6;
			int offset = 4;
			// The diameter of the rounded left end, one less than the panel height.
			int circle = getHeight()-1;

			
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			int ext = (int)getExpansion();
			
			// The 5-pixel selection stroke is centered on the panel edges, so part of it falls
			// outside the component and only the inner half shows.
			if( ((WorkflowLinkRenderer)c).isSelected() )
			{
				int x = 0;
				int y = 0;
				Stroke stroke = new BasicStroke(5f);
				((Graphics2D)g).setStroke(stroke);
				g.setColor( WorkflowConstant.ITEM_SELECTION_COLOR );
				// Angles 90 to 270 draw only the left half of the circle.
				g.drawArc( ext,ext,circle-2*ext, circle-2*ext, 90, 180);
				g.drawLine( (circle/2),0, getWidth(), 0 );
				g.drawLine( (circle/2),getHeight()-1,getWidth()-ext, getHeight()-1 );
				g.drawLine( getWidth()-1-ext, ext,getWidth()-1-ext,  getHeight()-1-ext );
				stroke = new BasicStroke(1f);
				((Graphics2D)g).setStroke(stroke);
			}			
			
			
			
			// A full circle plus a rectangle that starts at the circle's middle form the filled
			// shape. With height 30 the circle is 25x25 at (2,2), and the rectangle starts at x =
			// 14 + 1 = 15.
			g.setColor( c.getBackground() );
			
			g.fillArc( ext,ext,circle-2*ext, circle-2*ext, 0, 360);
			g.fillRect( circle/2+ext/2, ext,getWidth()-(int)(circle/2.0)-ext-1, getHeight()-1-ext*2);
			
	
			g.setColor( WorkflowConstant.NORMAL_ITEM_FORGROUND );
			
			g.drawArc( ext,ext,circle-2*ext, circle-2*ext, 90, 180);
			g.drawLine( circle/2+ext/2,ext, getWidth()-ext-1, ext );
			g.drawLine( circle/2+ext/2,getHeight()-1-ext,getWidth()-ext-1, getHeight()-1-ext );
			g.drawLine(  getWidth()-ext-1, ext,getWidth()-ext-1,  getHeight()-ext-1 );
			// The stroke and composite are saved here because the missing-link branch changes
			// both.
			Stroke oldStroke = ((Graphics2D)g).getStroke();
			Composite oldComposite = ((Graphics2D)g).getComposite();
			if (((WorkflowLinkRenderer)c).missingLinkedWorkflow)
			{
				g.setColor(new Color(255,0,0,200));
				// Dashes 5 pixels long with 3-pixel gaps.
				Stroke stroke = new BasicStroke(1.5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,5f,new float[]{5f,3f},0f);
				((Graphics2D)g).setStroke(stroke);
				// The red line runs 6 pixels above the bottom, from x = 26 to 6 pixels before the
				// right edge. The 0.2 alpha set next makes the icon faint.
				g.drawLine( 26, getHeight()-6,getWidth()-6, getHeight()-6 );
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.2f));
			}

			
			if( m_wiLink != null && m_wiLink.getLinkedWorkflowId() != null )
			{
				int x = 4 + ext; 
				// The icon is centered vertically, then moved up one pixel.
				int y = (getHeight() - _workflowIcon.getIconHeight()) /2 -1;					
				
				g.drawImage(_workflowIcon.getImage(),x,y,null);					
			
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f));
			}
			((Graphics2D)g).setComposite(oldComposite);
			((Graphics2D)g).setStroke(oldStroke);

			// Drawn after the stroke and composite are restored, so validation marks and rollover
			// links are never faded.
			RendererHelper.displayValidationInfo(g, c, m_wiLink);
			ConnectionRolloverHelper.drawRolloverLink(g,drawingFigure);
			
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		}
	}

	public void focusGained(FocusEvent e) 
	{

	}

	/**
	 * Moving focus away commits the text just as Enter does, but only while a figure is being
	 * edited.
	 */
	public void focusLost(FocusEvent e) 
	{
		if( e.getSource() == textField && editedFigure != null )
			stopCellEditing();
	}
	
	/**
	 * Lays out the children, then paints each one translated to its own position. Translating back
	 * after each child keeps the offsets from adding up.
	 */
	@Override
	protected void printChildren(Graphics g)
	{
		doLayout();
		Component[] cmps = getComponents();
		for( int i=0; i<cmps.length; i++ )
		{
			Component c = cmps[i];
			g.translate(c.getX(),c.getY());
			c.paint(g);
			g.translate(-c.getX(),-c.getY());
		}
	}
}
