package ch.dunes.vso.sdk.api;

import java.util.List;

/** A plug-in whose types are known only at run time tells their id accessor and properties. */
public interface IDynamicFinder {

	String getIdAccessor(String type);

	List<SDKFinderProperty> getProperties(String type);
}
