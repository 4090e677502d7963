package ch.dunes.model.client.test;

import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.locking.LockingInfo;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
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
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOUser;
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
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UUID;
import ch.dunes.util.UserToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Overrides the connection step of VSOFactoryClient so that each proxy it returns is a fresh
 * StandaloneProxy, with no naming lookup, EJB creation or RMI call behind it.
 */
public class TestVSOFactoryClient extends VSOFactoryClient {

  /**
   * Stays null unless the second constructor sets it; the proxy's getSessionID then reports a
   * fixed fallback instead, and every proxy created by this client reads this same value.
   */
  private String sessionID;

  /**
   * Leaves sessionID null, so proxies report the fallback session id.
   */
  public TestVSOFactoryClient() {
    super(false);
  }

  /**
   * The given id is what every proxy created by this client later returns from getSessionID,
   * including null, which again selects the fallback.
   */
  public TestVSOFactoryClient(String sessionID) {
    super(false);
    this.sessionID = sessionID;
  }

  /**
   * Creates and returns an in-memory standalone proxy
   *
   * @return the standalone proxy
   */
  protected IVSOFactory connectRemoteProxy(String url, UserToken ut) throws NamingException, CreateException,
          RemoteException, LoginException, DunesServerException {
    // The url is ignored. Each call builds a new proxy with its own object store, so objects
    // inserted through an earlier proxy are not visible through the one returned here.
    return new StandaloneProxy(ut);
  }

  /**
   * The cached flag is ignored as well; the result is the same as from the two-argument overload,
   * a fresh proxy with an empty store.
   */
  protected IVSOFactory connectRemoteProxy(String url, UserToken ut, boolean cached) throws NamingException, CreateException,
          RemoteException, LoginException, DunesServerException {
    return new StandaloneProxy(ut);
  }
  
  /**
   * The standalone session's user. A real connection takes it from the server's create call,
   * which connectRemoteProxy skips here.
   */
  public VSOUser getVSOUser() {
    try {
      return getProxy() != null ? getProxy().getVSOUser() : null;
    } catch (RemoteException e) {
      return null;
    }
  }

  /**
   * Does nothing, so no topic is joined and no workflow notifications reach this client.
   */
  public void connectJmsTopic( String workflowJndi )
  {
  }

  /**
   * Inner rather than static, so getSessionID can read the enclosing client's sessionID. Field
   * initializers, including _allObjects and ksm, run before the constructor body, so init can rely
   * on them even though _allObjects is declared further down.
   */
  protected class StandaloneProxy implements IVSOFactory {

    /**
     * Only the two VSOFactoryClient-facing calls use this: the constructor stores it, and
     * getVSOUser wraps it in the user it returns.
     */
    UserToken _user = null;
    /**
     * Stub user built with a null argument; the LDAP searches return it as their only result.
     */
    LdapUser _ldap = null;
    /**
     * Created in init and returned unchanged by getServerObject for the life of this proxy.
     */
    ServerDunesObject _serverObject;
    /**
     * Backs all certificate methods; init either creates a new store with a self-signed identity
     * or loads the existing one.
     */
    KeyStoreManager ksm = new KeyStoreManager( new SimplePasswordSource("dunes"), new FileDatasource("keystore") );;

    /**
     * Stores the token before init runs, so getVSOUser works as soon as construction ends.
     */
    public StandaloneProxy(UserToken ut) {
      _user = ut;
      init();
    }

