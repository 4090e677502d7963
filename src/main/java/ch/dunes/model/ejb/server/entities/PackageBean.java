/*
 * Persists a package record, with its name, owner, description and allowed operations, as a
 * container-managed entity, and removes it together with its dependent contents. Creation and the
 * getData/setData mapping copy fields one to one, apart from the owner, which is kept in the
 * legalOwner field. delete first finds every PackageContent row for this package id through the
 * local home and deletes each one. Each of those deletes in turn removes its content signatures,
 * and only then is the package entity itself removed.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.PackageContentLocal;
import ch.dunes.model.ejb.client.entities.local.PackageContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.pkg.Package;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class PackageBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy{

    /*
     *   CI/M Methods
     */

    public String ejbCreate(Package data) throws CreateException {
        // setData does not set the id, so it is assigned right after, from provideObjectUUID.
        setData(data);
        setId(provideObjectUUID());
        return null;
    }

    public String ejbCreate(Package data, String id) throws CreateException {
        setData(data);
        setId(id);
        return null;
    }    
        
    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData(){
        Package newPackageData = new Package(getId());
        newPackageData.setName(getName());
        // The data object's owner maps to the persisted legalOwner field, in both this method and
        // setData.
        newPackageData.setOwner(getLegalOwner());
        newPackageData.setDescription(getDescription());
        newPackageData.setAllowedOperations(getAllowedOperations());
        return newPackageData;
    }

    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data){
        // The cast throws ClassCastException for any argument that is not a Package.
        Package objData = (Package)data;
        setName(objData.getName());
        setLegalOwner(objData.getOwner());
        setDescription(objData.getDescription());
        setAllowedOperations(objData.getAllowedOperations());
    }
    
    public void delete(){
        try {
            // remove PackageContents of this PackageEntity
            // - get the lokal home
            PackageContentLocalHome contentHome = (PackageContentLocalHome)EJBHomeFactory.getFactory()
                    .lookUpHome(PackageContentLocalHome.class, "vso-local/PackageContent");

            // - select all relatives
            Collection contentRows = contentHome.findAllForPackageId(getId());
            // The null check guards the loop if the finder yields no collection. An empty
            // collection simply skips the loop.
            if(contentRows != null){
                // - loop over and delete
                Iterator contents = contentRows.iterator();
                while (contents.hasNext()){
                    PackageContentLocal content = (PackageContentLocal)contents.next();
                    // The row's own delete is used rather than a bare remove, so each content also
                    // removes its signatures first.
                    content.delete(); //delegate call!!
                }//end loop
            }

            // The package is removed last, after all of its contents are gone. Any failure along
            // the way, including the home lookup, is rethrown as EJBException.
            ejbContext.getEJBLocalObject().remove();
        } catch (Exception ex){
            //this went wrong -> report it to the caller and the container
            throw new EJBException(ex);
        }
    }    

    /*
     *   cmp-fields
     */
    
    public abstract String getId();
    public abstract void setId(String id);
    
    public abstract String getName();
    public abstract void setName(String name);
    
    public abstract String getLegalOwner();
    public abstract void setLegalOwner(String legalOwner);

    public abstract String getDescription();
    public abstract void setDescription(String description);
    
    public abstract String getAllowedOperations();
    public abstract void setAllowedOperations(String allowedOperations);

    public void ejbPostCreate(Package data) throws CreateException { }
    public void ejbPostCreate(Package data, String id) throws CreateException {}

    /**
     * @see IDunesObjectEntitiy#ejbHomeSelectForQuery(DunesQuery)
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        // Generic queries go to the shared helper under the entity name "Package".
        return super.executeQuery("Package", query);
    }    
}
