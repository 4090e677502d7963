/*
 * Validates a serial number with the licensecheck library against files in dlfPath and classifies
 * it. Both public methods run checkSerial and pass the attributes to one private classifier. It
 * rejects null results and editions other than the three listed, then returns SERVER when the
 * enable extended attribute lists woe and PLAYER otherwise. checkLicense discards that type and
 * returns the attributes, while getServerTypeFromLicense returns the type.
 */
package ch.dunes.model.license;

import ch.dunes.model.annotation.VSOServerType;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFFileFactory;
import com.vmware.licensecheck.ILicenseChecker;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumException;

import java.util.HashMap;

import org.jboss.logging.Logger;

public class VMOLicenseChecker {

	private Logger log = Logger.getLogger(this.getClass().getName());

	private String dlfPath = "";

	private final String VC_LICENSE_EDITION_STANDARD = "vc";
	private final String VC_LICENSE_EDITION_EXPRESS = "vcExpress";
	private final String VC_LICENSE_EDITION_ESSENTIALS = "vcEssentials";

	public VMOLicenseChecker(String dlfPath) {
		this.dlfPath = dlfPath;
	}

	public VSOServerType getServerTypeFromLicense(String licenseKey) throws DLFException, SerialNumException {
		LicenseAttributes attributes = null;
		ILicenseChecker lc = new LicenseChecker();
		// A new checker and file factory are made for each call, so no state carries over between
		// checks.
		attributes = lc.checkSerial(licenseKey, new DLFFileFactory(this.dlfPath));
		return getServerTypeFromLicenseAttributes(attributes);
	}

	public LicenseAttributes checkLicense(String licenseKey) throws DLFException, SerialNumException {
		LicenseAttributes attributes = null;
		ILicenseChecker lc = new LicenseChecker();
		attributes = lc.checkSerial(licenseKey, new DLFFileFactory(this.dlfPath));
		// Validates the license edition, throws if it is not a VC license
		getServerTypeFromLicenseAttributes(attributes);
		return attributes;
	}
	
	private VSOServerType getServerTypeFromLicenseAttributes(LicenseAttributes attributes) throws SerialNumException {
		if (attributes == null) {
			throw new SerialNumException("Invalid License for VMO-Server: invalid VC License");
		}
		
		String licenseEdition = attributes.getLicenseEdition();
		// The edition comparison is exact and case-sensitive, and licenseEdition must be non-null
		// for equals to be called on it.
		boolean vc = (licenseEdition.equals(VC_LICENSE_EDITION_STANDARD) || licenseEdition.equals(VC_LICENSE_EDITION_EXPRESS) || licenseEdition.equals(VC_LICENSE_EDITION_ESSENTIALS));
		if (!vc) {
			throw new SerialNumException("Invalid license for VMO-Server: invalid VC license.");
		}
	
		// Missing extended attributes or a missing enable entry fall through to PLAYER rather than
		// failing; tokens are compared untrimmed, so 'x,woe' matches and 'x, woe' does not.
		HashMap extendedAttributes = attributes.getExtendedAttributes();
		if (extendedAttributes != null) {
			String enable = (String) extendedAttributes.get("enable");
			if (enable != null) {
				String[] values = enable.split(",");
				for(int i = 0; i < values.length; i++) {
					if (values[i].equals("woe")) {
						return VSOServerType.SERVER;
					}
				}
			}
		} 
		
		return VSOServerType.PLAYER;
	}
}
