/*
 * Looks up a fixed set of local EJB home interfaces through EJBHomeFactory when the holder is
 * built. Each home is kept twice: in a typed field read by its getter, and in a synchronized map
 * read by lookupHomeObject under a short name. The constructor creates the map and then runs
 * initHomeInterfaces, which does every lookup in sequence. A NamingException from any lookup ends
 * construction with an IllegalStateException. After construction, no code shown here writes to the
 * fields or the map again.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocalHome;
import ch.dunes.model.ejb.client.entities.local.AuthorizationElementLocalHome;
import ch.dunes.model.ejb.client.entities.local.AuthorizationReferenceLocalHome;
import ch.dunes.model.ejb.client.entities.local.ConfigCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.ConfigItemLocalHome;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementLocalHome;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.client.entities.local.CustomPropertyLocalHome;
import ch.dunes.model.ejb.client.entities.local.LogEventLocalHome;
import ch.dunes.model.ejb.client.entities.local.PackageContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.PackageLocalHome;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.PolicyLocalHome;
import ch.dunes.model.ejb.client.entities.local.PolicyTemplateCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.PolicyTemplateLocalHome;
import ch.dunes.model.ejb.client.entities.local.ResourceElementCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.ResourceElementContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.ResourceElementLocalHome;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleLocalHome;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenLocalHome;
import ch.dunes.model.ejb.client.entities.local.TaskLocalHome;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.WebViewContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.WebViewLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowCategoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenLocalHome;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.jboss.logging.Logger;

/**
 * Gives typed access and name-keyed access to the same home objects. A caller that knows the type
 * uses a getter, and a caller that knows only the short name uses lookupHomeObject. For the same
 * home, both return the same instance.
 */
public class HomeObjectsHolder implements Serializable {

    /**
     * Fixes the serialization stream identifier. If it is changed, instances serialized under the
     * old value can no longer be deserialized into this class.
     */
    private static final long serialVersionUID = 3L;

    /**
     * Named after the runtime class, so a subclass logs under its own name. It is used only on the
     * constructor's lookup failure path.
     */
    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Keys are the short names passed to cacheHomeObject, such as "Policy", without the
     * "vso-local/" prefix used for the JNDI lookup. The map is filled once during construction,
     * and after that lookupHomeObject only reads it.
     */
    private Map<String, Object> homeObjects;

    /**
     * Every home field starts as null and is assigned in initHomeInterfaces. Because a
     * NamingException aborts the constructor, callers only ever hold instances that got past every
     * lookup.
     */
    private PolicyLocalHome policyHome = null;

    private PolicyTemplateLocalHome policyTemplateHome = null;

    private PolicyContentLocalHome policyContentHome = null;

    private ScriptModuleLocalHome scriptModuleHome = null;

    private ScriptModuleContentLocalHome scriptModuleContentHome = null;

    private PolicyTemplateCategoryLocalHome policyTemplateCategoryHome = null;

    private ScriptModuleCategoryLocalHome scriptModuleCategoryHome = null;

    /**
     * The workflow-related homes use shortened field names, but the lookups and keys use the full
     * names. For example, wfContentHome is stored under "WorkflowContent".
     */
    private WorkflowLocalHome workflowHome = null;

    private WorkflowContentLocalHome wfContentHome = null;

    private WorkflowTokenLocalHome wfTokenHome = null;

    private WorkflowTokenContentLocalHome wfTokenContentHome = null;

    private WorkflowCategoryLocalHome wfCategoryHome = null;

    private ConfigCategoryLocalHome configCategoryHome = null;

    private ConfigItemLocalHome configItemHome = null;

    private TaskLocalHome taskHome = null;

    private AccessRightsLocalHome accessRightsHome = null;

    private WebViewLocalHome webViewHome = null;

    private WebViewContentLocalHome webViewContentHome = null;

    private SubWorkflowTokenLocalHome subWfTokenHome = null;

    private SubWorkflowTokenContentLocalHome subWfTokenContentHome = null;

    private PackageLocalHome packageHome = null;

    private PackageContentLocalHome packageContentHome = null;

    private WorkflowInputLocalHome wfInputHome = null;

