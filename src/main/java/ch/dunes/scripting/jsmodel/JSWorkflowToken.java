/*
 * Exposes a stored workflow token to server-side JavaScript (Rhino): jsGet_ methods become
 * read-only script properties and jsFunction_ methods become script functions. The wrapped token
 * lives in the inherited m_dbObject field, and several members (state, isStillValid,
 * getAttributes, getOutputParameters) first reload it from its factory, which replaces that field
 * for every later call. The parameter getters go through extractParameters, which keeps only the
 * entries of the current attribute stack whose names the current workflow declares, and converts
 * them with TypeConverter. The URL functions turn optional script arguments into null or false,
 * then pass them to private builders that fill in host and port defaults and add query parameters
 * to a JSUrl.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/********************* JSWorkflowToken *********************/
 
 public class JSWorkflowToken extends JSObject{
    
    // user visible JS class name
    public final static String JS_NAME = "WorkflowToken"; 
    
    /**
     * Answer command value under the 3_0 name; the URL builders in this class read only the 3_2
     * constants.
     */
    public static String WORKFLOW_TOKEN_ANSWER_3_0 = "answer.cmd";
    
    public static String WORKFLOW_TOKEN_EXECUTION_3_0 = "display.cmd";

    /**
     * Value of the cmd query parameter in answer URLs, used when the base builder is called with
     * answer set to true.
     */
    public static String WORKFLOW_TOKEN_ANSWER_3_2 = "answer";
    
    /**
     * Value of the cmd query parameter when the base builder is called with answer set to false,
     * as getInteractionUrl does.
     */
    public static String WORKFLOW_TOKEN_EXECUTION_3_2 = "display";
    
   /**
    * Factory-like function
    */
   public static JSObject createInstance(Scriptable scope, Object vh) 
      throws JavaScriptException
   {
	   
      // A null model yields null instead of a script object, so callers can pass an absent token
      // straight through.
      if (vh==null) return null;
      
      Context ctx = Context.getCurrentContext();
      JSObject myObject=null;
      
      try  { 
         Object[] args = new Object[1];
         args[0] = vh;
         // The script engine builds the object through the JS class registered under JS_NAME, with
         // the model as its single constructor argument; setModelObject then binds the model to
         // the new wrapper. Any failure, including a class that is not registered in the scope, is
         // rethrown as an EvaluatorException so the script sees a JavaScript error.
         myObject = (JSObject)ctx.newObject(scope, JS_NAME , args);
         myObject.setModelObject(vh);
         
         return myObject;
      }
      catch (Exception e) {
         throw new EvaluatorException("Cannot create WorkflowToken object : "+e);
      }
   }
   
   /**
    * Reads m_dbObject on every call rather than caching it, because reloadWorkflowToken can swap
    * in a fresh token at any time.
    */
   private WorkflowToken getWorkflowToken()
   {
      return (WorkflowToken)m_dbObject;
   }

   // method accessing properties  ===========================================

   /** Returns the name of the workflow token */
   public String jsGet_name()
   {
      // The script-visible name comes from the token's title.
      return getWorkflowToken().getTitle(); 
   }
 
   /** Return the global identifier of the workflow token */
   public String jsGet_id()
   {
      return getID();
   }

   /** Returns the name of the user running the workflow token */
   public String jsGet_runningUserName()
   {
      return getWorkflowToken().getRunningUserName(); 
   }
   
   /** Returns the root schema of the workflow token */
   public Object jsGet_rootWorkflow()
   {
      Workflow wf = null;
      try {
         wf = getWorkflowToken().getRootWorkflow();
         // Loads the workflow's content before it is wrapped; any failure while fetching or
         // loading is reported to the script with the underlying message.
         wf.loadContent();
         
         
      }
      catch (Exception e) {
         throw new EvaluatorException("Cannot get root workflow : "+e.getMessage());
      }
        
      if (wf!=null)
      { return Definitions.newScriptableObject(this, wf); }
      else return null;
   
   }
   
   /** Returns the current schema of the workflow token */
   public Object jsGet_currentWorkflow()
   {
      Workflow wf = null;
      try{
         wf = getWorkflowToken().getCurrentWorkflow();
         wf.loadContent();
      }
      catch (Exception e) {
         throw new EvaluatorException("Cannot get current workflow : "+e.getMessage());
      }
      
      if (wf!=null)
      { return Definitions.newScriptableObject(this, wf); }
      else return null;
      
   }
   
   /** Returns the global state of the workflow token */
   public String jsGet_state()
   {
      // Reloads the token before reading it, so the state comes from the store rather than from
      // the snapshot this wrapper was built with. If the token can no longer be found, this throws
      // "WorkflowToken has been deleted".
      reloadWorkflowToken();
     
     return getWorkflowToken().getGlobalState(); 
   }
   
 
   /** Returns the error message of the exception raised during the workflow token 
     * execution */
   public String jsGet_exception()
   {
      return getWorkflowToken().getException(); 
   }
  
   /** Returns the class name for buildInObjects */
   public String getClassName()
   {
      return JS_NAME;
   }

   // methods ===========================================================
   
   public void jsFunction_saveSchemaImageToFile(String file)
   {
      
      
      FileOutputStream out = null;
      
      File target = new File(file);
      // The default file access rights are checked before the stream is opened, so a denied path
      // is never created or truncated.
      if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(target,
              FileHandlerAccessRights.Rights.write)) {
         throw new EvaluatorException("Permission denied on file '"
                 + target.getAbsolutePath() + "' , write not allowed");
      }
      
      try {
         // Creates the file or truncates an existing one, then the generator writes the image of
         // the token's schema into it.
         out = new FileOutputStream(target);
         WorkflowImageGenerator.generateImage(getWorkflowToken(), out);
      } catch (Exception e) {
          throw new EvaluatorException("Cannot save schema image to file '"
                  + target.getAbsolutePath() + "' : " + e.getMessage());
      }
      finally {
         // The stream is closed even when generation fails. A failure to close is only printed, so
         // it does not replace the EvaluatorException from the catch block.
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }
   
   /** Cancels the workflow token through the workflow engine */
   public void jsFunction_cancel() throws JavaScriptException
   {
      try
      {
         // Uses the first MBean server registered in this JVM. If none is registered,
         // iterator().next() throws, and the catch block reports a cancel failure.
         MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
         ObjectName target = new ObjectName(  "dunes:name=WorkflowEngine" );
         // The signature must list the operation's parameter types in the same order as params, or
         // the invoke call cannot match the cancelWorkflow operation.
         String sign[] = {WorkflowToken.class.getName(),UserToken.class.getName()};
         // The cancel is issued with an InternalUserToken as the caller identity, not with the
         // script user's token.
         Object params[] = {getWorkflowToken(),new InternalUserToken()};
         String action = "cancelWorkflow";
         server.invoke(target, action, params, sign);
      }
      catch (Exception e) {
         // The cause is dropped, so the script only learns that the cancel failed.
         throw new EvaluatorException("Cannot cancel workflow");
      }
   }
   
   
   /**
    * Use to get the Url used to answer a task
    * @secure Boolean true or false
    * @return the url
    */
   public JSUrl jsFunction_getAnswerUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl)
   {
       // A script argument that is left out arrives as null or Undefined and falls back to false
       // or null. Booleans are parsed from their string form, so only "true", in any letter case,
       // gives true; for example, "yes" gives false.
       boolean autologon=false;
       boolean useHTTPS = false;
       if (secure != null && secure instanceof Undefined == false)
       {
           useHTTPS = (new Boolean(secure.toString())).booleanValue();
       }
       else
       {
           useHTTPS = false;
       }
       
       String host,port;
       
       if(inHost!=null && inHost instanceof Undefined == false)
       {
           host=inHost.toString();
       }
       else
       {
           host=null;
       }
       
       if(inPort!=null && inPort instanceof Undefined == false)
       {
           port=inPort.toString();
       }
       else
       {
           port=null;
       }
       
       String url;
       if(inUrl!=null && inUrl instanceof Undefined == false)
       {
           url = inUrl.toString();
       }
       else
       {
           url=null;
       }
       
       if (inAutologon != null && inAutologon instanceof Undefined == false)
       {
           autologon = (new Boolean(inAutologon.toString())).booleanValue();
       }
       else
       {
           autologon = false;
       }

       // Delegates with answer set to true. The six-argument builder then adds either the caller's
       // return URL (only when autologon is on) or a default webview return URL.
       return getWorkflowToken(true, autologon,host,port, url, useHTTPS);
   }
   
   /**
    * Use to get the Url used to execute a task
    * @secure Boolean true or false
    * @inHost
    * @inPort
    * @return the url
    */
   public JSUrl jsFunction_getInteractionUrl(Object secure, Object inHost, Object inPort)
   {
       boolean useHTTPS = false;
       if (secure != null && secure instanceof Undefined == false)
       {
           useHTTPS = (new Boolean(secure.toString())).booleanValue();
       }
       else
       {
           useHTTPS = false;
       }
       
       String host,port;
       
       if(inHost!=null && inHost instanceof Undefined == false)
       {
           host=inHost.toString();
       }
       else
       {
           host=null;
       }
       
       if(inPort!=null && inPort instanceof Undefined == false)
       {
           port=inPort.toString();
       }
       else
       {
           port=null;
       }
       // Delegates to the five-argument builder with answer and autologon both false, so neither a
       // mode nor a returnUrl parameter is added.
       return getWorkflowToken(false, false,host,port, useHTTPS);//never used in autologon, no return url 
   }
   
    /**
     * Use to get the Url used to access the webview to execute und answer a task
     * 
     * @secure Boolean true or false
     * @inHost
     * @inPort
     * @return the url
     */
    public JSUrl jsFunction_getWebviewAnswerUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort,
            Object inUrl)
    {
        boolean autologon = false;
        boolean useHTTPS = false;
        if (secure != null && secure instanceof Undefined == false)
        {
            useHTTPS = (new Boolean(secure.toString())).booleanValue();
        }
        else
        {
            useHTTPS = false;
        }

        String host, port;

        if (inHost != null && inHost instanceof Undefined == false)
        {
            host = inHost.toString();
        }
        else
        {
            host = null;
        }

        if (inPort != null && inPort instanceof Undefined == false)
        {
            port = inPort.toString();
        }
        else
        {
            port = null;
        }

        String url;
        if (inUrl != null && inUrl instanceof Undefined == false)
        {
            url = inUrl.toString();
        }
        else
        {
            url = null;
        }

        if (inAutologon != null && inAutologon instanceof Undefined == false)
        {
            autologon = (new Boolean(inAutologon.toString())).booleanValue();
        }
        else
        {
            autologon = false;
        }

        // A missing folder or page stays null here; the webview builder replaces them with its
        // defaults.
        String webviewUrlFolder;
        if (inWebviewUrlFolder != null && inWebviewUrlFolder instanceof Undefined == false)
        {
            webviewUrlFolder = inWebviewUrlFolder.toString();
        }
        else
        {
            webviewUrlFolder = null;
        }

        String page;
        if (inPage != null && inPage instanceof Undefined == false)
        {
            page = inPage.toString();
        }
        else
        {
            page = null;
        }
        
        // Unlike getAnswerUrl, the webview path adds the return URL whenever one is given, whether
        // or not autologon is on.
        return getWebviewWorkflowToken(autologon, host, port, url, useHTTPS, webviewUrlFolder, page);
    }

    
   /** extracts the input parameters, the output parameters or the attributes of the
     * current workflow from the current attribute stack, according to 'in' and 'att' */
   protected Hashtable<String,Object> extractParameters(WorkflowToken p_token, 
         boolean in, boolean att)
   {

      // Values are keyed by attribute name. An empty table means nothing matched, while null means
      // a non-conversion failure was logged.
      Hashtable<String,Object> result = new Hashtable<String, Object>();
      Collection<WorkflowTokenAttribute> atts=null;
      Collection<? extends IParameter> parameters = null;
      Object obj;
      
      try
      {
         // With no current attribute stack, the method skips everything and returns the empty
         // table.
         atts=p_token.getCurrentAttributeStack();
         
         if (atts!=null)
         {
             Workflow currentWorkflow = p_token.getCurrentWorkflow();
             // The workflow's content must be loaded before its parameter and attribute lists are
             // read.
             currentWorkflow.loadContent();
             
             Vector<String> workflowParameterNames = new Vector<String>();
             
             // The flag in selects the input parameters. Otherwise att picks the workflow
             // attributes (true) or the output parameters (false).
             if(in)
             {
                 parameters = currentWorkflow.getParameters();
             }
             else
             {
                 if(!att)
                     parameters = currentWorkflow.getOutParameters();
                 else
                     parameters = currentWorkflow.getAttributes();
             }
             
             for(IParameter parameter : parameters)
             {
                workflowParameterNames.add(parameter.getName());
             }
     
             // Stack entries whose names the workflow does not declare are skipped. For example,
             // with declared inputs "a" and "b" and a stack holding "a" and "c", only "a" can end
             // up in the result.
             for (WorkflowTokenAttribute att1 : atts) 
             {
                 try {
                     if (workflowParameterNames.contains(att1.getName()))
                     {
                         // Converts the stored type and value into a model object through the
                         // factory of the wrapped token. A null result is left out, since
                         // Hashtable does not accept null values.
                         obj = TypeConverter.getSharedConverter().toObject(att1.getType(), att1.getValue(), getWorkflowToken().getFactory());
                         if (obj != null)
                         {
                            result.put(att1.getName(), obj);
                         }
                     }
                }catch (UnsupportedTypeException ex) {
                     throw new EvaluatorException("Unsupported type : '"+att1.getType()+"' ("+ex.getMessage()+")");
                 }
                 catch (ConvertorException ex) {
                     throw new EvaluatorException("Conversion error ("+ex.getMessage()+")");
                 }
             }
         }
      }
      catch (EvaluatorException ex) {
         // Conversion errors reach the script unchanged. Any other failure is logged, and the
         // method returns null, which the jsFunction callers pass on as null.
         throw ex;
      }
      catch (Exception ex) {
    	 log.warn("extractParameters() --> "+ex.getMessage(),ex);
         return null;
      }
      return result;
      
   }
   
   /** Properties access ******************************************************* */
   
   
   /** returns the business state of the workflow */
   public String jsGet_businessState()
   {
     return getWorkflowToken().getBusinessState(); 
   }
   
   /** Returns the identifier of the workflow input token to which this token 
     * belongs */
   public String jsGet_workflowInputId()
   {
      return getWorkflowToken().getWorkflowInputId(); 
   }
   
   
   /** returns the date when the workflow token started, formatted as yyyy-MM-dd HH:mm:ss */
   public String jsGet_startDate()
   {
      SimpleDateFormat dateFormatter;
     
      // A new formatter is built on each call, so no formatter is shared between calls. The
      // pattern gives a zero-padded date and 24-hour time, and a missing date yields an empty
      // string rather than null.
      dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
      Date date = getWorkflowToken().getStartDate();
      
      if (date!=null)
         return dateFormatter.format(date);
      
      return "";
   }
   
   /** returns the date when the workflow token ended, formatted as yyyy-MM-dd HH:mm:ss */
   public String jsGet_endDate()
   {
      SimpleDateFormat dateFormatter;
     
      dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
      Date date = getWorkflowToken().getEndDate();
      
      if (date!=null)
         return dateFormatter.format(date);
      
      return "";
   }
   
   /** returns the date when the workflow token started as a date*/
   public Object jsGet_startDateAsDate()
   {
       // Returns the raw Date from the token, which is null if the token has not started.
       return getWorkflowToken().getStartDate();
   }
   
   /** returns the date when the workflow token ended as a date*/
   public Object jsGet_endDateAsDate()
   {
       return getWorkflowToken().getEndDate();
   }
   
   /*
    * Reload the internal workflow token
    */
   private void reloadWorkflowToken()
   {
       WorkflowToken reloadedWorkflowToken = null;
       
       try {
        // Fetches a fresh copy of the token by its id through its own factory. Any exception,
        // including a factory that is not an IWorkflowFactory, is swallowed, so it ends up in the
        // "deleted" error below.
        reloadedWorkflowToken = ((IWorkflowFactory)getWorkflowToken().getFactory()).
                                          getWorkflowTokenForId(getWorkflowToken().getId());
       } catch (Exception ex) {
       }
       
        if (reloadedWorkflowToken != null)
        {
            // Replacing m_dbObject means every later getter, and extractParameters, reads the
            // reloaded token.
            m_dbObject = reloadedWorkflowToken;
        }
        else
        {
            throw new EvaluatorException("WorkflowToken has been deleted");
        }
   }
   
   /** returns a collection of log event on this workflow token  as a array of LogEvent objects */
   public Object jsGet_logEvents()
   {
       ILogFactory logFactory;
       LogQuery query;
       LogQueryResult result;
    
       List<LogEvent> logs=new Vector<LogEvent>(); 
       
       // Log events are fetched only through a VSOFactoryClient's log factory. With any other
       // factory, or on any error, the script receives an empty array and a warning is logged.
       if(getFactory() instanceof VSOFactoryClient)
       {
           try
           {
               logFactory = ((VSOFactoryClient)getFactory()).getLogFactory();
               
               query= new LogQuery();
               // The query selects the events whose target is this token's URI.
               query.setTargetUri(URIGenerator.toUri(getWorkflowToken()));

               result = logFactory.fetchLogEvents(query);
               if(result!=null && result.getLogEvents()!=null)
                   logs=result.getLogEvents();
           } catch (Exception ex)
           {
               log.warn("Unable to get log events for workflow token '" + getWorkflowToken().getId()
                       + "' (Reason : " + ex.getMessage() + ")");
               logs = new Vector<LogEvent>();
           }
       }
       else
       {
           log.warn("Unable to get log events for workflow token '" + getWorkflowToken().getId()
                   + "', wrong factory");
           logs=new Vector<LogEvent>();
       }
       
        // The list is converted to an array and wrapped for the script, so the script receives an
        // array of LogEvent objects, possibly empty.
        return Definitions.newScriptableObject(this, logs.toArray());
   }

   /** returns true if the workflow token can still be reloaded */
   public boolean jsGet_isStillValid()
   {
      try
      {
          // Probes the store by reloading the token. On success, this also replaces the wrapped
          // token as a side effect.
          reloadWorkflowToken();
          return true;
      } catch (EvaluatorException ex)
      {
          return false;
      }
   }

   /*
    * get the attributeStack as a matrix of attribute
    */
    public Object jsGet_attributesStack()
    {
        // The outer list has one entry per attribute stack, in the order the token returns them.
        // Each inner list copies the name, type and raw value of every attribute, without type
        // conversion.
        List<List<Attribute>> result = new Vector<List<Attribute>>();
        
        // The token is invalidated before its attribute stacks are read.
        getWorkflowToken().invalidate();
        List<WorkflowTokenAttributeStack> allStacks = getWorkflowToken().getAttributeStacks();
        if(allStacks!=null && allStacks.size()>0)
        {
            for(WorkflowTokenAttributeStack stack : allStacks)
            {
                Collection<WorkflowTokenAttribute> tokenAtts = stack.getWorkflowAttributes();
                List<Attribute> atts = new Vector<Attribute>();
                for(WorkflowTokenAttribute tokenAtt : tokenAtts)
                {
                    atts.add(new Attribute(tokenAtt.getName(), tokenAtt.getType(), tokenAtt.getValue()));
                }
                result.add(atts);
            }
        }
        return Definitions.newScriptableObject(this, result.toArray());
    }
 
    /**
     * Returns the current workflow's input parameters that are present in the current attribute
     * stack, or null if extraction failed.
     */
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getInputParameters()
    {
        Hashtable props = extractParameters(getWorkflowToken(), true, false);
        if (props==null) return null;
        return JSProperties.createInstance(this, props);
    }
    
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getOutputParameters()
    {
        // Reading the state reloads the token, so the check uses the stored state. Outputs are
        // returned only for "completed" or "failed"; any other state, such as "running", gives
        // null.
        String currState = this.jsGet_state();
        if(!(currState.equals("completed")|| currState.equals("failed")))
            return null;
        Hashtable props = extractParameters(getWorkflowToken(), false, false);
        if(props==null) return null;
        return JSProperties.createInstance(this,props);
    }


    /**
     * Returns the declared workflow attributes found in the current attribute stack.
     */
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getAttributes()
    {
        // reloads the workflow token
        this.jsGet_state();
        // The state read above has already reloaded the token, so the values come from the stored
        // token.
        Hashtable props = extractParameters(getWorkflowToken(), false, true);
        if(props==null) return null;
        return JSProperties.createInstance(this,props);
    }
    
   public void jsFunction_changeCredential(Object credential)
   {
       UserToken userToken = null;
       
       // Any argument other than a JSCredential, including null, is rejected before the rights
       // check.
       if(credential instanceof JSCredential)
       {
           userToken = ((JSCredential)credential).getUserToken();
           // The change goes through only if AccessRightsHelper grants admin rights on this token.
           // Factory errors reach the script with their message.
           if(AccessRightsHelper.canAdmin(getWorkflowToken()))
           {
               try
               {
                   ((IWorkflowFactory)getWorkflowToken().getFactory()).changeWorkflowTokenCredential(getWorkflowToken().getId(), userToken);
               } catch (Exception e) {
                   throw new EvaluatorException(e.getMessage());
               }
           }
           else
           {
               throw new EvaluatorException("Only an administrator can change a credential.");
           }
       }
       else
       {
           throw new EvaluatorException("Parameter is not a Credential");
       }
   }
   
   private JSUrl getWorkflowToken(boolean answer, boolean autologon, String host, String port, String url, boolean secure)
   {
       JSUrl jsUrl = getWorkflowToken(answer, autologon,host,port,secure);
       
       if(autologon && url != null && !url.equals(""))
       {
           jsUrl.jsFunction_addParameter("returnUrl", url);
       }
       else
       {
           if (host == null)
           {
               // The host falls back to the jboss.bind.address system property, then to localhost,
               // in the same way as in the base builder.
               host = System.getProperty("jboss.bind.address");
               if (host == null)
               {
                   host = "localhost";
               }
           }

           if (port == null)
           {

               // Which port property is read depends on the protocol. When it is unset, 8080 is
               // used, even for https.
               if (secure)
               {
                   port = System.getProperty("ch.dunes.https-server.port");
               }
               else
               {
                   port = System.getProperty("ch.dunes.http-server.port");
               }

               if (port == null)
               {
                   port = "8080";
               }
           }
           
           String protocol = "http";

           if (secure)
           {
               protocol = "https";
           }
           
           String returnUrl = protocol + "://" + host + ":" + port + "/" + JSWorkflow.WEBAPPNAME_3_2 + "/"
                   + JSWorkflow.WEBVIEWNAME_3_2 + "/default.html";

           jsUrl.jsFunction_addParameter("returnUrl", returnUrl);
       }
       
       return jsUrl;
   }
   
   private JSUrl getWorkflowToken(boolean answer, boolean autologon, String host, String port, boolean secure)
   {
        // The null-host and null-port defaults here match the return-URL defaults above, so both
        // URLs point at the same server.
        if (host == null)
        {
            host = System.getProperty("jboss.bind.address");
            if (host == null)
            {
                host = "localhost";
            }
        }

        if (port == null)
        {

            if (secure)
            {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else
            {
                port = System.getProperty("ch.dunes.http-server.port");
            }

            if (port == null)
            {
                port = "8080";
            }
        }
      
      String baseUrl = null;
     
      String protocol = "http";
      
      if(secure)
          protocol ="https";
      
      if (!answer)
      {
          baseUrl = 
	          protocol + "://" + host + ":" + port + "/" + JSWorkflow.WEBAPPNAME_3_2 + "/" + JSWorkflow.WEBVIEWNAME_3_2
                    + "/webform.html?cmd=" + JSWorkflowToken.WORKFLOW_TOKEN_EXECUTION_3_2;
      }
      else 
      {
          baseUrl = 
              protocol + "://" + host + ":" + port + "/" + JSWorkflow.WEBAPPNAME_3_2 + "/" + JSWorkflow.WEBVIEWNAME_3_2
                + "/webform.html?cmd=" + JSWorkflowToken.WORKFLOW_TOKEN_ANSWER_3_2;
          
      }
      if (baseUrl !=null)
      {
         try
         {
            URL url = new URL(baseUrl);
            JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
            // JSUrl adds the token id as a further query parameter after cmd.
            jsUrl.jsFunction_addParameter("workflowTokenId",this.jsGet_id());

            if (autologon)
            {
                // In this builder, autologon is signalled as mode=autologin.
                jsUrl.jsFunction_addParameter("mode","autologin");
            }
   
            return jsUrl;
         }
         catch (MalformedURLException e)
         {
            throw new EvaluatorException("Bad URL ('"+baseUrl+"')");
         }
      }
      else
      {
         throw new EvaluatorException("Service not available");
      }
   }
   
   /**
    * Unlike the six-argument builder, any non-empty url is added as returnUrl whatever the
    * autologon flag is, and no default return URL is produced.
    */
   private JSUrl getWebviewWorkflowToken(boolean autologon, String host, String port, String url, boolean secure, String webviewUrlFolder, String page)
   {
       JSUrl jsUrl = getWebviewWorkflowToken(autologon, host, port, secure, webviewUrlFolder, page);
       
       if(url!=null && !url.equals(""))
       {
           jsUrl.jsFunction_addParameter("returnUrl", url);
       }
       
       return jsUrl;
   }
   
   private JSUrl getWebviewWorkflowToken(boolean autologon, String host, String port, boolean secure, String webviewUrlFolder, String page)
   {
        if (host == null)
        {
            host = System.getProperty("jboss.bind.address");
            if (host == null)
            {
                host = "localhost";
            }
        }

        if (port == null)
        {

            if (secure)
            {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else
            {
                port = System.getProperty("ch.dunes.http-server.port");
            }

            if (port == null)
            {
                port = "8080";
            }
        }
      
      String baseUrl = null;
     
      String protocol = "http";
      
      if(secure)
          protocol ="https";
      
      // A null folder falls back to DEFAULT_WEBVIEW_URL_FOLDER. A null or empty page falls back to
      // WEBFORM_PAGE_URL.
      if (webviewUrlFolder == null)
      {
          webviewUrlFolder = JSWorkflow.DEFAULT_WEBVIEW_URL_FOLDER;
      }
      
      if(page==null || page.length()==0)
      {
          baseUrl =  protocol + "://" + host + ":" + port + "/" + JSWorkflow.WEBVIEW_APP_NAME + "/" + webviewUrlFolder 
                      + "/" + JSWorkflow.WEBFORM_PAGE_URL;
      }
      else
      {
          baseUrl =  protocol + "://" + host + ":" + port + "/" + JSWorkflow.WEBVIEW_APP_NAME + "/" + webviewUrlFolder 
          + "/" + page;
      }
      
      baseUrl += "?cmd=answer";
      
      if (baseUrl !=null)
      {
         try
         {
            
            URL url = new URL(baseUrl);
            JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
            jsUrl.jsFunction_addParameter("workflowTokenId",this.jsGet_id());

            if (autologon)
            {
                // In this builder, autologon is signalled as autologin=true, not as the
                // mode=autologin parameter used by the other builder.
                jsUrl.jsFunction_addParameter("autologin","true");
            }
   
            return jsUrl;
         }
         catch (MalformedURLException e)
         {
            throw new EvaluatorException("Bad URL ('"+baseUrl+"')");
         }
      }
      else
      {
         throw new EvaluatorException("Service not available");
      }
   }
 }
