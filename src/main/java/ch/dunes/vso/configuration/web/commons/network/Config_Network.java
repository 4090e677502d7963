package ch.dunes.vso.configuration.web.commons.network;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.keystore.CertificateAttributeViewHelper;

import ch.dunes.security.DunesSecurityCache;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Config_Network implements ConfigurationElement {
    private static Logger log = Logger.getLogger(Config_Network.class);
    private String jndi;
    private String rmi;
    private String uil;
    private String ssl;
    private String http;
    private String https;
    private String adresseIp;
    private String DNSName;
    private static InetAddress bindAddress = null;
    
    private Properties bootProperties;
    private boolean saveFailed;
    //Ports reserved for internal use, checked in validateConfiguration
    private int[] jbossPorts = {4445, 4446};
 
    
    static Localizator _local = new Localizator(Config_Network.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");
    
    private ConfigurationEntry configEntry;
    
    public Config_Network() {
    }
	
    private Properties getBootProperties() {
    	if (bootProperties == null){
    		bootProperties = new Properties();
    		try {
    			InputStream is = new FileInputStream (ConfigurationUtils.getBootProperties());
    			try {
    				bootProperties.load(is);
    			} finally {
    				is.close();
    			}
    		}catch (IOException ex){
    			// we should not reach this block. if it occurs the properties were not written to the file
    			log.info("could not load " + ConfigurationUtils.getBootProperties() + ".");
    		}
    	}
    	return bootProperties;
    }
	/*---------------------------------------------------------
	 |   LoadFromStream
	 *--------------------------------------------------------*/
    /**
     * Load the network values from the given stream, or from dunes.properties
     * and the boot properties if the stream is null.
     * If a value is not set, the default one is used.
     * */
	@Override
	public void loadFromStream(InputStream stream){
		
		Properties prop = new Properties();
		try {
			if (stream == null){
				// load the properties from dunes.properties
				VSOConfiguration udc = VSOConfiguration.getConfiguration();
				udc.fillFromDunesProperties(prop);
                // add the properties from bootProperties. They may not have been written to dunes.properties yet.
                prop.putAll(getBootProperties());
			}
			else{
				prop.load(stream);
			}
	    	bootProperties = null; // force re-read, in case the file has been updated since

            String txtip = prop.getProperty(ConfigurationUtils.SERVER_BIND_ADDRESS);
            if (txtip == null){
            	txtip = prop.getProperty("network-ip-addess"); // for backWard compatibility
            }
            setIpAddress(txtip);

            String txtjndi = prop.getProperty(ConfigurationUtils.JNDILookupPort);
            if (txtjndi == null){
            	txtjndi = prop.getProperty("network-lookup-port"); // for backWard compatibility
            }
            setJndiPort(txtjndi);

            String txtrmi = prop.getProperty(ConfigurationUtils.RMILookupPort);
            if (txtrmi == null){
            	txtrmi = prop.getProperty("network-command-port"); // for backWard compatibility
            }
            setRmiPort(txtrmi);

            String txtuil = prop.getProperty(ConfigurationUtils.JMSUILPort);
            if (txtuil == null){
            	txtuil = prop.getProperty("network-uil-port"); // for backWard compatibility
            }
            setUilPort(txtuil);

            String txtssl = prop.getProperty(ConfigurationUtils.RMISSLPort);
            if (txtssl == null){
            	txtssl = prop.getProperty("network-data-port"); // for backWard compatibility
            }
            setRmiSslPort(txtssl);

            String txthttp = prop.getProperty(ConfigurationUtils.HTTPPort);
            if (txthttp == null){
            	txthttp = prop.getProperty("network-http-server-port"); // for backWard compatibility
            }
            setHttpPort(txthttp);
            
            String txthttps = prop.getProperty(ConfigurationUtils.HTTPSPort);
            if (txthttps == null){
            	txthttps = prop.getProperty("network-https-server-port"); // for backWard compatibility
            }
            setHttpsPort(txthttps);

            //Certificates are loaded from the form in doGetCertificateRemote
	  
		} catch (Exception e) {
			log.debug("Error while loading Network values", e);
		}
	}
/*---------------------------------------------------------
 |   saveToStream
 *--------------------------------------------------------*/ 
	/**
	 * Save the modification of the network values 
	 */
	@Override
	public void saveToStream(OutputStream stream){
		saveFailed = false;
		try{
			if (stream == null){
                log.info("Saving the network values");
                VSOConfiguration vc = VSOConfiguration.getConfiguration();

				// save the properties in dunes.properties
				vc.setDunesProperty(ConfigurationUtils.JNDILookupPort, jndi);
				vc.setDunesProperty(ConfigurationUtils.RMILookupPort, rmi);
				vc.setDunesProperty(ConfigurationUtils.JMSUILPort, uil);
				vc.setDunesProperty(ConfigurationUtils.RMISSLPort, ssl);
				vc.setDunesProperty(ConfigurationUtils.HTTPPort, http);
				vc.setDunesProperty(ConfigurationUtils.HTTPSPort, https);
				
				vc.storeDunesProperty();

                // set same IP address  (SERVER_BIND_ADDRESS and RMI_BIND_ADDRESS)
                getBootProperties().setProperty(ConfigurationUtils.SERVER_BIND_ADDRESS, adresseIp);
                getBootProperties().setProperty(ConfigurationUtils.RMI_BIND_ADDRESS, adresseIp);
                // set a default server name if none is defined
                if (getBootProperties().getProperty("jboss.server.name") == null){
                	getBootProperties().setProperty("jboss.server.name", "vmo");
                }
                FileOutputStream bootOs = new FileOutputStream(ConfigurationUtils.getBootProperties());
                try {
                	getBootProperties().store(bootOs, "");
                } finally {
                	bootOs.close();
                }

            }else {
				Properties prop = new Properties();
				prop.setProperty (ConfigurationUtils.JNDILookupPort, jndi);
				prop.setProperty (ConfigurationUtils.RMILookupPort, rmi);
				prop.setProperty (ConfigurationUtils.JMSUILPort, uil);
				prop.setProperty (ConfigurationUtils.RMISSLPort, ssl);
				prop.setProperty (ConfigurationUtils.HTTPPort, http);
				prop.setProperty (ConfigurationUtils.HTTPSPort, https);
				prop.setProperty (ConfigurationUtils.SERVER_BIND_ADDRESS, adresseIp);
		    	prop.store(stream, null);
			}
		}
		catch(Exception ex){
			saveFailed = true;
			log.error("Error while saving configuration ", ex);
		}

	}
	private void setHttpsPort(String txthttps) {
    	if (txthttps == null || txthttps.length() == 0){
        	txthttps = "8281"; // default in case is was not set before
        }
    	https = txthttps;
	}
	private void setHttpPort(String txthttp) {
    	if (txthttp == null || txthttp.length() == 0){
        	txthttp = "8280"; // default in case is was not set before
        }
    	http = txthttp;
	}
	private void setRmiSslPort(String txtssl) {
    	if (txtssl == null || txtssl.length() == 0){
        	txtssl = "8244"; // default in case is was not set before
        }
    	ssl = txtssl;
	}
	private void setUilPort(String txtuil) {
    	if (txtuil == null || txtuil.length() == 0){
        	txtuil = "8250"; // default in case is was not set before
        }
    	uil = txtuil;
	}
	private void setRmiPort(String txtrmi) {
    	if (txtrmi == null || txtrmi.length() == 0){
        	txtrmi = "8240"; // default in case is was not set before
        }
    	rmi = txtrmi;
	}
	private void setJndiPort(String txtjndi) {
    	if (txtjndi == null || txtjndi.length() == 0){
        	txtjndi = "8230"; // default in case is was not set before
        }
    	jndi = txtjndi;
	}
	/*---------------------------------------------------------
	 |   setIpAddress 
	 *--------------------------------------------------------*/
	/**
	 * set the new ip address
	 */
	public void setIpAddress(String txtip) {
		if ((txtip == null) || (txtip.length()==0)){
			txtip = _local.getResourceString("NOT_SET");
			DNSName="";
		}
		adresseIp = txtip;
		if ( !( txtip.equals(_local.getResourceString("NOT_SET")) ) ) {
			DNSName = getDNSNameForSelected();
		}
	}
	/*---------------------------------------------------------
	 |   recupInetAddress 
	 *--------------------------------------------------------*/
	 /**
	  * Return bindAddress
	  * @return bindAddress
	  */
	public InetAddress recupInetAddress(){
		//Le stocker dans un attribut
		try{
			String myIP = adresseIp;
			if (myIP!=null){
				bindAddress = InetAddress.getByName(myIP);
			}
		} catch (UnknownHostException e) {
			//l IP n'existe pas
			bindAddress = null;
			log.debug("Error loading ip address", e);
		}
		return bindAddress;
	}
	/*---------------------------------------------------------
	 |   recupPort 
	 *--------------------------------------------------------*/
	/**
	 * Return the ports 
	 * @return int :  jndi, rmi, uil, ssl, http, https
	 *          
	 */
	public int[] recupPort(){
		int[] port = {Integer.valueOf(jndi).intValue(), Integer.valueOf(rmi).intValue(), Integer.valueOf(uil).intValue(), 
				      Integer.valueOf(ssl).intValue(), Integer.valueOf(http).intValue(), Integer.valueOf(https).intValue()};
		return port;
	}


	/*---------------------------------------------------------
	 |   getDNSNameForSelected 
	 *--------------------------------------------------------*/
	/**
	 * Return the DNS name of the selected ip address
	 * @return String DNS name of adresseIp
	 */
	private String getDNSNameForSelected(){
		return IPHelper.getDNSNameForIP(adresseIp);
	}
/*---------------------------------------------------------
 |   isSauvable 
 | rmi, uil, ssl, jnd, http, https
 *--------------------------------------------------------*/	
	/**
	 * If some ports are empty, there is a network problem, 
	 * return false
	 * else return true
	 * @return boolean  
	 */
	public boolean isSauvable(){
		int compteur = 0;
		if (jndi.equals("")) compteur++;
		if (rmi.equals("")) compteur++;
		if (uil.equals("")) compteur++;
		if (ssl.equals("")) compteur++;
		if (http.equals("")) compteur++;
		if (https.equals("")) compteur++;
		boolean sauv;
		if (compteur == 0){
			sauv = true;
			
		}else{
			sauv = false;
		}
		return sauv;
	}	

	@Override
	public void initialize(ConfigurationEntry entry) {
    	this.configEntry = entry;
    	loadFromStream(null);
	}
	
	/**
	 * 
	 * @return HTTPPort
	 */
	public String getHttp() {
		return http;
	}
	/**
	 * set the new HTTPPort entered in the form
	 * @param http 
	 */
	public void setHttp(String http) {
		this.http = http;
	}
	/**
	 * 
	 * @return HTTPSPort
	 */
	public String getHttps() {
		return https;
	}
	/**
	 * set the new HTTPSPort entered in the form 
	 * @param https
	 */
	public void setHttps(String https) {
		this.https = https;
	}
	/**
	 * 
	 * @return JNDIPort
	 */
	public String getJndi() {
		return jndi;
	}
	/**
	 * set the new JNDIPort entered in the form
	 * @param textjndi
	 */
	public void setJndi(String textjndi) {
		this.jndi = textjndi;
	}
	/**
	 * 
	 * @return RMIPort
	 */
	public String getRmi() {
		return rmi;
	}
	/**
	 * set the new RMIPort entered in the form
	 * @param textrmi
	 */
	public void setRmi(String textrmi) {
		this.rmi = textrmi;
	}
	/**
	 *  
	 * @return RMISSLPort
	 */
	public String getSsl() {
		return ssl;
	}
	/**
	 * set the new RMISSLPort entered in the form
	 * @param textssl
	 */
	public void setSsl(String textssl) {
		this.ssl = textssl;
	}
	/**
	 * 
	 * @return JMSUILPort
	 */
	public String getUil() {
		return uil;
	}
	/**
	 * set the new JMSUILPort entered in the form
	 * @param textuil
	 */
	public void setUil(String textuil) {
		this.uil = textuil;
	}

	/**
	 * @return bindAddressIP
	 */
	public String getAdresseIp() {
		return adresseIp;
	}
	/**
	 * set the new bindAddress entered in the form
	 * @param adresseIp
	 */
	public void setAdresseIp(String adresseIp) {
		this.adresseIp = adresseIp;
	}
	/**
	 * @return the DNS name
	 */
	public String getDNSName() {
		return DNSName;
	}
	/**
	 * set the DNS name
	 * @param name
	 */
	public void setDNSName(String name) {
		DNSName = name;
	}
	public Component getConfigurationComponent() {
		return null;
	}


    @Override
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
    	Vector<ValidationElement> errors = new Vector<ValidationElement>();
    	log.info("Testing the ports");
		int serverStatus = ConfigurationUtils.getServiceStatus();
		
		// at that moment the test is not blocking, so we test all otions
		// first check the IPv4 addresses found on this machine
		if ( !iPv4AddressesFound() ){
			String title = "Network configuration";
			String desc = "No IPv4 address found. To use vCO please configure an IPv4 address.";
			configEntry.createWarningValidationElement(errors, title, desc);
		}
		// second check the Bind address
		try {
			if (_local.getResourceString("NOT_SET").equalsIgnoreCase(adresseIp)){
				String title = "Network configuration not set";
				String desc = "Your network interface is not yet defined";
				configEntry.createErrorValidationElement(errors, title, desc);		        			
			}
			else if ( !validateLocalIPAddress() ) {// test if the bind address is an address of this machine
				String title = "Network Bind IP Address is wrong";
				String desc = "Your network IP address binding is not a localhost IP address";
				configEntry.createErrorValidationElement(errors, title, desc);	
			}
			if(jndi.length()==0){
				String title = "Network configuration not set";
				String desc = "Your network ports are not yet defined";
				configEntry.createErrorValidationElement(errors, title, desc);		        			
			}
			// * check if used ports are reserved ports
			if ( !validateJbossPorts() ) {
				String title = "Network configuration";
				
				StringBuffer ports = new StringBuffer();
	            for(int j = 0; j < jbossPorts.length; j++) {
	                ports = ports.append(jbossPorts[j]+" ");
	            }
	            String desc = "Ports "+ ports + "are reserved for internal use";

				configEntry.createErrorValidationElement(errors, title, desc);	
			}
			else{

				int[] port = recupPort();
				int compteur = 0;
			
				boolean free1 = ChoosePortsHelper.checkPort(recupInetAddress(), port[0]);
				if (!free1 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (JNDI) : " + port[0], _local.getResourceString("TEST_PORT_NOT_FREE"));
					compteur ++;
				}
				boolean free2 = ChoosePortsHelper.checkPort(recupInetAddress(), port[1]);
				if (!free2 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (RMI) : " + port[1], _local.getResourceString("TEST_PORT_NOT_FREE"));
					compteur ++;
				}
				boolean free3 = ChoosePortsHelper.checkPort(recupInetAddress(), port[2]);
				if (!free3 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (Messaging) : " + port[2], _local.getResourceString("TEST_PORT_NOT_FREE"));
					compteur ++;
				}
				boolean free4 = ChoosePortsHelper.checkPort(recupInetAddress(), port[3]);
				if (!free4 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (Data-SSL) : " + port[3], _local.getResourceString("TEST_PORT_NOT_FREE"));
					compteur ++;
				}
				boolean free5 = ChoosePortsHelper.checkPort(recupInetAddress(), port[4]);
				if (!free5 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (HTTP) : " + port[4], _local.getResourceString("TEST_PORT_NOT_FREE"));
				}
				boolean free6 = ChoosePortsHelper.checkPort(recupInetAddress(), port[5]);
				if (!free6 && serverStatus < 2){
					configEntry.createInfoValidationElement(errors, "IP Port (HTTPS) : " + port[5], _local.getResourceString("TEST_PORT_NOT_FREE"));
				}
				//* either none or all of the first four ports should be in use
				if (compteur != 0 && compteur != 4){
					String title = "Inconsistency in free network ports";
					String desc = "Some of the network ports are free, the others not, this is clearly an inconsistency in your server configuration";
					configEntry.createErrorValidationElement(errors, title, desc);			        	
				}
			}
			
		} catch(Exception ex){
			String title = "Configuration corrupted";
			String desc = "Your configuration file is corrupted";
			log.error(ex);
			configEntry.createErrorValidationElement(errors, title, desc);
		}
		
    	return errors;
    }
	
	/*---------------------------------------------------------
	 |   validateJbossPorts 
	 | Reserved Ports
	 | 4445
	 | 4446
	 *--------------------------------------------------------*/
    /**
     * Test if one or more ports are reserved for internal use
     */
    protected boolean validateJbossPorts(){
    	int[] port = recupPort();

    	for (int i =0; i<port.length; i++){
    		for (int j=0; j<jbossPorts.length; j++){
    			if (port[i] == jbossPorts[j]){
    				return false;
    			}
    		}
    	}
    	return true;
    } 
    
	/*---------------------------------------------------------
	 |   validateLocalIPAddress 
	 |    ;bindAddressIP
	 *--------------------------------------------------------*/
    /**
     * test if bindAddress is an address of the localhost
     */
    protected boolean validateLocalIPAddress(){
       	String myIP = adresseIp;
    	if (myIP != null){
    		String[] ips = IPHelper.getIPAddresses();
    		for ( String ip : ips ){
    			if (ip.equalsIgnoreCase(myIP)){
    				return true;
    			}
    		}
    	}
    	return false;
    } 

	/**
	 * Return true if there is an Ipv4 address in the server
	 */
    protected boolean iPv4AddressesFound(){
    		String[] ips = IPHelper.getIPAddresses();
    		for ( String ip : ips ){
    			if (!ip.equalsIgnoreCase("127.0.0.1") && !ip.equalsIgnoreCase("0.0.0.0")){
    				return true;
    			}
    		}
    	return false;
    } 
	 /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveState() {
    	try {
          saveToStream(null);
          return !saveFailed;
    	}
    	catch (Exception e){
    		log.error(e);
    	}
    	return false;
    }

    /**
     * {@inheritDoc}
     */
    public void revertState() {
    	loadFromStream(null);
    }

    /**
     * {@inheritDoc}
     */
    public void didSelectElement() {

    }

    /**
     * {@inheritDoc}
     */
    public void didDeselectElement() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void willStartValidation() {

    }

    /**
     * {@inheritDoc}
     */
    public void didEndValidation() {

    }

    /**
     * Apply the changes of the configuration entry
     */   
    protected void applyChanges() {
    	configEntry.applyChanges();
    }

    /**
     * Don't use an Accessory component
     */
	public Component getAccessoryComponent() {
		return null;
	}
	
	
	/**
	 * Get the certificate from a remote url
	 * @param The server url to get the certificate from
	 * @return String containing the error message
	 */
	public String doGetCertificateRemote(String url)
	{
		if (!url.startsWith("https://")){
			url = "https://" + url;
		}
        try {
	        SSLCertificateGetter getter = new SSLCertificateGetter(url);
	        Certificate[] cetrs = getter.getPeerCertificates();
	        
	        if (cetrs != null){
		        for (Certificate cert : cetrs){
		            addCertificateToKeyStore(cert);
	    			log.info("Imported certificate from " + cert.getType() + " into dunes keystore");
		        }
	        }
	        else{
    			log.warn("No certificate imported " + url);
	        	return "No certificate was imported";
	        }
	}
	catch (Exception e){
		if (e instanceof UnknownHostException){
			log.warn("Cannot reach " + url, e);
			return "Cannot reach " + url;
		}
		else{
			log.warn(e);
			return e.getMessage();
		}
		
	}
		return null;
	}
	
	/**
	 * Returns a list of X509Certificates which are present in the
	 * cached keystore. Only certificates whose alias starts with "ssl:" are returned.
	 * 
	 * @return A list of the certificates found in the keystore.
	 */
	public List<X509Certificate> getCertificates() {
		List<X509Certificate> certificates = new Vector<X509Certificate>();
		
		DunesSecurityCache cache = DunesSecurityCache.getInstance();
		KeyStore keyStore = cache.getKeyStore();
		
		try {
			Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String a = aliases.nextElement();
				Certificate cert = keyStore.getCertificate(a);
				if (cert instanceof X509Certificate)
				{
					if (a.toLowerCase().startsWith("ssl:") ) //get only ssl certs
					{
						X509Certificate x509cert = (X509Certificate)cert;						
						certificates.add(x509cert);
					}
				}
			}
		} catch (KeyStoreException e) {
    		log.error(e);		
		}
	
		return certificates;
	}
	
	/**
	 * Returns a list of Object[] <br>
	 * For each ssl certificate the Object[] contains the information values
	 * of the certificate, followed by:<br>
	 * date from<br>
	 * date to<br>
	 * alias (used by the keystore)
	 * 
	 * @return A list of the certificates found in the keystore.
	 */
	public List<Object[]> getCertificateValues() {
		List<Object[]> certificates = new Vector<Object[]>();
		
		DunesSecurityCache cache = DunesSecurityCache.getInstance();
		KeyStore keyStore = cache.getKeyStore();
		
		try {
			Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String a = aliases.nextElement();
				Certificate cert = keyStore.getCertificate(a);
				if (cert instanceof X509Certificate)
				{
					if (a.toLowerCase().startsWith("ssl:") ) //get only ssl certs
					{
						X509Certificate x509cert = (X509Certificate)cert;						

						String [] values = CertificateAttributeViewHelper.getInformationValues(x509cert);
						Object [] values2 = new Object[values.length + 3];
						int i=0;
						for (i=0 ; i < values.length ; i++){
							values2[i] = values[i];
						}
						values2[i++] = DateFormat.getDateInstance().format(x509cert.getNotBefore());
						values2[i++] = DateFormat.getDateInstance().format(x509cert.getNotAfter()); 
						values2[i++] = a;

						certificates.add(values2);
					}
				}
			}
		} catch (Exception e) {
    		log.error(e);		
		}
		return certificates;
	}

	/**
	 * Add the certificate to keystore
	 * @param File containing the certificate to add
	 */
	public boolean addCertificate(File file)
	{
		try {
			FileInputStream certIs = new FileInputStream(file);
			X509Certificate cert;
			try {
				cert = (X509Certificate )
				CertificateFactory.getInstance("X509").generateCertificate(certIs);
			} finally {
				certIs.close();
			}
	        addCertificateToKeyStore(cert);
		}
		catch (Exception e){
			log.warn("Error saving Certificate from webform", e);
			return false;
		}
		log.info("Imported certificate from webform into dunes keystore");
		return true;
	}
	
	private void addCertificateToKeyStore(Certificate cert)throws  KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		String ksName;
		ksName  = ConfigurationUtils.getFichierKeystore();
		if (!(new File(ksName)).exists()){
			ksName = System.getProperty("java.home") + "/lib/security/jssecacerts";
		}
		
		char[] ksPassword = DunesSecurityCache.KEYSTORE_PASSWORD.toCharArray();

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream ksis = new FileInputStream(ksName);
		try {
			keyStore.load(ksis,ksPassword );
		} finally {
			ksis.close();
		}
		
		String alias = "ssl:_imported_";
		String rootAlias = new String(alias);

		// find a free alias
		int cnt=1;
		while (keyStore.getCertificate(alias)!=null){
			alias = rootAlias + "_" + cnt;
			cnt++;
		}
		keyStore.setCertificateEntry(alias, cert);
		FileOutputStream ksOs = new FileOutputStream(ksName, false);
		try {
			keyStore.store(ksOs, ksPassword);
			ksOs.flush();
		} finally {
			ksOs.close();
		}
		
		// Reinitialize the JSSEACertsCache
		DunesSecurityCache cache = DunesSecurityCache.getInstance();
		cache.refreshCache();
	}
	
	/**
	 * Delete a certificate from the keystore
	 * @param alias of the certificate to be deleted
	 * @return the error message, or null if no error occurred
	 */
      
    public String removeSelectedCertificate(String cert) {
    	String error = null;
        try {
        	String ksName;
        	ksName = ConfigurationUtils.getFichierKeystore();
        	if (!(new File(ksName)).exists()){
        		ksName = System.getProperty("java.home") + "/lib/security/jssecacerts";
        	}
        	log.debug("deleteCertificateToKeyStore: using keystore " + ksName);

        	char[] ksPassword = DunesSecurityCache.KEYSTORE_PASSWORD.toCharArray();

        	KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        	FileInputStream ksis = new FileInputStream(ksName);
        	try {
        		keyStore.load(ksis,ksPassword );
        	} finally {
        		ksis.close();
        	}

       		if (cert != null){
       			keyStore.deleteEntry(cert);
       			FileOutputStream ksOs = new FileOutputStream(ksName, false);
       			try {
       				keyStore.store(ksOs, ksPassword);
       				ksOs.flush();
       			} finally {
       				ksOs.close();
       			}
       			log.info("Deleted certificate with alias" + cert + " from dunes keystore");
                // Reinitialize the JSSEACertsCache
                DunesSecurityCache cache = DunesSecurityCache.getInstance();
                cache.refreshCache();
       		}
        }
        catch (Exception e){
    		log.error("Error deleting certificate", e);
    		error = e.getLocalizedMessage();
        }
        return error;
    }

}
