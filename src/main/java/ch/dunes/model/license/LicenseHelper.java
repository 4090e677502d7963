/*
 * Checks the server's serial number with the licensecheck library and turns the resulting
 * attributes into display properties. License elements come from a JdbcLicenseWarden filtered by
 * target. The license string of the first one goes to a VMOLicenseChecker reading files under a
 * licenses subdirectory of the given path. The result is either the validated attributes or the
 * server type name. getProperties maps attributes to labelled text, and generateDescription
 * formats a LicenseElement for display.
 */
package ch.dunes.model.license;

import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.ExpirationDateHelper;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.SerialNumException;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jboss.logging.Logger;

public class LicenseHelper {
	private Logger log = Logger.getLogger(this.getClass().getName());

	private JdbcLicenseWarden jdbcLicenseWarden = null;
	
	private String dlfPath = "";

	/*************************************
	 * CONSTRUCTOR
	 *************************************/
	public LicenseHelper(JdbcLicenseWarden jdbcLicenseWarden, String dlfPath) throws LicenseException {
		try {
			this.jdbcLicenseWarden = jdbcLicenseWarden;
			// Appends the separator and licenses, so 'data' on Unix becomes 'data/licenses'.
			this.dlfPath = dlfPath + File.separator + "licenses";
		} catch (Exception ex) {
			log.fatal("Unable to retrieve JdbcLicenseWarden", ex);
			throw new LicenseException("Unable to retrieve the VMO server license");
		}
	}

	/*************************************
	 * CLASS METHODS
	 *************************************/
	public LicenseAttributes checkLicense()
			throws LicenseException, DLFException, SerialNumException {
		LicenseAttributes attributes = null;
		// An empty or null result from the warden means no license and fails at once, before any
		// check runs.
		Collection<LicenseElement> licenses = jdbcLicenseWarden.getLicenseElementsForTarget("vCO server");
		if (licenses == null || licenses.size() == 0) {
			throw new LicenseException("No vCO License available");
		}
		// Extra licenses only log a warning; the one checked is the first element the collection's
		// iterator returns.
		if (licenses.size() > 1) {
			log.warn("VMO Licensing mode allows only one vCO License");
		}
		attributes = checkLicense(licenses.toArray(new LicenseElement[0])[0].getLicenseString());
		return attributes;
	}
	
	/**
	 * Builds a new checker on each call, so the files under dlfPath are read again every time;
	 * SerialNumException covers null results and editions the checker does not accept.
	 */
	public LicenseAttributes checkLicense(String serialNumber) throws DLFException, SerialNumException {
		LicenseAttributes attributes = null;
		VMOLicenseChecker checker = new VMOLicenseChecker(dlfPath);
		attributes = checker.checkLicense(serialNumber);
		return attributes;
	}
	
	/**
	 * Same lookup as checkLicense() but asks for the server type, so the set holds exactly one
	 * display name or the call throws.
	 */
	public Set<String> getLicensedServerTypes() throws LicenseException, DLFException, SerialNumException {
		Set<String> serverTypes = new HashSet<String>();
		Collection<LicenseElement> licenses = jdbcLicenseWarden.getLicenseElementsForTarget("vCO server");
		if (licenses == null || licenses.size() == 0) {
			throw new LicenseException("No vCO License available");
		}
		if (licenses.size() > 1) {
			log.warn("VMO Licensing mode allows only one vCO License");
		}
		String key = licenses.toArray(new LicenseElement[0])[0].getLicenseString();
		VMOLicenseChecker checker = new VMOLicenseChecker(dlfPath);
		serverTypes.add(checker.getServerTypeFromLicense(key).getDisplayName());
		return serverTypes;
	}
	
	/**
	 * Edition, product name, version and type are copied as-is; setProperty throws
	 * NullPointerException if any of them is null.
	 */
	public Properties getProperties(LicenseAttributes attributes) {
		Properties properties = new Properties();
		
		properties.setProperty("Product name", attributes.getProductName());
		properties.setProperty("Product version", attributes.getProductVersion());
		properties.setProperty("License type", attributes.getLicenseType());
		properties.setProperty("License edition", attributes.getLicenseEdition());
		
		// Support level codes
		switch(attributes.getSupport()) {
		case 0:
			properties.setProperty("Support", "None");
			break;
		case 1:
			properties.setProperty("Support", "Platinum");
			break;
		case 2:
			properties.setProperty("Support", "Gold");
			break;
		case 3:
			properties.setProperty("Support", "Silver");
			break;
		// Support codes outside 0 to 3 leave the Support key out instead of storing a placeholder.
		default:
			break;
		}
		
		try {
			// A null date from the helper means no expiration. A DLFException leaves the
			// Expiration key out after printing the trace, and the other properties are still
			// returned.
			GregorianCalendar expirationDate = ExpirationDateHelper.getExpirationDate(attributes.getEpoch(), attributes.getIssueDate(), attributes.getExpiration());
			if (expirationDate == null) {
				properties.setProperty("Expiration", "Permanent license");
			} else {
				properties.setProperty("Expiration", expirationDate.getTime().toString());
			}
		} catch (DLFException ex) {
			ex.printStackTrace();
		}
		
		if (attributes.getLicenseEdition().equals("vc") || 
			attributes.getLicenseEdition().equals("vcEval") ||
			attributes.getLicenseEdition().equals("vcExpress") ||
			attributes.getLicenseEdition().equals("vcEssentials")) {
			
			// Player is the default; a comma-separated enable attribute holding the exact token
			// woe switches to Server, so 'abc,woe' gives Server but 'abc, woe' does not, since
			// tokens are not trimmed.
			String vcoMode = "Player";
			String enable = (String) attributes.getExtendedAttributes().get("enable");
			if (enable != null) {
				String[] values = enable.split(",");
				for(int i = 0; i < values.length; i++) {
					if (values[i].equals("woe")) {
						vcoMode = "Server";
						break;
					}
				}
			}
			properties.setProperty("vCenter Orchestrator mode", vcoMode);
		}
		
		return properties;
	}
	
	/**
	 * Unlike GenericLicenseManager.generateDescriprion, the text starts with the serial number;
	 * serial ABC, owner O, no target and no properties give 'Serial number : ABC\nLicense owner :
	 * O'.
	 */
	public static void generateDescription(LicenseElement license) {
		StringBuffer desc = new StringBuffer("Serial number : " + license.getLicenseString());
		desc.append("\nLicense owner : " + license.getOwner());
		if (license.getPluginTarget() != null) {
			desc.append("\nTarget : " + license.getPluginTarget());
		}
		Properties props = license.getProperties();
		
		if (props != null) {
			Enumeration<?> e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = props.getProperty(key);
				desc.append("\n" + key + " : " + value);
			}
		}
		license.setLicenseDescription(desc.toString());
	}
}
