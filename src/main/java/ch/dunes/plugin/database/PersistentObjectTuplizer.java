/*
 * The dynamic-map tuplizer that the plug-in's mappings name (<tuplizer entity-mode="dynamic-map">):
 * the entity's rows are built by PersistentObjectInstantiator, so each one is a PersistentObject
 * of its entity name, read and written as a map.
 */
package ch.dunes.plugin.database;

import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessorFactory;
import org.hibernate.property.Setter;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.proxy.map.MapProxyFactory;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;

public class PersistentObjectTuplizer extends AbstractEntityTuplizer {

	public PersistentObjectTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
		super(entityMetamodel, mappedEntity);
	}

	public EntityMode getEntityMode() {
		return EntityMode.MAP;
	}

	protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity) {
		return PropertyAccessorFactory.getDynamicMapPropertyAccessor().getGetter(null, mappedProperty.getName());
	}

	protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity) {
		return PropertyAccessorFactory.getDynamicMapPropertyAccessor().getSetter(null, mappedProperty.getName());
	}

	/**
	 * Rows are of the SDK type "plug-in:entity", as DatabaseConnection names new ones: the adaptor builds
	 * the session factory under the plug-in's class loader, for which it registered itself.
	 */
	protected Instantiator buildInstantiator(PersistentClass mappingInfo) {
		DatabasePluginAdaptor adaptor = DatabasePluginAdaptor.getAdaptorForClassLoader(Thread.currentThread().getContextClassLoader());
		return new PersistentObjectInstantiator(mappingInfo, adaptor.getPluginName() + ":" + mappingInfo.getEntityName());
	}

	protected ProxyFactory buildProxyFactory(PersistentClass mappingInfo, Getter idGetter, Setter idSetter) {
		ProxyFactory proxyFactory = new MapProxyFactory();
		try {
			proxyFactory.postInstantiate(getEntityName(), null, null, null, null, null);
		} catch (HibernateException e) {
			return null;
		}
		return proxyFactory;
	}

	public Class getMappedClass() {
		return Map.class;
	}

	public Class getConcreteProxyClass() {
		return Map.class;
	}

	public boolean isInstrumented() {
		return false;
	}
}
