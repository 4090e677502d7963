/*
 * Declares the accessors an element needs to be bound outside a workflow: bind name, type, bind
 * variable, description and an explicit not-bound flag.
 */
package ch.dunes.model.workflow;

/**
 * Represents a description of an item that can be bound outside the worflow.
 */
public interface Bindable 
{
  public String getBindName();
  public void setBindName(String bindName);

  public String getType();
  public void setType(String type);

  public String getBindVariable();
  public void setBindVariable(String bindVariable);

  public String getDescription();
  public void setDescription(String description);

  public boolean isExplicitlyNotBound();
  public void setExplicitlyNotBound(boolean xx);
}
