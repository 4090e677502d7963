package ch.dunes.model.dunes;

import java.rmi.RemoteException;
import java.util.Collection;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ObjectFactoryHelper;
import ch.dunes.model.ar.IAccessRightsFactory;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;

/**
 * Base class of every object of the model. It carries the id of the object and the factory
 * that created it (transient: a deserialized object is registered again to the factory of the
 * side that received it). Two DunesObjects are equal when they are of the same class and have
 * the same id.
 */
public abstract class DunesObject implements IAccessRightsOwner {

	private static final long serialVersionUID = 1L;

	/**
	 * Public, so ObjectFactoryHelper.resetObject copies it with the other public fields.
	 */
	public String id;

	private transient IObjectFactory factory;

	private String name;

	private String description;

	private String version;

	private transient Collection accessRights;

	/**
	 * Lock of getAccessLock: an empty array, so it is serialized with the object.
	 */
	private final Object[] accessLock = new Object[0];

	public DunesObject() {
	}

	public DunesObject(String id) {
		this.id = id;
	}

	public DunesObject(IObjectFactory factory, String id) {
		this.factory = factory;
		this.id = id;
	}

	/**
	 * Name of the model object type, as used in URIs and queries ("Workflow", "ScriptModule"...).
	 */
	public abstract String getDunesObjectName();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IObjectFactory getFactory() {
		return factory;
	}

	public void setFactory(IObjectFactory factory) {
		this.factory = factory;
	}

	/**
	 * Name of the object; the model classes that persist a name keep it in their own field.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The object subclasses lock on while they read or change their loaded content.
	 */
	public Object getAccessLock() {
		return accessLock;
	}

	/**
	 * Drops what was loaded from the factory; subclasses drop their own caches and call this.
	 */
	public void invalidate() {
		invalidateAccessRights();
	}

	/**
	 * Copies the persisted (public, non transient) fields of the other instance into this one,
	 * then drops the caches so they are loaded again.
	 */
	public void reloadFrom(IModelObject originalObject) {
		ObjectFactoryHelper.resetObject(this, originalObject);
		invalidate();
	}

	public void register(IObjectFactory factory) throws AlreadyRegisteredException {
		this.factory = factory;
		if (factory != null) {
			try {
				factory.registerObject(this);
			} catch (RemoteException e) {
				throw new IllegalStateException("Unable to register " + this, e);
			} catch (DunesServerException e) {
				throw new IllegalStateException("Unable to register " + this, e);
			}
		}
	}

	public void unregister() throws NotRegisteredException {
		if (factory == null) {
			throw new NotRegisteredException();
		}
		try {
			factory.unregisterObject(this);
		} catch (RemoteException e) {
			throw new IllegalStateException("Unable to unregister " + this, e);
		} catch (DunesServerException e) {
			throw new IllegalStateException("Unable to unregister " + this, e);
		}
	}

	/**
	 * Default parent for access rights: the server object of the factory.
	 */
	public IAccessRightsOwner getAccessRightsParent() {
		if (factory instanceof IDunesObjectFactory) {
			try {
				return ((IDunesObjectFactory) factory).getServerObject();
			} catch (RemoteException e) {
				throw new IllegalStateException("Unable to get access rights parent of " + this, e);
			} catch (DunesServerException e) {
				throw new IllegalStateException("Unable to get access rights parent of " + this, e);
			}
		}
		return null;
	}

	/**
	 * Access rights of this object, loaded once from the factory.
	 */
	public Collection getAccessRights() {
		if (accessRights == null && factory instanceof IAccessRightsFactory) {
			try {
				accessRights = ((IAccessRightsFactory) factory).getAccessRights(getId());
			} catch (RemoteException e) {
				throw new IllegalStateException("Unable to load access rights of " + this, e);
			} catch (DunesServerException e) {
				throw new IllegalStateException("Unable to load access rights of " + this, e);
			}
		}
		return accessRights;
	}

	public void invalidateAccessRights() {
		accessRights = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass() || id == null) {
			return false;
		}
		return id.equals(((DunesObject) obj).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		return getDunesObjectName() + "[" + id + "]";
	}
}
