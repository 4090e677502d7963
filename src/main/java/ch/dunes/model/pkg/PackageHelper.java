/*
 * Collects and maintains the dependencies of packageable server objects: workflows, policies,
 * policy templates, script modules, web views, configuration elements and resource elements. The
 * forward `fill…` methods walk from one object through its items, presentations, attributes and
 * script text. They gather everything it needs into a shared PackageCaching, which acts as both
 * result list and visited set, so cycles end. The `isUsingElement…` and `checkForUsed` methods do
 * the reverse: they scan every object the factory returns and report which ones refer to a given
 * object. The rest adds that closure and plugin usage to a package, and saves, reloads, deletes,
 * clones or rebuilds the package's contents.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsException;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.ognl.ScriptModuleCallInfo;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;

public class PackageHelper {

    public static final String SCRIPT_MODULE_IDENTIFIER = "Action";
    /**
     * Literal call prefixes looked for in script text: a script module call is recognised as this
     * prefix, a quoted category name, `).` and a method name, and a workflow reference as the
     * workflow prefix followed by a quoted id and `)`.
     */
    public static final String SCRIPT_MODULE_IDENTIFIER_V2 = "System.getModule(";
    public static final String WORKFLOW_GET_IDENTIFIER_V2 = "Server.getWorkflowWithId(";

    /**
     * Shared state for one traversal: the collection of objects already reached, which doubles as
     * the result, and a lazily fetched list of root script-module categories. The same instance
     * must be passed through every recursive call so that duplicates are skipped and recursion
     * stops on cycles.
     */
    public static class PackageCaching {
        /**
         * Both constructors replace this initial value, so the field always holds either the
         * caller's list or a fresh Vector.
         */
        public Collection<DunesObject> treatedObjects = new Vector<DunesObject>();
        /**
         * Stays null until getRootScriptModuleCategorys is first called; after that it holds the
         * factory's answer for the life of this instance.
         */
        public Collection<ScriptModuleCategory> rootScriptModuleCategorys;
        
        /**
         * Keeps the caller's collection itself, not a copy, so every object appended during the
         * traversal lands directly in that collection; fillAllReferences relies on this to fill
         * its argument.
         */
        public PackageCaching(Collection<DunesObject> list) {
            if (list == null) {
                throw new NullPointerException("list must be non null");
            }
            treatedObjects = list;
        }
        
        public PackageCaching() {
            treatedObjects = new Vector<DunesObject>();
        }

        /**
         * Queries the factory only on the first call per instance. Every script scanned in one
         * traversal reuses the same category list instead of asking the server again for each
         * `System.getModule(` occurrence.
         */
        public Collection<ScriptModuleCategory> getRootScriptModuleCategorys(IVSOFactory factory) throws RemoteException, DunesServerException {
            if (rootScriptModuleCategorys == null) {
                rootScriptModuleCategorys = factory.getRootScriptModuleCategorys();
            }
            return rootScriptModuleCategorys;
        }
        
        /**
         * Membership is by id equality, not object identity, so two distinct instances loaded for
         * the same server object count as the same element. The target must have a non-null id,
         * since getId() of each stored object is compared through equals.
         */
        public boolean contains(DunesObject obj) {
            for (DunesObject object : treatedObjects) {
                if (object.getId().equals(obj.getId())) return true;
            }
            return false;
        }
        
        /**
         * Returns true only when obj is non-null and no stored object has its id. Callers use a
         * false result to stop descending, which is what bounds the recursion: for example,
         * workflow A linking B and B linking A visits each once. The method is synchronized, but
         * contains itself is not, so the lock only orders appends made through this method.
         */
        public synchronized boolean appendObject(DunesObject obj) {
            if (obj != null) {
                if (contains(obj)) {
                    // object already contained
                    return false;
                } else {
                    treatedObjects.add(obj);
                    return true;
                }
            }
            return false;
        }
        
        public Collection<DunesObject> getElements() {
            return treatedObjects;
        }
        
        public int size() {
            return treatedObjects.size();
        }
    }

    /**
     * Returns:
     * -1: if Server has an object with a higher version
     *  0: if Server has an object with the same or a lower version number
     *  1: if Server has no packageable object for this uri
     */
    public static int getImportStatus(IVSOFactory factory, URI uri, String versionToPublish)  throws RemoteException, ObjectNotFoundException, DunesServerException {
        // The URI is resolved in server context. A null result or any object that is not
        // IPackageable is treated as absent and yields 1. Otherwise only the version comparison
        // decides: for example, publishing 1.2.0 over a server copy at 1.3.0 gives compare -1 and
        // the result -1.
        Object object = URIGenerator.fromUri(uri, factory, ConvertorContext.SERVER_CONTEXT);
        if (object instanceof IPackageable) {
            IPackageable serverObject = (IPackageable) object;
            int compare = compareVersion(versionToPublish, serverObject.getVersion());
            if (compare < 0) {
                // we should not publish if version is lower
                return -1;
            } else {
                return 0;
            }
        } else {
            // no object in server with the same name
            return 1;
        }
    }


    public static int compareVersion(String version1, String version2) {
        int versionParts = 3;
        int table1[] = { 0, 0, 0 };
        int table2[] = { 0, 0, 0 };
        fillVersion(version1, table1);
        fillVersion(version2, table2);
        for (int i = 0; i < versionParts; i++) {
            if (table1[i] > table2[i]) return 1;
            if (table1[i] < table2[i]) return -1;
        }
        return 0;
    }

    /**
     * A null version leaves the table at its preset zeros. A part that does not parse as an int
     * becomes 0, so "1.x.3" fills {1,0,3}.
     */
    private static void fillVersion(String version, int table[]) {
        int i = 0;
        if (version == null) return;
        for (StringTokenizer tokens = new StringTokenizer(version, "."); tokens.hasMoreTokens();) {
            String string = tokens.nextToken();
            int value = 0;
            try {
                value = Integer.parseInt(string);
            }
            catch (NumberFormatException e) {
                value = 0;
            }
            // Tokens beyond the table's length are still read but no longer stored, which is how
            // versions with more than three parts are truncated.
            if (table != null && i < table.length) {
                table[i] = value;
            }
            i++;
        }
    }

    /**
     * A name clash only counts when the package found under that name is a different package,
     * judged by id. When thisPackage is null, any package with that name counts, which suits
     * checking a package that has not been stored yet.
     */
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, Package thisPackage) throws RemoteException, DunesServerException {
        Package dbPackage = factory.getPackageForName(name);
        if (dbPackage != null) {
            // object with same name already in db, check id?
            if (thisPackage == null || !ObjectCompare.equals(dbPackage.getId(), thisPackage.getId())) {
                return true;
            }
        }
        return false;
    }

    // SubElements

    public static Collection<DunesObject> findUsedSubElement(DunesObject obj) throws InterruptedException {
        // The returned collection includes obj itself whenever obj is one of the handled types,
        // because every fill method appends its root first.
        PackageCaching treated = new PackageCaching();
        fillUsedSubElement(treated, obj);
        return treated.getElements();
    }

    /**
     * Fill the treated list with all elements required by the specified object.
     * The object itself is also appended.
     */
    public static void fillUsedSubElement(PackageCaching treated, DunesObject obj) throws InterruptedException {
        // Dispatches on runtime type. Configuration and resource elements are leaves, so they are
        // appended without further search. Objects of any other type, and null, add nothing.
        if (obj instanceof PolicyGeneric) {
            fillUsedWorkflowAndScriptModulesInPolicy(treated, (PolicyGeneric) obj);
        } else if (obj instanceof Workflow) {
            fillUsedWorkflowAndScriptModulesInWorkflow(treated, (Workflow) obj);
        } else if (obj instanceof ScriptModule) {
            fillUsedScriptModulesInScriptModule(treated, (ScriptModule) obj);
        } else if (obj instanceof WebView) {
            fillUsedElementsInWebView(treated, (WebView) obj);
        } else if (obj instanceof ConfigurationElement) {
            treated.appendObject(obj);
        } else if (obj instanceof ResourceElement) {
            treated.appendObject(obj);
        }
    }

    /**
     * Each of these wrappers starts a fresh traversal from one root and returns the collected
     * objects, including that root as the first element.
     */
    public static Collection findUsedElementInPolicy(PolicyGeneric policy) throws InterruptedException {
        PackageCaching treated = new PackageCaching();
        fillUsedWorkflowAndScriptModulesInPolicy(treated, policy);
        return treated.getElements();
    }

    public static Collection findUsedElementInWorkflow(Workflow workflow) throws InterruptedException {
        PackageCaching treated = new PackageCaching();
        fillUsedWorkflowAndScriptModulesInWorkflow(treated, workflow);
        return treated.getElements();
    }

    public static Collection findUsedElementInScriptModule(ScriptModule scriptModule) throws InterruptedException {
        PackageCaching treated = new PackageCaching();
        fillUsedScriptModulesInScriptModule(treated, scriptModule);
        return treated.getElements();
    }

    public static Collection findUsedElementInWebView(WebView webView) throws InterruptedException {
        PackageCaching treated = new PackageCaching();
        fillUsedElementsInWebView(treated, webView);
        return treated.getElements();
    }

    public static void fillUsedElementsInWebView(PackageCaching treated, WebView webView) throws InterruptedException {
        // Stops at once if the web view was already reached, which also prevents repeated scanning
        // when several objects share it.
        if (!treated.appendObject(webView))
            return;
        // A web view's dependencies are found only through the attributes of its web view links.
        fillUsedConfigurationInAttributes(treated, webView.getWebViewLinks(), (IVSOFactory) webView.getFactory());
    }

    public static void fillUsedWorkflowAndScriptModulesInPolicy(PackageCaching treated, PolicyGeneric policy) throws InterruptedException {
        // Appending first marks the policy as visited before its events are walked, so a cycle
        // back to this policy ends here.
        if (!treated.appendObject(policy))
            return;
        IVSOFactory factory = (IVSOFactory) policy.getFactory();
        // Top-level policy events are scanned before the events nested in policy items; both go
        // through the same per-descriptor search.
        for (Iterator iter = policy.getEvents().iterator(); iter.hasNext();) {
            PolicyEventDescriptor descriptor = (PolicyEventDescriptor) iter.next();
            fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(treated, factory, descriptor);
        }
        for (Iterator iter = ((Collection) policy.getPolicyItems()).iterator(); iter.hasNext();) {
            PolicyItem policyItem = (PolicyItem) iter.next();
            for (Iterator iterator = ((Collection) policyItem.getEvents()).iterator(); iterator.hasNext();) {
                PolicyEventDescriptor descriptor = (PolicyEventDescriptor) iterator.next();
                fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(treated, factory, descriptor);

            }
        }
        // Attribute values are searched last, after all event scripts and linked workflows have
        // been collected.
        fillUsedConfigurationInAttributes(treated, policy.getAttributes(), (IVSOFactory) policy.getFactory());
    }

    protected static void fillUsedWorkflowAndScriptModulesInPolicyEventDescriptor(PackageCaching treated, IVSOFactory factory,
            PolicyEventDescriptor descriptor) throws InterruptedException {
        // A descriptor either names a workflow by id, whose whole dependency tree is then
        // collected, or carries inline script text that is scanned for module and workflow calls;
        // the two cases are exclusive.
        if (descriptor.getWorkflowId() != null) {
            String workflowId = descriptor.getWorkflowId();
            try {
                Workflow workflow = factory.getWorkflowForId(workflowId);
                fillUsedWorkflowAndScriptModulesInWorkflow(treated, workflow);
            } catch (InterruptedException e) {
                // Interruption is rethrown so a cancelled traversal stops. Any other failure, such
                // as a missing workflow, is printed and the descriptor is skipped, leaving the
                // rest of the traversal intact.
                throw e;
            } catch (Exception e) {
                // workflow not found or error
                e.printStackTrace();
            }
        } else {
            // The same script is scanned twice: once for script module calls, which are followed
            // into the modules' own scripts, and once for workflow ids, whose workflows are only
            // appended.
            String script = descriptor.getScript();
            fillUsedScriptModulesInScript(treated, factory, script);
            fillUsedWorkflowsInScript(treated, factory, script);
        }
    }

    /**
     * Search all usage of ognl ScriptModule specified in the given Workflow
     * Presentation;
     * 
     * @param presentation
     * @param factory
     */
    public static void fillUsedActionInPresentation(PackageCaching treated, Presentation presentation, IVSOFactory factory)
            throws InterruptedException {
        // Walks the top-level presentation elements; the private overload below handles groups by
        // recursing into their children.
        for (Iterator iterator = presentation.getElements().iterator(); iterator.hasNext();) {
            PresentationElement element = (PresentationElement) iterator.next();
            fillUsedActionInPresentation(treated, element, factory);
        }
    }

    private static void fillUsedActionInPresentation(PackageCaching treated, PresentationElement element, IVSOFactory factory)
            throws InterruptedException {
        // Only parameters carry type qualifiers; only qualifiers of kind "ognl" with non-empty
        // content are parsed for action calls. Other kinds and empty content are ignored.
        if (element instanceof PresentationParameter) {
            for (Iterator iter = ((PresentationParameter) element).getTypeQualifierValues().iterator(); iter.hasNext();) {
                TypeQualifierValue value = (TypeQualifierValue) iter.next();
                if ("ognl".equals(value.getKind())) {
                    String content = value.getContentValue();
                    if (content != null && content.length() > 0) {
                        // is it possible to have multiple action calls
                        // inside one qualifier
                        Collection<ScriptModuleCallInfo> objects = DunesActionCall.getUsedActionCall(content, factory);
                        // The modules found in OGNL content are appended without following their
                        // own script text, unlike modules found in workflow scripts.
                        for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
                            ScriptModuleCallInfo object = (ScriptModuleCallInfo) iterator.next();
                            treated.appendObject(object.getScriptModule());
                        }
                    }
                }
            }
        } else if (element instanceof PresentationGroup) {
            // Groups contribute nothing themselves; their nested elements, including nested
            // groups, are searched recursively.
            for (Iterator iterator = ((PresentationGroup) element).getElements().iterator(); iterator.hasNext();) {
                PresentationElement subElement = (PresentationElement) iterator.next();
                fillUsedActionInPresentation(treated, subElement, factory);
            }
        }
    }

    public static void fillUsedWorkflowAndScriptModulesInWorkflow(PackageCaching treated, Workflow workflow) throws InterruptedException {
        // Marks the workflow as visited before loading anything, so linked workflows that point
        // back to it return immediately.
        if (!treated.appendObject(workflow))
            return;

        IVSOFactory factory = (IVSOFactory) workflow.getFactory();
        // Content is loaded before the presentation and items are read, since both come from the
        // workflow's content.
        workflow.loadContent();
        fillUsedActionInPresentation(treated, workflow.getPresentation(), factory);
        Collection workflowItems = workflow.getWorkflowItems();
        if (workflowItems != null) {
            // Thread.sleep throws InterruptedException when the thread has been interrupted, so a
            // cancelled traversal stops here once per workflow, whether or not it has items.
            Thread.sleep(1);
            for (Iterator iter = workflowItems.iterator(); iter.hasNext();) {
                WorkflowItem item = (WorkflowItem) iter.next();
                // Each item kind contributes differently: runnable items supply script text, link
                // items a directly linked workflow, sub-element items workflow ids to fetch, and
                // input items a parameter presentation with possible OGNL action calls. Other item
                // kinds are ignored.
                if (item instanceof WorkflowItemRunnable) {
                    WorkflowItemRunnable workflowItemRunnable = (WorkflowItemRunnable) item;
                    String script = workflowItemRunnable.getScriptContent();
                    fillUsedScriptModulesInScript(treated, factory, script);
                    fillUsedWorkflowsInScript(treated, factory, script);
                } else if (item instanceof WorkflowItemLink) {
                    WorkflowItemLink workflowItemLink = (WorkflowItemLink) item;
                    Workflow linkedWorkflow = workflowItemLink.getLinkedWorkflow();
                    // Recursing with the same PackageCaching means a linked workflow already
                    // reached elsewhere is not loaded or scanned again.
                    fillUsedWorkflowAndScriptModulesInWorkflow(treated, linkedWorkflow);
                } else if (item instanceof WorkflowItemSubElements) {
                    WorkflowItemSubElements subElements = (WorkflowItemSubElements) item;
                    Collection subElements2 = subElements.getWfItemSubElements();
                    for (Iterator iterator2 = subElements2.iterator(); iterator2.hasNext();) {
                        WorkflowItemSubElement elt = (WorkflowItemSubElement) iterator2.next();
                        String linkedWorkflowId = elt.getLinkedWorkflowId();
                        try {
                            // Each sub-element's workflow is fetched by id. A failure for one id
                            // is printed and skipped, so the remaining sub-elements are still
                            // followed.
                            Workflow linkedWorkflow = factory.getWorkflowForId(linkedWorkflowId);
                            fillUsedWorkflowAndScriptModulesInWorkflow(treated, linkedWorkflow);
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (item instanceof WorkflowItemInput) {
                    WorkflowItemInput input = (WorkflowItemInput) item;
                    // Input items without a presentation are skipped.
                    ParameterPresentation mainPres = input.getPresentation();
                    if (mainPres != null) {
                        // there is a presentation
                        fillUsedActionInPresentation(treated, mainPres, factory);
                    }
                }
            }
        } else {
            Thread.sleep(1);
        }
        // The workflow's attributes are searched after all items, so configuration elements and
        // object-valued attributes join the result last.
        fillUsedConfigurationInAttributes(treated, workflow.getAttributes(), (IVSOFactory) workflow.getFactory());
    }

    public static void fillUsedWorkflowsInScript(PackageCaching treated, IVSOFactory factory, String script) throws InterruptedException {
        // Null and empty scripts return before any scanning.
        if (script == null)
            return;
        if (script.length() == 0)
            return;
        int stringMinSize = PackageHelper.WORKFLOW_GET_IDENTIFIER_V2.length();
        int idx = script.indexOf(PackageHelper.WORKFLOW_GET_IDENTIFIER_V2);
        // The loop needs at least one character after the prefix, so a prefix at the very end of
        // the script ends the search.
        while ((idx != -1) && (idx < script.length()) && (idx + stringMinSize < script.length())) {
            // Only a quoted literal id is followed; a call such as
            // `Server.getWorkflowWithId(someVar)` is skipped by searching on from the next
            // character.
            if (script.charAt(idx + stringMinSize) != '\"') {
                idx = script.indexOf(PackageHelper.WORKFLOW_GET_IDENTIFIER_V2, idx + 1);
                continue;
            }
            // The first `)` after the prefix is taken as the end of the call. If there is none, no
            // later complete call can exist, so scanning stops.
            int endIdx = script.indexOf(")", idx);
            if (endIdx == -1) {
                break; // no workflow calls anymore
            }
            // If the character before `)` is not a closing quote, the argument is not a plain
            // literal. Scanning resumes at that `)`.
            if (script.charAt(endIdx - 1) != '\"') {
                idx = endIdx;
                continue;
            }
            // Trace for `Server.getWorkflowWithId("abc")`: the prefix is 25 characters, so the
            // quote sits at 25 and `)` at 30. After the decrement, endIdx is 29, and substring(26,
            // 29) yields the id "abc".
            endIdx--;
            if (endIdx < (script.length() + stringMinSize + 1)) {
                try {
                    // The found workflow is only appended, not traversed. Lookup failures,
                    // including an unknown id, are silently ignored.
                    Workflow workflow = factory.getWorkflowForId(script.substring(idx + stringMinSize + 1, endIdx));
                    treated.appendObject(workflow);
                } catch (Exception e) {
                }
                // Scanning continues from just after the closing quote, so several workflow
                // references in one script are all found.
                idx = endIdx + 1;
                continue;
            }
            idx = script.indexOf(PackageHelper.WORKFLOW_GET_IDENTIFIER_V2, idx + 1);
        }
    }

    public static void fillUsedScriptModulesInScript(PackageCaching treated, IVSOFactory factory, String script) throws InterruptedException {
        if (script == null)
            return;
        if (script.length() == 0)
            return;

        // verily do it with String calls...
        int stringMinSize = PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2.length();
        // Recognises only the form `System.getModule("category").method(`. The category must be a
        // quoted literal, and the method name is taken as everything between `").` and the next
        // `(`.
        int idx = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2);
        while ((idx != -1) && (idx < script.length()) && (idx + stringMinSize < script.length())) {
            if (script.charAt(idx + stringMinSize) != '\"') {
                idx = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, idx + 1);
                continue;
            }
            // The call ends at the first `).` after the prefix. If none remains, no further module
            // call can be parsed, so scanning stops.
            int endIdx = script.indexOf(").", idx);
            if (endIdx == -1) {
                break; // no scripts calls anymore
            }
            // A `).` not preceded by a quote means the category was not a literal; scanning
            // resumes from there.
            if (script.charAt(endIdx - 1) != '\"') {
                idx = endIdx;
                continue;
            }
            endIdx--;
            if (endIdx < (script.length() + stringMinSize + 1)) {

                // Trace for `System.getModule("com.x").foo(a)`: the prefix is 17 characters, the
                // category runs from 18 to the quote at 23, so categoryName is "com.x". The next
                // `(` is at 29, and the method name is substring(26, 29), "foo".
                String categoryName = script.substring(idx + stringMinSize + 1, endIdx);
                int methodIdx = script.indexOf("(", endIdx);
                String methodName = null;
                if (methodIdx != -1) {
                    // endIdx + 3 skips the closing quote, `)` and `.` to reach the method name. A
                    // call with no `(` after it ends the scan.
                    methodName = script.substring(endIdx + 3, methodIdx);
                } else {
                    break;
                }
                try {
                    // Only root categories are consulted, via the cached list, so each script scan
                    // does not query the server again.
                    Collection rootScriptModuleCategorys = treated.getRootScriptModuleCategorys(factory);
                    boolean found = false;
                    for (Iterator rootCategories = rootScriptModuleCategorys.iterator(); rootCategories.hasNext();) {
                        ScriptModuleCategory rootScriptModuleCategory = (ScriptModuleCategory) rootCategories.next();
                        // Category names match case-insensitively; module names in
                        // findScriptModuleNamed must match exactly. Every root category with a
                        // matching name is searched, not just the first.
                        if (rootScriptModuleCategory.getName().equalsIgnoreCase(categoryName)) {
                            found = true;
                            // A found module is traversed fully, so modules called from its own
                            // script are collected too. The shared visited set keeps mutual calls
                            // from looping.
                            ScriptModule scriptModule = findScriptModuleNamed(rootScriptModuleCategory, methodName);
                            if (scriptModule != null) {
                                fillUsedScriptModulesInScriptModule(treated, scriptModule);
                            }
                        }
                    }
                } catch (Exception e) {
                    // when object unknown -> exception
                    e.printStackTrace();
                }
                // The next search starts at the method's opening parenthesis, past the call just
                // handled.
                idx = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, methodIdx);
            } else {
                idx = script.indexOf(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2, idx + 1);
            }
        }
    }

    /**
     * Returns the first module whose name equals methodName exactly, or null when none does. Only
     * the category's direct modules are searched, not nested categories.
     */
    protected static ScriptModule findScriptModuleNamed(ScriptModuleCategory rootScriptModuleCategory, String methodName) {
        for (Iterator scriptModules = rootScriptModuleCategory.getScriptModules().iterator(); scriptModules.hasNext();) {
            ScriptModule scriptModule = (ScriptModule) scriptModules.next();
            if (scriptModule.getName().equals(methodName)) {
                return scriptModule;
            }
        }
        return null;
    }

    public static void fillUsedScriptModulesInScriptModule(PackageCaching treated, ScriptModule scriptModule) throws InterruptedException {
        // Stops if the module was already reached. This is what ends recursion when two modules
        // call each other.
        if (!treated.appendObject(scriptModule)) {
            return;
        }
        IVSOFactory factory = (IVSOFactory) scriptModule.getFactory();
        // A module without content contributes only itself.
        if (scriptModule.getScriptModuleContent() != null) {
            // there is a script module content
            fillUsedScriptModulesInScript(treated, factory, scriptModule.getScriptModuleContent().getScript());
        }
    }

    public static void fillAllReferences(Collection<DunesObject> references, IModelObject object) throws RemoteException, DunesServerException,
            InterruptedException {
        // The caller's collection becomes the result list, so referencing objects are added to it
        // in place. Objects it already holds are not added again.
        PackageCaching treated = new PackageCaching(references);
        fillReferences(treated, object);
    }

    /**
     * fill the collection references by the objects that use the
     * "element" object
     * 
     * 
     * @param treated
     * @param object
     * @throws RemoteException
     * @throws DunesServerException
     * @throws InterruptedException 
     */
    public static void fillReferences(PackageCaching treated, IModelObject object) throws RemoteException, DunesServerException,
            InterruptedException {
    	
        // The object's factory must be an IVSOFactoryClient. Each kind of server object is fetched
        // in full and tested with its matching isUsingElement overload, so the cost grows with the
        // total number of objects on the server.
        IVSOFactoryClient factory = (IVSOFactoryClient) object.getFactory();
        // Workflows
        Collection<Workflow> workflows = factory.findAll(Workflow.class.getSimpleName());
        // findAll may return null for a kind with no objects, which is checked here and for
        // templates, modules and web views.
        if (workflows != null) {
            for (Workflow workflow : workflows) {
                if (isUsingElement(workflow, object)) {
                    treated.appendObject(workflow);
                }
            }
        }
        // Policies
        Collection<PolicyGeneric> policies = factory.getAllPolicies();
        // Policies and policy templates are both checked with the policy overload and end up in
        // the same result.
        for (PolicyGeneric policy : policies) {
            if (isUsingElement(policy, object)) {
                treated.appendObject(policy);
            }
        }

        // PolicyTemplate
        Collection<PolicyGeneric> policyTemplates = factory.findAll(PolicyTemplate.class.getSimpleName());
        if (policyTemplates != null) {
            for (PolicyGeneric policy : policyTemplates) {
                if (isUsingElement(policy, object)) {
                    treated.appendObject(policy);
                }
            }
        }

        // Scripts
        Collection<ScriptModule> scripts = factory.findAll(ScriptModule.class.getSimpleName());
        if (scripts != null) {
            for (ScriptModule script : scripts) {
                if (isUsingElement(script, object)) {
                    treated.appendObject(script);
                }
            }
        }

        // Tasks
        Collection<Task> tasks = factory.getAllTasks();
        for (Task task : tasks) {
            if (isUsingElement(task, object)) {
                treated.appendObject(task);
            }
        }

        // packages
        Collection<Package> packages = factory.getAllPackages();
        for (Package pkg : packages) {
            // Package membership is checked by loading each element's object through this factory
            // and comparing ids.
            if (isUsingElement(pkg, object, factory)) {
                treated.appendObject(pkg);
            }
        }
        // WebViews
        Collection<WebView> webViews = factory.findAll(WebView.class.getSimpleName());
        if (webViews != null) {
            for (WebView view : webViews) {
                if (isUsingElement(view, object)) {
                    treated.appendObject(view);
                }
            }
        }
    }

    /**
     * Check if the webView uses the object
     */
    public static boolean isUsingElement(WebView webView, IModelObject object) throws InterruptedException {
        // Unlike the other overloads, the web view check computes the web view's full forward
        // closure and looks for the target's id in it.
        PackageCaching treated = new PackageCaching();
        fillUsedElementsInWebView(treated, webView);
        for (Iterator iterator = treated.getElements().iterator(); iterator.hasNext();) {
            DunesObject element = (DunesObject) iterator.next();
            if (element instanceof IModelObject) {
                IModelObject model = (IModelObject) element;
                String elementId = model.getId();
                // The web view itself is always in its own closure, so it is excluded. Otherwise
                // checking a web view against itself would report a use.
                if (!elementId.equals(webView.getId())) {
                    // don't count the object itself
                    if (elementId.equals(object.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void fillUsedElementInAttributeValue(PackageCaching treated, Object valueObject, IVSOFactory factory)
            throws ConvertorException, InterruptedException {
        // Attribute values may be a single object, a Collection or an Object array; nested
        // collections and arrays are unpacked recursively. Any other value type, and null, adds
        // nothing.
        if (valueObject != null) {
            if (valueObject instanceof DunesObject) {
                DunesObject dunesObj = (DunesObject) valueObject;
                // fillUsedSubElement is only called when the object was not yet contained.
                if (!treated.contains(dunesObj)) {
                    // object weren't previously contained
                    fillUsedSubElement(treated, dunesObj);
                    treated.appendObject(dunesObj);
                }
            } else if (valueObject instanceof Collection) {
                // Each element is handled as a value in its own right, so a list of lists of
                // workflows is fully unpacked.
                Collection value = (Collection) valueObject;
                for (Iterator iterator = value.iterator(); iterator.hasNext();) {
                    Object element = iterator.next();
                    fillUsedElementInAttributeValue(treated, element, factory);
                }
            } else if (valueObject.getClass().isArray()) {
                // The value is cast to Object[], so only arrays of reference types are walked.
                Object[] values = (Object[]) valueObject;
                for (Object element : values) {
                    fillUsedElementInAttributeValue(treated, element, factory);
                }
            }
        }
    }

    public static boolean isUsingElementInAttribute(Attribute attribute, IModelObject object) {
        try {
            // The value is resolved with the target's own factory, then matched by equals against
            // the target, against each element of a Collection, or against each element of an
            // Object array. Nested collections are not searched. A conversion failure is printed
            // and counted as no use.
            Object value = attribute.getValue(object.getFactory());
            if (value != null) {
                if (value.equals(object)) {
                    return true;
                } else if (value instanceof Collection) {
                    Collection collection = (Collection) value;
                    for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                        Object value2 = iterator.next();
                        if (value2 != null && value2.equals(object)) {
                            return true;
                        }
                    }
                } else if (value.getClass().isArray()) {
                    Object[] a = (Object[]) value;
                    for (Object o : a) {
                        if (o != null && o.equals(object)) {
                            return true;
                        }
                    }
                }
            }
        } catch (ConvertorException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isUsingElement(Workflow workflow, IModelObject objet) throws InterruptedException {
        // Workflow Attributes
        if (workflow.getAttributes() != null && workflow.getAttributes().size() > 0) {
            // Checks stop at the first match: attributes first, then the workflow presentation,
            // then each item.
            for (Iterator iterator = workflow.getAttributes().iterator(); iterator.hasNext();) {
                Attribute attribute = (Attribute) iterator.next();
                if (isUsingElementInAttribute(attribute, objet)) {
                    return true;
                }
            }
        }

        // The presentation check only ever matches script module targets, since only OGNL action
        // calls are inspected there.
        if (isUsingElementInPresentation(workflow.getPresentation(), objet)) {
            return true;
        }
        if (workflow.getWorkflowItems() != null && workflow.getWorkflowItems().size() > 0) {
            for (Iterator iterator = workflow.getWorkflowItems().iterator(); iterator.hasNext();) {
                WorkflowItem item = (WorkflowItem) iterator.next();
                // For a workflow target, a use is a link item, a sub-element or a task item that
                // names its id. Scripts in runnable items are checked below for every target type.
                if (objet instanceof Workflow) {
                    Workflow model2 = (Workflow) objet;
                    if (item instanceof WorkflowItemLink) {
                        WorkflowItemLink linkItem = (WorkflowItemLink) item;
                        // Compared by id, so the linked workflow does not need to be loaded.
                        if (model2.getId().equals(linkItem.getLinkedWorkflowId())) {
                            return true;
                        }
                    } else if (item instanceof WorkflowItemSubElements) {
                        WorkflowItemSubElements worItemSubElements = (WorkflowItemSubElements) item;
                        Collection wfItemSubElements = worItemSubElements.getWfItemSubElements();
                        if (wfItemSubElements != null) {
                            for (Iterator iterator2 = wfItemSubElements.iterator(); iterator2.hasNext();) {
                                WorkflowItemSubElement subElement = (WorkflowItemSubElement) iterator2.next();

                                // Sub-element items may hold several linked workflow ids; any one
                                // equal to the target's id counts.
                                if (model2.getId().equals(subElement.getLinkedWorkflowId())) {
                                    return true;
                                }
                            }
                        }
                    } else if (item instanceof WorkflowItemTask) {
                        WorkflowItemTask wort = (WorkflowItemTask) item;
                        // Task items without a launched workflow id are skipped.
                        if (wort.getLaunchedWorkflowId() != null && model2.getId().equals(wort.getLaunchedWorkflowId())) {
                            return true;
                        }
                    }
                } else if (objet instanceof ScriptModule) {
                    ScriptModule model2 = (ScriptModule) objet;
                    if (item instanceof WorkflowItemTask) {
                        WorkflowItemTask wort = (WorkflowItemTask) item;
                        if (wort.getScriptModuleName() != null) {
                            try {
                                // The task's module name is expected as "category/module", for
                                // example "com.x/foo" giving category "com.x" and module "foo". A
                                // name without a slash makes the second nextToken throw; this is
                                // caught and printed, and the item is treated as not using the
                                // module.
                                StringTokenizer tokenizer = new StringTokenizer(wort.getScriptModuleName(), "/");
                                String catName = tokenizer.nextToken();
                                String modName = tokenizer.nextToken();
                                ScriptModule scriptModule = (ScriptModule) ScriptModuleHelper
                                        .findScriptModule((IVSOFactory) model2.getFactory(), catName, modName);
                                // The module found through the target's factory is compared with
                                // equals to the target.
                                if (model2.equals(scriptModule)) {
                                    return true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (item instanceof WorkflowItemInput) {
                        WorkflowItemInput wort = (WorkflowItemInput) item;
                        // Input item presentations are searched for OGNL action calls to the
                        // target module.
                        if (isUsingElementInPresentation(wort.getPresentation(), objet)) {
                            return true;
                        }
                    }
                }
                // Applies to both workflow and module targets; isUsingElementInScript decides
                // which text pattern to look for.
                if (item instanceof WorkflowItemRunnable) {
                    WorkflowItemRunnable wort = (WorkflowItemRunnable) item;
                    if (isUsingElementInScript(wort.getScriptContent(), objet)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    public static boolean isUsingElement(PolicyGeneric policy, IModelObject objet) throws InterruptedException {
        // policy Attributes
        if (policy.getAttributes() != null && policy.getAttributes().size() > 0) {
            // Only policy attributes and event scripts are examined. Events that name a workflow
            // by id are not matched here, because descriptors without a script are passed as null
            // and yield false.
            for (Iterator iterator = policy.getAttributes().iterator(); iterator.hasNext();) {
                Attribute attribute = (Attribute) iterator.next();
                if (isUsingElementInAttribute(attribute, objet)) {
                    return true;
                }
            }
        }
        // Top-level events come first, then the events nested in each policy item.
        for (Iterator iterator = policy.getEvents().iterator(); iterator.hasNext();) {
            PolicyEventDescriptor descriptor = (PolicyEventDescriptor) iterator.next();
            if (isUsingElementInScript(descriptor.getScript(), objet)) {
                return true;
            }
        }
        for (Iterator iterator2 = policy.getPolicyItems().iterator(); iterator2.hasNext();) {
            PolicyItem item = (PolicyItem) iterator2.next();
            for (Iterator iterator = item.getEvents().iterator(); iterator.hasNext();) {
                PolicyEventDescriptor descriptor = (PolicyEventDescriptor) iterator.next();
                if (isUsingElementInScript(descriptor.getScript(), objet)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isUsingElementInScript(String script, IModelObject objet) throws InterruptedException {
        // A null script means no use.
        if (script == null) {
            return false;
        }
        if (objet instanceof ScriptModule) {
            ScriptModule scriptModule = (ScriptModule) objet;
            ScriptModuleCategory cat = scriptModule.getScriptModuleCategory();
            String catName = cat.getName();
            // The match is purely textual and exact. For module foo in category com.x, only
            // `System.getModule("com.x").foo(` or `System.getModule( "com.x" ).foo(` is
            // recognised, so other spacing, or a category held in a variable, is not detected.
            if (script.contains(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2 + "\"" + catName + "\")." + scriptModule.getName() + "(")) { // code uses a script module
                return true;
            } else if (script.contains(PackageHelper.SCRIPT_MODULE_IDENTIFIER_V2 + " \"" + catName + "\" )." + scriptModule.getName() + "(")) {
                return true; // code uses a script
                // module
            }
        } else if (objet instanceof Workflow) { 
            Workflow workflow = (Workflow) objet;
            String wfId = workflow.getId();
            // Only a literal id, either directly quoted or padded with one space on each side
            // inside the parentheses, counts as a workflow reference.
            if (script.contains(PackageHelper.WORKFLOW_GET_IDENTIFIER_V2 + "\"" + wfId + "\")")) {
                return true;
            } else if (script.contains(PackageHelper.WORKFLOW_GET_IDENTIFIER_V2 + " \"" + wfId + "\" )")) {
                return true; // code uses a workflow
            }

        }
        return false;
    }

    public static boolean isUsingElement(ScriptModule scriptModule, IModelObject objet) throws InterruptedException {
        Vector<IModelObject> used = new Vector<IModelObject>();
        // The module's content is read without a null check, so this overload expects a module
        // with loaded content.
        String script = scriptModule.getScriptModuleContent().getScript();
        if (isUsingElementInScript(script, objet)) {
            return true;
        }
        return false;
    }

    public static boolean isUsingElement(Task task, IModelObject objet) {
        // A task uses an object only if that object equals the task's workflow; no other task data
        // is examined.
        if (objet.equals(task.getWorkflow())) {
            return true;
        }
        return false;
    }

    public static boolean isUsingElement(Package pkg, IModelObject objet, IVSOFactory factory) {
        // Each package element's object is loaded through the given factory before reading it;
        // elements whose object is not an IModelObject are skipped.
        for (Iterator iterator = pkg.getPackageElements().iterator(); iterator.hasNext();) {
            PackageElement packageElement = (PackageElement) iterator.next();
            packageElement.loadObject(factory); // !! need to load object
            if (packageElement.getObject() instanceof IModelObject) {
                String packageElementId = ((IModelObject) packageElement.getObject()).getId();
                if (packageElementId.equals(objet.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the given presentation contains an OGNL action call to
     * the given script module.
     * 
     * @param presentation
     * @param object
     */
    public static boolean isUsingElementInPresentation(Presentation presentation, IModelObject object) {
        // A null presentation uses nothing.
        if (presentation != null) {
            for (Iterator iterator = presentation.getElements().iterator(); iterator.hasNext();) {
                PresentationElement element = (PresentationElement) iterator.next();
                if (isUsingElementInPresentationElement(element, object)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isUsingElementInPresentationElement(PresentationElement element, IModelObject object) {
        if (element instanceof PresentationParameter) {
            // Only script module targets can match. Parameters are checked through their OGNL
            // qualifiers by category and module name, while groups are searched recursively for
            // any target type.
            if (object instanceof ScriptModule) {
                ScriptModule scriptModule = (ScriptModule) object;
                for (Iterator iter = ((PresentationParameter) element).getTypeQualifierValues().iterator(); iter.hasNext();) {
                    TypeQualifierValue value = (TypeQualifierValue) iter.next();
                    if ("ognl".equals(value.getKind())) {
                        String content = value.getContentValue();
                        String moduleName = scriptModule.getName();
                        String moduleCatName = scriptModule.getScriptModuleCategoryName();
                        if (content != null) {
                            if (DunesActionCall.isUsedActionCall(content, moduleCatName, moduleName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (element instanceof PresentationGroup) {
            for (Iterator it = ((PresentationGroup) element).getElements().iterator(); it.hasNext();) {
                PresentationElement subElement = (PresentationElement) it.next();
                if (isUsingElementInPresentationElement(subElement, object)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkForUsed(DunesObject objetToCheck) throws RemoteException, DunesServerException, InterruptedException {
        // One shared PackageCaching collects the forward closure of every workflow, policy, policy
        // template and script module on the server except the object being checked. The object
        // counts as used when it shows up in that combined closure.
        PackageCaching treated = new PackageCaching();
        IVSOFactoryClient factory = (IVSOFactoryClient) objetToCheck.getFactory();
        Collection all = factory.findAll(Workflow.class.getSimpleName());
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                Workflow workflow = (Workflow) iterator.next();
                // Skipping the object itself as a root keeps it from counting as used merely
                // because every root is appended first. It can still enter the set when another
                // root reaches it.
                if (!workflow.equals(objetToCheck)) {
                    fillUsedWorkflowAndScriptModulesInWorkflow(treated, workflow);
                }
            }
        }
        System.gc();
        all = factory.getAllPolicies();
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                PolicyGeneric policy = (PolicyGeneric) iterator.next();
                if (!policy.equals(objetToCheck)) {
                    fillUsedWorkflowAndScriptModulesInPolicy(treated, policy);
                } 
            }
        }
        System.gc();
        all = factory.findAll(PolicyTemplate.class.getSimpleName());
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                PolicyGeneric policy = (PolicyGeneric) iterator.next();
                if (!policy.equals(objetToCheck)) {
                    fillUsedWorkflowAndScriptModulesInPolicy(treated, policy);
                } 
            }
        }
        all = factory.findAll(ScriptModule.class.getSimpleName());
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                ScriptModule module = (ScriptModule) iterator.next();
                if (!module.equals(objetToCheck)) {
                    fillUsedScriptModulesInScriptModule(treated, module);
                } 
            }
        }
        System.gc();
        all = factory.getAllTasks();
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                Task task = (Task) iterator.next();
                // Tasks contribute only by pointing at the checked object as their workflow; in
                // that case the object is appended directly.
                if (objetToCheck.equals(task.getWorkflow())) {
                    treated.appendObject(objetToCheck);
                } 
            }
        }
        // Membership is tested by id, so any instance with the same id that was reached counts.
        if (treated.contains(objetToCheck)) {
            return true;
        }
    	
        return false;
    }

    /**
     * Check if a ScriptModule is used by a workflow, a policy or a policy
     * template.
     */
    public static boolean checkScriptModuleUsed(ScriptModule scriptModule) throws RemoteException, DunesServerException, InterruptedException {        
        // Same combined-closure approach as checkForUsed, restricted to workflows, policies and
        // policy templates as roots. Script modules are never roots here, so the module is found
        // only if one of those roots reaches it.
        PackageCaching treated = new PackageCaching();
        Collection all = ((IVSOFactoryClient) scriptModule.getFactory()).findAll(Workflow.class.getSimpleName());
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                Workflow workflow = (Workflow) iterator.next();
                fillUsedWorkflowAndScriptModulesInWorkflow(treated, workflow);
            }
        }
        all = ((IVSOFactoryClient) scriptModule.getFactory()).getAllPolicies();
        for (Iterator iterator = all.iterator(); iterator.hasNext();) {
            PolicyGeneric policy = (PolicyGeneric) iterator.next();
            fillUsedWorkflowAndScriptModulesInPolicy(treated, policy);

        }
        all = ((IVSOFactoryClient) scriptModule.getFactory()).findAll(PolicyTemplate.class.getSimpleName());
        if (all != null) {
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                PolicyGeneric policy = (PolicyGeneric) iterator.next();
                fillUsedWorkflowAndScriptModulesInPolicy(treated, policy);
            }
        }
        // The module counts as used as soon as any root's closure contains an object with its id.
        if (treated.contains(scriptModule)) {
            return true;
        }
        return false;
    }

    public static boolean isAttributeTypeSerchable(String type) {
        if (type != null) {
            // Any array type, written with an "Array/" prefix, is treated as possibly holding
            // referenced objects, whatever its element type.
            if (type.startsWith("Array/")) {
                return true;
            }
            // Exact, case-sensitive type names whose attribute values may reference packageable
            // objects. Other types, such as plain strings or numbers, are never resolved.
            String types[] = new String[] {
                    ConfigurationElement.class.getSimpleName(),
                    ResourceElement.class.getSimpleName(),
                    PolicyTemplate.class.getSimpleName(),
                    "Policy",
                    "Action",
                    Workflow.class.getSimpleName(),
                    WebView.class.getSimpleName(),
            };
            for (String element : types) {
                if (element.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each attribute, a linked configuration element takes precedence: it is fetched by id and
     * appended. Only otherwise is a searchable-typed value resolved and searched.
     */
    public static void fillUsedConfigurationInAttributes(PackageCaching treated, Collection<? extends Attribute> attributes, IVSOFactory factory) throws InterruptedException {
        if (attributes != null) {
            for (Iterator iter = attributes.iterator(); iter.hasNext();) {
                Attribute attribute = (Attribute) iter.next();
                try {
                    if (attribute.isUsingConfigurationElement()) {
                        // attribute is using a ConfigurationElement
                        treated.appendObject(factory.getConfigurationElementForId(attribute.getConfigurationElementId()));
                    } else if (isAttributeTypeSerchable(attribute.getType())) {
                        // the attribute may contain a PolicyTemplate
                        fillUsedElementInAttributeValue(treated, attribute.getValue(factory), factory);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    // A failure on one attribute, such as a conversion error or an unknown
                    // configuration id, is printed and the remaining attributes are still
                    // processed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only obj's own parameters and bindings are examined, not those of the objects it depends on.
     * Other object types yield an empty collection.
     */
    public static Collection<String> findUsedPlugins(DunesObject obj) throws InterruptedException {
        Vector<String> usedPlugins = new Vector<String>();
        fillUsedPlugin(usedPlugins, obj);
        return usedPlugins;
    }

    /**
     * Dispatches by type to the policy, workflow or script module scan; anything else adds
     * nothing.
     */
    private static void fillUsedPlugin(Vector<String> usedPlugins, DunesObject element) throws InterruptedException {
        if (element instanceof PolicyGeneric) {
            fillUsedPluginInPolicy(usedPlugins, (PolicyGeneric) element);
        } else if (element instanceof Workflow) {
            fillUsedPluginInWorkflow(usedPlugins, (Workflow) element);
        } else if (element instanceof ScriptModule) {
            fillUsedPluginInScriptModule(usedPlugins, (ScriptModule) element);
        }
    }

    public static void checkPluginUsage(Vector<String> usedPlugins, IParameter parameter) {
        if (parameter != null && parameter.getType() != null) {
            // The plugin name is the part of a parameter type before the first colon, so
            // "Abc:Thing" yields "Abc". Types without a colon belong to no plugin and are ignored.
            int idx = parameter.getType().indexOf(':');
            if (idx != -1) {
                String pluginName = parameter.getType().substring(0, idx);
                // Vector.contains is case-sensitive, so the same name in two spellings is listed
                // twice. Any later matching against module names ignores case.
                if (!usedPlugins.contains(pluginName)) {
                    usedPlugins.add(pluginName);
                }
            }
        }
    }

    private static void fillUsedPluginInPolicy(Vector<String> usedPlugins, PolicyGeneric element) throws InterruptedException {
        // Gives an interrupt a chance to surface as InterruptedException before the scan, as in
        // the workflow traversal.
        Thread.sleep(1);
        for (Iterator iter = element.getEvents().iterator(); iter.hasNext();) {
            PolicyEventDescriptor evt = (PolicyEventDescriptor) iter.next();
            Collection bindings = evt.getBindings();
            if (bindings != null) {
                for (Iterator iterator = bindings.iterator(); iterator.hasNext();) {
                    BindingElement binding = (BindingElement) iterator.next();
                    checkPluginUsage(usedPlugins, binding);
                }
            }
        }
        for (Iterator iter = element.getPolicyItems().iterator(); iter.hasNext();) {
            PolicyItem item = (PolicyItem) iter.next();
            for (Iterator iterator = item.getEvents().iterator(); iterator.hasNext();) {
                PolicyEventDescriptor evt = (PolicyEventDescriptor) iterator.next();
                Collection bindings = evt.getBindings();
                if (bindings != null) {
                    for (Iterator bindingsIter = bindings.iterator(); bindingsIter.hasNext();) {
                        BindingElement binding = (BindingElement) bindingsIter.next();
                        checkPluginUsage(usedPlugins, binding);
                    }
                }
            }
        }
    }

    private static void fillUsedPluginInWorkflow(Vector<String> usedPlugins, Workflow element) throws InterruptedException {
        Thread.sleep(1);
        // Attributes are cast to IParameter, so a workflow's attributes must implement it.
        // Attributes, in-parameters and out-parameters all feed the same plugin list.
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            IParameter parameter = (IParameter) iter.next();
            checkPluginUsage(usedPlugins, parameter);
        }
        for (Iterator iter = element.getParameters().iterator(); iter.hasNext();) {
            IParameter parameter = (IParameter) iter.next();
            checkPluginUsage(usedPlugins, parameter);
        }
        for (Iterator iter = element.getOutParameters().iterator(); iter.hasNext();) {
            IParameter parameter = (IParameter) iter.next();
            checkPluginUsage(usedPlugins, parameter);
        }
    }

    /**
     * Only a module's parameters are examined; its script text is not.
     */
    private static void fillUsedPluginInScriptModule(Vector<String> usedPlugins, ScriptModule element) {
        for (Iterator iter = element.getParameters().iterator(); iter.hasNext();) {
            IParameter parameter = (IParameter) iter.next();
            checkPluginUsage(usedPlugins, parameter);
        }
    }

    /**
     * Saves each element's loaded object in turn. A failure on one element is printed and that
     * element is left out of the result, while the rest are still saved.
     */
    public static Collection<Object> saveAllElements(Package aPackage) {
        Collection<Object> elements = new Vector<Object>();
        if (aPackage.getPackageElements().size() > 0) {
            for (PackageElement element : aPackage.getPackageElements()) {
                if (element.getObject() != null) {
                    try {
                        // Elements whose object type savePackageObject does not handle, such as
                        // web views, return null and are not in the result.
                        Object savedObj = savePackageObject(element.getObject());
                        if (savedObj != null) {
                            elements.add(savedObj);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (DunesServerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Each handled type is saved through its own method; resource elements and script modules are
     * saved through their factory together with their content. The object itself is returned when
     * saved, and null for any other type.
     */
    public static Object savePackageObject(IPackageable obj) throws RemoteException, DunesServerException {
        Object savedObj = null;
        if (obj instanceof Workflow) {
            savedObj = obj;
            ((Workflow) obj).saveWorkflowContent();
        } else if (obj instanceof PolicyTemplate) {
            savedObj = obj;
            ((PolicyTemplate) obj).savePolicyContent();
        } else if (obj instanceof ConfigurationElement) {
            savedObj = obj;
            ((ConfigurationElement) obj).saveContent();
        } else if (obj instanceof ResourceElement) {
            savedObj = obj;
            ResourceElement elt = (ResourceElement) obj;
            ((IVSOFactory) elt.getFactory()).updateResourceElementWithContent(elt, elt.getResourceElementContent());
        } else if (obj instanceof ScriptModule) {
            savedObj = obj;
            ScriptModule sm = (ScriptModule) obj;
            sm.getParameters();
            sm.saveParameters();
            ((IVSOFactory) sm.getFactory()).updateScriptModuleWithContent(sm, sm.getScriptModuleContent());
        }
        return savedObj;
    }

    /**
     * Invalidate all elements then reload it
     * 
     * @param aPackage
     */
    public static Collection<Object> invalidateAllElements(Package aPackage) {
        // Each element's object is invalidated and then reloaded, except resource elements, which
        // are only invalidated. The result lists the objects that were handled.
        Collection<Object> res = new Vector<Object>();
        if (aPackage.getPackageElements().size() > 0) {
            for (PackageElement element : aPackage.getPackageElements()) {
                if (element.getObject() != null) {
                    // Objects of unhandled types, such as web views, are left untouched and
                    // omitted from the result.
                    Object savedObj = invalidatePackageObject(element.getObject());
                    if (savedObj != null) {
                        res.add(savedObj);
                    }
                }
            }
        }
        return res;
    }

    public static Object invalidatePackageObject(Object obj) {
        Object savedObj = null;
        if (obj instanceof Workflow) {
            Workflow workflow = (Workflow) obj;
            // Invalidating before loadContent makes the following load fetch content again instead
            // of returning what was held.
            workflow.invalidate();
            workflow.loadContent();
            savedObj = workflow;
        } else if (obj instanceof PolicyTemplate) {
            PolicyTemplate pt = (PolicyTemplate) obj;
            pt.invalidate();
            pt.loadContent();
            savedObj = pt;
        } else if (obj instanceof ScriptModule) {
            ScriptModule scriptModule = (ScriptModule) obj;
            scriptModule.invalidate();
            scriptModule.loadContent();
            savedObj = scriptModule;
        } else if (obj instanceof ConfigurationElement) {
            ConfigurationElement cg = (ConfigurationElement) obj;
            cg.invalidate();
            cg.loadContent();
            savedObj = cg;
        } else if (obj instanceof ResourceElement) {
            ResourceElement elt = (ResourceElement) obj;
            elt.invalidate();
            savedObj = elt;
        }
        return savedObj;
    }

    /**
     * Access-rights failures are not caught here. The first object the caller may not edit stops
     * the loop, leaving objects already deleted gone and the rest untouched. Remote and server
     * errors on one object are printed and that object is skipped.
     */
    public static Collection deleteAllElements(Package aPackage) throws AccessRightsException {
        Collection<Object> result = new Vector<Object>();
        if (aPackage.getPackageElements().size() > 0) {
            for (PackageElement element : aPackage.getPackageElements()) {
                if (element.getObject() != null) {
                    try {
                        // Objects of unhandled types return null and are neither deleted nor
                        // listed.
                        Object deleteObj = deletePackageObject(element.getObject());
                        if (deleteObj != null) {
                            result.add(deleteObj);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (DunesServerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static Object deletePackageObject(Object obj) throws RemoteException, DunesServerException, AccessRightsException {
        Object deleteObject = null;
        // The rights check happens before any deletion call, so an object without edit rights is
        // left untouched.
        if (obj instanceof IAccessRightsOwner && !AccessRightsHelper.canEdit((IAccessRightsOwner) obj)) {
            throw new AccessRightsException("Object cannot be deleted,no 'control' access rights");
        }
        if (obj instanceof Workflow) {
            deleteObject = obj;
            Workflow workflow = (Workflow) obj;
            ((IVSOFactory) workflow.getFactory()).deleteWorkflow(workflow);
            // force the category to update the list of workflows
            workflow.getWorkflowCategory().getWorkflows().remove(workflow);
        } else if (obj instanceof PolicyTemplate) {
            deleteObject = obj;
            PolicyTemplate pt = (PolicyTemplate) obj;
            ((IVSOFactory) pt.getFactory()).deletePolicyTempate(pt);
            // After the server delete, the object is also removed from its category's cached list
            // so that list no longer shows it.
            pt.getPolicyTemplateCategory().getPolicyTemplates().remove(pt);
        } else if (obj instanceof ScriptModule) {
            deleteObject = obj;
            ScriptModule scriptModule = (ScriptModule) obj;
            ((IVSOFactory) scriptModule.getFactory()).deleteScriptModule(scriptModule);
            // force the category to update the list of modules
            scriptModule.getScriptModuleCategory().getScriptModules().remove(scriptModule);
        } else if (obj instanceof WebView) {
            deleteObject = obj;
            WebView webView = (WebView) obj;
            ((IVSOFactory) webView.getFactory()).deleteWebView(webView);
        } else if (obj instanceof ConfigurationElement) {
            deleteObject = obj;
            ConfigurationElement cg = (ConfigurationElement) obj;
            ((IVSOFactory) cg.getFactory()).deleteConfigurationElement(cg);
        } else if (obj instanceof ResourceElement) {
            deleteObject = obj;
            ResourceElement elt = (ResourceElement) obj;
            ((IVSOFactory) elt.getFactory()).deleteResourceElement(elt);
        }
        return deleteObject;
    }

    /**
     * Copies name, description, XML content, version and allowed operations from copiedPackage
     * onto port. Port must already have a package content object, since its XML is set in place.
     */
    public static void clonePackage(Package copiedPackage, Package port) {
        port.setName(copiedPackage.getName());
        port.setDescription(copiedPackage.getDescription());
        // The content objects stay separate; only the XML string is carried over.
        PackageContent content = port.getPackageContent();
        PackageContent originalContent = copiedPackage.getPackageContent();
        content.setXmlContent(originalContent.getXmlContent());
        port.setVersion(copiedPackage.getVersion());
        port.setAllowedOperations(copiedPackage.getAllowedOperations());
    }

    public static void rebuildPackage(Package aPackage) throws RemoteException, DunesServerException {
        // Asserts are only checked when assertions are enabled; otherwise a null package fails on
        // the first access.
        assert aPackage != null : "Package argument cannot be null.";

        // Iterates over a snapshot because addPackageElement adds new elements to this same
        // package while the loop runs. Each element's dependency closure and plugin usage are
        // re-added.
        for (Iterator iterator = (new Vector<PackageElement>(aPackage.getPackageElements())).iterator(); iterator.hasNext();) {
            PackageElement packageElement = (PackageElement) iterator.next();
            IPackageable pack = packageElement.getObject();
            if ((pack instanceof DunesObject)) {
                PackageHelper.addPackageElement(aPackage, (DunesObject) pack);
            }
        }
        // fix the package if a ScriptModule or Workflow appears twice
        Vector<IPackageable> allElements = new Vector<IPackageable>();
        Collection<PackageElement> cpPackageElements = aPackage.getPackageElements();
        // The loop holds the collection's lock while removing entries through the iterator.
        // Duplicates are found with Vector.contains, so object equality decides, and the first
        // occurrence is kept.
        synchronized (cpPackageElements) {
            for (Iterator iterator = cpPackageElements.iterator(); iterator.hasNext();) {
                PackageElement element = (PackageElement) iterator.next();
                IPackageable object = element.getObject();
                if (object != null) {
                    // For example, a module reached from two workflows but listed twice keeps only
                    // its first entry; entries whose object is null are dropped too.
                    if (allElements.contains(object)) {
                        iterator.remove(); // duplicate
                    } else {
                        allElements.add(object);
                    }
                } else {
                    // remove the null objects
                    iterator.remove();
                }
            }
        }
        // Saving happens only after duplicates and null entries are gone, so the stored content
        // reflects the cleaned list.
        aPackage.savePackageContent(null);
    }

    public static void addPackageElement(Package p, DunesObject o) {
        PackageElement element = null;
        Collection<DunesObject> usedElements = null;
        try {
            // The closure contains o itself, so o is added along with everything it needs. An
            // interruption returns before any element or plugin change is made.
            usedElements = findUsedSubElement(o);
        } catch (InterruptedException e) {
            return;
        }

        if (usedElements != null) {
            for (Iterator iter = usedElements.iterator(); iter.hasNext();) {
                DunesObject element2 = (DunesObject) iter.next();
                // Objects already present in the package are skipped, so repeated calls do not
                // duplicate elements.
                if (p.getPackageElementWithObject(element2) == null) {
                    try {
                        p.addPackageElement(new PackageElement(element2));
                        p.getPackageElementWithObject(element2);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // update the used plugin list with the current used plugin
        try {
            // Each used plugin name is matched case-insensitively against all modules the server
            // reports. The usage records the module's own name spelling and its current version.
            Vector<PackagePluginUsage> newPluginUsage = new Vector<PackagePluginUsage>();
            Collection<String> usedPlugins = findUsedPlugins(o);
            for (String pluginName : usedPlugins) {
                // The module list is requested again for every plugin name.
                Collection<ModuleInfo> allModuleInfo = java.util.Arrays.asList(((IVSOFactoryClient) o.getFactory()).getAllModuleInfo());
                for (ModuleInfo moduleInfo : allModuleInfo) {
                    if (moduleInfo.getModuleName().equalsIgnoreCase(pluginName)) {
                        newPluginUsage.add(new PackagePluginUsage(moduleInfo.getModuleName(), moduleInfo.getModuleVersion()));
                    }
                }
            }
            Collection<PackagePluginUsage> currentUsedPlugin = p.getUsedPlugin();
            // A plugin already listed keeps its entry, but its minimum version is overwritten with
            // the current version rather than compared with it. Plugins not yet listed are
            // appended.
            for (PackagePluginUsage newPlugin : newPluginUsage) {
                boolean hasAddedPlugin = true;
                for (PackagePluginUsage currentPlugin : currentUsedPlugin) {
                    if (newPlugin.getPluginName().equalsIgnoreCase(currentPlugin.getPluginName())) {
                        // ok, the "new" plugin is already "used", but we
                        // need to increase its version
                        currentPlugin.setPluginMinVersion(newPlugin.getPluginMinVersion());
                        hasAddedPlugin = false;
                        break;
                    }
                }
                if (hasAddedPlugin) {
                    currentUsedPlugin.add(newPlugin);
                }
            }
            // The updated list is written back even when it is the package's own collection. Any
            // failure in this step is swallowed, leaving the elements added above in place.
            p.setUsedPlugin(currentUsedPlugin);
        } catch (Exception e) {
        }
    }
}
