/*
 * Holds one element read from a package file, together with its category chain, a display path
 * built from that chain and its version history, and turns the stored content back into a model
 * object. fromElement copies type, id, binary data, legacy string and properties from a raw
 * element entry. createDunesObject picks how to rebuild the object by the type string. Four types
 * are parsed from the string content by an XML reader, while resource elements and web views are
 * unarchived from the binary data. Any resulting object that is versionable receives this entry's
 * version history, or a new empty one.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryElement;
import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.resource.ResourceElementUnarchiver;
import ch.dunes.model.webview.WebViewUnarchiver;
import ch.dunes.model.workflow.XmlWorkflowContentReader;

import java.io.IOException;

public class PackageElementEntry extends MultipleObfuscatedFileEntryInfo
		implements IVersionable {

	private CategoryElement[] categoryStack;
	private String categoryDisplay;
	private VersionHistory versionHistory;

	public PackageElementEntry(String type, String id) {
		super(type, id);
	}

	public String getCategoryDisplay() {
		return categoryDisplay;
	}

	public static PackageElementEntry fromElement(
			MultipleObfuscatedFileEntryElement elm) {
		PackageElementEntry entry = new PackageElementEntry(
				elm.getType(), elm.getId());
		entry.setContentAsData(elm.getContentAsData());
		entry.setLegacyStringContent(elm.getLegacyString());
		entry.addProperties(elm.getProperties());
		
		return entry;
	}

	public CategoryElement[] getCategoryStack() {
		return categoryStack;
	}

	/**
	 * @param categoryStack
	 *            the categoryStack to set
	 */
	public void setCategoryStack(CategoryElement[] categoryStack) {
		this.categoryStack = categoryStack;
		// The display string is rebuilt on every set, so it always matches the current stack.
		this.computeDisplay();
	}

	/**
	 * Joins the category names from first to last with " / ", e.g. a stack [Library, Mail] gives
	 * "Library / Mail"; a null or empty stack gives an empty string.
	 */
	private void computeDisplay() {
		StringBuffer buff = new StringBuffer();
		if (categoryStack != null) {
			for (int i = 0; i < categoryStack.length; i++) {
				buff.append(categoryStack[i].getName());
				if (i < categoryStack.length - 1) {
					buff.append(" / ");
				}
			}
		}
		categoryDisplay = buff.toString();
	}

	public VersionHistory getVersionHistory() {
		return versionHistory;
	}

	// The version history is set directly on the entry; nothing to load.
	public void loadVersionHistory(IObjectFactory factory) {
	}

	public void setVersionHistory(VersionHistory value) {
		versionHistory = value;
	}

	protected DunesObject createDunesObject() {
		DunesObject unarchivedObject = null;
		XmlModelReader xmlReader = null;
		// Type names are matched exactly and case-sensitively; an unknown type leaves both the
		// reader and the object null, so null is returned.
		if (getType().equals("PolicyTemplate")) {
			xmlReader = new XmlPolicyContentReader();
		} else if (getType().equals("Workflow")) {
			xmlReader = new XmlWorkflowContentReader();
		} else if (getType().equals("ScriptModule")) {
			xmlReader = new XmlScriptModuleReader();
		} else if (getType().equals("ConfigurationElement")) {
			xmlReader = new XmlConfigurationElementContentReader();
		} else if (getType().equals("ResourceElement")) {

			ResourceElementUnarchiver unarchiver = new ResourceElementUnarchiver();
			try {
				unarchivedObject = unarchiver
						.unarchiveResourceElement(getContentAsData());
			} catch (IOException e) {
				throw new RuntimeException("Unable to unarchive resource element " + getId(), e);
			}
		} else if (getType().equals("WebView")) {
			
			WebViewUnarchiver unarchiver = new WebViewUnarchiver();
			try {
				unarchivedObject = unarchiver
						.unarchiveWebView(getContentAsData());
			} catch (IOException e) {
				throw new RuntimeException("Unable to unarchive web view " + getId(), e);
			}
		}
		
		// The four XML types share this one parse step after the type choice; the unarchive
		// branches have already set the object and leave xmlReader null.
		if (xmlReader != null) {
			unarchivedObject = (DunesObject) xmlReader
					.readFromXml(getContentAsString());
		}

		if (unarchivedObject instanceof IVersionable) {
			VersionHistory v = getVersionHistory();
			// When the entry has no history, a new VersionHistory built with null is used, so
			// every versionable result still gets one.
			if (v == null) {
				v = new VersionHistory(null);
			}
			((IVersionable) unarchivedObject).setVersionHistory(v);
		}
		return unarchivedObject;
	}

}
