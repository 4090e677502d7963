/*
 * Builds an XML description of a package and stores it on the server. getXmlContentFromPackage
 * writes a fixed XML declaration and a package root element. Inside it go an optional repository
 * element, one elm element per package element that has a URI, and one used-plugin element per
 * named plugin usage, in that order. The private append helpers each skip null input and write
 * into the shared buffer. savePackage puts that XML into the package's content object and passes
 * both to the factory, using the package's own factory when none is given.
 */
package ch.dunes.model.pkg;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;

public class XmlPackageContentWriter{

	public XmlPackageContentWriter(){
	}

	public String getXmlContentFromPackage(Package p){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		buffer.append("<package>\n");
		// Only a package with a repository URL gets a repository element; appendRepository checks
		// this again on its own.
		if(p.getRepositoryUrl()!=null){
			appendRepository(buffer, p);
		}
		
		for (PackageElement element : p.getPackageElements()){
			appendPackageContext(buffer, element);
		}
		for (PackagePluginUsage usage : p.getUsedPlugin()){
			appendPackagePluginUsage(buffer, usage);
		}				

		buffer.append("</package>\n");
		return buffer.toString();
	}
	
	private void appendRepository(StringBuffer buffer,Package p){		
		if(p==null || p.getRepositoryUrl()==null){
			
		}else{
			buffer.append("<repository revision='");
			buffer.append(p.getRepositoryRevision());
			buffer.append("'>");
			// The URL sits inside a CDATA section, so characters such as & or < in it are kept as
			// written, while the revision goes straight into a quoted attribute.
			buffer.append("<![CDATA[");
			buffer.append(p.getRepositoryUrl());
			buffer.append("]]>");
			buffer.append("</repository>\n");
		}		
	}

	private void appendPackageContext(StringBuffer buffer, PackageElement element){
		if (element != null && element.getUri() != null) {
			buffer.append("<elm src-category='");
			buffer.append(StringUtil.toSecureHtml(String.valueOf(element.getSourceCategory())));
			buffer.append("'>");
			buffer.append("<![CDATA[");
			buffer.append(element.getUri().toString());
			buffer.append("]]>");
			buffer.append("</elm>\n");
		}
	}
	
	private void appendPackagePluginUsage(StringBuffer buffer, PackagePluginUsage usage) {
		if(usage!=null && usage.getPluginName()!=null){
			buffer.append("<used-plugin name='");
			buffer.append(StringUtil.toSecureHtml(usage.getPluginName()));			
			buffer.append("' ");	
			
			// The version attribute is written only when a minimum version is set, so an element
			// can carry just a name, e.g. <used-plugin name='x' />.
			if(usage.getPluginMinVersion() != null){
				buffer.append("version='");
				buffer.append(StringUtil.toSecureHtml(usage.getPluginMinVersion()));
				buffer.append("' ");
			}			
			buffer.append("/>");		
			buffer.append("\n");
		}
	}	
	public void savePackage(Package p, IPackageFactory factory) throws RemoteException, DunesServerException{
		if(factory==null){
			factory=(IPackageFactory)p.getFactory();
		}				
		PackageContent packageContent=p.getPackageContent();
		packageContent.setXmlContent(getXmlContentFromPackage(p));
		factory.updatePackageWithContent(p, packageContent);
	}	
}
