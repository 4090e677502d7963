/*
 * Keeps named string preferences in a per-name .cfg file inside a directory under the user's home,
 * using the key/value storage and file loading inherited from ConfigurationFileReader. getFile
 * resolves the directory and file and, when asked, creates them. load reads the file in, and store
 * overwrites it with the current properties. Lists and AWT rectangle, dimension and color values
 * are packed into one value by joining parts with ';' and unpacked by splitting on it, so each
 * compute helper pairs with the extract helper of the same kind.
 */
package ch.dunes.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * Manage Preferences file
 *
 */
public class Preferences extends ConfigurationFileReader {

    /**
     * Base name of the preferences file; getFile appends ".cfg" to it.
     */
    private String      filePath         = null; 
   
    private static String DUNES_NAME    = ".vmware";	// Name of Preferences Directory in user home
    
    /**
     * Joins and splits multi-part values, so a part that itself contains ';' comes back as two
     * parts.
     */
    private static String PREF_SEPARATOR= ";";
    
    private static String EXT_NAME      = ".cfg";
    
    /**
     * Only the name is kept; nothing is read from disk until load is called.
     */
    public Preferences( String path) {
        if ( path == null)
            throw new IllegalArgumentException("Path cannot be null !!");
        this.filePath = path;
    }
    
    /**
     * 
     * @return Preferences File
     */
    public File getFile(boolean create) throws IOException
    {     
        // For home /home/u and name "test" this resolves to /home/u/.vmware and then
        // /home/u/.vmware/test.cfg.
        String prefPath = System.getProperties().get("user.home") + "/" + DUNES_NAME;
        File pref = new File( prefPath);
        
        // With create false nothing is made on disk.
        if ( !pref.exists() && create)         
        	pref.mkdir();      
          
        // When the directory is missing and create is false, the directory File itself is returned
        // rather than the .cfg file.
        if ( pref.exists())
        {
            prefPath += "/" + filePath + EXT_NAME;
            pref = new File( prefPath );
            if ( !pref.exists() && create )
                pref.createNewFile();
        }
        return pref;            
    }
  
    /**
     * 
     * Read Dictionnary in File
     */
    public void load() throws IOException
    {
        // Creates the directory and an empty file first, so a first run loads an empty file
        // instead of failing.
        File configFile = getFile(true);
        System.out.println("Loading preferences " +  configFile.getAbsoluteFile() + " ...");
        if ( configFile != null)
        {
            loadFile(configFile);
            System.out.println("loaded");
        }
        else
            System.out.println("not exists");  
    }
    
    /**
     * 
     * Write Dictionnary in preferences file
     * @param prefFile
     * @throws IOException
     */
    private void writeFile(File prefFile) throws IOException
    {    
        // Boolean = false : Overwrite file
        FileOutputStream prefOutput = new FileOutputStream( prefFile, false);
        try
        {
            // Properties.store writes every key in properties-file format, preceded by this header
            // comment and a timestamp line.
            properties.store( prefOutput, "Dunes Preference File");  
        }
        finally
        {
            prefOutput.close();
        }
    }
    
    /**
     * 
     * SAve Dictionnary in preferences file
     */
    public void store() throws IOException
    {
        // Called with create true, like load, so saving on a fresh account makes the directory and
        // file.
        File configFile = getFile(true);       
        if ( configFile != null)
            writeFile( configFile );
        else
            System.out.println("Cannot create preference file");        
    }

    public static void main(String[] args) {
        // Round trip: two keys are stored under the name "test", then read back by a fresh
        // instance from the same file.
        Preferences pref = new Preferences("test");                
        pref.put("KEY1", "this is a key");
        pref.put("KEY2", "this is another key");
        try
        {
            pref.store();
            Preferences pref2 = new Preferences("test");            
            pref2.load();
            System.out.println("KEY-1 : " + pref2.get("KEY1"));
        } catch (Exception e)
        {
            System.out.println("Error ");
            e.printStackTrace();
        }
    }    
    
    /**
     * 
     * Store all preferences of a collection under a key
     * @param key Preferences key
     * @param prefs Collection of String preferences
     */
    public void putAll(String key, Collection prefs)
    {
        // A null or empty collection leaves the stored value untouched. Every element must be a
        // String, or the cast throws ClassCastException.
        if ( prefs!= null && prefs.size() > 0)
        {
            Iterator iter = prefs.iterator();
            String[] sPrefs = new String[prefs.size()];
            int idx = 0;
            while (iter.hasNext())
                sPrefs[idx++] = (String)iter.next();
            putAll(key, sPrefs);
        }
    }    

    /**
     * 
     * Store all preferences of an array under a key
     * @param key Preferences key
     * @param prefs String array
     */
    public void  putAll(String key, String[] prefs) 
    {
        // A null array yields null and skips the put, while an empty array stores an empty value.
        String value = computePreferences(prefs);
        if ( value != null)
            put( key, value);        
    }    
    

    /**
     * 
     * Get all user preferences from key
     * @param key Preferences key
     * @return String[] Preferences
     */
    public String[] getAll(String key)
    {
        Vector result = new Vector();

        // Returns null when the key is absent. Otherwise the stored value is split on ';', so
        // parts dropped by computePreferences never reappear.
        String preferences = get( key);
        if ( preferences!= null)
        {
            return extractPreferences(preferences);
        }
        return null;        
    }    
 
