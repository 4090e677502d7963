/*
 * Wires a factory client to a global cache service and runs server actions as scripts through a
 * ScriptUnitContext. The constructor looks up the cache service by JNDI. connectionDone builds the
 * script context, and disconnect clears it, so actions can only run between those two calls.
 * executeServerAction resolves the module through getScriptModule and converts the caller's
 * StringRepresentation values into ScriptProperty objects in the module's declared order. It then
 * runs the script synchronously and turns the first output back into a StringRepresentation. Each
 * call is timed through a static CallTracer only while the shared call collector has a collection
 * open.
 */
package ch.dunes.model.client;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.cache.IGlobalCacheService;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.users.VSOUser;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.handler.mbean.ScriptUnit;
import ch.dunes.scripting.handler.mbean.ScriptUnitContext;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class VSOFactoryWebClient extends VSOFactoryClient {

    /**
     * Uses getClass(), so a subclass instance logs under the subclass name.
     */
    protected org.jboss.logging.Logger log = org.jboss.logging.Logger.getLogger(getClass());

    /**
     * Built in connectionDone and set to null in disconnect, and executeServerAction calls it
     * directly, so actions need a completed connection.
     */
    protected ScriptUnitContext scriptUnitContext;

    /**
     * Starts false, and the constructor reads it before creating scriptModuleMap, so the map
     * exists only when this is true; while false, getScriptModule asks the global cache on every
     * call.
     */
    private boolean isLocalCacheEnabled = false;

    // the key is a String equal to "category/action" and the value is the
    // ScriptModule
    protected Map<String, ScriptModule> scriptModuleMap;
    /**
     * Assigned by initializeGlobalCache; if the JNDI lookup fails the error is only logged and
     * this stays null.
     */
    protected IGlobalCacheService globalCache;

    /**
     * Shared by every instance; the collector below clears it at the start of each collection
     * window.
     */
    private static CallTracer tracer = new CallTracer("VSOFactoryWebClient");
    /**
     * Volatile so that a collection switched on or off in one thread is seen by threads running
     * actions through markBegin.
     */
    private static volatile boolean collecting = false; // ohah ... Having to store this
                                               // sucks

    private static ICallCollector _collector = new ICallCollector() {

        public void beginCollection() {
            // Cleared before the flag is set, so a new window never reports calls counted in an
            // earlier one.
            tracer.clear();
            collecting = true;
        }

        public void dumpToLogger(Logger logger) {
            tracer.dumpStatistics(getCollectorName(), logger);
        }

        public void endCollection() {
            collecting = false;
        }

        public String getCollectorName() {
            return "VSOFactoryWebClient.java";
        }

        public Collection<CallCollectorItem> getCollectedItems() {
            return tracer.getCollectedItems(getCollectorName());
        }

    };

    static {
        // register to the shared center;
        CallCollectorCenter.getSharedCenter().registerCallCollector(_collector);
    }

    public VSOFactoryWebClient(boolean remote) {
        this(remote, false);
    }

    /**
     * The map is created before the cache lookup, and a failed lookup is logged rather than
     * thrown, so construction does not fail for lack of the cache.
     */
    public VSOFactoryWebClient(boolean remote, boolean useAuthentication) {
        super(remote);
        if (isLocalCacheEnabled) {
            scriptModuleMap = new Hashtable<String, ScriptModule>();
        }
        initializeGlobalCache(true);
    }

    protected void initializeGlobalCache(boolean remote) {
        try {
            Object lookupRef = null;
            InitialContext ic = null;
            if (remote) {
                String portToConnect = System.getProperty("ch.dunes.net.jboss-server.port");
                String ipToConnect = System.getProperty("jboss.bind.address");
                ic = getServerJndiContext(ipToConnect + ":" + portToConnect);
            } else {
                ic = new InitialContext();
            }
            lookupRef = ic.lookup("java:/vmware/vmo/GlobalCacheService");
            globalCache = (IGlobalCacheService) lookupRef;
        } catch (NamingException e) {
            log.error("Unable retrieve GlobalCache", e);
        }
    }

    /**
     * Accepts every user: the override never throws LoginException.
     */
    @SuppressWarnings("unused")
    protected void checkCredential(VSOUser user) throws LoginException {
        // no credential check is performed
    }

    protected boolean disableKeepAlive() {
        return true;
    }

    @Override
    public void connectionDone() {
        super.connectionDone();
        // Built only after super.connectionDone has run, binding the user's input token and user
        // name to this factory for every script unit executed later.
        scriptUnitContext = new ScriptUnitContext(this.getVSOUser().getInputUserToken(), getUserToken().getUserName(),
                                                  this);
    }

    @Override
    public void disconnect() throws RemoteException, DunesServerException {
        // After the superclass disconnects, the context, cache and module map are dropped, so
        // executeServerAction and getScriptModule no longer work on this instance.
        super.disconnect();
        scriptUnitContext = null;
        this.globalCache = null;
        this.scriptModuleMap = null;
    }

    @Override
    public boolean isWebFactory() throws RemoteException {
        return true;
    }

    /**
     * get the ScriptModule located at category/action
     * 
     * @param category
     * @param action
     * @return the ScriptModule
     * @throws RemoteException if the local cache is enabled and the action is not found
     * @throws DunesServerException
     */
    @Override
    public ScriptModule getScriptModule(String category, String action) throws RemoteException, DunesServerException {

        // Key for the local map, e.g. category "net" and action "ping" give "net/ping".
        String path = category + "/" + action;

        // fetch the module every time !!!!! (it costs a lot!)
        if (!isLocalCacheEnabled) {
            // The cache result is returned as is, including null; executeServerAction turns a null
            // module into a DunesServerException.
            return globalCache.getScriptModule(category, action);
        }

        // use the local cache !!! (no sync, etc..)
        if (!scriptModuleMap.containsKey(path)) {
            ScriptModule module = globalCache.getScriptModule(category, action);

            // unable to find the action.
            if (module == null) {
                String errMsg = "Could not find the action '" + action + "' in category '" + category + "'";
                log.warn(errMsg);
                throw new RemoteException(errMsg);
            }

            scriptModuleMap.put(path, module);
        }

        return scriptModuleMap.get(path);
    }

    @Override
    public StringRepresentation executeServerAction(String category, String action,
                                                    StringRepresentation[] parameters, int timeoutSecs,
                                                    boolean limitToPublicAPI) throws DunesServerException,
            RemoteException {

        String fullActionName = category + "/" + action;
        // A real tracer entry while collecting, otherwise the shared no-op watcher; the finally
        // block below ends it.
        CallTracer.CallWatcher watcher = markBegin(fullActionName);
        org.jboss.logging.Logger.getLogger("Execution").debug("Start action (VSOFactoryWebClient) '" + fullActionName + "'");

        StringRepresentation rep = null;

        ScriptModule module = getScriptModule(category, action);
        if (module == null) {
            throw new DunesServerException("Action '" + action + "' not found in module '" + category + "'");
        }

        final ScriptModuleContent modulecontent = module.getScriptModuleContent();
        if (modulecontent == null) {
            throw new DunesServerException("action has no content");
        }

        String loc = "_f";

        try {

            // Server-mode conversion; limitToPublicAPI restricts the conversion through
            // setAuthorizedOnly.
            ConvertorContext context = new ConvertorContext(ConvertorContext.Mode.Server);
            context.setAuthorizedOnly(limitToPublicAPI);

            ScriptProperty[] params = null;

            // One ScriptProperty per declared parameter, pairing the i-th declared name with the
            // i-th supplied value; e.g. declared a and b with one supplied value gives a=value and
            // b=null, while extra supplied values are ignored.
            if (module.getParameters() != null) {
                // Convert parameters from client to server domain
                params = new ScriptProperty[module.getParameters().size()];
                // Must be in the same order as the given parameters !!!
                int i = 0;
                for (Iterator paramIter = module.getParameters().iterator(); paramIter.hasNext(); i++) {
                    ScriptModuleParameter p = (ScriptModuleParameter) paramIter.next();

                    Object param = null;
                    if (parameters != null && i < parameters.length) {
                        // Conversion failures surface as ConvertorException or
                        // UnsupportedTypeException and are mapped to DunesServerException further
                        // down.
                        param = parameters[i].fetchObjectValue(this, context);
                    }

                    params[i] = ScriptProperty.createScriptProperty(p.getName(), param);
                }
            }

            String[] outputs = null;
            final String resultName = "_retVal";
            // Only a non-void result type asks the script for the "_retVal" output; the check
            // ignores case, so "Void" counts as void, and a null type also means no output.
            if (module.getResultType() != null && !"void".equalsIgnoreCase(module.getResultType())) {
                outputs = new String[]{resultName};
            } else {
                outputs = new String[0];
            }

            ScriptUnit unit = new ScriptUnit(this.getVSOUser().getInputUserToken(), modulecontent.getScript(),
                                             params, outputs, loc, fullActionName);

            try {
                // Blocks until the unit finishes; script failures are read from unit.hasError
                // rather than thrown by this call.
                this.scriptUnitContext.executeSynchronousUnit(unit);

                if (unit.hasError()) {
                    throw new DunesServerException(unit.getErrorMessage());
                }

                ScriptProperty[] result = unit.getOutputs();
                // Only the first output is used; the "__NULL__" marker and an empty output array
                // both yield a null result.
                if (result != null && result.length > 0) {
                    if ("__NULL__".equals(result[0].value)) {
                        // return null value
                        rep = null;
                    } else {
                        rep = new StringRepresentation(result[0].type, result[0].value);
                    }
                }
            } catch (InterruptedException ex) {
                // These three checked exceptions are replaced by DunesServerException with fixed
                // messages, and the original exception is not attached.
                throw new DunesServerException("Execution interrupted");
            } catch (NamingException e) {
                throw new DunesServerException("Internal error");
            } catch (DunesMBeanException e) {
                throw new DunesServerException("DunesMBeanException error");
            }

        } catch (DunesServerException e) {
            // Passes DunesServerException through unchanged, including the one raised from
            // unit.hasError inside the inner try.
            throw e;
        } catch (UnsupportedTypeException e) {
            throw new DunesServerException("UnsupportedTypeException error");
        } catch (ConvertorException e) {
            throw new DunesServerException("ConvertorException error");
        } finally {
            // Runs on both success and failure, so the watcher is ended and the end line is logged
            // for every action that reaches the try.
            watcher.end();
            org.jboss.logging.Logger.getLogger("Execution").debug("End   action (VSOFactoryWebClient) '" + fullActionName + "'");
        }

        return rep;

    }

    /**
     * Reads the volatile flag on each call, so tracing starts and stops with the collection window
     * without locking.
     */
    static private CallTracer.CallWatcher markBegin(String item) {
        if (collecting) {
            return tracer.begin(item);
        } else {
            return CallTracer.NullWatcher;
        }
    }

}
