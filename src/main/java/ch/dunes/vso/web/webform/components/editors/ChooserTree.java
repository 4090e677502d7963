/*
 * Supplies what a chooser tree widget needs to render: the label and icon URL of its root node,
 * whether that root can be picked, an identifier for the widget, and the URL from which the tree's
 * JSON is fetched. The root comes from the first SDK-root type qualifier on the parameter that
 * resolves to an object. When no qualifier resolves, the code falls back to the module of the
 * parameter's type, with any "Array/" prefix removed. getRootName sets the widget id and root
 * clickability as side effects, so those properties only hold the right values after it has run
 * during rendering.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.services.PluginImageService;
import ch.dunes.web.webview.WebVisitor;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * This is an abstract class wrapping the "chooser tree".
 *
 */
public abstract class ChooserTree extends ChooserItem {

  /**
   * Logger
   */
  private static Logger log = Logger.getLogger(ChooserTree.class);

  /**
   * Raw chooserArrayValues request value, persisted on the client so that it survives later
   * requests which do not send it.
   */
  @Persist("client")
  public abstract String getChooserArrayValues();

  public abstract void setChooserArrayValues(String chooserArrayValues);

  /**
   * Stores the chooserArrayValues request parameter, when present.
   */
  public void pageBeginRender(PageEvent event) {
    super.pageBeginRender(event);

    // Only a request that carries the parameter overwrites the stored value; a request without it
    // keeps the value persisted earlier.
    if (getRequest().getParameter("chooserArrayValues") != null) {
      String chooserArrayValues = getRequest().getParameter("chooserArrayValues");
      setChooserArrayValues(chooserArrayValues);
    }
  }

  /**
   * @return if root object is clickable or not
   */
  public abstract boolean isRootNotClickable();

  public abstract void setRootNotClickable(boolean rootNotClickable);

  public abstract String getWidgetId();

  public abstract void setWidgetId(String widgetId);

  /**
   * @return name of the root object
   */

  public String getRootName() {
    // Defaults set before the search: the root is not clickable and the widget id is the parameter
    // type; both stay if no qualifier yields a root.
    setRootNotClickable(true);
    setWidgetId(getType());

    for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
      if (tqv.getTypeQualifier() instanceof TQSDKRootObject) {

        try {
          // Resolves the qualifier with the user's factory and the parameter's OGNL map, using
          // remote conversion mode.
          Object root = tqv.getValue(WebVisitor.getWebVisitor(getPage().getRequestCycle())
              .getUserFactory(), getParameter().getOgnlMap(), false, new ConvertorContext(
              ConvertorContext.Mode.Remote));
          // An unresolved qualifier moves the search on to the next one instead of ending it.
          if (root instanceof NotFoundObject || root == null)
            continue;
          FinderResult fr = (FinderResult) root;
          // The root is selectable only when its own type equals the chooser's type, for example a
          // root of type T in a chooser for T.
          if (fr.getType().equals(getType())) {
            setRootNotClickable(false);
          } else {
            setRootNotClickable(true);
          }
          StringRepresentation stringRepr = new StringRepresentation(fr);
          // The widget id becomes the root object's URL parameter form, so the tree is anchored on
          // that object rather than on the type.
          setWidgetId(stringRepr.toParam());
          return fr.getDisplayName();
        } catch (ValueConvertionException e) {
          // Conversion and factory failures are only logged, and the loop goes on to the next
          // qualifier; if none succeeds, the type-based fallback below is used.
          log.debug("Error when trying to get the qualifier value" + e.getMessage());
        } catch (FactoryException e) {
          log.debug("Error when trying to get the factory." + e.getMessage());
        } catch (UnsupportedTypeException e) {
          log.error("Component error: Impossible to retrieve object .");
        } catch (ConvertorException e) {
          log.error("Component error: Impossible to convert object .");
        }
      }
    }

    String type = getType();
    // if the object is a list, the type of the root is the
    // object type without "Array/"
    if (type.startsWith("Array/")) {
      // Example: "Array/P:T" becomes "P:T" before its module display name is looked up.
      type = type.substring("Array/".length(), type.length());
    }
    return getModuleInfo(type).getModuleDisplayName();
  }

  /**
   * @return the URL to the corresponding icon
   */
  public String getIconUrl() {
    for (TypeQualifierValue tqv : getParameter().getTypeQualifierValues()) {
      if (tqv.getTypeQualifier() instanceof TQSDKRootObject) {

        try {
          Object root = tqv.getValue(WebVisitor.getWebVisitor(getPage().getRequestCycle())
              .getUserFactory(), getParameter().getOgnlMap(), false, new ConvertorContext(
              ConvertorContext.Mode.Remote));
          if (root instanceof NotFoundObject || root == null)
            continue;
          FinderResult fr = (FinderResult) root;
          // The icon is taken from the root object's own type, which may differ from the chooser
          // type.
          return PluginImageService.getUrl(getRequestCycle(), fr.getType());

        } catch (ValueConvertionException e) {
          log.debug("Error when trying to get the qualifier value" + e.getMessage());
        } catch (FactoryException e) {
          log.debug("Error when trying to get the factory." + e.getMessage());
        }
      }
    }
    String type = getType();
    // if the object is a list, the type of the root is the
    // object type without "Array/"
    if (type.startsWith("Array/")) {
      type = type.substring("Array/".length(), type.length());
    }

    // The fallback icon uses only the text before the first colon; for example, "P:T" gives the
    // plugin name "P".
    int index = type.indexOf(':');
    String pluginName = type.substring(0, index);

    return PluginImageService.getUrl(getRequestCycle(), pluginName);
  }

  /**
   * Returns the URL where the chooser tree json file is being created.
   */
  public String getJsonUrlForTree() {
    String url = null;
    url = getWebviewUrl() + "/system/choosertree_result.html";
    // Appends the current request's full query string, so the JSON page receives the same
    // parameters as this one.
    url = url + "?" + getRequest().getQueryString();
    return url;
  }

}
