/*
 * Writes a package to a stream as a set of entries and reads such a stream back into a package
 * import. writePackage records the package name, id and description as properties. For each
 * element it then adds a content entry (XML for workflows, policy templates and script modules,
 * archived bytes for web views), a category-stack entry and a version-history entry, and writes
 * them all in one call. readContent reverses this in two passes. The first collects category
 * stacks and histories by element id, and the second wraps each content entry in a
 * PackageElementEntry carrying them. readAndCreatePackageImport builds the import from the
 * properties and entries of that read.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.MultipleObfuscatedFileEntry;
import ch.dunes.io.MultipleObfuscatedFileEntryElement;
import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.io.MultipleObfuscatedFileManager;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewArchiver;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class PackageFileManager extends MultipleObfuscatedFileManager {
	public PackageFileManager(KeyStoreManager manager) {
		super(manager);
	}

	protected String getContentName() {
		return "package";
	}

	public void writePackage(OutputStream outputStream, ch.dunes.model.pkg.Package p, IVSOFactory factory) throws IOException, DunesServerException {
		// Holds element, category and version history entries
		Vector fileElements = new Vector();
		// These are the values that getPackageName, getPackageId and getPackageDescription return
		// after a later read.
		setProperty("package-name", p.getName());
		setProperty("package-id", p.getId());
		setProperty("package-description", p.getDescription());

		// The package content is loaded before its elements are iterated, and each element then
		// loads its object, so the factory is used throughout the call.
		p.loadContent(factory);
		for (PackageElement elm : p.getPackageElements()) {
			URI uri = elm.getUri();
			elm.loadObject(factory);
			IPackageable object = elm.getObject();
			// An element whose object does not load adds no entries at all.
			if (object != null) {
				CategoryElement[] categories = null;
				XmlModelWriter writer = null;
				if (object instanceof Workflow) {
					writer = new XmlWorkflowContentWriter();
					((Workflow) object).loadContent(factory);
					categories = getCategoriesStack((Workflow) object, factory);
				} else if (object instanceof PolicyTemplate) {
					writer = new XmlPolicyContentWriter();
					((PolicyTemplate) object).loadContent(factory);
					categories = getCategoriesStack((PolicyTemplate) object, factory);
				} else if (object instanceof ScriptModule) {
					writer = new XmlScriptModuleWriter();
					((ScriptModule) object).loadContent(factory);
					categories = getCategoriesStack((ScriptModule) object, factory);
				} else if (object instanceof WebView) {
					// Web views do not use the XML writer: their archived bytes become the entry
					// directly and writer stays null, so no second entry is added; if archiving
					// throws, the error is passed on and the package is not written.
					WebViewArchiver webviewArchiver = new WebViewArchiver();
					((WebView) object).loadContent(factory);
					try {
						byte[] data = webviewArchiver
								.archiveWebView((WebView) object);
						categories = getCategoriesStack((WebView) object);
						MultipleObfuscatedFileEntryElement entry = new MultipleObfuscatedFileEntryElement(
								uri.getDunesObjectName(), uri.getId());
						entry.setContentAsData(data);
						fileElements.add(entry);
					} catch (DunesServerException e) {
						throw e;
					}
				}

				if (writer != null) {
					String xml = writer.writeAsXml(object);
					MultipleObfuscatedFileEntry entry = new MultipleObfuscatedFileEntryElement(
							uri.getDunesObjectName(), uri.getId());
					entry.setContentAsString(xml);
					fileElements.add(entry);
				}

				// The last category, the element's direct one, is also stored as an
				// "<id>-category" property, which readContent uses when no category-stack entry
				// exists; e.g. stack [Library, Mail] for id 123 sets property 123-category to
				// Mail.
				if (categories != null && categories.length > 0) {
					setProperty(uri.getId() + "-category", categories[categories.length - 1].getName());
					PackageCategoryEntry catEntry = new PackageCategoryEntry(uri.getId());
					catEntry.setCategoryStack(categories);
					fileElements.add(catEntry);
				}

				if (object instanceof IVersionable) {
					((IVersionable) object).loadVersionHistory(factory);
					VersionHistory history = ((IVersionable) object).getVersionHistory();
					if (history != null) {
						PackageVersionHistoryEntry historyEntry = new PackageVersionHistoryEntry(uri.getId());
						historyEntry.setVersionHistory(history);
						fileElements.add(historyEntry);
					}
				}
			}
		}
		this.writeContent(outputStream, fileElements);
	}

	/**
	 * Walks from the workflow's own category up through its parents, inserting each one at index
	 * 0, so the result runs from the root to the direct category; e.g. root A with child B holding
	 * the workflow gives [A, B].
	 */
	public static CategoryElement[] getCategoriesStack(Workflow wf, IVSOFactory factory) throws RemoteException, DunesServerException {
		Vector<CategoryElement> cats = new Vector<CategoryElement>();
		WorkflowCategory category = factory.getWorkflowCategory(wf);
		while (category != null) {
			cats.insertElementAt(new CategoryElement(category), 0);
			category = factory.getParentWorkflowCategory(category);
		}
		CategoryElement[] array = new CategoryElement[cats.size()];
		cats.toArray(array);
		return array;
	}

	/**
	 * Same root-first walk as for workflows, using policy template categories and their parents.
	 */
	public static CategoryElement[] getCategoriesStack(PolicyTemplate pt, IVSOFactory factory) throws RemoteException, DunesServerException {
		Vector<CategoryElement> cats = new Vector<CategoryElement>();
		PolicyTemplateCategory category = factory.getPolicyTemplateCategory(pt);
		while (category != null) {
			cats.insertElementAt(new CategoryElement(category), 0);
			category = factory.getParentPolicyTemplateCategory(category);
		}
		CategoryElement[] array = new CategoryElement[cats.size()];
		cats.toArray(array);
		return array;
	}

	/**
	 * Only the direct category is used, with no walk up to parents, so the array always has
	 * exactly one element.
	 */
	public static CategoryElement[] getCategoriesStack(ScriptModule scriptModule, IVSOFactory factory) throws RemoteException, DunesServerException {
		ScriptModuleCategory category = factory.getScriptModuleCategory(scriptModule);
		return new CategoryElement[] { new CategoryElement(category) };
	}

	public static CategoryElement[] getCategoriesStack(WebView webView) {
		// Web views have no categories
		return new CategoryElement[] {};
	}


	@Override
	public List<MultipleObfuscatedFileEntry> readContent(InputStream inputStream) throws IOException {

		// All entries come from the base read; category and history entries are used up here, and
		// only element entries are returned.
		List<MultipleObfuscatedFileEntry> entries = super.readContent(inputStream);
		Vector packageFileEntries = new Vector();

		// Retrieving category and version history information
		Hashtable<String, CategoryElement[]> categories = new Hashtable<String, CategoryElement[]>();
		Hashtable<String, VersionHistory> histories = new Hashtable<String, VersionHistory>();
		for (MultipleObfuscatedFileEntry entry : entries) {
			
			if ((Object) entry instanceof MultipleObfuscatedFileEntryInfo) {
				MultipleObfuscatedFileEntryInfo infoEntry = (MultipleObfuscatedFileEntryInfo) (Object) entry;
			
				// Category and history entries are keyed by the id of the element they describe,
				// which writePackage takes from the element's URI.
				if (infoEntry.getType().equalsIgnoreCase(PackageCategoryEntry.CATEGORY_NAME)) {
					CategoryElement[] stack = PackageCategoryEntry.parseXml(infoEntry.getContentAsString());
					categories.put(entry.getId(), stack);
				}
	
				if (infoEntry.getType().equalsIgnoreCase("VersionHistory")) {
					VersionHistory history = PackageVersionHistoryEntry.parseXml(infoEntry.getContentAsString());
					// A history that parses to null is not stored, so that element gets no
					// history.
					if (history != null) {
						histories.put(entry.getId(), history);
					}
				}
			}
		}

		// A second pass lets every element find its category and history whatever order the
		// entries had in the stream, since both maps are complete by now.
		for (MultipleObfuscatedFileEntry entry : entries) {
			
			if (entry instanceof MultipleObfuscatedFileEntryElement) {
				PackageElementEntry packageEntry = PackageElementEntry.fromElement((MultipleObfuscatedFileEntryElement) entry);
				String packageCategory = getProperty(entry.getId() + "-category");
				// When this manager has an owner, every element entry gets it as the owner
				// property.
				if (this.getOwner() != null) {
					packageEntry.setProperty("owner", this.getOwner());
				}
				// A full category-stack entry takes priority; otherwise the single "-category"
				// property gives a one-element stack built from the name alone.
				if (categories.get(entry.getId()) != null) {
					packageEntry.setCategoryStack(categories
							.get(entry.getId()));
				} else if (packageCategory != null) {
					packageEntry.setCategoryStack(new CategoryElement[] { new CategoryElement(packageCategory, null) });
				}
				if (histories.get(entry.getId()) != null) {
					packageEntry.setVersionHistory(histories
							.get(entry.getId()));
				}
				packageFileEntries.add(packageEntry);
			}
		}
		return packageFileEntries;
	}

	public String getPackageName() {
		return getProperty("package-name");
	}

	public String getPackageDescription() {
		return getProperty("package-description");
	}

	public String getPackageId() {
		return getProperty("package-id");
	}

	private boolean isCertificateVerified() {
		return false;
	}

	/**
	 * The package properties are read only after readContent has run on this stream.
	 */
	public PackageImport readAndCreatePackageImport(InputStream inputStream) throws IOException {
		List<MultipleObfuscatedFileEntry> entries = readContent(inputStream);
		PackageImport packageImport = new PackageImport();
		String name = getPackageName();
		getPackageDescription();
		String id = getPackageId();
		// The new package takes the id stored in the file, so the imported package keeps its
		// exported id.
		ch.dunes.model.pkg.Package packageToImport = new ch.dunes.model.pkg.Package(null, id);
		
		packageToImport.setName(name);
		packageToImport.setDescription(getPackageDescription());
		packageImport.setToImportPackage(packageToImport);
		for (MultipleObfuscatedFileEntry entry : entries) {
			// An element counts as encrypted when this manager has a reader certificate, so every
			// element from one read gets the same flags.
			boolean isEncrypted = getReaderCertificate() != null;
			boolean isVerified = isCertificateVerified();
			// The cast holds because readContent returns only PackageElementEntry objects.
			packageImport.addPackageImportElements(new PackageImportElement((PackageElementEntry) (Object) entry, isEncrypted, isVerified));
		}
		return packageImport;
	}

	public static void main(String[] args) {
		try {
			FileInputStream fis = new FileInputStream("c:/tmp/test.ch.package");
			PackageFileManager n = new PackageFileManager(null);
			PackageImport packageImport = n.readAndCreatePackageImport(fis);
			System.out.println("PACKAGE : " + packageImport);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
