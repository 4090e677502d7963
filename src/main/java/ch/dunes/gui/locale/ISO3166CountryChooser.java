/*
 * Builds an alphabetically sorted list of countries from the locales the Java runtime reports, so
 * the country names come in the default locale's language. The list is built once, on first access
 * through getElements, and every other accessor reads the same Vector. Each entry carries the
 * two-letter code, the three-letter code and the display name; regions and codes without a
 * three-letter code (419, XK) are left out. Display names are unique: when
 * several locales share a country name, only the first is kept. The static helpers build a fresh
 * chooser per call and either show a string chooser that returns the picked country's two-letter
 * code, or fill a combo box with the entries.
 */
package ch.dunes.gui.locale;

import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;

import java.awt.Component;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Die Country-Liste wird zur Laufzeit (nur bei der ersten Verwendung)
 * mit allen Landern des Java-Systems kompiliert. Dadurch kann die
 * Uebersetzung der Bezeichnungen Java uebernommen werden.
 */
public class ISO3166CountryChooser {

    /**
     * Entries compare by display name only (case-sensitive String.compareTo), which sets the sort
     * order; toString gives e.g. "Schweiz (CH)", the text a combo box shows.
     */
    public static class ISO3166Element implements Comparable {
        public String code2;
        public String code3;
        public String name;

        public int compareTo(Object o) {
            return this.name.compareTo(((ISO3166Element)o).name);
        }

        public String toString() {
            return this.name + " (" + this.code2 + ")";
        }
    }




    private Vector<ISO3166Element> elements;

    /**
     * Builds the list on first call; synchronized so that two threads calling first still build it
     * once. It returns the live Vector, so a caller's changes are seen by every later call on this
     * instance.
     */
    public synchronized Vector<ISO3166Element> getElements() {
        if (this.elements == null) {
            this.readElements();
        }
        return this.elements;
    }

    public synchronized ISO3166Element[] getElementArray() {
        ISO3166Element[] ret = new ISO3166Element[getElements().size()];
        getElements().toArray(ret);
        return ret;
    }

    /**
     * Names come out in the sorted order of the list, so the index into this array matches the
     * index into getElements.
     */
    public String[] getCountries() {
        this.getElements();
        String[] ret = new String[this.getElements().size()];
        int i = 0;
        for (ISO3166Element element : this.getElements()) {
            ret[i] = element.name;
            i++;
        }
        return ret;
    }

    /**
     * Linear scan for an exact display-name match; returns null if nothing matches. Names are
     * unique, so at most one entry can match.
     */
    public ISO3166Element findForCountryName(String _name) {
        for (ISO3166Element element : this.getElements()) {
            if (element.name.equals(_name)) {
                return element;
            }
        }
        return null;
    }

    private void readElements() {
        // Records the display names already added, to filter out duplicates.
        Hashtable control = new Hashtable();
        this.elements = new Vector<ISO3166Element>();

        Locale locales[] = Locale.getAvailableLocales();

        for (int i = 0; i < locales.length; i++) {
            Locale locale = locales[i];
            // Language-only locales such as "de" have no country and an empty display country, so
            // they are skipped.
            if (locale.getDisplayCountry().length() > 0) {
                ISO3166Element element = new ISO3166Element();
                element.name = locale.getDisplayCountry();
                element.code2 = locale.getCountry();
                try {
                    element.code3 = locale.getISO3Country();
                } catch (MissingResourceException e) {
                    continue;
                }
                // Bezeichnungen doppelt wollen wir nicht
                if (control.get(element.name) == null) {
                    this.elements.add(element);
                    control.put(element.name, "OK"); // Wichtig: Immer setzen!
                }
            }
        }

        // Sorting happens after collection, so the list order follows the display names and not
        // the runtime's locale order.
        Collections.sort(this.elements);
    }




    /**
     * Prints one "code - name" line per entry to standard output.
     */
    public static void main(String[] args) {
        ISO3166CountryChooser chooser = new ISO3166CountryChooser();
        for (ISO3166Element element : chooser.getElements()) {
            System.out.println(element.code2 + " - " + element.name);
        }
    }

    // Bequemlichkeitsfunktionen ---------------------------------------------

    public static String chooseCountryCode(Component comp) {
        ISO3166CountryChooser chooser = new ISO3166CountryChooser();
        String[] countries = chooser.getCountries();
        String chosen = StringListChooser.chooseString(UIUtils.getParentWindow(comp), "", "", countries);
        if (chosen != null) {
            // Maps the chosen display name back to its entry to return the two-letter code; if the
            // chooser gives back null, the method returns null.
            return chooser.findForCountryName(chosen).code2;
        }
        return null;
    }

    public static JComboBox createComboBox() {
        ISO3166CountryChooser chooser = new ISO3166CountryChooser();
        // The combo items are the entries themselves, so getSelectedItem yields an ISO3166Element
        // and the list shows "name (code)".
        return new JComboBox(chooser.getElementArray());
    }
}
