/*
 * Holds a view name, a selected object and an optional controller context, and compares two
 * selections field by field. Clones share the same object and context references.
 */
package ch.dunes.gui.viewer;

import ch.dunes.util.ObjectCompare;

/**
 * A selection in a viewer: a view name, the selected object and an optional
 * controller context.
 *
 */
public class ViewerSelection implements Cloneable
{

  private String viewName;
  private Object object;
  private ViewerControllerContext context;

  public ViewerSelection(String viewName)
  {
    this(viewName, null, null);
  }

  public ViewerSelection(String viewName, Object object)
  {
    this(viewName, object, null);
  }

  public ViewerSelection(String viewName, Object object,
                         ViewerControllerContext context)
  {
    this.viewName = viewName;
    this.object = object;
    this.context = context;
  }

  public ViewerControllerContext getContext()
  {
    return this.context;
  }

  public void setContext(ViewerControllerContext context)
  {
    this.context = context;
  }

  public Object getObject()
  {
    return this.object;
  }

  public void setObject(Object object)
  {
    this.object = object;
  }

  public String getViewName()
  {
    return this.viewName;
  }

  public void setViewName(String viewName)
  {
    this.viewName = viewName;
  }

  /**
   * Names and objects are compared with ObjectCompare.equals; contexts match when both are null,
   * or when both are non-null with equal size and isSame reports true, and a single null context
   * never matches. sel must be non-null, since its fields are read directly.
   */
  public boolean isSameSelection(ViewerSelection sel)
  {
    boolean same = ObjectCompare.equals(viewName, sel.viewName);
    if(same)
    {
      same = ObjectCompare.equals(object, sel.object);
      if(same)
      {
        ViewerControllerContext otherContext = sel.context;
        if(otherContext == null && context == null)
          return true;
        if(otherContext == null || context == null)
          return false;
        // The size check rejects contexts of different size before isSame is called.
        if(otherContext.size() != context.size())
          return false;
        if(context.isSame(otherContext))
          return true;
      }
    }
    return false;
  }

  protected Object clone()
  {
    return new ViewerSelection(viewName, object, context);
  }
}
