/*
 * Lazily builds a list of countries from the JVM's available locales, sorted by name, with one
 * entry per display name and its two- and three-letter codes. getElements fills the cached Vector
 * on first use under the instance lock. Every other accessor goes through getElements and shares
 * that same Vector.
 */
package ch.dunes.model;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * This class returns the alphabetical list of ISO 3166 countries
 */
public class Iso3166CountryList {

	// Stores the result data
	private Vector<ISO3166Element> elements;
	

	/**
	 * @return Vector of ISO3166Element
	 */
	public synchronized Vector<ISO3166Element> getElements() {
		// The Vector is loaded only on the first call and the same Vector is returned afterwards,
		// so a caller that modifies it changes what every later call sees.
		if( elements == null )
		    readElements();
		return elements;
	}

	/**
	 * @return Array of ISO3166Element
	 */
	public synchronized ISO3166Element[] getElementArray() {
		
		ISO3166Element tmpArray[] = new ISO3166Element[getElements().size()];
		getElements().toArray(tmpArray);
		return tmpArray;
	}
	
	
	/** 
	 * @return list of all country as string
	 */
	public String[] getCountries() {
		getElements();
		String tmpArray[] = new String[getElements().size()];
		
		int i=0;
		Iterator iterator = getElements().iterator();
		while (iterator.hasNext()) {
			tmpArray[i++] = ((ISO3166Element) iterator.next()).name;
		}
		return tmpArray;
	}

	/**
	 * Search for the ISO3166Element corresponding to the given countryName
	 * @param countryName displayName of the countries
	 * @return corresponding ISO3166Element or null if not found
	 */
	public ISO3166Element findForCountryName(String countryName) {
		// Linear scan with exact, case-sensitive equals; a null countryName matches nothing, so
		// the method returns null.
		for(ISO3166Element c : getElements()) {
			if ( c.name.equals(countryName)) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Read all display strings contained by Java locale package
	 */
	private void readElements() {
		
		// used to remove duplicates
		Hashtable<String,String> duplicates = new Hashtable<String,String>();
		
		elements = new Vector<ISO3166Element>();
		
		// Display names come from getDisplayCountry in the default locale, so the names and their
		// sorted order depend on the JVM default.
		Locale[] locales = Locale.getAvailableLocales();
		for(Locale l : locales) {
			
			// some countries are empty, no need to scan them
			if ( l.getDisplayCountry().length() > 0 ) {
				ISO3166Element e = new ISO3166Element();
				e.name = l.getDisplayCountry();
				e.code2 = l.getCountry();
				// regions (419) and codes out of ISO 3166 (CS, XK) have none: they are no countries here
				try {
					e.code3 = l.getISO3Country();
				} catch (MissingResourceException noCode3) {
					continue;
				}
				
				// check if the table contains already the same country name as the one contained by the current object
				if (duplicates.get(e.name) == null)
				{					
					// Several locales share one country. Only the first locale seen with a given
					// display name is kept, so its codes are the ones stored.
					elements.add(e);
					duplicates.put(e.name, "OK");
				}
			}
		}
		
		// sort by name
		Collections.sort(elements);
	}
	
	public static class ISO3166Element implements Comparable<Object> {
		public String name; 	// country name
		public String code2; 	// 2 letter code (eg. CH)
		public String code3;	// 3 letter code (eg. CHE)
		
		public int compareTo(Object o) {
			return name.compareTo(((ISO3166Element)o).name);
		}
		
		@Override
		public String toString()
		{
			return name + " (" + code2 + ")";
		}
	}
	
}
