/*
 * Package entry that carries a version history both as an object and as its XML text. Setting the
 * history serializes it through the parent's string setter. Setting the string on this entry
 * parses it back into the history field and does not call the parent's setter.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;

public class PackageVersionHistoryEntry extends MultipleObfuscatedFileEntryInfo {

	public static final String VERSION_HISTORY_NAME = "VersionHistory";
	private VersionHistory versionHistory;

	public PackageVersionHistoryEntry(String id) {
		super(VERSION_HISTORY_NAME, id);
	}

	public void setVersionHistory(VersionHistory aVersionHistory) {
		versionHistory = aVersionHistory;
		// The parent's setter is called directly, so this serialization does not come back through
		// the parsing override below.
		String versionHistoryAsXml = new XmlVersionHistoryWriter().writeAsXml(versionHistory);
		super.setContentAsString(versionHistoryAsXml);
	}

	/**
	 * @see ch.dunes.io.MultipleObfuscatedFileEntryInfo#setContentAsString(java.lang.String)
	 */
	@Override
	public void setContentAsString(String aStr) {
		// A string that cannot be parsed leaves the history null.
		versionHistory = parseXml(aStr);
	}

	/**
	 * 
	 * @param aStr
	 * @return the parsed content, null if parsing failed
	 */
	public static VersionHistory parseXml(String aStr) {

		VersionHistory ret = null;
		XmlVersionHistoryReader reader = new XmlVersionHistoryReader();
		try {
			ret = reader.readFromXml(aStr);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Copies only the raw data and the legacy string. No XML is parsed here, so the history field
	 * stays null until it is set.
	 */
	public static PackageVersionHistoryEntry fromInfo(MultipleObfuscatedFileEntryInfo aNfi) {
		PackageVersionHistoryEntry pne = new PackageVersionHistoryEntry(aNfi.getId());
		pne.setContentAsData(aNfi.getContentAsData());
		pne.setLegacyStringContent(aNfi.getLegacyString());
		return pne;
	}

}
