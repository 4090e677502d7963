/*
 * Keeps the set of loaded plug-in modules and acts as the scripting mapper that exposes them to
 * JavaScript and to the type-conversion layer. Loading starts at loadMapper. Archives found under
 * the root path are extracted to a temporary dars folder, and each module descriptor is read,
 * checked for being enabled and for scripting-name clashes, initialized and stored in m_modules.
 * The types of the stored modules are then registered with the shared TypeConverter. Most other
 * public methods split a 'Module:type' string, find the module by a case-insensitive name and
 * delegate finder, session, watching, license and installation calls to it. The m_modules table is
 * shared state read by almost every method; scriptNameCaching holds lookups derived from it and is
 * cleared whenever a module is added.
 */
package ch.dunes.vso.sdk;

import ch.dunes.io.FileHelper;
import ch.dunes.jms.LocalPublisher;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.license.LicenseElement;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKModuleLicenseException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.net.NetworkPort;
import ch.dunes.plugin.PluginVersionHelper;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.ScriptingMapper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.helper.SDKHelper;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.XmlModuleDescriptionReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.SAXException;

/**
 * Implements ScriptingMapper, so once load() registers it with the shared Definitions it is asked
 * to define modules in a scope and to wrap Java objects for scripts.
 */
public class ModulesFactory implements ScriptingMapper
{
	private Logger log = Logger.getLogger(ModulesFactory.class);
	/**
	 * Loaded modules keyed by the name each descriptor declares; keys keep their case, but
	 * getModuleWithName matches them ignoring case, so two modules differing only in case cannot
	 * both be added.
	 */
	private Hashtable<String, SDKModuleDescription> m_modules = new Hashtable<String, SDKModuleDescription>();
	/**
	 * Directory scanned by loadModules; a null constructor argument is stored as an empty string.
	 */
	private String m_moduleRootPath;
	private LocalPublisher jmsPublisher;
	private IPluginEventPublisher eventPublisher;
	
	private ClassLoader commonPluginClassLoader;
	/**
	 * file: URLs of extracted plug-in folders whose module loaded; unloadMapper deletes these
	 * folders, while folders of modules that failed are deleted at once in loadDunesArchive.
	 */
	private Vector<URL> loadedDirectories = new Vector<URL>();
	/**
	 * Maps a Java class to its scripting name, or to the __UNSCRIPTABLE__ marker when no module
	 * maps the class; addModule clears it because a new module can map classes that were cached as
	 * unscriptable.
	 */
	private Hashtable<Class, String> scriptNameCaching = new Hashtable<Class, String>();
	
	
	/**
	 * Only stores its arguments; no module is read until loadMapper is called.
	 */
	public ModulesFactory(String rootPath, LocalPublisher jmsPublisher, IPluginEventPublisher eventPublisher)
	{
		this.jmsPublisher = jmsPublisher;
		this.eventPublisher = eventPublisher;
		if (rootPath != null)
			m_moduleRootPath = rootPath;
		else
			m_moduleRootPath = "";
	}
	
	/**
	 * Does nothing when the root path is not a directory; otherwise the temporary dars folder is
	 * wiped first so extraction starts from an empty location.
	 */
	private void loadModules()
	{
		File root = new File(m_moduleRootPath);
		Logger.getLogger(this.getClass()).debug("Loading SDK modules in path : "+root.getAbsolutePath());
		if (root.isDirectory())
		{
			initializeTemporaryLocation();
			loadModulesInPath(root);
		}
	}
	
	/**
	 * Walks the tree depth-first: any readable entry whose path ends in .dar is loaded as an
	 * archive, whether it is a zip file or a directory, and other readable directories are
	 * searched recursively; unreadable entries and other files are skipped.
	 */
	private void loadModulesInPath(File f)
	{
		File[] sub = f.listFiles();
		for (int i = 0; i < sub.length; i++)
		{
			File file = sub[i];
			if (file.canRead() == true)
			{
				if (file.getAbsolutePath().endsWith(".dar") == true)
					loadDunesArchive(file);
				else if (file.isDirectory() == true)
					loadModulesInPath(file);
			}
		}
	}
		
