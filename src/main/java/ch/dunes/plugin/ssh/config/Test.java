/*
 * Stand-alone check of the XML binding: it builds one connection with host name HostName that
 * holds a single root folder with path Test, and marshals it as formatted XML to standard output.
 */
package ch.dunes.plugin.ssh.config;

import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.plugin.ssh.config.xml.Folder;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class Test {

	public static void main(String[] args) {
		// create a JAXBContext capable of handling the configuration classes
	    try {
			// Unlike the adaptor, no class loader is passed here, so JAXB looks the package up
			// through the thread's context loader and the classes must be on the launch classpath.
			JAXBContext jc = JAXBContext.newInstance( "ch.dunes.plugin.ssh.config.xml" );
			
			Connections connections = new Connections();
			
			Connection connection = new Connection();
			connection.setHostName("HostName");
			connections.getConnection().add(connection);
			
			Connection.RootFolders rootFolders = new Connection.RootFolders();
			
			Folder folder = new Folder();
			folder.setPath("Test");
			
			rootFolders.getRootFolder().add(folder);
			// The holder is attached after the folder is added; nothing is read until marshal
			// runs, so the order of these steps does not change the output.
			connection.setRootFolders(rootFolders);
			
			Marshaller m = jc.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "http://schemas.example/vso/ssh-plugin.xsd");
			m.marshal(connections, System.out);
			
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

}
