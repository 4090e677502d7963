/*
 * Compresses a set of files into one zip archive, or extracts an archive into a directory, either
 * on the calling thread or on a new one, while exposing progress counters and notifying listeners.
 * A factory method picks the mode and works out the file list and total byte count up front, so
 * getTotalSize is valid before start is called. run then dispatches to the zip or unzip loop,
 * which adds each copied chunk to m_currentSize and fires start and end events for every entry.
 * Failures are not thrown from run but stored in m_error and reported through an error event, and
 * an ended event always follows.
 */
package ch.dunes.io.zip;

import ch.dunes.io.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class to zip or unzip a file or a set of files.
 */
public class ZipProcess implements Runnable
{
  private static final int              BUFFER_SIZE             = 2048       ;
   
  /**
   * Bytes expected to be copied: for zipping, the summed lengths of the source files; for
   * unzipping, the summed entry sizes read from the archive. Stays -1 until a factory method sets
   * it.
   */
  private long                          m_totalSize             = -1         ;
  /**
   * Uncompressed bytes copied so far; against m_totalSize it gives progress, e.g. 1024 of 4096 is
   * 25%.
   */
  private volatile long                 m_currentSize           = -1         ;

  /**
   * Prefix stripped from source paths to form entry names when zipping, or the directory extracted
   * into when unzipping.
   */
  private String                        m_baseDirectory         = null       ;

  /**
   * Regular files only: the sources to add when zipping, or the files written when unzipping.
   */
  private Vector                        m_files                 = null       ;
  private int                           m_compressionLevel      = 4          ;
  private int                           m_processType           = 0          ;

  private static final int              PROCESS_TYPE_NONE       = 0          ;
  private static final int              PROCESS_TYPE_ZIP        = 1          ;
  private static final int              PROCESS_TYPE_UNZIP      = 2          ;
  
  /**
   * Holds STATUS_RUNNING from start or run until run finishes, whether it succeeds or fails.
   */
  private volatile int                  m_status                = 0          ;
  private static final int              STATUS_IDLE             = 0          ;
  private static final int              STATUS_RUNNING          = 1          ;

  /**
   * Last failure caught by run; reset at the beginning of every run.
   */
  private IOException                   m_error                 = null       ;

  private String                        m_zipName               = null       ;
  /**
   * Set only after the archive has been written and closed, so it stays null if zipping fails.
   */
  private File                          m_zipFile               = null       ;
  
  private Vector                        m_listeners             = new Vector(); 

  /**
   * Instances come only from the factory methods, which fill in the fields that run depends on.
   */
  private ZipProcess(int type)
  {
    m_processType = type;
  }

  /**
   * Expands the directory recursively at creation time, so files added to it later are not
   * archived.
   */
  public static ZipProcess getZipProcess(String pZipName, String pDirectoryName, int compressionLevel)
  {
    ZipProcess process =  new ZipProcess(PROCESS_TYPE_ZIP);
    process.computeZipDirectory(pZipName, pDirectoryName, compressionLevel);

    return process;
  }

  public static ZipProcess getZipProcess(String pZipName, String pDirectoryName)
  {
    return ZipProcess.getZipProcess(pZipName, pDirectoryName, 4);
  }

  /**
   * Each element of files may be a file or a directory, and directories are expanded; entry names
   * are the paths relative to baseDir.
   */
  public static ZipProcess getZipProcess(String pZipName, String baseDir, File[] files, int compressionLevel)
  {
    ZipProcess process =  new ZipProcess(PROCESS_TYPE_ZIP);
    process.computeZipFiles(pZipName, baseDir, files, compressionLevel);

    return process;
  }

  public static ZipProcess getZipProcess(String pZipName, String baseDir, File[] files)
  {
    return ZipProcess.getZipProcess(pZipName, baseDir, files, 4);
  }

  /**
   * Opens the archive right away to sum its entry sizes, so an unreadable archive fails here
   * rather than later inside run.
   */
  public static ZipProcess getUnzipProcess(String pZipName, String pDirectoryName) throws IOException, ZipException
  {
    ZipProcess process =  new ZipProcess(PROCESS_TYPE_UNZIP);
    process.computeUnzip(pZipName, pDirectoryName);

    return process;
  }

