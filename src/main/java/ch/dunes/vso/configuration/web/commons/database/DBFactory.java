package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DBFactory
 */
public class DBFactory {

	/**
	 * Registration order matters: load gives the URL to the first DB that accepts it, and
	 * getForName returns the first matching name.
	 */
	private Vector<DB_Generic> dbs = new Vector<DB_Generic>();
	
	private boolean main;
	
	public DBFactory(boolean main) {
		
		this.main = main;
		
		initialize(this.main);
	}

	private void initialize(boolean main){
		
		// Oracle and SQL Server are always registered; MySQL and PostgreSQL only when the dunes
		// property below parses as true.
		registerDB(new DB_Oracle(main));
		registerDB(new DB_SQLServer(main));
		
		if (getEnableUnsupportedDbProviders()) {
		    registerDB(new DB_MySQL(main));
		    registerDB(new DB_PostgreSQL(main));
		}
	}
	
	
	/**
     * @return Whether the unsupported DB providers are enabled in the dunes properties
     */
    private boolean getEnableUnsupportedDbProviders() {
        // Boolean.parseBoolean is true only for "true" in any letter case; any other value or a
        // missing property disables the extra providers.
        String sBool = ConfigurationUtils.getDunesProperty("ch.dunes.config.enable-unsupported-db-providers");
        if (sBool == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(sBool);
        } catch (Exception ex) {
            return false;
        }
    }
	
	/**
	 * Register a new DB object in the factory
	 * @param db The DB_Generic containing the DB props to add
	 */
	public void registerDB(DB_Generic db) {
		dbs.add(db);
	}
	
	
	/**
	 * This method tries to load and detect the type of the specified inputstream (that should contains the XML config);
	 * @param in The input stream containing the Database XML config
	 * @return A DB_Generic containing the loaded DB data (or null if none found)
	 * @throws IOException
	 */
	public DB_Generic load(InputStream in) throws IOException {
		DatasourceXmlParser parser = new DatasourceXmlParser();
		// The stream is closed after parsing, whether or not it succeeds. Elements absent from the XML leave the
		// matching field as an empty string.
		try {
			parser.parseFromInputStream(in, "UTF-8");
		} finally {
			in.close();
		}
		
		for (DB_Generic db : dbs) {
			// The returned object is the registered instance itself, updated in place, not a new
			// one; every load of the same DB type shares it.
			if (db.canManagerUrl(parser.connectionUrl)) {
				db.setConnectionUrl(parser.connectionUrl);
				db.setUsername(parser.username);
				
				String pwd = parser.password;
				// saveXml writes this placeholder. The real password is decrypted from the dunes
				// property and also published as the system property of the same name.
				if ("${vco.db.password}".equals(pwd)) {
				    // Password placeholder: the real password is stored encrypted in the dunes properties
                    String encodedPwd = VSOConfiguration.getConfiguration().getDunesProperty("encoded.vco.db.password");
				    String decodedPwd = EncryptHelper.decrypt(encodedPwd);
				    db.setPassword(decodedPwd);
				    System.setProperty("vco.db.password", decodedPwd);
				    
				} else {
				    db.setPassword(parser.password);
				}
				
				return db;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Return the DB_* object linked to this specific name
	 * @param name The name of the wanted DB
	 * @return The found DB_Generic or null if none found
	 */
	public DB_Generic getForName(String name) {
		for (DB_Generic db : dbs) {
			if (db.getDatabaseName().equals(name))
				return db;
		}
		return null;
	}
	
	
	/**
	 * @return A String array containing the available DB (so you could for example populate a JCombobox with that array)
	 */
	public String[] getAvailableDatabases() {
		Vector<String> values = new Vector<String>();
		for (DB_Generic db : dbs) {
			values.add(db.getDatabaseName());
		}
		
		String ret[] = new String[values.size()];
		values.toArray(ret);
		return ret;
	}
	
	
	
	
	/**
	 * Collects the text of connection-url, user-name and password; if an element repeats, its last
	 * occurrence wins.
	 */
	private class DatasourceXmlParser extends BasicXmlReader {
		public String username;
		public String password;
		public String connectionUrl;
		private StringBuffer buffer;
		
		
		/* (non-Javadoc)
		 * @see ch.dunes.util.xml.BasicXmlReader#processStartElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		protected void processStartElement(String elm, Attributes att)
				throws SAXException {
			if ("connection-url".equals(elm)){
				startBuffer();
			}else if ("user-name".equals(elm)){
				startBuffer();
			}else if ("password".equals(elm)){
				startBuffer();
			}
		}

		/* (non-Javadoc)
		 * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
		 */
		@Override
		protected void processEndElement(String elm) throws SAXException {
			if ("connection-url".equals(elm)){
				connectionUrl = endBuffer();
			}else if ("user-name".equals(elm)){
				username = endBuffer();
			}else if ("password".equals(elm)){
				password = endBuffer();
			}
		}

		/* (non-Javadoc)
		 * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
		 */
		@Override
		protected void postProcessDocument() throws SAXException {
			
		}

		/* (non-Javadoc)
		 * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
		 */
		@Override
		protected void preProcessDocument() throws SAXException {
			username = "";
			password = "";
			connectionUrl = "";
		}
		
		
		
		private void startBuffer(){
			buffer = new StringBuffer();
		}
		private String endBuffer(){
			// An end tag without its start tag yields an empty string. Clearing buffer stops text
			// outside the three elements from being collected.
			if (buffer != null){
				String ret = buffer.toString();
				buffer = null;
				return ret;
			}else{
				return "";
			}
		}
		
		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			if (buffer!=null){
				buffer.append(chars, start, length);
			}
		}
		
	}
	
}
