/*
 * Sorting criterion made of a property name and a direction. The direction is given as a
 * case-insensitive string but stored as an int sign, +1 or -1, and both forms can be read back.
 * Unknown direction strings are rejected with IllegalArgumentException, both in the setter and in
 * the two-argument constructor.
 */
package ch.dunes.vso.sdk;

/**
 * Represent a sorting criteria used to sort a list of FinderResult: the name of the
 * property to sort on and the sorting order (ASCENDING or DESCENDING).
 */
public class SDKFinderSorting
{
	/** Order used, Ascending */
	public static final String ASCENDING = "ascending" ;
	/** Order used, Descending */
	public static final String DESCENDING = "descending" ;
	
	/**
	 * Holds +1 or -1 once a direction has been set; an object made with the default constructor
	 * keeps 0 until setSortOrder runs.
	 */
	private int sortOrder ;
	private String sortPropertyName ;
	
	/**
	 * default Constructor
	 */
	public SDKFinderSorting()
	{
		
	}
	
	/**
	 * Constructor
	 * @param propertyName Property name used to sort
	 * @param sortingOrder Sort order use
	 */
	public SDKFinderSorting(String propertyName, String sortingOrder)
	{
		// The property name is stored first, so an unknown order string still throws after the
		// name has been set on the object being built.
		setSortPropertyName(propertyName) ;
		setSortOrder(sortingOrder) ;
	}
	
	/**
	 * Get the name of the property used to sort the result
	 * @return Name of the property
	 */
	public String getSortPropertyName()
	{
		return sortPropertyName;
	}
	/**
	 * Set the name of the property used to sort the result
	 * @param sortPropertyName Name of the property
	 */
	public void setSortPropertyName(String sortPropertyName)
	{
		this.sortPropertyName = sortPropertyName;
	}
	/**
	 * Get the sorting order used. This value is one of the constant of this class
	 * like ASCENDING and DESCENDING
	 * @return Value of the order 
	 */
	public String getSortOrder()
	{
		// Any positive value means ascending and anything else means descending. The 0 left by the
		// default constructor is therefore reported as "descending", while getSortOrderValue still
		// returns 0.
		if (sortOrder > 0)
			return ASCENDING ;
		else
			return DESCENDING ;
	}
	/**
	 * Set the value of the sorting order
	 * @param sortingString Value of the sorting order as a String value ("ascending" or "descending") case insensitive. 
	 */
	public void setSortOrder(String sortingString)
	{
		// For example, "Ascending" gives +1 and "DESCENDING" gives -1. null matches neither branch
		// and throws, because equalsIgnoreCase returns false for null.
		if (ASCENDING.equalsIgnoreCase(sortingString))
			this.sortOrder = +1 ;
		else if (DESCENDING.equalsIgnoreCase(sortingString))
			this.sortOrder = -1 ;
		else
			throw new IllegalArgumentException("Unknown sort order : " + sortingString) ;
	}
	
	/**
	 * Get the sorting order as int value. The value can be 1 for an Ascending sorting
	 * or -1 for a Descending order
	 * @return Value used for sorting order.
	 */
	public int getSortOrderValue()
	{
		return sortOrder ;
	}
}