  /**
   * Each new listener goes to index 0, so listeners are notified in reverse order of registration.
   */
  public void addFileCompressionProcessListener(ZipProcessListener l)
  {
    if(m_listeners.size() == 0)
      m_listeners.add(l);
    else
      m_listeners.insertElementAt(l, 0);
  }
  
  public void removeFileCompressionProcessListener(ZipProcessListener l)
  {
    m_listeners.remove(l);
  }

  /**
   * Listeners run synchronously on whichever thread executes run, so a slow listener slows the
   * copy.
   */
  protected void fireProcessEvent(ZipProcessEvent evt)
  {
    for(int i = 0; i < m_listeners.size(); i++)
      ((ZipProcessListener)m_listeners.elementAt(i)).fileProcessEvent(evt);
  }


  //ZIP SECTION - BEGIN
  private void computeZipDirectory(String pZipName, String pDirectoryName, int compressionLevel)
  {
    // Only the regular files under the directory are kept, and m_totalSize is the sum of their
    // lengths.
    m_zipName   = pZipName;
    m_currentSize = 0;

    File dir = new File(pDirectoryName);

    ToCompressElement toCompress = new ToCompressElement();
    appendFilesToCompress(dir, toCompress);

    m_totalSize  = toCompress.size;
    m_files      = new Vector(toCompress.elements);
    
    m_compressionLevel = compressionLevel;
  }
  private void executeZip() throws IOException
  {
    FileOutputStream dest   = new FileOutputStream(m_zipName) ;
    CheckedOutputStream chk = new CheckedOutputStream(dest, new Adler32());
    // Closing out closes the whole chain down to the file stream.
    ZipOutputStream out     = new ZipOutputStream(new BufferedOutputStream(chk));

    try
    {

    // ZipOutputStream accepts 0 to 9, or -1 for the default, and throws IllegalArgumentException
    // for any other level.
    out.setLevel   ( m_compressionLevel );

    //Real zip process
    File file = null;
    for(int i = 0; i < m_files.size(); i++)
    {
      file = (File)m_files.get(i);
      addFileToZip(m_baseDirectory, out, file);
    }

    //Close stream
    out.flush  ();
    }
    finally
    {
      out.close  ();
    }

    // Only reached if every entry was written without an exception.
    m_zipFile = new File(m_zipName);
  }
  /**
   * Flattens a tree into toCompress depth first; directories are never recorded themselves, and
   * only regular files add their length to the size.
   */
  private void appendFilesToCompress(File file, ToCompressElement toCompress)
  {
    if(file.isDirectory())
    {
      File[] files = file.listFiles();
      for(int i = 0; i < files.length; i++)
        appendFilesToCompress(files[i], toCompress);
    }
    else
      toCompress.add(file);
  }
  private void addFileToZip(String baseDir, ZipOutputStream out, File file) throws IOException
  {
    if(file.isDirectory())
    {
      File[] files = file.listFiles();
      for(int i = 0; i < files.length; i++)
      {
        File compressedFile = files[i];
        addFileToZip(baseDir, out, file);
      }
    }
    else
    {
      FileInputStream fi = null;

      byte[] buffer = new byte[BUFFER_SIZE];
      int length = 0;

      BufferedInputStream input  = null;

      //Process
      String absolutePath = file.getAbsolutePath();

      fi     = new FileInputStream  (absolutePath);
      input  = new BufferedInputStream(fi, BUFFER_SIZE);
      try
      {

      // With baseDir "C:/VMs/Deployed" and file "C:\VMs\Deployed\a\b.txt", the entry name becomes
      // "a/b.txt".
      String filePath = removeBasePath(baseDir, absolutePath);
      ZipEntry ze     = new ZipEntry(filePath);

      // The start event is fired before putNextEntry, so a listener sees the entry before any of
      // its data is written.
      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENTRY_ZIP_START, ze));
      out.putNextEntry(ze);

      while ((length = input.read(buffer, 0, BUFFER_SIZE)) != -1)
      {
        out.write(buffer, 0, length);
        // Counts uncompressed input bytes so the progress matches m_totalSize, which is built from
        // file lengths.
        this.m_currentSize += length;
      }

      out.closeEntry();

      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENTRY_ZIP_END, ze));
      }
      finally
      {
        input.close();
      }
    }
  }
  //ZIP SECTION - END

  //ZIP SECTION - BEGIN
  private void computeZipFiles(String pZipName, String baseDir, File[] files, int compressionLevel)
  {
    // Unlike the directory form, this one keeps baseDir so that entry names can be made relative.
    m_zipName     = pZipName;
    m_currentSize = 0       ;
    m_baseDirectory = baseDir;

    ToCompressElement toCompress = new ToCompressElement();

    for(int i = 0; i < files.length; i++)
      appendFilesToCompress(files[i], toCompress);

    m_totalSize  = toCompress.size;
    m_files      = new Vector(toCompress.elements);

    m_compressionLevel = compressionLevel;
  }
  //ZIP SECTION - END

  //UNZIP SECTION - BEGIN
  private void computeUnzip(String pZipName, String pDirectoryName) throws IOException
  {

    m_zipName      = pZipName;
    m_baseDirectory  = pDirectoryName;
    m_currentSize  = 0;

    // ZipFile reads the archive's central directory, so the sizes are known without decompressing
    // anything.
    ZipFile file = new ZipFile(m_zipName);

    long totalSize = 0;
    Enumeration entries;
    ZipEntry entry;

    entries = file.entries();

    while(entries.hasMoreElements())
    {
        entry = (ZipEntry) entries.nextElement();
        // getSize reports the uncompressed size recorded for the entry.
        totalSize+=entry.getSize();
    }

    file.close();

    m_totalSize = totalSize;
  }

  private void executeUnzip() throws IOException, ZipException
  {
    // A fresh list is built on every run, so only files extracted by this run are reported.
    m_files = new Vector();

    BufferedInputStream source = null;
    FileInputStream fi = new FileInputStream(m_zipName);
    CheckedInputStream chk = new CheckedInputStream(fi, new Adler32());

    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(chk));
    ZipEntry ze = null;

    try
    {

    // getNextEntry moves to the next entry, and read below returns -1 at the end of the current
    // entry rather than at the end of the archive.
    while ( (ze = zis.getNextEntry()) != null)
    {
      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENTRY_UNZIP_START, ze));

      //Reset
      source = null;
      byte data[] = new byte[BUFFER_SIZE];

      //Process
      String fullFilePath     = addBasePath(m_baseDirectory, ze.getName());

      //Refuse entries that would be written outside the target directory
      if(m_baseDirectory != null && m_baseDirectory.length() > 0)
      {
        // Comparing canonical paths resolves any ".." or links; the trailing separator keeps
        // "C:\temp" from matching "C:\tempX\f". An entry such as "../x" resolves outside the base
        // and raises ZipException, which run records as the error.
        String basePath = new File(m_baseDirectory).getCanonicalPath();
        if(!basePath.endsWith(File.separator))
          basePath += File.separator;
        if(!new File(fullFilePath).getCanonicalPath().startsWith(basePath))
          throw new ZipException("Entry outside target directory : " + ze.getName());
      }
      
      if(ze.isDirectory())
      {
        new File(fullFilePath).mkdirs();
        fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENTRY_UNZIP_END, ze));
        continue;
      }

      // Parent directories must exist before the FileOutputStream can create the file.
      FileHelper.createDirectoryStructure(FileHelper.getDirectory(fullFilePath));

      FileOutputStream fos    = new FileOutputStream(fullFilePath);
      BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
      try
      {

      int length = 0;

      while ( (length = zis.read(data, 0, BUFFER_SIZE)) != -1)
      {
        dest.write(data, 0, length);
        this.m_currentSize += length;
      }

      dest.flush();
      }
      finally
      {
        dest.close();
      }

      File extractedFile = new File(fullFilePath);
      // Recorded only after the file has been fully written and closed.
      m_files.add(extractedFile);

      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENTRY_UNZIP_END, ze));
    }

    }
    finally
    {
      zis.close();
    }
  }
  //UNZIP SECTION - END


  public void start(boolean inBackground)
  {
    // In the background case the thread name is the mode prefix plus the zip name, e.g. "Zip
    // thread : out.zip".
    if(inBackground)
    {
      String prefix = "";
      if(m_processType == PROCESS_TYPE_ZIP)
        prefix = "Zip thread : ";
      else
        prefix = "Unzip thread : ";

      Thread thread = new Thread(this, prefix+m_zipName);

      // Set before the thread starts, so isRunning is already true when start returns and a
      // polling loop does not stop at once.
      m_status = STATUS_RUNNING;
      thread.start();
    }
    else
      run();
  }

  public void run()
  {
    // Repeated here so the synchronous path and a direct call to run also report running.
    m_status = STATUS_RUNNING;
    fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_STARTED, null));

    m_error = null;

    try
    {
      // PROCESS_TYPE_NONE falls through both branches and only the start and end events are fired.
      if(m_processType == PROCESS_TYPE_ZIP)
        executeZip();
      else if(m_processType == PROCESS_TYPE_UNZIP)
        executeUnzip();
    }
    catch (IOException e)
    {
      // ZipException is an IOException, so a corrupt archive or a rejected entry ends up here too.
      m_error = e;
      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ERROR, null));
    }
    finally
    {
      // Status goes idle before the ended event, so listeners see isRunning return false.
      m_status = STATUS_IDLE;
      fireProcessEvent(new ZipProcessEvent(this, ZipProcessEvent.TYPE_ENDED, null));
    }
  }


  public boolean hasErrors()
  {
    return m_error != null;
  }

  public IOException getError()
  {
    return m_error;
  }

  public int getStatus()
  {
    return m_status;
  }

  public long getTotalSize()
  {
    return m_totalSize;
  }

  public long getCurrentSize()
  {
    return m_currentSize;
  }

  public File getResultZipFile()
  {
    return m_zipFile;
  }

  public boolean isRunning()
  {
    return m_status != STATUS_IDLE;
  }

  /**
   * For a zip process these are the source files; for an unzip process, the extracted files.
   */
  public File[] getZippedFiles()
  {
    File[] files = new File[m_files.size()];
    m_files.toArray(files);

    return files;
  }

  public Vector getZippedFilesVector()
  {
    return m_files;
  }

  /**
   * Backslashes are turned into '/' in both paths before comparing; a path outside basePath comes
   * back unchanged apart from that conversion. A null basePath returns path exactly as given.
   */
  public static String removeBasePath(String basePath, String path)
  {
    if(basePath == null)
      return path;
    
    basePath = basePath.replace('\\', '/');
    path     = path.replace('\\', '/');

    // Without the trailing slash, base "C:/a" would also strip the start of "C:/ab/f" and leave
    // "b/f".
    if(!basePath.endsWith("/"))
      basePath+='/';

    if(path.startsWith(basePath))
      path = path.substring(basePath.length());

    return path;
  }
  
  /**
   * A null basePath leaves the entry name as it is; otherwise FileHelper joins the two.
   */
  public static String addBasePath(String basePath, String pathToPreserve)
  {
    if(basePath == null)
      return pathToPreserve;
    
    return FileHelper.appendToPath(basePath, pathToPreserve);
  }

  /**
   * Runs on the caller's thread and turns the stored error back into an exception.
   */
  public static File zip(String pZipName, String baseDir, File[] files, int compressionLevel) throws IOException
  {
    ZipProcess process = ZipProcess.getZipProcess(pZipName, baseDir, files, compressionLevel);
    process.run();
    
    if(process.hasErrors())
      throw process.getError();
    
    return process.getResultZipFile();
  }
  
  /**
   * Runs synchronously and returns the extracted files, or throws the error that run recorded.
   */
  public static File[] unzip(String pZipName, String pDirectory) throws IOException
  {
    ZipProcess process = ZipProcess.getUnzipProcess(pZipName, pDirectory);
    process.run();
    
    if(process.hasErrors())
      throw process.getError();
    
    return process.getZippedFiles();
  }
  
  /**
   * Collects files and their summed byte length while a tree is flattened.
   */
  private class ToCompressElement
  {
    Vector elements = new Vector();
    long   size     = 0L;

    void add(File file)
    {
      elements.add(file);
      size+=file.length();
    }
  }

  
  
  //TEST 
  public static void main(String[] args)
  {
    // Manual test that zips and then unzips at each compression level from startLevel to endLevel,
    // printing progress once a second.
    int startLevel = 4;
    int endLevel   = 4;
    
    File[] files = new File[]{new File("C:/VMs/Deployed/nwnsrv_old/linux.vmdk"), new File("C:/VMs/Deployed/nwnsrv_old/linux.nvram")};
    
    System.out.println("ZIP");
    for(int i = startLevel; i < endLevel+1; i++)
    {
      try
      {
        long time = System.currentTimeMillis();
  
        ZipProcess process = ZipProcess.getZipProcess("C:\\temp\\VmZiped-"+i+".zip", "C:/VMs/Deployed/", files, i);
        process.addFileCompressionProcessListener(new TestListener());
        process.start(true);
  
        // The total is already known because the factory computed it before start.
        long total = process.getTotalSize();
  
        while(process.isRunning())
        {
          long complete = process.getCurrentSize();
          double percentage = ((double)complete/(double)total)*100;
          
          String alertMessage = "Progress : "+complete+" / "+total+" \t\t - "+percentage+" %";
          System.out.println(alertMessage);
  
          if(process.isRunning())
            Thread.sleep(1000);
        }
  
        long time2 = System.currentTimeMillis();
  
        File result = process.getResultZipFile();
        System.out.println("RESULT : "+result+" - time : "+(time2-time)+" ms");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    System.out.println("UNZIP");
    for(int i = startLevel; i < endLevel+1; i++)
    {
      try
      {
        long time = System.currentTimeMillis();
  
        ZipProcess process = ZipProcess.getUnzipProcess("C:\\temp\\VmZiped-"+i+".zip", "C:/temp");
        process.addFileCompressionProcessListener(new TestListener());
        process.start(true);
  
        long total = process.getTotalSize();
  
        while(process.isRunning())
        {
          long complete = process.getCurrentSize();
          double percentage = ((double)complete/(double)total)*100;
          
          String alertMessage = "Progress : "+complete+" / "+total+" \t\t - "+percentage+" %";
          System.out.println(alertMessage);
  
          if(process.isRunning())
            Thread.sleep(1000);
        }
  
        long time2 = System.currentTimeMillis();
  
        File[] result = process.getZippedFiles();
        System.out.println("RESULT : "+result.length+" - time : "+(time2-time)+" ms");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Prints each event type; on error it takes the failure from the event's source process.
   */
  public static class TestListener implements ZipProcessListener
  {
    public void fileProcessEvent(ZipProcessEvent evt)
    {
      
      switch(evt.getType())
      {
        case ZipProcessEvent.TYPE_STARTED:
          System.out.println("ZIP : STARTED");
          break;

        case ZipProcessEvent.TYPE_ENDED:
          System.out.println("ZIP :  ENDED");
          break;

        case ZipProcessEvent.TYPE_ERROR:
          evt.getProcess().getError().printStackTrace();
          break;
          
        case ZipProcessEvent.TYPE_ENTRY_ZIP_START:
          System.out.println("Start Zip : "+evt.getZipEntry().getName());
          break;
          
        case ZipProcessEvent.TYPE_ENTRY_ZIP_END:
          System.out.println("End Zip : "+evt.getZipEntry().getName());
          break;
          
        case ZipProcessEvent.TYPE_ENTRY_UNZIP_START:
          System.out.println("Start Unzip : "+evt.getZipEntry().getName());
          break;
          
        case ZipProcessEvent.TYPE_ENTRY_UNZIP_END:
          System.out.println("End Unzip : "+evt.getZipEntry().getName());
          break;

      }
    }
  }

}