	/**
	 * Extracts or copies one archive and tries to load it; any exception is reported on the log or
	 * standard error with a stack trace and swallowed, so one bad archive does not stop the scan
	 * of the rest.
	 */
	private void loadDunesArchive(File f)
	{
		try
		{	URL baseUrl = copyDARToTemporaryLocation(f);
			// A successful load is remembered so its extracted folder stays until unloadMapper
			// runs.
			if (loadModule(baseUrl) == true)
			{
				loadedDirectories.add(baseUrl);
			}
			else
			{	//plugin not loaded, this file can be deleted
				// The URL was built from rootFile by copyDARToTemporaryLocation, so its path
				// points back at the extracted folder.
				String path = baseUrl.getPath();
				File toDelete = new File(path);
				if (toDelete.isDirectory())
					FileHelper.deleteDirectoryStructure(toDelete);
			}
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled())
				log.error("Bad Dunes Archive file : '" + f + "'");
			else
			{	System.err.println("Bad Dunes Archive file : '" + f + "'");
			}
			e.printStackTrace();
		}
	}
	
	// Older variant that addresses the archive in place instead of extracting it
	private URL copyDARToTemporaryLocation_old(File f) throws MalformedURLException
	{	URL url = null;
		if (f.isFile() == true)
		{	url = new URL("jar:file:/" + f.getAbsolutePath() + "!/");
		}
		else
		{	url = new URL("file", null, f.getAbsolutePath());
		}
		return url;
	}
	
	private void initializeTemporaryLocation()
	{	
		// Must use the same destination rule as copyDARToTemporaryLocation, and runs before any
		// extraction so leftovers from an earlier run are removed.
		// Outside the server the plug-ins go to their own folder of java.io.tmpdir, which is all
		// that is cleaned here.
		String destination = System.getProperty("java.io.tmpdir") + "/dars"; 
		// The server temp directory, when that system property is set, takes precedence over
		// java.io.tmpdir.
		if (System.getProperty("jboss.server.temp.dir") != null)
			destination = System.getProperty("jboss.server.temp.dir") + "/dars";
		
		if (new File(destination).exists())
		{	Logger.getLogger(this.getClass()).debug("Cleaning plug-ins temporary folder : " + destination);
			FileHelper.deleteDirectoryStructure(destination);
		}
		// Recreated empty so later extractions into it succeed.
		FileHelper.createDirectoryStructure(destination);
	}
	
	/**
	 * If plugin is in a zipped file create a directory structure an expand is in there.
	 * If plugin is a directory, make a copy of the directory in the temporary location
	 *  
	 * Expand the DAR to the local temporary plugin storage
	 * 
	 * @throws IOException
	 */
	public static URL copyDARToTemporaryLocation(File f) throws IOException
	{	Logger log = Logger.getLogger(ModulesFactory.class);
		// Uses the same destination rule as initializeTemporaryLocation; the plug-in lands in a
		// folder under <temp>/dars, and the returned file: URL names that folder.
		log.info("Deploying plug-in : '" + f + "'");
		String destination = System.getProperty("java.io.tmpdir") + "/dars";
		if (System.getProperty("jboss.server.temp.dir") != null)
			destination = System.getProperty("jboss.server.temp.dir") + "/dars";
		
		// Create the temporary destination directory if it does not exists (ex: deploy time)
		FileHelper.createDirectoryStructure(destination);
		
		// The plug-in folder is named from the archive's file name and sits directly under the
		// dars folder.
		String filename = FileHelper.getFileName(f.getAbsolutePath());
		String rootFile = FileHelper.appendToPath(destination, filename);
		
		if (f.isFile() == true)
		{
			log.debug("  Plug-in is a file, exploded version set to : " + rootFile);
			
			// A folder left by an earlier extraction under the same name is removed so no stale
			// files survive into the new one.
			if (new File(rootFile).exists())
			{	log.debug("Directory already exists, deleting it : " + rootFile);
				FileHelper.deleteDirectoryStructure(rootFile);
			}
			// Create directory
			FileHelper.createDirectoryStructure(rootFile);
			
			// Opened read-only and closed in the outer finally even when an entry fails.
			ZipFile zip = new ZipFile(f, ZipFile.OPEN_READ);
			try
			{
			Enumeration entries = zip.entries();
			
			while (entries.hasMoreElements())
			{	ZipEntry entry = (ZipEntry) entries.nextElement();
				// Entries ending in / are directories: they are only created, after the same
				// containment check that file entries get.
				if (entry.getName().endsWith("/"))
				{	String dir = FileHelper.appendToPath(rootFile, entry.getName());
					// isInsideDirectory resolves segments such as ../ through canonical paths, and
					// any entry that would land outside rootFile aborts the whole extraction with
					// an IOException.
					if (!isInsideDirectory(new File(rootFile), new File(dir)))
						throw new IOException("Archive entry '" + entry.getName() + "' is outside of the plug-in directory");
					if (!new File(dir).exists())
						new File(dir).mkdirs();
					continue;
				}


				String entryFileName = FileHelper.appendToPath(rootFile, entry.getName());
				if (!isInsideDirectory(new File(rootFile), new File(entryFileName)))
					throw new IOException("Archive entry '" + entry.getName() + "' is outside of the plug-in directory");
				// Parent folders are created for file entries too, because an archive need not
				// list a directory entry before the files inside it.
				String entryDir = FileHelper.getDirectory(entryFileName);
				if (!new File(entryDir).exists())
					new File(entryDir).mkdirs();
				
				// Copies in 1024-byte chunks until read returns -1; the nested finally closes the
				// entry stream and then the output file, even if reading or the first close fails.
				FileOutputStream fos = new FileOutputStream(entryFileName);
				InputStream in = null;
				try
				{	in = zip.getInputStream(entry);
				byte[] data = new byte[1024];
				int len = in.read(data);
				while (len != -1)
				{	fos.write(data, 0, len);
					len = in.read(data);
				}
				fos.flush();
				}
				finally
				{	try
					{	if (in != null)
							in.close();
					}
					finally
					{	fos.close();
					}
				}
			}
			}
			finally
			{	zip.close();
			}
		}
		else
		{	log.debug("Plug-in is a directory, copying to : '" + rootFile + "'");
			// A .dar directory is copied rather than used in place, so later deletion of the
			// temporary folder never touches the source tree.
			copyFiles(f.getAbsolutePath(), rootFile);
		}
		// The three-argument file: URL keeps rootFile as its path, which loadDunesArchive and
		// unloadMapper read back with getPath.
		return new URL("file", null, rootFile);
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended before the prefix test so a sibling with a longer name is not
	 * accepted: with base /tmp/dars/a, the target /tmp/dars/ab/x fails because it does not start
	 * with /tmp/dars/a/, while /tmp/dars/a/x passes and the base itself is accepted.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{	String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Recursively copies a file or a directory tree: directories are created with mkdirs and each
	 * child is copied under the same name, and existing destination files are overwritten by
	 * FileOutputStream.
	 */
	public static void copyFiles(String strPath, String dstPath) throws IOException
	{	File src = new File(strPath);
		File dest = new File(dstPath);
		if (src.isDirectory()) 
		{	dest.mkdirs();
			String list[] = src.list();
			for (int i = 0; i < list.length; i++)
			{	String dest1 = FileHelper.appendToPath(dest.getAbsolutePath(), list[i]);
				String src1 = FileHelper.appendToPath(src.getAbsolutePath(), list[i]);
				copyFiles(src1, dest1);
			}
		}
		else
		{	FileInputStream fin = new FileInputStream(src);
			FileOutputStream fout = new FileOutputStream(dest);
			byte[] data = new byte[1024];
			int len = fin.read(data);
			while (len != -1)
			{	fout.write(data, 0, len);
				len = fin.read(data);
			}
			fout.flush();
			fout.close();
			fin.close();
		}
	}
	
	
	/**
	 * Returns false when any scripting name or singleton name of moduleToCheck is already used by
	 * a loaded module. Names from all loaded modules are gathered into one map pointing at their
	 * owner, then the new module's objects are checked in order and the first clash is logged; an
	 * empty table means nothing can clash. Names are compared exactly, with case, unlike module
	 * names.
	 */
	private boolean checkScriptingObjectsForNamingConflict(SDKModuleDescription moduleToCheck)
	{
		assert moduleToCheck != null;
		if (m_modules.isEmpty())
		{
			return true;
		}
		
		String conflictingObjectName = null;
		SDKModuleDescription conflictingModule = null;

		// Prepare the list of scripting objects to check for conflicts
		Map<String, SDKModuleDescription> definedScriptingObjects = new HashMap<String, SDKModuleDescription>();
		
		Enumeration<String> keys = m_modules.keys();
		while (keys.hasMoreElements())
		{
			String moduleName = keys.nextElement();
			SDKModuleDescription moduleDescription = m_modules.get(moduleName);
			for (Object object : moduleDescription.getObjectDescrptions())
			{
				SDKObjectDescription scriptingObject = (SDKObjectDescription)object;					
				// Scripting names and non-blank singleton names share one namespace, so an
				// object's scripting name also clashes with another module's singleton name.
				definedScriptingObjects.put(scriptingObject.getScriptingName(), moduleDescription);
				if (!StringUtil.isBlank(scriptingObject.getSingletonName()))
				{
					definedScriptingObjects.put(scriptingObject.getSingletonName(), moduleDescription);
				}				
			}			
		}
		
		// Check the scripting objects in the module to check against the list of scripting objects
		for (Object object : moduleToCheck.getObjectDescrptions())
		{
			SDKObjectDescription scriptingObject = (SDKObjectDescription)object;
			String objectName = scriptingObject.getScriptingName();			
			// The scripting name is tested first; the singleton name is tested only when the
			// scripting name is free.
			if (definedScriptingObjects.containsKey(objectName))
			{
				conflictingModule = definedScriptingObjects.get(objectName);
				conflictingObjectName = objectName;
				break;
			}
			else
			{
				String singletonName = scriptingObject.getSingletonName();
				if (StringUtil.isBlank(singletonName) == false && definedScriptingObjects.containsKey(singletonName))
				{
					conflictingModule = definedScriptingObjects.get(singletonName);
					conflictingObjectName = singletonName;
					break;
				}
			}			
		}
		
		if (conflictingObjectName != null)
		{
			log.warn("Naming conflict : vCO plug-in '" + moduleToCheck.getModuleName() + "' attempts to define a scripting object '" + conflictingObjectName + "' that has already been defined by vCO plug-in '" + conflictingModule.getModuleName() + "'");
			return false;
		}		
		return true;
	}
	
	/**
	 * Steps run in a fixed order: parse the descriptor at baseUrl, skip disabled modules, reject
	 * name clashes, initialize, self-test, and add the module to m_modules only when isLoaded
	 * reports success. Every failure path returns false, which makes loadDunesArchive delete the
	 * extracted folder.
	 */
	private boolean loadModule(URL baseUrl)
	{
		if (log.isDebugEnabled())
			log.debug("Adding Dunes Archive Module file : '" + baseUrl + "''");
		
		XmlModuleDescriptionReader reader = new XmlModuleDescriptionReader();
		try
		{
			reader.loadByUrl(baseUrl);
			SDKModuleDescription module = reader.getModule();
			
			if (this.isModuleEnabled(module) == false)
			{	log.info("vCO plug-in '" + module.getModuleName() + "' is disabled");
				return false;
			}
			
			// Runs before initialize, so a module with a clashing name is never initialized.
			if (checkScriptingObjectsForNamingConflict(module) == false)
			{
				log.warn("vCO plug-in '" + module.getModuleName() + "' will not be loaded because of naming conflict(s)");
				return false;
			}
			
			// initialize and testModule must both run before isLoaded, which decides whether the
			// module is kept.
			module.initialize(this);
			module.testModule();
			if (module.isLoaded() == true)
			{
				// addModule can still throw AlreadyExistsException when a module with the same
				// name, ignoring case, is present; that is caught below and false is returned.
				addModule(module);
				if (log.isDebugEnabled())
					log.debug("Module added : '" + baseUrl + "''");
				
				return true;
			}
			else
			{	log.error("vCO plug-in '" + baseUrl + "' failed to load, this plug-in is removed !");
			}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}	
		catch(SAXException e)
		{	log.error("Unable to load vCO module file : " + baseUrl, e);		}
		catch(IOException e)
		{	log.error("Unable to read vCO module file : " + baseUrl, e);		}
		catch(AlreadyExistsException e)
		{	log.error("vCO module already registered : " + baseUrl, e);		}
		catch(ClassNotFoundException e)
		{	log.error("Error in vCO module file unable to find class : '" + e.getMessage() + "' in classpath ! file : " + baseUrl, e);
		}	
		return false;
	}
	
	/**
	 * Asks SDKHelper whether the plug-in is enabled, by its module name; if that lookup throws,
	 * the stack trace is printed and the module is treated as enabled.
	 */
	private boolean isModuleEnabled(SDKModuleDescription module)
	{
		try
		{	return SDKHelper.isPluginEnabled(module.getModuleName());
		}
		catch(Exception ex)
		{	ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Rejects a name already present, compared ignoring case, by throwing AlreadyExistsException.
	 * On success the class-to-script-name cache is cleared, so classes cached as unscriptable are
	 * looked up again.
	 */
	private void addModule(SDKModuleDescription module) throws AlreadyExistsException
	{
		SDKModuleDescription already = getModuleWithName(module.getModuleName());
		if (already == null)
		{	log.debug("Installing SDK module : " + module.getModuleName());
			m_modules.put(module.getModuleName(), module);
			scriptNameCaching.clear();
		}
		else
			throw new AlreadyExistsException(module.getModuleName());
	}
	
	/**
	 * Linear, case-insensitive scan of the module keys, so 'myplugin' finds a module stored as
	 * 'MyPlugin'; returns null when no key matches.
	 */
	public SDKModuleDescription getModuleWithName(String sName)
	{
		Enumeration keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{	String k = (String) keys.nextElement();
			if (k.equalsIgnoreCase(sName))
				return m_modules.get(k);	
		}
		return null;
	}
	
	/**
	 * Asks every loaded module to add its scripting objects to the given scope; undefineInScope
	 * reverses this module by module.
	 */
	public void defineInScope(Scriptable scope)
	{
		Enumeration<String> keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{	String k = keys.nextElement();
			SDKModuleDescription module = m_modules.get(k);
			module.defineInScope(scope);
		}
	}
	
	public void undefineInScope(Scriptable scope)
	{	Enumeration<String> keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{	String k = keys.nextElement();
			SDKModuleDescription module = m_modules.get(k);
			module.undefineInScope(scope);
		}
	}
	
	/**
	 * Resolves the finder from a 'Module:type' string and runs the query through it. A null
	 * QueryResult becomes a DunesQueryResult with null elements and a total of -1, and an unknown
	 * module or type raises SDKNoSuchTypeException.
	 */
	public DunesQueryResult find(String sessionID, String type, String query, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
	{
		SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{	QueryResult ret = finder.findAll(new SDKSession(sessionID), query, context);
			List elements = null;
			long max = -1;
			if (ret != null)
			{
				elements = ret.getElements();
				max = ret.getTotalCount();
			}
			return new DunesQueryResult(elements, max);
		}
		throw new SDKNoSuchTypeException(type);
	}
	
	/**
	 * Returns whatever the finder yields for the id, which may be null; a type without a finder
	 * raises SDKNoSuchTypeException.
	 */
	public Object findForId(String sessionID, String type, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
	{
		Object result = null;
		
		SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{	result = finder.findForId(new SDKSession(sessionID), id, context);
			return result;
		}
		throw new SDKNoSuchTypeException(type);
	}
	
	/**
	 * When no finder is found and the type ends in a colon, an SDKFinderException names the module
	 * without that colon, so 'MyPlugin:' is reported as MyPlugin. Other misses raise
	 * SDKNoSuchTypeException.
	 */
	public List findRelation(String sessionID, String parentType, String parentId, String relation, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
	{	List result = null;
		SDKFinder finder = getFinderForType(parentType);
		if (finder != null)
		{	result = finder.findRelation(new SDKSession(sessionID), parentId, relation, context);
			return result;
		}
		if (parentType.endsWith(":"))
		{	throw new SDKFinderException("findRelation() : invalid parent type for plug-in : " + parentType.substring(0, parentType.length()-1));
		}
		throw new SDKNoSuchTypeException(parentType);
	}
	
	/**
	 * Same lookup and error rules as findRelation, delegating the child test for one relation to
	 * the finder.
	 */
	public HasChildrenResult hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation) throws SDKNoSuchTypeException, SDKFinderException
	{
		SDKFinder finder = getFinderForType(parentType);
		if (finder != null)
		{
			return finder.hasChildrenInRelation(new SDKSession(sessionID), parentId, relation);
		}
		if (parentType.endsWith(":"))
		{	throw new SDKFinderException("hasChildrenInRelation() : invalid parent type for plug-in : " + parentType.substring(0, parentType.length()-1));
		}
		throw new SDKNoSuchTypeException(parentType);
	}
	
	/**
	 * Returns the finder's attribute descriptions, or throws SDKNoSuchTypeException when the
	 * module or its type is unknown.
	 */
	public FinderAttribute[] getAttributesForType(String sessionID, String type) throws SDKNoSuchTypeException
	{	SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{	return finder.getAttributes();
		}
		throw new SDKNoSuchTypeException(type);
	}
	
	public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException
	{	SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{	return finder.getEvents();
		}
		throw new SDKNoSuchTypeException(type);
	}
	
	/**
	 * Splits at the first colon: 'MyPlugin:application' gives module 'MyPlugin' and type
	 * 'application', and 'A:b:c' gives module 'A' and type 'b:c'. A null type returns null, a type
	 * with no colon throws IllegalArgumentException, and an unknown module returns null, as may
	 * the module's own lookup.
	 */
	public SDKFinder getFinderForType(String type)
	{
		if (type == null) return null;
		
		String moduleName = null;
		String moduleType = null;
		
		int index = type.indexOf(':');
		if (index != -1)
		{	moduleName = type.substring(0, index);
			moduleType = type.substring(index + 1);
		}
		else
			throw new IllegalArgumentException("Bad type syntax '" + type + "'");
		
		SDKModuleDescription moduleDescription = getModuleWithName(moduleName);
		if (moduleDescription != null)
		{	return moduleDescription.getFinderWithType(moduleType);
		}
		return null;
	}
	
	/**
	 * Applies the same first-colon split as getFinderForType and returns only the module part;
	 * input without a colon throws IllegalArgumentException.
	 */
	public static String getModuleNameForType(String type)
	{
		String moduleName = null;
		int index = type.indexOf(':');
		if (index != -1)
		{	moduleName = type.substring(0, index);
		}
		else
			throw new IllegalArgumentException("Bad type syntax '" + type + "'");

		return moduleName;
	}
	
	/**
	 * Sets the module-path property, then loads modules and types from a fixed Windows directory
	 * with no publishers.
	 */
	public static void main(String[] args)
	{	System.setProperty("ch.dunes.vso.module-path", "C:\\Apps");
		ModulesFactory f = new ModulesFactory("C:\\Apps", null, null);
		f.loadMapper();
	}
	
	/**
	 * Gathers the type strings of every module's SDK types into one array, in the order of the
	 * Hashtable enumeration.
	 */
	public String[] getAvailableTypes()
	{
		Vector types = new Vector();
		Enumeration<String> keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{
			String moduleName = keys.nextElement();
			SDKModuleDescription moduleDescription = m_modules.get(moduleName);
			
			SDKTypeDescription[] toAdd = moduleDescription.getAvailableSDKTypes();
			for (int i = 0; i < toAdd.length; i++)
			{
				String fType = toAdd[i].getType();
				types.add(fType);
			}
		}
		String[] result = new String[types.size()];
		types.toArray(result);
		return result;
	}
	
	/**
	 * Returns the finder's image bytes, or throws SDKNoSuchTypeException when the type has no
	 * finder.
	 */
	public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException
	{
		SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{
			return finder.getImageData();
		}
		throw new SDKNoSuchTypeException(type);
	}
	
	/**
	 * A module whose getModuleInfo throws is logged and left out, so the array can be shorter than
	 * the number of loaded modules.
	 */
	public ModuleInfo[] getAllModuleInfo()
	{
		Vector modules = new Vector();
		Enumeration keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{	String moduleName = (String) keys.nextElement();
			try
			{	SDKModuleDescription moduleDescription = m_modules.get(moduleName);
				ModuleInfo module = moduleDescription.getModuleInfo();
				modules.add(module);
			}
			catch(Exception ex)
			{	log.error("SDK plug-in error '" + moduleName + "' ", ex);
				ex.printStackTrace();
			}
		}
			
		ModuleInfo[] result = new ModuleInfo[modules.size()];
		modules.toArray(result);
		return result;
	}
	
	/**
	 * Maps a Java object to a scripting wrapper by the scripting name of its class. The cache is
	 * read before entering the synchronized block; on a miss the modules are searched under the
	 * cache's lock, and the first module with an object description for the class and a non-null
	 * scripting name wins. Classes that no module maps are cached with the __UNSCRIPTABLE__ marker
	 * and give null, as does a null source.
	 */
	public Scriptable wrapObjectInScope(Scriptable scope, Object source)
	{
		if (source == null)
			return null;
		
		Scriptable result = null;
		Class clazz = source.getClass();
		String scriptName = scriptNameCaching.get(clazz);
		if (scriptName == null)
		{
			synchronized(scriptNameCaching)
			{	
				Iterator it = m_modules.values().iterator();
				while (it.hasNext())
				{	SDKModuleDescription module =  (SDKModuleDescription) it.next();
					SDKObjectDescription od = module.getObjectDefinitionWithJavaClass(source.getClass());
					if (od == null)
						continue;
	
					scriptName = od.getScriptingName();
					if (scriptName != null)
					{	scriptNameCaching.put(source.getClass(), scriptName);
						break;
					}
				}
				
				if (scriptName == null)
				{	scriptName = "__UNSCRIPTABLE__";
					scriptNameCaching.put(source.getClass(), scriptName);
				}
			}
		}
		
		if ("__UNSCRIPTABLE__".equals(scriptName) == false)
			result = createInstance(scope, source, scriptName);
		else
			result = null;				
		
		return result;
	}
	
	/**
	 * Creates a DynamicWrapper of the named scripting type in the scope and attaches the Java
	 * object to it. A null object or null type name gives null, and any creation failure is logged
	 * at debug and rethrown as a Rhino EvaluatorException so the script sees the error.
	 */
	public DynamicWrapper createInstance(Scriptable scope, Object original, String typeName)
	{
		if (original == null)
		{	return null;
		}
		Context.getCurrentContext();
		
		DynamicWrapper myObject = null;
		if (typeName != null)
		{
			try
			{
				Object[] args = new Object[0];
				myObject = DynamicWrapper.createInstance(scope, typeName);
				myObject.setJavaObject(original);
			}
			catch(Exception e)
			{	log.debug("Object " + typeName + " creation error", e);
				throw new EvaluatorException("Cannot create " + typeName + " object : " + e);
			}
		}
		return myObject;
	}
	
	/**
	 * Modules must be loaded before defineSDKTypes runs, because that method reads the types and
	 * finders of the loaded modules.
	 */
	public void loadMapper()
	{	Logger.getLogger(this.getClass()).info("Initialize Scripting Modules");
		loadModules();
		defineSDKTypes();
	}
	
	/**
	 * Converts each element with the finder of the first module whose finder matches the element's
	 * class; a null list gives null, and the result keeps the source order.
	 */
	public List<FinderResult> convertToFinderResults(List source) throws SDKFinderException
	{
		List result = null;
		
		if (source != null)
		{
			result = new Vector(source.size());
			SDKFinder finder = null;
			for (Object object : source)
			{
				finder = getFinderForMatchingJavaClass(object.getClass());
				Object other = finder.convertToResult(object);
				result.add(other);
			}
		}
		return result;
	}
	
	/**
	 * Single-object form of convertToFinderResults; null input gives null.
	 */
	public FinderResult convertToFinderResult(Object any) throws SDKFinderException
	{
		FinderResult result = null;
		if (any != null)
		{
			SDKFinder finder = getFinderForMatchingJavaClass(any.getClass());
			result = finder.convertToResult(any);
		}
		return result;
	}
	
	/**
	 * Returns the first finder any module reports for the class, searching modules in Hashtable
	 * order, or null when none matches.
	 */
	protected SDKFinder getFinderForMatchingJavaClass(Class javaClass)
	{
		SDKFinder result = null;
		for (SDKModuleDescription desc : m_modules.values())
		{
			SDKFinder finder = desc.getFinderForMatchingJavaClass(javaClass);
			if (finder != null)
			{
				result = finder;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Registers one shared POJOConvertor under 'pojo', then a fresh SDKTypeConvertor_server for
	 * every module type. When the type's finder links to a script class other than 'name' or 'id',
	 * compared ignoring case, each Java class bound to that script class is loaded through the
	 * module's own class loader and mapped to the finder's type. An IllegalArgumentException or
	 * ClassNotFoundException for one type is printed and the loop goes on with the next.
	 */
	public void defineSDKTypes()
	{
		POJOConvertor pojoc = new POJOConvertor(this);
		TypeConverter.getSharedConverter().registerConvertor("pojo", pojoc);	
		
		String[] types = getAvailableTypes();
		if (getAvailableTypes() != null)
		{
			for (int j = 0; j < types.length; j++)
			{
				String type = types[j];
				log.debug("Register custom type : " + type);
				try
				{	// Register the generic type convertor for unknown types
					SDKTypeConvertor_server convertor = new SDKTypeConvertor_server(this);				
					TypeConverter.getSharedConverter().registerConvertor(type, convertor);
					 
					// Register the Java classes bound to the scripting class linked to the finder
					SDKFinder finder = getFinderForType(type);
					if (finder != null)
					{
						String scriptClass = finder.getLinkedScriptClass();
						if (scriptClass != null && !scriptClass.equalsIgnoreCase("name") && !scriptClass.equalsIgnoreCase("id"))
						{
							String moduleName = ModulesFactory.getModuleNameForType(type);
							SDKModuleDescription module = getModuleWithName(moduleName);				
							if (module != null)
							{
								Collection<SDKObjectDescription> objDescs = module.getObjectDefinitionsWithScriptName(scriptClass);
								if (objDescs.size() > 1)
								{
									log.debug("(EXPERIMENTAL) Multiple java class bound to a same Sciprt meta class : " + scriptClass);
								}
								for (SDKObjectDescription sdkObjectDescription : objDescs)
								{										
									// Get the class reference from the module ClassLoader
									Class cls = Class.forName(sdkObjectDescription.getJavaClassName(), false, module.getClassLoader());
									if (cls != null)
									{
										TypeConverter.getSharedConverter().registerTypeMapping( 
												new TypeConverter.Finder(type, finder.getAssociatedJavaClassName()), cls 
										);
									}									
								}
							}
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch(ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}	
		}
	}
	
	/**
	 * Reverses the per-type registrations of defineSDKTypes; it must run while the modules are
	 * still loaded, since the type list is read from m_modules and unload empties it.
	 */
	public void undefineSDKTypes()
	{
		String[] types = getAvailableTypes();
		if (types != null)
		{
			for (int j = 0; j < types.length; j++)
			{
				String type = types[j];
				log.debug("Unregister custom type : " + type);
				try
				{
					TypeConverter.getSharedConverter().unregisterConvertor(type);
					TypeConverter.getSharedConverter().unregisterTypeMapping(type);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * Registers this mapper with the shared Definitions; unload removes it again.
	 */
	public void load()
	{
		Definitions.getSharedDefinition().addMapper(this);
	}

	/**
	 * Deregisters the mapper first, then uninitializes each module and removes it from the table,
	 * so afterwards getAvailableTypes returns an empty array.
	 */
	public void unload()
	{
		Definitions.getSharedDefinition().removeMapper(this);
		
		Enumeration<String> keys = m_modules.keys();
		while (keys.hasMoreElements() == true)
		{
			String key = keys.nextElement();
			SDKModuleDescription module = m_modules.get(key);
			module.uninitialize();
			m_modules.remove(key);
		}
	}
	
	/**
	 * Deletes the extracted folders of loaded plug-ins; only file: URLs whose path is still a
	 * directory are removed.
	 */
	public void unloadMapper()
	{
		log.debug("Deleting temporaty plug-in files...");
		for (URL url : loadedDirectories)
		{
			if (url.getProtocol().equals("file"))
			{
				String path = url.getPath();
				File f = new File(path);
				if (f.isDirectory())
				{
					FileHelper.deleteDirectoryStructure(f);
				}
			}			
		}
	}
	
	/**
	 * Opens the session with every module while holding the m_modules lock; a module that fails is
	 * logged and the others still get the session. An internal user token only adds a debug
	 * message.
	 */
	public void createSDKSession(String sessionID, UserToken user)
	{
		if (user instanceof InternalUserToken)
		{
			log.debug("Internal session");
		}
		synchronized(m_modules)
		{
			Enumeration<String> keys = m_modules.keys();
			while (keys.hasMoreElements() == true)
			{
				String k = keys.nextElement();			
				SDKModuleDescription module = m_modules.get(k);
				try
				{	module.createSDKSession(sessionID, user);
				} 
				catch (Exception ex)
				{
					log.error("Unable to create SDKSession for module '" + k + "', reason : " + ex.getMessage());
					log.debug("createSDKSession error : ", ex);
				}
			}
		}
	}
	
	/**
	 * Mirror of createSDKSession: each module is asked to drop the session, and failures are
	 * logged without stopping the loop.
	 */
	public void destroySDKSession(String sessionID)
	{
		synchronized(m_modules)
		{
			Enumeration<String> keys = m_modules.keys();
			while (keys.hasMoreElements() == true)
			{
				String k = keys.nextElement();
				SDKModuleDescription module = m_modules.get(k);
				try
				{
					module.destroySDKSession(sessionID);
				}
				catch (Exception ex)
				{
					log.error("Unable to destroy SDKSession for module '" + k + "', reason : " + ex.getMessage());
					log.debug("destroySDKSession error : ", ex);
				}
			}			
		}
	}
	
	/**
	 * Splits the URI's object name into module and sub-type and registers the id for watching in
	 * that module; convertFullType throws IllegalArgumentException on a name without a colon, and
	 * an unknown module is ignored.
	 */
	public void addWatchedUri(URI uri)
	{	
		String fullType = uri.getDunesObjectName(); // This is like 'MySPlugin:applcation'
		String[] t = convertFullType(fullType);
		String moduleName = t[0];
		String subType = t[1];
		SDKModuleDescription module = getModuleWithName(moduleName);
		if (module != null)
			module.registerIdWatching(subType, uri.getId());
	}
	
	/**
	 * Reverse of addWatchedUri, with the same parsing and the same silent skip for an unknown
	 * module.
	 */
	public void removeWatchedUri(URI uri)
	{
		String fullType = uri.getDunesObjectName(); // This is like 'MySPlugin:applcation'
		String[] t = convertFullType(fullType);
		String moduleName = t[0];
		String subType = t[1];
		SDKModuleDescription module = getModuleWithName(moduleName);
		if (module != null)
			module.unregisterIdWatching(subType, uri.getId());
	}
	
	public LocalPublisher getJMSPublisher()
	{
		return jmsPublisher;
	}
	
	public IPluginEventPublisher getPluginEventPublisher()
	{
		return eventPublisher;
	}
	
	/**
	 * The full type is like 'MyPlugin:application', this mehtod split the 'MyPlugin' and 'application' parts
	 * @param fullType
	 * @return fullType split in [module name, sub type name]
	 */
	public static String[] convertFullType(String fullType)
	{
		String moduleName = null;
		String moduleType = null;
		
		// Only the first colon counts, so 'A:b:c' splits into 'A' and 'b:c', and 'A:' gives an
		// empty sub-type.
		int index = fullType.indexOf(':');
		if (index != -1)
		{	moduleName = fullType.substring(0, index);
			moduleType = fullType.substring(index + 1);
		}
		else
			throw new IllegalArgumentException("Bad type syntax '" + fullType + "'");		
		
		return new String[]{ moduleName, moduleType };
	}	
	
	/**
	 * Runs a command in the named module; its PluginExecutionException is rethrown as
	 * SDKModuleExecuteCommandException carrying only the message, and an unknown module name is
	 * only logged.
	 */
	public void executePluginCommand(String sessionID, String moduleName, String cmd) throws SDKModuleExecuteCommandException
	{
		SDKModuleDescription module = getModuleWithName(moduleName);
		if (module != null)
		{	try
			{	module.executePluginCommand(sessionID, cmd);
			}
			catch(PluginExecutionException e)
			{
				throw new SDKModuleExecuteCommandException(e.getMessage());
			}
			
		}
		else
			log.error("No plug-in with such name found  : " + moduleName);
	}
	
	/**
	 * Same lookup pattern: license errors become SDKModuleLicenseException with the message only,
	 * and an unknown module name is just logged.
	 */
	public void registerPluginLicenses(String moduleName, PluginLicense[] licenses) throws SDKModuleLicenseException
	{
		SDKModuleDescription module = getModuleWithName(moduleName);
		if (module != null)
		{
			try
			{	module.registerPluginLicenses(licenses);
			}
			catch(PluginLicenseException e)
			{
				throw new SDKModuleLicenseException(e.getMessage());
			}

		}
		else
			log.error("No plug-in with such name found  : " + moduleName);
	}
	
	/**
	 * Groups every license element by its plug-in target, lower-cased, skipping null targets, and
	 * hands each loaded module the licenses whose target matches its name ignoring case. A module
	 * with no matching license receives null rather than an empty array, and a module that rejects
	 * its licenses is logged as fatal, uninitialized and removed.
	 */
	public void installPluginLicenses(JdbcLicenseWarden licenseWarden)
	{
		log.info("Installing plug-in licenses");
		Collection<LicenseElement> licenseElements = licenseWarden.getAllLicenseElements();
		Hashtable<String, Vector<PluginLicense>> licenseMap = new Hashtable<String, Vector<PluginLicense>>();
		
		// Store the licenses for each plug-ins in a map of vector
		for (LicenseElement element : licenseElements)
		{
			String name = element.getPluginTarget();
			if (name != null)
			{	name = name.toLowerCase();
				Vector<PluginLicense> vec = licenseMap.get(name);
				if (vec == null)
				{	vec = new Vector<PluginLicense>();
					licenseMap.put(name, vec);
				}	
				
				PluginLicense pLicense = new PluginLicense();
				pLicense.setOwner(element.getOwner());
				pLicense.setDescription(element.getLicenseDescription());
				pLicense.setLicenseString(element.getLicenseString());
				vec.add(pLicense);
			}
		}
		
		// Register the collected licenses with each installed plug-in
		Enumeration<String> keys = new Vector<String>(m_modules.keySet()).elements();
		while (keys.hasMoreElements() == true)
		{	
			String moduleName = keys.nextElement();
			// Lower-casing both sides makes a module named 'MyPlugin' match a license targeted at
			// 'myplugin'.
			Vector<PluginLicense> vec = licenseMap.get(moduleName.toLowerCase());
			SDKModuleDescription moduleDescription = m_modules.get(moduleName);
			
			PluginLicense[] pLicenses = null;
			if (vec != null)
			{	pLicenses = new PluginLicense[vec.size()];
				vec.toArray(pLicenses);
			}
			try
			{
				moduleDescription.registerPluginLicenses(pLicenses);
			} 
			catch (PluginLicenseException ex)
			{
				log.fatal("License Error\n========================\n" +
						"Plug-in '" + moduleName + "' report licensing error during its " +
						"initialization : " + ex.getMessage() + ".\nThis plug-in is Disabled !" +
						"\n========================");
				moduleDescription.uninitialize();
				m_modules.remove(moduleName);
			}
		}
		log.info("Plug-in licenses installation done.");
	}
	
	private void createCommonPluginClassLoader()
	{
		commonPluginClassLoader = this.getClass().getClassLoader();
	}
	
	/**
	 * Lazily set, on first request, to the class loader that loaded this factory.
	 */
	protected ClassLoader getCommonPluginClassLoader()
	{
		if (commonPluginClassLoader == null)
			createCommonPluginClassLoader();
		
		return commonPluginClassLoader;
	}
	
	/**
	 * Asks the type's finder to invalidate one id for the session; an unknown type raises
	 * SDKNoSuchTypeException.
	 */
	public void invalidateSDKObject(String sessionID, String type, String id) throws SDKNoSuchTypeException, SDKFinderException
	{
		SDKFinder finder = getFinderForType(type);
		if (finder != null)
		{	finder.invalidateForId(new SDKSession(sessionID), id);
		}
		else
		{	throw new SDKNoSuchTypeException(type);
		}
	}
	
	/**
	 * Any exception from the module's invalidateAll becomes an SDKFinderException with its
	 * message; an unknown module name is only logged.
	 */
	public void invalidateSDKPlugin(String sessionID, String moduleName) throws SDKNoSuchTypeException, SDKFinderException
	{
		SDKModuleDescription module = getModuleWithName(moduleName);
		if (module != null)
		{
			try
			{	module.invalidateAll(sessionID);
			}
			catch(Exception e)
			{
				throw new SDKFinderException(e.getMessage());
			}
		}
		else
		{	log.error("No plug-in with such name found  : " + moduleName);
		}
	}
	
	/**
	 * Runs server-side installation for each module according to its installation mode, keeping
	 * the installed versions in an XML properties file keyed by module name. A factory client is
	 * connected to the local server with the configured plug-in credentials, and
	 * DunesServerException is thrown when the credentials are missing or the connection fails. The
	 * client is disconnected in the finally block whatever happens in the loop.
	 */
	public void performPluginServerInstallation() throws IOException, DunesServerException, LoginException
	{	
		log.info("Perform plug-in server side installations");
		Properties installedVersionProperties = new Properties();
		String path = SDKHelper.getConfigurationPathForPluginName("_VSOPluginInstallationVersion");
		// A missing file means no plug-in has a recorded version yet.
		if (new File(path).exists())
		{	
			FileInputStream in = new FileInputStream(path);
			try
			{	installedVersionProperties.loadFromXML(in);
			}
			finally
			{	in.close();
			}
		}
		
		//---------------------------------------------------
		// Connect factory for installations using the
		// configured plug-in installation credentials
		//---------------------------------------------------
		String localServer  = System.getProperty("jboss.bind.address");
		int port = NetworkPort.getJbossServerPort();
		
		IVSOFactoryClient factory = null;													 
		// The address is the bind address and the server port joined as host:port.
		String url = localServer+":" + port;
		String []args= SDKHelper.getPluginInstallCredentials();
		if (args == null)
		{ //throw exception, installation cannt take place due to lack of credential
			throw new DunesServerException("Installation credentials for plug-in not set in Configure. Installation is not possible");
		}	
		
		// args[0] is the user and args[1] the encrypted password; a null password becomes an empty
		// string instead of being decrypted.
		String password="";
		if (args[1] != null)
		  password = EncryptHelper.decrypt(args[1]);
			
		UserToken token=new UserToken(args[0],password);
							  				
		factory = new VSOFactoryClient(false);
		try
		{	factory.connectInternal(url, token);
		}
		catch(Exception e)
		{
			log.debug("Error while connecting factory for plug-in installation", e);
			throw new DunesServerException("Unable to perform installation for plug-in, installation credential may be wrong. reason : " + e.getMessage() );
		}
		
		try
		{
		// Keys are copied into a Vector so the loop works on a fixed list of module names.
		Enumeration keys = new Vector<String>(m_modules.keySet()).elements();
		while (keys.hasMoreElements() == true)
		{			
			String moduleName = (String) keys.nextElement();
			SDKModuleDescription moduleDescription = m_modules.get(moduleName);
			
			int mode = moduleDescription.getServerInstallationMode();
			boolean needInstallation = false;
			
			// installedVersion is null for a module that has never been recorded.
			String installedVersion = installedVersionProperties.getProperty(moduleName);
			String newVersion = moduleDescription.getVersion();
			long newBuildNumber = moduleDescription.getBuildNumber();
			
			PluginVersionHelper.Version installed = PluginVersionHelper.decodeInstalledVersion(installedVersion);
			PluginVersionHelper.Version current = new PluginVersionHelper.Version(newVersion, newBuildNumber);
			
			// A positive value means the current version is newer than the recorded one, and a
			// negative value means it is older.
			long changes = PluginVersionHelper.compareInstalledVersion(current, installed);

			// 1: install at each startup, 2: install only when the version changed
			if (mode == 1)
			{
				needInstallation = true;
			}
			else if (mode == 2)
			{
				if (changes > 0)
					needInstallation = true;
				else
				{	log.debug("Plug-in '" + moduleName + "' does not need installation : version number is the same !");
					needInstallation = false;
				}
			}
			else
			{
				// Any mode other than 1 or 2 never installs.
				needInstallation = false;
			}

			// Warn if changes < 0 but not change installationMode
			if (changes < 0)
				log.warn("The plug-in named '" + moduleName + "' found has a version number smaller than the one currently installed in the server");
			
			// Just invoke the installation if requested (errors are reported by this method)
			if (needInstallation)
			{
				// Exceptions from the module's installation are logged and count as failure, so
				// one module cannot stop the others and its version is not recorded.
				boolean ok = false;
				try
				{	ok = moduleDescription.performPluginServerInstallation(factory);
				}
				catch(Exception e)
				{	
					log.debug("Plug-in install error", e);
					log.error("Unable to perform plug-in installation '" + moduleName + "', reason : " + e.getMessage());
					ok = false;
				}
				
				// Save new version and build number in case of successful plugin installation
				if (ok)	
				{	installedVersionProperties.setProperty(moduleName, PluginVersionHelper.encodeInstalledVersion(current));
				}
			}
			
			// The properties file is rewritten after every module, installed or not, so versions
			// recorded earlier survive an exception raised later in the loop.
			FileOutputStream out = new FileOutputStream(path);
			try
			{	installedVersionProperties.storeToXML(out, "Do not modify");
				out.flush();
			}
			finally
			{	out.close();
			}
		}
		}
		finally
		{
		// Disconnect errors are only logged at debug, so they do not replace an exception thrown
		// from the loop.
		if (factory != null)
		{	try
			{	factory.disconnect();
			}
			catch(Exception e)
			{
				log.debug("Error while disconnecting factory for plug-in installation", e);
			}
		}
		}
	}
	
	/**
	 * Registers qualifiers, with FinderResult as the class, for every SDK type not marked hidden;
	 * a rejected type prints its stack trace and the rest continue.
	 */
	public void registerSDKTypeDesciption()
	{
		Enumeration<String> keys = new Vector<String>(m_modules.keySet()).elements();
		while (keys.hasMoreElements() == true)
		{
			String moduleName = keys.nextElement();
			SDKModuleDescription moduleDescription = m_modules.get(moduleName);
			
			SDKTypeDescription[] types = moduleDescription.getAvailableSDKTypes();
			for (int j = 0; j < types.length; j++)
			{
				SDKTypeDescription type = types[j];
				if (type.isHidden() == false)
				{
					try
					{	TypeConverter.getSharedConverter().registerSDKQualifiers(type, FinderResult.class);
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}				
				}
			}
		}
		log.info("Plug-in type registered for Scripting.");
	}

	/**
	 * Returns the live table, not a copy, so callers see and affect the modules this factory uses.
	 */
	public Hashtable<String, SDKModuleDescription> getModules()
	{
		return m_modules;
	}

	/**
	 * Routes the watcher to the module it names; an unknown name is only logged.
	 */
	public void addWatcher(PluginWatcher watcher)
	{
		SDKModuleDescription module = getModuleWithName(watcher.getModuleName());
		if (module != null)
		{	module.addWatcher(watcher);
		}
		else
			log.error("No plug-in with such name found  : " + watcher.getModuleName());
	}
	
	/**
	 * Removal goes by the watcher's id within the named module; an unknown module name is only
	 * logged.
	 */
	public void removeWatcher(PluginWatcher watcher)
	{
		SDKModuleDescription module = getModuleWithName(watcher.getModuleName());
		if (module != null)
		{	module.removeWatcher(watcher.getId());
		}
		else
			log.error("No plug-in with such name found  : " + watcher.getModuleName());
	}
	
}
