/*
 * Makes Hibernate build each dynamic-map entity as a PersistentObject that carries its mapping and
 * sdkType, instead of a plain map.
 */
package ch.dunes.plugin.database;

import java.util.Map;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.DynamicMapInstantiator;

public class PersistentObjectInstantiator extends DynamicMapInstantiator {
	private static final long serialVersionUID = 1L;

	protected PersistentClass persistentClass;
	protected String sdkType;

	public PersistentObjectInstantiator(PersistentClass persistentClass, String sdkType) {
		super(persistentClass);
		this.persistentClass = persistentClass;
		this.sdkType = sdkType;
	}

	/**
	 * Hibernate's map instantiator calls this for each new entity, so every instance gets the
	 * mapping and sdkType passed to the constructor.
	 */
	@SuppressWarnings("rawtypes")
	protected Map generateMap() {
		return new PersistentObject(persistentClass, sdkType);
	}
}
