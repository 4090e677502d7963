package ch.dunes.vso.configuration.web.commons.plugin.config;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import com.vmware.licensecheck.DLFException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Finds .dar modules under a root path and loads each one on its own thread. Archives are
 * extracted into a "dars" folder under the temporary directory, and the loaded elements are
 * collected in a shared list.
 */
public class PluginConfigurationLoader
{
    private static Logger log = Logger.getLogger(PluginConfigurationLoader.class);

    public static final boolean SHOW_ALL_PLUGINS = true;

    /** the root path of the plug-in directories */
    private String m_moduleRootPath = null;

    /** the loaded configuration elements for the modules that can be installed */
    private Vector<PluginConfigurationElement> m_configurationElements = new Vector<PluginConfigurationElement>();

    /**
     * Guards pluginsLoaded increments and list additions made from the loader threads.
     */
    private Object loaderLocker = new Object();

    /**
     * volatile lets the waiting thread see increments made by the loader threads.
     */
    volatile int pluginsLoaded = 0;
    int numPlugins = 0;

    /**
     * Initializes a new PluginConfigurationLoader with the specified root path.
     *
     * @param rootPath
     */
    public PluginConfigurationLoader(String rootPath)
    {
        if (rootPath != null)
        {
            m_moduleRootPath = rootPath;
        }
        else
            m_moduleRootPath = "";
    }

    /**
     * Loads the
     * <code>PluginConfigurationElement</code> instances of the .dar modules
     * found under the root path and adds each element to the internal list
     * of configuraiton elements.
     * 
     * @see #getAllConfigurationElements()
     * @see #getConfigurableConfigurationElements()
     */
    public void loadConfigurationElements()
    {
        // Clearing the list and wiping the temporary folder must happen before any loader thread
        // starts, because those threads extract into that folder.
        this.m_configurationElements.clear();
        initializeTemporaryLocation();

        File root = new File(m_moduleRootPath);

        Logger.getLogger(getClass()).debug("Loadind SDK modules in path : " + root.getAbsolutePath());
        // Counters are reset before the scan. numPlugins is written only by this thread, and only
        // before the wait loop reads it.
        pluginsLoaded = 0;
        numPlugins = 0;
        if (root.isDirectory())
        {
            loadModulesInPath(root);
        }

        Properties installedVersionProperties = new Properties();
        try{
            String path = ConfigurationUtils.getPluginInstalledVersionFile();
            if (new File(path).exists())
            {
                FileInputStream in = new FileInputStream(path);
                try{
                    installedVersionProperties.loadFromXML(in);
                }
                finally{
                    in.close();
                }
            }
        }
        catch (Exception ex){
            log.error("Unable to read plug-in installed version file : " + ex.getMessage());
        }

        // Blocks until every started thread has counted itself, polling every 100 ms. Threads
        // count in a finally block, so failed loads also end the wait. An interrupt is logged and
        // waiting continues.
        while(pluginsLoaded < numPlugins){
            try{
                Thread.sleep(100);
            }
            catch(InterruptedException e){
                Logger.getLogger(getClass()).error("Plug-in loader interrupted : " + e.getMessage());
            }
        }
    }


