/*
 * JUnit 3 tests that run the web view model end to end: link XML, archiving a web view with links,
 * HTML pages and an image into a zip, reading it back, and round-tripping a directory of items.
 * They assert nothing and only print, so a test fails only when an exception is thrown. The
 * archive tests share files on disk. testUnarchive reads the zip that testArchive writes, and
 * testWriteTemp reads the one testReadTemp writes, so each reader needs its writer to have run
 * first.
 */
package ch.dunes.model.webview.test;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewArchiver;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemHtmlContent;
import ch.dunes.model.webview.WebViewItemImage;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.model.webview.WebViewLinkDunesObject;
import ch.dunes.model.webview.WebViewUnarchiver;
import ch.dunes.model.webview.WebViewWorkingDirectory;
import ch.dunes.model.webview.XmlWebViewLinksWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ImageIcon;

import junit.framework.TestCase;

public class WebViewTest extends TestCase
{

  /**
   * Builds three links with the three-argument WebViewLinkDunesObject constructor and prints the
   * quoted links XML for inspection.
   */
  public void testCreateXml() throws Exception
  {
    final WebView webView = new WebView("_none_");
    webView. initWebViewContent();
    webView.addWebViewLink(new WebViewLinkDunesObject("link1", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    webView.addWebViewLink(new WebViewLinkDunesObject("link2", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    webView.addWebViewLink(new WebViewLinkDunesObject("link3", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    
    XmlWebViewLinksWriter xmlm = new XmlWebViewLinksWriter();
    System.out.println("'"+xmlm.getXmlLinksFromWebView(webView)+"'");
  }
  
  /**
   * Builds a web view with an id, name, description, three links, two HTML pages and one image. It
   * archives the whole view to /temp/TEST_WEBVIEW_ARCHIVE.zip, the file testUnarchive later reads.
   */
  public void testArchive() throws Exception
  {
    final WebView webView = new WebView("myid001");
    webView.setName("My First Web View");
    webView.setDescription("My description");
    webView. initWebViewContent();
    webView.addWebViewLink(new WebViewLinkDunesObject("link1", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    webView.addWebViewLink(new WebViewLinkDunesObject("link2", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    webView.addWebViewLink(new WebViewLinkDunesObject("link3", "Workflow","dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
    
    final WebViewItemHtmlContent htmlContent1 = new WebViewItemHtmlContent("index.html");
    htmlContent1.setHtmlContent("<HTML><H1>This is a test</H1></HTML>");
    webView.addWebViewItem(htmlContent1, true);
    final WebViewItemHtmlContent htmlContent2 = new WebViewItemHtmlContent("resources/about.html");
    htmlContent2.setHtmlContent("<HTML><H1>This is a resource</H1></HTML>");
    webView.addWebViewItem(htmlContent2, true);
    
    // The image is loaded as a class resource next to this test class, so dunes_wp.jpg must sit on
    // the classpath in this package; getResource returns null when it is not found.
    final ImageIcon imageIcon = new ImageIcon(getClass().getResource("dunes_wp.jpg"));
    final WebViewItemImage webViewItem = new WebViewItemImage("resources/dunes_wp.jpg");
    webViewItem.setImage(imageIcon.getImage());
    webView.addWebViewItem(webViewItem, true);
    
    
    byte[] b = new WebViewArchiver().archiveWebView(webView);
    FileOutputStream fos = new FileOutputStream("/temp/TEST_WEBVIEW_ARCHIVE.zip");
    for (byte c: b)
    {
      fos.write(c);
    }
    fos.flush();
    fos.close(); 
  }
  
  /**
   * Loads the zip written by testArchive fully into memory, because the unarchiver takes a byte
   * array. It then prints the restored id, name, description, items and links.
   */
  public void testUnarchive() throws Exception
  {
    FileInputStream fis = new FileInputStream("/temp/TEST_WEBVIEW_ARCHIVE.zip");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteArrayHelper.fillOutputStream(fis, baos, 1024);
    fis.close();
    baos.flush(); baos.close();
    
    WebView web = new WebViewUnarchiver().unarchiveWebView(baos.toByteArray());
    
    System.out.println("ID : "+web.getId());
    System.out.println("Name : "+web.getName());
    System.out.println("Description : "+web.getDescription());

    System.out.println("    ITEMS -----------------------------------------------");
    for (final Iterator it = web.getWebViewItems().iterator(); it.hasNext();)
    {
      // Items come back through a raw iterator and are cast one by one; an element that is not a
      // WebViewItem throws ClassCastException here.
      final WebViewItem item = (WebViewItem)it.next();
      System.out.println("    "+item.getPath()+"\t->"+item.getType());
    }
    
    
    System.out.println("    LINKS -----------------------------------------------");
    for (final Iterator it = web.getWebViewLinks().iterator(); it.hasNext();)
    {
      // Links are cast the same way, to WebViewLink, before printing each name with its string
      // value.
      final WebViewLink link = (WebViewLink)it.next();
      System.out.println("    "+link.getName()+"\t->"+link.getStringValue());
    }
  }
  
  
  /**
   * Imports the contents of C:/temp into a fresh web view. Only its item collection is passed to
   * archiveWebViewItems, and the result is written to TEST_WEBVIEW_ARCHIVE_2.zip for
   * testWriteTemp.
   */
  public void testReadTemp() throws Exception
  {
    WebView web = new WebView("id");
    
    
    new WebViewWorkingDirectory(web, "C:/temp").importWorkingDirectory();
    
    Collection items = web.getWebViewItems();
    System.out.println("Count : "+items.size());
    
    byte[] b = new WebViewArchiver().archiveWebViewItems(items);
    FileOutputStream fos = new FileOutputStream("/temp/TEST_WEBVIEW_ARCHIVE_2.zip");
    for (byte c: b)
    {
      fos.write(c);
    }
    fos.flush();
    fos.close();
  }
  
  /**
   * Reverses testReadTemp. It unarchives the item collection, attaches it to a new web view and
   * writes it out as a working directory under C:/test_result.
   */
  public void testWriteTemp() throws Exception
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    FileInputStream fis = new FileInputStream("/temp/TEST_WEBVIEW_ARCHIVE_2.zip");
    ByteArrayHelper.fillOutputStream(fis, baos, 1024);
    fis.close();
    Collection items =  new WebViewUnarchiver().unarchiveWebViewItems(baos.toByteArray());
    System.out.println("Count : "+items.size());
    
    WebView wv = new WebView("id");
    wv.setWebViewItems(items);
    final String dir = "C:/test_result";
    
    // mkdir creates only the last path level. Its false result when the folder already exists is
    // ignored, so a rerun reuses the same directory.
    new File(dir).mkdir();
    new WebViewWorkingDirectory(wv,dir).createWorkingDirectory(true);
  }
  
  
}