    /**
     * Remove entry
     */
    public void remove(String key)
    {
        // A null key is ignored instead of being passed to the dictionary.
        if ((key != null) && (dictionary() != null))
            dictionary().remove(key);
        
    }
 
    
    /**
     * 
     * @param pref
     * @return Preferece list extracted
     */
    public static String[] extractPreferences(String pref)
    {
        if ( pref == null)
            return null;
        
        // StringTokenizer skips empty tokens, so "a;;b" yields {"a","b"} and "" yields an empty
        // array.
        StringTokenizer tokenizer = new StringTokenizer(pref, PREF_SEPARATOR);
        String[] res = new String[tokenizer.countTokens()];
        int idx = 0;
        while ( tokenizer.hasMoreTokens())
            res[idx++] = tokenizer.nextToken();        
        return res;        
    }
    
    /**
     * Join the non empty values with the preference separator
     * @param arr Values to join
     * @return Preference value
     */
    public static String computePreferences(String[] arr)
    {
        if ( arr == null)
            return null;
        StringBuffer pref = new StringBuffer("");
        boolean first = true;
        for ( int idx = 0; idx < arr.length; idx++)
        {
            // Null, empty and literal "null" entries are skipped, e.g. {"a", null, "", "b"} gives
            // "a;b", so part positions shift when entries are missing.
            if ( arr[idx] != null && arr[idx].length() > 0 &&
                    !arr[idx].equals("null"))
            {
                if ( first)
                    first= false;
                else
                    pref.append(PREF_SEPARATOR);
                pref.append(arr[idx]);
            }
        }
        return pref.toString();
    }
    
    /**
     * 
     * @param rect
     * @return Rectangle preference value
     */
    public static String computeRectanglePreferences(Rectangle rect)
    {
        // Order is x, y, width, height, e.g. new Rectangle(10, 20, 300, 200) gives
        // "10;20;300;200", the order extractRectanglePreferences reads back.
        return computePreferences( new String[] {
                        rect.x + "", rect.y + "", rect.width + "" , rect.height + ""} );
    }
    
    /**
     * Extract Bound preferences (location and size)
     * @param pref
     * @return Rectangle
     */
    public static Rectangle extractRectanglePreferences(String pref)
    {        
        Rectangle result = null;
        try
        {
	        // Any failure is caught, printed and turned into a null result: a null value (null
	        // array), fewer than four parts, or a non-number.
	        String[] arr = extractPreferences(pref);
	        int x = Integer.parseInt(arr[0]);
	        int y = Integer.parseInt(arr[1]);
	        int width = Integer.parseInt(arr[2]);
	        int height = Integer.parseInt(arr[3]);
	        result = new Rectangle( x, y, width, height);        
        } catch (Exception npe)
        {
            result = null;
            npe.printStackTrace();
        }
        return result;
    }
   
    /**
     * 
     * @param dim
     * @return Dimension preference value
     */
    public static String computeDimensionPreferences(Dimension dim)
    {        
        // Order is width then height, e.g. 640 by 480 gives "640;480".
        return computePreferences( new String[] {dim.width + "", dim.height + ""} );
    }

    /**
     * Extract Dimension preferences
     * @param pref
     * @return Dimension
     */
    public static Dimension extractDimensionPreferences(String pref)
    {        
        Dimension result = null;
        try
        {
	        // Needs at least two numeric parts; extra parts are ignored, and any failure gives
	        // null.
	        String[] arr = extractPreferences(pref);
	        int width = Integer.parseInt(arr[0]);
	        int height = Integer.parseInt(arr[1]);
	        result = new Dimension( width, height);        
        } catch (Exception npe)
        {
            result = null;
            npe.printStackTrace();
        }
        return result;
    }   
    
    /**
     * 
     * @param c
     * @return Color preference value
     */
    public static String computeColorPreferences(Color c)
    {
        // A null color is stored as an empty string, which extractColorPreferences maps back to
        // null.
        if ( c == null)
            return "";
        // Parts are red, green, blue and alpha, e.g. opaque red gives "255;0;0;255".
        return computePreferences( new String[] {
                    c.getRed() + "", c.getGreen() + "", c.getBlue() + "", c.getAlpha()+""} );
   }
    
    /**
     * Extract Color from preferences value
     * @param pref
     * @return Color
     */
    public static Color extractColorPreferences(String pref)
    {        
        // pref must not be null; the empty string stands for no color.
        if ( pref.equals("") )
            return null;
        
        Color result = null;
        
        // Hex form "#rrggbb", e.g. "#ff8000" gives red 255, green 128, blue 0. Only the first
        // seven characters are read, and errors in this branch are not caught, so they reach the
        // caller.
        if ( pref.startsWith("#"))
        {
            String sr = pref.substring(1,3);
            String sv = pref.substring(3,5);
            String sb = pref.substring(5,7);
            
            int r = java.lang.Integer.parseInt(sr, 16);
            int v = java.lang.Integer.parseInt(sv, 16);
            int b = java.lang.Integer.parseInt(sb, 16);
            
            result = new Color(r, v, b);
        }
        else
        {
            try
            {
               String[] arr = extractPreferences(pref);
                int r = Integer.parseInt(arr[0]);
                int v = Integer.parseInt(arr[1]);
                int b = Integer.parseInt(arr[2]);
                // With only three parts, alpha stays 0 and the color comes back fully transparent.
                // Values outside 0 to 255 make the Color constructor throw, which is caught and
                // yields null.
                int a = 0;
                if ( arr.length > 3)
                    a = Integer.parseInt(arr[3]);                         
                result = new Color( r, v, b, a);        
            } catch (Exception npe)
            {
                result = null;
                npe.printStackTrace();
            }
        }
        return result;
    }    
}
