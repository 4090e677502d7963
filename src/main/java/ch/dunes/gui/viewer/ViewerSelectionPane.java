/*
 * Keeps one selection component per view of the viewer pane, plus a shared panel that displays the
 * selected view's component. reload rebuilds the element list and the children from
 * viewerPane.views(), asking the subclass for each selection component, and adds the display panel
 * last. setSelectedView swaps the view into the display panel, activates it and sets up the
 * inspector for its selected object. Subclasses supply the layout in initialize and the per-view
 * components.
 */
package ch.dunes.gui.viewer;

import java.awt.GridLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This pane displays several <i>View</i> and <i>View selection</i>.
 *
 */
public abstract class ViewerSelectionPane extends JPanel
{

  private ViewerPane viewerPane;
  private Vector<ViewerSelectionElement> viewerElements = new Vector<ViewerSelectionElement>();

  private String selectedElementName;
  private ViewPanel viewSelectionPanel;

  public ViewerSelectionPane(ViewerPane viewerPane)
  {
    this.viewerPane = viewerPane;
    // Created before initialize runs so the subclass can reach it through getViewDisplayComponent.
    this.viewSelectionPanel = new ViewPanel();
    initialize();
  }

  /**
   * Template method called after ViewerPane reference is non-null. This method
   * is called during the creation of this object : be sure to have overriden
   * method initialized before called.
   */
  protected abstract void initialize();

  /**
   * Called during the reload of this ViewSelectionPane. This method returns the
   * {@link JComponent} that is used to select a {@link ViewerView}.
   *
   * @param view
   * @return
   */
  protected abstract JComponent createViewSelectionComponent(
    ViewerView view);

  /**
   * The name must be non-null. Selecting the current name again does nothing, and a name the
   * viewer pane does not know leaves the selection unchanged.
   */
  public void setSelectedView(String name)
  {
    // Already selected
    if(name.equals(selectedElementName))
    {
      return;
    }

    ViewerView view = viewerPane.getViewNamed(name);
    if(view != null)
    {
      // The name is recorded before relayout so a layout that reads getSelectedViewName places the
      // new view; activation and inspector setup follow the component swap.
      this.selectedElementName = name;
      viewSelectionPanel.setViewerView(view);
      invalidate();
      doLayout();
      view.activated();

      // Setup inspection
      viewerPane.setupInpspector(view.getSelectedObject());
    }
  }

  /**
   * Return the selected view name or null.
   *
   * @see #setSelectedView(java.lang.String)
   * @see #selectDefaultView()
   * @return
   */
  public String getSelectedViewName()
  {
    return this.selectedElementName;
  }

  protected ViewerPane getViewerPane()
  {
    return this.viewerPane;
  }

  public synchronized void reload()
  {
    // Both the element list and all children are cleared, so the new order, and therefore
    // getOrderedViewName, follows the iteration order of views().
    viewerElements.clear();
    removeAll();

    Iterator<String> viewNames = viewerPane.views();
    while(viewNames.hasNext())
    {
      String vName = viewNames.next();
      ViewerView view = viewerPane.getViewNamed(vName);
      JComponent cmp = this.createViewSelectionComponent(view);
      ViewerSelectionElement element =
        new ViewerSelectionElement(vName, cmp);
      viewerElements.add(element);
      add(cmp);
    }

    // Added after the selection components so it is always a child, even when there are no views.
    add(viewSelectionPanel);
  }

  public JComponent getViewDisplayComponent()
  {
    return this.viewSelectionPanel;
  }

  public Iterator<ViewerSelectionElement> viewElements()
  {
    return viewerElements.iterator();
  }

  public String[] getOrderedViewName()
  {
    String[] array = new String[viewerElements.size()];
    int i = 0;
    for(ViewerSelectionElement element : viewerElements)
    {
      array[i] = element.getName();
      i++;
    }
    return array;
  }

  protected ViewerSelectionElement getViewerElementWithName(String name)
  {
    for(ViewerSelectionElement element : viewerElements)
    {
      if(element.getName().equals(name))
      {
        return element;
      }
    }
    return null;
  }

  /**
   * Takes the first name from the last reload; it needs at least one view, since an empty array
   * has no index 0.
   */
  public void selectDefaultView()
  {
    String view = this.getOrderedViewName()[0];
    setSelectedView(view);
  }

  public class ViewerSelectionElement
  {

    private String name;
    private JComponent component;

    public ViewerSelectionElement(String n, JComponent cmp)
    {
      this.name = n;
      this.component = cmp;
    }

    public String getName()
    {
      return name;
    }

    public JComponent getComponent()
    {
      return component;
    }
  }

  public class ViewPanel extends JPanel
  {

    private JComponent viewComponent;

    public ViewPanel()
    {
      // A 1x1 grid makes the single view component fill the panel.
      super(new GridLayout(1, 1));
      this.setOpaque(false);
    }

    public void setViewerView(ViewerView view)
    {
      if(view != null)
      {
        setViewComponent(view.getComponent());
      }
      else
      {
        setViewComponent(null);
      }
    }

    private void setViewComponent(JComponent cmp)
    {
      // Passing the current component again does nothing; null only removes the previous one.
      if(viewComponent != cmp)
      {
        // remove
        if(viewComponent != null)
        {
          remove(viewComponent);
        }

        viewComponent = cmp;

        // add
        if(viewComponent != null)
        {
          add(viewComponent);
        }
      }
    }
  }
}
