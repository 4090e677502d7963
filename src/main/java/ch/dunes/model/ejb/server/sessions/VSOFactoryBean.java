/*
 * Stateful session bean that serves as one client session's server-side facade. ejbCreate
 * authenticates the caller (internal token or LDAP login), builds a server descriptor from the
 * bind address, opens a JMS connection with a publisher on a single topic, and creates one helper
 * per object family; the helpers share that publisher and a HomeObjectsHolder. Most business
 * methods log a trace line and forward to one of those helpers, while the license checks, keystore
 * operations, LDAP searches and locking calls are handled here. The helpers, LDAP invoker, locking
 * service and JMS connection are transient: ejbPassivate and ejbRemove close the connection, and
 * ejbActivate rebuilds everything from the serialized user, server object, holder and session id.
 * Non-internal sessions are recorded in the shared VSOFactorySessionInfo statistics at create and
 * adjusted again at remove.
 */
package ch.dunes.model.ejb.server.sessions;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.ejb.util.AbstractSessionBean;
import ch.dunes.locking.ILockingService;
import ch.dunes.locking.LockingException;
import ch.dunes.locking.LockingInfo;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.server.helper.AccessRightsFactoryHelper;
import ch.dunes.model.ejb.server.helper.AuthorizationFactoryHelper;
import ch.dunes.model.ejb.server.helper.ConfigFactoryHelper;
import ch.dunes.model.ejb.server.helper.ConfigurationElementFactoryHelper;
import ch.dunes.model.ejb.server.helper.CustomPropertyFactoryHelper;
import ch.dunes.model.ejb.server.helper.DebuggerFactoryHelper;
import ch.dunes.model.ejb.server.helper.DunesObjectJMSHelper;
import ch.dunes.model.ejb.server.helper.HomeObjectsHolder;
import ch.dunes.model.ejb.server.helper.PackageFactoryHelper;
import ch.dunes.model.ejb.server.helper.PackageImportFactoryHelper;
import ch.dunes.model.ejb.server.helper.ResourceElementFactoryHelper;
import ch.dunes.model.ejb.server.helper.SDKModulesHelper;
import ch.dunes.model.ejb.server.helper.TaskFactoryHelper;
import ch.dunes.model.ejb.server.helper.VSOFactoryHelper;
import ch.dunes.model.ejb.server.helper.WebViewFactoryHelper;
import ch.dunes.model.ejb.server.helper.WorkflowFactoryHelper;
import ch.dunes.model.ejb.util.VSOFactorySessionInfo;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.util.VSOLoginHelper;
import ch.dunes.model.util.invokers.LdapCenterInvoker;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewContent;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.LicenseException;
import ch.dunes.util.UUID;
import ch.dunes.util.UserToken;

import com.vmware.vmo.licensecheck.ejb.client.ILicenseCheckerWs;
import com.vmware.vmo.licensecheck.ejb.client.LicenseCheckerWs;
import com.vmware.vmo.licensecheck.ejb.client.LicenseCheckerWsHome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.LoginException;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.jboss.logging.Logger;

/** 
 *  @ejb.bean
 *   name="vco/VSOFactory" 
 *   type="Stateful" 
 *   view-type="both"
 *   transaction-type="Container"
 *   jndi-name="vco/VSOFactory"
 *   local-jndi-name="vco/VSOFactory"
 *
 *  
 *  @ejb.resource-ref 
 *   res-ref-name="jdbc/VSODB"
 *   res-type="javax.sql.DataSource"
 *   res-auth="Container"
 *   res-sharing-scope="Shareable"
 *   jndi-name="java:/DefaultDS"
 *
 *
 *
 * @ejb.security-identity use-caller-identity=""
 * 
 * @ejb.ejb-ref 
 *   ejb-name="vco/VSOFectorySLSB" 
 *   view-type="both"
 *   ref-name="vco/VSOFectorySLSB" 
 *   jndi-name="vco/VSOFectorySLSB"
 *
 * @jonas.ejb-ref 
 *   ejb-name="vco/VSOFectorySLSB" 
 *   jndi-name="vco/VSOFectorySLSB"
 * 
 *   
 * @ejb.ejb-ref
 *   ejb-name="vco/ConfigurationElementFactorySLSB"
 *   view-type="both"
 *   ref-name="vco/ConfigurationElementFactorySLSB"
 *   jndi-name="vco/ConfigurationElementFactorySLSB"
 *   
 * @jonas.ejb-ref
 *   ejb-name="vco/ConfigurationElementFactorySLSB"
 *   jndi-name="vco/ConfigurationElementFactorySLSB"
 *   
 * @jonas.ejb-ref
 *    ejb-name="vco/AccessRightsFactorySLSB"
 *    jndi-name="vco/AccessRightsFactorySLSB"
 *  
 * @ejb.transaction
 *    type="Supports"
 *   
 */
public class VSOFactoryBean extends AbstractSessionBean implements SessionBean, IVSOFactory 
{
	/**
	 * Logger named after the runtime class, so a subclass would log under its own name. It carries
	 * the per-call trace lines, the debug lines around the lifecycle, and the warnings and errors
	 * raised on failures.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());

	// Main bean attributes
	private HomeObjectsHolder homeObjectsHolder = null;
	/**
	 * The authenticated user for the whole session, set once in ejbCreate. It is a VSOInternalUser
	 * for internal tokens and otherwise the result of the LDAP login. It is not transient, so it
	 * survives passivation and is handed again to the VSOFactoryHelper that ejbActivate rebuilds.
	 */
	private VSOUser vsoUser = null;
	/**
	 * Describes the server host by its DNS name. It is built once at create and passed to most
	 * helpers, so createServerObject must run before initNonSerializable. Being non-transient, the
	 * same instance is reused after activation.
	 */
	private ServerDunesObject serverObject = null;
	/**
	 * Assigned lazily by getSessionID and fixed from then on. It keys the SDK session, the JMS
	 * helper and the session statistics, and because it is not transient it stays the same across
	 * passivation and activation.
	 */
	private String sessionID = null;
	
	// Private helpers
	private transient ConfigFactoryHelper configHelper = null;
	/**
	 * Transient helpers and service handles. They are not kept on passivation and are all
	 * recreated together by initNonSerializable, so any helper added to this bean must also be
	 * built there or it will be unusable after activation.
	 */
	private transient VSOFactoryHelper vsoHelper = null;	
	/**
	 * Serves the workflow, workflow token, sub-workflow token, workflow input and workflow
	 * category calls.
	 */
	private transient WorkflowFactoryHelper workflowHelper = null;
	private transient TaskFactoryHelper taskHelper = null;
	private transient AccessRightsFactoryHelper accessRightsHelper = null;
	private transient WebViewFactoryHelper webViewHelper = null;
	private transient PackageFactoryHelper packageHelper = null;
	/**
	 * Unlike the other helpers, this one is built without the holder or the JMS helper. Most of
	 * its calls receive this session's id, which is why ejbCreate opens the SDK session through it
	 * and ejbRemove destroys that session again.
	 */
	private transient SDKModulesHelper sdkModulesHelper = null;
	private transient PackageImportFactoryHelper packageImportHelper = null;
	private transient CustomPropertyFactoryHelper customPropertyHelper = null;
	private transient ConfigurationElementFactoryHelper configElementHelper = null;
	private transient ResourceElementFactoryHelper resElementHelper = null;
	private transient AuthorizationFactoryHelper authHelper = null;
	private transient DebuggerFactoryHelper debuggerHelper = null;
	/**
	 * Used only by the four LDAP lookup methods, which turn its DunesMBeanException into a null
	 * result with a warning.
	 */
	private transient LdapCenterInvoker ldapCenter = null;
	
	// Private
	private transient ILockingService lockingService = null;

	/**
	 * The only JMS object kept in a field. The session and producer made from it are held by the
	 * JMS helper, and closing a JMS connection also closes its sessions and producers, so this is
	 * the single handle that passivation, removal and failed creation must close.
	 */
	private transient Connection m_jmsConnection;
	
	// Shared to internal connection
	private boolean isInternalConnection;
		
