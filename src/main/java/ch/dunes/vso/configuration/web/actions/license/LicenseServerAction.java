/*
 * Serves the web configuration page for the server license, where the user either takes the
 * license from a vCenter Server connection or enters a serial number by hand. prepare loads the
 * "licenses" configuration entry and its Config_License model, which every action method then
 * reads and changes. input picks which mode to show and fills the form. vcLicenseSave and
 * manualLicenseSave persist the chosen mode to the license XML, and remove deletes one listed
 * license. A manual save checks the serial number's format, decodes it and checks it against
 * license definition files, then inserts it into the database before the XML is written.
 */
package ch.dunes.vso.configuration.web.actions.license;

import ch.dunes.model.license.LicenseElement;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.license.Config_License;

import com.opensymphony.xwork2.ModelDriven;
import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFFileFactory;
import com.vmware.licensecheck.IDLFFactory;
import com.vmware.licensecheck.ILicenseChecker;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumChecker;
import com.vmware.licensecheck.SerialNumException;
import com.vmware.vmo.webservice.licensecheck.LicenseHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class LicenseServerAction extends BaseAction implements ModelDriven<Config_License>{
	
	private static Logger log = Logger.getLogger(LicenseServerAction.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until input, vcLicenseSave or manualLicenseSave fills it from
	 * validateConfiguration.
	 */
	private List<ValidationElement> validationErrors =  null;
	private Config_License cl;
	private ConfigurationEntry ce;
	private Vector<ConfigurationEntry> dependencyErrors;
	private HashMap<Integer, String> licenseType ;
	/**
	 * -99 means the request chose no mode, so input falls back to the stored Config_License
	 * setting.
	 */
	private int licenseMode = -99;
	private List<LicenseElement> licenseElements;
	/**
	 * -99 means no row was selected; remove acts only when this is 0 or more.
	 */
	private int rowIndex = -99;
	/**
	 * These mode codes are also the keys of the licenseType map offered as choices on the page.
	 */
	private static int VC_LICENSE_MODE = 1;
	private static int DB_LICENSE_MODE = 2;
	private String licenseDescription;
	
	/**
	 * Sets up the state the action methods depend on: ce and cl from the shared configuration,
	 * licenses read from the XML file, the mode labels, and the current server license list.
	 */
	public void prepare() throws Exception{
		super.prepare();
		log.debug("Executing LicenseServerAction: prepare method");
		
		setSelectedTabName("serverLicense" );
		setTemplatePath("/WEB-INF/pages/license", "server_license.jsp" );
		
		VSOConfiguration vc = getConfig();
		ce = vc.getConfigurationEntry("licenses");
		cl = (Config_License) ce.getConfigElement();
		cl.loadLicensesFromXmlFile();
		
		licenseType =new HashMap<Integer, String>();
		licenseType.put(VC_LICENSE_MODE,  "Use vCenter Server license");
		licenseType.put(DB_LICENSE_MODE,  "Add vCenter Server license manually");
		
		//Refresh the license file
		cl.setLoaded(false);

		// Read after setLoaded(false) so that input and the save methods start from the list as it
		// now stands.
		licenseElements = cl.getServerLicense();
		
		setLicenseElements(licenseElements);

	}
	
	
	/**
	 * Chooses the mode, prepares the form fields, then validates the configuration so the page can
	 * show any errors; returns "depends" instead when the database mode has unmet dependencies.
	 */
	public String input() {
		log.debug("Executing LicenseServerAction: input method");
		
		//Sets to VC license mode by default only if licenses.xml file doesn't exist yet
		if ((!new File(ConfigurationUtils.getLicenseXml()).exists()) && (licenseElements.size() == 0) && 
				(licenseMode ==-99 )){
			// Example: on a first visit there is no licenses.xml, no license elements and mode
			// -99, so vCenter mode is preselected.
			setLicenseMode(VC_LICENSE_MODE);
		}
		
		

		// && binds tighter than ||, so this reads (no mode given AND stored config is vCenter) OR
		// vCenter mode requested; with mode -99 and isVcLicense false the database branch runs.
		if (licenseMode ==-99  && cl.isVcLicense() || (licenseMode==VC_LICENSE_MODE)){
			//VC License Mode
			setLicenseMode(VC_LICENSE_MODE);
			
			//Calculate license server description, or reset the connection fields
			if( cl.getUrl() != null && cl.getUrl().length()> 0 ){
				
				// The description is fetched only when a URL is stored; a LicenseException is just
				// logged, and the page renders without a description.
				try {
					LicenseHelper lh = new LicenseHelper();
					String licenseDesc = lh.getLicenseDescription();
					this.setLicenseDescription(licenseDesc);
				} catch (LicenseException e) {
					log.info("LicenseException" + e.getMessage());
				}
				
			}else{
				// With no URL stored, the connection fields are reset to empty credentials, port
				// 443, a secure channel and path /sdk, so the form shows these defaults.
				cl.setHost(null);
				cl.setPort("443");
				cl.setSecureChannel(true);
				cl.setPath("/sdk");
				cl.setUsername(null);
				cl.setPassword(null);
			}
			
		}else{
			//DB license
			setLicenseMode(DB_LICENSE_MODE);
			
			// Checks dependencies
	        dependencyErrors = this.checkDependencies(ce);
	        // Returning here skips validation and the clearing of the owner and serial fields
	        // below.
	        if (dependencyErrors.size() >0){
	        	setTemplatePath("/WEB-INF/pages", "depends.jsp");
	        	return "depends";
	        }
		}

		
		// Checks the form
		validationErrors = cl.validateConfiguration(ce);
		
        // Clear owner and serial fields in the form
        cl.setSerialNum(null);
        cl.setOwner(null);
        
		return SUCCESS;
	}
	
	/**
	 * Saves vCenter mode; the XML is written before validation, so it is saved even when
	 * validation then reports errors.
	 */
	public String vcLicenseSave( ) throws Exception {
		log.debug("Executing LicenseServerAction: vcLicenseSave method");
		
		boolean validURL = cl.updateUrlField();
		// A malformed URL returns "error" before anything is saved.
		if (!validURL){
			 addMessage(Message.ERROR, getText("error.malformed.url") + " " + cl.getUrl());
			 return "error";
		}
		
		cl.setVcLicense(true);
		cl.saveLicensesToXml();
        validationErrors = cl.validateConfiguration(ce);
        if (validationErrors.size() > 0){
            addMessage(Message.ERROR, getText("license.save.failure"));
        }else{
        	
        	//Remove manual license because vcLicense=true
        	if(licenseElements.size() > 0 ){
        		// Remove corresponding licence from the xml file and the db file
				LicenseElement licenseElement = licenseElements.get(0);
				try{
					// Only the first listed manual license, index 0, is removed.
					cl.removeSelectedLicense(licenseElement);
				}catch(Exception ex){
					addMessage(Message.ERROR, getText("license.remove.fail")+ex.getMessage());
					log.info("Failed to remove DB server license while saving VC license");
				}
        	}
        	
            // Added even after a failed removal, so the page can show both the error and this
            // notice.
            addMessage(Message.NOTICE, getText("license.save.success"));
        }
		return SUCCESS;
	}
	
	/**
	 * Saves manual mode; when a serial number is given it must pass every check and reach the
	 * database before the XML is written.
	 */
	public String manualLicenseSave( ) throws Exception {
		log.debug("Executing LicenseServerAction: manualLicenseSave method");
		
		// Owners longer than 30 characters are rejected before any database work.
		if(cl.getOwner().length() > 30){
			addMessage(Message.ERROR, getText("license.error.owner"));
			return "error";
		}
		
		// A blank serial skips the database steps and only switches to manual mode and saves the
		// XML.
		if ((cl.getSerialNum().trim().length() > 0)){
			DatasourceConnectionFromXmlFile dsConnection = null;
			try{
				DatasourceInformation dsInfo = null;
				try{
					// Connection settings come from the database XML file named by
					// ConfigurationUtils.
					dsInfo = new DatasourceInformation(ConfigurationUtils.getFichierDBXml());
				} catch (IOException e){
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + e.getMessage());
					throw new Exception(e);
				}
				dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
				
				try {
					// Opens a connection now so that a database failure is reported before the
					// serial number is checked.
					dsConnection.getConnection();
				} catch (Exception e) {
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + e.getMessage());
					throw new Exception(e);
				}
				
				JdbcLicenseWarden licenseWarden = new JdbcLicenseWarden(dsConnection);
				
				// The formatted serial is used only for the syntax check and the decode;
				// checkSerialNumber and the stored element use the raw cl.getSerialNum().
				String serialNum = SerialNumChecker.formatSerial(cl.getSerialNum());
				
				// Check serial number format
				if (!SerialNumChecker.checkSerialNumberSyntax(serialNum)) {
					// Each failed step adds a user message and then throws; the outer catch logs
					// it and returns "error", and finally closes the connection.
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + getText("license.save.error.serial.format") );
					throw new SerialNumException("Invalid Serial Number Format " + cl.getSerialNum());
				}
				
				// Check serial number validity
				LicenseElement licElement = null;
				try {
					// Decode the serial number to validate it
					SerialNumChecker.serialDecode(serialNum);
				} catch (SerialNumException e){
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + getText("license.save.error.serial.format") + " " + e.getMessage());
					throw new SerialNumException("Invalid Serial Number Format " + cl.getSerialNum());
				}
				
				//Checks the licence
				try{
					licElement = checkSerialNumber(licenseWarden);
				} catch (DLFException e) {
					// checkSerialNumber throws DLFException only for an expired license.
					addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.expired"));
					throw new Exception("License has expired "+cl.getSerialNum());
				}
				
				//Reject an invalid serial number
				if (licElement==null){
					// A null result means the serial did not pass the license check or the license
					// helper could not be built.
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + getText("license.save.error.serial") + " " + cl.getSerialNum());
					throw new Exception("Invalid serial number "+cl.getSerialNum());
				}
				
				// 	Add the license to the DB.  If fails, throws exception
				if (!licenseWarden.insertLicenseElement(licElement)) {
					addMessage(Message.ERROR, getText("license.save.error")+ ": " + getText("license.save.error.db"));
					throw new SerialNumException("Database error: impossible to add this license." + cl.getSerialNum());
				}
			}catch(Exception e){
				log.error(getText("license.save.error")+ ": "+ e.getMessage());
				return "error";
			}finally{
				if (dsConnection != null){
					dsConnection.close();
				}
			}	
		}
		
		// Reached only with a blank serial or after the license was inserted into the database.
		cl.setVcLicense(false);
		cl.saveLicensesToXml();
        validationErrors = cl.validateConfiguration(ce);
        if (validationErrors.size() > 0){
            addMessage(Message.ERROR, getText("license.save.failure"));
        }else{
        	
            addMessage(Message.NOTICE, getText("license.save.success"));
            
    		//Refresh the license file
    		cl.setLoaded(false);
    		licenseElements = cl.getServerLicense();
    		setLicenseElements(licenseElements);
        }
		return SUCCESS;
	}
	
	/**
	 * Reads the list again so rowIndex refers to the current order of server licenses; a negative
	 * index, including the -99 default, returns SUCCESS without changes.
	 */
	public String remove() throws Exception{
		log.debug("Executing LicenseRemoveAction");
		if( rowIndex >= 0){
			licenseElements = cl.getServerLicense();
			LicenseElement licenseElement = licenseElements.get(rowIndex);
			// Remove corresponding licence from the xml file and the db file
			try{
				cl.removeSelectedLicense(licenseElement);
				addMessage(Message.NOTICE, getText("license.remove.success"));
				//Refresh the license file
	    		cl.setLoaded(false);
	    		licenseElements = cl.getServerLicense();
	    		setLicenseElements(licenseElements);
			}catch(Exception ex){
				addMessage(Message.ERROR, getText("license.remove.fail")+ex.getMessage());
			}
		}
		return SUCCESS;
	}
	
	/**
     * Checks the serial number of the form as a server license.
     * 
     * @param licenseWarden
     * @return the license element, or null if the serial number is not valid
     * @throws DLFException if the license has expired
     */
    private LicenseElement checkSerialNumber(JdbcLicenseWarden licenseWarden) throws DLFException{
    	
    	ILicenseChecker licenseChecker = new LicenseChecker();
    	
    	boolean licenceValid = false;
    	boolean serverLicense = false;
    	long errorCode = 0;
    	String pluginName = null;
    	LicenseAttributes licAttr = null;
    	
    	// Check server license
    	try{
        	// License definition files are read from the licenses folder under the install path.
        	IDLFFactory dlfFactory = new DLFFileFactory(VSOPathConstants.getInstallPath() + "/licenses");
        	licAttr = licenseChecker.checkSerial(cl.getSerialNum(), dlfFactory );
        	licenceValid = true;
        	serverLicense = true;
    	}catch(DLFException e1){
    		// error code 4: expired license
    		if (e1.getErrorCode() == 4L){
    			errorCode = 4L;
    			log.error("License has expired for: " + cl.getSerialNum());
    		}
    	}catch(SerialNumException e1){
    		//ignored
    	}
    	// Outcomes: a valid serial continues, an expired one throws DLFException(4), and anything
    	// else returns null.
    	if (!licenceValid){
        	if (errorCode == 4L){
    			throw new DLFException(4L, "Expired license");
    		}else{
    			return null;
    		}
    	}
    	
    	// Create the license helper
    	ch.dunes.model.license.LicenseHelper licenseHelper = null;
    	try {
    		licenseHelper = new ch.dunes.model.license.LicenseHelper(licenseWarden, 
    				VSOPathConstants.getInstallPath());
    	} catch (LicenseException e) {
    		// Failure to build the helper is reported to the caller the same way as an invalid
    		// serial.
    		return null;
    	}
    	
    	// Get license properties
    	Properties licProps = licenseHelper.getProperties(licAttr);
    	
    	// Build the license element
    	LicenseElement licElement = new LicenseElement();
    	// The element takes the form's raw serial and owner, plus properties taken from the
    	// checked license attributes.
    	licElement.setLicenseString(cl.getSerialNum());
    	licElement.setOwner(cl.getOwner());
    	if(serverLicense){
    		licElement.setPluginTarget("vCO server");
    	}else{
    		licElement.setPluginTarget(pluginName);
    	}
    	licElement.setProperties(licProps);
    	
    	// Generate license description
    	licenseHelper.generateDescription(licElement);
    	
    	return licElement;
    }
    
	/**
	 * Returns the Config_License loaded in prepare, so ModelDriven binds request parameters onto
	 * that same object.
	 */
	@Override
	public Config_License getModel() {
		return cl;
	}


	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}


	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	/**
	 * Requires validationErrors to have been set by input or a save method first.
	 */
	public int getValidationErrorsSize(){
		return validationErrors.size();
	}


	public Vector<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}


	public void setDependencyErrors(Vector<ConfigurationEntry> dependencyErrors) {
		this.dependencyErrors = dependencyErrors;
	}


	public HashMap<Integer, String> getLicenseType() {
		return licenseType;
	}


	public void setLicenseType(HashMap<Integer, String> licenseType) {
		this.licenseType = licenseType;
	}


	public int getLicenseMode() {
		return licenseMode;
	}


	/**
	 * input overwrites this with the mode it resolves, so the page always receives either 1 or 2.
	 */
	public void setLicenseMode(int licenseMode) {
		this.licenseMode = licenseMode;
	}


	public List<LicenseElement> getLicenseElements() {
		return licenseElements;
	}


	public void setLicenseElements(List<LicenseElement> licenseElements) {
		this.licenseElements = licenseElements;
	}


	public int getRowIndex() {
		return rowIndex;
	}


	/**
	 * Set from the request to pick which entry of the server license list remove deletes.
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}


	public String getLicenseDescription() {
		return licenseDescription;
	}


	public void setLicenseDescription(String licenseDescription) {
		this.licenseDescription = licenseDescription;
	}
	
}
