package ch.dunes.model;

/**
 * An element that can be put in a package: it is identified in the package by its packageable id
 * and carries the version compared on import.
 */
public interface IPackageable extends IModelObject {

	public String getName();

	public String getVersion();

	public void setVersion(String version);

	public String getPackageableId();
}
