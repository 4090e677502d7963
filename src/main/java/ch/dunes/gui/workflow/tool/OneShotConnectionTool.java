package ch.dunes.gui.workflow.tool;

import java.awt.event.MouseEvent;

/**
 * This tool handles the case of connecting two figures with a line where only <b>one</b>
 * link is made.
 * After having connecting two figures, the tool is finished.
 */
public class OneShotConnectionTool extends ShapeConnectionTool {
  //~ Methods ----------------------------------------------------------------------------------

    
  protected boolean isLinkEnabled(MouseEvent e) {
    // Links only on a single, unconsumed click without Control or Alt held.
    return !e.isControlDown() 
          && !e.isAltDown()
          && !(e.getClickCount() > 1) 
          && !e.isConsumed();
  }

  protected void startConnetion() {
    super.startConnetion();
  }

  protected void endConnetion() {
    // The base connection completes first; then the tool uninstalls itself from the diagram
    // returned by getDiagram, if there is one.
    super.endConnetion();
    
    // stop the tool
    if (getDiagram()!=null)
      uninstall(getDiagram());
  }

  
}