    private WorkflowInputContentLocalHome wfInputContentHome = null;

    private VersionHistoryLocalHome versionHistoryHome = null;

    private ContentSignatureLocalHome contentSignatureHome = null;

    private CustomPropertyLocalHome customPropertyHome = null;

    /**
     * The cfgElt, resElt and auth fields follow the same rule. For example, cfgEltCatHome is
     * looked up at "vso-local/ConfigurationElementCategory" and cached under
     * "ConfigurationElementCategory".
     */
    private ConfigurationElementLocalHome cfgEltHome = null;

    private ConfigurationElementContentLocalHome cfgEltContentHome = null;

    private ConfigurationElementCategoryLocalHome cfgEltCatHome = null;

    private ResourceElementLocalHome resEltHome = null;

    private ResourceElementContentLocalHome resEltContentHome = null;

    private ResourceElementCategoryLocalHome resEltCatHome = null;

    private AuthorizationElementLocalHome authEltHome = null;

    private AuthorizationReferenceLocalHome authRefHome = null;

    /**
     * This is the last of the 36 home fields, and its lookup is the last one in
     * initHomeInterfaces.
     */
    private LogEventLocalHome logEventHome = null;

    public HomeObjectsHolder() {
        super();
        // The map must exist before initHomeInterfaces runs, because each lookup is followed by
        // cacheHomeObject writing into it. If these two steps were swapped, the first put would
        // hit a null map.
        homeObjects = Collections.synchronizedMap(new HashMap<String, Object>());
        try {
            // A failed lookup fails construction, so no holder is built with missing homes.
            initHomeInterfaces();
        } catch (NamingException ex) {
            // The failure is logged and then passed on to the caller.
            log.error("Unable to lookup home interfaces", ex);
            // Wrapping the error in an unchecked exception keeps NamingException out of the
            // constructor's signature. The original exception is kept as the cause, so the failing
            // JNDI name stays visible in the stack trace.
            throw new IllegalStateException("Unable to lookup home interfaces", ex);
        }
    }

    /**
     * Each getter returns the field set by initHomeInterfaces. If any lookup there threw a
     * NamingException, the constructor fails and no holder exists.
     */
    public PolicyLocalHome getPolicyHome() {
        return this.policyHome;
    }

    public PolicyTemplateLocalHome getPolicyTemplateHome() {
        return this.policyTemplateHome;
    }

    public PolicyContentLocalHome getPolicyContentHome() {
        return this.policyContentHome;
    }

    public ScriptModuleLocalHome getScriptModuleHome() {
        return this.scriptModuleHome;
    }

    public ScriptModuleContentLocalHome getScriptModuleContentHome() {
        return this.scriptModuleContentHome;
    }

    public PolicyTemplateCategoryLocalHome getPolicyTemplateCategoryHome() {
        return this.policyTemplateCategoryHome;
    }

    public ScriptModuleCategoryLocalHome getScriptModuleCategoryHome() {
        return this.scriptModuleCategoryHome;
    }

    /**
     * This returns the same object that lookupHomeObject("Workflow") yields, since both were set
     * from one lookup of "vso-local/Workflow".
     */
    public WorkflowLocalHome getWorkflowHome() {
        return this.workflowHome;
    }

    /**
     * The field is wfContentHome. Its map key is "WorkflowContent", so
     * lookupHomeObject("WorkflowContent") returns this same instance.
     */
    public WorkflowContentLocalHome getWorkflowContentHome() {
        return this.wfContentHome;
    }

    public WorkflowTokenLocalHome getWorkflowTokenHome() {
        return this.wfTokenHome;
    }

    public WorkflowTokenContentLocalHome getWorkflowTokenContentHome() {
        return this.wfTokenContentHome;
    }

    public WorkflowCategoryLocalHome getWorkflowCategoryHome() {
        return this.wfCategoryHome;
    }

    public ConfigCategoryLocalHome getConfigCategoryHome() {
        return this.configCategoryHome;
    }

    public ConfigItemLocalHome getConfigItemHome() {
        return this.configItemHome;
    }

    public TaskLocalHome getTaskHome() {
        return this.taskHome;
    }

    public AccessRightsLocalHome getAccessRightsHome() {
        return this.accessRightsHome;
    }

