/*
 * Backs the keystore configuration page: it reads the database settings file, probes the database
 * host, and builds a KeyStoreManager over a JDBC-stored keystore. The manager is loaded when the
 * keystore exists and initialised otherwise. refresh then derives, from the manager's self
 * certificate, the labels, the certificate property table and the boolean flags that say which
 * actions (create, import, export, CSR, import reply) are offered. _is_init gates
 * loadConfiguration so the work runs once until revertState or loadFromStream clear it. Every
 * action method builds a fresh manager through getKeystoreManager rather than keeping one.
 * initialize must run first, because error reporting goes through _config.
 */
package ch.dunes.vso.configuration.web.commons.keystore;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.crypto.KeyStorePasswordSource;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.net.InetAddressChecker;
import ch.dunes.util.Localizator;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Gestion du keystore local
 * 
 */
public class Config_KeyStore implements ConfigurationElement {

  static Localizator _local = new Localizator(Config_KeyStore.class
      .getClassLoader(),
      "ch/dunes/vso/configuration/web/commons/resources/Configuration");

  private static Logger log = Logger.getLogger(Config_KeyStore.class);

  /**
   * Localized header label to certificate value, filled by refresh from
   * CertificateAttributeViewHelper; reset to an empty table at the start of every refresh.
   */
  private java.util.Properties _cert_props;
  private String _signed;
  private String _self_cert;
  private boolean _import_keystore;
  private boolean _export;
  private boolean _gencsr;
  private boolean _import_crt;
  private boolean _create;
  /**
   * Certificates imported under "CERT"; only assigned when a self certificate exists, so it
   * otherwise keeps its earlier value or stays null.
   */
  private X509Certificate[] _certs;
  /**
   * Set in the finally block of getKeystoreManager's second phase, so a database probe failure
   * leaves it false and the next load retries.
   */
  private boolean _is_init;

  private ConfigurationEntry _config;

  /**
   * Constructeur
   * 
   */
  public Config_KeyStore() {
  }

  /**
   * Returns at once once initialised; otherwise builds a manager and updates labels and flags,
   * turning refresh failures into a validation error.
   */
  public void loadConfiguration(Vector<ValidationElement> errors) {

    if (_is_init)
      return;
    KeyStoreManager mgr = getKeystoreManager(errors);
    try {
      refresh(mgr);
    }
    catch (Exception e) {
      log.error("loadConfiguration() --> " + e);
      _config.createErrorValidationElement(errors, "Error in certificate",
          e.getMessage());
    }
  }

