/*
 * Builds and reads signed, optionally encrypted zip package archives of model objects. On export,
 * writePackage turns each package element into named in-memory entries (data, categories, version
 * history, content signature, info properties). It then adds per-recipient key entries, exporter
 * and signer certificates, encrypts element entries and signs every entry before streaming them to
 * a zip in insertion order. On import, readAndCreatePackageImport refills the same entry list from
 * a zip, finds a usable passcode, checks signatures against the signer certificate, decrypts, and
 * turns each element info entry into a PackageImportElement. Both directions share the entries
 * vector, so an instance handles one package at a time and reset clears it between uses.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementArchiver;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementUnarchiver;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewArchiver;
import ch.dunes.model.webview.WebViewUnarchiver;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

import org.jboss.logging.Logger;

import sun.security.x509.X500Name;

/**
 * Holds the mutable state of one export or import; entries and target certificates accumulate
 * across calls until reset, so reuse requires calling reset first.
 */
public class PackageFileManager2 implements IPackageFileManager
{
	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * Supplies the exporter identity, signing, certificate lookup and passcode decryption;
	 * writePackage refuses to run while it is null.
	 */
	private KeyStoreManager keystoreManager;
	/**
	 * Ordered package entries keyed by name; addPackageEntry keeps names unique under a
	 * case-insensitive comparison, and zip output follows this order.
	 */
	private Vector<PackageEntry> entries = new Vector<PackageEntry>();
	/**
	 * Recipient certificates added by addTargetOwner; any entry here makes writePackage generate a
	 * secret key and encrypt element entries.
	 */
	private Vector<X509Certificate> targetCertificates = new Vector<X509Certificate>();
	private Vector<X509Certificate> readCertificates = new Vector<X509Certificate>();
	/**
	 * Export settings read by writePackage for version history export and by
	 * getEffectiveAllowedOperations; never null because the setter rejects null.
	 */
	private PackageExportOption options = new PackageExportOption();

