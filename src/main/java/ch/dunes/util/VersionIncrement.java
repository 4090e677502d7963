/*
 * Names the three version parts an increment can target, each paired with a lowercase string;
 * getFromStringValue matches that string exactly, case included, and throws
 * IllegalArgumentException for anything else, null included.
 */
package ch.dunes.util;

public enum VersionIncrement  
{  
    MAJOR("major"),  
    MINOR("minor"),
    SUBMINOR("subminor");  
    
    private String name;
  
    VersionIncrement(String name) 
    {  
        this.name = name;  
    }  
  
    public String getStringValue() 
    {  
        return name;  
    }  
    
    public static VersionIncrement getFromStringValue(String name)
    {
    	for (VersionIncrement versionIncrement : VersionIncrement.values())
    	{
    		if(versionIncrement.getStringValue().equals(name))
    			return versionIncrement;
    	}
    	throw new IllegalArgumentException("Cannot find a version increment for the string value: "+name);
    }
}
