package ch.dunes.vso.db;

/**
 * <p>
 * DBVersion is a database schema version of the form major.minor, such as "1.42", as stored in
 * the item_db_version row of VMO_ConfigItem.
 * </p>
 * 
 * <p>
 * Versions compare by number, major first, so "1.9" is lower than "1.10". GenericDBInstaller
 * steps a version with increaseMinor to name each update script.
 * </p>
 */
public class DBVersion implements Comparable<DBVersion>
{
   private int major;
   private int minor;

   /**
    * @param version the version as major.minor; a version without a dot has minor 0
    * @throws NumberFormatException if a part is not a number
    */
   public DBVersion(String version)
   {
      String trimmed = version.trim();
      int dot = trimmed.indexOf('.');

      if (dot < 0)
      {
         major = Integer.parseInt(trimmed);
         minor = 0;
      }
      else
      {
         major = Integer.parseInt(trimmed.substring(0, dot));
         minor = Integer.parseInt(trimmed.substring(dot + 1));
      }
   }

   public void increaseMinor()
   {
      minor++;
   }

   public void setSameAs(DBVersion other)
   {
      major = other.major;
      minor = other.minor;
   }

   public String getVersionAsString()
   {
      return major + "." + minor;
   }

   public int compareTo(DBVersion other)
   {
      if (major != other.major)
      {
         return major < other.major ? -1 : 1;
      }
      return minor == other.minor ? 0 : (minor < other.minor ? -1 : 1);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof DBVersion && compareTo((DBVersion) obj) == 0;
   }

   @Override
   public int hashCode()
   {
      return major * 1000 + minor;
   }

   @Override
   public String toString()
   {
      return getVersionAsString();
   }
}
