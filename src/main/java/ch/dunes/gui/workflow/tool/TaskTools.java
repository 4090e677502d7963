/*
 * Builds the editor's right-click menu for one selected figure, and provides the two actions
 * behind it. One action inserts a new workflow item after an item or into a link. The other
 * removes an item and reconnects its incoming links to one of its outgoing targets. Both actions
 * change the workflow model (out, alternate-out and catch items, root item name) and the diagram
 * model (figures and ItemLinks) together, so the drawn links keep matching the item references.
 * Each menu entry captures its own freshly created figure when the menu is built.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.ConditionFigure;
import ch.dunes.gui.workflow.ISingleOutputFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowView;
import ch.dunes.gui.workflow.editor.palette.PaletteGroupFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.util.Localizator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TaskTools {
	/**
	 * Menu labels are read from the editor's resource bundle, not from a bundle of this tool
	 * package.
	 */
	private static Localizator _localizator = new Localizator(TaskTools.class.getClassLoader(), "ch/dunes/gui/workflow/editor/Editor");

	public static void fillPopupMenu( JPopupMenu menu, boolean editable, WorkflowView view ) {
		// Entries are added only when exactly one figure is selected and the diagram is editable;
		// in every other case the menu is left unchanged.
		if ( view.getView().getSelectionModel().size() == 1 && editable ) {
			Figure sourceItem = null;
			if ( view.getView().getSelectionModel().size() > 0 ) {
				sourceItem = (Figure)view.getView().getSelectionModel().iterator().next();
			}
			
			// create new workflow item
			JMenu subMenu = UIUtils.getMenu( _localizator.getResourceString( "CREATE_TASK_MENU"), null);
			JMenuItem menuItem = null;
			WorkflowItemFigure newOne = null;
			menuItem = UIUtils.getMenuItem( _localizator.getResourceString( "ADD_GENERIC_TASK"),
					UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/addScriptTask_16x16.png") );
			// A new figure is created for every entry each time the menu is filled, even if that
			// entry is never chosen; the action inserts exactly this instance.
			newOne = (WorkflowItemFigure)PaletteGroupFactory.createTaskFigure();
			menuItem.addActionListener( new InsertFigureAction( view, sourceItem, newOne ) );
			subMenu.add( menuItem );
			menuItem = UIUtils.getMenuItem( _localizator.getResourceString( "ADD_INTERACTIVE_TASK"),
					UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/addUserInteraction_16x16.png") );
			newOne = (WorkflowItemFigure)PaletteGroupFactory.createInputFigure();
			menuItem.addActionListener( new InsertFigureAction( view, sourceItem, newOne ) );
			subMenu.add( menuItem );
			menuItem = UIUtils.getMenuItem( _localizator.getResourceString( "ADD_CUSTOM_CONDITION_TASK"),
					UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/addCustomConditionTask_16x16.png") );
			newOne = (WorkflowItemFigure)PaletteGroupFactory.createCustomConditionFigure();
			menuItem.addActionListener( new InsertFigureAction( view, sourceItem, newOne ) );
			subMenu.add( menuItem );
			// End and throw entries are offered only when the selection is a single-output item,
			// never when it is a link.
			if ( sourceItem instanceof ISingleOutputFigure ) {
				subMenu.add( UIUtils.getMenuSeparator() );
				menuItem = UIUtils.getMenuItem( _localizator.getResourceString( "ADD_END_TASK"),
						UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/addEndTask_16x16.png") );
				newOne = (WorkflowItemFigure)PaletteGroupFactory.createEndFigure();
				menuItem.addActionListener( new InsertFigureAction( view, sourceItem, newOne ) );
				subMenu.add( menuItem );
				menuItem = UIUtils.getMenuItem( _localizator.getResourceString( "ADD_THROW_TASK"),
						UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/addThrowException_16x16.png") );
				newOne = (WorkflowItemFigure)PaletteGroupFactory.createExceptionFigure();
				menuItem.addActionListener( new InsertFigureAction( view, sourceItem, newOne ) );
				subMenu.add( menuItem );
			}	
			menu.add( subMenu );
			// enable or disable the menu
			boolean enable = false;
			// The create submenu is enabled for a link, since inserting splits it. It is also
			// enabled for a single-output item whose out item is still null, so appending does not
			// replace an existing connection. A task already pointing to another item, or any
			// other kind of figure, leaves the submenu disabled.
			if ( sourceItem != null ) {
				if ( (sourceItem instanceof ISingleOutputFigure) &&
						((WorkflowItemFigure)sourceItem).getWorkflowItem().getOutItem() == null) {
					enable = true;
				}
				else if ( sourceItem instanceof Link ) {
					enable = true;
				}
			}
			subMenu.setEnabled( enable );
			
			// unlink workflow item
			if ( sourceItem instanceof WorkflowItemFigure ) {
				JMenuItem menuItem1 = null;
				menuItem1 = UIUtils.getMenuItem( _localizator.getResourceString( "UNLINK_ITEM"),
						UIUtils.getIconImage( null, "/ch/dunes/gui/graphics/buttons/unlink_16x16.png") );
				menuItem1.addActionListener( new UnlinkFigureAction( view, sourceItem));
				menu.add( menuItem1);
			}
		}
	}

	/**
	 * Removes the selected item and bridges over it: each link that ended at the item is replaced
	 * by a link of the same type from the same source to the item's chosen outgoing target.
	 */
	static public class UnlinkFigureAction implements ActionListener {
		Figure sourceItem;
		WorkflowView view;
		
		public UnlinkFigureAction( WorkflowView v, Figure source) {
			view = v;
			sourceItem = source;
		}
		
		@Override
		public void actionPerformed( ActionEvent e ) {
			// remove the old connections but remember their sources and the
			// other sink
			Vector<ItemLink> sources = new Vector<ItemLink>();
			ItemLink sink = null;
			WorkflowItemFigure target = null;
			// Links whose sink is the item are incoming and go to sources; all other connected
			// links are outgoing candidates for the new target.
			Figure[] connected = view.getView().getUI().getConnected( sourceItem, null );
			if ( connected != null ) {
				for ( Figure figure : connected ) {
					if ( figure instanceof ItemLink ) {
						if ( ((ItemLink)figure).getSink() == sourceItem ) {
							sources.add( (ItemLink)figure );
						}
						else {
							// only one possible sink
							if ( sink == null ) {
								sink = (ItemLink)figure;
							}
							int type = ((ItemLink)figure).getType();
							if (type == ItemLink.TYPE_NORMAL || type == ItemLink.TYPE_TRUE) {
								// prefer these link types if possible
								sink = (ItemLink)figure;
							}
						}
						// Every ItemLink touching the item is removed from the diagram, whether it
						// is incoming or outgoing.
						view.getView().getModel().remove( figure );
					}
				}
			}
			
			// The selection is cleared before the item is removed, so it does not keep referring
			// to a removed figure.
			view.getView().getSelectionModel().clear();
			view.getView().getModel().remove( sourceItem );
			// update the connections
			if ( sink != null && sink.getSink() instanceof WorkflowItemFigure ) {
				target = (WorkflowItemFigure)sink.getSink();
			}
			// Without an outgoing link to a workflow item figure, the incoming links are only
			// removed here and no model reference is changed.
			if ( target != null ) {
				for ( ItemLink linkSource : sources ) {
					Figure src = linkSource.getSource();
					int oldType = linkSource.getType();
					// set new reference for workflow item
					if ( oldType == ItemLink.TYPE_NORMAL || oldType == ItemLink.TYPE_TRUE) {
						if ( src instanceof StartFigure ) {
							StartFigure f = (StartFigure)src;
							f.getWorkflow().setRootItemName( target.getWorkflowItem().getName() );
						}
						else {
							WorkflowItemFigure f = (WorkflowItemFigure)src;
							f.getWorkflowItem().setOutItem( target.getWorkflowItem() );
						}
					}
					else if ( oldType == ItemLink.TYPE_FALSE ) {
						WorkflowItemFigure f = (WorkflowItemFigure)src;
						((WorkflowItemCondition)f.getWorkflowItem()).setAltOutItem( target.getWorkflowItem() );
					}
					else if ( oldType == ItemLink.TYPE_CATCH ) {
						WorkflowItemFigure f = (WorkflowItemFigure)src;
						f.getWorkflowItem().setCatchItem( target.getWorkflowItem() );
					}
					
					// add new connection
					ItemLink link = new ItemLink( src, target, oldType, ItemLink.DRAW_DIRECT );
					view.getView().getModel().add( link );
					view.didConnectFigure( src, target, link );
				}
			}
			
			view.getView().repaint();
			view.getView().requestFocusInWindow();
		}
	}

	/**
	 * Inserts the figure captured when the menu was built, either by splitting a selected link or
	 * by appending after a selected item.
	 */
	static public class InsertFigureAction implements ActionListener {
		Figure sourceItem;
		WorkflowView view;
		WorkflowItemFigure newOne;
		
		public InsertFigureAction( WorkflowView v, Figure source, WorkflowItemFigure newTarget) {
			view = v;
			sourceItem = source;
			newOne = newTarget;
		}
		
		@Override
		public void actionPerformed( ActionEvent e ) {
			// link source; 
			if ( sourceItem instanceof ItemLink ) {
				Figure oldSource = ((ItemLink)sourceItem).getSource();
				WorkflowItemFigure oldSink = (WorkflowItemFigure)((ItemLink)sourceItem).getSink();
				int oldType= ((ItemLink)sourceItem).getType();

				// workflow item properties
				Point2D origin = ((ItemLink)sourceItem).getSourceAnchor( null );
				newOne.setBounds( 
						origin.getX() + oldSource.getBounds().getWidth()/2d + 20d, 
						origin.getY(),
						newOne.getWidth(),
						newOne.getHeight() );
				newOne.snapTo( ShapeMoveTool.GRID );
				
				// add item
				Workflow currentWorkflow = (Workflow)view.getView().getDataObject();
				// The item is added to the workflow model before its figure is added to the
				// diagram.
				currentWorkflow.insertWorkflowItem( newOne.getWorkflowItem() );
				view.getView().getModel().add( newOne );
				view.getView().getSelectionModel().clear();
				// The split link is removed, and two new links replace it below.
				view.getView().getModel().remove( sourceItem );
				
				// update linked items
				// first: source -> newOne
				if ( oldType == ItemLink.TYPE_NORMAL || oldType == ItemLink.TYPE_TRUE) {
					if ( oldSource instanceof StartFigure ) {
						StartFigure f = (StartFigure)oldSource;
						f.getWorkflow().setRootItemName( newOne.getWorkflowItem().getName() );
					}
					else {
						WorkflowItemFigure f = (WorkflowItemFigure)oldSource;
						f.getWorkflowItem().setOutItem( newOne.getWorkflowItem() );
					}
				}
				else if ( oldType == ItemLink.TYPE_FALSE ) {
					WorkflowItemFigure f = (WorkflowItemFigure)oldSource;
					((WorkflowItemCondition)f.getWorkflowItem()).setAltOutItem( newOne.getWorkflowItem() );
				}
				else if ( oldType == ItemLink.TYPE_CATCH ) {
					WorkflowItemFigure f = (WorkflowItemFigure)oldSource;
					f.getWorkflowItem().setCatchItem( newOne.getWorkflowItem() );
				}

				// add new connection from source to newOne but keep the
				// appropriate type of the old link. 
				ItemLink link = new ItemLink( oldSource, newOne, oldType, ItemLink.DRAW_DIRECT );
				view.getView().getModel().add( link );
				view.didConnectFigure( oldSource, newOne, link );
				
				// add new connection from newOne to old sink
				int insertType = ItemLink.TYPE_NORMAL;
				if ( newOne instanceof ConditionFigure ) {
					insertType = ItemLink.TYPE_TRUE;
				}
				newOne.getWorkflowItem().setOutItem( oldSink.getWorkflowItem() );

				link = new ItemLink( newOne, oldSink, insertType, ItemLink.DRAW_DIRECT );
				view.getView().getModel().add( link );
				view.didConnectFigure( newOne, oldSink, link );

			}
			else if ( sourceItem instanceof WorkflowItemFigure ) {
				// job item properties
				Point2D location = sourceItem.getCenter( null );
				location.setLocation( location.getX()-newOne.getWidth()/2d, location.getY()+30d );
				newOne.setBounds( location.getX(), 
						location.getY(), 
						newOne.getWidth(), 
						newOne.getHeight() );
				newOne.snapTo( ShapeMoveTool.GRID );
				
				// add item
				Workflow currentWorkflow = (Workflow)view.getView().getDataObject();
				currentWorkflow.insertWorkflowItem( newOne.getWorkflowItem() );
				view.getView().getModel().add( newOne );
				view.getView().getSelectionModel().clear();
				// Only this branch selects the new figure and reports it to the view through
				// figureAdded.
				view.getView().getSelectionModel().add( newOne );
				view.figureAdded( view.getView().getModel(), newOne );

				// update workflow item and add new link 
				((WorkflowItemFigure)sourceItem).getWorkflowItem().setOutItem( newOne.getWorkflowItem() );
				ItemLink link = new ItemLink( sourceItem, newOne, ItemLink.TYPE_NORMAL, ItemLink.DRAW_DIRECT );
				view.getView().getModel().add( link );
				view.didConnectFigure( sourceItem, newOne, link );				
			}

			// Repainting shows the changed links, and focus returns to the diagram after the menu
			// action.
			view.getView().repaint();
			view.getView().requestFocusInWindow();
		}
	}
}
