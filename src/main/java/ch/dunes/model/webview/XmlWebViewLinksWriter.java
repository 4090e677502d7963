/*
 * Serializes link attributes into an XML document whose root element is web-view-links. The links
 * come either from a WebView's link collection or from any collection of Attribute. Both public
 * builders write the same header and footer and hand each element to appendWebViewLink. That
 * method chooses between a reference to a configuration element and an inline CDATA value.
 */
package ch.dunes.model.webview;

import ch.dunes.model.Attribute;
import ch.dunes.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class is responsible for the marshalling of the links from a web view. 
 */
public class XmlWebViewLinksWriter
{
  public XmlWebViewLinksWriter()
  {
  }

  public String getXmlLinksFromWebView(WebView webView)
  {
    StringBuffer xmlBuffer = new StringBuffer();

    // header
    xmlBuffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
    xmlBuffer.append("<web-view-links>\n");
    
    // content
    final Iterator itLinks = webView.getWebViewLinks().iterator();
    
    while (itLinks.hasNext())
    {
      // The collection is untyped, so each element is cast to Attribute only when it is appended.
      // A null element passes the cast and appendWebViewLink then skips it.
      final Object nextLink = itLinks.next();
      
      try 
      {
        appendWebViewLink(xmlBuffer, (Attribute)nextLink);
      } 
      catch(ClassCastException ex)
      {
        // The class loader is printed because a class with the expected name that was loaded by a
        // different loader still fails the cast. Rethrowing means no partial document is ever
        // returned.
        System.err.println("Item is not an Attribute : "+nextLink+" (class: "+nextLink.getClass().getName()+") - coming from CL : "+nextLink.getClass().getClassLoader());
        throw ex;
      }
    }
    
    // footer
    xmlBuffer.append("</web-view-links>\n");
    
    return xmlBuffer.toString();
  }

  /**
   * Appends one link element, and nothing for null. A link bound to a configuration element
   * becomes self-closing, such as <link name="a" type="t" conf-id="1" conf-key="k"  />, where the
   * two spaces come from the trailing space plus " />". Any other link carries its string value as
   * a CDATA body.
   */
  public void appendWebViewLink(StringBuffer xmlBuffer, Attribute nextLink) 
  {
    if (nextLink != null)
    {
      xmlBuffer.append("<link ");
      xmlBuffer.append("name=\""+StringUtil.toSecureHtml(String.valueOf(nextLink.getName()))+"\" ");
      xmlBuffer.append("type=\""+StringUtil.toSecureHtml(String.valueOf(nextLink.getType()))+"\" ");
      if (nextLink.isUsingConfigurationElement())
      {
        xmlBuffer.append("conf-id=\""+StringUtil.toSecureHtml(String.valueOf(nextLink.getConfigurationElementId()))+"\" ");
        xmlBuffer.append("conf-key=\""+StringUtil.toSecureHtml(String.valueOf(nextLink.getConfigurationElementKey()))+"\" ");
        xmlBuffer.append(" />\n");
      }
      else
      {
        xmlBuffer.append("><![CDATA[");
        xmlBuffer.append(String.valueOf((Object)nextLink.getStringValue()).replace("]]>", "]]]]><![CDATA[>"));
        xmlBuffer.append("]]>");
        xmlBuffer.append("</link>\n");
      }
    }
  }
  
  /**
   * Produces the same output as getXmlLinksFromWebView, but the typed iterator needs no cast. An
   * empty collection yields only the header and an empty web-view-links element.
   */
  public String getXmlLinksFromAttributes(Collection<? extends Attribute> attributes)
  {
    StringBuffer xmlBuffer = new StringBuffer();

    // header
    xmlBuffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
    xmlBuffer.append("<web-view-links>\n");
    
    // content
    final Iterator<? extends Attribute> itLinks = attributes.iterator();
    
    while (itLinks.hasNext())
    {
      Attribute nextLink = null;
      
      nextLink = itLinks.next();
      appendWebViewLink(xmlBuffer, nextLink);
    }
    
    // footer
    xmlBuffer.append("</web-view-links>\n");
    
    return xmlBuffer.toString();
  }

  /**
   * Prints the XML for a web view holding three links, wrapped in single quotes so any leading or
   * trailing whitespace in the output shows.
   */
  public static void main(String[] args)
  {
    try
    {
      final WebView webView = new WebView("_none_");
      webView. initWebViewContent();
      webView.addWebViewLink(new WebViewLinkDunesObject("link1", "dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
      webView.addWebViewLink(new WebViewLinkDunesObject("link2", "dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
      webView.addWebViewLink(new WebViewLinkDunesObject("link3", "dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'") ,false);
      
      XmlWebViewLinksWriter xmlm = new XmlWebViewLinksWriter();
      System.out.println("'"+xmlm.getXmlLinksFromWebView(webView)+"'");
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
