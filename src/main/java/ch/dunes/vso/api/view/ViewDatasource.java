/*
 * Source of what an API view browses: the lists of objects, enumerations, types and SDK modules, a
 * lookup of an object by name, and registration of the listeners that are told when these change.
 */
package ch.dunes.vso.api.view;

import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.TypeDescription;

import java.util.Vector;

/**
 * The scripting API descriptions an API view browses.
 */
public interface ViewDatasource {

	public Vector<ObjectDescription> getAllObjects();

	public Vector<EnumerationDescription> getAllEnumerations();

	public Vector<TypeDescription> getAllTypes();

	public Vector<SDKModule> getAllSKDModules();

	public ObjectDescription getObjectWithName(String name);

	public void addApiDatasourceListener(ViewDatasourceListener listener);

	public void removeApiDatasourceListener(ViewDatasourceListener listener);
}
