/*
 * Exposes a workflow model object to Rhino scripts as the "Workflow" type. Getters read its name,
 * description, items, parameters, attributes, version history, past executions and log events,
 * wrapping each model object through Definitions.newScriptableObject. execute and the schedule
 * functions turn script property values into string token attributes, matched against the
 * workflow's declared input parameters and converted by the shared TypeConverter. execute hands
 * them to the workflow engine MBean over JMX, while scheduling builds a Task and stores it through
 * the factory. The URL functions turn optional script arguments into defaults and delegate to
 * private builders that resolve host and port from system properties. Script-facing failures are
 * reported as EvaluatorException.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JSWorkflow extends JSObject {

    /**
     * Reserved keys in the properties table read by scheduleWorkflow; when present they replace
     * the task name taken from the workflow, and the user name and password taken from the user
     * token.
     */
    private static final String USERNAME = "__username";
    private static final String PASSWORD = "__password";
    private static final String TASK_NAME = "__taskName";
    
    //
    // html page to display dynamic forms creating
    //
    public static String WEBFORM_PAGE_URL = "system/vso/pages/form.html";
    /**
     * These are public and non-final, so reassigning one changes every URL built after it; the
     * default folder is used only when the caller passes no folder.
     */
    public static String WEBVIEW_APP_NAME = "vmo";
    public static String DEFAULT_WEBVIEW_URL_FOLDER = "weboperator";

    public static String WORKFLOW_EXECUTE_3_0 = "execute.cmd";
    public static String WORKFLOW_SCHEDULE_3_0 = "schedule.cmd";
    public static String WEBAPPNAME_3_0 = "vso-webclient";
    public static String WORKFLOW_EXECUTE_3_2 = "execute";
    public static String WORKFLOW_SCHEDULE_3_2 = "schedule";
    public static String WEBAPPNAME_3_2 = "vmo";
    public static String WEBVIEWNAME_3_2 = "weboperator";
    
    /**
     * createInstance passes this name to ctx.newObject and getClassName returns it, so the two
     * must stay equal for the constructor lookup to find this class.
     */
    public static final String JS_NAME = "Workflow";

    /**
     * Returns null for a null model object, so scripts see null rather than an empty wrapper;
     * otherwise builds the object through the constructor registered in scope and binds vh to it.
     */
    public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {

        if (vh == null)
            return null;

        // Returns null when no Rhino context is entered on this thread; the call below then throws
        // inside the try and is reported as "Cannot create Workflow object".
        Context ctx = org.mozilla.javascript.Context.getCurrentContext();

        JSObject myObject = null;
        try {
            Object[] args = { vh } ;
            myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
            // Binding vh here is what getWorkflow and every getter below read through m_dbObject.
            myObject.setModelObject(vh);
        }
        catch (Exception e) {
            throw new EvaluatorException("Cannot create Workflow object : " + e);
        }
        return myObject;
    }
    
    /**
     * Casts the bound model object; every accessor in this class goes through it, so a
     * non-Workflow model object fails with ClassCastException on first use.
     */
    private Workflow getWorkflow() {
        return (Workflow)m_dbObject;
    }

    /**
     * Errors are passed to the script as an EvaluatorException.
     * FileOutputStream creates or truncates the file before generation starts, so a failure can
     * leave an empty or partial file.
     */
    public void jsFunction_saveSchemaImageToFile(String file) {   
        FileOutputStream out = null;
        try {
            
            out = new FileOutputStream(file);              
            WorkflowImageGenerator.generateImage(getWorkflow(), out);
            
        }
        catch (Exception e) {
            throw new EvaluatorException("Cannot save schema image to file '" + file + "' : " + e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    // Closing in finally releases the file on both success and failure; a close
                    // error is only printed, so it never replaces the EvaluatorException thrown
                    // above.
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public String jsGet_name() {
        return getWorkflow().getName();
    }
    
    public String jsGet_description() {
        return getWorkflow().getDescription();
    }
    
    public JSWorkflowCategory jsGet_workflowCategory() {
        WorkflowCategory wflc = getWorkflow().getWorkflowCategory();
        return (JSWorkflowCategory)Definitions.newScriptableObject(this, wflc);
    }
    
    public String jsGet_version() {
        return getWorkflow().getVersion();
    }
    
    /**
     * Content is loaded before the root item is read, so the root is taken from the loaded
     * content.
     */
    public JSWorkflowItem jsGet_firstItem() {
        getWorkflow().loadContent();
        WorkflowItem wi = getWorkflow().getRootWorkflowItem();
        return (JSWorkflowItem)Definitions.newScriptableObject(this, wi);
    }
    
    public int jsGet_numberOfItem() {
        return getWorkflow().getWorkflowItems().size();
    }
    
    /**
     * Copies the loaded items into an array in iteration order and wraps that array for the
     * script; an empty workflow gives an empty array.
     */
    public Object jsGet_items() {
        getWorkflow().loadContent();
        Collection all = getWorkflow().getWorkflowItems();        
        JSWorkflowItem[] result = new JSWorkflowItem[all.size()];        
        int i = 0;
        Iterator iter = all.iterator();
        while (iter.hasNext()) {
            WorkflowItem wi = (WorkflowItem) iter.next();
            result[i] = (JSWorkflowItem)Definitions.newScriptableObject(this, wi);
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Input parameters become JSParameter wrappers, in the same order getParameters yields them.
     */
    public Object jsGet_inParameters() {
        getWorkflow().loadContent();
        Collection<ScriptModuleParameter> all = getWorkflow().getParameters();        
        JSParameter[] result = new JSParameter[all.size()];        
        int i = 0;
        Iterator<ScriptModuleParameter> iter = all.iterator();
        while (iter.hasNext()) {
            ScriptModuleParameter smp = iter.next();
            result[i] = (JSParameter)Definitions.newScriptableObject(this, smp);
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Same copy as inParameters, but over the output parameters.
     */
    public Object jsGet_outParameters() {
        getWorkflow().loadContent();
        Collection<ScriptModuleParameter> all = getWorkflow().getOutParameters();        
        JSParameter[] result = new JSParameter[all.size()];        
        int i = 0;
        Iterator<ScriptModuleParameter> iter = all.iterator();
        while (iter.hasNext()) {
            ScriptModuleParameter smp = iter.next();
            result[i] = (JSParameter)Definitions.newScriptableObject(this, smp);
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Besides wrapping, each attribute gets the workflow's factory through setFactory; the cast
     * throws ClassCastException if that factory is not an IVSOFactory.
     */
    public Object jsGet_attributes() {
        getWorkflow().loadContent();
        Collection<Attribute> all = getWorkflow().getAttributes();
        JSAttribute[] result = new JSAttribute[all.size()];
        int i = 0;
        Iterator<Attribute> iter = all.iterator();
        while (iter.hasNext()) {
            Attribute smp = iter.next();
            result[i] = (JSAttribute)Definitions.newScriptableObject(this, smp);
            result[i].setFactory((IVSOFactory)getWorkflow().getFactory());
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }    
    
    /**
     * Reads the items of the workflow's version history after loading content; the cast to a typed
     * collection is unchecked, so a wrong element type fails only inside the loop.
     */
    public Object jsGet_versionHistoryItems() {
        getWorkflow().loadContent();
        Collection<VersionHistoryItem> all = (Collection<VersionHistoryItem>)getWorkflow().getVersionHistory().getVersionHistoryItems();
        JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
        int i = 0;
        Iterator<VersionHistoryItem> iter = all.iterator();
        while (iter.hasNext()) {
            VersionHistoryItem vhi = iter.next();
            result[i] = (JSVersionHistoryItem)Definitions.newScriptableObject(this, vhi);
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Maps each input parameter name to its type name; Properties is a Hashtable, so a repeated
     * name keeps the last type, and a null name or type throws NullPointerException.
     */
    public Object jsGet_parameterInfos() {
        Properties prop = new Properties();
        Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
        Iterator<ScriptModuleParameter> iter = params.iterator();
        while (iter.hasNext()) {
            ScriptModuleParameter param = iter.next();
            prop.setProperty(param.getName(), param.getType());            
        }
        return Definitions.newScriptableObject(this, prop);
    }

    @Override
    public String getClassName() {
        return JS_NAME;
    }
    
    /**
     * Runs the workflow at once: the default user token is that of the factory's VSO user,
     * replaced by a new token when a user name is given. Only a JSProperties object is accepted as
     * input, and the call returns the new workflow token wrapped for the script.
     */
    public Object jsFunction_execute(Object properties, Object uname, String pwd) throws EvaluatorException {   
        try {
            UserToken token = getFactory().getVSOUser().getInputUserToken();
            if (uname != null && ! (uname instanceof Undefined)) {
                token = new UserToken(uname.toString(), pwd);
            }
            Collection args = new Vector();        
            Hashtable values = null;        
            // Unlike scheduleWorkflow, a raw Hashtable is rejected here; the EvaluatorException is
            // caught below and rethrown with the "Cannot execute workflow" prefix.
            if (properties instanceof JSProperties) {
                values = ((JSProperties)properties).getHashtable();
            } else {
                throw new EvaluatorException("First parameter is not a Properties object !");
            }            
            getWorkflow().getWorkflowItems();
            Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
            Iterator<ScriptModuleParameter> iter = params.iterator();
            while (iter.hasNext()) {
                ScriptModuleParameter smp = iter.next();
                Object val = values.get(smp.getName());
                // Converts the script value to a Java object before the null test, so a parameter
                // missing from the properties is skipped; e.g. properties {vm: x, count: 3}
                // against parameters vm, count, name yield two attributes, and extra property keys
                // are ignored.
                val = Definitions.toJavaObject(val);
                if (val != null) {
                    WorkflowTokenAttribute wta = new WorkflowTokenAttribute(smp.getName(), smp.getType());
                    StringBuffer buff = new StringBuffer();
                    // The value is serialized according to the parameter's declared type; a fresh
                    // ConvertorContext per parameter keeps conversions independent.
                    TypeConverter.getSharedConverter().toString(buff, wta.getType(), val, new ConvertorContext());
                    wta.setValue(buff.toString());
                    args.add(wta);
                }
            }        
            // Get the MBean Server
            MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
            // Create the object name
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            // Invoke the operation
            Object[] objParams = {getWorkflow(), args, token};
            // JMX picks the operation by name and this signature, so these type names must match
            // executeNewWorkflow exactly and stay in the same order as objParams.
            String[] sig = {"ch.dunes.model.workflow.Workflow", "java.util.Collection", "ch.dunes.util.UserToken"};
            WorkflowToken wt = (WorkflowToken)mbeanServer.invoke(objName, "executeNewWorkflow", objParams, sig);
            return Definitions.newScriptableObject(this, wt);
        }
        catch (Exception e) {
            // Every failure, including the EvaluatorException for a bad first argument, is
            // rewrapped here, so the script sees only this prefix and the original message.
            throw new EvaluatorException("Cannot execute workflow : " + e.getMessage());
        }
    }
    
    /**
     * Only reorders the arguments into scheduleWorkflow's order; schedule below passes no end date
     * and no recurrence, which yields a one-time task.
     */
    public Object jsFunction_scheduleRecurrently(Object properties, Object recurrencePattern, Object recurrenceCycle, Object startDate, Object endDate, Object uname, String pwd) throws EvaluatorException {   
        return scheduleWorkflow(properties, startDate, endDate, uname, pwd, recurrencePattern, recurrenceCycle);
    }
    
    public Object jsFunction_schedule(Object properties, Object startDate,  Object uname, String pwd) throws EvaluatorException {   
        return scheduleWorkflow(properties, startDate, null, uname, pwd, null, null);
    }
    
    /**
     * Builds a Task from the properties, dates and recurrence, stores it through the factory's
     * insertTask and returns the stored task wrapped for the script. Accepts a JSProperties object
     * or a raw Hashtable.
     */
    private Object scheduleWorkflow(Object properties, Object startDate, Object endDate, Object uname, String pwd, Object recurrencePattern, Object recurrenceCycle) throws EvaluatorException {   
        try {
            UserToken token = getFactory().getVSOUser().getInputUserToken();
            if (uname != null && ! (uname instanceof Undefined)) {
                token = new UserToken(uname.toString(), pwd);
            }
            Collection<WorkflowTokenAttribute> args = new Vector<WorkflowTokenAttribute>();        
            Hashtable values = null;        
 
            if (properties instanceof JSProperties) {
                values = ((JSProperties)properties).getHashtable();
            } else if (properties instanceof Hashtable) {
                values = (Hashtable)properties;
            } else {
                throw new EvaluatorException("'properties' parameter is not a Properties object !");
            }
                         
            getWorkflow().getWorkflowItems();
            Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
            String taskName = getWorkflow().getName();
            String username = token.getUserName();
            char[] password = token.getPassword();
             
            // Reserved keys are read with toString, so any value type works; e.g. {__taskName:
            // "nightly"} names the task "nightly" instead of the workflow name.
            if ((values.get(TASK_NAME)) != null) {
                taskName = (values.get(TASK_NAME).toString());            
            }
            
            if ((values.get(USERNAME)) != null) {
                username = (values.get(USERNAME).toString());                       
            }
            
            if ((values.get(PASSWORD)) != null) {
                // Kept as a char array to match token.getPassword; it is turned back into a String
                // only for encoding below.
                password = (values.get(PASSWORD).toString()).toCharArray();            
            }
            
            Iterator<ScriptModuleParameter> iter = params.iterator();
            while (iter.hasNext()) {
                ScriptModuleParameter smp = iter.next();
                Object val = values.get(smp.getName());
                
                // Unlike execute, values are unwrapped by hand: a JSObject yields its database
                // object, and a Rhino Wrapper yields the Java object it wraps, so converters see
                // model and Java objects, not script wrappers.
                if (val instanceof JSObject) {
                    val = ((JSObject)val).getDatabaseObject();
                }
                
                if (val instanceof Wrapper) {
                    val = ((Wrapper)val).unwrap();
                }
                
                // Parameters without a value are left out, so the task stores only the supplied
                // inputs, each as its type's string form.
                if (val != null) {
                    WorkflowTokenAttribute wta = new WorkflowTokenAttribute(smp.getName(), smp.getType());
                    StringBuffer buff = new StringBuffer();
                    TypeConverter.getSharedConverter().toString(buff, wta.getType(), val, new ConvertorContext());
                    wta.setValue(buff.toString());
                    args.add(wta);
                }
            } 
            
            // The end date is cleared first, so only a recurring task with a given end date
            // carries one.
            Task task = new Task(null);
            task.setName(taskName);
            task.setRecurrenceEndDate(null);
                       
            // A recurrence pattern is parsed together with the cycle; recurrenceCycle is read with
            // toString without a check, so a null cycle fails here and is reported as "Cannot
            // schedule workflow".
            if (recurrencePattern != null && ! (recurrencePattern instanceof Undefined)) {
                RecurrencePattern pattern = new RecurrencePattern(recurrencePattern.toString(), recurrenceCycle.toString());
                task.setRecurrencePattern(pattern.getPattern());
                task.setRecurrenceCycle(pattern.getCycle());   
                // The end date is read only for recurring tasks; for a one-time task any endDate
                // passed in is ignored. It must convert to a java.util.Date, or scheduling fails.
                if (endDate != null && ! (endDate instanceof Undefined)) {                    
                    endDate = Definitions.toJavaObject(endDate);
                    if (!(endDate instanceof Date)) {
                        throw new EvaluatorException("'endDate' parameter is not a Date object !");
                    }                 
                    Calendar endWhen = Calendar.getInstance();
                    endWhen.setTime((Date)endDate);
                    task.setRecurrenceEndDate(endWhen.getTime());
                } 
            } else {
                // Without a pattern the task is marked as a one-time run.
                task.setRecurrencePattern(null);   
                task.setRecurrenceCycle("one-time");
            }
                        
            Calendar when = null;                
            // A missing or Undefined start date means the current time at this call; any other
            // value must convert to a java.util.Date.
            if (startDate != null && ! (startDate instanceof Undefined)) {                    
                startDate= Definitions.toJavaObject(startDate);
                if (!(startDate instanceof Date)) {
                    throw new EvaluatorException("'startDate' parameter is not a Date object !");
                }                 
                when = Calendar.getInstance();
                when.setTime((Date)startDate);
            } else {                    
                when = Calendar.getInstance();
            }            
            
            task.setExecutionDate(when.getTime());
            task.setWorkflow(getWorkflow());
            task.setRunningUserName(username);
            // The stored password is the encoded form; when neither the token nor the __password
            // key supplies one, the running password stays null.
            String encoded = null;
            
            if (password != null) {
                encoded = UserToken.encodePassword(String.valueOf(password));
            }
            
            task.setRunningPassword(encoded);
            task.setParameters(args);  
            // The task returned by insertTask, not the local one, is wrapped, so the script sees
            // what the factory stored.
            task = getFactory().insertTask(task);  
            
            return Definitions.newScriptableObject(this, task);
        } catch (Exception e) {
            // As in execute, every failure is rewrapped with this prefix, including the argument
            // checks above.
            throw new EvaluatorException("Cannot schedule workflow : " + e.getMessage());
        }
    }

    @Override
    public String jsGet_id() {
        return getID();
    }
    
    //
    // returns an URL to launch the workflow
    //
  
     public JSUrl jsFunction_getExecutionUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        // Each optional argument that is null or Undefined gets a default: false for flags, null
        // for host, port and url, so the builders resolve them. Boolean.valueOf is true only for
        // "true" in any case, so "yes" or 1 give false.
        boolean useHTTPS = false;
        boolean autologon = false;

        if (secure != null && ! (secure instanceof Undefined)) {
            useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
        } else {
            useHTTPS = false;
        }        
        
        String host;
        if (inHost != null && ! (inHost instanceof Undefined)) {
            host = inHost.toString();
        } else {
            host = null;
        }        
        
        String port;
        if (inPort != null && ! (inPort instanceof Undefined)) {
             port = inPort.toString();
        } else {
             port = null;
        }        
        
        if (inAutologon != null && ! (inAutologon instanceof Undefined)) {
             autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
        } else {
             autologon = false;
        }        
        
        String url;
        if (inUrl != null && ! (inUrl instanceof Undefined)) {
             url = inUrl.toString();
        } else {
             url = null;
        }
        // true selects the execute command; the six-argument helper then adds the return URL.
        return getWorkflowUrl(true, autologon, host, port, url, useHTTPS);
     }

    //
    // method to get webview script executin URL
    //
    
    public JSUrl jsFunction_getWebviewExecutionUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        // Same argument defaults as getExecutionUrl, plus the webview folder and page, which stay
        // null when absent so the builder can apply its own defaults.
        boolean useHTTPS = false;
        boolean autologon = false;

        if (secure != null && ! (secure instanceof Undefined)) {
            useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
        } else {
            useHTTPS = false;
        }        
        
        String host;
        if (inHost != null && ! (inHost instanceof Undefined)) {
            host = inHost.toString();
        } else {
            host = null;
        }        
        
        String port;
        if (inPort != null && ! (inPort instanceof Undefined)) {
             port = inPort.toString();
        } else {
             port = null;
        }        
        
        if (inAutologon != null && ! (inAutologon instanceof Undefined)) {
             autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
        } else {
             autologon = false;
        }        
        
        String url;
        if (inUrl != null && ! (inUrl instanceof Undefined)) {
             url = inUrl.toString();
        } else {
             url = null;
        }
        String webviewUrlFolder;
         if (inWebviewUrlFolder != null && ! (inWebviewUrlFolder instanceof Undefined)) {
             webviewUrlFolder = inWebviewUrlFolder.toString();
         } else {
             webviewUrlFolder = null;
         }        
         
         String page;
         if (inPage != null && ! (inPage instanceof Undefined)) {
             page = inPage.toString();
        } else {
             page = null;
        }
        // true selects cmd=execute on the webview page.
        return getWebviewWorkflowUrl(true, autologon, host, port, url, useHTTPS, webviewUrlFolder, page);
     }
    
    //
    // returns an URL to schedule the workflow
    //
    
     public JSUrl jsFunction_getScheduleUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        // Same defaults as getExecutionUrl; only the command differs.
        boolean useHTTPS = false;
        boolean autologon = false;

        if (secure != null && ! (secure instanceof Undefined)) {
            useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
        } else {
            useHTTPS = false;
        }        
        
        String host;
        if (inHost != null && ! (inHost instanceof Undefined)) {
            host = inHost.toString();
        } else {
            host = null;
        }        
        
        String port;
        if (inPort != null && ! (inPort instanceof Undefined)) {
             port = inPort.toString();
        } else {
             port = null;
        }        
        
        if (inAutologon != null && ! (inAutologon instanceof Undefined)) {
             autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
        } else {
             autologon = false;
        }        
        
        String url;
        if (inUrl != null && ! (inUrl instanceof Undefined)) {
             url = inUrl.toString();
        } else {
             url = null;
        }   
        
     
        // false selects the schedule command.
        return getWorkflowUrl(false, autologon, host, port, url, useHTTPS);
     }

    //
    // generates the URL to schedule the workflow in the webview according to the dynamic forms creation service
    // parameters :
    // secure = boolean (true / false) = indicates if the server use HTTPS
    // autologon = boolean (true / false) = indicates if the service is started in autologon mode
    // host = text = defines the url host; usually, the name of machine where the server is started
    // port = text = defines the url port; usually, the port opened by the server and receiving the requests (most of the time 8080)
    // url = text = defines the url to return to after the task execution (usually, the URL of the webview page from where the task was started)
    // returns URL
    //
    
    public JSUrl jsFunction_getWebviewScheduleUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        // Same argument defaults as getWebviewExecutionUrl.
        boolean useHTTPS = false;
        boolean autologon = false;

        if (secure != null && ! (secure instanceof Undefined)) {
            useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
        } else {
            useHTTPS = false;
        }        
        
        String host;
        if (inHost != null && ! (inHost instanceof Undefined)) {
            host = inHost.toString();
        } else {
            host = null;
        }        
        
        String port;
        if (inPort != null && ! (inPort instanceof Undefined)) {
             port = inPort.toString();
        } else {
             port = null;
        }        
        
        if (inAutologon != null && ! (inAutologon instanceof Undefined)) {
             autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
        } else {
             autologon = false;
        }        
        
        String url;
        if (inUrl != null && ! (inUrl instanceof Undefined)) {
             url = inUrl.toString();
        } else {
             url = null;
        }   
        
        String webviewUrlFolder;
         if (inWebviewUrlFolder != null && ! (inWebviewUrlFolder instanceof Undefined)) {
             webviewUrlFolder = inWebviewUrlFolder.toString();
         } else {
             webviewUrlFolder = null;
         }        
         
         String page;
         if (inPage != null && ! (inPage instanceof Undefined)) {
             page = inPage.toString();
        } else {
             page = null;
        }
        // false selects cmd=schedule on the webview page.
        return getWebviewWorkflowUrl(false, autologon, host, port, url, useHTTPS, webviewUrlFolder, page);
     }
     
    //
    // private utility for URL encapsulation
    //
      
    private JSUrl getWorkflowUrl(boolean answer, boolean autologon, String host, String port, String url, boolean secure) {

        // Six arguments select the five-argument builder by arity; that builder creates the base
        // URL, and this one adds returnUrl.
        JSUrl jsUrl = getWorkflowUrl(answer, autologon, host, port, secure);
        
        // The caller's url becomes returnUrl only in autologon mode with a non-empty url;
        // otherwise it is ignored and a default page URL is rebuilt, repeating the host and port
        // lookup because the builder does not return its resolved values.
        if (autologon && url != null && ! url.equals("")) {
            jsUrl.jsFunction_addParameter("returnUrl", url);
        } else {
            if (host == null) {
                host = System.getProperty("jboss.bind.address");
                if (host == null) {
                    host = "localhost";
                }
            }
            if (port == null) {
                if (secure) {
                    port = System.getProperty("ch.dunes.https-server.port");
                } else {
                    port = System.getProperty("ch.dunes.http-server.port");
                }
                if (port == null) {
                    port = "8080";
                }
            }

            String protocol = "http";
            if (secure) {
                protocol = "https";
            }
            
            String returnUrl = protocol + "://" + host + ":" + port + "/" + WEBAPPNAME_3_2 + "/" + WEBVIEWNAME_3_2 + "/default.html";
            
            jsUrl.jsFunction_addParameter("returnUrl", returnUrl);
        }

        return jsUrl;
    }
    
    //
    // private utility for webview URL encapsulation
    //
     
    private JSUrl getWebviewWorkflowUrl(boolean answer, boolean autologon, String host, String port, String url, boolean secure, String webviewUrlFolder, String page) {

        // Unlike getWorkflowUrl, a non-empty url becomes returnUrl regardless of autologon, and no
        // default return URL is added.
        JSUrl jsUrl = getWebviewWorkflowUrl(answer, autologon, host, port, secure, webviewUrlFolder, page);
        
        if (url != null && !url.equals("")) {
            jsUrl.jsFunction_addParameter("returnUrl", url);
        }
        
        return jsUrl;
    }
    
     
    //
    // private utilities for URL generation
    //
    
    private JSUrl getWorkflowUrl(boolean execute, boolean autologon, String host, String port, boolean secure) {

        // Host lookup order: the argument, then the jboss.bind.address system property, then
        // "localhost".
        if (host == null) {
            host = System.getProperty("jboss.bind.address");
            if (host == null) {
                host = "localhost";
            }
        }
        // Port lookup order: the argument, then the HTTPS or HTTP port property matching the
        // protocol, then "8080" for both protocols.
        if (port == null) {
            if (secure) {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else {
                port = System.getProperty("ch.dunes.http-server.port");
            }
            if (port == null) {
                port = "8080";
            }
        }

        String baseUrl = null;
        
        String protocol = "http";
        if (secure) {
            protocol = "https";
        }
        if (execute) {
            baseUrl = protocol + "://" + host + ":" + port + "/" + WEBAPPNAME_3_2 + "/" + WEBVIEWNAME_3_2 + "/webform.html?cmd=" + WORKFLOW_EXECUTE_3_2;            
        }
        else {
            baseUrl= protocol + "://" + host + ":" + port + "/" + WEBAPPNAME_3_2 + "/" + WEBVIEWNAME_3_2 + "/webform.html?cmd=" + WORKFLOW_SCHEDULE_3_2;          
        }
                
        if (baseUrl != null) {
            try {
                // A string the URL class rejects is reported with the full built text, which helps
                // spot a bad host or port argument.
                URL url = new URL(baseUrl);
                JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
                // workflowId carries this object's id, which tells the form page which workflow to
                // run; autologon adds mode=autologin.
                jsUrl.jsFunction_addParameter("workflowId",jsGet_id());
                if (autologon) {
                    jsUrl.jsFunction_addParameter("mode", "autologin");
                }
                return jsUrl;
            }
            catch (MalformedURLException e) {
                throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
            }
        }
        throw new EvaluatorException("Service not available");
    }

    /**
     * Resolves host and port the same way as getWorkflowUrl, but builds the path from
     * WEBVIEW_APP_NAME, the folder and the page, and marks autologon with autologin=true instead
     * of mode=autologin.
     */
    private JSUrl getWebviewWorkflowUrl(boolean execute, boolean autologon, String host, String port, boolean secure, String webviewUrlFolder, String page) {

        if (host == null) {
            host = System.getProperty("jboss.bind.address");
            if (host == null) {
                host = "localhost";
            }
        }
        if (port == null) {
            if (secure) {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else {
                port = System.getProperty("ch.dunes.http-server.port");
            }
            if (port == null) {
                port = "8080";
            }
        }

        String baseUrl = null;        
        String protocol = "http";
        if (secure) {
            protocol = "https";
        }
        if (webviewUrlFolder == null) {
            webviewUrlFolder = DEFAULT_WEBVIEW_URL_FOLDER;
        }
        if (page == null || page.length() == 0) {
            baseUrl = protocol + "://" + host + ":" + port + "/" + WEBVIEW_APP_NAME + "/" + webviewUrlFolder + "/" + WEBFORM_PAGE_URL;
        } else {
            baseUrl = protocol + "://" + host + ":" + port + "/" + WEBVIEW_APP_NAME + "/" + webviewUrlFolder + "/" + page;
        }
        if (execute) {
            baseUrl += "?cmd=execute";
        }
        else {
            baseUrl += "?cmd=schedule";     
        }
                
        if (baseUrl != null) {
            try {
                URL url = new URL(baseUrl);
                JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
                jsUrl.jsFunction_addParameter("workflowId", jsGet_id());
                if (autologon) {
                    jsUrl.jsFunction_addParameter("autologin", "true");
                }
                return jsUrl;
            }
            catch (MalformedURLException e) {
                throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
            }
        }
        throw new EvaluatorException("Service not available");
    }
    
    /**
     * Lists every workflow token whose root workflow id is this workflow's id; a null answer from
     * the factory becomes an empty array.
     */
    public Object jsGet_executions() throws Exception {
        Collection all = ((IVSOFactory)getWorkflow().getFactory()).getWorkflowTokensForRootWorkflowId(getWorkflow().getId());
        if (all == null) {
            all = new Vector();
        }
        JSWorkflowToken[] result = new JSWorkflowToken[all.size()];        
        int i = 0;
        Iterator iter = all.iterator();
        while (iter.hasNext()) {
            WorkflowToken token = (WorkflowToken) iter.next();
            result[i] = (JSWorkflowToken)Definitions.newScriptableObject(this, token);
            i += 1;
        }
        return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Log events can be fetched only through a VSOFactoryClient, queried by this workflow's id as
     * originator. A failed query or any other factory type logs a warning and yields an empty
     * array instead of an error.
     */
    public Object jsGet_logEvents() {

        List<LogEvent> logs = new Vector<LogEvent>();

        if(getFactory() instanceof VSOFactoryClient) {
            
            try {
                ILogFactory logFactory = ((VSOFactoryClient)getFactory()).getLogFactory();
                LogQuery query = new LogQuery();
                query.setOriginatorId(getWorkflow().getId());
                LogQueryResult result = logFactory.fetchLogEvents(query);
                // Both a null result and a null event list keep the empty list.
                if(result != null && result.getLogEvents() != null){
                    logs = result.getLogEvents();
                }
            }
            catch (Exception ex) {
                log.warn("Unable to get log events for workflow '"+getWorkflow().getName()+"' (Reason : "+ex.getMessage()+")");
                logs = new Vector<LogEvent>();
            }
        
        } else {
            log.warn("Unable to get log events for workflow '"+getWorkflow().getName()+"', wrong factory");
            logs = new Vector<LogEvent>();
        }
        
        // toArray gives an Object[], which is wrapped as a script array of log events.
        return Definitions.newScriptableObject(this, logs.toArray()); 
    }
}
