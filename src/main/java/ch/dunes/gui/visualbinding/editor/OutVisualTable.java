/*
 * A table that serves as both a drag source and a drop target for connecting output bindings to
 * workflow parameters or attributes in a visual editor. A drag starts in dragGestureRecognized,
 * which sets the table-type flag on the shared binding model and fixes the start point of a line
 * drawn by the enclosing VisualView. dragEnter and dragOver on the receiving table accept only
 * while that flag is set, the target column fits the model, and the lowercased types match; a
 * match moves the line's end to the hovered cell. drop either rebinds a binding element or opens a
 * dialog to create a new parameter or attribute. drop and dragDropEnd then clear the flag and
 * restore the renderers.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.AttributeTransferable;
import ch.dunes.gui.visualbinding.attribute.OutAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.OutAttributeVisualDropScrollPane;
import ch.dunes.gui.visualbinding.bindings.BindingTransferable;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterVisualDropScrollPane;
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
 * One class handles both sides of drag and drop, so a table can start drags from its own rows and
 * receive drops from sibling tables; Autoscroll lets the drop target scroll when the pointer nears
 * the viewport edges.
 */
public class OutVisualTable extends JTable implements DropTargetListener,
												      DragGestureListener,
												      DragSourceListener,
												      Autoscroll 
{
		/**
		 * The concrete type of this model (binding, parameter or attribute table model) decides
		 * which column is the drag handle and what a drop does.
		 */
		private VisualTableModel model;
		private Vector m_bindings = new Vector();		
		/**
		 * Shared binding model: its table-type flag is set in dragGestureRecognized, checked in
		 * dragEnter and dragOver, and cleared in drop, dragDropEnd and the source-side
		 * dropActionChanged; drop also reinserts at its stored row index.
		 */
		private OutBindingTableModel outBTM;		
		/**
		 * Pixel margin used both for the insets in getAutoscrollInsets and for the top-edge test
		 * in autoscroll.
		 */
		private static final int AUTOSCROLL_MARGIN = 50;
		/**
		 * Starts false; until setEditable(true) runs, dragGestureRecognized builds no transferable
		 * and so no drag starts.
		 */
		private boolean editable;
		private DragSource dragSource;
		private DropTarget target;
		/**
		 * Both borders are two pixels thick, so swapping them on the scroll pane during a drag
		 * never changes its insets or shifts the layout.
		 */
		private Border focusSelectionBorder;
		private Border noSelectionBorder;	
		/**
		 * The scroll pane two containers above the table; refreshed in dragOver and dragExit, and
		 * drop casts the value left here by the last dragOver.
		 */
		private JScrollPane parent;
		/**
		 * The VisualView four containers above the table; it stores the start and stop points of
		 * the connecting line and paints it.
		 */
		private VisualView parentPanel;
		private static Localizator _localizator;
		
		static {
			// Loads the resource bundle that supplies the duplicate-name message shown in drop.
			_localizator = new Localizator(
				OutVisualTable.class.getClassLoader(),
				"ch/dunes/gui/visualbinding/editor/VisualBinding"); //$NON-NLS-1$
		}


		public OutVisualTable (VisualTableModel tableModel, OutBindingTableModel bindingModel) {
			super(tableModel);
			model = tableModel;
			outBTM = bindingModel;
			initialize();
		}

		/**
		 * Called from the constructor; assumes the model has at least three columns, since
		 * renderers are set on columns 0, 1 and 2.
		 */
		public void initialize() {
			
			getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
			getColumnModel().getColumn(1).setCellRenderer(new VMATableCellToolTip());
			getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());
			
			this.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());

			// Installed again in dropActionChanged, dragExit, drop and dragDropEnd, because
			// dragEnter replaces column renderers with OutDNDTableCell while a drag is in
			// progress.
			TableExportCell.installInTable(this, outBTM);
         
			setBackground(UIUtils.dunesControlBackground);
			setShowGrid(false);
			setIntercellSpacing(new Dimension(0,0));
			setRowSelectionAllowed(true);

			// The gesture recognizer calls dragGestureRecognized on this table when the user
			// starts dragging a row.
			dragSource = DragSource.getDefaultDragSource();
			dragSource.createDefaultDragGestureRecognizer(
				this, DnDConstants.ACTION_COPY_OR_MOVE, this);

			// Kept in a field so setEditable can switch the drop target off and on.
			target = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap());
	      
			// When focus returns, the selection is cleared and rebuilt one row at a time, so the
			// same rows stay selected while the selection model fires fresh events.
			addFocusListener (
				new FocusAdapter() {
					public void focusGained(FocusEvent e) {
					int sel[] = getSelectedRows();
					getSelectionModel().clearSelection();
					for (int i = 0; i < sel.length; i++) {
						int index = sel[i];
						getSelectionModel().addSelectionInterval(index, index);
					}
					}
				});

			// Binding tables get a narrow column 2 and parameter or attribute tables a narrow
			// column 0; these are the same columns that dragOver and drop treat as the connection
			// handles.
			if(!(this.model instanceof OutParameterTableModel) && !(this.model instanceof OutAttributeTableModel))
			{
				this.setColumnSize(2);
			}
			else
			{
				this.setColumnSize(0);
			}
			
			focusSelectionBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder, 2);
			noSelectionBorder = new EmptyBorder(2, 2, 2, 2);
		}
		
		/**
		 * Pins the column to six to eight pixels, so it acts only as a small grip at the edge of
		 * the row.
		 */
		public void setColumnSize(int column)
		{			
				getColumnModel().getColumn(column).setPreferredWidth(8);						
				getColumnModel().getColumn(column).setMaxWidth(8);
				getColumnModel().getColumn(column).setMinWidth(6);
		}	
		
		/**
		 * Renderer that adds a per-cell tooltip taken from the visual model for the same row and
		 * column.
		 */
		private class VMATableCellToolTip extends VMATableCell {
		public Component getTableCellRendererComponent(
													JTable table, 
													Object value, 
													boolean isSelected, 
													boolean hasFocus, 
													int row, int column) {
				JComponent cmp = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				cmp.setToolTipText(model.getToolTipValue(row, column));
				return cmp;
			}
		
		}
		
		/**
		 * Runs once when a drag enters; it reads the dragged object in the workflow flavor, and an
		 * IOException leaves it null so the final else rejects the drag.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {
			requestFocus();

			
				Transferable tr = dtde.getTransferable();
				Object dragged = null;
				try
				{
					dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
				}
				catch (UnsupportedFlavorException e1) {
					e1.printStackTrace();
					return;
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
	          
			
				// A parameter or attribute dragged onto a binding table marks column 2 with the
				// lowercased type; dragOver compares types in lowercase the same way, so the match
				// is case-insensitive.
				if(dragged instanceof ScriptModuleParameter && model instanceof OutBindingTableModel)
				{
					if (outBTM.isTableType() == true)
					{
						ScriptModuleParameter parameter = (ScriptModuleParameter)dragged;
						String typeParameter = parameter.getType();
						typeParameter = typeParameter.toLowerCase();
						  
						OutDNDTableCell.installInTable(this, typeParameter, 2);

						
						repaint();
					}
					else
					{
						dtde.rejectDrag();						
					}
				}
				else if(dragged instanceof Attribute && model instanceof OutBindingTableModel)
				{
					if (outBTM.isTableType() == true)
					{

						Attribute parameter = (Attribute)dragged;
						String typeParameter = parameter.getType();
						typeParameter = typeParameter.toLowerCase();

						OutDNDTableCell.installInTable(this, typeParameter, 2);
						repaint();
					}
					else
					{
						dtde.rejectDrag();						
					}					
				}
				else if((dragged instanceof BindingElement && model instanceof OutAttributeTableModel) ||
						(dragged instanceof BindingElement && model instanceof OutParameterTableModel))
				{
					if (outBTM.isTableType() == true)
					{

						BindingElement parameter = (BindingElement)dragged;
						String typeParameter = parameter.getType();
						typeParameter = typeParameter.toLowerCase();

						OutDNDTableCell.installInTable(this, typeParameter, 0);
						repaint();
					}
					else
					{
						dtde.rejectDrag();						
					}					
				}
				else
				{
					dtde.rejectDrag();
				}	
			
		}
		
		/**
		 * Runs on every pointer move over the table; each branch either accepts and moves the line
		 * end, or collapses the line with setLine and rejects.
		 */
		public void dragOver(DropTargetDragEvent dtde) {

			requestFocus();
	            
			// These casts assume the table sits inside a scroll pane whose fourth ancestor is a
			// VisualView; any other nesting throws ClassCastException.
			parent = (JScrollPane) this.getParent().getParent();
			parentPanel = (VisualView) this.getParent().getParent().getParent().getParent();
	      
			int row = rowAtPoint( dtde.getLocation() );
			int col = columnAtPoint( dtde.getLocation() );
	      
			// The cell rectangle is in table coordinates and is converted to VisualView
			// coordinates below before it is stored as the line end.
			Point point = this.getCellRect(row, col, true).getLocation();
			Rectangle rect = this.getCellRect(row, col, true);

			Transferable tr = dtde.getTransferable();
			Object dragged = null;
			try
			{
				dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
			}
			catch (UnsupportedFlavorException e1) {
				e1.printStackTrace();
				return;
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
	      
	      

			if(dragged instanceof ScriptModuleParameter && model instanceof OutBindingTableModel) 
			{
			  	if(outBTM.isTableType() == true && col == 2)
				{
				  	dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		         
				  	ScriptModuleParameter parameter = (ScriptModuleParameter)dragged;
				  	String typParameter = parameter.getType();
				  	typParameter = typParameter.toLowerCase();
						
				  	// The binding row under the pointer supplies the type that the dragged
				  	// parameter must match after lowercasing.
				  	BindingElement newOne = (BindingElement)(model.getVisualValueAt(row, col));
				  	String typeBindings = newOne.getType().toLowerCase();

				  	setRowSelectionInterval(row, row);
				    setColumnSelectionInterval(col, col);
									
				 	if(!(typParameter.equals(typeBindings)))
				  	{
					  	 this.setLine();
				  		 dtde.rejectDrag();		      		 
				  	}
					else
					{
				   		parentPanel.setSelectStartX(parentPanel.getSelectStartX());
				    	parentPanel.setSelectStartY(parentPanel.getSelectStartY());
				        // The line ends at the middle of the cell's right edge: a cell at x=200,
				        // width 8, y=48, height 16 gives the point (208, 56) before conversion.
				        point.translate(rect.width, rect.height/2);
				        parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
				        parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
				        parentPanel.paintOutRectangle();
					}
					
				}
				else
				{
				    this.clearSelection();
					this.setLine();
				    dtde.rejectDrag();
				}	
			}
			else if(dragged instanceof Attribute && model instanceof OutBindingTableModel) 
			{
				if(outBTM.isTableType() == true && col == 2) 
				{
					dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
					       
					Attribute parameter = (Attribute)dragged;
					String typParameter = parameter.getType();
					typParameter = typParameter.toLowerCase();
									
					BindingElement newOne = (BindingElement)(model.getVisualValueAt(row, col));
					String typeBindings = newOne.getType().toLowerCase();
					
					setRowSelectionInterval(row, row);
				    setColumnSelectionInterval(col, col);

					if(!(typParameter.equals(typeBindings)))											
					{
				  		this.setLine();
				  		dtde.rejectDrag();
					}						
					else
					{
			   			parentPanel.setSelectStartX(parentPanel.getSelectStartX());
				    	parentPanel.setSelectStartY(parentPanel.getSelectStartY());
				        point.translate(rect.width, rect.height/2);
				        parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
				        parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
						parentPanel.paintOutRectangle();
			   		}
		    	}
		  		else
		  		{
					this.clearSelection();
					this.setLine();
					dtde.rejectDrag();					
		  		}	
			}
			else if((dragged instanceof BindingElement && model instanceof OutAttributeTableModel)  ||
					(dragged instanceof BindingElement && model instanceof OutParameterTableModel))
			{
				// Parameter and attribute tables treat column 0 as a rebind target with type
				// matching, and columns 1 or 2 as a create-new target with no type check.
				if(model instanceof OutParameterTableModel)
				{
					if(outBTM.isTableType() == true && col == 0)
					{
						dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

						BindingElement parameter = (BindingElement)dragged;
						String typParameter = parameter.getType();
						typParameter = typParameter.toLowerCase();

						String typeBindings = null;

						ScriptModuleParameter newOne = (ScriptModuleParameter)(model.getVisualValueAt(row, col));
						typeBindings = newOne.getType().toLowerCase();

						setRowSelectionInterval(row, row);
						setColumnSelectionInterval(col, col);

						// The border is reset here because hovering over columns 1 or 2 puts the
						// blue border on the whole scroll pane.
						if(parent.getBorder() != noSelectionBorder)		
						{
							parent.setBorder(noSelectionBorder);
							parent.repaint();
						}

						if(!(typParameter.equals(typeBindings)))											
						{
				  			this.setLine();
				  			dtde.rejectDrag();
						}						
						else
						{
			   				parentPanel.setSelectStartX(parentPanel.getSelectStartX());
				    		parentPanel.setSelectStartY(parentPanel.getSelectStartY());
				        	// Unlike binding rows, these rows are handles on their left side, so
				        	// only half the height is added and the line ends at the middle of the
				        	// cell's left edge.
				        	point.translate(0, rect.height/2);
				        	parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
				        	parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
							parentPanel.paintOutRectangle();
			   			}
					}
					else if((outBTM.isTableType() == true && col == 2) || (outBTM.isTableType() == true && col == 1))
					{
						this.setLine();
						dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

			    		if(parent.getBorder() != focusSelectionBorder)
			    		{
							parent.setBorder(focusSelectionBorder);
				    		parent.repaint();
			    		}		 
				
			    		this.clearSelection();
					}
					else
					{
						dtde.rejectDrag();
					}	
				}
				else if(model instanceof OutAttributeTableModel)
				{
					if(outBTM.isTableType() == true && col == 0)
					{
						dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

						BindingElement parameter = (BindingElement)dragged;
						String typParameter = parameter.getType();
						typParameter = typParameter.toLowerCase();

						String typeBindings = null;

						Attribute newOne = (Attribute)(model.getVisualValueAt(row, col));
						typeBindings = newOne.getType().toLowerCase();

						setRowSelectionInterval(row, row);
						setColumnSelectionInterval(col, col);

						if(parent.getBorder() != noSelectionBorder)		
						{
							parent.setBorder(noSelectionBorder);
							parent.repaint();
						}

						if(!(typParameter.equals(typeBindings)))											
						{
				  			this.setLine();
				  			dtde.rejectDrag();
						}						
						else
						{
			   				parentPanel.setSelectStartX(parentPanel.getSelectStartX());
				    		parentPanel.setSelectStartY(parentPanel.getSelectStartY());
				        	point.translate(0, rect.height/2);
				        	parentPanel.setSelectStopX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
				        	parentPanel.setSelectStopY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
							parentPanel.paintOutRectangle();
			   			}
					}
					else if((outBTM.isTableType() == true && col == 2) || (outBTM.isTableType() == true && col == 1))
					{
						this.setLine();
						dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

			    		if(parent.getBorder() != focusSelectionBorder)
			    		{
							parent.setBorder(focusSelectionBorder);
				    		parent.repaint();
			    		}		 
				
			    		this.clearSelection();
					}
					else
					{
						dtde.rejectDrag();
					}	
				}
				else
				{
					dtde.rejectDrag();
				}	
			}
			else
			{
				dtde.rejectDrag();
			}
		}
	      
		/**
		 * Called when the drop action changes during a drag; clears the selection and puts the
		 * normal renderers back.
		 */
		public void dropActionChanged(DropTargetDragEvent dtde) {
			this.clearSelection();
			getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
			TableExportCell.installInTable(this, outBTM);
			repaint();
			}
	      
			/**
			 * Undoes everything dragEnter and dragOver changed: the border, the selection, the
			 * column renderers and the drawn line.
			 */
			public void dragExit(DropTargetEvent dte) {

			parent = (JScrollPane) this.getParent().getParent();
			parent.setBorder(noSelectionBorder);

			parent.repaint();
				this.clearSelection();
			getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
			getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());
			TableExportCell.installInTable(this, outBTM);
			repaint();	      
			this.setLine();
		}
	      
	      /**
	       * Row and column come from the drop point; only the dragged object's type and the column
	       * choose the branch, and dropped records whether any branch accepted.
	       */
	      public void drop(DropTargetDropEvent e) {
	      int row = rowAtPoint    (e.getLocation());
	      int col = columnAtPoint (e.getLocation());
	      
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
		boolean dropped = false;

	      Transferable tr = e.getTransferable();

	      Object dragged = null;
	      try
	      {
	      	dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		}
	      catch (UnsupportedFlavorException e1) {
	         e1.printStackTrace();
	         e.rejectDrop();
	         // Reuses the target-side exit cleanup; the drop event is a DropTargetEvent, so
	         // dragExit(DropTargetEvent) is the method called.
	         this.dragExit(e);
	         return;
	      }
	      catch (IOException e1) {
	         e1.printStackTrace();
	      }
	      
		if(dragged instanceof ScriptModuleParameter) 
	      {
			if(col == 2)	         
			{
				dropped = true;
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
	            
				String  bufferResult       = null;
				BindingVariable bv         = null;
	            
				// The parameter dropped on column 2 becomes an output-parameter binding variable,
				// and addBinding rebinds the binding element in that row to it.
				bv = BindingVariable.createOutputParameterBinding((ScriptModuleParameter)dragged);
				BindingElement newOne = (BindingElement)(model.getVisualValueAt(row, col));	         
				addBinding(bv, newOne, row);
			}
		}
		else if(dragged instanceof Attribute) 
		{
			if(col == 2)	         
			{
				dropped = true;
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
	            
				String  bufferResult       = null;
				BindingVariable bv         = null;
	            
				bv = BindingVariable.createPAttributeBinding((Attribute)dragged);				
				BindingElement newOne = (BindingElement)(model.getVisualValueAt(row, col));
				addBinding(bv, newOne, row);
			}
		}
		else if(dragged instanceof BindingElement) 
		{	
			// A binding element dropped on column 0 is rebound to the parameter or attribute in
			// the target row and put back into the binding list.
			if(col == 0)
			{
				dropped = true;
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				String  bufferResult       = null;
				BindingVariable bv         = null;
				
				if(model instanceof OutParameterTableModel)
				{
					bv = BindingVariable.createOutputParameterBinding((ScriptModuleParameter)model.getVisualValueAt(row, col));
				}

				if(model instanceof OutAttributeTableModel)
				{
					bv = BindingVariable.createPAttributeBinding((Attribute)model.getVisualValueAt(row, col));
				}

				Vector v = outBTM.getParameter();
				BindingElement newOne = (BindingElement)dragged;
				// Removing and then inserting at getRowBE(), the row stored when the drag began,
				// keeps the element in place: an element from row 3 is removed and reinserted at
				// index 3.
				v.remove(newOne);

				if (bv != null)
				{
					// An explicitly unbound variable clears the export name; otherwise the
					// variable's name becomes the export name; in both cases the element takes the
					// variable's type.
					if (bv.isExplicitlyNotBound())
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

					v.insertElementAt(newOne, outBTM.getRowBE());
					outBTM.setParameter(v);
					
				}
			outBTM.fireTableDataChanged();
			}
			else if(col == 2 || col == 1) 
			{
				dropped = true;
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				BindingElement newOne = (BindingElement)dragged;

				if(model instanceof OutAttributeTableModel)
				{								
					Frame frame = UIUtils.getParentFrame(this);
					OutAttributeVisualDropScrollPane attributeScrollPane = 
						(OutAttributeVisualDropScrollPane) parent;
					attributeScrollPane.getNextParameter(newOne.getLocalName());
					final Workflow workflow = attributeScrollPane.getWorkflow();
					InOutElementCreatorDelegate delegate = new InOutElementCreatorDelegate()
						{
							public boolean isElementNameValid(InOutElementCreator creator, String name)
							{
								// Checks proposed names against the workflow's existing parameter
								// names while the dialog is open.
								return workflow.checkDuplicateParameterName(null, name);
							}
						};
					// The dialog is seeded with the next name the scroll pane proposes from the
					// element's local name; a null result means nothing is created.
					InOutElementCreator.Result result = InOutElementCreator.chooseElement(frame, delegate, attributeScrollPane.getNextParameter(newOne.getLocalName()), newOne, "Attribute Name", 4, false, (IVSOFactoryClient)workflow.getFactory(), true);

					if (result != null)
					{
						// The name is checked again against the scroll pane's own entries; on a
						// duplicate the table blinks with the localized message and nothing is
						// added.
						if (attributeScrollPane.checkDuplicateName(result.name) == false)
						{	
							attributeScrollPane.addNewAttribute(newOne, newOne.getType(), result.name, newOne.getDescription(), result.value, true);
						}      																		
						else
						{
							ComponentBlinker.doBlinking(
								((OutAttributeTableModel)model).getInTable(),
								_localizator.getResourceString("DUPLICATE_NAME")); //$NON-NLS-1$
						}
					}
				}	         
				if(model instanceof OutParameterTableModel)
				{	         
					Frame frame = UIUtils.getParentFrame(this);
					OutParameterVisualDropScrollPane parameterScrollPane = 
						(OutParameterVisualDropScrollPane) parent;
					parameterScrollPane.getNextParameter(newOne.getLocalName());
					final Workflow workflow = parameterScrollPane.getWorkflow();
					InOutElementCreatorDelegate delegate = new InOutElementCreatorDelegate()
						{
							public boolean isElementNameValid(InOutElementCreator creator, String name)
							{
								return workflow.checkDuplicateParameterName(null, name);
							}
						};
					InOutElementCreator.Result result = InOutElementCreator.chooseElement(frame, delegate, parameterScrollPane.getNextParameter(newOne.getLocalName()), newOne, "Parameter Name", 2, false, (IVSOFactoryClient)workflow.getFactory(), true);

					if (result != null)
					{
						if (parameterScrollPane.checkDuplicateName(result.name) == false)
						{	
							parameterScrollPane.addNewParameter(newOne, newOne.getType(), result.name, newOne.getDescription(), true);
						}      																		
						else
						{
							ComponentBlinker.doBlinking(
								((OutParameterTableModel)model).getTable(),
							_localizator.getResourceString("DUPLICATE_NAME")); //$NON-NLS-1$
						}
					}

				}	         
			}
		}		
		else
		{
			e.rejectDrop();
			this.dragExit(e);

		}
		// Reports false when no branch accepted, for example a parameter dropped on column 0.
		e.dropComplete(dropped);

		this.setRowSelectionInterval(row,row);
		this.setColumnSelectionInterval(col,col);

		getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
		getColumnModel().getColumn(1).setCellRenderer(new VMATableCellToolTip());
		getColumnModel().getColumn(2).setCellRenderer(new VMATableCellToolTip());

		TableExportCell.installInTable(this, outBTM);


	// Repaint the outermost enclosing panel
	JPanel parent = new JPanel();
	// The walk goes up to the root, so the last JPanel met is the outermost one; if there is none,
	// the detached JPanel above makes the repaint do nothing.
	Component c = this;
		while (c != null)
		{
			if (c instanceof JPanel)
			{
				parent = (JPanel)c;
			}
			c = c.getParent();
		}
			parent.repaint();
			repaint();

		// Clears the drag flag so later drags are rejected until a new gesture sets it, and hides
		// the line.
		outBTM.setTableType(false);
		this.setLine();

	}

	
	/**
	 * Works on the current selection rather than the gesture point, and builds a transferable only
	 * when the table is editable.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		parentPanel = (VisualView) this.getParent().getParent().getParent().getParent();

		int row = this.getSelectedRow();
		int col = this.getSelectedColumn();

		Transferable tr = null;
	      
		if(this.isEditable()) {
			
			if(model instanceof OutParameterTableModel)
			{
				ScriptModuleParameter param = 
					(ScriptModuleParameter) model.getVisualValueAt(row, col);
				tr = new ParameterTransferable(param);	
				outBTM.setTableType(true);
					
				// Parameter and attribute rows start the line at the middle of column 0's left
				// edge, in VisualView coordinates.
				Rectangle rect = this.getCellRect(row, 0, true);
				Point point = this.getCellRect(row, 0, true).getLocation();
		            point.translate(0, rect.height/2);
		            parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
		            parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
			}
			if(model instanceof OutAttributeTableModel)
			{
				Attribute param = 
					(Attribute) model.getVisualValueAt(row, col);
				tr = new AttributeTransferable(param);	
				outBTM.setTableType(true);
					
				Rectangle rect = this.getCellRect(row, 0, true);
				Point point = this.getCellRect(row, 0, true).getLocation();
		            point.translate(0, rect.height/2);
		            parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
		            parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());	
			}
			if(model instanceof OutBindingTableModel)
			{
				BindingElement param = 
					(BindingElement) model.getVisualValueAt(row, col);
				tr = new BindingTransferable(param);	
				outBTM.setTableType(true);
				// Stores the source row so a drop on column 0 of a parameter or attribute table
				// can reinsert the element at its old index.
				outBTM.setRowBE(row);					

		   Rectangle rect = this.getCellRect(row, 2, true);
		   Point point = this.getCellRect(row, 2, true).getLocation();
               // Binding rows start at the right-middle of column 2: a cell at x=300, width 8,
               // y=32, height 16 gives (308, 40).
               point.translate(rect.width, rect.height/2);
               parentPanel.setSelectStartX(SwingUtilities.convertPoint(this, point, parentPanel).getX());
               parentPanel.setSelectStartY(SwingUtilities.convertPoint(this, point, parentPanel).getY());
			}

		}
	      

		if (tr != null)
		{
	         dge.startDrag(DragSource.DefaultMoveNoDrop, tr, this);			    
			 // Setting the stop point equal to the start paints a zero-length line, which dragOver
			 // later stretches to the hovered cell.
			 parentPanel.setSelectStopX(parentPanel.getSelectStartX());
			 parentPanel.setSelectStopY(parentPanel.getSelectStartY());
        	 parentPanel.paintOutRectangle();
		

		}
	}

	public void dragEnter(DragSourceDragEvent dsde) {
        dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
    }
	public void dragOver(DragSourceDragEvent dsde) {
        dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
    }
	
	/**
	 * Changing the action during a drag clears the flag, so the following dragOver calls on
	 * targets reject the drag.
	 */
	public void dropActionChanged(
		DragSourceDragEvent dsde) {
		dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
		outBTM.setTableType(false);
	}
	
	public void dragExit(DragSourceEvent dse) {
		dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
	}

	/**
	 * Source-side cleanup after any drop or cancel; the same flag reset as in drop lets both sides
	 * finish in either order.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
    	this.clearSelection();
    	getColumnModel().getColumn(0).setCellRenderer(new VMATableCellToolTip());
    	TableExportCell.installInTable(this, outBTM);	    	
    	
		repaint();
		outBTM.setTableType(false);


	}

	
	/**
	 * Rebinds a binding element in this table's own model and reinserts it at row, keeping its
	 * place when it came from that row; the model fires a change even when bv is null.
	 */
	public void addBinding(BindingVariable bv, BindingElement newOne, int row)
   	{
    	Vector v = model.getParameter();
    	v.remove(newOne);   
		        	
		if (bv != null)
		{
		    if (bv.isExplicitlyNotBound())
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
	 * pt is in table coordinates and bounds.y is the table's offset in the viewport, negative when
	 * scrolled; with bounds.y=-200 and pt.y=230 the sum is 30, which is within the margin, so the
	 * view scrolls to the previous row.
	 */
	public void autoscroll(Point pt) {
		Rectangle bounds = this.getBounds();
		
		int row = rowAtPoint( pt );
		if (row < 0)
			return;
	
		if ( (pt.y + bounds.y) <= AUTOSCROLL_MARGIN){
			if (row > 0)
				row--;
		}
		else {				
			// Any point outside the top margin scrolls one row down, and never past the last row.
			if (row < this.getRowCount() -1)
				row++;
		}
	
		this.scrollRectToVisible(this.getCellRect(row, 0, true));
	}
	
	
	/**
	 * The autoscroll zone is the visible viewport shrunk by the margin on each side, expressed in
	 * table coordinates: with table y=-200, height 1000, view y=0, height 300, top=250 and
	 * bottom=550, so the zones are table y 200–250 and 450–500.
	 */
	public Insets getAutoscrollInsets() {
		Rectangle tree = this.getBounds();
		Rectangle view = this.getParent().getBounds();
		return new Insets(view.y-tree.y+AUTOSCROLL_MARGIN, view.x-tree.x+AUTOSCROLL_MARGIN, tree.height-view.height-view.y+tree.y+AUTOSCROLL_MARGIN, tree.width-view.width-view.x+tree.x+AUTOSCROLL_MARGIN);
	}


	public boolean isEditable() {
		return editable;
	}

	/**
	 * Turning editing off detaches the drag listener and disables the drop target; the input
	 * binding model then keeps multi-row selection and the other models become single-selection.
	 */
	public void setEditable(boolean edit) {
		this.editable = edit;
		if (!edit) {
			dragSource.removeDragSourceListener(this);
			target.setActive(false);
			target.setDefaultActions(DnDConstants.ACTION_NONE);
			if (model instanceof InBindingTableModel)
				getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			else
				getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		else {
			dragSource.addDragSourceListener(this);
			target.setActive(true);
			target.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
			getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
	}
	
	/**
	 * Moves the line's stop point back onto its start and repaints, which hides the line while
	 * keeping the start point for the next dragOver.
	 */
	public void setLine ()
	{
		parentPanel = (VisualView) this.getParent().getParent().getParent().getParent();
        parentPanel.setSelectStartX(parentPanel.getSelectStartX());
		    parentPanel.setSelectStartY(parentPanel.getSelectStartY());
		    parentPanel.setSelectStopX(parentPanel.getSelectStartX());
		    parentPanel.setSelectStopY(parentPanel.getSelectStartY());
	   	    	 parentPanel.paintOutRectangle();
	}

}
