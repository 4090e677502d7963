package ch.dunes.model;

import ch.dunes.util.IDHolder;

import java.io.Serializable;

/**
 * Every object of the model that has an id must implement this interface
 */
public interface IModelObject extends Serializable, IDHolder {

    /**
     * Retrieve the id that is used by the object factory to provide a reference to the object
     */
    public String getId();

    /**
     * Retrieve the factory that created this object
     */
    public IObjectFactory getFactory();

    /**
     * If an object is referencing external data or information, these informations may be considered as invalid when
     * the external data is changed. In this case, this method should be called. At minimum, reloading the object from
     * the database should be done.
     */
    public void invalidate();

    /**
     * Reload as must information as possible from another instance of the same object
     * 
     * @param originalObject
     */
    public void reloadFrom(IModelObject originalObject);

    /**
     * Register this object to its objectFactory. Each object is registered to a globaly identified factory. Through
     * this reference, it should be retrievable ever after.
     * 
     * @throws AlreadyRegisteredException
     */
    public void register(IObjectFactory factory) throws AlreadyRegisteredException;

    /**
     * Unregister this object from the factory object
     * 
     * @throws NotRegisteredException
     */
    public void unregister() throws NotRegisteredException;

}