    /**
     * Sets up the stub LDAP user, the server object and the empty SDK factory, then prepares the
     * keystore. Any exception from the keystore step is only printed, so construction always
     * completes; a keystore failure only surfaces later, through the certificate methods' own
     * catch blocks.
     */
    private void init() {
      _ldap = new LdapUser(null);
      _serverObject = new ServerDunesObject(this, "VSO-TEST-Factory");
      // With the SDK factory left null, every finder and plugin method below takes its fallback
      // branch.
      _sdkFactory = null;
      try {
        // When create returns false, the existing store is loaded instead of being replaced.
        if( !ksm.create( new X509Name("CN=SampleTest,O=Example Company") ) )
          ksm.load();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    /**
     * No JMS topic exists for this proxy, so no name is reported.
     */
    public String getTopicJndiName() throws RemoteException, DunesServerException
    {
      return null;
    }
    
    /**
     * Does nothing; the stored objects stay in memory for as long as this proxy is referenced.
     */
    public void disconnect() throws RemoteException, DunesServerException
    {
    }
    
    /**
     * Scans every stored value and keeps those for which isInstance is true, so subclasses of the
     * given class also match. Holding the Hashtable's own monitor blocks its synchronized puts and
     * removes while the key iterator runs, which stops the iteration from failing part way. The
     * result is a new Vector, so callers may change it freely, and its order follows the
     * Hashtable's unspecified iteration order.
     */
    private Collection getAllForClass(Class keyName) {
      Vector ret = new Vector();
      synchronized (_allObjects) {
        Iterator it = _allObjects.keySet().iterator();
        while (it.hasNext()) {
          Object obj = _allObjects.get(it.next());
          if (keyName.isInstance(obj)) {
            ret.add(obj);
          }
        }
      }
      return ret;
    }

    /**
     * Filters like getAllForClass and also compares one public field, read through reflection,
     * against fieldValue using ObjectCompare.equals. For example, with Policy.class, "holderId"
     * and "h1" it returns every stored Policy whose public holderId field matches "h1". Any
     * exception, such as a field that is missing or not public, makes it return null rather than
     * an empty collection, so callers must handle both.
     */
    private Collection getAllForClassAndField(Class keyName, String fieldName, Object fieldValue) {
      Vector ret = new Vector();
      try {
        // getField finds public fields only, including inherited ones; a non-public field name
        // lands in the catch block and yields null.
        Field field = keyName.getField(fieldName);
        synchronized (_allObjects) {
          Iterator it = _allObjects.keySet().iterator();
          while (it.hasNext()) {
            Object obj = _allObjects.get(it.next());
            if (keyName.isInstance(obj)) {
              // Field.get boxes primitive fields, so the value compared is an object; for an int
              // field the caller must pass an Integer.
              if (ObjectCompare.equals(field.get(obj), fieldValue)) {
                ret.add(obj);
              }
            }
          }
        }
      } catch (Exception ex) {
        return null;
      }
      return ret;
    }

    /**
     * Returns whichever match the Hashtable iteration reaches first, so when several stored
     * objects share the field value the one returned is not defined.
     */
    private Object getForClassAndField(Class keyName, String fieldName, Object fieldValue) {
      Collection tmp = getAllForClassAndField(keyName, fieldName, fieldValue);
      if (tmp.size() > 0) {
        Iterator it = tmp.iterator();
        return it.next();
      } else {
        return null;
      }
    }

    /**
     * Generates a unique id only when the object has none and is a DunesObject; otherwise the
     * object is stored under its existing id. A put under an id already present silently replaces
     * the earlier object, and because Hashtable rejects null keys, any other kind of object must
     * already carry an id.
     */
    private IModelObject insert(IModelObject obj) {
      if (obj.getId() == null) {
        if (obj instanceof DunesObject) {
          String id = UUID.getDunesUniqueId();
          ( (DunesObject) obj).setId(id);
        }
      }
      _allObjects.put(obj.getId(), obj);
      return obj;
    }

    /**
     * Copies the argument's state into the already stored instance with reloadFrom rather than
     * swapping in the argument itself, so references handed out earlier by the getters see the
     * change. An id not in the store is only logged at debug level and nothing is added.
     */
    private void update(IModelObject obj) {
      if (_allObjects.get(obj.getId()) != null) {
        ( (IModelObject) _allObjects.get(obj.getId())).reloadFrom(obj);
      } else {
        log.debug("Try to update an unknown object : " + obj);
      }
    }

    /**
     * Removes by id only; removing an id that is not stored has no effect.
     */
    private void delete(IModelObject obj) {
      _allObjects.remove(obj.getId());
    }

    /**
     * The single store for every model type, keyed by id. The typed getters cast its values, so
     * asking a getter for an id that belongs to another type throws ClassCastException, while an
     * unknown id yields null.
     */
    private Hashtable _allObjects = new Hashtable();

    /**
     * Builds a new user on each call, always with administrator rights and the fixed "local"
     * value, around the token given at construction.
     */
    public VSOUser getVSOUser() throws RemoteException {
      return new VSOUser(_ldap, _user, VSOUser.Rights.ADMINISTRATOR, "local");
    }

    /**
     * Direct lookup by id; returns null when nothing is stored under it.
     */
    public PolicyTemplate getPolicyTemplateForId(String id) throws RemoteException, DunesServerException {
      return (PolicyTemplate) _allObjects.get(id);
    }

    /**
     * Stores the template under its own id, generating one only if it has none.
     */
    public PolicyTemplate insertPolicyTempate(PolicyTemplate obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    /**
     * Copies into the stored instance; an unknown template is only logged.
     */
    public void updatePolicyTempateOnly(PolicyTemplate obj) throws RemoteException, DunesServerException {
      update(obj);

    }

    public void deletePolicyTempate(PolicyTemplate obj) throws RemoteException, DunesServerException {
      delete(obj);

    }

    /**
     * Matches templates whose public policyTemplateCategoryId field equals the parent's id; it
     * returns null rather than an empty list when that field cannot be read.
     */
    public Collection getPolicyTemplates(PolicyTemplateCategory parentObj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(PolicyTemplate.class, "policyTemplateCategoryId", parentObj.getId());
    }

    /**
     * Always replaces any existing id with a new one, so the same object inserted twice is stored
     * twice under different ids. initPolicyContent runs before getPolicyContent so that reloadFrom
     * copies into the content it sets up. The version history is not used.
     */
    public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate obj, PolicyContent content, VersionHistory version) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initPolicyContent();
      obj.getPolicyContent().reloadFrom(content);
      insert(obj);
      return obj;
    }
    
    /**
     * Unlike insertNewPolicyTemplate, it keeps the incoming id, so importing again with the same
     * id replaces the stored template. The version history and signature are ignored.
     */
    public PolicyTemplate importPolicyTemplate( PolicyTemplate modelObj, 
                                              PolicyContent modelContent,
                                              VersionHistory modelVersionHistory,
                                              ContentSignature signature ) throws RemoteException, DunesServerException {
      modelObj.initPolicyContent();
      modelObj.getPolicyContent().reloadFrom( modelContent );
      insert( modelObj );
      return modelObj;
    }

    /**
     * Returns null for an unknown id and throws ClassCastException when the id belongs to another
     * stored type.
     */
    public Policy getPolicyForId(String id) throws RemoteException, DunesServerException {
      return (Policy) _allObjects.get(id);
    }

    public Policy insertPolicy(Policy obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    /**
     * Reloads the stored policy from the argument; the argument itself is not placed in the store.
     */
    public void updatePolicyOnly(Policy obj) throws RemoteException, DunesServerException {
      update(obj);

    }

    public void deletePolicy(Policy obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Selects policies by their public holderId field; a null result means the field could not be
     * read, not that no policy matched.
     */
    public Collection getPoliciesForHolderId(String holderId) throws RemoteException, DunesServerException {
      return getAllForClassAndField(Policy.class, "holderId", holderId);
    }

    /**
     * Only prints to standard output; the policy's state is left unchanged, and the same holds for
     * stopPolicy and resetPolicy.
     */
    public void startPolicy(Policy obj) throws RemoteException, DunesServerException {
      System.out.println("START POLICY (Nothing test only): " + obj);
    }

    public void stopPolicy(Policy obj) throws RemoteException, DunesServerException {
      System.out.println("STOP POLICY (Nothing test only) : " + obj);
    }

    public void resetPolicy(Policy obj) throws RemoteException, DunesServerException {
      System.out.println("RESET POLICY (Nothing test only) : " + obj);
    }

    /**
     * Returns every stored Policy, including subclass instances, as a new Vector.
     */
    public Collection getAllPolicies() throws RemoteException, DunesServerException {
      return getAllForClass(Policy.class);
    }

    /**
     * Reads the state from the argument itself, not from the stored instance.
     */
    public String getPolicyState(Policy pol) throws RemoteException, DunesServerException {
      return pol.getState();
    }
    
    /**
     * Taken straight from the argument with no store lookup, unlike getWorkflowContent, which goes
     * through the stored instance.
     */
    public PolicyContent getPolicyContent( PolicyGeneric modelObj ) throws RemoteException, DunesServerException
    {
      return modelObj.getPolicyContent();
    }
    
    /**
     * Writes into the content of the stored instance with the same id; if no object is stored
     * under that id the call is silently ignored.
     */
    public void updatePolicyWithContent( PolicyGeneric modelObj, PolicyContent modelContent ) throws RemoteException, DunesServerException
    {
      PolicyGeneric tmp = (PolicyGeneric)_allObjects.get( modelObj.getId() );
      if (tmp != null )
        tmp.getPolicyContent().reloadFrom( modelContent );
    }
    
    /**
     * Name lookup through the public name field; with duplicate names, which module is returned is
     * not defined.
     */
    public ScriptModule getScriptModuleForName( String moduleName ) throws RemoteException, DunesServerException {
      return (ScriptModule) getForClassAndField(ScriptModule.class, "name", moduleName);
    }

    public ScriptModule insertScriptModule(ScriptModule obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateScriptModuleOnly(ScriptModule obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteScriptModule(ScriptModule obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    public Collection getScriptModules(ScriptModuleCategory parentObj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(ScriptModule.class, "scriptModuleCategoryId", parentObj.getId());
    }

    /**
     * Returned from the argument, not from the stored instance.
     */
    public ScriptModuleContent getScriptModuleContent(ScriptModule obj) throws RemoteException, DunesServerException {
      return obj.getScriptModuleContent();
    }

    /**
     * Updates only a module already in the store; an unknown id is silently ignored.
     */
    public void updateScriptModuleWithContent( ScriptModule obj, ScriptModuleContent scriptModuleContent) throws RemoteException, DunesServerException {
      ScriptModule tmp = (ScriptModule) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getScriptModuleContent().reloadFrom( scriptModuleContent );
      }
    }

    /**
     * Stores the module as given; the content and version arguments are not used and the id is
     * only generated if missing, unlike the other insertNew methods.
     */
    public ScriptModule insertNewScriptModule(ScriptModule obj, ScriptModuleContent content, VersionHistory version) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }
    
    /**
     * Stores the module under its incoming id; content, version history and signature are not
     * used.
     */
    public ScriptModule importScriptModule( ScriptModule modelObj, 
                                            ScriptModuleContent modelContent,
                                            VersionHistory modelVersionHistory, 
                                            ContentSignature signature) throws RemoteException, DunesServerException {
      insert(modelObj);
      return modelObj;
    }

    public PolicyTemplateCategory insertPolicyTemplateCategory( PolicyTemplateCategory obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updatePolicyTemplateCategory(PolicyTemplateCategory obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deletePolicyTemplateCategory( PolicyTemplateCategory obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Returns every stored PolicyTemplateCategory; the parent link is not checked, so nested
     * categories appear here too.
     */
    public Collection getRootPolicyTemplateCategorys() throws RemoteException, DunesServerException {
      return getAllForClass(PolicyTemplateCategory.class);
    }

    /**
     * Direct lookup by the template's category id; a null id makes Hashtable.get throw
     * NullPointerException.
     */
    public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate obj) throws RemoteException, DunesServerException {
      return (PolicyTemplateCategory) _allObjects.get(obj.getPolicyTemplateCategoryId());
    }

    public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateScriptModuleCategory(ScriptModuleCategory obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteScriptModuleCategory(ScriptModuleCategory obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Like the policy template variant, returns every stored ScriptModuleCategory, nested or not.
     */
    public Collection getRootScriptModuleCategorys() throws RemoteException, DunesServerException {
      return getAllForClass(ScriptModuleCategory.class);
    }

    /**
     * Direct lookup by the module's category id, with the same null-id rule as
     * getPolicyTemplateCategory.
     */
    public ScriptModuleCategory getScriptModuleCategory(ScriptModule obj) throws RemoteException, DunesServerException {
      return (ScriptModuleCategory) _allObjects.get(obj.getScriptModuleCategoryId());
    }

    /**
     * Always grants admin rights, matching the administrator user built by getVSOUser.
     */
    public boolean hasAdminRights() throws RemoteException, DunesServerException {
      return true;
    }
    
    public ServerDunesObject getServerObject() throws RemoteException, DunesServerException
    {
      return _serverObject;
    }
    
    /**
     * Registration is ignored; objects become visible only through the insert methods, which
     * hasRegisteredObjectWithId then sees.
     */
    public void registerObject(IModelObject obj) throws AlreadyRegisteredException, RemoteException, DunesServerException {
      //Just ignore...
    }
    
    public void unregisterObject(IModelObject obj) throws NotRegisteredException, RemoteException, DunesServerException {
      //Just ignore...
    }
    
    public void unregisterAll() throws RemoteException, DunesServerException {
      //Just ignore...
    }
    
    /**
     * Checks the shared store, so anything inserted by any insert method counts as registered.
     */
    public boolean hasRegisteredObjectWithId(String objId) throws RemoteException, DunesServerException {
      return (_allObjects.get(objId) != null);
    }
    
    /**
     * Same lookup as the typed getters, returned as the common interface without a type cast.
     */
    public IModelObject getRegisteredObjectWithId(String objId) throws RemoteException, DunesServerException {
      return (IModelObject)_allObjects.get(objId);
    }
    
    /**
     * Reports true even though all data lives in this proxy's memory.
     */
    public boolean isRemote() throws RemoteException, DunesServerException {
      return true;
    }
    
    public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException {
      return (Workflow)_allObjects.get(id);
    }

    public Workflow insertWorkflow(Workflow obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    /**
     * Copies into the stored workflow; the argument is not put in the store.
     */
    public void updateWorkflowOnly(Workflow obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteWorkflow(Workflow obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Follows the same steps as insertNewPolicyTemplate: a fresh id, content initialized then
     * filled from the argument, version unused.
     */
    public Workflow insertNewWorkflow(Workflow obj, WorkflowContent content, VersionHistory version) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initWorkflowContent();
      obj.getWorkflowContent().reloadFrom(content);
      insert(obj);
      return obj;
    }

    /**
     * Selects workflows by their public workflowCategoryId field.
     */
    public Collection getWorkflows(WorkflowCategory parentObj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(Workflow.class, "workflowCategoryId", parentObj.getId());
    }
    
    /**
     * Keeps the incoming id, so re-importing replaces the stored workflow; version history and
     * signature are ignored.
     */
    public Workflow importWorkflow( Workflow modelObj, 
                                    WorkflowContent modelContent,
                                    VersionHistory modelVersionHistory,
                                    ContentSignature signature  ) throws RemoteException, DunesServerException {
      modelObj.initWorkflowContent();
      modelObj.getWorkflowContent().reloadFrom( modelContent );
      insert(modelObj);
      return modelObj;
    }

    /**
     * Runs nothing. It builds a token with a fresh id, sets its execution stack from the workflow
     * id, pushes the attributes and stores it, so getWorkflowTokenForId can find it right away.
     * The user token argument is ignored.
     */
    public WorkflowToken executeWorkflow(Workflow obj, java.util.Collection attms, UserToken ut) throws RemoteException, DunesServerException {
      System.out.println("EXECUTE WORKFLOW : " + obj.getName());
      WorkflowToken token = new WorkflowToken(this, UUID.getDunesUniqueId());
      token.setWfExecutionStack(obj.getId());
      token.pushAttributesInStack(attms);
      // The token already has an id here, so insert keeps it rather than generating another.
      insert(token);
      return token;
    }

    /**
     * Cancelling just removes the token from the store; the user token is ignored.
     */
    public void cancelWorkflow( WorkflowToken obj, UserToken ut ) throws RemoteException, DunesServerException {
      delete(obj);
    }

    public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException {
      return (WorkflowToken) _allObjects.get(id);
    }

    /**
     * Always assigns a new id before storing, so the caller's id is overwritten.
     */
    public WorkflowToken insertWorkflowToken(WorkflowToken obj, WorkflowTokenContent content) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initWorkflowTokenContent();
      obj.getWorkflowTokenContent().reloadFrom(content);
      insert(obj);
      return obj;
    }

    public void updateWorkflowTokenOnly(WorkflowToken obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteWorkflowToken(WorkflowToken obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Selects tokens by their public m_taskId field; getWorkflowTokens(Task) performs the same
     * query.
     */
    public Collection getWorkflowTokensForTaskId(String key) throws RemoteException, DunesServerException {
      return getAllForClassAndField(WorkflowToken.class, "m_taskId", key);
    }

    /**
     * Always a new empty Vector, whatever key is passed.
     */
    public Collection getWorkflowTokensForParentWorkflowTokenId(String key) throws RemoteException,
        DunesServerException {
      return new Vector();
    }
    
    /**
     * Always empty, whatever root id is given.
     */
    public Collection getWorkflowTokensForRootWorkflowId( String key ) throws RemoteException, DunesServerException
    {
      return new Vector();
    }

    /**
     * Goes through the stored instance, so it returns null for a workflow that was never inserted
     * even if the argument carries content.
     */
    public WorkflowContent getWorkflowContent(Workflow obj) throws RemoteException, DunesServerException {
      Workflow tmp = (Workflow) _allObjects.get(obj.getId());
      if (tmp != null) {
        return tmp.getWorkflowContent();
      } else {
        return null;
      }
    }

    /**
     * An unknown workflow is silently ignored; the argument's own content object is not touched.
     */
    public void updateWorkflowWithContent( Workflow obj, WorkflowContent workflowContent) throws RemoteException, DunesServerException {
      Workflow tmp = (Workflow) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getWorkflowContent().reloadFrom( workflowContent );
      }
    }

    /**
     * Null when the token is not in the store.
     */
    public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken obj) throws RemoteException, DunesServerException {
      WorkflowToken tmp = (WorkflowToken) _allObjects.get(obj.getId());
      if (tmp != null) {
        return tmp.getWorkflowTokenContent();
      } else {
        return null;
      }
    }

    /**
     * Writes only into the stored token's content; an unknown id has no effect.
     */
    public void updateWorkflowTokenWithContent( WorkflowToken obj, WorkflowTokenContent workflowTokenContent) throws RemoteException, DunesServerException {
      WorkflowToken tmp = (WorkflowToken) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getWorkflowTokenContent().reloadFrom( workflowTokenContent );
      }
    }

    public WorkflowCategory insertWorkflowCategory(WorkflowCategory obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateWorkflowCategory( WorkflowCategory obj ) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteWorkflowCategory( WorkflowCategory obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Returns every stored WorkflowCategory, nested or not.
     */
    public Collection getRootWorkflowCategorys() throws RemoteException, DunesServerException {
      return getAllForClass(WorkflowCategory.class);
    }

    /**
     * Direct lookup by the workflow's category id; a null id makes Hashtable.get throw
     * NullPointerException.
     */
    public WorkflowCategory getWorkflowCategory( Workflow obj ) throws RemoteException, DunesServerException {
      return (WorkflowCategory) _allObjects.get(obj.getWorkflowCategoryId());
    }
    
    public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException {
      return (SubWorkflowToken) _allObjects.get(id);
    }

    /**
     * Unlike insertWorkflowToken, it keeps any id the token already has; the content is
     * initialized and filled before the token is stored.
     */
    public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken obj, SubWorkflowTokenContent content) throws RemoteException, DunesServerException {
      obj.initSubWorkflowTokenContent();
      obj.getSubWorkflowTokenContent().reloadFrom(content);
      insert(obj);
      return obj;
    }

    public void updateSubWorkflowTokenOnly(SubWorkflowToken obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteSubWorkflowToken(SubWorkflowToken obj) throws RemoteException, DunesServerException {
      delete(obj);
    }
    
    /**
     * Returns every stored SubWorkflowToken as a new Vector.
     */
    public Collection getAllSubWorkflowTokens() throws RemoteException, DunesServerException 
    {
      return getAllForClass(SubWorkflowToken.class);
    }
    
    /**
     * Selects by the public workflowId field; the two methods below do the same with
     * workflowTokenId and parentWorkflowTokenId.
     */
    public Collection getSubWorkflowTokensForWorkflowId(String id) throws RemoteException, DunesServerException {
      return getAllForClassAndField(SubWorkflowToken.class, "workflowId", id );
    }
    
    public Collection getSubWorkflowTokensForWorkflowTokenId(String id) throws RemoteException, DunesServerException {
      return getAllForClassAndField(SubWorkflowToken.class, "workflowTokenId", id );
    }
    
    public Collection getSubWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException {
      return getAllForClassAndField(SubWorkflowToken.class, "parentWorkflowTokenId", id );
    }

    /**
     * Null when the sub-workflow token is not stored.
     */
    public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken obj) throws RemoteException, DunesServerException {
      SubWorkflowToken tmp = (SubWorkflowToken) _allObjects.get(obj.getId());
      if (tmp != null) {
        return tmp.getSubWorkflowTokenContent();
      } else {
        return null;
      }
    }

    /**
     * Ignored when the sub-workflow token is not stored.
     */
    public void updateSubWorkflowTokenWithContent(SubWorkflowToken obj, SubWorkflowTokenContent content) throws RemoteException, DunesServerException {
      SubWorkflowToken tmp = (SubWorkflowToken) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getSubWorkflowTokenContent().reloadFrom(content);
      }
    }

    /**
     * Direct lookup by id, null when absent.
     */
    public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException {
      return (WorkflowInput) _allObjects.get(id);
    }

    public Collection getAllWorkflowInputs() throws RemoteException, DunesServerException {
      return getAllForClass(WorkflowInput.class);
    }

    /**
     * The int is boxed before the search because reflection returns the field's value as an
     * object; for example, state 2 is compared as Integer 2 against each stored input's boxed
     * state field.
     */
    public Collection getWorkflowInputs(int state) throws RemoteException, DunesServerException {
      return getAllForClassAndField(WorkflowInput.class, "state", new Integer(state));
    }

    /**
     * First stored input whose public workflowTokenId field matches; with several matches, which
     * one is returned is not defined.
     */
    public WorkflowInput getWorkflowInputForWorkflowTokenId(String workflowTokenId) throws RemoteException, DunesServerException {
      return (WorkflowInput) getForClassAndField(WorkflowInput.class, "workflowTokenId", workflowTokenId);
    }

    /**
     * Only logs the key; the attributes are discarded and the input stays in the store unchanged.
     */
    public void answerWorkflowInput(String key, Collection attributes) throws RemoteException, DunesServerException {
      log.debug("Answer token : " + key);
    }

    /**
     * Assigns a fresh id, then calls initWorkflowContent before reading getWorkflowInputContent,
     * so the copy lands in the content that call prepares.
     */
    public WorkflowInput insertNewWorkflowInput(WorkflowInput obj, WorkflowInputContent content) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initWorkflowContent();
      obj.getWorkflowInputContent().reloadFrom(content);
      insert(obj);
      return obj;
    }

    public void updateWorkflowInputOnly(WorkflowInput obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteWorkflowInput(WorkflowInput obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Read from the stored instance; null when the input was never inserted.
     */
    public WorkflowInputContent getWorkflowInputContent(WorkflowInput obj) throws RemoteException, DunesServerException {
      WorkflowInput tmp = (WorkflowInput) _allObjects.get(obj.getId());
      if (tmp != null) {
        return tmp.getWorkflowInputContent();
      } else {
        return null;
      }
    }

    /**
     * Updates only an input already in the store; an unknown id is silently ignored.
     */
    public void updateWorkflowInputWithContent(WorkflowInput obj, WorkflowInputContent workflowInputContent) throws RemoteException, DunesServerException {
      WorkflowInput tmp = (WorkflowInput) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getWorkflowInputContent().reloadFrom(workflowInputContent);
      }
    }

    public ConfigCategory insertConfigCategory(ConfigCategory obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateConfigCategory(ConfigCategory obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteConfigCategory(ConfigCategory obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Returns every stored ConfigCategory as a new Vector.
     */
    public Collection getAllConfigCategorys() throws RemoteException, DunesServerException {
      return getAllForClass(ConfigCategory.class);
    }

    /**
     * Direct lookup by the item's category id; a null id makes Hashtable.get throw
     * NullPointerException.
     */
    public ConfigCategory getConfigCategory(ConfigItem obj) throws RemoteException, DunesServerException {
      return (ConfigCategory) _allObjects.get(obj.getConfigCategoryId());
    }

    /**
     * First ConfigItem whose public name field matches; with duplicate names the choice is not
     * defined.
     */
    public ConfigItem getConfigItemForName(String itemName) throws RemoteException, DunesServerException {
      return (ConfigItem) getForClassAndField(ConfigItem.class, "name", itemName);
    }

    public ConfigItem insertConfigItem(ConfigItem obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateConfigItem(ConfigItem obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteConfigItem(ConfigItem obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    public Collection getAllConfigItems() throws RemoteException, DunesServerException {
      return getAllForClass(ConfigItem.class);
    }

    /**
     * Selects items by their public configCategoryId field.
     */
    public Collection getConfigItems(ConfigCategory parentObj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(ConfigItem.class, "configCategoryId", parentObj.getId());
    }

    public Task getTaskForId(String id) throws RemoteException, DunesServerException {
      return (Task) _allObjects.get(id);
    }

    public Task insertTask(Task obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }
    
    /**
     * Reloads the stored task from the argument; an unknown task is only logged.
     */
    public void updateTask( Task obj ) throws RemoteException, DunesServerException
    {
      update(obj);
    }
    
    /**
     * Writes the public fields of the argument directly. The store is not consulted, so the change
     * reaches the stored task only when the argument is that same instance, for example one
     * obtained from getTaskForId.
     */
    public void updateTaskState( Task obj, int state, Date lastExecutionDate ) throws RemoteException, DunesServerException
    {
      obj.state = state;
      obj.lastExecutionDate = lastExecutionDate;
    }
    
    public void deleteTask(Task obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Sets the public state field on the argument only; like updateTaskState, it does not look the
     * task up.
     */
    public void suspendTask(Task obj) throws RemoteException, DunesServerException {
      obj.state = 4;
    }

    /**
     * Sets state on the argument only, with the same rule as suspendTask.
     */
    public void resumeTask(Task obj) throws RemoteException, DunesServerException {
      obj.state = 1;
    }

    public Collection getAllTasks() throws RemoteException, DunesServerException {
      return getAllForClass(Task.class);
    }
    
    /**
     * Returns null rather than an empty collection, whatever dates are given.
     */
    public Collection getTasksFromDateToDate( Date dateStart, Date dateEnd ) throws RemoteException, DunesServerException
    {
      return null;
    }

    /**
     * Selects tasks by their public workflowId field equal to the workflow's id.
     */
    public Collection getTasks(Workflow obj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(Task.class, "workflowId", obj.getId());
    }

    /**
     * Same query as getWorkflowTokensForTaskId, applied to the task's id.
     */
    public Collection getWorkflowTokens(Task obj) throws RemoteException, DunesServerException {
      return getAllForClassAndField(WorkflowToken.class, "m_taskId", obj.getId());
    }

    /**
     * init leaves this null; each SDK method below delegates when it is set and otherwise returns
     * null, 0 or does nothing.
     */
    ISDKModuleFactory _sdkFactory = null;

    /**
     * Without a factory, returns null rather than an empty result.
     */
    public DunesQueryResult find(String type,
                                 String queryString,
                                 ConvertorContext convertorProvider) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.find(type, queryString, convertorProvider);
      } else {
        return null;
      }
    }

    /**
     * Null when no factory is set, which callers cannot tell apart from a factory that found
     * nothing.
     */
    public Object findForId(String type,
                            String id,
                            ConvertorContext convertorProvider) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.findForId(type, id, convertorProvider);
      } else {
        return null;
      }
    }

    public List findRelation(String type,
                             String relation,
                             String id,
                             ConvertorContext convertorProvider) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.findRelation(type, relation, id, convertorProvider);
      } else {
        return null;
      }
    }

    /**
     * Reports 0 children when no factory is set.
     */
    public int hasChildrenInRelation(String type,
                                     String relation,
                                     String id) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.hasChildrenInRelation(type, relation, id);
      } else {
        return 0;
      }
    }

    /**
     * Does nothing without a factory, so no exception is raised for an unknown type.
     */
    public void invalidateSDKPlugin(String typeOrName) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        _sdkFactory.invalidateSDKPlugin(typeOrName);
      }
    }

    public void invalidateSDKObject(String type, String finderKey) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        _sdkFactory.invalidateSDKObject(type, finderKey);
      }

    }

    /**
     * Null, not an empty array, when no factory is set; the type metadata methods below follow the
     * same rule.
     */
    public String[] getAvailableTypes() throws RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.getAvailableTypes();
      } else {
        return null;
      }
    }

    public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.getAttributesForType(type);
      } else {
        return null;
      }
    }

    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.getEventsForType(type);
      } else {
        return null;
      }
    }

    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.getImageDataForType(type);
      } else {
        return null;
      }
    }

    public ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        return _sdkFactory.getAllModuleInfo();
      }
      return null;
    }

    /**
     * The command is dropped without any error when no factory is set.
     */
    public void executePluginCommand(String plugin, String command) throws SDKModuleExecuteCommandException,
        RemoteException, DunesServerException {
      if (_sdkFactory != null) {
        _sdkFactory.executePluginCommand(plugin, command);
      }

    }

    /**
     * Selects rights by their public m_id field, so this returns every AccessRights whose m_id
     * equals the given id.
     */
    public Collection getAccessRights(String id) throws RemoteException, DunesServerException {
      return getAllForClassAndField(AccessRights.class, "m_id", id );
    }

    public AccessRights insertAccessRights(AccessRights obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateAccessRights(AccessRights obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteAccessRights(AccessRights obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * The query is ignored; the result always holds the single stub LDAP user.
     */
    public DunesQueryResult searchLdapUsers(DunesQuery query) throws RemoteException, DunesServerException {
      Vector users = new Vector();
      users.add(_ldap);
      return new DunesQueryResult(users, 1L);
    }

    /**
     * The query is ignored and no groups are returned.
     */
    public DunesQueryResult searchLdapGroups( DunesQuery query) throws RemoteException, DunesServerException {
      return new DunesQueryResult(new Vector(), 1L);
    }

    /**
     * Same as searchLdapUsers: the query is ignored and the stub user is the only element.
     */
    public DunesQueryResult searchLdapElements(DunesQuery query) throws RemoteException, DunesServerException {
      Vector vect = new Vector();
      vect.add(_ldap);
      return new DunesQueryResult(vect, 1L);
    }
    
    public LdapElement getLdapElement( String name ) throws RemoteException, DunesServerException {
      // XXX - shall return a LdapElement.
      return null;
    }

    /**
     * Direct lookup by id, null when absent.
     */
    public WebView getWebViewForId(String id) throws RemoteException, DunesServerException {
      return (WebView) _allObjects.get(id);
    }

    public WebView insertWebView(WebView obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    /**
     * Fresh id every time, content initialized then copied, version unused.
     */
    public WebView insertNewWebView(WebView obj, WebViewContent content, VersionHistory version) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initWebViewContent();
      obj.getWebViewContent().reloadFrom(content);
      insert(obj);
      return obj;
    }
    
    /**
     * Keeps the incoming id, so re-importing replaces the stored view; version history and
     * signature are ignored.
     */
    public WebView importWebView( WebView modelObj, 
                                  WebViewContent modelContent,
                                  VersionHistory modelVersionHistory,
                                  ContentSignature signature ) throws RemoteException, DunesServerException 
    {
      modelObj.initWebViewContent();
      modelObj.getWebViewContent().reloadFrom( modelContent );
      insert(modelObj);
      return modelObj;      
    }
    
    public void updateWebViewOnly(WebView obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteWebView(WebView obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Returns every stored WebView as a new Vector.
     */
    public Collection getAllWebViews() throws RemoteException, DunesServerException {
      return getAllForClass(WebView.class);
    }

    /**
     * Read from the stored instance; null for a view that was never inserted.
     */
    public WebViewContent getWebViewContent(WebView obj) throws RemoteException, DunesServerException {
      WebView tmp = (WebView) _allObjects.get(obj.getId());
      if (tmp != null) {
        return tmp.getWebViewContent();
      } else {
        return null;
      }
    }
    
    /**
     * Ignored when the view is not in the store.
     */
    public void updateWebViewWithContent( WebView obj, WebViewContent webViewContent ) throws RemoteException, DunesServerException {
      WebView tmp = (WebView) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getWebViewContent().reloadFrom( webViewContent );
      }
    }

    public Package getPackageForId(String id) throws RemoteException, DunesServerException {
      return (Package) _allObjects.get(id);
    }

    public Package insertPackage(Package obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    /**
     * Like the other insertNew methods, always overwrites the id before initializing and filling
     * the content.
     */
    public Package insertNewPackage(Package obj, PackageContent content) throws RemoteException, DunesServerException {
      obj.setId(UUID.getDunesUniqueId());
      obj.initPackageContent();
      obj.getPackageContent().reloadFrom(content);
      insert(obj);
      return obj;
    }

    public void updatePackageOnly(Package obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deletePackage(Package obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    public Collection getAllPackages() throws RemoteException, DunesServerException {
      return getAllForClass(Package.class);
    }

    /**
     * Matches packages whose public owner field equals the given id.
     */
    public Collection getPackagesForObjectId(String id) throws RemoteException, DunesServerException {
      return getAllForClassAndField(Package.class, "owner", id);
    }

    /**
     * First Package whose public name field matches.
     */
    public Package getPackageForName(String name) throws RemoteException, DunesServerException {
      return (Package) getForClassAndField(Package.class, "name", name);
    }

    /**
     * Taken from the argument directly, not from the stored package.
     */
    public PackageContent getPackageContent(Package obj) throws RemoteException, DunesServerException {
      return obj.getPackageContent();
    }

    /**
     * Writes into the stored package's content; an unknown id is silently ignored.
     */
    public void updatePackageWithContent(Package obj, PackageContent packageContent) throws RemoteException, DunesServerException {
      Package tmp = (Package) _allObjects.get(obj.getId());
      if (tmp != null) {
        tmp.getPackageContent().reloadFrom(packageContent);
      }
    }

    /**
     * Same steps as the three-argument executeWorkflow, except that the title is set before the
     * token is stored, so a lookup by id returns it already titled.
     */
    public WorkflowToken executeWorkflow(Workflow obj, Collection attms, UserToken ut, String title) throws RemoteException, DunesServerException {
      System.out.println("EXECUTE WORKFLOW : " + obj.getName());
      WorkflowToken token = new WorkflowToken(this, UUID.getDunesUniqueId());
      token.setWfExecutionStack(obj.getId());
      token.pushAttributesInStack(attms);
      token.setTitle(title);
      insert(token);
      return token;
    }

    /**
     * Children are the categories whose public parentPolicyTemplateCategoryId equals the parent's
     * id, unlike getRootPolicyTemplateCategorys, which applies no filter.
     */
    public Collection getPolicyTemplateCategorys( PolicyTemplateCategory parentObj ) throws RemoteException, DunesServerException {
      return getAllForClassAndField(PolicyTemplateCategory.class, "parentPolicyTemplateCategoryId", parentObj.getId());
    }

    /**
     * A category without a parent id makes Hashtable.get throw NullPointerException.
     */
    public PolicyTemplateCategory getParentPolicyTemplateCategory( PolicyTemplateCategory obj ) throws RemoteException, DunesServerException {
      return (PolicyTemplateCategory) _allObjects.get(obj.getParentPolicyTemplateCategoryId());
    }

    /**
     * Children by the public parentWorkflowCategoryId field.
     */
    public Collection getWorkflowCategorys( WorkflowCategory parentObj ) throws RemoteException, DunesServerException {
      return getAllForClassAndField(WorkflowCategory.class, "parentWorkflowCategoryId", parentObj.getId());
    }

    /**
     * Direct lookup of the parent id, with the same null-id rule.
     */
    public WorkflowCategory getParentWorkflowCategory(WorkflowCategory obj) throws RemoteException, DunesServerException {
      return (WorkflowCategory) _allObjects.get(obj.getParentWorkflowCategoryId());
    }

    public VersionHistory insertVersionHistory(VersionHistory obj) throws RemoteException, DunesServerException {
      insert(obj);
      return obj;
    }

    public void updateVersionHistory(VersionHistory obj) throws RemoteException, DunesServerException {
      update(obj);
    }

    public void deleteVersionHistory(VersionHistory obj) throws RemoteException, DunesServerException {
      delete(obj);
    }

    /**
     * Returns the first history whose public dunesObjectId matches. Null covers both no match and
     * a field that could not be read, since the helper returns null in that case.
     */
    public VersionHistory getVersionHistory(String id) throws RemoteException, DunesServerException {
      Collection coll = getAllForClassAndField(VersionHistory.class, "dunesObjectId", id);
      if ((coll == null) || coll.isEmpty()) {
        return null;
      } else {
        return (VersionHistory) coll.iterator().next();
      }
    }
    
    public ScriptModuleCategory getScriptModuleCategoryForName( String name) throws RemoteException, DunesServerException {
      return (ScriptModuleCategory) getForClassAndField(ScriptModuleCategory.class, "name", name);
    }

    /**
     * Always 0, whatever the category holds; the other child counters below are likewise fixed at
     * 0.
     */
    public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
      return 0;
    }

    public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
      return 0;
    }

    public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException {
      return 0;
    }

    public long getChildsCountForWorkflow( Workflow workflow ) throws RemoteException, DunesServerException
    {
      return 0;
    }
    
    public long getChildsCountForTask(Task task) throws RemoteException, DunesServerException {
      return 0;
    }

    public long getChildsCountForWorkflowToken(WorkflowToken object) throws RemoteException, DunesServerException {
      return 0;
    }

    /**
     * Falls back to "test001" when the enclosing client was built without a session id; with new
     * TestVSOFactoryClient("s1") it returns "s1".
     */
    public String getSessionID() throws RemoteException, DunesServerException 
    {
      return (sessionID != null)?sessionID:"test001";
    }
    
    /**
     * Package listing, import and export below all return null or do nothing; no package data is
     * produced.
     */
    public ch.dunes.model.pkg.impexp.PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public ch.dunes.model.pkg.impexp.PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public PackageImport extractPackageImportFromFileData( byte[] data ) throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public PackageImport extractPackageImportFromServerFile( String fileName ) throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public Package importPackage( PackageImport obj ) throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public byte[] getExportDataForPackage( Package pkg, X509Certificate[] certificates, PackageExportOption exportOption ) throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public byte[] getExportDataForPackage( Package pkg, X509Certificate[] certificates, String password ) throws DunesServerException, RemoteException
    {
      return null;
    }
    
    public void cancelImportPackage( PackageImport obj ) throws DunesServerException, RemoteException
    {
    }

	/**
	 * The SDK query methods return null regardless of the type or query.
	 */
	public DunesQueryResult testQuery(String sdkType, DunesQuery query) throws RemoteException, DunesServerException 
	{
		return null;
	}

	public DunesQueryResult findForQuery(String sdkType, DunesQuery query) throws RemoteException, DunesServerException 
	{
		return null;
	}

	public Collection findAll(String sdkType) throws RemoteException, DunesServerException 
	{
		return null;
	}

    /**
     * Lists what the keystore holds under "CERT", the same argument importCertificate passes, so
     * certificates imported through this proxy appear here. A KeyStoreException is rethrown as a
     * DunesServerException carrying only its message.
     */
    public X509Certificate[] getAvailableCertificates() 
            throws DunesServerException, RemoteException
    {
        try
        {
            return ksm.getAllImportedCertificates( "CERT" );
        }
        catch (KeyStoreException ex)
        {
            throw new DunesServerException( ex.getMessage() );
        }
    }

    /**
     * Returns true when the keystore manager hands back a non-null result for the import. Each
     * checked exception is turned into a DunesServerException with a fixed message, so the
     * original exception and its stack trace are not passed on.
     */
    public boolean importCertificate( X509Certificate cert, boolean ignoreDuplicate ) 
            throws DunesServerException, RemoteException
    {
        try
        {
            return ksm.importCertificate( cert, "CERT", ignoreDuplicate ) != null;
        }
        catch (KeyStoreException ex)
        {
            throw new DunesServerException( ex.getMessage() );
        }
        catch (InvalidKeyException ex)
        {
            throw new DunesServerException( "Invalid Key" );
        }
        catch (CertificateException ex)
        {
            throw new DunesServerException( "Invalid Certificate" );
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new DunesServerException( "Server internal error" );
        }
        catch (NoSuchProviderException ex)
        {
            throw new DunesServerException( "Server internal error" );
        }
        catch (SignatureException ex)
        {
            throw new DunesServerException( "Bad certificate's signature" );
        }
        catch (KeyStoreManagerException ex)
        {
            throw new DunesServerException( "Unable to store certificate" );
        }
    }

    /**
     * Returns whatever the keystore manager reports for the removal; both failure types are mapped
     * to the same message.
     */
    public boolean removeCertificate( X509Certificate cert ) 
            throws DunesServerException, RemoteException 
    {
        try
        {
            return ksm.removeCertificate( cert );
        }
        catch (KeyStoreException ex)
        {
            throw new DunesServerException( "Unable to delete certificate" );
        }
        catch (KeyStoreManagerException ex)
        {
            throw new DunesServerException( "Unable to delete certificate" );            
        }
    }
    
    /**
     * Returns the certificate of the identity that init created or loaded.
     */
    public X509Certificate getSelfCertificate() throws DunesServerException, RemoteException
    {
        try
        {
            return ksm.getSelfCertificate();
        }
        catch (KeyStoreException ex)
        {
            throw new DunesServerException( "Unable to retrieve self certificate" );
        }
    }

    /**
     * Asks the keystore manager for a CSR for its own identity and PEM-encodes it into memory; the
     * returned bytes are that PEM text.
     */
    public byte[] createSelfCertificateSigningRequest() throws DunesServerException, RemoteException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PKCS10CertificationRequest csr = null;
        try
        {
            csr = ksm.createCertificateSigningRequest();
            // OutputStreamWriter uses the platform default charset to turn the PEM text into
            // bytes.
            PEMWriter pemWrt = new PEMWriter( new OutputStreamWriter( baos ) );
            pemWrt.writeObject( csr );
            // the writers buffer their output, flush it into the byte stream
            pemWrt.flush();
        }
        catch ( KeyStoreException ex )
        {
            throw new DunesServerException( "Unable to retrieve self certificate" );
        }
        catch ( KeyStoreManagerException ex )
        {
            throw new DunesServerException( "Unable to create a CSR for self certificate" );
        }
        catch ( IOException ex )
        {
            throw new DunesServerException( "Unable to write to CSR for self certificate" );
        }
        
        // Reached only when no exception was thrown, so the buffer holds the flushed PEM output.
        return baos.toByteArray();
    }
    
    /**
     * Stored under its own id like any other model object.
     */
    public ContentSignature insertContentSignature( ContentSignature obj ) throws RemoteException, DunesServerException
    {
      insert( obj );
      return obj;
    }
    
    public void updateContentSignature( ContentSignature obj ) throws RemoteException, DunesServerException
    {
      update( obj );
    }
    
    public void deleteContentSignature( ContentSignature obj ) throws RemoteException, DunesServerException
    {
      // Same as calling delete directly.
      this.delete( obj );
    }
    
    /**
     * First signature whose public dunesObjectId matches; null when none matches or the field
     * cannot be read.
     */
    public ContentSignature getContentSignature( String dunesObjectId ) throws RemoteException, DunesServerException
    {
      Collection coll = getAllForClassAndField( ContentSignature.class, "dunesObjectId", dunesObjectId );
      if( (coll == null) || coll.isEmpty() )
        return null;
      else
        return (ContentSignature)coll.iterator().next();
    }
    
    /**
     * Does nothing and throws nothing for any certificate, content or signature.
     */
    public void checkSignature( X509Certificate signingCertificate, byte[] content, byte[] signature )
    throws RemoteException, DunesServerException
    {
    }

    /**
     * Does nothing; the token's credentials are not changed.
     */
    public void changeWorkflowTokenCredential( String workflowTokenId, UserToken userToken ) throws RemoteException, DunesServerException
    {
      
    }
    
    /**
     * Scans the store for a public id field instead of using the direct key lookup the typed
     * getters use.
     */
    public CustomProperty getCustomPropertyForId( String id ) throws RemoteException, DunesServerException 
    {
      return (CustomProperty)getForClassAndField( CustomProperty.class, "id", id );
    }
    
    public CustomProperty insertCustomProperty( CustomProperty obj ) throws RemoteException, DunesServerException 
    {
      insert( obj );
      return obj;
    }
    
    public void updateCustomProperty( CustomProperty obj ) throws RemoteException, DunesServerException 
    {
      update( obj );
    }
    
    /**
     * Removes by id, as for every other type.
     */
    public void deleteCustomProperty( CustomProperty obj ) throws RemoteException, DunesServerException 
    {
      delete( obj );
    }
    
    public Collection<String> getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException 
    {
      //TODO see how I should implement it in TEST
      return null;
    }
    
    /**
     * Does nothing; finished workflow tokens stay in the store.
     */
    public void deleteCompletedWorkflowTokensForRootWorkflowId( String rootWorkflowId ) throws RemoteException, DunesServerException
    {
      
    }
    
    /**
     * The id argument is ignored; lookup is by name only.
     */
    public ScriptModule getScriptModule( String scriptModuleId, String scriptModuleName ) throws RemoteException, DunesServerException
    {
      return getScriptModuleForName( scriptModuleName );
    }
    
    /**
     * A new empty set on every call, so no server type is reported as licensed.
     */
    public Set<String> getLicensedServerTypes() throws RemoteException, DunesServerException
    {
      return new HashSet<String>();
    }
    
    public boolean isWebFactory()
    {
      //It's not a web factory.
      return false;
    }

	/**
	 * Configuration elements are not stored by this proxy: the getters and lists below return null
	 * or 0, the updates and deletes do nothing.
	 */
	public ConfigurationElement getConfigurationElementForId(String id) throws RemoteException, DunesServerException {
		return null;
	}

	/**
	 * Returns null instead of the argument, and nothing is placed in the store.
	 */
	public ConfigurationElement insertConfigurationElement(ConfigurationElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateConfigurationElementOnly(ConfigurationElement element) throws RemoteException, DunesServerException {
	}

	public void deleteConfigurationElement(ConfigurationElement element) throws RemoteException, DunesServerException {
	}

	/**
	 * Neither the element, its content nor the history is stored; the result is null.
	 */
	public ConfigurationElement insertNewConfigurationElement(ConfigurationElement element, ConfigurationElementContent content, VersionHistory history) throws RemoteException, DunesServerException {
		return null;
	}

	public List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public ConfigurationElement importConfigurationElement(ConfigurationElement element, ConfigurationElementContent content, VersionHistory history, ContentSignature signature) throws RemoteException, DunesServerException {
		return null;
	}

	public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateConfigurationElementWithContent(ConfigurationElement element, ConfigurationElementContent content) throws RemoteException, DunesServerException {
	}

	public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
	}

	public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
	}

	public List<ConfigurationElementCategory> getRootConfigurationElementCategorys() throws RemoteException, DunesServerException {
		return null;
	}

	public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		return 0;
	}

	/**
	 * Resource elements follow the same pattern as configuration elements: nothing is stored, and
	 * every query returns null or 0.
	 */
	public ResourceElement getResourceElementForId(String id) throws RemoteException, DunesServerException {
		return null;
	}

	/**
	 * Nothing is stored and null is returned instead of the argument.
	 */
	public ResourceElement insertResourceElement(ResourceElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateResourceElementOnly(ResourceElement element) throws RemoteException, DunesServerException {
	}

	public void deleteResourceElement(ResourceElement element) throws RemoteException, DunesServerException {
	}

	public ResourceElement insertNewResourceElement(ResourceElement element, ResourceElementContent content, VersionHistory history) throws RemoteException, DunesServerException {
		return null;
	}

	public List<ResourceElement> getResourceElements(ResourceElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public ResourceElement importResourceElement(ResourceElement element, ResourceElementContent content, VersionHistory history, ContentSignature signature) throws RemoteException, DunesServerException {
		return null;
	}

	public ResourceElementContent getResourceElementContent(ResourceElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateResourceElementWithContent(ResourceElement element, ResourceElementContent content) throws RemoteException, DunesServerException {
	}

	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
	}

	public void deleteResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
	}

	public List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException {
		return null;
	}

	public ResourceElementCategory getResourceElementCategory(ResourceElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category) throws RemoteException, DunesServerException {
		return null;
	}

	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		return 0;
	}
  
	/**
	 * No action runs; the result is null for any object, action or parameters.
	 */
	public StringRepresentation executeServerAction(String objectId, String actionId, StringRepresentation[] parameters, int async, boolean b) throws DunesServerException, RemoteException
	{
		return null;
	}
  
	/**
	 * Authorization elements and references are not stored; the getters and lists return null, the
	 * updates and deletes do nothing.
	 */
	public AuthorizationElement getAuthorizationElementForId(String id) throws RemoteException, DunesServerException {
		return null;
	}

	/**
	 * Returns null instead of the argument and stores nothing.
	 */
	public AuthorizationElement insertAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
	}

	public void deleteAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException {
	}

	public AuthorizationElement getAuthorizationElement(AuthorizationReference reference) throws RemoteException, DunesServerException {
		return null;
	}

	public AuthorizationReference getAuthorizationReferenceForId(String id) throws RemoteException, DunesServerException {
		return null;
	}

	public AuthorizationReference insertAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
		return null;
	}

	public void updateAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
	}

	public void deleteAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException {
	}

	public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement element) throws RemoteException, DunesServerException {
		return null;
	}

	public List<AuthorizationReference> getAuthorizationReferencesForReturnType(String returnType) throws RemoteException, DunesServerException {
		return null;
	}
  
	/**
	 * Does not search the store, so a WebView inserted with this name is still not found.
	 */
	public WebView getWebViewForName( String webViewName ) throws RemoteException,
			DunesServerException {
		return null;
	}

	/**
	 * Returns null without searching the store, whatever the folder.
	 */
	public WebView getWebViewForUrlFolder( String folder ) throws RemoteException,
			DunesServerException {
		return null;
	}
	
	/* Methods for debugging methods of DunesFactory */
  public Breakpoint addBreakpoint( String locationId, String slotName, String callerName, int lineshift ) throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}
	
	/**
	 * Breakpoint queries return null, not an empty list.
	 */
	public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void removeAllBreakpoints() throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	public DebugLocation getDebugLocation(String locationId) throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	public List<ScriptSlotEntry> getScriptSlotEntries(String scriptName, String slotName) throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	/**
	 * Unlike executeWorkflow, no token is created or stored, so the caller receives null.
	 */
	public WorkflowToken debugWorkflow(Workflow workflow, Collection attributes, UserToken ut) throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	public void goNextLine(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void goNextElement(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void resume(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void suspend(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void stepInto(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	public void stepReturn(String tokenId) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}

	/**
	 * No script is evaluated and the result is null.
	 */
	public String evalScript(String tokenId, String jsSnippet) throws RemoteException, DunesServerException
	{
		//Nothing yet
		return null;
	}

	/**
	 * Stays false even after setDebugMode(true), since setDebugMode keeps no state.
	 */
	public boolean isInDebugMode() throws RemoteException, DunesServerException
	{
		//Nothing yet
		return false;
	}

	public void setDebugMode(boolean debugMode) throws RemoteException, DunesServerException
	{
		//Nothing yet
	}
  /* ! Debugging */
  
    public void checkIfMethodAllowed (String methodSignature) throws RemoteException, DunesServerException
    {
    }

    /**
     * The message is discarded.
     */
    public void sendAdminMessage(int status, String message) throws RemoteException, DunesServerException
    {
      //Nothing here
    }

    /**
     * Returns null rather than an empty list of sessions.
     */
    public List<String> getActiveSessions() throws RemoteException, DunesServerException
    {
    	return null;
    }

	/**
	 * Locking is not modelled: every model id gets the same description text.
	 */
	public String getLockDescriptionRemote( String modelId )
	{
		return "no info";
	}

	/**
	 * Always reports no lock, whatever the id.
	 */
	public boolean hasLockRemote( String modelId )
	{
		return false;
	}
	
	/**
	 * Never grants a lock; callers always receive null.
	 */
	public LockingInfo tryLockRemote( String modelId, String lockTag, String where, String description )
	{
		return null;
	}
	
	/**
	 * Does nothing, since tryLockRemote never hands out a lock to release.
	 */
	public void unlockRemote(LockingInfo li)
	{}
    /**
     * Returns null rather than an empty array.
     */
    public LockingInfo[] getAllLockingInfo() throws RemoteException, DunesServerException
    {
    	return null;
    }
      /**
       * Does nothing; the stored workflow tokens are left as they are.
       */
      public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException
      {
        //Nothing here
      } 
  }
}
