/*
 * Page that shows the object chosen in a drop-down. On each render it rebuilds the selected object
 * from the selectedItem request parameter and stores its type. For plugin types that contain a
 * colon, it also fetches the type's finder attributes and splits them into table columns and
 * description rows. All of these values are kept in the session, so later renders of the table and
 * detail views read them without another lookup. getRowElementDescription is called once per
 * column, with the attr property set to the current attribute, and returns the object's value for
 * that column.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebviewPage;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

public abstract class DropDownDetail extends WebviewPage implements PageBeginRenderListener
{

    private static final Logger log = Logger.getLogger(DropDownDetail.class);


    /**
     * Returns the type of the selected object.
     */
    @Persist( "session" )
    public abstract  String getType();
    public abstract  void setType(String type);

    @Persist( "session" )
    public abstract FinderAttribute[] getFinderAttributesForTable();
    public abstract void setFinderAttributesForTable(FinderAttribute[] finderAttributesForTable);
    
    @Persist( "session" )
    public abstract Collection getTableHeader();
    public abstract void setTableHeader(Collection tableHeader);
    
    @Persist( "session" )
    public abstract Collection getDetailHeader();
    public abstract void setDetailHeader(Collection detailHeader);
    
    /**
     * Not persisted: the template sets it while iterating over columns, and
     * getRowElementDescription reads it.
     */
    public abstract FinderAttribute getAttr();
    public abstract void setAttr(FinderAttribute attr);
    
    @Persist( "session" )
    public abstract Object getSelectedObject();
    public abstract void setSelectedObject(Object selectedObject);

    /**
     * @see org.apache.tapestry.event.PageBeginRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
     */
    public void pageBeginRender( PageEvent event )
    {

        String itemId = null ;

        // The item id stays null when the request does not carry selectedItem.
        if (Util.getParameter("selectedItem", getRequest()) != null
                && !"".equals(Util.getParameter("selectedItem", getRequest()))) {
            itemId = Util.getParameter("selectedItem", getRequest());
        }

        if (itemId == null) {
            return;
        }

        StringRepresentation repr = null;
        try {
            // Parses the URL form of the item, then fetches the real object through the user's
            // factory in remote mode.
            repr = StringRepresentation.getFromUrlParameter(itemId);
            Object object = repr.fetchObjectValue(getWebVisitor().getUserFactory(),
                               new ConvertorContext(ConvertorContext.Mode.Remote));
            setSelectedObject(object);
        } catch (UnsupportedTypeException e) {
            log.error("Component error: Impossible to retrieve object .");
            return;
        } catch (ConvertorException e) {
            log.error("Component error: Impossible to convert object .");
            return;
        } catch (FactoryException e) {
            log.error("Error when trying to get the factory.");
            return;
        }

        // The type comes from the parsed representation, not from the fetched object.
        String type = repr.getType();
        setType(type);

        // Only colon-qualified plugin types rebuild the attribute headers; other types keep
        // whatever headers the session already holds.
        if(getType().indexOf(':')!=-1){
                int index = getType().indexOf(':');

                FinderAttribute[] finderAttributes = null;
                IVSOFactoryClient factory = null;
         //we want to get the Finder attributes
         try {
             factory = getWebVisitor().getUserFactory();
             finderAttributes =  factory.getAttributesForType(getType());

         } catch (RemoteException e) {
             log.debug("Error when trying to get the factory",e);
         }
         catch (SDKNoSuchTypeException e) {
             log.debug("Error with the type of the parameter",e);
         }
         catch (DunesServerException e) {
             log.debug("Error when trying to get the factory",e);
         }
         catch (FactoryException e) {
             log.debug("Error when trying to get the factory",e);
         }

         if (finderAttributes == null) {
             return;
         }

         Vector<FinderAttribute> attributeTable = new Vector<FinderAttribute> ();
         Vector<FinderAttribute> detailAttributeTable = new Vector<FinderAttribute> ();
         // The two flags are checked independently, so an attribute marked for both table and
         // description is added to both lists.
         for(int i=0; i < finderAttributes.length; i++){
             
             FinderAttribute fa = finderAttributes[i];
             //we want to add the attributes to the header of the table accordingly to
             //the tag ShowInDescription
             if ( fa.isShowInDescription() ) {
            
                 detailAttributeTable.add(fa);
             }
             if(fa.isShowInTable() ) {
                 
                 
                 attributeTable.add(fa);
             }
         }

         // The array is sized first so that toArray fills the persisted array in place, keeping
         // the factory's attribute order.
         setFinderAttributesForTable(new FinderAttribute[attributeTable.size()]);
         attributeTable.toArray(getFinderAttributesForTable());

         //We put the Collect containing the columns' name into a Session Persistant Variable
         setTableHeader(attributeTable);
         // Description rows keep the same order in which the factory returned the attributes.
         setDetailHeader(detailAttributeTable);
        }

    }

    /**
     * @return the description of the object accordingly to the attribute columns
     */
    public String getRowElementDescription(){
        return ((FinderResult) getSelectedObject()).getProperties().getProperty(getAttr().getName());
    }

}
