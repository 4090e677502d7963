/*
 * Keeps the version history of one model object, named by dunesObjectId, in two linked forms:
 * xmlContent, which is serialized, and a transient list of VersionHistoryItem built from it.
 * Setting either form regenerates the other through XmlVersionHistoryReader or
 * XmlVersionHistoryWriter. The list is sorted with VersionComparator whenever it is read from XML
 * or grows. generateDiffVersionHistoryItems pairs this history with another item list and marks
 * each item's diffCode, and canUpdate reads those marks to decide whether the other list can be
 * taken over.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.util.VersionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class VersionHistory extends DunesObject {
	private static final long serialVersionUID = 2L;
	
	public String dunesObjectId;
    public String xmlContent;
    public byte[] lastContentSignature;
    /**
     * Transient cache that is null after deserialization or invalidate; getVersionHistoryItems
     * rebuilds it from xmlContent on first use, while code in this class that reads the field
     * directly may see null.
     */
    private transient ArrayList<VersionHistoryItem> versionHistoryItems;
    
    

	public byte[] getLastContentSignature() {
		return lastContentSignature;
	}

	public void setLastContentSignature(byte[] lastContentSignature) {
		this.lastContentSignature = lastContentSignature;
		if (lastContentSignature != null) {
			// Only a non-null signature rewrites xmlContent from the current items; clearing it
			// leaves the XML as it was.
			fillXmlContentFromVersionHistoryItems();
		}
	}

	public ArrayList<VersionHistoryItem> getVersionHistoryItems() {
		if (versionHistoryItems == null) {
			fillVersionHistoryItemsFromXmlContent();
		}
		return versionHistoryItems;
	}

	public void setVersionHistoryItems(ArrayList<VersionHistoryItem> versionHistoryItems) {
		this.versionHistoryItems = versionHistoryItems;
		// The given list is stored as it is, without sorting, and becomes the source of the
		// regenerated XML.
		fillXmlContentFromVersionHistoryItems();
	}
	
	
	/**
	 * @param versions The version item elements to add
	 */
	public void addVersionHistoryItems(Vector<String[]> versions) {
		Iterator<String[]> it = versions.iterator();
		while (it.hasNext()) {
			String[] nextElement = it.next();
			// Each array must hold at least version, comment and username in that order; each item
			// gets the current time as its date.
			VersionHistoryItem vhi = new VersionHistoryItem(nextElement[0], nextElement[1], nextElement[2]);
			insertVersionHistoryItem(vhi);
		}
	}

	public void insertVersionHistoryItem(VersionHistoryItem item)
	{
		// The item goes to the front and the list is re-sorted afterwards, so its final place
		// depends only on version order. The XML is written before the sort and so holds the list
		// in insertion order.
		getVersionHistoryItems().add(0, item);
        fillXmlContentFromVersionHistoryItems();
        sortVersionHistories();		
	}
	
	public void addVersionHistoryItem(VersionHistoryItem item)
	{
		getVersionHistoryItems().add(item);
        this.fillXmlContentFromVersionHistoryItems();
        sortVersionHistories();		
	}
	

	/**
	 * Generate a list containing the difference between this version and the given one as a parameter
	 *  
	 * @param versionsFromXMLFile The other version history list
	 * 
	 * @return The difference between this versionHistoryList and the given one
	 */
	public ArrayList<VersionHistoryItem[]> generateDiffVersionHistoryItems(ArrayList<VersionHistoryItem> versionsFromXMLFile) {
		ArrayList<VersionHistoryItem[]> differenceVersionHistory = new ArrayList<VersionHistoryItem[]>();
		
		// An empty cache is also reloaded from XML, so a list that was emptied in memory is
		// replaced by what the XML holds.
		if (versionHistoryItems == null || versionHistoryItems.size() == 0) {
			fillVersionHistoryItemsFromXmlContent();
		}
		
		// If FromFile is empty
		if (versionsFromXMLFile == null) {
			versionsFromXMLFile = new ArrayList<VersionHistoryItem>();
		}
		
		// Start the generation
		if (versionHistoryItems != null && versionHistoryItems.size() > 0) {
			// Pair each version in memory with the same version from the file, if there is one
			Iterator<VersionHistoryItem> itF = versionHistoryItems.iterator();
			// Each pair is {item in memory, matching item from the other list or null}. On the
			// memory item, diffCode 1 means no match, 0 a match with the same date, and -2 the
			// same version with a different date; the matched item gets 0 or -3 respectively.
			while (itF.hasNext()) {
				VersionHistoryItem vhiFromFile = itF.next();
				
				int versionState = 1;	// Only in memory
				VersionHistoryItem[] pair = new VersionHistoryItem[2];
				Iterator<VersionHistoryItem> it = versionsFromXMLFile.iterator();
				while (it.hasNext()) {
					VersionHistoryItem vhi = it.next();
					if (vhiFromFile.getVersion().equals(vhi.getVersion())) {
						if (vhiFromFile.isNewBranch(vhi)) {
							versionState = -2; // New Branch version
							vhi.diffCode = -3;
							pair[1] = vhi;
						} else {
							versionState = 0;	// Update (same number)
							vhi.diffCode = 0;
							pair[1] = vhi;
						}
						break;
					}
				}
				
				// The marks are written into the items themselves, so this call changes the items
				// of both lists.
				vhiFromFile.diffCode = versionState;
				pair[0] = vhiFromFile;
				differenceVersionHistory.add(pair);
			}
			// Set the versions to be added (they are in the file but not in memory)
			Iterator<VersionHistoryItem> it = versionsFromXMLFile.iterator();
			while (it.hasNext()) {
				VersionHistoryItem newVersion = it.next();
				
				boolean hasToBeOrdered = false;
				// Check it out
				Iterator<VersionHistoryItem> itF2 = versionHistoryItems.iterator();
				while (itF2.hasNext()) {
					VersionHistoryItem vhiFromFile = itF2.next();
					if (newVersion.getVersion().equals(vhiFromFile.getVersion())) {
						hasToBeOrdered = true;
						newVersion.isNewBranch(vhiFromFile);
						break;
					}					
				}
				
				VersionHistoryItem[] pair = new VersionHistoryItem[2];
				pair[1] = newVersion;
				// Items of the other list that match a memory item were already paired above, so
				// only unmatched ones, marked -1 with pair[0] null, are added here.
				if (!hasToBeOrdered) {
					newVersion.diffCode = -1;
					// Ordered addition
					Iterator<VersionHistoryItem[]> itordered = differenceVersionHistory.iterator();
					// The new pair goes before the first pair whose version it does not exceed, comparing
					// with the pair's memory item or else its other item; with pairs for 1.0.0
					// then 1.0.2, an unmatched 1.0.1 lands at index 1.
					int index = 0; // insert before the first higher version
					while (itordered.hasNext()) {
						VersionHistoryItem[] orderElement = itordered.next();
						VersionHistoryItem vhiToCompare = null;
						if (orderElement[0] != null) {
							vhiToCompare = orderElement[0];
						} else if (orderElement[1] != null) {
							vhiToCompare = orderElement[1];
						}
						if (!newVersion.isVersionHigherThan(vhiToCompare.getVersion())) {
							break;
						}
						index++;
					}					
					differenceVersionHistory.add(index, pair);							
				} 
			}
		} else if (versionsFromXMLFile != null && versionsFromXMLFile.size() > 0) {
			// With nothing in memory, every item of the other list is unmatched, marked -1 and
			// placed by the same ordered insertion, starting from an empty result.
			Iterator<VersionHistoryItem> it = versionsFromXMLFile.iterator();
			while (it.hasNext()) {
				VersionHistoryItem newVersion = it.next(); 
				VersionHistoryItem[] pair = new VersionHistoryItem[2];
				pair[1] = newVersion;
				newVersion.diffCode = -1;
				
				// ordered addition
				Iterator<VersionHistoryItem[]> itordered = differenceVersionHistory.iterator();
				int index = 0; // insert before the first higher version
				while (itordered.hasNext()) {
					VersionHistoryItem[] orderElement = itordered.next();
					// Get the VHI to compare to
					VersionHistoryItem vhiToCompare = null;
					if (orderElement[0] != null) {
						vhiToCompare = orderElement[0];
					} else if (orderElement[1] != null) {
						vhiToCompare = orderElement[1];
					}
					if (!newVersion.isVersionHigherThan(vhiToCompare.getVersion())) {
						break;
					}
					index++;
				}
				differenceVersionHistory.add(index, pair);
			}
		}
		
		// return the list
		return differenceVersionHistory;		
	}

	
	public VersionHistory(String id) {
		super(id);
	}
	
	public VersionHistory(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}

	public void setDunesObjectId(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
		// Parsing happens at once, so a null or empty string leaves an empty item list.
		this.fillVersionHistoryItemsFromXmlContent();
	}


	public String getDunesObjectName() {
		return "VersionHistory";
	}
	
	
    /*
     * (non-Javadoc)
     * @see ch.dunes.model.DunesObject#invalidate()
     */
    public void invalidate() {
        super.invalidate();
        // Dropping the cache makes the next getVersionHistoryItems call parse xmlContent again.
        versionHistoryItems = null;
    }

    
    
    public void fillXmlContentFromVersionHistoryItems() {
    	this.xmlContent = new XmlVersionHistoryWriter().XmlContentFromVersionHistory(this);
    }

    
    public void fillVersionHistoryItemsFromXmlContent() {
    	// Null or empty XML yields a new empty list, so this method never leaves the field null.
    	if (this.xmlContent != null && !this.xmlContent.equals("")) {
    		XmlVersionHistoryReader reader = new XmlVersionHistoryReader();
    		this.versionHistoryItems = reader.readFromXml(getXmlContent()).versionHistoryItems;   	
    		
    		sortVersionHistories();
    		
    	} else {
        	versionHistoryItems = new ArrayList<VersionHistoryItem>();
    	}
    	
    }
    
    
    public static VersionHistory newWithXmlContent(String xmlContent) {
    
    	// Built with a null id, so the result carries neither an id nor a dunesObjectId.
    	VersionHistory vo = new VersionHistory(null);

    	vo.setXmlContent(xmlContent);
    	return vo;
    
    }

    /**
     * Can we update from the internal version history item list with the (updated) one we 
     * receive.
     * 
     * @param list the new (updated) item list to check
     * @return true or false, depending if the internal list is forward compatible.
     */
    public boolean canUpdate(ArrayList<VersionHistoryItem> list) {
		ArrayList<VersionHistoryItem[]> compareList = this.generateDiffVersionHistoryItems(list);
		
		if (compareList == null) {
			return true;
		}
		
		Iterator<VersionHistoryItem[]> iterator = compareList.iterator();
		while (iterator.hasNext()) {
			VersionHistoryItem[] item = iterator.next();
			
			if (item.length > 1) {
				VersionHistoryItem second = item[1];
				// Returns false as soon as the other list holds a version missing here (-1) or the
				// same version with a different date (-3). For example, for this history of 1.0.0
				// to 1.0.2, a list made of the same items plus a new 1.0.3 yields false.
				if (second != null && ((second.diffCode == -1) || (second.diffCode == -3))) {
					return false;
				}
			}
		}
		
		return true;
    }

    
    /**
     * Sort the version history array list
     */
    private void sortVersionHistories() {
		if (versionHistoryItems != null) {
			Collections.sort(versionHistoryItems, new Comparator<VersionHistoryItem>() {
				public int compare(VersionHistoryItem vhi1, VersionHistoryItem vhi2) {
					// Order comes entirely from VersionComparator.compareVersions, so the list
					// ends up ascending in that comparator's sense.
					return VersionComparator.compareVersions(vhi1.getVersion(), vhi2.getVersion());
				}
			});
		}
    	
    }
    
    /**
     * Get the max version.
     * 
     * @return the last version history item.
     */
    public VersionHistoryItem getLastVersion() {
    	// The copy only serves to read the size; the item returned is the last element of the
    	// cached list, which is the greatest version whenever the list has been sorted, or null
    	// for an empty history.
    	Vector<VersionHistoryItem> list = new Vector<VersionHistoryItem>(getVersionHistoryItems());
    	int size = list.size();
    	if (size > 0) {
    		return getVersionHistoryItems().get(size - 1);
    	} else {
    		return null;
    	}
    }
}
