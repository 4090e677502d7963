/*
 * Plain description of a named, typed link from one finder object description to another. It holds
 * a display name, a flag for listing the linked object's properties in descriptions, and a
 * cardinality. The cardinality is either of the two int constants, and it can be set directly or
 * parsed from a string. Every field is set through setters after construction, so nothing here
 * checks that the values fit together.
 */
package ch.dunes.vso.sdk;

/**
 * The definition of a relation/link between two SDKFinderObjectDescription
 */
public class SDKFinderRelation
{
	/** To one cardinality */
	public static final int CARDINALITY_TO_ONE = 1 ;
	/** To Many cardinality */
	public static final int CARDINALITY_TO_MANY = 0 ;
	
	private String relationName ;
	private String relationType ;
	private String displayName ;
	private boolean showInDescription ;
	/**
	 * Starts as CARDINALITY_TO_MANY, so a relation whose cardinality is never set counts as
	 * to-many.
	 */
	private int cardinality = CARDINALITY_TO_MANY ;
	
	/**
	 * default constructor 
	 * @param relationName Name of the relation
	 * @param relatedType Type of the related object
	 */
	public SDKFinderRelation(String relationName, String relatedType)
	{
		// Only the name and related type come from the constructor; displayName stays null and
		// showInDescription stays false until their setters run.
		this.relationName = relationName ;
		relationType = relatedType ;
	}

	/**
	 * Get the name of the relation
	 * @return Name of the relation
	 */
	public String getName()
	{
		return relationName ;
	}

	/**
	 * Get the type of the object linked to this relation.
	 * @return Type of the related object
	 */
	public String getType()
	{
		return relationType ;
	}

	/**
	 * Get the human readable name of the relation.
	 * @return Text to display
	 */
	public String getDisplayName()
	{
		return displayName ;
	}

	/**
	 * Set the displayable name
	 * @param displayName Text to display
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName ;
	}
	
	/**
	 * Indicate if the properties of the object on the other end of this relation must be 
	 * listed in the description
	 * @return True if the properties must be listed, false otherwise
	 */
	public boolean isShowInDescription()
	{
		return showInDescription ;
	}
	
	/**
	 * Set if the properties of the object on the other end of this relation must be 
	 * listed in the description
	 * @param showInDescription True to show the properties, false otherwise
	 */
	public void setShowInDescription(boolean showInDescription)
	{
		this.showInDescription = showInDescription ;
	}

	/**
	 * Get the cardinality of this relation
	 * @return Cardinality of this relation
	 */
	public int getCardinality()
	{
		return cardinality;
	}

	/**
	 * Set the cardinality of this relation
	 * @param cardinality Cardinality of the relation
	 */
	public void setCardinality(int cardinality)
	{
		// No range check is made, so any int is stored, including values other than
		// CARDINALITY_TO_ONE and CARDINALITY_TO_MANY.
		this.cardinality = cardinality;
	}
	
	/**
	 * Set the cardinality as a String value 
	 * @param cardinality "to-one" (case insensitive) for a to-one relation, any other value for to-many
	 */
	public void setCardinalityAsString(String cardinality)
	{
		// Only an exact case-insensitive match selects to-one: "TO-ONE" gives 1, while "toone",
		// "one" or null all fall through to to-many (0).
		if ("to-one".equalsIgnoreCase(cardinality))
			this.cardinality = CARDINALITY_TO_ONE ;
		else
			this.cardinality = CARDINALITY_TO_MANY ;
	}
}
