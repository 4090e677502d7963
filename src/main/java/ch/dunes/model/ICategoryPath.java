package ch.dunes.model;

/**
 * An element stored in a category tree, that can tell the path of its category.
 */
public interface ICategoryPath {

	public String getCategoryPath();
}