	public PackageFileManager2(KeyStoreManager keystoreManager)
	{
		this.keystoreManager = keystoreManager;
	}
	public void setKeyStoreManager(KeyStoreManager keystoreManager)
	{
		this.keystoreManager = keystoreManager;
	}
	/**
	 * Must be called before writePackage, since targets are read only once, after element entries
	 * are built.
	 */
	public void addTargetOwner(X509Certificate targetCertificate)
	{
		targetCertificates.add(targetCertificate);
	}
	/**
	 * Clears all accumulated state; writePackage never calls it, so a second export without reset
	 * also writes the previous package's entries and recipients.
	 */
	public void reset()
	{
		entries.clear();
		targetCertificates.clear();
		readCertificates.clear();
	}
	/**
	 * Steps run in a fixed order: elements, target passcodes, certificates, encryption, then
	 * signatures, so signatures cover encrypted bytes and import can verify before decrypting.
	 */
	public void writePackage(OutputStream outputStream, ch.dunes.model.pkg.Package pkg, IVSOFactory factory)
		throws Exception
	{
		if (keystoreManager == null)
			throw new NullPointerException("KeyStoreManager is null");

		SecretKey secretKey = null;
		// first we load the content of the package
		pkg.loadContent(factory);

		// Then create an entry in the zip file
		// for the package meta information (just basic info).
		addPackageEntry(createMetaInfEntry(pkg));

		// Each element's entries are added by createPackageEntriesForObject, which also collects
		// content signature owner names into certNames for certificate export.
		Collection packageElements = pkg.getPackageElements();

		// we will collect all result signature owners in the following vector.
		// it is used later to create all certificates
		Vector<X500Name> certNames = new Vector<X500Name>();

		// first step is to convert the element into zip entry
		// we also collect all certificate name that we had to export in a 
		// sort of big package.
		for (Iterator iter = packageElements.iterator(); iter.hasNext();)
		{
			PackageElement pkgElement = (PackageElement) iter.next();
			IPackageable elementObject = pkgElement.getObject();
			// we load it from scratch. it may be useless 
			pkgElement.loadObject(factory);
			// the package entry for the object
			createPackageEntriesForObject(elementObject, factory, certNames);
		}

		// ----------------------------------------------------------------------
		// if is encrypted, we have to add the list of targets.
		// ----------------------------------------------------------------------
		if ((targetCertificates != null) && (targetCertificates.size() > 0))
		{
			// an encrypted package has to have a symetric key
			secretKey = KeyStoreManager.getSecretKeyGenerator().generateKey();
			// We encrypt the secret key many times of there are many owners.
			byte[] secretKeyData = secretKey.getEncoded();

			for (Iterator iter = targetCertificates.iterator(); iter.hasNext();)
			{
				X509Certificate x509Certificate = (X509Certificate) iter.next();
				// Entries are grouped by the recipient's common name, so two targets with the same
				// common name would share one path and addPackageEntry keeps only the later pair.
				String commonName = KeyStoreManager.getCommonNameName(x509Certificate);
				// we create an encrypter that will only be used once to write the targeted keys
				Cipher publicCipher =
					KeyStoreManager
						.createPublicKeyCipherEncrypter(x509Certificate.getPublicKey());
				byte[] encrypteKey = publicCipher.doFinal(secretKeyData);
				// A recipient with common name X gets targets/X/passcode holding the wrapped key
				// and targets/X/info holding the certificate issuer name.
				String targetName = "targets/" + commonName + "/passcode";
				PackageEntry packageEntry = new PackageEntry(targetName);
				packageEntry.setRawData(encrypteKey);
				addPackageEntry(packageEntry);
				Properties info = new Properties();
				info.put("X500-name", x509Certificate.getIssuerX500Principal().getName());
				addPackageEntry(
					createPropertiesEntry(info, "targets/" + commonName + "/info"));
			}
		}
		// ************************************************************************************

		// ----------------------------------------------------------------------
		// we export automatically the certificate of the package exporter
		// ----------------------------------------------------------------------
		try
		{
			// Adding the exporter's own name ensures its certificate travels in the package, which
			// import uses to verify all signatures; contains relies on X500Name equality to avoid
			// duplicates.
			X500Name x500Name = new X500Name(keystoreManager.getSelfName());
			if (!certNames.contains(x500Name))
				certNames.add(x500Name);
		}
		catch (KeyStoreException e2)
		{
			throw new IOException("KeyStore not valid , reason : " + e2.getMessage());
		}

		// ----------------------------------------------------------------------
		// Add a certificate entry for each certificate found
		// ----------------------------------------------------------------------
		for (Iterator iter = certNames.iterator(); iter.hasNext();)
		{
			X500Name certX500Name = (X500Name) iter.next();
			try
			{
				X509Certificate cert = keystoreManager.getCertificateWithName(certX500Name.getName());
				if (cert != null)
					createPackageEntriesForCertificate(cert);
				else
					log.warn("An element in the system has no certificate associated with it owner : " + certX500Name);
			}
			catch (Exception e)
			{
				log.error("Error in X500 name when exporting a certificate, this element will be exported anyway but, it will generate a warning during import.", e);
			}
		}

		// ----------------------------------------------------------------------
		// lets encrypt everything (if it have to be)
		// ----------------------------------------------------------------------
		if (secretKey != null)
		{
			// isEntryEncrypted leaves meta-inf, targets, certificates and signatures in clear so
			// an importer can read them before having the key.
			for (Iterator iter = entries.iterator(); iter.hasNext();)
			{
				PackageEntry entry = (PackageEntry) iter.next();
				if (this.isEntryEncrypted(entry))
				{
					entry.encrypteData(secretKey);
				}
			}

		}

		// ----------------------------------------------------------------------
		// Create a signature entry for all entry of the package.
		// this allow to validate each part of the package when importing
		// ----------------------------------------------------------------------
		Vector elements = new Vector(entries);
		for (Iterator iter = elements.iterator(); iter.hasNext();)
		{
			PackageEntry packageEntry = (PackageEntry) iter.next();
			String entryName = "signatures/" + packageEntry.getName();
			PackageEntry signatureEntry = new PackageEntry(entryName);
			// An entry without data still gets an empty signature entry, because import throws
			// when any non-signature entry lacks its signatures/ counterpart.
			if (packageEntry.hasData())
			{
				byte[] signature = keystoreManager.createSignature(packageEntry.getRawData());
				signatureEntry.setRawData(signature);
			}
			addPackageEntry(signatureEntry);
		}

		// ----------------------------------------------------------------------
		// all is ok, let's write the file !
		// ----------------------------------------------------------------------
		ZipOutputStream zipOut = new ZipOutputStream(outputStream);
		for (Iterator iter = entries.iterator(); iter.hasNext();)
		{
			PackageEntry edunesEntry = (PackageEntry) iter.next();
			ZipEntry zipEntry = new ZipEntry(edunesEntry.getName());
			zipOut.putNextEntry(zipEntry);
			edunesEntry.writeData(zipOut);
		}
		zipOut.flush();
		zipOut.close();
	}
	/**
	 * Stores the DER encoding under certificates/<RFC 2253 issuer name>.cer, the same path import
	 * rebuilds from the pkg-signer name.
	 */
	protected void createPackageEntriesForCertificate(X509Certificate x509Certificate)
		throws IOException, CertificateEncodingException
	{
		String entryCertName = this.getEntryNameFor(x509Certificate);
		String entryName = "certificates/" + entryCertName + ".cer";
		PackageEntry packageEntry = new PackageEntry(entryName);
		packageEntry.setX509Certificate(x509Certificate);
		addPackageEntry(packageEntry);
	}
	/**
	 * The RFC 2253 string form of the name is used verbatim as a path segment in certificate entry
	 * names.
	 */
	protected String getEntryNameFor(X500Name x500Name)
		throws IOException
	{
		return x500Name.getRFC2253Name();
	}
	/**
	 * Names the entry after the certificate's issuer principal, not its subject; null certificate
	 * or issuer is reported as IOException.
	 */
	protected String getEntryNameFor(X509Certificate x509Certificate)
		throws IOException
	{
		if (x509Certificate == null)
		{
			throw new IOException("Certificate is null");
		}
		if (x509Certificate.getIssuerX500Principal() == null)
		{
			throw new IOException("Certificate has no issuer principal !");
		}
		String x5name = x509Certificate.getIssuerX500Principal().getName();
		X500Name x500Name = new X500Name(x5name);
		return getEntryNameFor(x500Name);

	}
	/**
	 * Creates the package entries for the given object and adds the X500 names
	 * of its content signature owner to the given vector.
	 *
	 * @param packageElement
	 * @param factory
	 * @param x509Certificates
	 */
	protected void createPackageEntriesForObject(
		Object packageElement,
		IVSOFactory factory,
		Vector<X500Name> x509Certificates)
		throws IOException, DunesServerException
	{
		// used to write xml model elements
		XmlModelWriter modelWriter = null;
		// Holds archived bytes for resource elements and web views; only used when no XML writer
		// applies, since the writer branch is checked first.
		byte modelContent[] = null;
		CategoryElement[] categories = null;
		String objectId = null;
		String objectTypeStr = null;
		String objectOwner = null;
		DunesObject dunesObject = null;
		String contentSignatureOwner = null;

		// Each branch loads the object's content, picks its XML writer or archiver, and records
		// type name, id and the content object that may carry a signature.
		log.trace("creating zip entry for object : " + packageElement);
		if (packageElement instanceof Workflow)
		{
			modelWriter = new XmlWorkflowContentWriter();
			((Workflow) packageElement).loadContent(factory);
			categories = getCategoriesStack((Workflow) packageElement, factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((Workflow) packageElement).getWorkflowContent();
		}
		else if (packageElement instanceof PolicyTemplate)
		{
			modelWriter = new XmlPolicyContentWriter();
			((PolicyTemplate) packageElement).loadContent(factory);
			categories = getCategoriesStack((PolicyTemplate) packageElement, factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((PolicyTemplate) packageElement).getPolicyContent();
		}
		else if (packageElement instanceof ScriptModule)
		{
			modelWriter = new XmlScriptModuleWriter();
			((ScriptModule) packageElement).loadContent(factory);
			categories = getCategoriesStack((ScriptModule) packageElement, factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((ScriptModule) packageElement).getScriptModuleContent();
		}
		else if (packageElement instanceof ConfigurationElement)
		{
			// Configuration elements are written with a writer built with false; resource elements
			// and web views below use archivers instead of XML writers.
			modelWriter = new XmlConfigurationElementContentWriter(false);
			((ConfigurationElement) packageElement).loadContent(factory);
			categories = getCategoriesStack((ConfigurationElement) packageElement, factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((ConfigurationElement) packageElement).getConfigurationElementContent();
		}
		else if (packageElement instanceof ResourceElement)
		{
			ResourceElementArchiver resourceElementArchiver = new ResourceElementArchiver();
			((ResourceElement) packageElement).loadContent(factory);
			categories = getCategoriesStack((ResourceElement) packageElement, factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((ResourceElement) packageElement).getResourceElementContent();
			try
			{
				modelContent =
					resourceElementArchiver.archiveResourceElment((ResourceElement) packageElement);
			}
			catch (DunesServerException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		else if (packageElement instanceof WebView)
		{
			((WebView) packageElement).loadContent(factory);
			objectTypeStr = ((DunesObject) packageElement).getDunesObjectName();
			objectId = ((DunesObject) packageElement).getId();
			dunesObject = ((WebView) packageElement).getWebViewContent();
		}

		// The element's own operations string can forbid packaging ('f'), aborting the whole
		// export, or forbid export ('e'), which is then removed from the package-wide set; e.g.
		// element operations lacking 'e' strip 'e' from the options string.
		if (packageElement instanceof IOperationsVerifier)
		{
			String allowedOps = getEffectiveAllowedOperations();
			String operations = ((IOperationsVerifier) packageElement).getAllowedOperations();

			// 'f' is the packaging operation
			if (operations != null
				&& !OperationsUtilities
					.isOperationAllowed(operations, 'f'))
				// if not allowed throw an exception
				throw new DunesServerException(
					"An element of type '"
						+ (objectTypeStr != null ? objectTypeStr : "Unknown")
						+ "' is not allowed to be re-packaged");
			// the element allows packaging but does it allow export ('e') ?
			if (operations != null
				&& !OperationsUtilities
					.isOperationAllowed(operations, 'e'))
				// if not then remove the allowance
				allowedOps =
					OperationsUtilities.removeOperation(
						allowedOps,
						'e');
			// update the allowed operations..
			((IOperationsVerifier) packageElement).setAllowedOperations(allowedOps);
		}
		// Web views are archived after the operations update so the archive reflects the new
		// allowed operations; their category stack is always empty, yet a categories entry is
		// still written.
		if (packageElement instanceof WebView)
		{
			WebViewArchiver webViewArchiver = new WebViewArchiver();
			try
			{
				modelContent = webViewArchiver.archiveWebView((WebView) packageElement);
				categories = getCategoriesStack((WebView) packageElement);
			}
			catch (DunesServerException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		// Data for element id X goes to elements/X/data, as UTF-16 XML text when a writer exists,
		// or as raw archive bytes otherwise.
		if (modelWriter != null)
		{
			// Xml model object or an element with a model as its object
			String xmlContent = modelWriter.writeAsXml(packageElement);
			String entryName = "elements/" + objectId + "/data";
			PackageEntry packageEntry = new PackageEntry(entryName);
			packageEntry.setDataAsString(xmlContent);

			this.addPackageEntry(packageEntry);
		}
		else if (modelContent != null)
		{
			// archived element stored as raw data
			String entryName = "elements/" + objectId + "/data";
			PackageEntry packageEntry = new PackageEntry(entryName);
			packageEntry.setRawData(modelContent);
			this.addPackageEntry(packageEntry);
		}

		// Import reads elements/X/categories without a null check, so every exported element needs
		// this entry.
		if (categories != null)
		{
			String categoryStr = XmlCategoryStackManager.toXml(categories);
			PackageEntry packageEntry = new PackageEntry("elements/" + objectId + "/categories");
			packageEntry.setDataAsString(categoryStr);
			this.addPackageEntry(packageEntry);
		}

		// Version history is only exported when the options ask for it and the element supports
		// it; an absent history writes no entry.
		if (options.isExportVersionHistory() && packageElement instanceof IVersionable)
		{

			    ((IVersionable) packageElement).loadVersionHistory(factory);
				VersionHistory versionHistory = ((IVersionable) packageElement).getVersionHistory();
				if (versionHistory != null)
				{
					// we store the versionHistory as data
					String entryName = "elements/" + objectId + "/version-history";
					PackageEntry packageEntry = new PackageEntry(entryName);
					packageEntry.setDataAsString(versionHistory.getXmlContent());
					this.addPackageEntry(packageEntry);
				}
		}
		// Only the content object, not the element itself, is checked for an approval signature;
		// the owner name is added to the shared vector so the owner's certificate gets exported.
		if (dunesObject instanceof IContentApproval)
		{ ((IContentApproval) dunesObject).loadContentSignature(factory);
			if (((IContentApproval) dunesObject).hasContentSignature())
			{
				// we store the ContentSignature as data
				ContentSignature contentSignature =
					((IContentApproval) dunesObject).getContentSignature();
				String entryName = "elements/" + objectId + "/content-signature";
				PackageEntry packageEntry = new PackageEntry(entryName);
				packageEntry.setRawData(contentSignature.getSignature());
				this.addPackageEntry(packageEntry);
				contentSignatureOwner = contentSignature.getSignatureOwner();
				if (contentSignatureOwner != null && contentSignatureOwner.length() > 0)
				{
					X500Name x500Name = new X500Name(contentSignatureOwner);
					if (!x509Certificates.contains(x500Name))
					{
						x509Certificates.add(x500Name);
					}
				}
			}
		}
		// Without an id no info entry is written, and import discovers elements only through their
		// /info entries, so such an element is effectively left out.
		if (objectId == null)
		{
			log.warn("ID for exported element is null, this should never append ; object=" + packageElement);
		}
		else
		{
			// we create a simple properties entry for each element
			// the properties is used during import to know 
			// which types of object is the object
			Properties info = new Properties();
			// The type value is the object's own type name, which createDunesObject later matches
			// against fixed strings such as Workflow or WebView.
			info.setProperty("type", objectTypeStr);
			info.setProperty("id", objectId);
			if (objectOwner != null)
				info.setProperty("owner", objectOwner);
			if (contentSignatureOwner != null)
				info.setProperty("signature-owner", contentSignatureOwner);
			addPackageEntry(createPropertiesEntry(info, "elements/" + objectId + "/info"));
		}
	}

	/**
	 * Version and build number are optional; lookup failures are swallowed so the properties
	 * simply lack those keys.
	 */
	protected PackageEntry createMetaInfEntry(ch.dunes.model.pkg.Package pkg)
		throws IOException, KeyStoreException
	{
		Properties prop = new Properties();
		prop.setProperty("pkg-id", pkg.getId());
		prop.setProperty("pkg-name", pkg.getName());
		try
		{
			prop.setProperty("vso-version", DynamicInfo.getApplicationVersion());
		}
		catch (Exception e2)
		{
			// ignore this, it may not be defined
		}
		try
		{
			prop.setProperty("vso-build-nb", DynamicInfo.getBuildNumber());
		}
		catch (Exception e2)
		{
			// ignore this, it may not be defined
		}
		if (pkg.getOwner() != null)
			prop.setProperty("pkg-owner", pkg.getOwner());
		if (pkg.getDescription() != null)
			prop.setProperty("pkg-description", pkg.getDescription());
		// pkg-signer is the exporter's own name, which import uses to locate the signer
		// certificate among the certificate entries.
		if (keystoreManager != null)
			prop.setProperty("pkg-signer", keystoreManager.getSelfName());
		Collection usedPlugins = pkg.getUsedPlugin();
		if (usedPlugins != null)
		{
			// Plugins are encoded as name#minVersion joined by commas, e.g. two plugins give
			// "a#1.0,b#2.1"; import splits on commas and then on the first '#'.
			StringBuilder pluginList = new StringBuilder();
			for (Iterator iter = usedPlugins.iterator(); iter.hasNext();)
			{
				PackagePluginUsage pusage = (PackagePluginUsage) iter.next();
				pluginList.append(pusage.getPluginName());
				pluginList.append("#");
				pluginList.append(pusage.getPluginMinVersion());
				if (iter.hasNext())
					pluginList.append(",");
			}
			prop.setProperty("used-plugins", pluginList.toString());
		}
		// ----------------------------------------------------------------------
		// We store the package informations in the meta inf entry.
		// ----------------------------------------------------------------------
		return createPropertiesEntry(prop, "dunes-meta-inf");
	}

	/**
	 * Serializes the properties as XML via Properties.storeToXML; getProperties reads it back with
	 * loadFromXML.
	 */
	protected PackageEntry createPropertiesEntry(Properties prop, String propName)
		throws IOException
	{
		PackageEntry edunesEntry = new PackageEntry(propName);
		edunesEntry.setProperties(prop);
		return edunesEntry;
	}
	/**
	 * Linear search with case-insensitive matching; returns null when absent, which callers use to
	 * detect missing entries.
	 */
	protected PackageEntry getPackageEntry(String pkgName)
	{
		synchronized (entries)
		{
			for (Iterator iter = entries.iterator(); iter.hasNext();)
			{
				PackageEntry packageEntry = (PackageEntry) iter.next();
				if (packageEntry.getName().equalsIgnoreCase(pkgName))
				{
					// found
					return packageEntry;
				}
			}
		}
		return null;
	}
	/**
	 * A duplicate name replaces the earlier entry and moves the new one to the end, so the last
	 * write wins and zip order changes accordingly.
	 */
	protected void addPackageEntry(PackageEntry entry)
	{
		PackageEntry existingEntry = getPackageEntry(entry.getName());
		if (existingEntry != null)
		{
			System.err.println("Try to add an entry twice : " + entry.getName());
			this.entries.remove(existingEntry);
		}
		this.entries.add(entry);
	}
	/**
	 * Holds the entries lock for the whole import; reset first drops any state left by a previous
	 * export or import.
	 */
	public PackageImport readAndCreatePackageImport(InputStream inputStream)
		throws Exception
	{
		PackageImport packageImport;
		synchronized (entries)
		{
			boolean signatureOk = true;
			this.reset();

			// ----------------------------------------------------------------------
			// Read all package entry from the input stream.
			// ----------------------------------------------------------------------
			ZipInputStream zipInput = new ZipInputStream(inputStream);
			ZipEntry zipEntry = zipInput.getNextEntry();
			while (zipEntry != null)
			{
				// ZipEntry.getSize may be -1 for streamed entries; setDataByStream then falls back
				// to a default buffer size and reads to the end of the current entry.
				PackageEntry packageEntry = new PackageEntry(zipEntry.getName());
				packageEntry.setDataByStream(zipInput, zipEntry.getSize());
				addPackageEntry(packageEntry);
				zipEntry = zipInput.getNextEntry();
			}
			// let's read the package information
			Properties packageFileInfoProperties =
				findPackageImportProperties("dunes-meta-inf");
			// The meta-inf properties are mandatory; without them nothing identifies the package
			// or its signer.
			if (packageFileInfoProperties == null)
				throw new IOException("Not a valid package file, dunes-meta-inf is missing !");

			SecretKey secretKey = null;
			// ----------------------------------------------------------------------
			// lets see if there is a target entry for us in the current keystore
			// the package import must be performed by someone who has the right
			// certificate
			// ----------------------------------------------------------------------
			Vector elements = new Vector(entries);
			Vector passcodeEntries = new Vector();
			for (Iterator iter = elements.iterator(); iter.hasNext();)
			{
				PackageEntry packageEntry = (PackageEntry) iter.next();
				// test if we have a targets entries
				if (packageEntry.getName().startsWith("targets/")
					&& packageEntry.getName().endsWith("/passcode"))
				{
					passcodeEntries.add(packageEntry);
				}
			}
			// a has a secret key if a passcode entry have been found
			if (passcodeEntries.size() > 0)
			{
				// each passcode entry is tried until one can be decrypted
				Iterator iter = passcodeEntries.iterator();
				while (secretKey == null && iter.hasNext())
				{
					PackageEntry entry = (PackageEntry) iter.next();
					try
					{
						// --------------------------------------------------------------------
						// Assume that the owner certificate is in the keystore.
						// Try to decrypte the data with the listed password
						// --------------------------------------------------------------------
						ByteArrayInputStream in = new ByteArrayInputStream(entry.getRawData());
						ByteArrayOutputStream out = new ByteArrayOutputStream(entry.getRawData().length);
						keystoreManager.decrypteFromConsumer(in, out);
						byte[] secretKeyData = out.toByteArray();
						try
						{
							secretKey =
								KeyStoreManager.getSecretKeyFactory().generateSecret(
									new DESKeySpec(secretKeyData));
							log.trace("FOUND MATCHING TARGET CERTIFICATE : ");
						}
						catch (ClassCastException e)
						{
							e.printStackTrace();
							throw e;
						}
					}
					catch (Exception e)
					{
						log.debug("unable to decrypt secret Key from " + entry.getName() + " -- " + e);
					}
				}
				// Having passcodes but none decryptable means this keystore is not among the
				// recipients, so import stops.
				if (secretKey == null)
					throw new IOException("This package is not encrypted for you !");
			}

			// packge file signer certificate.
			X509Certificate signerCert = null;
			// Without pkg-signer no signature check is done and the import is marked unverified
			// below.
			if (packageFileInfoProperties.getProperty("pkg-signer") != null)
			{
				String x5nameStr = packageFileInfoProperties.getProperty("pkg-signer");
				X500Name x500Name = new X500Name(x5nameStr);
				String cerEntryId = this.getEntryNameFor(x500Name);
				// we try to search for the certificate using value in pkg-signer key
				PackageEntry certEntry = this.getPackageEntry("certificates/" + cerEntryId + ".cer");
				// compatibility with previous version
				if (certEntry == null)
				{
					log.info("Found a pre-vCO 4.0 package : " + packageFileInfoProperties.getProperty("pkg-name"));
					// we try to find the certificate using only the common name.
					certEntry = this.getPackageEntry("certificates/" + x500Name.getCommonName() + ".cer");

				}
				if (certEntry != null)
					signerCert = certEntry.getX509Certificate();
				else
				{
					// oups, we have a problem, a name is given but the certificate is lost
					throw new IOException("pkg-signer found but no certificate found for name : " + x5nameStr);
				}
			}
			else
			{
				log.warn("A package without signature is imported. This will generate an error if the certificate is not self-signed");
			}
			if (signerCert != null)
			{
				// ----------------------------------------------------------------------
				// Verify that all signatures are valid. If not set the signatureOK to false.
				// ----------------------------------------------------------------------
				elements = new Vector(entries);
				// Stops at the first mismatch or empty signature, leaving signatureOk false;
				// entries without data are skipped, but every non-signature entry must have a
				// signature entry or an IOException aborts the import.
				for (Iterator iter = elements.iterator(); iter.hasNext();)
				{
					PackageEntry packageEntry = (PackageEntry) iter.next();
					// just make sure we are not handling signatures of signatures
					if (packageEntry.getName().startsWith("signatures/"))
						continue;
					// the name of the signature entry is the name of the actual data
					PackageEntry signatureEntry =
						getPackageEntry("signatures/" + packageEntry.getName());
					if (signatureEntry == null)
					{
						throw new IOException("Missing signature entry");
					}
					if (packageEntry.hasData())
					{
						if (signatureEntry.hasData())
						{
							if (!KeyStoreManager.verifySignature(
								signerCert,
								signatureEntry.getRawData(),
								packageEntry.getRawData()))
							{
								signatureOk = false;
								log.debug("Bad signature found, this file had been modified : " + packageEntry.getName());
								break;
							} else {
								log.trace("Signature ok : "+packageEntry.getName()+"");
							}
						}
						else
						{
							// hum hum, error, an empty signature generated for
							// data field not empty found !
							signatureOk = false;
							log.debug("Empty signature found, this file had been modified : " + packageEntry.getName());
							break;
						}
					}
				}
			}

			// ----------------------------------------------------------------------
			// Decrypte the package elements
			// ----------------------------------------------------------------------
			if (secretKey != null)
			{
				for (Iterator iter = entries.iterator(); iter.hasNext();)
				{
					PackageEntry entry = (PackageEntry) iter.next();
					if (isEntryEncrypted(entry))
					{
						try
						{
							entry.decrypteData(secretKey);
						}
						catch (Exception e)
						{
							log.error("Unable to decrypt : " + entry.getName() + " -- " + e);
							throw new IOException("Unable to decrypt : " + entry.getName());
						}
					}
				}
			}
			// ----------------------------------------------------------------------
			// create the package object to import
			// ----------------------------------------------------------------------

			packageImport = new PackageImport();

			ch.dunes.model.pkg.Package currentPackage = new ch.dunes.model.pkg.Package(packageFileInfoProperties.getProperty("pkg-id"));
			currentPackage.setName(packageFileInfoProperties.getProperty("pkg-name"));
			currentPackage.setDescription(packageFileInfoProperties.getProperty("pkg-description"));
			// A malformed plugin list is printed and ignored, leaving the import without plugin
			// usage rather than failing.
			try
			{
				// read the plugins usage
				String usedPlugins = packageFileInfoProperties.getProperty("used-plugins");
				if (usedPlugins != null)
				{
					Vector plugins = new Vector();
					StringTokenizer st = new StringTokenizer(usedPlugins, ",");
					while (st.hasMoreTokens())
					{
						PackagePluginUsage usage = new PackagePluginUsage();
						String nextToken = st.nextToken();
						int indexd = nextToken.indexOf('#');
						// A token without '#' means no minimum version, so "0.0.0" is used, e.g.
						// "foo" becomes foo with version 0.0.0.
						if (indexd != -1)
						{
							usage.setPluginName(nextToken.substring(0, indexd));
							usage.setPluginMinVersion(nextToken.substring(indexd + 1));
						}
						else
						{
							usage.setPluginName(nextToken);
							usage.setPluginMinVersion("0.0.0");
						}
						plugins.add(usage);
					}
					packageImport.setUsedPlugins(plugins);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (signerCert != null)
			{
				// Verification only counts when a signer certificate exists; otherwise the else
				// branch marks the import unverified.
				packageImport.setVerified(signatureOk);
				currentPackage.setOwner(signerCert.getIssuerX500Principal().getName());
				// set the owner anyway
				packageImport.setOwnerCertificate(signerCert);
				// The local identity counts as both trusted and valid without checking dates;
				// other signers get keystore presence, keystore trust and validity-period checks
				// recorded separately.
				if (keystoreManager.isSelfCertificate(signerCert))
				{
					// our own certificate is trusted and valid
					packageImport.setCertificateTrusted(true);
					packageImport.setCertificateValid(true);
					//is not a new certificate.
					packageImport.setNewOwnerCertificate(false);
				}
				else
				{
					if (keystoreManager.hasCertificate(signerCert))
					{
						// certificate already exist in the client
						packageImport.setNewOwnerCertificate(false);
					}
					else
					{
						// certificate doest not exist in the client
						packageImport.setNewOwnerCertificate(true);
					}
					if (keystoreManager.isTrusted(signerCert))
					{
						packageImport.setCertificateTrusted(true);
					}
					else
					{
						packageImport.setCertificateTrusted(false);
					}
					try
					{
						// checkValidity compares against the current time; either date exception
						// marks the certificate invalid without failing the import.
						signerCert.checkValidity();
						packageImport.setCertificateValid(true);
					}
					catch (CertificateNotYetValidException e1)
					{
						packageImport.setCertificateValid(false);
					}
					catch (CertificateExpiredException e1)
					{
						packageImport.setCertificateValid(false);
					}
				}
			}
			else
			{
				packageImport.setVerified(false);
			}

			packageImport.setToImportPackage(currentPackage);

			// for each element found
			// create a package element
			elements = new Vector(entries);
			// Each elements/X/info entry drives one import element; data, category and other X
			// entries are fetched by id inside readPackageImportElement.
			for (Iterator iter = elements.iterator(); iter.hasNext();)
			{
				PackageEntry elementPackageEntry = (PackageEntry) iter.next();
				if (elementPackageEntry.getName().startsWith("elements/")
					&& elementPackageEntry.getName().endsWith("/info"))
				{
					PackageImportElement importElement = readPackageImportElement(elementPackageEntry.getProperties());
					packageImport.addPackageImportElements(importElement);
				}
			}

			// we read all certificates from the zip file
			elements = new Vector(entries);
			// All certificate entries are handed to the import, including the signer's and any
			// content signature owners'.
			for (Iterator iter = elements.iterator(); iter.hasNext();)
			{
				PackageEntry packageEntry = (PackageEntry) iter.next();

				// test if the package entry is in the certificate directory
				if (packageEntry.getName().startsWith("certificates/")
					&& packageEntry.getName().endsWith(".cer"))
				{
					packageImport.addCertificate(packageEntry.getX509Certificate());
				}
			}

		}
		// ----------------------------------------------------------------------
		// all is ok, return the imported package
		// ----------------------------------------------------------------------
		return packageImport;
	}
	/**
	 * Builds one import element from its info properties and the sibling entries sharing the same
	 * id; version history and content signature are optional, the categories entry is not.
	 */
	protected PackageImportElement readPackageImportElement(Properties info)
	{
		PackageImportElement importElement = new PackageImportElement();
		String elementId = info.getProperty("id");
		String typeStr = info.getProperty("type");
		String elementSignatureOwner = info.getProperty("signature-owner");
		importElement.setId(elementId);

		// the data entry of the element
		PackageEntry entry = getPackageEntry("elements/" + elementId + "/data");

		PackageEntry categoryEntry = getPackageEntry("elements/" + elementId + "/categories");
		PackageEntry versionHistoryEntry =
			getPackageEntry("elements/" + elementId + "/version-history");
		PackageEntry contentSignatureEntry =
			getPackageEntry("elements/" + elementId + "/content-signature");
		importElement.setToImportCategories(XmlCategoryStackManager.fromXml(categoryEntry.getDataAsString()));

		// ----------------------------------------------------------------------
		// Create the @DunesObject @see createDunesObject
		// ----------------------------------------------------------------------
		DunesObject dunesObject = createDunesObject(typeStr, entry);

		// we read the version history
		if (versionHistoryEntry != null)
		{
			VersionHistory versionHistory = null;
			XmlVersionHistoryReader xmlVersionHistoryReader = new XmlVersionHistoryReader();
			String xmlDataStr = versionHistoryEntry.getDataAsString();
			// An empty version history entry yields a null history rather than a parse attempt.
			if (xmlDataStr != null && xmlDataStr.length() > 0)
			{
				versionHistory = xmlVersionHistoryReader.readFromXml(xmlDataStr);
			}
			importElement.setToImportVersionHistory(versionHistory);
		}
		// A content signature is only restored when both the signature bytes and the owner name
		// from the info entry are present.
		if (contentSignatureEntry != null && elementSignatureOwner != null)
		{
			ContentSignature contentSignature = new ContentSignature(null);
			contentSignature.setSignatureOwner(elementSignatureOwner);
			contentSignature.setSignature(contentSignatureEntry.getRawData());

			importElement.setToImportSignature(contentSignature);
		}
		importElement.setToImportObject(dunesObject);

		return importElement;
	}
	/**
	 * read the DunesObject of the given type from the entry
	 *
	 * @param typeStr
	 * @param entry
	 */
	protected DunesObject createDunesObject(String typeStr, PackageEntry entry)
	{
		DunesObject dunesObject = null;
		XmlModelReader modelReader = null;
		if (typeStr.equals("PolicyTemplate"))
		{
			modelReader = new XmlPolicyContentReader();
		}
		else if (typeStr.equals("Workflow"))
		{
			modelReader = new XmlWorkflowContentReader();
		}
		else if (typeStr.equals("ScriptModule"))
		{
			modelReader = new XmlScriptModuleReader();
		}
		else if (typeStr.equals("ConfigurationElement"))
		{
			modelReader = new XmlConfigurationElementContentReader();
		}
		else if (typeStr.equals("ResourceElement"))
		{
			// no need for a reader..
			try
			{
				dunesObject =
					new ResourceElementUnarchiver().unarchiveResourceElement(entry.getRawData());
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				throw new RuntimeException("Unable to read resource element data", e1);
			}
		}
		else if (typeStr.equals("WebView"))
		{
			try
			{
				dunesObject = new WebViewUnarchiver().unarchiveWebView(entry.getRawData());
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				throw new RuntimeException("Unable to read web view data", e1);
			}
		}
		if (modelReader != null)
		{
			dunesObject = (DunesObject) modelReader.readFromXml(entry.getDataAsString());
		}
		return dunesObject;
	}
	/**
	 * Only elements/ entries and anything else outside the four clear prefixes are encrypted; the
	 * same rule drives both encryption on export and decryption on import.
	 */
	protected boolean isEntryEncrypted(PackageEntry entry)
	{
		if (entry.getName().equals("dunes-meta-inf"))
			return false;
		if (entry.getName().startsWith("targets/"))
			return false;
		if (entry.getName().startsWith("certificates/"))
			return false;
		if (entry.getName().startsWith("signatures/"))
			return false;
		return true;
	}
	/**
	 * Returns null when the named entry is missing, letting the caller decide how to fail.
	 */
	protected Properties findPackageImportProperties(String propName)
		throws InvalidPropertiesFormatException, IOException
	{
		PackageEntry entry = getPackageEntry(propName);
		if (entry != null)
		{
			return entry.getProperties();
		}
		return null;
	}
	/**
	 * return an array that represents a stack of categories.
	 *
	 * @param workflow
	 * @param factory
	 */
	public static CategoryElement[] getCategoriesStack(Workflow workflow, IVSOFactory factory)
		throws RemoteException, DunesServerException
	{
		Vector categories = new Vector();
		WorkflowCategory cat = factory.getWorkflowCategory(workflow);
		while (cat != null)
		{
			// the element is inserted at start (use a stack)
			categories.insertElementAt(new CategoryElement(cat), 0);
			cat = factory.getParentWorkflowCategory(cat);
		}
		CategoryElement array[] = new CategoryElement[categories.size()];
		categories.toArray(array);
		return array;
	}
	public static CategoryElement[] getCategoriesStack(PolicyTemplate policyTemplate, IVSOFactory factory)
		throws RemoteException, DunesServerException
	{
		Vector categories = new Vector();
		PolicyTemplateCategory cat = factory.getPolicyTemplateCategory(policyTemplate);
		while (cat != null)
		{
			// the element is inserted at start (use a stack)
			categories.insertElementAt(new CategoryElement(cat), 0);
			cat = factory.getParentPolicyTemplateCategory(cat);
		}
		CategoryElement array[] = new CategoryElement[categories.size()];
		categories.toArray(array);
		return array;
	}
	public static CategoryElement[] getCategoriesStack(ConfigurationElement configurationElement, IVSOFactory factory)
		throws RemoteException, DunesServerException
	{
		Vector categories = new Vector();
		ConfigurationElementCategory cat =
			factory.getConfigurationElementCategory(configurationElement);
		while (cat != null)
		{
			// the element is inserted at start (use a stack)
			categories.insertElementAt(new CategoryElement(cat), 0);
			cat = factory.getParentConfigurationElementCategory(cat);
		}
		CategoryElement array[] = new CategoryElement[categories.size()];
		categories.toArray(array);
		return array;
	}
	public static CategoryElement[] getCategoriesStack(ResourceElement resourceElement, IVSOFactory factory)
		throws RemoteException, DunesServerException
	{
		Vector categories = new Vector();
		ResourceElementCategory cat = factory.getResourceElementCategory(resourceElement);
		while (cat != null)
		{
			// the element is inserted at start (use a stack)
			categories.insertElementAt(new CategoryElement(cat), 0);
			cat = factory.getParentResourceElementCategory(cat);
		}
		CategoryElement array[] = new CategoryElement[categories.size()];
		categories.toArray(array);
		return array;
	}
	/**
	 * Script modules record only their direct category as a one-element stack, without walking
	 * parents.
	 */
	public static CategoryElement[] getCategoriesStack(ScriptModule scriptModule, IVSOFactory factory)
		throws RemoteException, DunesServerException
	{
		ScriptModuleCategory cat = factory.getScriptModuleCategory(scriptModule);
		CategoryElement array[] = new CategoryElement[] { new CategoryElement(cat)};
		return array;
	}
	public static CategoryElement[] getCategoriesStack(WebView webView)
	{
		// web views have no categories
		return new CategoryElement[0];
	}
	public void setPackageExportOption(PackageExportOption options)
	{
		if (options == null)
			throw new NullPointerException("Options cannot be null");
		this.options = options;
	}
	/**
	 * Return the effective allowed operations to allow the package
	 */
	public String getEffectiveAllowedOperations()
	{
		return this.options.getAllowedOperations();
	}
	/**
	 * File size and absolute path from the file replace the size and "server side" name set by the
	 * stream variant.
	 */
	public static PackageInfo getPacakgeInfo(String filename)
		throws IOException
	{
		File file = new File(filename);
		if (!file.exists())
			throw new FileNotFoundException(filename);
		FileInputStream fin = new FileInputStream(filename);
		PackageInfo info = getPacakgeInfo(fin);
		info.setSize(file.length());
		info.setFilename(file.getAbsolutePath());
		fin.close();
		return info;
	}
	/**
	 * Reads zip entries only until the meta-inf entry is found; any read error is swallowed and
	 * reported as an invalid package below.
	 */
	public static PackageInfo getPacakgeInfo(InputStream fin)
		throws IOException
	{
		Properties properties = null;
		ZipInputStream zipIn = new ZipInputStream(fin);
		int packageSize = 0;
		try
		{
			ZipEntry zipEntry = zipIn.getNextEntry();
			while (zipEntry != null)
			{
				if (zipEntry.getName().equals("dunes-meta-inf"))
				{
					PackageEntry packageEntry = new PackageEntry("dunes-meta-inf");
					// Only the meta-inf entry's size is counted here, and it can be -1 when the
					// zip does not record it.
					packageSize += zipEntry.getSize();
					packageEntry.setDataByStream(zipIn, zipEntry.getSize());
					properties = packageEntry.getProperties();
					break;
				}
				zipEntry = zipIn.getNextEntry();
			}
		}
		catch (Exception e)
		{
			// not a valid package
		}
		finally
		{
			zipIn.close();
		}
		if (properties != null)
		{
			PackageInfo info = new PackageInfo();
			info.setName(properties.getProperty("pkg-name"));
			info.setFilename("server side");
			info.setSize(packageSize);
			String x500nameStr = properties.getProperty("pkg-signer");
			String username = null;
			// A package without pkg-signer is reported with owner "public"; otherwise the owner is
			// the RFC 2253 form of the signer name.
			if (x500nameStr == null)
			{
				username = "public";
			}
			else
			{
				X500Name x500Name = new X500Name(x500nameStr);
				username = x500Name.getRFC2253Name();
			}
			info.setOwner(username);
			return info;
		}

		throw new IOException("Not a valid package file !");

	}
	/**
	 * Represents a package entry (a zip entry)
	 */
	private static class PackageEntry
	{
		private String name;
		private byte[] rawData;
		PackageEntry(String name)
		{
			this(name, null);
		}
		public boolean hasData()
		{
			// Empty arrays count as no data, which decides whether export signs an entry and
			// whether import verifies or decrypts it.
			return rawData != null && rawData.length > 0;
		}
		public byte[] getRawData()
		{
			return rawData;
		}
		public void setRawData(byte[] rawData)
		{
			this.rawData = rawData;
		}
		public void setDataAsString(String xmlContent)
			throws IOException
		{
			if (xmlContent != null)
			{
				// Text is stored as UTF-16 bytes and getDataAsString decodes with the same
				// charset, so writer and reader must both go through these methods.
				rawData = xmlContent.getBytes("UTF-16");
			}
			else
			{
				this.rawData = null;
			}
		}
		public String getDataAsString()
		{
			if (rawData != null)
			{
				try
				{
					return new String(rawData, "UTF-16");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
		public Properties getProperties()
			throws InvalidPropertiesFormatException, IOException
		{
			Properties p = new Properties();
			p.loadFromXML(new ByteArrayInputStream(this.rawData));
			return p;
		}
		public void setProperties(Properties properties)
			throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			properties.storeToXML(out, "UTF-16");
			rawData = out.toByteArray();
		}
		public String getName()
		{
			return name;
		}
		PackageEntry(String name, byte[] values)
		{
			this.name = name;
			this.rawData = values;
		}
		protected void setDataByStream(InputStream in, long size)
			throws IOException
		{
			// A size of zero or less, such as the -1 a zip stream reports for unknown sizes, only
			// changes the initial buffer capacity to 10240; all available bytes are still read.
			if (size <= 0)
				size = 10240;
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
			ByteArrayHelper.fillOutputStream(in, out, 10240);
			rawData = out.toByteArray();
		}
		public void writeData(ZipOutputStream out)
			throws IOException
		{
			// A null payload writes nothing, producing an empty zip entry whose name still exists.
			if (rawData != null)
				out.write(rawData);
		}
		public void encrypteData(SecretKey secretKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
		{
			Cipher cipher = KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, secretKey);
			// Null data is left as is; an empty array is still encrypted, while decrypteData skips
			// empty data through hasData.
			if (rawData != null)
			{
				rawData = cipher.doFinal(rawData);
			}
		}
		public void decrypteData(SecretKey secretKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
		{
			Cipher cipher = KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, secretKey);
			if (hasData())
			{
				rawData = cipher.doFinal(rawData);
			}
		}
		public X509Certificate getX509Certificate()
			throws CertificateException
		{
			ByteArrayInputStream in = new ByteArrayInputStream(rawData);
			// Parses the stored bytes as one X.509 certificate; throws CertificateException if the
			// data is not a certificate, for example if it was still encrypted.
			CertificateFactory certFactory = CertificateFactory.getInstance("x509");
			return (X509Certificate) certFactory.generateCertificate(in);
		}
		public void setX509Certificate(X509Certificate certificate)
			throws CertificateEncodingException
		{
			// Stores the DER encoding, matching what getX509Certificate parses back.
			if (certificate != null)
				this.rawData = certificate.getEncoded();
			else
				this.rawData = null;
		}
	}
}
