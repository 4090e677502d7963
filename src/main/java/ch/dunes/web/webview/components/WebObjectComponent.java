package ch.dunes.web.webview.components;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebObject;
import ch.dunes.web.webview.WebviewComponent;

/**
 * Base of the components that show one inventory object: the object is the webview's attribute
 * named by the "attribute" parameter, or else the one that the "type" and "stringValue"
 * parameters (its id) name, as the subclass converts it.
 */
public abstract class WebObjectComponent extends WebviewComponent
{
    /** Name of the webview attribute that holds the object. */
    public abstract String getAttribute();

    /** Type of the object, e.g. "VC:VirtualMachine". */
    public abstract String getType();

    /** Id of the object, as text. */
    public abstract String getStringValue();

    /**
     * The object that the type and the string value name, or null.
     */
    public abstract Object convertFromTypeToObject();

    public Object getObject()
    {
        if (!StringUtil.isBlank(getAttribute()))
            return getAttribute(getAttribute());
        return convertFromTypeToObject();
    }

    public WebObject getWebObject()
    {
        return new WebObject(getObject());
    }

    /**
     * The object as an URL parameter.
     */
    public String toParam()
    {
        return getWebObject().toParam();
    }

    /**
     * The visitor's connection to the server.
     */
    public VSOFactoryClient getFactory() throws FactoryException
    {
        return getWebVisitor().getFactory();
    }
}