  /**
   * Works in two phases. First it parses the database XML for host and port and probes that
   * address; any failure there records an error, disables all actions and returns null. Then it
   * opens the datasource, wraps it in a JDBC keystore with a fixed password source, and loads or
   * initialises the manager.
   */
  protected KeyStoreManager getKeystoreManager(Vector<ValidationElement> errors) {

    InputStream is = null;
    try {
      is = new FileInputStream(ConfigurationUtils.getFichierDBXml());
      DBFactory factory = new DBFactory(true);
      DB_Generic db = factory.load(is);
      InetAddress hostAddr = InetAddress.getByName(db.getHost());
      // Vérifie que la base de donnée est active
      InetAddressChecker.isReachable(hostAddr, Integer.parseInt(db.getPort()));
    }
    catch (Exception e) {
      log.error("getKeystoreManager() --> " + e);
      _config.createErrorValidationElement(errors,
          "Error in certificate database", e.getMessage()
              + ", check database configuration");
      disableAll();
      return null;
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
          log.error("getKeystoreManager() --> " + e);
        }
      }
    }

    DatasourceConnectionFromXmlFile dsConnection = null;
    KeyStoreManager mgr = null;
    try {
      DatasourceInformation info = new DatasourceInformation(ConfigurationUtils
          .getFichierDBXml());
      dsConnection = new DatasourceConnectionFromXmlFile(info);
      dsConnection.getConnection();
      KeyStoreDatasource ds = new JdbcKeystore(dsConnection);
      KeyStorePasswordSource pds = new SimplePasswordSource("dunesks");

      if (mgr == null) {
        mgr = new KeyStoreManager(pds, ds);
        // An existing stored keystore is loaded; otherwise a new empty one is initialised.
        if (ds.keyStoreExists()) {

          mgr.load();
        }
        else {

          mgr.init();
        }
      }
    }
    catch (SQLException ex) {
      log.error("getKeystoreManager() --> " + ex);
      _config.createErrorValidationElement(errors,
          "Error in certificate database", ex.getMessage()
              + ", check database configuration");
      disableAll();
    }
    catch (FileNotFoundException ex) {
      // A missing file disables the actions without logging or adding a validation error.
      disableAll();
    }
    catch (Exception ex) {
      log.error("getKeystoreManager() --> " + ex);
      _config.createErrorValidationElement(errors,
          "Error while loading configuration", ex.getMessage());
      disableAll();
    }
    finally {
      // Marks the element initialised whatever the outcome of this phase, and closes the
      // connection used to open the keystore.
      _is_init = true;
      if (dsConnection != null) {
        dsConnection.close();
      }
    }
    return mgr;
  }

  /**
   * Distinguishes three states. With no manager, or a manager without a self certificate, only
   * creating or importing a keystore is offered. With a self certificate, export and reply import
   * are offered, and CSR generation only when isTrusted returns true. Any exception disables every
   * action and is rethrown wrapped.
   */
  protected void refresh(KeyStoreManager mgr) throws Exception {
    try {
      _cert_props = new java.util.Properties();
      if (mgr != null) {
        X509Certificate selfCert = mgr.getSelfCertificate();
        if (selfCert != null) {
          _create = false;
          _import_keystore = false;
          _export = true;
          if (mgr.isTrusted(selfCert)) {
            _signed = _local.getResourceString("CERTIFICATE_NOT_SIGNED");
            _gencsr = true;
            _import_crt = true;
          }
          else {
            _signed = _local.getResourceString("CERTIFICATE_SIGNED");
            _gencsr = false;
            _import_crt = true;
          }

          String[] keys = CertificateAttributeViewHelper.getInformationKeys();
          String[] values = CertificateAttributeViewHelper
              .getInformationValues(selfCert);
          // Pairs labels and values by index; the length check guards against a shorter value
          // array.
          for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            if (values.length > i) {
            String v = values[i];
            _cert_props.setProperty(k, v);
            }
          }
          
          X509Name selfName = new X509Name(selfCert.getSubjectX500Principal()
              .getName());
          // Yields a label such as "CN=host, O=Org  [from <start date> to <end date>]", with dates
          // in the default locale format.
          String name = selfName
              + "  [from "
              + DateFormat.getDateInstance().format(selfCert.getNotBefore())
              + " to "
              + DateFormat.getDateInstance().format(selfCert.getNotAfter())
              + "]";
          _self_cert = name;
          _certs = mgr.getAllImportedCertificates("CERT");
        }
        else {
          _self_cert = _local.getResourceString("CERTIFICATE_NOT_CREATE");
          _signed = "";
          _create = true;
          _import_keystore = true;
          _gencsr = false;
          _import_crt = false;
          _export = false;
        }
      }
      else {
        _create = true;
        _import_keystore = true;
        _gencsr = false;
        _import_crt = false;
        _export = false;
        _self_cert = _local.getResourceString("CERTIFICATE_NOT_CREATE");
      }
    }
    catch (Exception ex) {
      log.error("refresh() --> " + ex);
      disableAll();
      throw new Exception(ex);
    }
  }

  /**
   * Clears the five action flags but leaves the labels and the property table unchanged.
   */
  private void disableAll() {
    _create = false;
    _import_keystore = false;
    _gencsr = false;
    _import_crt = false;
    _export = false;
  }

  /**
   * A null password is passed through with the flag set to false; the manager's result stream is
   * returned as is.
   */
  public OutputStream exportKeyStore(String password)
      throws KeyStoreException, KeyStoreManagerException, IOException {
    KeyStoreManager mgr = getKeystoreManager(null);
    if (mgr == null)
      throw new KeyStoreException("No keystore available, check database configuration");
    OutputStream os = mgr.exportKeyStoreToFOS(password, password != null);
    loadConfiguration(null);
    return os;
  }

  /**
   * Writes the manager's signing request as PEM into memory. pem.close must come before
   * toByteArray so the writer's buffered text reaches the byte stream.
   */
  public ByteArrayInputStream exportCSR() throws KeyStoreException,
      KeyStoreManagerException, IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    PEMWriter pem = new PEMWriter(new OutputStreamWriter(out));
    KeyStoreManager mgr = getKeystoreManager(null);
    pem.writeObject(mgr.createCertificateSigningRequest());
    pem.close();

    ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
    loadConfiguration(null);
    return is;
  }

  /**
   * refresh runs in finally so the flags reflect the keystore state even when the import throws.
   */
  public void importKeyStore(File inputFile, String password) throws Exception {
    KeyStoreManager mgr = getKeystoreManager(null);
    try {
      mgr.importKeyStore(inputFile.getAbsolutePath(), password,
          password != null);
    }
    finally {
      refresh(mgr);
    }
  }

  /**
   * A null file does nothing. Every certificate in the file, such as a full chain, is parsed and
   * handed to the manager, and the stream is closed whether or not installation succeeds.
   */
  public void importCertificateSigningReply(File inputFile)
      throws FileNotFoundException, CertificateException, KeyStoreException,
      KeyStoreManagerException {

    if (inputFile != null) {
      BufferedInputStream fos = new BufferedInputStream(new FileInputStream(
          inputFile.getAbsolutePath()));
      try {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certs = fact.generateCertificates(fos);
        KeyStoreManager mgr = getKeystoreManager(null);
        if (mgr == null)
          throw new KeyStoreException("No keystore available, check database configuration");
        mgr.installCertificateSigningReply(certs);
      }
      finally {
        try {
          fos.close();
        }
        catch (IOException e) {
          log.error("importCertificateSigningReply() --> " + e);
        }
      }
    }
  }

  /**
   * Creates and saves a keystore for the given subject name. Returns an empty string on success or
   * the exception message on failure, so callers test for an empty result.
   */
  public String createKeyStore(X509Name x500Name) {

    StringBuffer messageBuffer = new StringBuffer();
    try {
      KeyStoreManager mgr = getKeystoreManager(null);
      mgr.create(x500Name);
      mgr.save();

    }
    catch (Exception ex) {
      messageBuffer.append(ex.getMessage());
      log.error("createKeyStore() --> " + ex);
    }

    return messageBuffer.toString();
  }

  @Override
  public void initialize(ConfigurationEntry entry) {
    _config = entry;
    loadConfiguration(null);
  }

  @Override
  public void saveToStream(OutputStream outStream) {

  }

  @Override
  public void loadFromStream(InputStream inStream) {

    if (inStream != null)
      _is_init = false;
    loadConfiguration(null);
  }

  @Override
  public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
    Vector<ValidationElement> errors = new Vector<ValidationElement>();
    try {
      KeyStoreManager mgr = getKeystoreManager(null);
      if (mgr != null) {
        X509Certificate selfCert = mgr.getSelfCertificate();
        if (selfCert != null) {
          if (mgr.isTrusted(selfCert)) {
            _config
                .createInfoValidationElement(
                    errors,
                    _local.getResourceString("CERTIFICATE_NOT_SIGNED"),
                    "Your server certificate is not signed by a root authority");
          }
        }
        else {
          _config.createErrorValidationElement(errors, _local
              .getResourceString("CERTIFICATE_NOT_CREATE"),
              "No valid certificate found on the server");
        }
      }
      else {
        _config.createErrorValidationElement(errors, _local
            .getResourceString("CERTIFICATE_NOT_CREATE_TEXT"),
            "Create a certificate for your server !");
      }
      refresh(mgr);
    }
    catch (Exception ex) {
      log.error("validateConfiguration() --> " + ex);
      _config.createErrorValidationElement(errors, "Error in certificate", ex
          .getMessage());
    }
    return errors;
  }

  @Override
  public boolean saveState() {

    KeyStoreManager mgr = getKeystoreManager(null);
    if (mgr == null)
      return true;
    else {
      try {
        mgr.save();
      }
      catch (Exception ex) {
        log.error("saveState() --> " + ex);
        return false;
      }
    }
    return true;
  }

  /**
   * Clearing the flag forces loadConfiguration to rebuild labels and flags from the stored
   * keystore.
   */
  public void revertState() {

    _is_init = false;
    loadConfiguration(null);
  }

  public void didSelectElement() {
  }

  public void didDeselectElement() {
  }

  @Override
  public void willStartValidation() {
  }

  public void didEndValidation() {
  }

  protected void applyChanges() {
    // Delegates to the configuration entry supplied by initialize.
    _config.applyChanges();
  }

  /**
   * Null until the first refresh runs.
   */
  public Properties getCertProps() {
    return _cert_props;
  }

  public void setCertProps(Properties props) {
    _cert_props = props;
  }

  public String getSelfCertLabel() {
    return _self_cert;
  }

  public void setSelfCertLabel(String self_cert) {
    _self_cert = self_cert;
  }

  public String getSignedLabel() {
    return _signed;
  }

  public void setSignedLabel(String signed) {
    _signed = signed;
  }

  public boolean isCreateNewKeystore() {
    return _create;
  }

  public void setCreateNewKeystore(boolean create) {
    _create = create;
  }

  public boolean isExportKeyStore() {
    return _export;
  }

  public void setExportKeyStore(boolean export) {
    _export = export;
  }

  public boolean isGenerateCSR() {
    return _gencsr;
  }

  public void setGenerateCSR(boolean gencsr) {
    _gencsr = gencsr;
  }

  public boolean isImportCRT() {
    return _import_crt;
  }

  public void setImportCRT(boolean import_crt) {
    _import_crt = import_crt;
  }

  public boolean isImportKeystore() {
    return _import_keystore;
  }

  public void setImportKeystore(boolean import_keystore) {
    _import_keystore = import_keystore;
  }

  public boolean isLoaded() {
    return _is_init;
  }

  public void setLoaded(boolean is_init) {
    _is_init = is_init;
  }

  public X509Certificate[] getCerts() {
    return _certs;
  }

  public void setCerts(X509Certificate[] certs) {
    _certs = certs;
  }
}