    public WebViewLocalHome getWebViewHome() {
        return this.webViewHome;
    }

    public WebViewContentLocalHome getWebViewContentHome() {
        return this.webViewContentHome;
    }

    /**
     * The field is subWfTokenHome, looked up at "vso-local/SubWorkflowToken" and cached under
     * "SubWorkflowToken".
     */
    public SubWorkflowTokenLocalHome getSubWorkflowTokenHome() {
        return this.subWfTokenHome;
    }

    public SubWorkflowTokenContentLocalHome getSubWorkflowTokenContentHome() {
        return this.subWfTokenContentHome;
    }

    public PackageLocalHome getPackageHome() {
        return this.packageHome;
    }

    public PackageContentLocalHome getPackageContentHome() {
        return this.packageContentHome;
    }

    public WorkflowInputLocalHome getWorkflowInputHome() {
        return this.wfInputHome;
    }

    public WorkflowInputContentLocalHome getWorkflowInputContentHome() {
        return this.wfInputContentHome;
    }

    public VersionHistoryLocalHome getVersionHistoryHome() {
        return this.versionHistoryHome;
    }

    public ContentSignatureLocalHome getContentSignatureHome() {
        return this.contentSignatureHome;
    }

    public CustomPropertyLocalHome getCustomPropertyHome() {
        return this.customPropertyHome;
    }

    /**
     * Backed by cfgEltHome. The getter name, the map key and the JNDI suffix all read
     * "ConfigurationElement", and only the field name is shortened.
     */
    public ConfigurationElementLocalHome getConfigurationElementHome() {
        return this.cfgEltHome;
    }

    public ConfigurationElementContentLocalHome getConfigurationElementContentHome() {
        return this.cfgEltContentHome;
    }

    public ConfigurationElementCategoryLocalHome getConfigurationElementCategoryHome() {
        return this.cfgEltCatHome;
    }

    /**
     * Backed by resEltHome, and its map key is "ResourceElement".
     */
    public ResourceElementLocalHome getResourceElementHome() {
        return this.resEltHome;
    }

    public ResourceElementContentLocalHome getResourceElementContentHome() {
        return this.resEltContentHome;
    }

    public ResourceElementCategoryLocalHome getResourceElementCategoryHome() {
        return this.resEltCatHome;
    }

    /**
     * Backed by authEltHome, and its map key is "AuthorizationElement".
     */
    public AuthorizationElementLocalHome getAuthorizationElementHome() {
        return this.authEltHome;
    }

    public AuthorizationReferenceLocalHome getAuthorizationReferenceHome() {
        return this.authRefHome;
    }

    /**
     * This is the last getter, and logEventHome is the last home assigned in initHomeInterfaces.
     */
    public LogEventLocalHome getLogEventHome() {
        return this.logEventHome;
    }


    /**
     * The first argument is the home object and the second is the map key, in that order. A later
     * call with the same key replaces the earlier entry. In initHomeInterfaces every key is
     * distinct, so all 36 entries remain.
     */
    private void cacheHomeObject(Object homeObjectName, String name) {
        homeObjects.put(name, homeObjectName);
    }

    /**
     * The result is an untyped Object, so the caller must cast it to the matching home interface.
     * Keys are exact and case-sensitive: lookupHomeObject("Policy") returns the policy home, while
     * "vso-local/Policy" or "policy" returns null. Unlike a failed lookup at construction, an
     * unknown name is not an error here and just yields null.
     */
    public Object lookupHomeObject(String name) {
        return homeObjects.get(name);
    }

