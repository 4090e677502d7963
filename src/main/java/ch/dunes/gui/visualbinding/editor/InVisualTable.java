/*
 * Lets the user draw bindings between tables by drag and drop: a JTable that acts as both drag
 * source and drop target, whose rows hold ScriptModuleParameters, Attributes or BindingElements
 * depending on the model type. A drag gesture wraps the selected row's value in a transferable,
 * sets the table-type flag on the shared binding model and records a start point on the enclosing
 * VisualView. dragOver moves the stop point to the hovered cell and has the view paint the
 * connecting line. drop either rewrites a BindingElement from a BindingVariable or, for bindings
 * dropped on columns 0 or 1, opens a dialog that creates a new parameter or attribute. The
 * table-type flag is the shared state that lets a target accept a drag, and drop and dragDropEnd
 * clear it. The casts on getParent chains require the table to sit in a viewport inside a scroll
 * pane, with a VisualView four levels up.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.AttributeTransferable;
import ch.dunes.gui.visualbinding.attribute.InAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.InAttributeVisualDropScrollPane;
import ch.dunes.gui.visualbinding.bindings.BindingTransferable;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterVisualDropScrollPane;
import ch.dunes.gui.visualbinding.parameter.ParameterTransferable;
import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.InOutElementCreator;
import ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The table with the In-Parameters and In-Attributes.
 * Bindings between Attributes --> In-Attributes and In-Parameters --> In-Parameters can be dragged.
 */
public class InVisualTable extends JTable implements DropTargetListener, DragGestureListener, DragSourceListener, Autoscroll
{
	/**
	 * Attributes
	 */
	private VisualTableModel model;
    private Vector m_bindings;
    /**
     * Binding table model shared with the parameter and attribute tables; its table-type flag and
     * remembered row (setRowBE) carry drag state from the source table to the drop target.
     */
    private InBindingTableModel inBTM;
    /**
     * Pixel band near the visible edges; getAutoscrollInsets uses it as the inset and autoscroll
     * uses it to choose between scrolling up and down.
     */
    private final static int AUTOSCROLL_MARGIN = 50;
    /**
     * Starts false, so no drag can begin until setEditable(true) is called.
     */
    private boolean editable;
    private DragSource dragSource;
    private DropTarget target;
    /**
     * Both borders are 2 pixels wide, so swapping the focus border for the empty border on the
     * scroll pane never changes its insets or shifts the table.
     */
    private Border focusSelectionBorder;
    private Border noSelectionBorder;
    /**
     * Re-read from the hierarchy in dragOver, dragExit and drop: the table's parent is the
     * viewport and its parent is this scroll pane.
     */
    private JScrollPane parent;
    /**
     * Holds the start and stop coordinates of the line drawn between tables; every set call passes
     * coordinates converted into this panel's space.
     */
    private VisualView parentPanel;
    
    /**
     * Resource bundle lookup; drop uses it only for the DUPLICATE_NAME message shown when a chosen
     * name is already taken.
     */
    private static Localizator _localizator = new Localizator(InVisualTable.class.getClassLoader(), 
            "ch/dunes/gui/visualbinding/editor/VisualBinding");

    /**
     * Constructor
     * @param m the VisualTableModel
     * @param bm the TableModel for the Binding-Table
     */
    public InVisualTable(VisualTableModel m, InBindingTableModel bm)
    {
        super(m);
        // Assigned before initialize runs, because initialize passes inBTM to TableExportCell and
        // tests the type of model.
        m_bindings = new Vector();
        model = m;
        inBTM = bm;
        initialize();
    }

    /**
     * Initializes the InVisualTable.
     */
    public void initialize()
    {
        // The model must have at least three columns, since columns 0 to 2 are fetched by index
        // here and in the drag handlers.
        getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
        getColumnModel().getColumn(1).setCellRenderer(new VMATableCellToolTip());
        getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());
        getTableHeader().setDefaultRenderer(new VMASortableTableHeader());
        // Installed after the generic renderers; the drag handlers repeat this same
        // renderer-then-install sequence to restore the table after a highlight.
        TableExportCell.installInTable(this, inBTM);
        