	/**
	 * @ejb.create-method
	 * @ejb.permission                 unchecked="true"
     * 
	 */
	public void ejbCreate(UserToken user, boolean isInternal) 
	throws CreateException, RemoteException, DunesServerException, LoginException
	{
		// The steps run in a fixed order: authenticate, apply the smart-client policy, build the
		// server object and holder, open JMS and the helpers, and only then start the SDK session.
		// The SDK helper does not exist until initNonSerializable has run, so moving the SDK step
		// earlier would fail on a null field.
		try
		{
            // Stored first so that ejbRemove, which touches the session statistics only for
            // non-internal sessions, sees the same flag that decided whether this create counted
            // the session.
            isInternalConnection = isInternal;
			// A null token is logged with an empty user name instead of failing here; it then
			// takes the LDAP path, because instanceof is false for null.
			log.debug("--VSOFactory initializing... [for user '"+(user!=null?user.getUserName():"")+"']");
			
			// Internal tokens skip LDAP entirely and get a VSOInternalUser, so the smart-client
			// check below asks that object for admin rights.
			if (isInternalUser(user))
				vsoUser = new VSOInternalUser();
			else
			{
                // The LDAP login can return null or a user without an LDAP entry. Both cases
                // become a LoginException here, so the caller sees a login failure instead of a
                // session with no real user behind it.
                vsoUser = new VSOLoginHelper().loginLdap(user);
                // The null test comes first so getLdapUser is never called on a null user.
                if (vsoUser==null || vsoUser.getLdapUser()==null)
                    throw new LoginException("User not found (see server logs)");
			}
			
			// Check if this is a regular connection and if smart client are enabled 
	        if (!isInternal && isSmartClientDisable() && !vsoUser.hasAdminRights())
	        {
            	// Rejection applies only when all three hold: the connection is not internal, the
            	// system property reads true, and the user lacks admin rights. Administrators can
            	// therefore still connect while the policy is on.
            	log.info("Smart client connection is disabled by server security policy. To enable it, remove the system property 'com.vmware.o11n.smart-client-disabled' or set it to false");
            	// Thrown before any JMS resource exists. The DunesServerException handler below
            	// still calls closeJmsConnectionQuietly, which closes nothing while the connection
            	// field is null.
            	throw new DunesServerException("Smart client connection is disabled by server security policy");
            }
			
			// Create server object
			serverObject = createServerObject();
			
			// Init internal state from database/jndi
			homeObjectsHolder = new HomeObjectsHolder();
			// Must follow the server object and holder assignments, since the helpers built here
			// receive them. It also fixes the session id through getSessionID before the SDK
			// session below is created with that id.
			initNonSerializable();
			
			// Init sdk session
			sdkModulesHelper.createSDKSession(getSessionID(), getVSOUser().getInputUserToken());
			
			// Reached only after login, the policy check, JMS setup and SDK session creation have
			// all succeeded.
			log.debug("--VSOFactory initialized [for user '"+(vsoUser!=null?vsoUser.getDisplayName():"")+"'] and session '" + sessionID + "'");
			
			// Increment total sessions
			if (!isInternalConnection)
			{
			    // The counters are static fields shared by every bean instance, so they are
			    // changed under the class lock; without it, concurrent creates could lose
			    // increments.
			    synchronized (VSOFactorySessionInfo.class)
			    {
			        // Each counted create raises both totals by one. Internal connections never
			        // reach this block, so for example two client sessions and one internal
			        // connection leave activeSessions two higher.
			        VSOFactorySessionInfo.totalSessions++;
			        VSOFactorySessionInfo.activeSessions++;
			    }
			    // Records the session id against the user's display name, or "Unknown" when no
			    // user is set.
			    VSOFactorySessionInfo.addSession(sessionID,vsoUser!=null?vsoUser.getDisplayName():"Unknown");
			}
		}
		catch(LoginException loginEx)
		{
			// This path does not close the JMS connection; the login failures raised above all
			// happen before initNonSerializable opens it. The exception is rethrown unchanged so
			// the client sees the login error itself.
			log.error("Unable to login (Ex: "+loginEx +")");
			
			throw loginEx;
		}
		catch (DunesServerException ex) {
			// Closing quietly keeps a failure during close from replacing the DunesServerException
			// being rethrown, which keeps its own message, such as the smart-client refusal.
			closeJmsConnectionQuietly();
			throw ex;
		}
		catch(Exception ex)
		{
			// Any other failure, from a lookup, JMS or the SDK session, is logged here with its
			// stack trace and replaced by a generic message, so the client never receives the
			// internal exception.
			log.error("Unable to create the VSOFactory session bean",ex);
			// Releases a connection that initNonSerializable may have opened before the failure
			// occurred.
			closeJmsConnectionQuietly();
			throw new DunesServerException("Could not connect to server, please check install/configuration settings");
		}
	}
		
	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 * @ejb.permission                 unchecked="true"
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		// Closes the JMS connection before the container stores the bean. The transient helpers
		// are simply dropped, and ejbActivate builds them again.
		try {
			log.debug("--VSOFactoryBean - ejbPassivate called [for user '" + (vsoUser != null ? vsoUser.getDisplayName() : "") + "'] and session '" + sessionID + "'");
			// The superclass hook runs before the connection is closed.
			super.ejbPassivate();
			deactivateNonSerializable();
		}
		catch(Exception ex)
		{
			// Failures are logged and not rethrown, so passivation goes ahead even when closing
			// the connection fails.
			log.error("Unable to passivate the VSOFactory session bean",ex);
		}
	}
		
	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 * @ejb.permission                 unchecked="true"
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		try {
			log.debug("--VSOFactoryBean - ejbActivate called [for user '" + (vsoUser != null ? vsoUser.getDisplayName() : "") + "'] and session '" + sessionID + "'");
			super.ejbActivate();
			// Rebuilds the JMS connection and every helper from the deserialized user, server
			// object, holder and session id. Since sessionID is kept, the JMS helper gets the same
			// id as before passivation.
			initNonSerializable();
		}
		catch(Exception ex)
		{
			// A failure here is logged and not passed to the container.
			log.error("Unable to activate the VSOFactory session bean",ex);
		}
	}
	
	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 * @ejb.permission                 unchecked="true"
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		try {
			// The superclass hook runs first; the SDK session and the JMS connection are released
			// after it.
			super.ejbRemove();
			
			log.debug("--VSOFactoryBean - ejbRemove called [for user '" + (vsoUser != null ? vsoUser.getDisplayName() : "") + "'] and session '" + sessionID + "'");
			
			// Destroy sdk session
			if (sdkModulesHelper!=null)
			{
				try
				{
					// Guarded by its own try so that a failure here is logged while the JMS
					// connection and the statistics below are still cleaned up.
					sdkModulesHelper.destroySDKSession(getSessionID());
				}
				catch(Exception sdkEx)
				{
					log.error("Unable to destroy the sdk session",sdkEx);
				}
			}
			
			// Closes the connection opened at create or activation; nothing happens when the field
			// is null.
			deactivateNonSerializable();

			// Mirrors the create path: only non-internal sessions were counted, so only they are
			// taken out of the shared statistics.
			if (!isInternalConnection)
			{
			    synchronized (VSOFactorySessionInfo.class)
			    {
			        VSOFactorySessionInfo.totalSessions--;
			        VSOFactorySessionInfo.activeSessions--;
			    }
			    // Drops the entry that ejbCreate registered under the same session id.
			    VSOFactorySessionInfo.removeSession(sessionID);
			}
		}
		catch(Exception ex)
		{
			// Any other failure, including one from closing JMS, is logged and swallowed, so
			// removal itself does not fail.
			log.error("Unable to remove the VSOFactory session bean",ex);
		}
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public String getTopicJndiName() throws RemoteException, DunesServerException 
	{
		log.trace("--getTopicJndiName() called.");
		
		return null;
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public void disconnect() throws RemoteException, DunesServerException
	{
		log.trace("--disconnect() called.");
	}
	
	/**
	 * @ejb.interface-method
	 */
	@Override
	public VSOUser getVSOUser() throws RemoteException
	{
		return vsoUser;
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public String getSessionID() throws RemoteException, DunesServerException
	{
		// The id is assigned on the first call only, and later calls return the same string; for
		// example a next long of 42 becomes the id "42". initNonSerializable calls this during
		// create, so the id is fixed before the SDK session, the JMS helper and the statistics use
		// it.
		if (this.sessionID==null)
			this.sessionID = UUID.getNextLong()+"";
		
		return this.sessionID;
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public Set<String> getLicensedServerTypes() throws RemoteException, DunesServerException 
	{
		log.trace("--getLicensedServerTypes() called.");
	
		// The license checker home is looked up through the bean's context on every call and never
		// stored in a field, so no remote reference is carried through passivation.
		Object ref = ejbContext.lookup("vco/LicenseCheckerWs");
	    // narrow performs the cast that RMI-IIOP requires for a looked-up remote home; a plain
	    // cast can fail for such stubs.
	    LicenseCheckerWsHome home = (LicenseCheckerWsHome) PortableRemoteObject.narrow(ref, LicenseCheckerWsHome.class);
		LicenseCheckerWs ws;
		try
		{
            // A new checker session is created for each call.
            ws = home.create();
		}
		catch (CreateException ex) 
		{
			log.warn("Unable to create LicenseCheck session (Reason : " + ex.getMessage() + ")");
			// A CreateException is logged with its message and reported as a LicenseException with
			// a generic text. A RemoteException from create propagates as declared.
			throw new LicenseException("Unable to get license type, internal server error");
		}
        
        // The created session is cast to its ILicenseCheckerWs view, and the set it returns goes
        // to the caller unchanged.
        Set<String> ret = ((ILicenseCheckerWs)ws).getLicensedServerTypes();
        return ret;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void registerObject(IModelObject modelObject) throws AlreadyRegisteredException, RemoteException, DunesServerException
	{
		log.trace("--registerObject() called.");
		
		return;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void unregisterObject(IModelObject modelObject) throws NotRegisteredException, RemoteException, DunesServerException
	{
		log.trace("--unregisterObject() called.");
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void unregisterAll() throws RemoteException, DunesServerException
	{
		log.trace("--unregisterAll() called.");
		
	}
	
	/**
	 * @ejb.interface-method
	 */
	public boolean hasRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--hasRegisteredObjectWithId() called.");
		return false;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public IModelObject getRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getRegisteredObjectWithId() called.");
		return null;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public boolean isRemote() throws RemoteException, DunesServerException
	{
		log.trace("--isRemote() called.");
		return false;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public boolean isWebFactory()
	{
		return false;
	}

	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplate insertPolicyTempate(PolicyTemplate template) throws RemoteException, DunesServerException
	{
		// Policy template persistence is forwarded unchanged to the VSOFactoryHelper. This bean
		// adds only the trace line and the container transaction, which under the class-wide
		// Supports attribute joins a caller's transaction when there is one and otherwise runs
		// without one.
		log.trace("--insertPolicyTempate() called.");
		
		return vsoHelper.insertPolicyTempate(template);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePolicyTempateOnly(PolicyTemplate template) throws RemoteException, DunesServerException
	{
		// No content argument is passed here; content is written through updatePolicyWithContent.
		log.trace("--updatePolicyTempateOnly() called.");
		
		vsoHelper.updatePolicyTempateOnly(template);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplate importPolicyTemplate(PolicyTemplate template, PolicyContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException
	{
		// Unlike insertNewPolicyTemplate, the import path also gives the helper a ContentSignature
		// for the content.
		log.trace("--importPolicyTemplate() called.");
		
		return vsoHelper.importPolicyTemplate(template, content, vh, sig);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deletePolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException
	{
		// The object is forwarded as given, with no lookup by id first.
		log.trace("--deletePolicyTempate() called.");

		vsoHelper.deletePolicyTempate(original);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplate getPolicyTemplateForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getPolicyTemplateForId() called.");
		
		return vsoHelper.getPolicyTemplateForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getPolicyTemplates(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		// The raw Collection comes straight from the helper, with no null or empty handling added
		// here.
		log.trace("--getPolicyTemplates(Category) called.");
		
		return vsoHelper.getPolicyTemplates(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate original, PolicyContent content, VersionHistory vh) throws RemoteException, DunesServerException
	{
		// Creates a template together with its content and version history in one helper call,
		// whereas insertPolicyTempate takes the template alone.
		log.trace("--insertNewPolicyTemplate() called.");
		
		return vsoHelper.insertNewPolicyTemplate(original, content, vh);
	}

	/**
	 * @ejb.interface-method
	 */
	public Policy insertPolicy(Policy policy) throws RemoteException, DunesServerException
	{
		log.trace("--insertPolicy() called.");
		
		return vsoHelper.insertPolicy(policy);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePolicyOnly(Policy policy) throws RemoteException, DunesServerException
	{
		log.trace("--updatePolicyOnly() called.");
		
		vsoHelper.updatePolicyOnly(policy);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllPolicies() throws RemoteException, DunesServerException
	{
		// Returns every policy without filtering; getPoliciesForHolderId narrows the list to one
		// holder.
		log.trace("--getAllPolicies() called.");
		
		return vsoHelper.getAllPolicies();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Policy getPolicyForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getPolicyForId() called.");
		
		return vsoHelper.getPolicyForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deletePolicy(Policy policy) throws RemoteException, DunesServerException
	{
		log.trace("--deletePolicy() called.");
		
		vsoHelper.deletePolicy(policy);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getPoliciesForHolderId(String id) throws RemoteException, DunesServerException
	{
		// The filter by holder id is applied in the helper.
		log.trace("--getPoliciesForHolderId() called.");
		
		return vsoHelper.getPoliciesForHolderId(id);
	}

	/**
	 * @ejb.interface-method
	 */
	public void startPolicy(Policy policy) throws RemoteException, DunesServerException
	{
		// Start and stop take the Policy object itself; the resulting state can be read back as a
		// String through getPolicyState.
		log.trace("--startPolicy() called.");
		
		vsoHelper.startPolicy(policy);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void stopPolicy(Policy policy) throws RemoteException, DunesServerException
	{
		log.trace("--stopPolicy() called.");
		
		vsoHelper.stopPolicy(policy);
	}
	
	/**
	 * @ejb.interface-method
	 * @ejb.transaction type="RequiresNew"
	 */
	public void resetPolicy(Policy policy) throws RemoteException, DunesServerException
	{
		// RequiresNew makes the container suspend any caller transaction and run the reset in a
		// transaction of its own. The reset then commits or rolls back independently of what later
		// happens to the caller's transaction.
		log.trace("--resetPolicy() called.");
		
		vsoHelper.resetPolicy(policy);
	}

	/**
	 * @ejb.interface-method
	 */
	public String getPolicyState(Policy policy) throws RemoteException, DunesServerException
	{
		log.trace("--getPolicyState() called.");
		
		return vsoHelper.getPolicyState(policy);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyContent getPolicyContent(PolicyGeneric policyGeneric) throws RemoteException, DunesServerException
	{
		log.trace("--getPolicyContent() called.");
		
		return vsoHelper.getPolicyContent(policyGeneric);

	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePolicyWithContent (PolicyGeneric policyGeneric, PolicyContent policyContent) throws RemoteException, DunesServerException
	{
		// The policy object and its content are handed over together in a single helper call.
		log.trace("--updatePolicyWithContent() called.");

		vsoHelper.updatePolicyWithContent(policyGeneric, policyContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModule insertScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException
	{
		// Script modules go through the same VSOFactoryHelper as policies, and this block follows
		// the policy pattern: insert, update, insert with content, import with signature, delete
		// and content access.
		log.trace("--insertScriptModule() called.");
		
		return vsoHelper.insertScriptModule(scriptModule);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateScriptModuleOnly(ScriptModule scriptModule) throws RemoteException, DunesServerException
	{
		log.trace("--updateScriptModuleOnly() called.");
		
		vsoHelper.updateScriptModuleOnly(scriptModule);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModule insertNewScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh) throws RemoteException, DunesServerException
	{
		log.trace("--insertNewScriptModule() called.");
		
		return vsoHelper.insertNewScriptModule(scriptModule, content, vh);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModule importScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException
	{
		// As with templates, import passes the content signature along with the content and
		// version history.
		log.trace("--importScriptModule() called.");
		
		return vsoHelper.importScriptModule(scriptModule, content, vh, sig);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModule getScriptModuleForName(String name) throws RemoteException, DunesServerException
	{
		// Looks a module up by a single name, while getScriptModule takes a category name and an
		// action name.
		log.trace("--getScriptModuleForName() called.");
		
		return vsoHelper.getScriptModuleForName(name);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException
	{
		log.trace("--deleteScriptModule() called.");
		
		vsoHelper.deleteScriptModule(scriptModule);
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getScriptModules(ScriptModuleCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getScriptModules(Category) called.");
		
		return vsoHelper.getScriptModules(category);
	}

	/**
	 * @ejb.interface-method
	 */
	public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule) throws RemoteException, DunesServerException
	{
		// Reads the content of a module; updateScriptModuleWithContent writes module and content
		// together.
		log.trace("--getScriptModuleContent() called.");
		
		return vsoHelper.getScriptModuleContent(scriptModule);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateScriptModuleWithContent (ScriptModule module, ScriptModuleContent scriptModuleContent) throws RemoteException, DunesServerException
	{
		log.trace("--updateScriptModuleWithContent() called.");

		vsoHelper.updateScriptModuleWithContent(module, scriptModuleContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplateCategory insertPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		// The policy template category calls expose a hierarchy: roots come from
		// getRootPolicyTemplateCategorys, children of a category from getPolicyTemplateCategorys,
		// and the parent from getParentPolicyTemplateCategory.
		log.trace("--insertPolicyTemplateCategory() called.");
		
		return vsoHelper.insertPolicyTemplateCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--updatePolicyTemplateCategory() called.");
		
		vsoHelper.updatePolicyTemplateCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deletePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--deletePolicyTemplateCategory() called.");
		
		vsoHelper.deletePolicyTemplateCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getRootPolicyTemplateCategorys() throws RemoteException, DunesServerException
	{
		log.trace("--getRootPolicyTemplateCategorys() called.");
	
		return vsoHelper.getRootPolicyTemplateCategorys();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate template) throws RemoteException, DunesServerException
	{
		// Returns the category holding the given template.
		log.trace("--getPolicyTemplateCategory(PolicyTemplate) called.");
		
		return vsoHelper.getPolicyTemplateCategory(template);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PolicyTemplateCategory getParentPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getParentPolicyTemplateCategory(PolicyTemplateCategory) called.");
		
		return vsoHelper.getParentPolicyTemplateCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getPolicyTemplateCategorys(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getPolicyTemplateCategorys() called.");
		
		return vsoHelper.getPolicyTemplateCategorys(category);		
	}

	/**
	 * @ejb.interface-method
	 */
	public ScriptModuleCategory getScriptModuleCategoryForName(String name) throws RemoteException, DunesServerException
	{
		// Script module categories offer a lookup by name, which the policy template category
		// calls here do not.
		log.trace("--getScriptModuleCategoryForName() called.");
		
		return vsoHelper.getScriptModuleCategoryForName(name);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--insertScriptModuleCategory() called.");
		
		return vsoHelper.insertScriptModuleCategory(category);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--updateScriptModuleCategory() called.");
		
		vsoHelper.updateScriptModuleCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--deleteScriptModuleCategory() called.");
		
		vsoHelper.deleteScriptModuleCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getRootScriptModuleCategorys() throws RemoteException, DunesServerException
	{
		// Root categories of the script module tree, the starting point for walking categories.
		log.trace("--getRootScriptModuleCategorys() called.");
	
		return vsoHelper.getRootScriptModuleCategorys();
	}

	/**
	 * @ejb.interface-method
	 */
	public ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule) throws RemoteException, DunesServerException
	{
		log.trace("--getScriptModuleCategory(ScriptModule) called.");
		
		return vsoHelper.getScriptModuleCategory(scriptModule);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ScriptModule getScriptModule(String categoryName, String actionName) throws RemoteException, DunesServerException
	{
		// Both names pass to the helper unchanged; the result is not checked for null here.
		log.trace("--getScriptModule(string,string) called.");
		
		return vsoHelper.getScriptModule(categoryName, actionName);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public boolean hasAdminRights() throws RemoteException, DunesServerException
	{
		// Answered by the VSOFactoryHelper, the only helper constructed with this session's user.
		log.trace("--hasAdminRights called.");
			
		return vsoHelper.hasAdminRights();
	}

	/**
	 * @ejb.interface-method
	 */
	@Override
	public ServerDunesObject getServerObject() throws RemoteException, DunesServerException
	{
		// Returns the object built in ejbCreate; it is not transient, so the same instance comes
		// back after activation.
		log.trace("--getServerObject called.");
			
		return serverObject;
	}

	/**
	 * @ejb.interface-method
	 */
	public VersionHistory insertVersionHistory(VersionHistory version) throws RemoteException, DunesServerException
	{
		// Version history is fetched by the id of the object it belongs to, as getVersionHistory
		// shows, and is inserted, updated and deleted as an object of its own.
		log.trace("--insertVersionHistory() called.");
		
		return vsoHelper.insertVersionHistory(version);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateVersionHistory(VersionHistory version) throws RemoteException, DunesServerException
	{
		log.trace("--updateVersionHistory() called.");
		
		vsoHelper.updateVersionHistory(version);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteVersionHistory(VersionHistory version) throws RemoteException, DunesServerException
	{
		log.trace("--deleteVersionHistory() called.");
		
		vsoHelper.deleteVersionHistory(version);
	}

	/**
	 * @ejb.interface-method
	 */
	public VersionHistory getVersionHistory(String dunesObjectId) throws RemoteException, DunesServerException
	{
		log.trace("--getVersionHistory() called.");
		
		return vsoHelper.getVersionHistory(dunesObjectId);
	}

	/**
	 * @ejb.interface-method
	 */
	public ContentSignature insertContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException
	{
		// Content signatures follow the same insert, update, delete and get-by-object-id pattern
		// as version history.
		log.trace("--insertContentSignature() called.");
		
		return vsoHelper.insertContentSignature(contentSig);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException
	{
		log.trace("--updateContentSignature() called.");
		
		vsoHelper.updateContentSignature(contentSig);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException
	{
		log.trace("--deleteContentSignature() called.");
		
		vsoHelper.deleteContentSignature(contentSig);
	}

	/**
	 * @ejb.interface-method
	 */
	public ContentSignature getContentSignature(String dunesObjectId) throws RemoteException, DunesServerException
	{
		log.trace("--getContentSignature() called.");
		
		return vsoHelper.getContentSignature(dunesObjectId);
	}

	/**
	 * @ejb.interface-method
	 */
	public void checkSignature(X509Certificate cert, byte[] signature, byte[] content) throws RemoteException, DunesServerException
	{
		// Returns nothing, so the result of the check reaches the caller only as an exception
		// raised by the helper.
		log.trace("--checkSignature() called.");
		
		vsoHelper.checkSignature(cert,signature,content);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException
	{
		// Child counts are returned as long values straight from the helper.
		log.trace("--getChildsCountForPolicyTemplateCategory() called.");
		
		return vsoHelper.getChildsCountForPolicyTemplateCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getChildsCountForScriptModueCategory() called.");
		
		return vsoHelper.getChildsCountForScriptModueCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException
	{
		// Workflow, token, sub-workflow token and input calls all go to the WorkflowFactoryHelper,
		// which, like the VSOFactoryHelper, was built with this bean and the EJB context so it can
		// call back into this facade.
		log.trace("--getWorkflowForId() called.");
		
		return workflowHelper.getWorkflowForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Workflow insertWorkflow(Workflow wf) throws RemoteException, DunesServerException
	{
		log.trace("--insertWorkflow() called.");
		
		return workflowHelper.insertWorkflow(wf);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowOnly(Workflow wf) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowOnly() called.");
		
		workflowHelper.updateWorkflowOnly(wf);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Workflow importWorkflow(Workflow wf, WorkflowContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException
	{
		log.trace("--importWorkflow() called.");
		
		// Import carries the signature; insertNewWorkflow carries content and version history
		// without one.
		return workflowHelper.importWorkflow(wf, content, vh, sig);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteWorkflow(Workflow wf) throws RemoteException, DunesServerException
	{
		log.trace("--deleteWorkflow() called.");
		
		workflowHelper.deleteWorkflow(wf);
	}

	/**
	 * @ejb.interface-method
	 */
	public Workflow insertNewWorkflow(Workflow wf, WorkflowContent content, VersionHistory vh) throws RemoteException, DunesServerException
	{
		log.trace("--insertNewWorkflow() called.");
		
		return workflowHelper.insertNewWorkflow(wf, content, vh);
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflows(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflows(Category) called.");
		
		// Lists the workflows of one category, with no null handling added here.
		return workflowHelper.getWorkflows(category);
	}

	/**
	 * @ejb.interface-method timeout="7200000"
	 */
	public WorkflowToken executeWorkflow(Workflow workflow, Collection attributes, UserToken userToken) throws RemoteException, DunesServerException
	{
		// Logged at debug rather than trace, unlike most calls, so executions show up at the lower
		// verbosity.
		log.debug("--executeWorkflow() called.");
		
		return workflowHelper.executeWorkflow(workflow, attributes, userToken);
	}

	/**
	 * @ejb.interface-method timeout="7200000"
	 */
	public WorkflowToken executeWorkflow(Workflow workflow, Collection attributes, UserToken userToken, String title) throws RemoteException, DunesServerException
	{
		// Same as the three-argument form, except that the title is passed on to the helper.
		log.debug("--executeWorkflow(title) called.");
		
		return workflowHelper.executeWorkflow(workflow, attributes, userToken,title);
	}

	/**
	 * @ejb.interface-method
	 */
	public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws RemoteException, DunesServerException
	{
		log.trace("--cancelWorkflow() called.");
		
		// The user token travels with the token to cancel, so the helper sees who asked for the
		// cancel.
		workflowHelper.cancelWorkflow(token, userToken);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokenForId() called.");
		
		return workflowHelper.getWorkflowTokenForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content) throws RemoteException, DunesServerException
	{
		log.trace("--insertWorkflowToken() called.");
		
		// A workflow token is inserted together with its content in one call.
		return workflowHelper.insertWorkflowToken(token, content);
	}
	
	/**
	 * @ejb.interface-method
	 * @ejb.transaction type="RequiresNew"
	 */
	public void updateWorkflowTokenOnly(WorkflowToken token) throws RemoteException, DunesServerException
	{
		// RequiresNew runs the update in its own transaction, so the token change is committed
		// even if the caller's transaction later rolls back.
		log.trace("--updateWorkflowTokenOnly() called.");
		
		workflowHelper.updateWorkflowTokenOnly(token);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException
	{
		log.trace("--deleteWorkflowToken() called.");
		
		workflowHelper.deleteWorkflowToken(token);
	}
		
	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowTokensForTaskId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokensForTaskId() called.");
		
		// Tokens can be listed by task id, by parent token id or by root workflow id; each filter
		// runs in the helper.
		return workflowHelper.getWorkflowTokensForTaskId(id);
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokensForParentWorkflowTokenId() called.");
		
		return workflowHelper.getWorkflowTokensForParentWorkflowTokenId(id);
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokensForRootWorkflowId() called.");
		
		return workflowHelper.getWorkflowTokensForRootWorkflowId(id);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--deleteCompletedWorkflowTokensForRootWorkflowId() called.");
		
		workflowHelper.deleteCompletedWorkflowTokensForRootWorkflowId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowContent getWorkflowContent(Workflow wf) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowContent() called.");
		
		// Content is read and written separately from the workflow object: this call reads it, and
		// updateWorkflowWithContent writes object and content together.
		return workflowHelper.getWorkflowContent(wf);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowWithContent (Workflow wf, WorkflowContent wfContent) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowWithContent() called.");
		
		workflowHelper.updateWorkflowWithContent(wf, wfContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokenContent() called.");
		
		// Token content follows the same split as workflow content, with
		// updateWorkflowTokenWithContent for writing.
		return workflowHelper.getWorkflowTokenContent(wfToken);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowTokenWithContent (WorkflowToken token, WorkflowTokenContent wfTokenContent) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowTokenWithContent() called.");
		
		workflowHelper.updateWorkflowTokenWithContent(token, wfTokenContent);
	}

	/**
	 * @ejb.interface-method
	 */
	public WorkflowCategory insertWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--insertWorkflowCategory() called.");
		
		// Workflow categories offer the same root, children, parent and per-workflow lookups as
		// the other category trees.
		return workflowHelper.insertWorkflowCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowCategory() called.");
		
		workflowHelper.updateWorkflowCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--deleteWorkflowCategory() called.");
		
		workflowHelper.deleteWorkflowCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getRootWorkflowCategorys() throws RemoteException, DunesServerException
	{
		log.trace("--getRootWorkflowCategorys() called.");
	
		return workflowHelper.getRootWorkflowCategorys();
	}

	/**
	 * @ejb.interface-method
	 */
	public WorkflowCategory getWorkflowCategory(Workflow wf) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowCategory(Workflow) called.");
		
		return workflowHelper.getWorkflowCategory(wf);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowCategory getParentWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getParentWorkflowCategory(WorkflowCategory) called.");
		
		return workflowHelper.getParentWorkflowCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowCategorys(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowCategorys() called.");
		
		return workflowHelper.getWorkflowCategorys(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getSubWorkflowTokenForId() called.");
		
		// Sub-workflow tokens mirror the workflow token calls, with lookups by workflow id, by
		// workflow token id and by parent workflow token id.
		return workflowHelper.getSubWorkflowTokenForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token, SubWorkflowTokenContent content) throws RemoteException, DunesServerException
	{
		log.trace("--insertSubWorkflowToken() called.");
		
		// Inserted together with its content, like a workflow token.
		return workflowHelper.insertSubWorkflowToken(token, content);
	}	

	/**
	 * @ejb.interface-method
	 */
	public void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws RemoteException, DunesServerException
	{
		log.trace("--updateSubWorkflowTokenOnly() called.");
		
		workflowHelper.updateSubWorkflowTokenOnly(token);	
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteSubWorkflowToken(SubWorkflowToken token) throws RemoteException, DunesServerException
	{
		log.trace("--deleteSubWorkflowToken() called.");
		
		workflowHelper.deleteSubWorkflowToken(token);	
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllSubWorkflowTokens() throws RemoteException, DunesServerException
	{
		log.trace("--getAllSubWorkflowTokens() called.");
		
		// Returns every sub-workflow token without filtering.
		return workflowHelper.getAllSubWorkflowTokens();	
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getSubWorkflowTokensForWorkflowId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getSubWorkflowTokensForWorkflowId() called.");
		
		return workflowHelper.getSubWorkflowTokensForWorkflowId(id);	
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getSubWorkflowTokensForWorkflowTokenId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getSubWorkflowTokensForWorkflowTokenId() called.");
		
		return workflowHelper.getSubWorkflowTokensForWorkflowTokenId(id);	
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getSubWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getSubWorkflowTokensForParentWorkflowTokenId() called.");
		
		return workflowHelper.getSubWorkflowTokensForParentWorkflowTokenId(id);	
	}
	
	/**
	 * @ejb.interface-method
	 */
	public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token) throws RemoteException, DunesServerException
	{
		log.trace("--getSubWorkflowTokenContent(SubWorkflowToken) called.");
		
		return workflowHelper.getSubWorkflowTokenContent(token);	
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateSubWorkflowTokenWithContent(SubWorkflowToken token, SubWorkflowTokenContent content) throws RemoteException, DunesServerException
	{
		log.trace("--updateSubWorkflowTokenWithContent() called.");
		
		workflowHelper.updateSubWorkflowTokenWithContent(token, content);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowInputForId() called.");
		
		// Workflow inputs can be fetched by id, listed all together, filtered by an int state, or
		// found by workflow token id.
		return workflowHelper.getWorkflowInputForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllWorkflowInputs() throws RemoteException, DunesServerException
	{
		log.trace("--getAllWorkflowInputs() called.");
		
		return workflowHelper.getAllWorkflowInputs();
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowInputs(int state) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowInputs(int) called.");
		
		// The int state is passed through unchanged.
		return workflowHelper.getWorkflowInputs(state);
	}

	/**
	 * @ejb.interface-method
	 */
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String tokenId) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowInputForWorkflowTokenId() called.");
		
		return workflowHelper.getWorkflowInputForWorkflowTokenId(tokenId);
	}

	/**
	 * @ejb.interface-method
	 */
	public void answerWorkflowInput(String wfInputId, Collection attributes) throws RemoteException, DunesServerException
	{
		log.trace("--answerWorkflowInput() called.");
		
		// The answer is addressed by input id and carries the attribute collection exactly as the
		// caller supplied it.
		workflowHelper.answerWorkflowInput(wfInputId, attributes);
	}

	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws RemoteException, DunesServerException
	{
		log.trace("--insertNewWorkflowInput() called.");
		
		// The insert call for inputs takes the content with the input in one step.
		return workflowHelper.insertNewWorkflowInput(wfInput, wfInputContent);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowInputOnly(WorkflowInput wfInput) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowInputOnly() called.");
		
		workflowHelper.updateWorkflowInputOnly(wfInput);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteWorkflowInput(WorkflowInput wfInput) throws RemoteException, DunesServerException
	{
		log.trace("--deleteWorkflowInput() called.");
		
		workflowHelper.deleteWorkflowInput(wfInput);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowInputContent(WorkflowInput) called.");
		
		return workflowHelper.getWorkflowInputContent(wfInput);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws RemoteException, DunesServerException
	{
		log.trace("--updateWorkflowInputWithContent() called.");
		
		workflowHelper.updateWorkflowInputWithContent(wfInput, wfInputContent);
	}

	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getChildsCountForWorkflowCategory() called.");
		
		// Three child counts are offered: per workflow category, per workflow and per workflow
		// token.
		return workflowHelper.getChildsCountForWorkflowCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForWorkflow(Workflow workflow) throws RemoteException, DunesServerException
	{
		log.trace("--getChildsCountForWorkflow() called.");
		
		return workflowHelper.getChildsCountForWorkflow(workflow);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException
	{
		log.trace("--getChildsCountForWorkflowToken() called.");
		
		return workflowHelper.getChildsCountForWorkflowToken(token);
	}
	
	
	/**
	 * @ejb.interface-method
	 */
	public void changeWorkflowTokenCredential(String wfTokenId, UserToken user) throws RemoteException, DunesServerException
	{
		log.trace("--changeWorkflowTokenCredential() called.");
		
		// Passes the token id and the new user token to the helper.
		workflowHelper.changeWorkflowTokenCredential(wfTokenId,user);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException
	{
		log.trace("--purgeWorkflowTokensByDistinctWorkflowId() called.");
		
		// Takes no argument; the purge rule is applied entirely in the helper.
		workflowHelper.purgeWorkflowTokensByDistinctWorkflowId();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigCategory insertConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--insertConfigCategory() called.");
		
		// Config categories and items go to the ConfigFactoryHelper, built with the holder, the
		// JMS helper and the server object.
		return configHelper.insertConfigCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--updateConfigCategory() called.");
		
		configHelper.updateConfigCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--deleteConfigCategory() called.");
		
		configHelper.deleteConfigCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllConfigCategorys() throws RemoteException, DunesServerException
	{
		log.trace("--getAllConfigCategorys() called.");
		
		return configHelper.getAllConfigCategorys();
	}

	/**
	 * @ejb.interface-method
	 */
	public ConfigCategory getConfigCategory(ConfigItem item) throws RemoteException, DunesServerException
	{
		log.trace("--getConfigCategory(ConfigItem) called.");
		
		// Returns the category holding the given item.
		return configHelper.getConfigCategory(item);
	}

	/**
	 * @ejb.interface-method
	 */
	public ConfigItem getConfigItemForName(String name) throws RemoteException, DunesServerException
	{
		log.trace("--getConfigItemForName() called.");
		
		// Items can be fetched by name, listed all together, or listed per category.
		return configHelper.getConfigItemForName(name);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigItem insertConfigItem(ConfigItem item) throws RemoteException, DunesServerException
	{
		log.trace("--insertConfigItem() called.");
		
		return configHelper.insertConfigItem(item);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateConfigItem(ConfigItem item) throws RemoteException, DunesServerException
	{
		log.trace("--updateConfigItem() called.");
		
		configHelper.updateConfigItem(item);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteConfigItem(ConfigItem item) throws RemoteException, DunesServerException
	{
		log.trace("--deleteConfigItem() called.");
		
		configHelper.deleteConfigItem(item);
	}

	/**
	 * @ejb.interface-method
	 */
	public Collection getAllConfigItems() throws RemoteException, DunesServerException
	{
		log.trace("--getAllConfigItems() called.");
		
		return configHelper.getAllConfigItems();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getConfigItems(ConfigCategory category) throws RemoteException, DunesServerException
	{
		log.trace("--getConfigItems(Category) called.");
		
		return configHelper.getConfigItems(category);
	}

	/**
	 * @ejb.interface-method
	 */
	public Task getTaskForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getTaskForId() called.");
		
		// Task calls go to the TaskFactoryHelper.
		return taskHelper.getTaskForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Task insertTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--insertTask() called.");
		
		return taskHelper.insertTask(task);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--updateTask() called.");
		
		taskHelper.updateTask(task);
	}

	/**
	 * @ejb.interface-method
	 * @ejb.transaction type="RequiresNew"
	 */
	public void updateTaskState(Task task,int state,Date lastExecutionDate) throws RemoteException, DunesServerException
	{
		// RequiresNew makes the state change commit in its own transaction, independent of any
		// transaction the caller holds.
		log.trace("--updateTask() called.");
		
		// The numeric state and the last execution date are passed on with the task.
		taskHelper.updateTaskState(task, state, lastExecutionDate);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--deleteTask() called.");
		
		taskHelper.deleteTask(task);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void suspendTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--suspendTask() called.");
		
		// Suspend and resume each take the whole Task and act through the helper.
		taskHelper.suspendTask(task);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void resumeTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--resumeTask() called.");
		
		taskHelper.resumeTask(task);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllTasks() throws RemoteException, DunesServerException
	{
		log.trace("--getAllTasks() called.");
		
		return taskHelper.getAllTasks();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getTasksFromDateToDate(Date from, Date to) throws RemoteException, DunesServerException
	{
		log.trace("--getTasksFromDateToDate() called.");
		
		// Both dates pass through unchanged; which bounds are inclusive is decided in the helper.
		return taskHelper.getTasksFromDateToDate(from, to);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getTasks(Workflow workflow) throws RemoteException, DunesServerException
	{
		log.trace("--getTasks(Workflow) called.");
	
		return taskHelper.getTasks(workflow);
	}	

	/**
	 * @ejb.interface-method
	 */
	public Collection getWorkflowTokens(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--getWorkflowTokens(Task) called.");
		
		// Lists the workflow tokens linked to a task.
		return taskHelper.getWorkflowTokens(task);
	}

	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForTask(Task task) throws RemoteException, DunesServerException
	{
		log.trace("--getChildsCountForTask() called.");
		
		// The count comes back as a long straight from the helper.
		return taskHelper.getChildsCountForTask(task);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult find(String type,String query,ConvertorContext context) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		// find guarantees a non-null result with a non-null element list unless it throws one of
		// the two SDK exceptions.
		log.trace("--find() called.");
		DunesQueryResult ret = null;

		try
		{
			// The session id ties the search to the SDK session that ejbCreate opened for this
			// bean.
			ret = sdkModulesHelper.find(getSessionID(),type,query,context);
			// A null answer becomes an empty list with a total of 0, so callers never receive null
			// from find.
			if (ret==null)
				ret = new DunesQueryResult(new Vector(),0L);
				
			// The element list is checked as well: a null list is replaced by an empty Vector and
			// written back into the result.
			List result = ret.getElements();
			if (result==null)
				result = new Vector();
				
			ret.setElements(result);
		}
		catch(SDKNoSuchTypeException ex)
		{
			// SDK type and finder exceptions are rethrown unchanged; without these handlers the
			// generic catch below would swallow them.
			throw ex;
		}
		catch(SDKFinderException ex2)
		{
			throw ex2;
		}
		catch(Exception e)
		{
            // Any other failure yields the same empty result as a null answer, with the message
            // logged at warn and the stack trace only at debug.
            ret = new DunesQueryResult(new Vector(),0L);
			log.warn("Unable to execute find on plugin: "+e.getMessage());
			log.debug("Unable to execute find on plugin",e);
		}
		
		return ret;
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public Object findForId(String type,String id,ConvertorContext context) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		log.trace("--findForId() called.");
		
		// No null handling here, unlike find: a null from the helper reaches the caller.
		return sdkModulesHelper.findForId(getSessionID(),type,id,context);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List findRelation(String parentType,String parentId,String relationName,ConvertorContext context) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		log.trace("--findForId() called.");
		// Relation lookups are scoped by session id, like the other SDK queries.
		List result = sdkModulesHelper.findRelation(getSessionID(),parentType,parentId,relationName,context);
		
		// A null relation list becomes an empty Vector, so callers can iterate without a null
		// check.
		if (result==null)
			result = new Vector();
		
		return result;
	}
	
	/**
	 * @ejb.interface-method
	 */
	public int hasChildrenInRelation(String parentType,String parentId,String relationName) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		log.trace("--hasChildrenInRelation() called.");
		
		// Returns the helper's int as is, with no conversion to a boolean.
		return sdkModulesHelper.hasChildrenInRelation(getSessionID(),parentType,parentId,relationName);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void invalidateSDKObject(String type,String id) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		log.trace("--invalidateSDKObject() called.");
		
		// Invalidation works per object, by type and id, or per plugin through
		// invalidateSDKPlugin, and both pass this session's id.
		sdkModulesHelper.invalidateSDKObject(getSessionID(),type,id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void invalidateSDKPlugin(String plugin) throws SDKNoSuchTypeException,SDKFinderException,RemoteException,DunesServerException
	{
		log.trace("--invalidateSDKPlugin() called.");
		
		sdkModulesHelper.invalidateSDKPlugin(getSessionID(),plugin);
	}
		
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public String[] getAvailableTypes() throws RemoteException,DunesServerException
	{
		log.trace("--getAvailableTypes() called.");
		
		// Called without the session id, as are getEventsForType, getImageDataForType and
		// getAllModuleInfo; getAttributesForType does pass it.
		return sdkModulesHelper.getAvailableTypes();
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException,RemoteException,DunesServerException
	{
		log.trace("--getAttributesForType() called.");
		
		return sdkModulesHelper.getAttributesForType(getSessionID(),type);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException,RemoteException,DunesServerException
	{
		log.trace("--getEventsForType() called.");
		
		return sdkModulesHelper.getEventsForType(type);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException,RemoteException,DunesServerException
	{
		log.trace("--getImageDataForType() called.");
		
		return sdkModulesHelper.getImageDataForType(type);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public ModuleInfo[] getAllModuleInfo() throws RemoteException,DunesServerException
	{
		log.trace("--getAllModuleInfo() called.");
		
		return sdkModulesHelper.getAllModuleInfo();
	}

	/**
	 * @ejb.interface-method
	 */
	public void executePluginCommand(String moduleName, String cmd) throws SDKModuleExecuteCommandException,RemoteException,DunesServerException
	{
		log.trace("--executePluginCommand() called.");
		
		// The command runs against the named module and carries this session's id.
		sdkModulesHelper.executePluginCommand(getSessionID(),moduleName, cmd);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAccessRights(String ownerId) throws RemoteException, DunesServerException
	{
		log.trace("--getAccessRights() called.");

		// Access rights are fetched by owner id; this helper was built with only the holder and
		// the JMS helper.
		return accessRightsHelper.getAccessRights(ownerId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public AccessRights insertAccessRights(AccessRights ar) throws RemoteException, DunesServerException
	{
		log.trace("--insertAccessRights() called.");
		
		return accessRightsHelper.insertAccessRights(ar);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateAccessRights(AccessRights ar) throws RemoteException, DunesServerException
	{
		log.trace("--updateAccessRights() called.");
		
		accessRightsHelper.updateAccessRights(ar);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteAccessRights(AccessRights ar) throws RemoteException, DunesServerException
	{
		log.trace("--deleteAccessRights() called.");
		
		accessRightsHelper.deleteAccessRights(ar);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult searchLdapUsers(DunesQuery query) throws RemoteException, DunesServerException
	{
		// Each of the four LDAP methods handles DunesMBeanException the same way, so callers of
		// all of them must allow a null result.
		log.trace("--getAllLdapUsers() called.");
		
		DunesQueryResult ret = null;
		try
		{
			// A DunesMBeanException becomes a null result plus a warning with its stack trace;
			// other exceptions propagate.
			ret = ldapCenter.searchLdapUsers(query); 
		}
		catch(DunesMBeanException ex)
		{
			ret = null;
			log.warn("Unable to get all ldap users",ex);
		}
		
		return ret;
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult searchLdapGroups(DunesQuery query) throws RemoteException, DunesServerException
	{
		log.trace("--getAllLdapGroups() called.");
		
		DunesQueryResult ret = null;
		try
		{
			// Same handling as the user search: a null result on DunesMBeanException.
			ret = ldapCenter.searchLdapGroups(query); 
		}
		catch(DunesMBeanException ex)
		{
			ret = null;
			log.warn("Unable to get all ldap groups",ex);
		}
		
		return ret;
	}
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult searchLdapElements(DunesQuery query) throws RemoteException, DunesServerException
	{
		log.trace("--getAllLdapElements() called.");
		
		DunesQueryResult ret = null;
		try
		{
			// Searches users and groups together through the same invoker, with the same null
			// result on failure.
			ret = ldapCenter.searchLdapElements(query); 
		}
		catch(DunesMBeanException ex)
		{
			ret = null;
			log.warn("Unable to get all ldap elements",ex);
		}
		
		return ret;
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public LdapElement getLdapElement(String dn) throws RemoteException,DunesServerException
	{
		log.trace("--getLdapElement() called.");
		
		LdapElement retElt = null;
		try
		{
			// A lookup failure logs the dn and returns null instead of throwing.
			retElt = ldapCenter.getLdapElement(dn);
		}
		catch(DunesMBeanException ex)
		{
			retElt = null;
			log.warn("Unable to get a ldap element for dn '"+dn+"'",ex);
		}
		return retElt;
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public WebView getWebViewForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getWebViewForId() called.");
		
		// Web view calls go to the WebViewFactoryHelper; lookups exist by id, by name and by URL
		// folder.
		return webViewHelper.getWebViewForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WebView insertWebView(WebView webView) throws RemoteException, DunesServerException
	{
		log.trace("--insertWebView() called.");
		
		return webViewHelper.insertWebView(webView);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WebView insertNewWebView(WebView webView, WebViewContent wvContent, VersionHistory vh) throws RemoteException, DunesServerException
	{
		log.trace("--insertNewWebView() called.");
		
		// Insert with content and version history, or import with a signature as well, as with
		// workflows.
		return webViewHelper.insertNewWebView(webView, wvContent, vh);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WebView importWebView(WebView webView, WebViewContent wvContent, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException
	{
		log.trace("--importWebView() called.");
		
		return webViewHelper.importWebView(webView, wvContent, vh, sig);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateWebViewOnly(WebView webView) throws RemoteException, DunesServerException
	{
		log.trace("--updateWebViewOnly() called.");
		
		webViewHelper.updateWebViewOnly(webView);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteWebView(WebView webView) throws RemoteException, DunesServerException
	{
		log.trace("--deleteWebView() called.");
		
		webViewHelper.deleteWebView(webView);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public Collection getAllWebViews() throws RemoteException, DunesServerException
	{
		log.trace("--getAllWebViews() called.");
		
		return webViewHelper.getAllWebViews();
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public WebView getWebViewForName(String name) throws RemoteException, DunesServerException
	{
		log.trace("--getWebViewForName() called.");
		
		return webViewHelper.getWebViewForName(name);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public WebView getWebViewForUrlFolder(String urlFolder) throws RemoteException, DunesServerException
	{
		log.trace("--getWebViewForUrlFolder() called.");
		
		// The URL folder string passes to the helper unchanged.
		return webViewHelper.getWebViewForUrlFolder(urlFolder);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public WebViewContent getWebViewContent(WebView webView) throws RemoteException, DunesServerException
	{
		log.trace("--getWebViewContent() called.");
		
		return webViewHelper.getWebViewContent(webView);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateWebViewWithContent(WebView webView, WebViewContent wvContent) throws RemoteException, DunesServerException
	{
		log.trace("--updateWebViewWithContent() called.");
		
		// Writes the web view and its content together in one helper call.
		webViewHelper.updateWebViewWithContent(webView, wvContent);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	@Override
	public ch.dunes.model.pkg.Package getPackageForId(String id) throws RemoteException, DunesServerException
	{
		// The return type is spelled with its full package name so it is not confused with
		// java.lang.Package, which every Java file sees without an import.
		log.trace("--getPackageForId() called.");
		
		return packageHelper.getPackageForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ch.dunes.model.pkg.Package insertPackage(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException
	{
		log.trace("--insertPackage() called.");
		
		return packageHelper.insertPackage(pkg);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ch.dunes.model.pkg.Package insertNewPackage(ch.dunes.model.pkg.Package pkg, PackageContent pkgContent) throws RemoteException, DunesServerException
	{
		log.trace("--insertNewPackage() called.");
		
		// Creates the package and its content together in one call.
		return packageHelper.insertNewPackage(pkg, pkgContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePackageOnly(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException
	{
		log.trace("--updatePackageOnly() called.");
		
		packageHelper.updatePackageOnly(pkg);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deletePackage(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException
	{
		log.trace("--deletePackage() called.");
		
		packageHelper.deletePackage(pkg);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getAllPackages() throws RemoteException, DunesServerException
	{
		log.trace("--getAllPackages() called.");
		
		return packageHelper.getAllPackages();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection getPackagesForObjectId(String objectId) throws RemoteException, DunesServerException
	{
		log.trace("--getPackagesForObjectId() called.");
		
		// Looks packages up by an object id, matched in the helper.
		return packageHelper.getPackagesForObjectId(objectId);
	}
	

	/**
	 * @ejb.interface-method
	 */
	public ch.dunes.model.pkg.Package getPackageForName(String name) throws RemoteException, DunesServerException
	{
		log.trace("--getPackageForName() called.");
		
		return packageHelper.getPackageForName(name);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public PackageContent getPackageContent(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException
	{
		log.trace("--getPackageContent() called.");
		
		return packageHelper.getPackageContent(pkg);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updatePackageWithContent(ch.dunes.model.pkg.Package pkg, PackageContent pkgContent) throws RemoteException, DunesServerException
	{
		log.trace("--updatePackageWithContent() called.");
		
		packageHelper.updatePackageWithContent(pkg, pkgContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException
	{
		log.trace("--getLibraryPackageInfos() called.");
		
		// Library and custom package infos come from the package import helper, not from the
		// package helper.
		return packageImportHelper.getLibraryPackageInfos();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException
	{
		log.trace("--getCustomPackageInfos() called.");
		
		return packageImportHelper.getCustomPackageInfos();
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public PackageImport extractPackageImportFromFileData(byte[] datas) throws DunesServerException, RemoteException
	{
		log.trace("--extractPackageImportFromFileData() called.");
		
		// Builds a PackageImport from bytes passed in; extractPackageImportFromServerFile builds
		// one from a file path on the server instead.
		return packageImportHelper.extractPackageImportFromFileData(datas);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public PackageImport extractPackageImportFromServerFile(String filePath) throws DunesServerException, RemoteException
	{
		log.trace("--extractPackageImportFromServerFile() called.");
		
		return packageImportHelper.extractPackageImportFromServerFile(filePath);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ch.dunes.model.pkg.Package importPackage(PackageImport packageImport) throws DunesServerException, RemoteException
	{
		log.trace("--importPackage() called.");
		
		// A PackageImport obtained from one of the extract calls is then either imported here or
		// handed to cancelImportPackage.
		return packageImportHelper.importPackage(packageImport);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void cancelImportPackage(PackageImport packageImport) throws DunesServerException, RemoteException
	{
		log.trace("--cancelImportPackage() called.");
		
		packageImportHelper.cancelImportPackage(packageImport);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] certificate, PackageExportOption options) throws DunesServerException, RemoteException
	{
		log.trace("--getExportDataForPackage() called.");
		
		// The certificates and export options go to the helper, which produces the exported bytes.
		return packageImportHelper.getExportDataForPackage(pkg,certificate,options);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 * @deprecated
	 */
	public byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] certificate, String operations) throws DunesServerException, RemoteException
	{
		// Deprecated variant that takes the options as a String; it calls the helper's matching
		// overload.
		log.trace("--getExportDataForPackage(LEGACY) called.");
		
		return packageImportHelper.getExportDataForPackage(pkg,certificate,operations);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult testQuery(String beanName, DunesQuery dq) throws RemoteException, DunesServerException
	{
		log.trace("--testQuery() called.");
		
		// The license check runs before the query: if the checker refuses or cannot be created,
		// the query never reaches the helper.
		Object ref = ejbContext.lookup("vco/LicenseCheckerWs");
	    LicenseCheckerWsHome home = (LicenseCheckerWsHome) PortableRemoteObject.narrow(ref, LicenseCheckerWsHome.class);
		LicenseCheckerWs ws;
		try
		{		
            // A new checker session is created and asked whether "testQuery" is allowed.
            ws = home.create();
			((ILicenseCheckerWs)ws).checkIfMethodAllowed("testQuery");
		}
		catch (CreateException ex) 
		{
			log.warn("Unable to create LicenseCheck session (Reason : " + ex.getMessage() + ")");
			// Creation failures are logged and turned into a LicenseException with a generic text.
			throw new LicenseException("Unable to test query, internal server error");
        }

		// Reached only after the license check returned without an exception.
		return vsoHelper.testQuery(beanName, dq);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DunesQueryResult findForQuery(String dunesObjectName, DunesQuery query) throws RemoteException, DunesServerException
	{
		log.trace("--findForQuery() called.");
		// Queries by object type name through the VSOFactoryHelper, without the license check that
		// testQuery performs.
		return vsoHelper.findForQuery(dunesObjectName, query);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public Collection findAll(String dunesObjectName)throws RemoteException, DunesServerException
	{
		log.trace("--findAll() called.");
		// Returns every object of the named type, as the helper finds them.
		return vsoHelper.findAll(dunesObjectName);
	}
	
	/**
	 * Looks the keystore manager up on every call and never caches it, so no reference to it is
	 * held across passivation. The cast throws ClassCastException if the bound object has another
	 * type.
	 */
	protected KeyStoreManager getKeyStoreManager()
	{
        return (KeyStoreManager)ejbContext.lookup("java:/dunes/KeystoreManager");
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public X509Certificate[] getAvailableCertificates() throws DunesServerException, RemoteException
	{
		try {
			// Uses the same "CERT" argument as importCertificate, so the two must change together.
			return getKeyStoreManager().getAllImportedCertificates("CERT");
		} catch (KeyStoreException e) {
			// A KeyStoreException keeps its message; any other exception is logged with its stack
			// trace and reported with a fixed text.
			throw new DunesServerException(e.getMessage());
		}
		catch(Exception ex)
		{
			log.error("Unable to get available certificates",ex);
			throw new DunesServerException("Unable to get available certificates");
		}
	}
	
	/**
	 * @ejb.interface-method
	 */
	public boolean importCertificate(X509Certificate cert,boolean overwrite) throws DunesServerException, RemoteException
	{
		try
		{
			KeyStoreManager ksm = getKeyStoreManager();
			// The overwrite flag passes through unchanged to the keystore manager.
			ksm.importCertificate(cert,"CERT",overwrite);
			// save is what persists the import; an IOException from it maps to the "Unable to
			// store KeyStore" message below.
			ksm.save();
			
			// Success always returns true; every failure is an exception instead, so callers never
			// see false.
			return true;
		}
		catch(KeyStoreException e)
		{
			// Each checked exception maps to its own fixed client message; only keystore and IO
			// failures add the cause's message, and none of them keeps the cause object.
			throw new DunesServerException("Unable to use Keystore, reason : "+e.getMessage());
		}
		catch(InvalidKeyException e)
		{
			throw new DunesServerException("Invalid Key");
		}
		catch(CertificateException e)
		{
			throw new DunesServerException("Invalid Certificate");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new DunesServerException("Server internal error");
		}
		catch(NoSuchProviderException e)
		{
			throw new DunesServerException("Server internal error");
		}
		catch(SignatureException e)
		{
			throw new DunesServerException("Bad certificate's signature");
		}
		catch(KeyStoreManagerException e)
		{
			throw new DunesServerException("Unable to store certificate");
		}
		catch ( IOException e )
		{
			throw new DunesServerException("Unable to store KeyStore , reason : "+e.getMessage());
		}
	}

	/**
	 * @ejb.interface-method
	 */
	public boolean removeCertificate ( X509Certificate cert ) throws DunesServerException, RemoteException
	{
		try
		{
			KeyStoreManager ksm = getKeyStoreManager();
			// Returns the manager's boolean as is; both keystore failure types map to the same
			// message.
			return  ksm.removeCertificate(cert);
		}
		catch(KeyStoreException e)
		{
			throw new DunesServerException("Unable to delete certificate");
		}
		catch (KeyStoreManagerException e) {
			throw new DunesServerException("Unable to delete certificate");
		}
	}
	

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public X509Certificate getSelfCertificate() throws DunesServerException, RemoteException
	{
		try
		{
			// A KeyStoreException becomes a DunesServerException with a fixed message; the cause
			// is not kept.
			return getKeyStoreManager().getSelfCertificate(); 
		}
		catch (KeyStoreException e)
		{
			throw new DunesServerException("Unable to GET self certificate");
		}
	}

    /**
     * @ejb.interface-method
     */
    public byte[] createSelfCertificateSigningRequest() throws DunesServerException, RemoteException
    {
        // The PEM text is collected in memory and returned as a byte array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PKCS10CertificationRequest requ = null;
        try
        {
            // The keystore manager builds the PKCS#10 request; this method only renders it as PEM
            // text.
            requ = getKeyStoreManager().createCertificateSigningRequest();
            PEMWriter pem = new PEMWriter(new OutputStreamWriter(out));
            pem.writeObject(requ);
            // The writer is buffered; push the PEM text into the byte stream
            pem.flush();
        } catch (KeyStoreException e)
        {
            // Each failure maps to a fixed message: keystore access, CSR creation, or writing the
            // PEM text.
            throw new DunesServerException("Unable to GET self certificate");
        } catch (KeyStoreManagerException e) {
            throw new DunesServerException("Unable to create a CSR for self certificate");
        } catch (IOException e) {
            throw new DunesServerException("Unable to write to CSR for self certificate");
        }
        // Returns the bytes of the PEM text written above.
        return out.toByteArray();
    }

	
	/**
	 * @ejb.interface-method
	 */
	public CustomProperty getCustomPropertyForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getCustomPropertyForId() called.");
		
		// Custom property calls go to the CustomPropertyFactoryHelper, built with the holder, the
		// JMS helper and the server object.
		return customPropertyHelper.getCustomPropertyForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public CustomProperty insertCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException
	{
		log.trace("--insertCustomProperty() called.");
		
		return customPropertyHelper.insertCustomProperty(cp);
	}

	/**
	 * @ejb.interface-method
	 */
	public void updateCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException
	{
		log.trace("--updateCustomProperty() called.");
		
		customPropertyHelper.updateCustomProperty(cp);
	}

	/**
	 * @ejb.interface-method
	 */
	public void deleteCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException
	{
		log.trace("--deleteCustomProperty() called.");
		
		customPropertyHelper.deleteCustomProperty(cp);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Collection<String> getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException
	{
		log.trace("--getAllCustomPropertyPossibleKeys() called.");
		
		// Returns the key names from the helper as a Collection of String.
		return customPropertyHelper.getAllCustomPropertyPossibleKeys();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElement getConfigurationElementForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getConfigurationElementForId() called.");
		
		// Configuration elements and their categories go to the ConfigurationElementFactoryHelper,
		// which receives this bean and the context but not the server object.
		return configElementHelper.getConfigurationElementForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElement insertConfigurationElement(ConfigurationElement configElt) throws RemoteException, DunesServerException 
	{
		log.trace("--insertConfigurationElement() called.");
		
		return configElementHelper.insertConfigurationElement(configElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateConfigurationElementOnly(ConfigurationElement configElt) throws RemoteException, DunesServerException 
	{
		log.trace("--updateConfigurationElementOnly() called.");
		
		configElementHelper.updateConfigurationElementOnly(configElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteConfigurationElement(ConfigurationElement configElt) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteConfigurationElement() called.");
		
		configElementHelper.deleteConfigurationElement(configElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElement insertNewConfigurationElement(ConfigurationElement configElt, ConfigurationElementContent configEltContent,
			VersionHistory vh) throws RemoteException, DunesServerException 
	{
		log.trace("--insertNewConfigurationElement() called.");
		
		// Insert with content and version history, or import with a signature as well.
		return configElementHelper.insertNewConfigurationElement(configElt, configEltContent, vh);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getConfigurationElements() called.");
		
		// Returns a typed List for the category, as the other configuration element list calls do.
		return configElementHelper.getConfigurationElements(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElement importConfigurationElement(ConfigurationElement configElt, ConfigurationElementContent configEltContent,
			VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException 
	{
		log.trace("--importConfigurationElement() called.");
		
		return configElementHelper.importConfigurationElement(configElt, configEltContent, vh, sig);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement configElt) throws RemoteException, DunesServerException 
	{
		log.trace("--getConfigurationElementContent() called.");
		
		return configElementHelper.getConfigurationElementContent(configElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateConfigurationElementWithContent(ConfigurationElement configElt, ConfigurationElementContent configEltContent) throws RemoteException, DunesServerException 
	{
		log.trace("--updateConfigurationElementWithContent() called.");
		
		configElementHelper.updateConfigurationElementWithContent(configElt, configEltContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--insertConfigurationElementCategory() called.");
		
		return configElementHelper.insertConfigurationElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--updateConfigurationElementCategory() called.");
		
		configElementHelper.updateConfigurationElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteConfigurationElementCategory() called.");
		
		configElementHelper.deleteConfigurationElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ConfigurationElementCategory> getRootConfigurationElementCategorys() throws RemoteException, DunesServerException 
	{
		log.trace("--getRootConfigurationElementCategorys() called.");
		
		// Root categories of the configuration element tree; children come from
		// getConfigurationElementCategorys and the parent from
		// getParentConfigurationElementCategory.
		return configElementHelper.getRootConfigurationElementCategorys();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement configElt) throws RemoteException, DunesServerException 
	{
		log.trace("--getConfigurationElementCategory() called.");
		
		return configElementHelper.getConfigurationElementCategory(configElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getParentConfigurationElementCategory() called.");
		
		return configElementHelper.getParentConfigurationElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getConfigurationElementCategorys() called.");
		
		return configElementHelper.getConfigurationElementCategorys(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getChildsCountForConfigurationElementCategory() called.");
		
		// The count comes back as a long straight from the helper.
		return configElementHelper.getChildsCountForConfigurationElementCategory(category);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public ResourceElement getResourceElementForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getResourceElementForId() called.");
		
		// Resource elements and their categories go to the ResourceElementFactoryHelper, which,
		// like the configuration element helper, receives this bean and the context.
		return resElementHelper.getResourceElementForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElement insertResourceElement(ResourceElement resElt) throws RemoteException, DunesServerException 
	{
		log.trace("--insertResourceElement() called.");
		
		return resElementHelper.insertResourceElement(resElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateResourceElementOnly(ResourceElement resElt) throws RemoteException, DunesServerException 
	{
		log.trace("--updateResourceElementOnly() called.");
		
		resElementHelper.updateResourceElementOnly(resElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteResourceElement(ResourceElement resElt) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteResourceElement() called.");
		
		resElementHelper.deleteResourceElement(resElt);
	}
	
	/**
	 * @ejb.interface-method
	 * @ejb.transaction type="Supports"
	 */
	public ResourceElement insertNewResourceElement(ResourceElement resElt, ResourceElementContent resEltContent,
			VersionHistory vh) throws RemoteException, DunesServerException
	{
		// This method declares the same Supports attribute as the class default, so it joins a
		// caller's transaction when one exists and otherwise runs without one.
		log.trace("--insertNewResourceElement() called.");
		
		return resElementHelper.insertNewResourceElement(resElt, resEltContent, vh);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ResourceElement> getResourceElements(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getResourceElements() called.");
		
		return resElementHelper.getResourceElements(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElement importResourceElement(ResourceElement resElt, ResourceElementContent resEltContent,
			VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException 
	{
		log.trace("--importResourceElement() called.");
		
		// Import passes the signature together with the content and the version history.
		return resElementHelper.importResourceElement(resElt, resEltContent, vh, sig);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElementContent getResourceElementContent(ResourceElement resElt) throws RemoteException, DunesServerException 
	{
		log.trace("--getResourceElementContent() called.");
		
		return resElementHelper.getResourceElementContent(resElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateResourceElementWithContent(ResourceElement resElt, ResourceElementContent resEltContent) throws RemoteException, DunesServerException 
	{
		log.trace("--updateResourceElementWithContent() called.");
		
		resElementHelper.updateResourceElementWithContent(resElt, resEltContent);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--insertResourceElementCategory() called.");
		
		return resElementHelper.insertResourceElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--updateResourceElementCategory() called.");
		
		resElementHelper.updateResourceElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteResourceElementCategory() called.");
		
		resElementHelper.deleteResourceElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException 
	{
		log.trace("--getRootResourceElementCategorys() called.");
		
		// Root categories of the resource element tree; the child, parent and per-element lookups
		// follow below.
		return resElementHelper.getRootResourceElementCategorys();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElementCategory getResourceElementCategory(ResourceElement resElt) throws RemoteException, DunesServerException 
	{
		log.trace("--getResourceElementCategory() called.");
		
		return resElementHelper.getResourceElementCategory(resElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getParentResourceElementCategory() called.");
		
		return resElementHelper.getParentResourceElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getResourceElementCategorys() called.");
		
		return resElementHelper.getResourceElementCategorys(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException 
	{
		log.trace("--getChildsCountForResourceElementCategory() called.");
		
		return resElementHelper.getChildsCountForResourceElementCategory(category);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public StringRepresentation executeServerAction(String moduleName, String actionName, StringRepresentation[] args, int timeoutInSec, boolean withAuthorization)
	throws DunesServerException, RemoteException
	{
		log.trace("--executeServerAction() called.");

		// Arguments and result travel as StringRepresentation values; the timeout in seconds and
		// the authorization flag pass through to the helper unchanged.
		return vsoHelper.executeServerAction(moduleName,actionName,args,timeoutInSec,withAuthorization);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public AuthorizationElement getAuthorizationElementForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getAuthorizationElementForId() called.");
		
		// Authorization elements and references go to the AuthorizationFactoryHelper; references
		// are listed per element or per return type.
		return authHelper.getAuthorizationElementForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public AuthorizationElement insertAuthorizationElement(AuthorizationElement authElt) throws RemoteException, DunesServerException 
	{
		log.trace("--insertAuthorizationElement() called.");
		
		return authHelper.insertAuthorizationElement(authElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateAuthorizationElement(AuthorizationElement authElt) throws RemoteException, DunesServerException 
	{
		log.trace("--updateAuthorizationElement() called.");
		
		authHelper.updateAuthorizationElement(authElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteAuthorizationElement(AuthorizationElement authElt) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteAuthorizationElement() called.");
		
		authHelper.deleteAuthorizationElement(authElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public AuthorizationElement getAuthorizationElement(AuthorizationReference authRef) throws RemoteException, DunesServerException 
	{
		log.trace("--getAuthorizationElement() called.");
		
		// Resolves the element that a reference points to.
		return authHelper.getAuthorizationElement(authRef);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public AuthorizationReference getAuthorizationReferenceForId(String id) throws RemoteException, DunesServerException
	{
		log.trace("--getAuthorizationReferenceForId() called.");
		
		return authHelper.getAuthorizationReferenceForId(id);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public AuthorizationReference insertAuthorizationReference(AuthorizationReference authRef) throws RemoteException, DunesServerException 
	{
		log.trace("--insertAuthorizationReference() called.");
		
		return authHelper.insertAuthorizationReference(authRef);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void updateAuthorizationReference(AuthorizationReference authRef) throws RemoteException, DunesServerException 
	{
		log.trace("--updateAuthorizationReference() called.");
		
		authHelper.updateAuthorizationReference(authRef);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void deleteAuthorizationReference(AuthorizationReference authRef) throws RemoteException, DunesServerException 
	{
		log.trace("--deleteAuthorizationReference() called.");
		
		authHelper.deleteAuthorizationReference(authRef);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement authElt) throws RemoteException, DunesServerException 
	{
		log.trace("--getAuthorizationReferences() called.");
		
		return authHelper.getAuthorizationReferences(authElt);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public List<AuthorizationReference> getAuthorizationReferencesForReturnType(String returnType) throws RemoteException, DunesServerException 
	{
		log.trace("--getAuthorizationReferencesForReturnType() called.");
		
		// The return type string is passed through as given.
		return authHelper.getAuthorizationReferencesForReturnType(returnType);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType, String elementName, int lineNumber) throws RemoteException, DunesServerException
	{
		log.trace("--addBreakpoint() called.");
		
		// A breakpoint is placed on a named element of an object, given by id and type, at a line
		// number passed as given.
		return debuggerHelper.addBreakpoint(dunesObjectId, dunesObjectType, elementName, lineNumber);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException
	{
		log.trace("--getAllBreakpoints() called.");
		
		// Lists the breakpoints known to the debugger helper as a typed List.
		return debuggerHelper.getAllBreakpoints();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		log.trace("--removeBreakpoint() called.");
		
		debuggerHelper.removeBreakpoint(breakpointId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void removeAllBreakpoints() throws RemoteException, DunesServerException
	{
		log.trace("--removeAllBreakpoints() called.");
		
		debuggerHelper.removeAllBreakpoints();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		log.trace("--enableBreakpoint() called.");
		
		// Enable and disable switch a breakpoint by id without removing it.
		debuggerHelper.enableBreakpoint(breakpointId);
	}

	/**
	 * @ejb.interface-method
	 */
	public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		log.trace("--disableBreakpoint() called.");
		
		debuggerHelper.disableBreakpoint(breakpointId);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException
	{
		log.trace("--getAllDebugLocations() called.");
		
		// Each debug location is addressed by its id in the stepping and evaluation calls below.
		return debuggerHelper.getAllDebugLocations();
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public DebugLocation getDebugLocation(String workflowTokenId) throws RemoteException, DunesServerException
	{
		log.trace("--getDebugLocation() called.");
		
		// Looked up by workflow token id rather than by location id.
		return debuggerHelper.getDebugLocation(workflowTokenId);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws RemoteException, DunesServerException
	{
		log.trace("--getScriptSlotEntries() called.");
		
		// Script slot entries are read under a debug location, starting from the given root entry
		// id.
		return debuggerHelper.getScriptSlotEntries(debugLocationId, rootScriptSlotEntryId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public WorkflowToken debugWorkflow(Workflow workflow, Collection attributes, UserToken userToken) throws RemoteException, DunesServerException
	{
		log.trace("--debugWorkflow() called.");
		
		// Starts the workflow through the debugger helper instead of the workflow helper, with the
		// same workflow, attributes and user token arguments as executeWorkflow.
		return debuggerHelper.debugWorkflow(workflow, attributes, userToken);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void goNextLine(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--goNextLine() called.");
		
		// The stepping, resume and suspend calls all take only the debug location id.
		debuggerHelper.goNextLine(debugLocationId);
	}

	/**
	 * @ejb.interface-method
	 */
	public void goNextElement(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--goNextElement() called.");
		
		debuggerHelper.goNextElement(debugLocationId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void resume(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--resume() called.");
		
		debuggerHelper.resume(debugLocationId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void suspend(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--suspend() called.");
		
		debuggerHelper.suspend(debugLocationId);
	}

	/**
	 * @ejb.interface-method
	 */
	public void stepInto(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--stepInto() called.");
		
		debuggerHelper.stepInto(debugLocationId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void stepReturn(String debugLocationId) throws RemoteException, DunesServerException
	{
		log.trace("--stepReturn() called.");
		
		debuggerHelper.stepReturn(debugLocationId);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public String evalScript(String debugLocationId, String script) throws RemoteException, DunesServerException
	{
		log.trace("--evalScript() called.");
		
		// Evaluates the script text at the given debug location and returns the helper's String
		// result.
		return debuggerHelper.evalScript(debugLocationId, script);
	}
	
	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public boolean isInDebugMode() throws RemoteException, DunesServerException
	{
		log.trace("--isInDebugMode() called.");
		
		// The debug mode flag is read here and set through setDebugMode, both via the debugger
		// helper.
		return debuggerHelper.isInDebugMode();
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void setDebugMode(boolean value) throws RemoteException, DunesServerException
	{
		log.trace("--setDebugMode() called.");
		
		debuggerHelper.setDebugMode(value);
	}
	
	/**
	 * @ejb.interface-method
	 */
	public void checkIfMethodAllowed(String methodId) 
		throws RemoteException, DunesServerException 
	{
		log.trace("--checkIfMethodAllowed() called.");

		// Follows the same lookup-and-create sequence as testQuery, but checks the method id
		// supplied by the caller. Success returns silently, and any exception from the checker
		// propagates to the caller.
		Object ref = ejbContext.lookup("vco/LicenseCheckerWs");
	    LicenseCheckerWsHome home = (LicenseCheckerWsHome) PortableRemoteObject.narrow(ref, LicenseCheckerWsHome.class);
		LicenseCheckerWs ws;
		try
		{			
            // A new checker session is created for each check.
            ws = home.create();
			((ILicenseCheckerWs)ws).checkIfMethodAllowed(methodId);
		}
		catch (CreateException ex) 
		{
			log.warn("Unable to create LicenseCheck session (Reason : " + ex.getMessage() + ")");
			// Creation failures are logged and turned into a LicenseException with a generic text.
			throw new LicenseException("Unable to check if method is allowed, internal server error");
        }
	}

	/**
	 * @ejb.interface-method
	 */
	public void sendAdminMessage(int mode, String text) throws RemoteException, DunesServerException
	{
		log.trace("--sendAdminMessage() called.");
		// The mode and the text are passed to the VSOFactoryHelper, which was built with this
		// session's JMS helper.
		vsoHelper.sendAdminMessage(mode, text);
	}

	/**
	 * @jboss.method-attributes read-only="true"
	 * @ejb.interface-method
	 */
	public List<String> getActiveSessions() throws RemoteException, DunesServerException
	{
		log.trace("--getActiveSessions() called.");
		// The session list comes from the VSOFactoryHelper rather than from VSOFactorySessionInfo
		// directly.
		return vsoHelper.getActiveSessions();
	}

	 /**
     * @ejb.interface-method
     */
    public LockingInfo tryLockRemote(String id,String owner,String description,String uri) 
    throws RemoteException,DunesServerException
    {        
        try
        {
            // A LockingException is wrapped, with its cause, in a DunesServerException, one of the
            // two exception types this method declares.
            return lockingService.tryLock(id,owner,description,uri);
        }
        catch(LockingException ex)
        {
            throw new DunesServerException(ex);
        }
    }

    /**
     * @ejb.interface-method
     */
    public void unlockRemote(LockingInfo lock) throws RemoteException,DunesServerException
    {            
        try
        {
            // Unlock failures are wrapped the same way as lock failures.
            lockingService.unlock(lock);
        }
        catch(LockingException ex)
        {
            throw new DunesServerException(ex);
        }
    }

    /**
     * 	 @jboss.method-attributes read-only="true"
     * @ejb.interface-method
     */
    public String getLockDescriptionRemote(String id) throws RemoteException,DunesServerException
    {        
        // No wrapping here, unlike tryLockRemote and unlockRemote: the service's answer is
        // returned as is.
        return lockingService.getLockDescription(id);
    }

    /**
     * 	 @jboss.method-attributes read-only="true"
     * @ejb.interface-method
     */
    public boolean hasLockRemote(String id) throws RemoteException,DunesServerException
    {    	
        // Passes the id straight to the locking service and returns its boolean.
        return lockingService.hasLock(id);
    }

    /**
     * 	 @jboss.method-attributes read-only="true"
    * @ejb.interface-method
     */
    public LockingInfo[] getAllLockingInfo() throws RemoteException,DunesServerException
    {     
        // Returns the service's array of lock records unchanged.
        return lockingService.getAllLockingInfo();
    }


	// -----------------------------------------------------------------------
	// Private methods 
	// -----------------------------------------------------------------------
	private void initNonSerializable() throws Exception 
	{
		String connectionFactoryName = "UIL2ConnectionFactory";
		
		// The connection factory is looked up through the bean's context under this name on every
		// create and activation.
		connectionFactoryName = "java:/ConnectionFactory";
		
		ConnectionFactory connectionFactory = (ConnectionFactory) ejbContext.lookup(connectionFactoryName);

		// The connection is never started. Starting only governs delivery to consumers, and this
		// bean only publishes, which a JMS producer can do on a stopped connection.
		m_jmsConnection = connectionFactory.createConnection();
		
		// Non-transacted, so each message is sent on its own and not held for a JMS commit; the
		// acknowledge mode only affects consumers, and none are created here.
		Session session = m_jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Every helper that receives the shared JMS helper publishes to this one topic, so
		// renaming it moves all of their messages.
		Destination dest = session.createTopic("PolicyChangesTopic");
		
		MessageProducer producer = session.createProducer(dest);
		
		// Create commun helper for jms
		DunesObjectJMSHelper jmsHelper = new DunesObjectJMSHelper(session,producer,serverObject,getSessionID()); 
		
		// Create helpers
		configHelper = new ConfigFactoryHelper(homeObjectsHolder,jmsHelper,serverObject);
		// Receives this bean and the EJB context besides the holder, the JMS helper and the server
		// object, so it can call back into this facade; it is the only helper given the session's
		// user.
		vsoHelper = new VSOFactoryHelper(homeObjectsHolder,jmsHelper,vsoUser,serverObject,this,ejbContext);
		// Also given this bean and the context, as are the web view, package import, configuration
		// element and resource element helpers.
		workflowHelper = new WorkflowFactoryHelper(homeObjectsHolder,jmsHelper,serverObject,this,ejbContext);
		taskHelper = new TaskFactoryHelper(homeObjectsHolder,jmsHelper,serverObject);
		// The access rights helper and the authorization helper get only the holder and the JMS
		// helper, not the server object.
		accessRightsHelper = new AccessRightsFactoryHelper(homeObjectsHolder,jmsHelper);
		webViewHelper = new WebViewFactoryHelper(homeObjectsHolder,jmsHelper,serverObject,this,ejbContext);
		packageHelper = new PackageFactoryHelper(homeObjectsHolder,jmsHelper,serverObject);
		// Built without arguments; this session's SDK state is addressed by the session id passed
		// on most of its calls.
		sdkModulesHelper = new SDKModulesHelper();
		packageImportHelper = new PackageImportFactoryHelper(homeObjectsHolder,jmsHelper,serverObject,this,ejbContext);
		customPropertyHelper = new CustomPropertyFactoryHelper(homeObjectsHolder,jmsHelper,serverObject);
		configElementHelper = new ConfigurationElementFactoryHelper(homeObjectsHolder,jmsHelper,this,ejbContext);
		resElementHelper = new ResourceElementFactoryHelper(homeObjectsHolder,jmsHelper,this,ejbContext);
		authHelper = new AuthorizationFactoryHelper(homeObjectsHolder,jmsHelper);
		// The debugger helper gets this bean and the JMS helper but not the holder.
		debuggerHelper = new DebuggerFactoryHelper(this,jmsHelper);
		// The LDAP invoker is created with no arguments and simply rebuilt on each activation.
		ldapCenter = new LdapCenterInvoker();
					
		//locking service
		lockingService = (ILockingService)new InitialContext().lookup("java:/vmware/LockingService");
	}
	
	private void deactivateNonSerializable() throws Exception 
	{
		// The field is null when the connection was never opened, for example when create failed
		// before initNonSerializable; nothing is closed then.
		if (m_jmsConnection != null)
		{
			// stop halts delivery before close; close then also releases the session and producer
			// held by the JMS helper.
			m_jmsConnection.stop();
			m_jmsConnection.close();
		}
	}
	
	private void closeJmsConnectionQuietly()
	{
		// Close failures are logged at debug only, so they never replace the exception that the
		// caller is about to throw.
		try
		{
			deactivateNonSerializable();
		}
		catch(Exception closeEx)
		{
			log.debug("Unable to close the jms connection",closeEx);
		}
	}
	
	private boolean isInternalUser(UserToken user)
	{
		// instanceof is false for null, so a null token counts as an ordinary user and goes to the
		// LDAP login.
		return (user instanceof InternalUserToken);
	}
	
	private ServerDunesObject createServerObject()
	{
		ServerDunesObject retSrvObj = null;
		// Reads the JBoss bind address property; when it is unset, the lookup below receives null.
		String ipAddress = System.getProperty("jboss.bind.address"); 
		String dnsName = getDNSNameForIP(ipAddress);
		
		// The server object is named by the DNS name, or by the raw address string when no name
		// can be found.
		retSrvObj = new ServerDunesObject(dnsName);
		
		return retSrvObj;
	}

	private String getDNSNameForIP(String mainIp)
	{
		String dnsName = null;
		try
		{
			dnsName = InetAddress.getByName(mainIp).getCanonicalHostName(); 
		}
		catch(Exception ex)
		{
			log.debug("Unable to get DNS host name",ex);
			// On any exception, such as an unresolvable host, the input string is used as is.
			dnsName = mainIp;
		}

		return dnsName;
	}
	
	private boolean isSmartClientDisable()
	{
		// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
		// case, so an unset property or a value such as "yes" leaves smart clients enabled.
		return Boolean.getBoolean("com.vmware.o11n.smart-client-disabled");
	}

}
