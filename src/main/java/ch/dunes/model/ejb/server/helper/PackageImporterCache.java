/*
 * Holds the content of package import elements between reading a package and importing it, keyed
 * by ids it assigns to the elements. cache numbers each element and stores its content,
 * fillContentFromCache copies stored content back onto elements by id, and clearCache removes the
 * entries of one import.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.jboss.logging.Logger;

public class PackageImporterCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private Logger log = Logger.getLogger(this.getClass().getName());

	private Hashtable<String, IDunesObjectContent> packageImportElementsMap = null;	

	private String baseId;
	private long increment = 0;
	
	public PackageImporterCache(String aBaseId) {
		packageImportElementsMap = new Hashtable<String, IDunesObjectContent>();
		baseId = aBaseId;
	}

	public void cache(PackageImport pkgImp) {
		if (pkgImp != null) {
			Vector<PackageImportElement> elts = pkgImp.getElements();
			if (elts != null && elts.size() > 0) {
				for (PackageImportElement elt : elts) {
					// Overwrites any id the element had, so an element cached twice is reachable
					// only through its newest entry while the old entry stays in the map.
					elt.setId(nextId());
					packageImportElementsMap.put(elt.getId(), elt.getToImportContent());					
				}
			}			
		}
	}

	public void clearCache(PackageImport pkgImp) {
		if (pkgImp != null) {
			Vector<PackageImportElement> elts = pkgImp.getElements();
			if (elts != null && elts.size() > 0) {
				for (PackageImportElement elt : elts) {
					packageImportElementsMap.remove(elt.getId());
				}
			}			
		}	
	}
	
	public void fillContentFromCache(PackageImport pkgImp) {
		if (pkgImp != null) {
			Vector<PackageImportElement> elts = pkgImp.getElements();
			if (elts != null && elts.size() > 0) {
				for (PackageImportElement elt : elts) {
					if (elt.getId() != null) {
						IDunesObjectContent content = packageImportElementsMap.get(elt.getId());
						if (content != null) {
							// Content already on the element is replaced; an element with no
							// stored entry keeps its own and is only logged.
							elt.setToImportContent(content);
						}
						else {
							log.warn("PackageImportElement '" + elt.getId() + "' not found in cache.");
						}
					}
					else {
						log.warn("PackageImportElement without an id, can't be in cache.");
					}
				}
			}
		}
	}
	
	public String nextId() {
		// Post-increment inside string concatenation: with base id B, calls return B0, B1, B2 and
		// so on.
		return baseId + increment++;
	}
}