    /**
     * Goes throug all the directory files, loading configuration information
     * from .DAR files if found or recursing through new directories.
     */
    private void loadModulesInPath(final File f)
    {
        File[] sub = f.listFiles();

        for (int i = 0; i < sub.length; i++)
        {
            File file = sub[i];

            if (file.canRead())
            {
                // The match is on the full path and is case-sensitive, so ".DAR" is ignored. A
                // directory ending in ".dar" is also loaded, and unarchive uses it in place.
                if (file.getAbsolutePath().endsWith(".dar"))
                {
                    final File theFile = file;
                    // load each plug-in in a separate thread
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            loadDunesArchive(theFile);
                        }
                    };
                    Thread t = new Thread(r,"Loading : " + theFile.getName());
                    t.start();
                    numPlugins++;
                }
                else if (file.isDirectory())
                {
                    loadModulesInPath(file);
                }
            }
        }
    }

    /**
     * The entry point to load vCO plug-in configuration files.
     *
     * @param f
     */
    private void loadDunesArchive(File f){
        try{
            URL baseUrl = unarchiveIfNeeded(f);
            loadModule(baseUrl);
        }
        catch (IOException e){
            log.error("Bad Plug-in Configuration Archive file: "+ e);
        }
        finally
        {
            // The increment runs even when loading throws, so the wait loop always ends.
            synchronized (this.loaderLocker){
                pluginsLoaded++;
            }
        }
    }

    public static URL unarchivePlugin(File f) throws IOException{

        return unarchive(f);
    }

    public static URL unarchive(File f) throws IOException{
        log.info("Loading plug-in file : " + f);


        // This must resolve the same folder as initializeTemporaryLocation: jboss.server.temp.dir
        // if set, otherwise java.io.tmpdir, plus "/dars".
        String destination = System.getProperty("java.io.tmpdir") + "/dars";
        // if under jboss server set JBOSS tmp dir
        if(System.getProperty("jboss.server.temp.dir") != null){
            destination = System.getProperty("jboss.server.temp.dir") + "/dars";
        }

        // create dir
        FileHelper.createDirectoryStructure(destination);

        // get dar name
        String filename = FileHelper.getFileName(f.getAbsolutePath());

        // get the place where we should extract
        //temp/filename
        String rootFile = FileHelper.appendToPath(destination, filename);

        URL  url = null;

        // verify that this file is actually a dar file
        // if not read the class from the directory
        // and use it as exploded version
        if (f.isFile()){
            // we unzip the file
            log.info("  Plug-in is a file, exploded version set to : " + rootFile);

            // A stale extraction of the same name is removed so that files from an earlier archive
            // do not remain.
            if(new File(rootFile).exists()){
                log.debug("Directory already exists, deleting it : " + rootFile);
                FileHelper.deleteDirectoryStructure(rootFile);
            }

            FileHelper.createDirectoryStructure(rootFile);
            // The trailing separator stops sibling prefixes from matching. For example, with a
            // root of "/tmp/dars/foo/", "/tmp/dars/foobar/x" is rejected.
            String rootCanonicalPath = new File(rootFile).getCanonicalPath() + File.separator;

            ZipFile zip = new ZipFile(f,ZipFile.OPEN_READ);
            try{

            Enumeration<? extends ZipEntry> entries = zip.entries();
            for ( ; entries.hasMoreElements(); ){
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // ignore web-content
                if(entry.getName().startsWith("web-content/")){
                    continue;
                }

                // skip entries that would be extracted outside the module directory
                String target = FileHelper.appendToPath(rootFile, entry.getName());
                // Canonical paths resolve "..", so an entry like "../../x" that lands outside
                // rootFile is never written.
                if(!new File(target).getCanonicalPath().startsWith(rootCanonicalPath)){
                    log.error("Skipping plug-in archive entry outside of module directory : " + entry.getName());
                    continue;
                }

                // Zip directory entries end with "/". They only create the directory.
                if (entry.getName().endsWith("/")){
                    String dir = FileHelper.appendToPath(rootFile, entry.getName());

                    if(!new File(dir).exists()){
                        new File(dir).mkdirs();
                    }

                    continue;
                }

                String entryFileName = FileHelper.appendToPath(rootFile, entry.getName());
                String entryDir = FileHelper.getDirectory(entryFileName);

                // Parent directories are created because an archive may omit the directory
                // entries.
                if(!new File(entryDir).exists()){
                    new File(entryDir).mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(entryFileName);
                InputStream in = null;
                try{
                in = zip.getInputStream(entry);
                BufferedInputStream bis = new BufferedInputStream(in);

                BufferedOutputStream bos= new BufferedOutputStream(fos);
                for( int len = bis.read();len !=-1;len=bis.read()){
                    bos.write(len);
                }

                bis.close();
                bos.close();

                fos.flush();
                fos.close();

                in.close();
                }
                finally{
                    if(in != null){
                        in.close();
                    }
                    fos.close();
                }
            }
            }
            finally{
                // close zip
                zip.close();
            }
        }
        else{
            log.info("  Plug-in is a directory, copying to : " + rootFile);
            // A directory module is used where it is, and rootFile becomes its own path.
            rootFile = f.getAbsolutePath();
        }

        // build the module URL
        url = new URL("file", null, rootFile);

        return url;
    }

    /**
     * Extracts the dar, or returns the URL of the plug-in directory.
     *
     * @see #unarchive(File)
     */
    private URL unarchiveIfNeeded(File f) throws IOException{
        return unarchive(f);
    }


    /**
     * Initializes the temporary location for unarchived plugins
     */
    private void initializeTemporaryLocation(){
        String destination = System.getProperty("java.io.tmpdir") + "/dars";

        // if under jboss server set JBOSS tmp dir
        if(System.getProperty("jboss.server.temp.dir") != null){
            destination = System.getProperty("jboss.server.temp.dir") + "/dars";
        }

        // delete all files
        if(new File(destination).exists()){
            Logger.getLogger(getClass())
                .debug("Cleaning plug-ins temporary folder : " + destination);
            FileHelper.deleteDirectoryStructure(destination);
        }

        FileHelper.createDirectoryStructure(destination);
    }

    /**
     * Loads the
     * <code>PluginConfigurationElement</code> of the module located at
     * <code>URL baseUrl</code>.<br>
     * Once loaded the configuration element is added to the
     * list of loaded configuration elements.
     * 
     * @param baseUrl the configuration element to load
     */
    private void loadModule(URL baseUrl)
    {
        if(log.isDebugEnabled())
            log.debug("Adding Dunes Archive Module file : " + baseUrl);
        else
            log.debug("Loading SDK module file : " + baseUrl);

        try
        {
            // Any listed exception is only logged and the module is left out. The caller still
            // counts the module as loaded.
            PluginConfigurationElement configElement = PluginConfigurationElement.createFromUrl(baseUrl);
            if(configElement != null)
                this.addConfigurationElement(configElement);
        }
        catch (FileNotFoundException e)
        {
            log.error(e);
        }
        catch (SAXException e)
        {
            log.error("Unable to load vCO module file : " + baseUrl , e);
        }
        catch (IOException e)
        {
            log.error("Unable to read vCO module file : " + baseUrl, e);
        }
        catch (ClassNotFoundException e)
        {
            log.error("Error in vCO plug-in file unable to find class : '"+e.getMessage()+"' in classpath ! file : "+baseUrl, e);
        }
        catch (DLFException e)
        {
            log.error("Error in vCO module file unable to load dlfs from file: "+baseUrl, e);
        }
    }

    /**
     * Adds the
     * <code>PluginConfigurationElement</code> element to the inner list of
     * loaded configuration elements.
     * 
     * @param configElement
     */
    private void addConfigurationElement(PluginConfigurationElement configElement)
    {
        // Loader threads add elements concurrently.
        synchronized (this.loaderLocker){
            m_configurationElements.add(configElement);
        }
    }

    /**
     * @return a
     *         <code>Vector</code> of
     *         <code>PluginConfigurationElements</code> instances for all
     *         loaded modules.
     */
    public List<PluginConfigurationElement> getAllConfigurationElements()
    {
        // Returns a copy, so callers cannot change the internal list.
        return new Vector<PluginConfigurationElement>(m_configurationElements);
    }

    /**
     * @return a
     *         <code>Vector</code> of
     *         <code>PluginConfigurationElements</code> instances for all
     *         loaded modules, configurable or not.
     */
    public List<PluginConfigurationElement> getConfigurableConfigurationElements()
    {
        List<PluginConfigurationElement> result = new Vector<PluginConfigurationElement>();
        if (m_configurationElements != null){
            for (PluginConfigurationElement element : m_configurationElements) {
                if(!element.isConfigurable()){
                }
                result.add(element);
            }
        }
        return result;
    }


    /**
     * Utility method
     *
     * @return a vector of File(s) the File entry points to either a Folder or a .dar
     */
    public Vector<File> getAllPlugins() {
        Vector<File> files = new Vector<File>();
        // Only lists module files; nothing is extracted or loaded.
        findModulesInPath(files, new File(m_moduleRootPath));
        return files;
    }

    /**
     * Utility method
     * Adds The Files that point to either a Folder or a .dar to a vector
     *
     * @param result
     * @param root
     */
    private void findModulesInPath(final Vector<File> result, final File root) {
        File[] sub = root.listFiles();
        if (sub == null)
            return;

        for (int i = 0; i < sub.length; i++)
        {
            File file = sub[i];

            if (file.canRead())
            {
                if (file.getAbsolutePath().endsWith(".dar"))
                {
                    // found a dar file
                    result.add(file);
                }
                else if (file.isDirectory())
                {
                    findModulesInPath(result, file);
                }
            }
        }
    }

    /**
     * @return a Hashtable<String,PluginConfigurationElements> containing all plugin config elements
     */
    public Hashtable<String, PluginConfigurationElement> getPluginConfigElements() {
        Hashtable<String, PluginConfigurationElement> result = new Hashtable<String, PluginConfigurationElement>();
        if (m_configurationElements != null){
            for (PluginConfigurationElement element : m_configurationElements) {
                // Elements are keyed by module name, so a later element with the same name
                // replaces an earlier one. List order follows thread completion, so which
                // duplicate is kept can vary. A null name throws NullPointerException.
                result.put(element.getConfigurationName(), element);
            }
        }
        return result;
    }
}