        setBackground(UIUtils.dunesControlBackground);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));  
        setRowSelectionAllowed(true);
        
        dragSource = DragSource.getDefaultDragSource();
        // Gestures on this table are reported to dragGestureRecognized, which starts no drag
        // unless the table is editable.
        dragSource.createDefaultDragGestureRecognizer(this,  DnDConstants.ACTION_COPY_OR_MOVE, this);
        // Registered active with this table as listener; setEditable later deactivates it or sets
        // its default actions.
        target = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap());
        
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
            	// Rebuilds the same selection one row at a time; clearing and re-adding fires
            	// fresh selection events, so the selected rows repaint once the table has focus.
            	int[] sel = getSelectedRows();
            	getSelectionModel().clearSelection();     
                for (int i = 0; i < sel.length; i++)
                {
                	final int index = sel[i];
                    getSelectionModel().addSelectionInterval(index, index);
                }                
            }
        });
        
        // Parameter and attribute tables narrow column 2, where bindings are dropped; other models
        // narrow column 0, where parameters and attributes are dropped.
        if (model instanceof InParameterTableModel || model instanceof InAttributeTableModel)
        	setColumnSize(2);
        else 
            setColumnSize(0);
        
        focusSelectionBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder, 2);        
        noSelectionBorder = new EmptyBorder(2, 2, 2, 2);
    }
    
    /**
     * Sets size of columns.
     * @param column the index of the column
     */
    public void setColumnSize(int column)
    {
		// The column is held between 6 and 8 pixels wide, so the user cannot widen it by resizing.
		getColumnModel().getColumn(column).setPreferredWidth(8);
		getColumnModel().getColumn(column).setMaxWidth(8);
		getColumnModel().getColumn(column).setMinWidth(6);
    }
    
    /**
     * The tooltips.
     */
    private class VMATableCellToolTip extends VMATableCell
    {
        /**
         * Same cell as VMATableCell, plus a per-cell tooltip taken from the model's
         * getToolTipValue for that row and column.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            JComponent cmp = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            cmp.setToolTipText(model.getToolTipValue(row, column));
            return cmp;
        }
    }

    /**
     * Is called when a Drag enters the current InVisualTable.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // The drop target takes focus first, so the focus listener repaints its selection during
        // the drag.
        requestFocus();
        
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        } catch (UnsupportedFlavorException e1)
        {
            // Without the visual flavor the method returns without accepting or rejecting; after
            // an IOException dragged stays null and the final else rejects.
            e1.printStackTrace();
            return;
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
        
        // Only three source/target pairs are accepted, and each one only while inBTM's table type
        // is on, which dragGestureRecognized of an InVisualTable sets: parameter or attribute onto
        // a binding table, or binding element onto a parameter or attribute table.
        if (dragged instanceof ScriptModuleParameter && model instanceof InBindingTableModel)
        {        	
           if(inBTM.isTableType())
           {
        	   final ScriptModuleParameter parameter = (ScriptModuleParameter) dragged;
               final String typeParameter = parameter.getType().toLowerCase();
               
        	   // Highlights column 0 with the lowercased type of the dragged parameter;
        	   // dropActionChanged, dragExit and drop put the normal renderer back.
        	   InDNDTableCell.installInTable(this, typeParameter, 0);
        	   repaint();
           }
           else dtde.rejectDrag();        
        }
        
        else if (dragged instanceof Attribute && model instanceof InBindingTableModel)
        {        	
           if(inBTM.isTableType())
           { 
        	   final Attribute parameter = (Attribute) dragged;
               final String typeParameter = parameter.getType().toLowerCase();
               
        	   InDNDTableCell.installInTable(this, typeParameter, 0);
        	   repaint();
           }
           else dtde.rejectDrag(); 
        }
    	
        else if ((dragged instanceof BindingElement && model instanceof InAttributeTableModel) ||
        		(dragged instanceof BindingElement && model instanceof InParameterTableModel) ) //for ChangeGUI
        {
           if(inBTM.isTableType())
           {
        	   final BindingElement parameter = (BindingElement) dragged;
               final String typeParameter = parameter.getType().toLowerCase();
        	   
        	   // Bindings dropped on the parameter or attribute tables go to column 2, so the
        	   // highlight goes there. dragExit and drop restore the normal renderer of column 2.
        	   InDNDTableCell.installInTable(this, typeParameter, 2);
        	   repaint();
           }
           else dtde.rejectDrag();        
        }
        else dtde.rejectDrag();
    }

    /**
     * Is called, when a drag moves over the current InVisualTable.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {   
    	requestFocus();
//  Set Box Rectangle
    	parent = (JScrollPane) this.getParent().getParent();  
    	parentPanel = (VisualView) this.getParent().getParent().getParent().getParent();
    	
        // Both indexes are -1 when the pointer is outside any cell.
        final int row = rowAtPoint( dtde.getLocation());
        final int col = columnAtPoint(dtde.getLocation());
        
        // Top-left corner of the hovered cell, spacing included; rect supplies the size used to
        // move it to an edge midpoint.
        Point point = this.getCellRect(row,col,true).getLocation();
        Rectangle rect = this.getCellRect(row,col,true);  	 
    	   	
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        } catch (UnsupportedFlavorException e1)
        {
            e1.printStackTrace();
            return;
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
          
        // On a binding table only column 0 can take a parameter; any other column clears the
        // selection, collapses the line and rejects.
        if (dragged instanceof ScriptModuleParameter && model instanceof InBindingTableModel)
        {	
        	//position rectangle if model is a InBindingTableModel
        	  if (inBTM.isTableType() && col == 0)
          	  {
        		  // Accepted first, then overridden by rejectDrag below when the types differ,
        		  // because the last call decides the drag state.
        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        		  
        		  final ScriptModuleParameter parameter = (ScriptModuleParameter) dragged;
                  final String typeParameter = parameter.getType().toLowerCase();
                  
                  // Column 0 of a binding table holds a BindingElement; types are compared in
                  // lowercase, so "String" and "string" match.
                  BindingElement newOne = (BindingElement) model.getVisualValueAt(row, col);
                  String typeBindings = newOne.getType().toLowerCase();
                  
                  setRowSelectionInterval(row, row);
                  setColumnSelectionInterval(col, col);

          		  if (model instanceof InBindingTableModel)
          		  {	         	 
             		  if (!typeParameter.equals(typeBindings))
                  	  {
             			  setLine();
                 		  dtde.rejectDrag();
                  	  }  
                      else 
                      {
                     	  // The start point is set to itself, so it stays where
                     	  // dragGestureRecognized placed it in the source table.
                     	  parentPanel.setSelectStartX(parentPanel.getSelectStartX());
                     	  parentPanel.setSelectStartY(parentPanel.getSelectStartY());
                     	   
      				      // Moves to the left edge midpoint of the cell: a cell at y 40 with
      				      // height 20 gives y 50.
      				      point.translate(0, rect.height/2);
  				     
                     	  // Converted into VisualView coordinates, so the line can cross from one
                     	  // table's area into the other's.
                     	  parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());    
                     	  parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
                     	        	  
                     	  parentPanel.paintInRectangle();
                      }                 		  
          		  }
          	  }
        	  else
        	  { 
        		  clearSelection();
        		  setLine();
        		  dtde.rejectDrag(); //for ChangeGUI
        	  }
        }
        
        else if (dragged instanceof Attribute && model instanceof InBindingTableModel)
        {	
        	//position rectangle if model is a InBindingTableModel
        	  if (inBTM.isTableType() && col == 0)
          	  {
        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        		  
        		  final Attribute parameter = (Attribute) dragged;
                  final String typeParameter = parameter.getType().toLowerCase();
                  
                  BindingElement newOne = (BindingElement) model.getVisualValueAt(row, col);
                  String typeBindings = newOne.getType().toLowerCase();
                  
                  setRowSelectionInterval(row, row);
                  setColumnSelectionInterval(col, col);
                 
                  if (!typeParameter.equals(typeBindings))
              	  {
                	  setLine();
                      dtde.rejectDrag();
               	  }  
                  else 
                  {
                      parentPanel.setSelectStartX(parentPanel.getSelectStartX());
                      parentPanel.setSelectStartY(parentPanel.getSelectStartY());
                     	   
      				  point.translate(0, rect.height/2);
  				     
                      parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX()); 
                      parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
                     	        	  
                      parentPanel.paintInRectangle();
                  }                 		  
          	  }
        	  else
        	  { 
        		  clearSelection();
        		  setLine();
        		  dtde.rejectDrag(); //for ChangeGUI
        	  }
        }
        	
        else if ((dragged instanceof BindingElement && model instanceof InAttributeTableModel) ||
        		(dragged instanceof BindingElement && model instanceof InParameterTableModel))//for ChangeGUI
        {
        	// A binding dragged onto a parameter table either targets column 2, binding to an
        	// existing parameter, or columns 0 and 1, creating a new parameter.
        	if (model instanceof InParameterTableModel)
        	{
	        	//position rectangle
	        	  if (inBTM.isTableType() && col == 2)
	          	  {
	        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	        		  
	        		  final BindingElement parameter = (BindingElement) dragged;
	        		  final String typeParameter = parameter.getType().toLowerCase();
	        		  String typeBindings = null;
                      // Column 2 of a parameter table holds a ScriptModuleParameter, whose type
                      // must equal the binding's type, ignoring case.
                      ScriptModuleParameter newOne = (ScriptModuleParameter) model.getVisualValueAt(row, col);
                      typeBindings = newOne.getType().toLowerCase();
	            	  
	            	  setRowSelectionInterval(row, row);
	                  setColumnSelectionInterval(col, col);

             		  // The focus border is removed over column 2, so only the line marks the
             		  // target; the check compares identity with the field.
             		  if (parent.getBorder() != noSelectionBorder)
 	       	           {
 	        				parent.setBorder(noSelectionBorder);    
 	        				parent.repaint();
 	        		   }
             		  
                	  if(!typeParameter.equals(typeBindings))
                	  {
                		  setLine();
		            	  dtde.rejectDrag();
                	  }  
	            	  else 
	                  {
	                      parentPanel.setSelectStartX(parentPanel.getSelectStartX());
	                      parentPanel.setSelectStartY(parentPanel.getSelectStartY());    
	      				  // Moves to the right edge midpoint: a rect at x 200, y 40, width 8,
	      				  // height 20 gives (208, 50), matching where the gesture sets the start
	      				  // point on these tables.
	      				  point.translate(rect.width, rect.height/2); 
	                      parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());    
	                      parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
	                      parentPanel.paintInRectangle();
	         		  }            	  
	          	  }
	        	  //Highlight
	        	  else if (inBTM.isTableType() && col == 0 || inBTM.isTableType() && col == 1)
	        	  {	        		  
	        		  setLine();
	        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	        		  
	        		  // The whole scroll pane gets the focus border to show that the drop creates
	        		  // a new entry, and the line is collapsed by setLine.
	        		  if (parent.getBorder() != focusSelectionBorder)
	        		  {
	        			  parent.setBorder(focusSelectionBorder);    
	        			  parent.repaint();
	        		  }  
	        		  clearSelection();
	        	  }	        	  
	        	  else dtde.rejectDrag();        	  
        	}
        	
        	//Now the InAttributeTabs
        	else if (model instanceof InAttributeTableModel)
        	{
	        	//position rectangle
	        	  if (inBTM.isTableType() && col == 2)
	          	  {
	        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	        		  
	        		  final BindingElement parameter = (BindingElement) dragged;
	        		  final String typeParameter = parameter.getType().toLowerCase();
	        		  String typeBindings = null;
                      Attribute newOne = (Attribute) model.getVisualValueAt(row, col);
                      typeBindings = newOne.getType().toLowerCase();
	            	  
	            	  setRowSelectionInterval(row, row);
	                  setColumnSelectionInterval(col, col);

             		  if (parent.getBorder() != noSelectionBorder)
 	       	           {
 	        				parent.setBorder(noSelectionBorder);    
 	        				parent.repaint();
 	        		   }
             		  
             	  if(!typeParameter.equals(typeBindings))
	            	  {
	            		  setLine(); 
	            		  dtde.rejectDrag();
	            	  }  
	            	  else 
	                  {
	                      parentPanel.setSelectStartX(parentPanel.getSelectStartX());
	                      parentPanel.setSelectStartY(parentPanel.getSelectStartY());    
	      				  point.translate(rect.width, rect.height/2); 
	                      parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());    
	                      parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
	                      parentPanel.paintInRectangle();
	         		  }            	  
	          	  }
	        	  //Highlight in
	        	  else if (inBTM.isTableType() && col == 0 || inBTM.isTableType() && col == 1)
	        	  {	        		 	        
	        		  setLine();
	        		  dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	        		  
	        		  if (parent.getBorder() != focusSelectionBorder)
	        		  {
	        			  parent.setBorder(focusSelectionBorder);
	        			  parent.repaint();
	        		  }  
	        		  clearSelection();
	        	  }	        	  
	        	  else dtde.rejectDrag();        	  
        	}	
        }
        else dtde.rejectDrag();
    }

    /**
     * Is called, when the drop action changes in the current InVisualTable.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    	// Resets only column 0 and the export cell, removing the highlight that dragEnter installs
    	// on binding tables.
    	clearSelection();
        getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
        TableExportCell.installInTable(this, inBTM);
        repaint();
    }

    /**
     * Is called, when the drag exits the current InVisualTable.
     */
    public void dragExit(DropTargetEvent dte)
    {
    	// Clear the border and the rectangles
    	  this.parent = (JScrollPane) this.getParent().getParent();
    	  // Clears the focus border, resets columns 0 and 2 (the two columns dragEnter can
    	  // highlight) and collapses the line; drop also calls this with its DropTargetDropEvent.
    	  this.parent.setBorder( noSelectionBorder);	
    	  this.parent.repaint();
    	  clearSelection();
          getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
          getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());
          TableExportCell.installInTable(this, inBTM);
          repaint();       
          setLine();
    }

    /**
     * Is called, when the drag ends.
     */
    public void drop(DropTargetDropEvent e)
    {
        // These indexes choose the target cell; the column decides which kind of drop, if any,
        // takes place.
        final int row = rowAtPoint(e.getLocation());
        final int col = columnAtPoint(e.getLocation());
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
        DataFlavor flavors[] = e.getCurrentDataFlavors();
        boolean dropped = false;
        Transferable tr = e.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        } catch (UnsupportedFlavorException e1)
        {
            e1.printStackTrace();
            e.rejectDrop();
            // Resets the visuals through dragExit and returns early, so the cleanup at the end of
            // this method does not run.
            this.dragExit(e);
            return;
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
        
        // Parameter or attribute on column 0: the parameter becomes the binding source and the
        // BindingElement in that row is rewritten through addBinding; on other columns dropped
        // stays false.
        if (dragged instanceof ScriptModuleParameter)
        {
        	if (col == 0)
        	{
        		dropped = true;
        		e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);        		
                String bufferResult = null;
                BindingVariable bv = null;
                
                // Builds the BindingVariable from the dragged parameter; addBinding copies its
                // name, type and not-bound state into the BindingElement.
                bv = BindingVariable.createInputParameterBinding((ScriptModuleParameter) dragged);                
                BindingElement newOne = (BindingElement) model.getVisualValueAt(row, col);
               
                this.addBinding(bv, newOne, row);
        	}      	
       }
        
        else if (dragged instanceof Attribute)
        {
        	if (col == 0)
        	{
        		dropped = true;
        		e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);        		
                String bufferResult = null;
                BindingVariable bv = null;
                
                bv = BindingVariable.createPAttributeBinding((Attribute) dragged);                
                BindingElement newOne = (BindingElement) model.getVisualValueAt(row, col);
               
                this.addBinding(bv, newOne, row);
        	}      	
       }