    /**
     * Runs 36 lookup-then-cache pairs in a fixed order. The JNDI name of each pair is "vso-local/"
     * followed by its cache key. The lookups are not rolled back: if, say, the tenth lookup
     * throws, the first nine fields and map entries are already set, but the constructor discards
     * the holder by rethrowing. Only NamingException is declared and caught by the constructor.
     */
    private void initHomeInterfaces() throws NamingException {

        // Each result is cast to the interface passed as the first argument. If the object bound
        // at that JNDI name is not of that type, a ClassCastException is thrown, and the
        // constructor's NamingException handler does not catch it.
        policyHome = (PolicyLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(PolicyLocalHome.class, "vso-local/Policy");
        // Caching right after each lookup keeps the map and the typed fields in step, one home at
        // a time. To add a new home, declare a field, add a getter and append another
        // lookup-and-cache pair here. The key chosen here is the name that lookupHomeObject
        // callers must pass.
        cacheHomeObject(policyHome, "Policy");

        policyTemplateHome = (PolicyTemplateLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(PolicyTemplateLocalHome.class,
                       "vso-local/PolicyTemplate");
        cacheHomeObject(policyTemplateHome, "PolicyTemplate");

        policyContentHome = (PolicyContentLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(PolicyContentLocalHome.class,
                       "vso-local/PolicyContent");
        cacheHomeObject(policyContentHome, "PolicyContent");

        scriptModuleHome = (ScriptModuleLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(ScriptModuleLocalHome.class,
                       "vso-local/ScriptModule");
        cacheHomeObject(scriptModuleHome, "ScriptModule");

        scriptModuleContentHome = (ScriptModuleContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ScriptModuleContentLocalHome.class,
                       "vso-local/ScriptModuleContent");
        cacheHomeObject(scriptModuleContentHome, "ScriptModuleContent");

        policyTemplateCategoryHome = (PolicyTemplateCategoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(PolicyTemplateCategoryLocalHome.class,
                       "vso-local/PolicyTemplateCategory");
        cacheHomeObject(policyTemplateCategoryHome, "PolicyTemplateCategory");

        scriptModuleCategoryHome = (ScriptModuleCategoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ScriptModuleCategoryLocalHome.class,
                       "vso-local/ScriptModuleCategory");
        cacheHomeObject(scriptModuleCategoryHome, "ScriptModuleCategory");

        // Here the lookup fits on one line, but the pattern is the same: "vso-local/Workflow" is
        // looked up and the result is cached under "Workflow".
        workflowHome = (WorkflowLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WorkflowLocalHome.class, "vso-local/Workflow");
        cacheHomeObject(workflowHome, "Workflow");

        wfContentHome = (WorkflowContentLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WorkflowContentLocalHome.class,
                       "vso-local/WorkflowContent");
        cacheHomeObject(wfContentHome, "WorkflowContent");

        wfTokenHome = (WorkflowTokenLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WorkflowTokenLocalHome.class,
                       "vso-local/WorkflowToken");
        cacheHomeObject(wfTokenHome, "WorkflowToken");

        wfTokenContentHome = (WorkflowTokenContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(WorkflowTokenContentLocalHome.class,
                       "vso-local/WorkflowTokenContent");
        cacheHomeObject(wfTokenContentHome, "WorkflowTokenContent");

        wfCategoryHome = (WorkflowCategoryLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WorkflowCategoryLocalHome.class,
                       "vso-local/WorkflowCategory");
        cacheHomeObject(wfCategoryHome, "WorkflowCategory");

        configCategoryHome = (ConfigCategoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ConfigCategoryLocalHome.class,
                       "vso-local/ConfigCategory");
        cacheHomeObject(configCategoryHome, "ConfigCategory");

        configItemHome = (ConfigItemLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(ConfigItemLocalHome.class, "vso-local/ConfigItem");
        cacheHomeObject(configItemHome, "ConfigItem");

        // The key "Task" and the JNDI name "vso-local/Task" follow the same prefix rule as every
        // other pair in this method.
        taskHome = (TaskLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(TaskLocalHome.class, "vso-local/Task");
        cacheHomeObject(taskHome, "Task");

        accessRightsHome = (AccessRightsLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(AccessRightsLocalHome.class, "vso-local/AccessRights");
        cacheHomeObject(accessRightsHome, "AccessRights");

        webViewHome = (WebViewLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WebViewLocalHome.class, "vso-local/WebView");
        cacheHomeObject(webViewHome, "WebView");

        webViewContentHome = (WebViewContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(WebViewContentLocalHome.class,
                       "vso-local/WebViewContent");
        cacheHomeObject(webViewContentHome, "WebViewContent");

        subWfTokenHome = (SubWorkflowTokenLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(SubWorkflowTokenLocalHome.class,
                       "vso-local/SubWorkflowToken");
        cacheHomeObject(subWfTokenHome, "SubWorkflowToken");

        subWfTokenContentHome = (SubWorkflowTokenContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(SubWorkflowTokenContentLocalHome.class,
                       "vso-local/SubWorkflowTokenContent");
        cacheHomeObject(subWfTokenContentHome, "SubWorkflowTokenContent");

        // The field packageHome is the one the getPackageHome getter returns, and its key is
        // "Package".
        packageHome = (PackageLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(PackageLocalHome.class, "vso-local/Package");
        cacheHomeObject(packageHome, "Package");

        packageContentHome = (PackageContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(PackageContentLocalHome.class,
                       "vso-local/PackageContent");
        cacheHomeObject(packageContentHome, "PackageContent");

        wfInputHome = (WorkflowInputLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(WorkflowInputLocalHome.class,
                       "vso-local/WorkflowInput");
        cacheHomeObject(wfInputHome, "WorkflowInput");

        wfInputContentHome = (WorkflowInputContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(WorkflowInputContentLocalHome.class,
                       "vso-local/WorkflowInputContent");
        cacheHomeObject(wfInputContentHome, "WorkflowInputContent");

        versionHistoryHome = (VersionHistoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(VersionHistoryLocalHome.class,
                       "vso-local/VersionHistory");
        cacheHomeObject(versionHistoryHome, "VersionHistory");

        contentSignatureHome = (ContentSignatureLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ContentSignatureLocalHome.class,
                       "vso-local/ContentSignature");
        cacheHomeObject(contentSignatureHome, "ContentSignature");

        customPropertyHome = (CustomPropertyLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(CustomPropertyLocalHome.class,
                       "vso-local/CustomProperty");
        cacheHomeObject(customPropertyHome, "CustomProperty");

        // The three configuration element homes come one after another. Their keys differ only by
        // the "Content" and "Category" suffixes, so a caller must spell the full key exactly.
        cfgEltHome = (ConfigurationElementLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ConfigurationElementLocalHome.class,
                       "vso-local/ConfigurationElement");
        cacheHomeObject(cfgEltHome, "ConfigurationElement");

        cfgEltContentHome = (ConfigurationElementContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ConfigurationElementContentLocalHome.class,
                       "vso-local/ConfigurationElementContent");
        cacheHomeObject(cfgEltContentHome, "ConfigurationElementContent");

        cfgEltCatHome = (ConfigurationElementCategoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ConfigurationElementCategoryLocalHome.class,
                       "vso-local/ConfigurationElementCategory");
        cacheHomeObject(cfgEltCatHome, "ConfigurationElementCategory");

        resEltHome = (ResourceElementLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(ResourceElementLocalHome.class,
                       "vso-local/ResourceElement");
        cacheHomeObject(resEltHome, "ResourceElement");

        resEltContentHome = (ResourceElementContentLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ResourceElementContentLocalHome.class,
                       "vso-local/ResourceElementContent");
        cacheHomeObject(resEltContentHome, "ResourceElementContent");

        resEltCatHome = (ResourceElementCategoryLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(ResourceElementCategoryLocalHome.class,
                       "vso-local/ResourceElementCategory");
        cacheHomeObject(resEltCatHome, "ResourceElementCategory");

        authEltHome = (AuthorizationElementLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(AuthorizationElementLocalHome.class,
                       "vso-local/AuthorizationElement");
        cacheHomeObject(authEltHome, "AuthorizationElement");

        authRefHome = (AuthorizationReferenceLocalHome) EJBHomeFactory.
            getFactory().
            lookUpHome(AuthorizationReferenceLocalHome.class,
                       "vso-local/AuthorizationReference");
        cacheHomeObject(authRefHome, "AuthorizationReference");

        // This is the final lookup. Reaching the cache call below means all 36 lookups succeeded
        // without a NamingException.
        logEventHome = (LogEventLocalHome) EJBHomeFactory.getFactory().
            lookUpHome(LogEventLocalHome.class, "vso-local/LogEvent");
        // After this line the method returns normally, and the constructor finishes with every
        // field and map entry assigned.
        cacheHomeObject(logEventHome, "LogEvent");

    }

}
