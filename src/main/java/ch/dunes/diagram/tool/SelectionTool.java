/*
 * Handles mouse clicks on a diagram to change which figures are selected. install and uninstall
 * attach and detach one shared MouseHandler as a mouse listener. On a single, unconsumed click the
 * handler finds the figure under the pointer and then takes one of three paths. With shift held it
 * toggles that figure in the selection; otherwise, if the figure is not selected, it calls
 * deselectAll to make the figure the only selection. The event is then consumed. deselectAll
 * copies the selection through the figures buffer and nulls the buffer's slots before returning.
 */
package ch.dunes.diagram.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.SelectionModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

public class SelectionTool extends AbstractTool {
  /**
   * Reusable buffer handed to the selection model's toArray in deselectAll.
   */
  private Figure[] figures = new Figure[4] ;

  private MouseHandler mouseHandler = new MouseHandler() ;

  public void install( Diagram diagram ) {
    diagram.addMouseListener( mouseHandler ) ;
  }

  public void uninstall( Diagram diagram ) {
    diagram.removeMouseListener( mouseHandler ) ;
  }

  protected class MouseHandler extends MouseAdapter {

    public void mousePressed( MouseEvent e ) {
    }

    public void mouseClicked( MouseEvent e ) {
      // Double clicks and events already consumed by another listener leave the selection
      // unchanged.
      if ( e.isConsumed() || ( e.getClickCount() > 1 ) )
        return ;

      Diagram diagram = ( Diagram ) e.getSource() ;
      Figure node = diagram.findFigure( e.getPoint() ) ;

      SelectionModel selectionModel = diagram.getSelectionModel() ;

      if ( e.isShiftDown() && ( node != null ) ) {
        // Shift-click toggles the clicked figure in the selection
        if ( selectionModel.contains( node ) )
          selectionModel.remove( node ) ;
        else
          selectionModel.add( node ) ;
        DiagramUI ui = diagram.getUI() ;
        // Only the toggled figure is refreshed, not the rest of the selection.
        ui.refreshFigure( node ) ;

      }
      else if ( ( !e.isShiftDown() ) && ( !selectionModel.contains( node ) ) ) {
        // A plain click on a figure outside the selection makes it the only selected figure; with
        // a null node deselectAll clears the selection without adding anything.
        deselectAll( diagram , selectionModel , node ) ;
      }

     // Last but not least consume the event !
      e.consume() ;
    }

  }
  
  /**
   * Removes every figure but <code>except</code> from the selection and
   * selects <code>except</code> if it is not null.
   */
  private final void deselectAll( Diagram diagram, SelectionModel model, Figure except ) 
  {
  	Figure array[] = (Figure[])model.toArray( figures );
    DiagramUI ui = diagram.getUI();
	// The loop stops at the first null slot as well as at the end, since the array can be longer
	// than the selection.
	for( int i=0; (i < array.length) && (array[i] != null); i++ )
    {
      Figure node = array[i];
      // Every selected figure other than except is damaged and removed, so an already selected
      // except keeps its place.
      if ( except == null || node != except)
      {
        ui.damageFigure(node);
		    model.remove(node);
      }
    }
        
    // except is added only when missing, so it never enters the selection twice.
    if (except != null && ! model.contains(except))
    {
      ui.damageFigure(except);
		  model.add(except);
    }
    // Exactly one refresh happens: on the first previously selected figure if there was one,
    // otherwise on except.
    if (array.length > 0 && array[0] != null)
      ui.refreshFigure(array[0]);  
    else if (except != null)
      ui.refreshFigure(except);  
    // Clears the slots used above so the buffer holds no figure references between clicks.
    Arrays.fill( array, 0, array.length, null ) ;
  }

}
