/*
 * Serializes a VersionHistory into an XML string. writeAsXml accepts any object but handles only a
 * VersionHistory, which it passes to XmlContentFromVersionHistory. That method writes the XML
 * declaration and an items root, one item element per history entry built by
 * getXmlContentFromVersionHistoryItem, and an optional Base64 signature element. The version and
 * username are escaped as XML text, and the comment goes into a CDATA section.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.login.Base64;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.util.StringUtil;
import ch.dunes.util.TimeHelper;

import java.util.Collection;
import java.util.Iterator;

public class XmlVersionHistoryWriter implements XmlModelWriter
{
    public String writeAsXml (Object zModel)
    {
        if (zModel instanceof VersionHistory)
        {
            VersionHistory lVM		= (VersionHistory) zModel;
            return XmlContentFromVersionHistory (lVM);
        }
        // Any other model type, and null, yields null rather than an exception.
        return null;
    }

    public String getXmlContentFromVersionHistoryItem (VersionHistoryItem zVHI)
    {
        StringBuffer lSB = new StringBuffer ();

        lSB.append ("<item>");

        lSB.append ("<ver>");
        lSB.append (StringUtil.toSecureHtml (String.valueOf (zVHI.getVersion())));
        lSB.append ("</ver>");

        lSB.append ("<date>");
        lSB.append (TimeHelper.stringFromDate (zVHI.getDate()));
        lSB.append ("</date>");

        lSB.append ("<user>");
        lSB.append (StringUtil.toSecureHtml (String.valueOf (zVHI.getUsername())));
        lSB.append ("</user>");

        lSB.append ("<cm>");
        lSB.append ("<![CDATA[");
        // A literal "]]>" inside the comment would close the CDATA section early, so it is
        // rewritten before appending; getComment must not return null, since replaceAll is called
        // on it.
        lSB.append (zVHI.getComment().replaceAll("]]>", "]]&gt;"));
        lSB.append ("]]>");
        lSB.append ("</cm>");

        lSB.append ("</item>");

        return lSB.toString();
    }

    public String XmlContentFromVersionHistory (VersionHistory zVersionHistory)
    {
        Collection lCollection	= zVersionHistory.getVersionHistoryItems ();

        StringBuffer lSB = new StringBuffer ();
        // The declaration names ISO-8859-1, so the string must be turned into bytes with that
        // charset for the declaration to be accurate.
        lSB.append ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");

        lSB.append ("<items>");

        Iterator lIte = lCollection.iterator ();
        while (lIte.hasNext ())
        {
            VersionHistoryItem lVHI = (VersionHistoryItem) lIte.next ();
            lSB.append (getXmlContentFromVersionHistoryItem (lVHI));
        }

        // The signature comes after all items, still inside the root, and is left out entirely
        // when there is none.
        if (zVersionHistory.getLastContentSignature() != null)
        {
            lSB.append ("<last-content-signature>");
            lSB.append (Base64.encode (zVersionHistory.getLastContentSignature()));
            lSB.append ("</last-content-signature>");
        }

        lSB.append ("</items>");

        return lSB.toString ();
    }


}
