/*
 * Orders API browser entries by name, ignoring case; entries without a name come first.
 */
package ch.dunes.scripting.api;

import java.util.Comparator;

public class BrowsableComparator implements Comparator<BrowsableDescription> {

	public int compare(BrowsableDescription o1, BrowsableDescription o2) {
		String n1 = o1.getName();
		String n2 = o2.getName();
		if (n1 == null || n2 == null) {
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		return n1.compareToIgnoreCase(n2);
	}
}
