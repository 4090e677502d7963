/*
 * Lists ZipEntry objects in two columns, the directory part and the file-name part of each entry's
 * name, both split out by FileHelper. The same values serve as display values and sort keys, and
 * search matches against the full entry name.
 */
package ch.dunes.vso.list;

import ch.dunes.io.FileHelper;

import java.util.zip.ZipEntry;

/**
 * List of Entries of a Zip or Jar file
 * Information panel displays comment/description, if any
 * 
 */
public class ZipEntryListPanel extends GenericListPanel {

    @Override
	protected String[] getColumnsTitle() {
		return new String[] {
			_localizator.getResourceString("PATH"),
			_localizator.getResourceString("NAME")
		};
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
		ZipEntry entry = (ZipEntry) element;
		switch (columnIndex) {
			case 0:
				return getEntryPath(entry);
			case 1:
				return getEntryName(entry);
		}
		// Any other column index gives null, for sorting and display alike.
		return null;
	}

	@Override
	protected String[] getInformationKeys(Object element) {
		return new String[] {
			_localizator.getResourceString("COMMENT")
		};
	}

	@Override
	protected String[] getInformationValues(Object element) {
		ZipEntry zipEntry = (ZipEntry) element;
		// ZipEntry.getComment() returns null when the entry has no comment, so the information
		// value can be null.
		return new String[] {
				zipEntry.getComment()
		};
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
		ZipEntry entry = (ZipEntry) element;
		switch (columnIndex) {
			case 0:
				return getEntryPath(entry);
			case 1:
				return getEntryName(entry);
		}
		return null;
	}

	@Override
	protected boolean matchSearch(Object element, String upperCaseSearchString) {
		// Matching uses the full entry name, so searching for a directory name finds every entry
		// under that directory.
		return matchInputString(((ZipEntry) element).getName(), upperCaseSearchString);
	}

	public String getEntryPath(ZipEntry element){
		return FileHelper.getDirectory(element.getName());
	}

	public String getEntryName(ZipEntry element){
		return FileHelper.getFileName(element.getName());
	}

}
