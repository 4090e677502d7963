/*
 * Describes one type a module declares: its name, kind, description, display name, relations, id
 * property name, inventory settings and a hidden flag. SDKModuleConverterHelper.defineSDKTypes
 * skips hidden types. The only logic is isToManyRelation, which finds a relation by name and reads
 * whether its type string starts with "[".
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKTypeDescription implements Serializable
{
	private static final long serialVersionUID = 5L;

	// The VSO Datatype
	private String type;
	private String description;
	private String kind;
	private String displayName;
	/**
	 * A relation whose type string starts with "[" counts as to-many in isToManyRelation.
	 */
	private SDKTypeRelation[] relations;
	private boolean inInventory;
	private String idPropertyName;
	
	private SDKInventoryTab[] inventoryTabs;
	private boolean hidden = false;
	
	public SDKTypeDescription()
	{
	}
	
	/**
	 * @return Returns the desc.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return Returns the kind.
	 */
	public String getKind()
	{
		return kind;
	}
	
	/**
	 * @param kind
	 */
	public void setKind(String kind)
	{
		this.kind = kind;
	}
	
	/**
	 * @return Returns the type.
	 */
	public String getType() 
	{
		return type;
	}

	/**
	 * Sets the VSO Type 
	 * (sample : simulationmanagement/Simulation)
	 * @param type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return Returns the displayName.
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @param displayName
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	/**
	 *  Set the relations for this type
	 *   
	 *   @param typeRelation
	 */
	public void setTypeRelation(SDKTypeRelation[] typeRelation)
	{
		this.relations = typeRelation;
	}

	/**
	 * Return the Relations for this Type
	 * 
	 *   @return array of SDKTypeRelations
	 */
	public SDKTypeRelation[] getTypeRelation()
	{
		// Returns the stored array itself, not a copy.
		return relations;
	}

	/**
	 * @return Returns true when this type is to be expecting in the sdk
	 * inventory
	 */
	public boolean isInInventory()
	{
		return inInventory;
	}

	/**
	 * @param inInventory The inInventory to set.
	 */
	public void setInInventory(boolean inInventory)
	{
		this.inInventory = inInventory;
	}

	/**
	 * @return Returns the idPropertyName.
	 */
	public String getIdPropertyName()
	{
		return idPropertyName;
	}

	/**
	 * @param idPropertyName The idPropertyName to set.
	 */
	public void setIdPropertyName(String idPropertyName)
	{
		this.idPropertyName = idPropertyName;
	}

	/**
	 * @return Returns the inventoryTabs.
	 */
	public SDKInventoryTab[] getInventoryTabs()
	{
		return inventoryTabs;
	}

	/**
	 * @param inventoryTabs The inventoryTabs to set.
	 */
	public void setInventoryTabs(SDKInventoryTab[] inventoryTabs)
	{
		this.inventoryTabs = inventoryTabs;
	}

	/**
	 * The hidden type property, default false, true if this type should not be inserted in the
	 * type converter
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Return true if the given relation is a *-1 relation. It is considered
	 * that an unknown relation statisfy the *-1 relation
	 * @param relationName
	 */
	public boolean isToManyRelation(String relationName)
	{
		// With no relations defined, every name counts as to-many.
		if (getTypeRelation() == null)
		{
			return true;
		}
		for (SDKTypeRelation tr : getTypeRelation())
		{
			// The first relation with a matching name decides; later duplicates are never checked.
			if (tr.getRelationName().equals(relationName))
			{
				// A type of "[Host" returns true, while "Host" returns false.
				if (tr.getType().startsWith("["))
				{
					return true;
				}
				return false;
			}
		}
		// A name matching no declared relation also counts as to-many.
		return true;
	}
}
