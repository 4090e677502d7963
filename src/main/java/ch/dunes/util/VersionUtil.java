package ch.dunes.util;

import java.util.StringTokenizer;

public class VersionUtil
{
	public static String increment(String version, VersionIncrement versionIncrement)
	{
		assert versionIncrement != null : "versionIncrement argument cannot be null";
		int versionTokenNumber = 3;
		StringTokenizer versionTokenized = new StringTokenizer(version, ".");
		Integer[] versionAsIntArray = new Integer[versionTokenNumber];
		
		//convert version to int array
		for (int i = 0; i < versionAsIntArray.length; i++)
		{
			if (versionTokenized.hasMoreTokens())
				versionAsIntArray[i] = Integer.valueOf(versionTokenized.nextToken());
			else
				versionAsIntArray[i] = 0;
		}
		
		//increment
		switch (versionIncrement) {
		case MAJOR:
			versionAsIntArray[0]++;
			versionAsIntArray[1] = 0;
			versionAsIntArray[2] = 0;
			break;
		case MINOR:
			versionAsIntArray[1]++;
			versionAsIntArray[2] = 0;
			break;
		case SUBMINOR:
			versionAsIntArray[2]++;
			break;
		}
		
		//convert to string
		String newVersion = String.format("%d.%d.%d", versionAsIntArray[0], versionAsIntArray[1], versionAsIntArray[2]);
		while (versionTokenized.hasMoreTokens()) {
			versionTokenized.nextToken();
			newVersion += ".0";
		}
		
		return newVersion;
	}
	
    /**
     * Compares two dot-separated numeric version Strings part by part.
     * A null version is treated as "0", and the shorter version is padded with ".0"
     * parts, so '2.2' is seen as older than '2.2.0.11' and '1.5.0' equals '1.5'.
     *
     * @param version1  First version
     * @param version2  Version to compare
     * @return 0 if both versions are the same; otherwise positive if version1 is newer,
     *         negative if version2 is newer, with the magnitude being the 1-based position
     *         of the first differing part
     */
	public static int compareVersions( String version1, String version2 )
	{
		if( version1 == null ) //assume 0 as the very first release
			version1 = "0";
		if( version2 == null ) //assume 0 as the very first release
			version2 = "0";
	                                                                                  
    	int factor				= 1;
	    StringTokenizer st1		= new StringTokenizer( version1, "." );
    	StringTokenizer st2		= new StringTokenizer( version2, "." );

    	// Fix tokenizers to avoid one version is shorter than the other, and switch would be needed
    	if (st1.countTokens() > st2.countTokens())
    	{
    		int tokensDiff = st1.countTokens() - st2.countTokens();
    		for (int n = 0; n < tokensDiff; n++)
    			version2 += ".0";
    		st2	= new StringTokenizer( version2, "." );
    	}
    	else
    	{
    		if (st2.countTokens() > st1.countTokens())
    		{
    			int tokensDiff = st2.countTokens() - st1.countTokens();
        		for (int n = 0; n < tokensDiff; n++)
        			version1 += ".0";
        		st1		= new StringTokenizer( version1, "." );
    		}
    	}
    	
	    while( st1.hasMoreTokens() && st2.hasMoreTokens() )
	    {
	        String stmp1 = st1.nextToken();
	        String stmp2 = st2.nextToken();
	        int k = new Integer( stmp1 ).compareTo( new Integer( stmp2 ) );
	        if( k != 0 )
	            return k * factor;
	        factor++;
	    }
	
	    return 0;
	}
}
