/*
 * Web action that adds a license serial number to the database or removes a listed license,
 * working on the Config_License model of the "licenses" configuration entry. prepare sets ce and
 * cl, attaches the plugin configuration elements and the current plugin licenses, and selects the
 * plugin-license page; input, execute and remove all dereference ce and cl, so prepare must run
 * first. execute checks dependencies, owner length and serial syntax, then opens a datasource
 * connection from the database XML file. checkSerialNumber then matches the serial first against
 * the server's license files and then against each plugin's DLF list, and the JDBC warden inserts
 * the resulting element. Every failure adds a user message and ends in "error"; remove deletes the
 * row chosen through rowIndex.
 */
package ch.dunes.vso.configuration.web.actions.license;

import ch.dunes.model.license.LicenseElement;
import ch.dunes.model.license.LicenseHelper;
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
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import com.opensymphony.xwork2.ModelDriven;
import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFFileFactory;
import com.vmware.licensecheck.DLFListFactory;
import com.vmware.licensecheck.IDLFFactory;
import com.vmware.licensecheck.ILicenseChecker;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumChecker;
import com.vmware.licensecheck.SerialNumException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class LicenseAction extends BaseAction implements ModelDriven<Config_License> {

	private static Logger log = Logger.getLogger(LicenseAction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by cl.validateConfiguration in input and execute and null before that, so
	 * getValidationErrorsSize needs one of those to have run first.
	 */
	private List<ValidationElement> validationErrors = null;
	/**
	 * Exposed through getModel, so form fields such as serial number and owner are bound onto this
	 * configuration element rather than onto the action.
	 */
	private Config_License cl;
	private List<LicenseElement> licenseElements;
	private ConfigurationEntry ce;
	/**
	 * Entries returned by checkDependencies; a non-empty result diverts input and execute to the
	 * dependency page before anything else happens.
	 */
	private Vector<ConfigurationEntry> dependencyErrors;

	// Selected row id
	private int rowIndex = -99;

	public void prepare() throws Exception {
		super.prepare();
		log.debug("Executing LicenseAction: prepare method");
		VSOConfiguration vc = getConfig();
		// The configuration element of this entry is expected to be a Config_License; the cast
		// fails otherwise.
		ce = vc.getConfigurationEntry("licenses");
		cl = (Config_License) ce.getConfigElement();
		cl.setLoaded(false);

		cl.setPluginList(vc.getSdkLoader().getAllConfigurationElements());

		cl.setLoaded(false);
		licenseElements = cl.getPluginLicenses();
		this.setLicenseElements(licenseElements);
		this.setSelectedTabName("pluginLicense");
		this.setTemplatePath("/WEB-INF/pages/license", "plugin_license.jsp");
	}

	public String input() throws Exception {
		log.debug("Executing LicenseAction: input method");

		/**
		 * Check Dependencies with other configs
		 */
		dependencyErrors = checkDependencies(ce);
		// Any unmet dependency short-circuits here, so the license form is never rendered while
		// another configuration is incomplete.
		if (dependencyErrors.size() > 0) {
			this.setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}

		String result = super.input();

		// Validation runs before serial number and owner are cleared, so it sees the model as it
		// was bound.
		validationErrors = cl.validateConfiguration(ce);

		// We do not want to keep the serial number and owner in the input page
		cl.setSerialNum(null);
		cl.setOwner(null);

		return result;
	}

	public String execute() {

		log.debug("Executing LicenseSaveAction");

		/**
		 * Check Dependencies with other configs
		 */
		dependencyErrors = checkDependencies(ce);
		if (dependencyErrors.size() > 0) {
			this.setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}

		// Owners longer than 30 characters are rejected before any database work; for example a
		// 31-character owner returns "error" with no connection opened. getOwner must not be null
		// here.
		if (cl.getOwner().length() > 30) {
			addMessage(Message.ERROR, getText("license.error.owner"));
			return "error";
		}

		// Initialize database connection
		DatasourceConnectionFromXmlFile dsConnection = null;

		// Each failure inside this block first records a user message and then throws, so the
		// single catch below only logs and returns "error"; the finally closes the connection on
		// success and failure alike.
		try {

			DatasourceInformation dsInfo = null;
			try {
				dsInfo = new DatasourceInformation(ConfigurationUtils.getFichierDBXml());
			} catch (IOException e) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + e.getMessage());
				throw new Exception(e);
			}
			dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
			try {
				// The connection is opened up front so an unreachable database is reported before
				// any serial checks run.
				dsConnection.getConnection();
			} catch (Exception e) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + e.getMessage());
				throw new Exception(e);
			}

			// Open database license warden
			JdbcLicenseWarden licenseWarden = new JdbcLicenseWarden(dsConnection);

			// Check the syntax of the serial number
			String serialNum = SerialNumChecker.formatSerial(cl.getSerialNum());
			// The syntax check runs on the formatted serial, while the messages and
			// checkSerialNumber use the raw cl.getSerialNum().
			if (!SerialNumChecker.checkSerialNumberSyntax(serialNum)) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.serial.format"));
				throw new SerialNumException("Invalid Serial Number Format " + cl.getSerialNum());
			}
			// Decode the serial number
			LicenseElement licElement = null;
			try {
				// The decoded value is discarded; the call only rejects a serial that passes the
				// syntax check but cannot be decoded.
				SerialNumChecker.serialDecode(serialNum);
			} catch (SerialNumException e) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.serial.format") + " " + e.getMessage());
				throw new SerialNumException("Invalid Serial Number Format " + cl.getSerialNum());
			}

			// checkSerialNumber reports an expired license by throwing DLFException and an
			// unrecognised serial by returning null, and the two cases get different messages.
			try {
				// Serial number syntax is valid, we can try and get its
				// properties
				licElement = this.checkSerialNumber(licenseWarden);
			} catch (DLFException e) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.expired"));
				throw new Exception("License has expired " + cl.getSerialNum());
			}

			if (licElement == null) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.serial") + " " + cl.getSerialNum());
				throw new Exception("Invalid serial number " + cl.getSerialNum());
			}
			// Save into database
			if (!licenseWarden.insertLicenseElement(licElement)) {
				addMessage(Message.ERROR, getText("license.save.error") + ": " + getText("license.save.error.db"));
				throw new SerialNumException("Database error: impossible to add this license." + cl.getSerialNum());
			}

		} catch (Exception e) {
			// The user-facing message was already added where the exception was thrown, so only
			// the log entry is written here.
			log.error(getText("license.save.error") + ": " + e.getMessage());
			return "error";
		} finally {
			// Release database connection
			if (dsConnection != null) {
				dsConnection.close();
			}
		}

		// Validation
		validationErrors = cl.validateConfiguration(ce);

		// Validation runs after the insert, so a stored license can still be followed by the
		// failure message while the action returns "success".
		if (validationErrors.size() > 0) {
			addMessage(Message.ERROR, getText("license.save.failure"));
		} else {
			addMessage(Message.NOTICE, getText("license.save.success"));
		}
		return "success";
	}

	/**
	 * Tries to decode the serial number
	 * 
	 * @param licenseWarden
	 *            Warden plugged on the database
	 * @return null if the license string is invalid, license element otherwise
	 * @throws DLFException
	 *             if the license has expired
	 */
	private LicenseElement checkSerialNumber(JdbcLicenseWarden licenseWarden) throws DLFException {
		// Two stages: the server's license files under the install path's licenses folder first,
		// then each plugin's valid DLF list in plugin order; the first factory whose checkSerial
		// returns without throwing wins. Error code 4 from any attempt is remembered so that, when
		// nothing accepts the serial, expiry is reported instead of plain invalidity.
		ILicenseChecker licenseChecker = new LicenseChecker();
		boolean licenceValid = false;
		boolean serverLicense = false;
		long errorCode = 0;
		String pluginName = null;

		LicenseAttributes licAttr = null;
		try {
			// First we check if it is a license for the server
			IDLFFactory dlfFactory = new DLFFileFactory(VSOPathConstants.getInstallPath() + "/licenses");
			licAttr = licenseChecker.checkSerial(cl.getSerialNum(), dlfFactory);
			// Acceptance is detected by checkSerial returning without an exception.
			licenceValid = true;
			serverLicense = true;
		} catch (DLFException e1) {
			// Error code 4: expired license
			if (e1.getErrorCode() == 4L) {
				errorCode = 4L;
				log.error("License has expired for: " + cl.getSerialNum());
			}
		} catch (SerialNumException e1) {
		}

		// Now we check all plugins
		if (!licenceValid) {
			// Only reached when the server files did not accept the serial; any non-DLF exception
			// from a plugin is swallowed so the loop moves on to the next plugin.
			for (PluginConfigurationElement plugin : cl.getPluginList()) {
				try {
					IDLFFactory iFactory = new DLFListFactory(plugin.getValidDLFs());
					licAttr = licenseChecker.checkSerial(cl.getSerialNum(), iFactory);
					licenceValid = true;
					pluginName = plugin.getPluginName();
					break;
				} catch (DLFException e) {
					if (e.getErrorCode() == 4L) {
						errorCode = 4L;
						log.error("License has expired for: " + cl.getSerialNum());
					}
				} catch (Exception e) {
				}

			}
		}

		// Neither plugins or server seem to be able to validate this serial
		// number so we assume it is not a valid serial number
		if (!licenceValid) {
			// Example: the server files fail with code 4 and no plugin accepts, so DLFException(4)
			// is thrown; had no attempt produced code 4, the result would be null.
			if (errorCode == 4L) {
				throw new DLFException(4L, "Expired license");
			}
			return null;
		}

		// Extract the license values to store
		LicenseHelper licenseHelper = null;
		try {
			// A helper that cannot be built yields null, which execute reports as an invalid
			// serial.
			licenseHelper = new LicenseHelper(licenseWarden, VSOPathConstants.getInstallPath());
		} catch (LicenseException e) {
			return null;
		}

		// licAttr comes from whichever factory accepted the serial.
		Properties licProps = licenseHelper.getProperties(licAttr);

		// Generate the license element
		LicenseElement licElement = new LicenseElement();
		// The stored string is the raw input, not the formatted serial that execute checked for
		// syntax.
		licElement.setLicenseString(cl.getSerialNum());
		licElement.setOwner(cl.getOwner());
		// A server match gets a fixed server target; otherwise the accepting plugin's name is the
		// target.
		if (serverLicense)
			licElement.setPluginTarget("vCO server");
		else
			licElement.setPluginTarget(pluginName);
		licElement.setProperties(licProps);

		LicenseHelper.generateDescription(licElement);

		return licElement;
	}

	/**
	 * Invalidate the selected license
	 * 
	 * @return "success"
	 */
	public String remove() throws Exception {
		log.debug("Executing LicenseRemoveAction");

		// The default of -99 means no row was chosen, so nothing is removed and "success" is still
		// returned.
		if (rowIndex >= 0) {
			// The index is resolved against cl.getLicenses() and must lie within that list.
			licenseElements = cl.getLicenses();
			LicenseElement licenseElement = licenseElements.get(rowIndex);
			try {
				cl.removeSelectedLicense(licenseElement);
				addMessage(Message.NOTICE, getText("license.remove.success"));
			} catch (Exception ex) {
				addMessage(Message.ERROR, getText("license.remove.fail") + ex.getMessage());
			}
		}
		return "success";
	}

	public Config_License getModel() {
		return cl;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize() {
		return validationErrors.size();
	}

	public List<LicenseElement> getLicenseElements() {
		return licenseElements;
	}

	public void setLicenseElements(List<LicenseElement> licenseElements) {
		this.licenseElements = licenseElements;
	}

	public Vector<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}

	public void setDependencyErrors(Vector<ConfigurationEntry> dependencyErrors) {
		this.dependencyErrors = dependencyErrors;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