//    for ChangeGUI
        else if (dragged instanceof BindingElement)
        {        
           // Binding on column 2: the parameter or attribute under the pointer becomes the binding
           // source for the dragged BindingElement.
           if (col == 2)
           {
              dropped = true;
        	  e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);           
              String bufferResult = null;
              
              BindingVariable bv = null;
              if (model instanceof InParameterTableModel)
              {           
            	  bv = BindingVariable.createInputParameterBinding((ScriptModuleParameter)
            			  												  model.getVisualValueAt(row, col));
               }
              if (model instanceof InAttributeTableModel)
              {              
            	  bv = BindingVariable.createPAttributeBinding((Attribute)
            			  												  model.getVisualValueAt(row, col));
              }
              
              // The element is removed from the binding model's vector and reinserted at the row
              // recorded when the drag began, so a binding dragged from row 3 returns to row 3
              // with new values.
              final Vector v = inBTM.getParameter();
              final BindingElement newOne = (BindingElement) dragged;
              v.remove(newOne);
              
              if (bv != null)
              {                  
                  // An explicitly unbound variable clears the export name; otherwise the export
                  // name is the variable's name. The type is copied in both cases.
                  if(bv.isExplicitlyNotBound())
                  {            
                     	newOne.setExportName(null);
                     	newOne.setExplicitlyNotBound(true);
                   }
                   else
                   {            
                  		newOne.setExplicitlyNotBound(false);
                        newOne.setExportName(bv.getName());
                   }            
                   newOne.setType(bv.getType());               
                   v.insertElementAt(newOne, inBTM.getRowBE());
                   inBTM.setParameter(v);
                }
              // Fired even when bv stays null, which happens when the model is neither a parameter
              // nor an attribute table.
              inBTM.fireTableDataChanged();
           }
           
           //Drag Binding on On-Parameter / On-Attribute JTable  
           //different tables are managed
           
           else if (col == 0 || col == 1)
       	   {
       			   dropped = true;
       			   e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
       			   BindingElement newOne = (BindingElement) dragged;
       			   //InAttributes
        	       if (model instanceof InAttributeTableModel)
                   {
                   		Frame frame = UIUtils.getParentFrame(this);          
                        InAttributeVisualDropScrollPane attributeScrollPane = (InAttributeVisualDropScrollPane) parent;
                        // Proposes a name derived from the binding's local name; the same call is
                        // passed again to the dialog as the initial name.
                        attributeScrollPane.getNextParameter(newOne.getLocalName());
                        
                        final Workflow workFlow = attributeScrollPane.getWorkflow();
                        // The dialog validates typed names with checkDuplicateParameterName on the
                        // workflow, using a null first argument.
                        InOutElementCreatorDelegate delegate = new InOutElementCreatorDelegate()
                        {                            
                            public boolean isElementNameValid(InOutElementCreator creator, String name)
                            {
                                return workFlow.checkDuplicateParameterName(null, name);
                            }
                        };
                        InOutElementCreator.Result result = InOutElementCreator.chooseElement(frame, delegate, 
                        		attributeScrollPane.getNextParameter(newOne.getLocalName()), newOne, "Attribute Name", 4, true, 
                        			(IVSOFactoryClient) workFlow.getFactory(), true);            
                        // A null result adds nothing.
                        if (result != null)
                        {	//add only if the name is not taken yet
                            // A second duplicate check against the scroll pane; a taken name makes
                            // the table blink with the localized DUPLICATE_NAME text.
                            if(!attributeScrollPane.checkDuplicateName(result.name))
                            {
                            		attributeScrollPane.addNewAttribute(newOne, newOne.getType(), result.name, newOne.getDescription(), result.value, true);
                            }
                            else ComponentBlinker.doBlinking(((InAttributeTableModel) model).getInTable(), 
                            					_localizator.getResourceString("DUPLICATE_NAME"));
                        }
                    }
        	       //InParameters
                   if (model instanceof InParameterTableModel)
                   {
                       Frame frame = UIUtils.getParentFrame(this);          
                       // Same flow as the attribute branch: dialog, then a duplicate check, then
                       // addNewParameter, which receives no value from the result.
                       InParameterVisualDropScrollPane parameterScrollPane = (InParameterVisualDropScrollPane) parent;
                       parameterScrollPane.getNextParameter(newOne.getLocalName());
                       
                       final Workflow workFlow = parameterScrollPane.getWorkflow();
                       InOutElementCreatorDelegate delegate = new InOutElementCreatorDelegate()
                       {                            
                           public boolean isElementNameValid(InOutElementCreator creator, String name)
                           {
                               return workFlow.checkDuplicateParameterName(null, name);
                           }
                       };
                       InOutElementCreator.Result result = InOutElementCreator.chooseElement(frame, delegate, 
                    		   parameterScrollPane.getNextParameter(newOne.getLocalName()), newOne, "Parameter Name", 2, true, 
                       			(IVSOFactoryClient) workFlow.getFactory(), true);            
                       if (result != null)
                       {	//add only if the name is not taken yet
	                           if(!parameterScrollPane.checkDuplicateName(result.name))
	                           {
	                           		parameterScrollPane.addNewParameter(newOne, newOne.getType(), result.name, newOne.getDescription(), true);
	                           }
	                           else 
	                        	   ComponentBlinker.doBlinking(((InParameterTableModel) model).getTable(), 
	       	        					_localizator.getResourceString("DUPLICATE_NAME"));
                       }	                      
                   }
       	   }
        }  
        else
        {
            // Rejects any other transferable, but execution continues to dropComplete(false) and
            // the full reset below.
            e.rejectDrop();
            this.dragExit(e);
        }
        // Reports success only when one of the column branches above set dropped.
        e.dropComplete(dropped);
        
        //Setting Selection
        setRowSelectionInterval(row, row);
        
        //Reset the cell renderers
        getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
        // All three columns are reset, because the highlight may sit in column 0 or in column 2.
        getColumnModel().getColumn(1).setCellRenderer(new VMATableCellToolTip());
        getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());
	    TableExportCell.installInTable(this, inBTM);
        // Walks up to the outermost JPanel ancestor, since each later match replaces the earlier
        // one, so the whole area of the line repaints; if none exists an unattached panel is
        // repainted.
        JPanel parent = new JPanel();
        Component c = this;  
        for( ; c != null; c = c.getParent()) 
        {	
            if (c instanceof JPanel)
        		{
            		parent = (JPanel) c;
        		}
        }
        parent.repaint();        
        repaint();
        
        //repaint and unmark Back ground of components and set Types
        inBTM.setTableType(false);        
        // The local JPanel named parent shadows the field, so this.parent is required here.
        this.parent = (JScrollPane) this.getParent().getParent();  
	    this.parent.setBorder(noSelectionBorder);        
	    this.parent.repaint();       
        setLine();
    }

    /**
     * Is called, when the user enters into a drag gesture.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
    	// Row and column come from the current selection, not from the gesture point.
    	parentPanel = (VisualView) this.getParent().getParent().getParent().getParent();            
        int row = getSelectedRow();
        int col = getSelectedColumn();
        
        Transferable transferable = null;
        
        // Only editable tables start drags; each model type wraps its selected value in the
        // matching transferable.
        if (isEditable())
        {
        	if (model instanceof InParameterTableModel)
        	{ 
            final ScriptModuleParameter param = (ScriptModuleParameter) model.getVisualValueAt(row, col);
            transferable = new ParameterTransferable(param);           
            
            //in binding model !!! 
            inBTM.setTableType(true); 
            
            // Start point at the right edge midpoint of column 2, where dragOver ends lines that
            // come from a binding table.
            Rectangle rect = this.getCellRect(row,2,true);
            Point point = this.getCellRect(row,2,true).getLocation();
  			   
			point.translate(rect.width, rect.height/2);
			
        	parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
        	parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());        	
        	}
           
        	if (model instanceof InAttributeTableModel)
        	{ 
            final Attribute param = (Attribute) model.getVisualValueAt(row, col);
            transferable = new AttributeTransferable(param);           
            
            //in binding model !!!
            inBTM.setTableType(true); 
            
            Rectangle rect = this.getCellRect(row,2,true);
            Point point = this.getCellRect(row,2,true).getLocation();
  			   
			point.translate(rect.width, rect.height/2);
			
        	parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
        	parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());        	
        	}
        	
            if (model instanceof InBindingTableModel)
            { 
            final BindingElement param = (BindingElement) model.getVisualValueAt(row, col);
            transferable = new BindingTransferable(param);           
                    
            this.inBTM.setTableType(true); //TableType on
            // Remembers the dragged row so that a drop on column 2 can reinsert the rewritten
            // BindingElement at the same index.
            this.inBTM.setRowBE(row);
            
 			Rectangle rect = this.getCellRect(row,0,true);
  			Point point = this.getCellRect(row,0,true).getLocation();

  			// Binding tables start the line at the left edge midpoint of column 0, matching where
  			// parameter and attribute drags end on them.
  			point.translate(0, rect.height/2);
  			
        	parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
        	parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
            }
        }
        if (transferable != null)
        {
            // This table is passed as the DragSourceListener, so the cursor callbacks below and
            // dragDropEnd run for this drag.
            dge.startDrag(DragSource.DefaultMoveNoDrop, transferable, this);
            
            // Stop equals start, so the view first paints a zero-length line until dragOver moves
            // the stop point.
            parentPanel.setSelectStopX(parentPanel.getSelectStartX());
        	parentPanel.setSelectStopY(parentPanel.getSelectStartY());  
        	
        	parentPanel.paintInRectangle();
        }
    }

    /**
     * The copy cursor is shown while over a target, whatever the drop action.
     */
    public void dragEnter(DragSourceDragEvent dsde)
    {
    	 dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);        
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
    	dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
    }

    /**
     * Changing the drop action during a drag clears the table-type flag, after which targets
     * reject the drag.
     */
    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    	dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
        inBTM.setTableType(false); //in binding Model !!!
    }

    public void dragExit(DragSourceEvent dse)
    {
        dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);          
    }

    /**
     * Runs in the source table once the drag ends, dropped or not, restoring column 0 and clearing
     * the table-type flag.
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        clearSelection();
        getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
        TableExportCell.installInTable(this, inBTM);        
        repaint(); 
        inBTM.setTableType(false);
    }
  
  
    /**
     * Adds the new binding to the VisualTable...
     * @param bv the BindingVariable
     * @param newOne the 'to binding'
     * @param row 
     */
    public void addBinding(BindingVariable bv, BindingElement newOne, int row)    
    {
        // Works on the vector of this table's model: the element is removed, updated and inserted
        // at row, so dropping on row 2 leaves it at index 2; Vector.remove drops the first equal
        // element.
        final Vector v = model.getParameter();
        
        v.remove(newOne);
        
        if (bv != null)
        {                  
            // When bv is null the element is still removed from v, but neither updated nor
            // reinserted, and setParameter is skipped.
            if(bv.isExplicitlyNotBound())
            {            
            	newOne.setExportName(null);
            	newOne.setExplicitlyNotBound(true);
             }
             else
             {            
            	 newOne.setExplicitlyNotBound(false);
            	 newOne.setExportName(bv.getName());
             }
             
             newOne.setType(bv.getType());
             
             v.insertElementAt(newOne, row);
             model.setParameter(v);
        }
        model.fireTableDataChanged();
    }
   
    /**
     * Called by autoscrolling.
     */
    public void autoscroll(Point pt)
    {
       // pt is in table coordinates and bounds.y is negative once scrolled, so pt.y + bounds.y is
       // the position inside the viewport.
       Rectangle bounds = getBounds();
       int row = rowAtPoint(pt);
       int column = columnAtPoint(pt);
            
       if (row < 0)
            return;
       
       // Near the top it steps one row up, otherwise one row down: bounds.y -200 and pt.y 230 give
       // 30, which is at most 50, so it scrolls up.
       if (pt.y + bounds.y <= AUTOSCROLL_MARGIN)
       {
           if (row > 0)
           {
               --row;
           }
       } 
       else 
       {
           // Clamped so that the row stays within 0 to getRowCount() - 1.
           if (row < getRowCount() - 1)
           {
               ++row;
           }
       }
       
       scrollRectToVisible(getCellRect(row , 0, true));
    }

    public Insets getAutoscrollInsets()
    {      
       // Insets are measured from the table's full bounds, so the band lies 50 pixels inside the
       // visible edges: view.y 0 and scroll.y -200 give a top inset of 250.
       final Rectangle scroll = getBounds();
       final Rectangle view = this.getParent().getBounds();
       return new Insets(view.y - scroll.y + AUTOSCROLL_MARGIN,
            view.x - scroll.x + AUTOSCROLL_MARGIN,
            scroll.height - view.height - view.y + scroll.y + AUTOSCROLL_MARGIN,
            scroll.width - view.width - view.x + scroll.x + AUTOSCROLL_MARGIN);
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Switches drag and drop on or off as a whole: the drag source listener, the drop target's
     * activity and its default actions, and the selection mode.
     */
    public void setEditable(boolean enabled)
    {
        this.editable = enabled;
      
        if (!enabled)
        {  
            // The default DragSource is shared, so while this listener is added its callbacks also
            // run for other drags started through it.
            dragSource.removeDragSourceListener(this);
            target.setActive(false);  
            target.setDefaultActions(DnDConstants.ACTION_NONE);
            
            // When disabled, binding tables keep multiple selection and the other tables allow a
            // single row.
            if(model instanceof InBindingTableModel)
            {getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);}
            else getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
        }
        else 
        {
            dragSource.addDragSourceListener(this);
            target.setActive(true);
            target.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
            getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }  
    }
    
    /**
     * Collapses the line by setting the stop point to the start point; callers use it to hide the
     * line while a drop is refused or finished.
     */
    public void setLine()
    {
	    parentPanel = (VisualView) this.getParent().getParent().getParent().getParent(); 
	    parentPanel.setSelectStartX(parentPanel.getSelectStartX());
	    parentPanel.setSelectStartY(parentPanel.getSelectStartY());
	    
    	parentPanel.setSelectStopX(parentPanel.getSelectStartX());
    	parentPanel.setSelectStopY(parentPanel.getSelectStartY());          
    	parentPanel.paintInRectangle();
    }
    
}
