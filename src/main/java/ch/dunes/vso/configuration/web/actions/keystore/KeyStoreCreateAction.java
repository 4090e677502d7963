/*
 * Creates a new key store from a distinguished name entered in a web form. prepare fetches the key
 * store element from the "certificate" entry and loads the ISO 3166 country list for the selector.
 * The form fields arrive through setters whose annotations declare XWork field validation. execute
 * refuses any '+' in the name fields, builds an X509Name from the non-empty fields and hands it to
 * the key store element. An empty result string becomes a notice, and any other result becomes an
 * error message.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.model.Iso3166CountryList;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.opensymphony.xwork2.validator.annotations.Validation;
import com.opensymphony.xwork2.validator.annotations.ValidatorType;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

@Validation
public class KeyStoreCreateAction extends BaseAction implements ModelDriven<Object> {
	private static Logger log = Logger.getLogger(KeyStoreCreateAction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Set in prepare; execute calls createKeyStore on it and getModel returns it.
	 */
	private Config_KeyStore ck = null;
	// common name
	private String commonName;
	// organization
	private String organization;
	// organizational unit
	private String organizationalUnit;
	// list of countries
	private Iso3166CountryList.ISO3166Element[] countries;
	// the in the web ui selected country
	private String selectedCountry;
	// result of the currect action
	private String createResult;
	
	public void prepare() throws Exception {
		super.prepare();
		this.setHasTabs(false);
		VSOConfiguration vc = super.getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
		this.ck= (Config_KeyStore) ce.getConfigElement();
		// A fresh country array is built on each prepare to fill the selector; the chosen code
		// comes back through setSelectedCountry.
		this.countries = new Iso3166CountryList().getElementArray();
	}

	public String input () throws Exception {
		return super.input();
	}
	
	public String execute() throws Exception {
		log.debug("Executing KeyStoreCreateAction");
		// The base result is discarded; the outcome depends only on the checks below.
		super.execute();
		
		// In X.509 string names '+' joins multi-valued RDNs, so it is refused in these fields. The
		// test is indexOf >= 0, so a '+' in any position, the first included, is caught here.
		if ( ( commonName != null && commonName.indexOf("+") >= 0 ) || ( organization != null && organization.indexOf("+") >= 0 ) || ( organizationalUnit != null && organizationalUnit.indexOf("+") >= 0 ) ){
			this.addMessage(Message.ERROR, this.getText("keystore.create.error.text"));
			return "error";
		}
		
		// Common name is the only field execute itself requires. When it is null or empty, the
		// else branch reports a plain save failure. Organization, unit and country are each added
		// only when they are non-empty.
		if ( commonName != null && commonName.length() > 0 ){
			Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
			Vector<String> values = new Vector<String>();
			oids.add(X509Name.CN);
			values.add(commonName);
			if ( organization != null && organization.length() > 0 ){
				oids.add(X509Name.O);
				values.add(organization);
			}
			if ( organizationalUnit !=null && organizationalUnit.length() >0 ) {
				oids.add(X509Name.OU);
				values.add(organizationalUnit);
			}
			if ( selectedCountry != null && selectedCountry.length() > 0 ){
				oids.add(X509Name.C);
				values.add(selectedCountry);
			}
			// build the x509name
			X509Name name;
			// OIDs and values are parallel vectors in the order CN, O, OU, C. For example, common
			// name "server1", an empty organization, unit "Ops" and country "CH" give oids [CN,
			// OU, C] and values [server1, Ops, CH]. An exception from the X509Name constructor is
			// shown with its message instead of propagating.
			try {
				name = new X509Name(oids, values);
			} catch(Exception ex){
				this.addMessage(Message.ERROR, this.getText("keystore.create.save.failure") + " Error: " + ex.getMessage());
				return "error";
			}
			// createKeyStore reports through its return value: an empty string means success, and
			// any other text is shown after the failure message.
			createResult = ck.createKeyStore(name);
			if ( createResult.length() > 0 ) {
				this.addMessage(Message.ERROR, this.getText("keystore.create.save.failure") + " Error: " + createResult);
				return "error";
			}
		} else {
			this.addMessage(Message.ERROR, this.getText("keystore.create.save.failure"));
			return "error";
		}
		this.addMessage(Message.NOTICE, this.getText("keystore.create.save.success"));
		return "success";
	}
	
	public Object getModel() {
		return this.ck;
	}


	public Iso3166CountryList.ISO3166Element[] getCountries() {
		return countries;
	}

	public void setCountries(Iso3166CountryList.ISO3166Element[] countries) {
		this.countries = countries;
	}

	public String getCommonName() {
		return commonName;
	}

	@RequiredStringValidator(type = ValidatorType.FIELD,
			message = "Common name is required.")
	@StringLengthFieldValidator(type = ValidatorType.FIELD, minLength = "6", message = "Common name needs to be at least 6 characters long.")
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganization() {
		return organization;
	}

	@RequiredStringValidator(type = ValidatorType.FIELD,
			message = "Organization is required.")
	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	@RequiredStringValidator(type = ValidatorType.FIELD,
			message = "Organizational unit is required.")
	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getSelectedCountry() {
		return selectedCountry;
	}

	/**
	 * The value is the code of the country chosen in the UI and becomes the C attribute when
	 * non-empty.
	 */
	@RequiredStringValidator(type = ValidatorType.FIELD,
			message = "Country unit is required.")
	public void setSelectedCountry(String selectedCountry) {
		this.selectedCountry = selectedCountry;
	}

	public String getCreateResult() {
		return createResult;
	}

	public void setCreateResult(String createResult) {
		this.createResult = createResult;
	}

}
