package ch.dunes.model;

/**
 * A named and typed parameter with a description: script module parameters, workflow and policy
 * attributes, binding elements.
 */
public interface IParameter extends Cloneable {

	public String getName();

	public void setName(String name);

	public String getType();

	public void setType(String type);

	public String getDescription();

	public void setDescription(String description);

	public Object clone();
}
