package ch.dunes.diagram.tool;

import ch.dunes.diagram.Diagram;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the diagram tools: keeps the tool listeners and tells them when the tool starts and
 * finishes an interactive cycle.
 */
public abstract class AbstractTool implements Tool {

  private final List<ToolListener> toolListeners = new ArrayList<>();

  public void addToolListener(ToolListener toolListener) {
    toolListeners.add(toolListener);
  }

  public void removeToolListener(ToolListener toolListener) {
    toolListeners.remove(toolListener);
  }

  public abstract void install(Diagram diagram);

  public abstract void uninstall(Diagram diagram);

  protected void fireToolStarted() {
    for (ToolListener l : new ArrayList<>(toolListeners)) {
      l.toolStarted(this);
    }
  }

  protected void fireToolFinished() {
    for (ToolListener l : new ArrayList<>(toolListeners)) {
      l.toolFinished(this);
    }
  }
}
