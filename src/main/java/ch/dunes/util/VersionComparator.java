package ch.dunes.util;

/**
 * Compares two version strings.
 *
 */
public class VersionComparator
{

    /**
     * Compares two dot-separated version Strings by delegating to
     * {@link VersionUtil#compareVersions(String, String)}.
     * 
     * @param version1	First version
     * @param version2	Version to compare
     * @return 0 if both versions are the same, positive if version1 is newer, negative if version2 is newer
     */
    @Deprecated
    public static int compareVersions( String version1, String version2 )
    {
    	return VersionUtil.compareVersions(version1, version2);
    }

    public static void main( String args[] )
    {
        System.out.println( "0.0.4 AND null : " + compareVersions( "0.0.4", null ) );
        System.out.println( "1 AND 2.0.0 : " + compareVersions( "1", "2.0.0" ) );
        System.out.println( "1.2 AND 1.3 : " + compareVersions( "1.2", "1.3" ) );
        System.out.println( "1.2 AND 1.2.2 : " + compareVersions( "1.2", "1.2.2" ) );
        System.out.println( "1.6.0 AND 1.6.0 : " + compareVersions( "1.6.0", "1.6.0" ) );
        System.out.println( "1.6.0 AND 1.6 : " + compareVersions( "1.6.0", "1.6" ) );
        System.out.println( "1.6 AND 1.6.0 : " + compareVersions( "1.6", "1.6.0" ) );
        System.out.println( "1.7 AND 1.6 : " + compareVersions( "1.7", "1.6" ) );
        System.out.println( "1.6.1 AND 1.6 : " + compareVersions( "1.6.1", "1.6" ) );
        System.out.println( "1.6.1 AND 1.6.0 : " + compareVersions( "1.6.1", "1.6.0" ) );
        System.out.println( "1.6.1.4.5.1.3 AND 1.6.0 : " + compareVersions( "1.6.1.4.5.1.3", "1.6.0" ) );
        System.out.println( "1.6B AND 1.6 : " + compareVersions( "1.6B", "1.6" ) );
    }
}
