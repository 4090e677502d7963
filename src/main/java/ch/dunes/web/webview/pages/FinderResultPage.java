package ch.dunes.web.webview.pages;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewPage;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;

/**
 * A page that shows an item found by a finder: the item is named by the "abstractItemId" request
 * parameter (an object id or a StringRepresentation), kept for the session so that the listener
 * of a link of the page still has it, and converted by the subclass.
 */
public abstract class FinderResultPage extends WebviewPage
{
    @Persist("session")
    public abstract String getAbstractItemId();
    public abstract void setAbstractItemId(String value);

    /**
     * The object that the abstract item id names.
     */
    public abstract Object convertFromTypeToObject();

    public void pageValidate(PageEvent event)
    {
        super.pageValidate(event);
        String id = getRequestCycle().getParameter("abstractItemId");
        if (id != null)
            setAbstractItemId(id);
    }

    public Object getObject()
    {
        return convertFromTypeToObject();
    }

    /**
     * The visitor's connection to the server.
     */
    public VSOFactoryClient getFactory() throws FactoryException
    {
        return WebVisitor.getWebVisitor(getRequestCycle()).getFactory();
    }
}
