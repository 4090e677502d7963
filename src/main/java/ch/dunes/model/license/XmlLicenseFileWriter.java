/*
 * Builds a license XML document in memory and writes it as UTF-8. Each constructor sets up the
 * element list and renders it at once, and addLicenseElement renders the whole document again.
 * Changes made to an element object afterwards appear only after the next render. Each license
 * gets owner, target, an optional CDATA description and the license string tagged with the
 * DunesGen1 decoder that XmlLicenseFileReader looks for.
 */
package ch.dunes.model.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Vector;

public class XmlLicenseFileWriter {
	
	private Collection<LicenseElement> elements;
	private String xml;

	public XmlLicenseFileWriter() {
		elements = new Vector<LicenseElement>();
		generateXml();
	}
	
	public XmlLicenseFileWriter(LicenseElement element) {
		elements = new Vector<LicenseElement>();
		elements.add(element);
		generateXml();
	}
	
	public XmlLicenseFileWriter(Collection<LicenseElement> elements) {
		// Copies the given collection into a new Vector, so later changes to the caller's
		// collection do not affect this writer.
		this.elements = new Vector<LicenseElement>(elements);
		generateXml();
	}
	
	private void generateXml(){
		StringBuffer buff = new StringBuffer();
		
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		buff.append("<?xml-stylesheet type=\"text/xsl\" href=\"http://www.licensing.example/stylesheets/license.xsl\"?>\n");
		buff.append("<licenses-file>\n");
		for (LicenseElement elem : elements) {
			generateLicenseElementXml(buff, elem);
		}
		buff.append("</licenses-file>");
		xml = buff.toString();
	}
	
	public void addLicenseElement(LicenseElement elem){
		elements.add(elem);
		generateXml();
	}
	
	private void generateLicenseElementXml(StringBuffer buff, LicenseElement element){
		
		buff.append("\t<license>\n");
		// Owner and target are escaped for &, < and >; a null value renders as the text null
		// between the tags.
		buff.append("\t\t<license-owner>" + escapeXml(element.getOwner()) + "</license-owner>\n");
		buff.append("\t\t<target-plugin>" + escapeXml(element.getPluginTarget()) + "</target-plugin>\n");
		if (element.getLicenseDescription() != null) {
			// A CDATA end marker inside the text is split across two CDATA sections
			buff.append("\t\t<description><![CDATA[" + element.getLicenseDescription().replace("]]>", "]]]]><![CDATA[>") + "]]></description>\n");
		}
		// The license string goes into CDATA unescaped; Base64 output uses no ] or > characters,
		// so it cannot close the section early.
		buff.append("\t\t<license-string decoder='DunesGen1'><![CDATA[" + element.getLicenseString() + "]]></license-string>\n");
		buff.append("\t</license>\n");
		
	}

	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the & in entities added next is not escaped again;
		// 'a<b&c' becomes 'a&lt;b&amp;c'.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	
	/**
	 * Writes the cached document in one call, replacing any existing content of f.
	 */
	public void saveToFile(File f) throws UnsupportedEncodingException, IOException{
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.flush();
		out.close();
	}
	

}
