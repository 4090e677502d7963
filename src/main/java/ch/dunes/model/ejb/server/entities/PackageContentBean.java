/*
 * Persists one piece of XML content belonging to a package as a container-managed entity. The
 * fields are the package id and the XML text, which getData and setData copy one to one. delete
 * removes every content signature tied to this content's id before removing the entity itself.
 * This is the middle step of the cascade that starts at the package's delete.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class PackageContentBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy{

    /*
     *   CI/M Methods
     */

    public String ejbCreate(PackageContent data) throws CreateException {
        // setData leaves the id alone, so a generated id is assigned afterwards.
        setData(data);
        setId(provideObjectUUID());
        return null;
    }

    /**
     * Keeps the id the caller supplies instead of generating one.
     */
    public String ejbCreate(PackageContent data, String id) throws CreateException {
        setData(data);
        setId(id);
        return null;
    }    
    
    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData(){
        // A new PackageContent is built from the persisted fields on every call, so edits to the
        // result are not stored until setData is called.
        PackageContent newPackageContentData = new PackageContent(getId());
        newPackageContentData.setPackageId(getPackageId());
        newPackageContentData.setXmlContent(getXmlContent());
        return newPackageContentData;
    }

    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data){
        // The cast throws ClassCastException if the argument is not a PackageContent.
        PackageContent objData = (PackageContent)data;
        setPackageId(objData.getPackageId());
        setXmlContent(objData.getXmlContent());
    }
    
    public void delete(){
        try {
            // remove ContentSignatures of this PackageContent
            // - get the lokal home
            ContentSignatureLocalHome contentSigHome = (ContentSignatureLocalHome)EJBHomeFactory.getFactory()
                    .lookUpHome(ContentSignatureLocalHome.class, "vso-local/ContentSignature");

            // - select all relatives
            Collection contentSigRows = contentSigHome.findAllForDunesObjectId(getId());
            // A null collection skips the cleanup, and an empty one removes nothing.
            if(contentSigRows != null){
                // - loop over and delete
                Iterator contentSigs = contentSigRows.iterator();
                while (contentSigs.hasNext()){
                    ContentSignatureLocal contentSig = (ContentSignatureLocal)contentSigs.next();
                    // Each signature is removed through its own delete, so any cleanup it does of
                    // its own runs too.
                    contentSig.delete(); //delegate call!!
                }//end loop
            }
            
            // The content is removed only after its signatures. A failure at any step, including
            // the home lookup, is rethrown as EJBException.
            ejbContext.getEJBLocalObject().remove();
        } catch (Exception ex){
            throw new EJBException(ex);
        }
    }    

    /*
     *   cmp-fields
     */
    
    public abstract String getId();
    public abstract void setId(String id);
    
    public abstract String getPackageId();
    public abstract void setPackageId(String packageId);
    
    public abstract String getXmlContent();
    public abstract void setXmlContent(String xmlContent);
        
    public void ejbPostCreate(PackageContent data) throws CreateException { }
    public void ejbPostCreate(PackageContent data, String id) throws CreateException {}

    /**
     * @see IDunesObjectEntitiy#ejbHomeSelectForQuery(DunesQuery)
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("PackageContent", query);
    }    
}
