/*
 * Represents one entry of a version history: a version string, a comment, a username and the time
 * the entry was created. Version strings are compared part by part as numbers, and diffCode
 * carries the mark set by VersionHistory.generateDiffVersionHistoryItems.
 */
package ch.dunes.model.dunes;

import java.util.Date;

public class VersionHistoryItem implements Comparable
{
    private String version;
    private Date date;
    private String comment;
	private String username;
    
    /**
     * Transient, so the marks are lost on serialization.
     */
    public transient int diffCode;
    
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getUsername() {
		// Both null and the literal text "null" are shown as "n/a".
		if (username == null) return "n/a";
		if (username.equals("null")) return "n/a";
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	

	
	public VersionHistoryItem(String version, String comment, String username) {
		this.version = version;
		this.comment = comment;
		// The creation time is taken at construction, and isNewBranch compares it.
		this.date = new Date();
		this.username = username;
	}
	
	public VersionHistoryItem() {
		
	}
	
	/**
	 * Is the current version higher than the version parameter ?
	 * 
	 * @param versionToCompare The version to compare to
	 * 
	 * @return true if the current version is higher, false otherwise
	 */
	public boolean isVersionHigherThan(String versionToCompare) {
		if (versionToCompare == null) {
			return false;
		}
		
		String[] newVersion = version.replace('.', '_').split("_");
		String[] versionFromList = versionToCompare.replace('.', '_').split("_");
		
		for (int i = 0; i < 3; i++) {
			int x = Integer.parseInt(newVersion[i]);
			int y = Integer.parseInt(versionFromList[i]);
						
			if (x > y) {
				return true;
			}
			// if same number -> continue for fine granularity
			if (x == y) {
				continue;
			}
			// if x < y then return
			if (x < y) {
				return false;
			}
		}
		
		// same versions 
		return false;
	}
	
	/**
	 * Standard way to compare version items.
	 */
	public int compareTo(Object o) {
		VersionHistoryItem vhi = (VersionHistoryItem) o;
		
		// Equal strings give 0; otherwise the result is 1 only when this version is higher.
		if (version.equals(vhi.getVersion())) {
			return 0;
		} 
		
		if (isVersionHigherThan(vhi.getVersion())) {
			return 1;
		} 
		return -1;
	}
	
	public boolean isNewBranch(VersionHistoryItem vhiToVerify) {
		// Items with different timestamps belong to different branches
		if (this.date.getTime() != vhiToVerify.date.getTime()) {
			return true;
		}
		return false;
	}
	
	
}
