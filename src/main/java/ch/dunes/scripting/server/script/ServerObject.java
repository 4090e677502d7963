package ch.dunes.scripting.server.script;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapHelper;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTemplateCategoryHelper;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.util.invokers.LdapCenterInvoker;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryTelkel;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.JSConfigurationElementCategory;
import ch.dunes.scripting.jsmodel.JSCredential;
import ch.dunes.scripting.jsmodel.JSLdapGroup;
import ch.dunes.scripting.jsmodel.JSLdapUser;
import ch.dunes.scripting.jsmodel.JSPackage;
import ch.dunes.scripting.jsmodel.JSPolicyTemplateCategory;
import ch.dunes.scripting.jsmodel.JSResourceElementCategory;
import ch.dunes.scripting.jsmodel.JSSDKModuleDescription;
import ch.dunes.scripting.jsmodel.JSSDKTypeDescription;
import ch.dunes.scripting.jsmodel.JSWorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jboss.logging.Logger;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sun.security.x509.X500Name;

/**
 * Dunes Scripting objects
 */
public class ServerObject extends ScriptableObject {
    
	/** serialVersionUID for ServerObject */
    private static final long serialVersionUID = 1L;
    
    /**
     * factory carries out every server call made for scripts. identifier and originUri are used
     * only when writing log events.
     */
    private VSOFactoryClient factory;
    private String identifier;
    private URI originUri;
    public static String SERVER_JS_NAME = "Server";
    
    /**
     * This logger is for diagnostics only. Script log, warn and error calls go to the database log
     * through generateSeverLog.
     */
    protected static Logger log = Logger.getLogger(ServerObject.class);
    
    /**
     * Default constructor for a Dunes scripting Server.
     * 
     * @param f
     *            <Code>VSOFactoryClient</Code> the factory client used for the
     *            server
     * @param parent
     *            <code>Scriptable</code> the parent script
     * @param id
     *            <Code>String</Code> the identifier stored with the log events
     * @param originUri
     *            <Code>URI</Code> the origin stored with the log events (may be null)
     */
    public ServerObject(VSOFactoryClient f, Scriptable parent, String id, URI originUri) {
        this.identifier = id;
        this.factory = f;
        this.originUri = originUri;
        // The parent scope has to be set before defineFunctionProperties, because Rhino gives each
        // function it defines the top-level scope reached through this object's parent chain.
        super.setParentScope( parent);
        String[] functions = {
            "toUri","fromUri",
            "log","warn","error",
            "getRunningUser",
            "getWorkflowWithId",
            "findAllForType","findForType","getAllPluginTypes","getAllNamesForType","getAllDisplayNamesForType","getAllDescriptionsForType",
            "getCredential",
            "searchLdapGroups","searchLdapUsers","getCurrentLdapUser",
            "getAllWorkflowCategories","getAllModules","getAllPolicyTemplateCategories",
            "getAllPluginInfo","getPluginTypeInfo","isValidLdapCredential",
            "removeAllCustomPropertiesForType","removeAllCustomPropertiesForObject","getObjectsWithCustomPropertyKey","getObjectsURIWithCustomPropertyKey",
            "getCustomPropertyKeys","removeCustomProperty","getCustomProperty","setCustomProperty",
            "query",
            "getLdapElement","fromStringRepresentation","toStringRepresentation",
            "getAllConfigurationElementCategories","getAllResourceElementCategories","getAllWebViews",
            "getAuthorizationElementForName","createAuthorizationElement",
            "removeAuthorizationElement","getAuthorizationElementsForLdapElement",
            "createResourceElement","removeResourceElement",
            "setAccessRights","removeAccessRights",
            "getSignatureOwner","getSignatureFingerPrint",
            "getWorkflowCategoryWithPath","getConfigurationElementCategoryWithPath","getResourceElementCategoryWithPath","getPolicyTemplateCategoryWithPath",
            "getPackageWithName",
            "fetchLogEvents",
        };
        // Each name must match a public method of ServerObject, or Rhino fails while defining it.
        // Only the methods listed here can be called from scripts. DONTENUM keeps them out of
        // for..in enumeration of the Server object.
        defineFunctionProperties(functions, ServerObject.class, ScriptableObject.DONTENUM);
        
    }
    
    /* (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#getClassName()
     */
    public String getClassName() {
        return SERVER_JS_NAME;
    }
    
    /**
     * Writes one event to the database log through the "LogEventWriter" MBean. The priority is 0
     * for log, 1 for warn and 2 for error. Every exception is printed and swallowed, so a script
     * calling log, warn or error never gets an error back from here.
     */
    private void generateSeverLog(int priority, String text, String more) {

    	log.debug("--Generating Event in Database !");
        
        // get the only MBeanServer
        try 
        {
            // Returns an ArrayList of MBeanServer Objects
            MBeanServer server =
                MBeanServerFactory.findMBeanServer(null).iterator().next();
            try 
            {  
                String uName = factory.getVSOUser().getDisplayName();
                // Model MBean Object Name
                ObjectName target = new ObjectName("dunes:name=LogEventWriter");
                
                // This signature array must list the parameter types in the same order as args
                // below: one int for the priority, then five strings. The MBean server picks the
                // operation by name plus this signature, so adding or reordering an argument needs
                // both arrays changed together.
                String[] sign = {
                		"int",
                		"java.lang.String",
                		"java.lang.String",
                		"java.lang.String",
                		"java.lang.String",
                		"java.lang.String",
                	};
                String uri = null;
                if ( originUri != null ) {
                	uri = originUri.toString();
                }
                // The argument order is priority, text, additional info, origin URI (null when
                // none was given), running user display name, identifier.
                Object[] args = {
                		new Integer(priority),
                		text,
                		more,
                		uri,
                		uName,
                		identifier
                		
                };
                String action="insertLogEvent";
                server.invoke(target, action, args, sign) ;
                
             } 
             catch(MalformedObjectNameException e)
             {
                  e.printStackTrace();
             }
             
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }
    
    /**
     * Writes a log event with priority INFO to the Dunes log.
     * 
     * @param text
     *            <code>String</code> the text to write in the log message
     * @param info
     *            <code>String</code> additional information to be stored with
     *            the log message
     */
    public void log(String text, String info) {
        // A null info becomes an empty string. text is passed on as it is.
        if (info == null)
            info = "";
        generateSeverLog(0,text,info);
    }
    
    /**
     * Writes a log event with priority WARNING to the Dunes log.
     * 
     * @param text
     *            <code>String</code> the text to write in the log message
     * @param info
     *            <code>String</code> additional information to be stored with
     *            the log message
     */
    public void warn(String text, String info) {
        // A null info becomes an empty string.
        if (info == null)
            info = "";
        generateSeverLog(1,text,info);
    }

    /**
     * Writes a log event with priority ERROR to the Dunes log.
     * 
     * @param text
     *            <code>String</code> the text to write in the log message
     * @param info
     *            <code>String</code> additional information to be stored with
     *            the log message
     */
    public void error(String text, String info) {
        // A null info becomes an empty string.
        if (info == null)
            info = "";
        generateSeverLog(2,text,info);
    }
    
    
    // service method
    
    /**
     * Read an XML document from the given file.
     * 
     * @param filePath
     *            <Code>String</Code> the path + the file name of the file to
     *            read the XML document from.
     * 
     * @return <code>Element</code> the Document element
     * 
     * @throws EvaluatorException
     *             in case of problems
     */
    private Element readXmlDocumentElementFromFile(String filePath) throws EvaluatorException {
        Document doc = null;
        
        try {
            FileReader fr = new FileReader(filePath);
            BufferedReader br = new BufferedReader(fr);
            DocumentBuilder builder = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // The document is parsed with namespaces enabled, so elements keep their namespace
            // URIs.
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(br));
        } catch (FileNotFoundException e) {
            // Each checked failure becomes an EvaluatorException, so it reaches the script as a
            // script error.
            throw new EvaluatorException("XML File not found : " + filePath);
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
            throw new EvaluatorException("No XML Parser found");
        } catch (ParserConfigurationException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Xml Parser Configuration Error : "
                    + mess);
        } catch (SAXException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Xml Parsing error '" + mess);
        } catch (IOException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Error while reading file '" + filePath
                    + "' , reason : " + mess);
        }

        // doc is never null here, because every failing step above throws.
        return doc.getDocumentElement();
    }

    /**
     * Read an XML document from the given String.
     * 
     * @param xmlContent
     *            <Code>String</Code> the string
     * 
     * @return <code>Element</code> the Document element
     * 
     * @throws EvaluatorException
     *             in case of problems
     */
    private Element readXmlDocumentElementFromContent(String xmlContent)
            throws EvaluatorException {
        Document doc = null;

        try {
            Reader br = new StringReader(xmlContent);
            DocumentBuilder builder = null;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                factory.setNamespaceAware(true);
                builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(br));
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
                throw new EvaluatorException("No XML Parser found");
            }
        } catch (ParserConfigurationException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Xml Parser Configuration Error : "
                    + mess);
        } catch (SAXException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Xml Parsing error '" + mess);
        } catch (IOException e) {
            String mess = e.getMessage();
            throw new EvaluatorException("Error while reading xml content, reason : "
                    + mess);
        }

        // doc is never null here, because every failing step above throws.
        return doc.getDocumentElement();
    }
    
    
    /**
     * Returns the uri of the given object.
     * 
     * @param obj
     * 			 the object to transform in Uri
     * @return the uri value
     */
    public String toUri(Object obj) {
    	// Rhino wrappers are unwrapped so that the converter sees the Java object, not its script
    	// proxy.
    	try {
    		Object dbObject = obj;
    		if (obj instanceof Wrapper) {
    			dbObject = ((Wrapper) obj).unwrap();
    		}
    		String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(dbObject);
    		
    		StringBuffer buff = new StringBuffer();
    		TypeConverter.getSharedConverter().toString(buff, type, dbObject, new ConvertorContext());
    		String uri = buff.toString();
    		// The URI is built only to check the format. The converter's string is returned
    		// unchanged, and a MalformedURIException is reported as an object with no URI form.
    		new URI(uri); // just test for the type
    		return uri;
    	} catch (ConvertorException e) {
    		log.debug("toUri()",e);
 			throw new EvaluatorException("Cannot convert to URI : " + e.getMessage());
		} catch (UnsupportedTypeException e) {
			log.debug("toUri()",e);
 			throw new EvaluatorException("Unsupported type : " + e.getMessage());
		} catch (MalformedURIException e) {
			log.debug("toUri()",e);
 			throw new EvaluatorException("No URI format available for this object");
		}
    }

    /**
     * Returns the object associated with this given uri.
     * 
     * @param uri
     * 			 the uri to link to an object
     * @return the object 
     */
    public Object fromUri(String uri) {
    	try {
    		// The Dunes object name inside the URI decides which type the converter builds, and
    		// the full URI string is passed as the value.
    		URI dunesUri = new URI(uri);
    		Object ret = TypeConverter.getSharedConverter().toObject(dunesUri.getDunesObjectName(),uri,factory);
    		return Definitions.newScriptableObject(this, ret);
       	} catch (UnsupportedTypeException e) {
    		log.debug("fromUri()",e);
 			throw new EvaluatorException("Unsupported type error : " + e.getMessage());
		} catch (ConvertorException e) {
			log.debug("fromUri()",e);
 			throw new EvaluatorException("Convertor error : " + e.getMessage());
		} catch (MalformedURIException e) {
			log.debug("fromUri()",e);
 			throw new EvaluatorException("Malformed URI : " + e.getMessage());
		}
    }
    
    /**
     * Returns a String describing the actual user
     * 
     * @return a String which is the user display name
     */
    public String getRunningUser() {        
        return factory.getVSOUser().getDisplayName();        
    }    

    /**
     * Returns the workflow corresponding to the id.
     * 
     * @param id
     * 			 the id of the workflow
     * @return the workflow (or null)
     */
    public Object getWorkflowWithId(String id) {
    	Workflow wf = null;
    	try {
    		wf = factory.getWorkflowForId(id);
    	} catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
    	} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
    	if (wf != null) return Definitions.newScriptableObject(this, wf);
    	return null;
    }

    /**
     * Return all objects of specified type (and which match expression supplied).
     * 
     * @param type
     *            <Code>String</Code> the type of objects to find.
     * @param query
     *            <Code>String</Code> some query expression (optional)
     * 
     * @return an array with all corresponding objects
     * 
     * @throws EvaluatorException in case of problems
     */
    public Object findAllForType(String type, Object query) {
        DunesQueryResult result = null;
        try {
        	// A type name containing ':' goes through factory.find with the raw query string. Any
        	// other name uses findAll or a parsed query. A JavaScript undefined counts the same as
        	// null, meaning no query.
        	if (type.indexOf(':') != -1) {
        		result = factory.find(type
        						,(query == null || query instanceof Undefined? null : query.toString())
        						,ConvertorContext.SERVER_CONTEXT);            		
        	} else {
            	if (query == null || query instanceof Undefined) {
            		Collection ret = factory.findAll(type);
            		// findAll may return null. It is replaced by an empty Vector so the result
            		// always holds a list, and the total count is simply its size.
            		if (ret == null) ret = new Vector ();
            		result = new DunesQueryResult (new Vector(ret),ret.size());
            	} else {
            		String queryValue = null;
           			queryValue = query.toString();
           			result = factory.findForQuery(type,new DunesQuery(queryValue != null ? new QueryTelkel(queryValue) : null));            		
            	}
        	}
        	// List 
        	List results = null;
        	// Whatever path was taken, a null result or a null element list becomes an empty
        	// script array, never null.
        	if (result != null && result.getElements() != null) {
        		results = result.getElements();
        	} else {
        		results = new Vector ();
        	}
        	return Definitions.newScriptableObject(this,results.toArray());
        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		} catch (SDKNoSuchTypeException e) {
			throw new EvaluatorException("No such type : "+type);
		} catch (SDKFinderException e) {
			throw new EvaluatorException("Unable to find all, reason : "+ e.getMessage());
		} catch (Exception e) {
			throw new EvaluatorException("Unable to find all, reason : "+ e.getMessage());
		}
    }

    /**
     * Return object of specified type and which match id.
     * 
     * @param type
     *            <Code>String</Code> the type of objects to find.
     * @param id
     *            <Code>String</Code> the id to match the object
     * 
     * @return the corresponding object
     * 
     * @throws EvaluatorException in case of problems
     */
    public Object findForType(String type, String id) {
        try {
        	Object result = null;
        	if (type.indexOf(':') != -1) {
        		result = factory.findForId(type, id, ConvertorContext.SERVER_CONTEXT);            		
        	} else {
        		DunesQuery query = new DunesQuery(new QueryExpressionEqual("id",id));
        		DunesQueryResult ret = factory.findForQuery(type,query);
        		// Only the first match is returned. With no match, result stays null and a wrapped
        		// null is returned.
        		if (ret != null && ret.getTotalCount()  > 0) result = ret.getElements().get(0);
        	}
           	return Definitions.newScriptableObject(this,result);
        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		} catch (SDKNoSuchTypeException e) {
			throw new EvaluatorException("No such type : "+type);
		} catch (SDKFinderException e) {
			throw new EvaluatorException("Unable to find : "+ e.getMessage());
		} catch (Exception e) {
			throw new EvaluatorException("Unable to find for type, reason : "+ e.getMessage());
		}
    }

    /**
     * Get all plugin types available.<br>
     * They can then be used in the findAllForType and findForType function.
     * 
     * @return an array of string
     */
    public Object getAllPluginTypes() {
        try {
            String[] results = factory.getAvailableTypes();
           	return Definitions.newScriptableObject(this,results);        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
    }
    
    /**
     * Get all names of available properties for the given type.<br>
     * 
     * @param type
     *            <Code>String</Code> the type of object to find.
     * 
     * @return an array of attribute name
     */
    public Object getAllNamesForType(String type) {
        try {
            FinderAttribute[] results = factory.getAttributesForType(type);
            Vector names = null;
            // An empty attribute array is treated as an unknown type. That EvaluatorException is a
            // runtime exception and is not caught by the clauses below, so it reaches the script
            // unchanged.
            if (results.length > 0) {
            	names = new Vector (results.length);
            } else {
            	throw new EvaluatorException("No such type : "+ type);
            }
            for (int i = 0; i < results.length; i++) {
            	names.add(i,results[i].getName());
            }
           	return Definitions.newScriptableObject(this,names.toArray());        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		} catch (SDKNoSuchTypeException e) {
			throw new EvaluatorException("No such type : "+type);
		}
    }    

    /**
     * Get all display names of available properties for the given type.<br>
     * 
     * @param type
     *            <Code>String</Code> the type of object to find.
     * 
     * @return an array of attribute display names
     */
    public Object getAllDisplayNamesForType(String type) {
        try {
            FinderAttribute[] results = factory.getAttributesForType(type);
            Vector displayNames = null;
            // As in getAllNamesForType, no attributes means an unknown type.
            if (results.length > 0) {
            	displayNames = new Vector (results.length);
            } else {
            	throw new EvaluatorException("No such type : "+ type);
            }
            for (int i = 0; i < results.length; i++) {
            	displayNames.add(i,results[i].getDisplayName());
            }
           	return Definitions.newScriptableObject(this,displayNames.toArray());        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		} catch (SDKNoSuchTypeException e) {
			throw new EvaluatorException("No such type : "+type);
		}
    }    

    /**
     * Get all descriptions of available properties for the given type.<br>
     * 
     * @param type
     *            <Code>String</Code> the type of object to find.
     * 
     * @return an array of attribute descriptions
     */
    public Object getAllDescriptionsForType(String type) {
        try {
            FinderAttribute[] results = factory.getAttributesForType(type);
            Vector descriptions = null;
            // As in getAllNamesForType, no attributes means an unknown type.
            if (results.length > 0) {
            	descriptions = new Vector (results.length);
            } else {
            	throw new EvaluatorException("No such type : "+ type);
            }
            for (int i = 0; i < results.length; i++) {
            	descriptions.add(i,results[i].getDdescription());
            }
           	return Definitions.newScriptableObject(this,descriptions.toArray());        	
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		} catch (SDKNoSuchTypeException e) {
			throw new EvaluatorException("No such type : "+type);
		}
    }    
    
    /**
     * Get the current Credential object of the factory
     * 
     * @return the credential
     */
    public Object getCredential() {
        // The token is the one held by this factory, which is the running user's credential.
        UserToken ut = factory.getUserToken();
        return Definitions.newScriptableObject(this, ut);
    }

    
    /**
     * Search LDAP Groups that correspond with the supplied search expression.
     *        
     * @param query a String for querying
     * @param limit the maximum number of results (optional)
     * @return a <code>JSLdapGroup[]</code>
     */
    public Object searchLdapGroups(String query, Object limit) {
        try {
        	// -1 is passed on when limit is null or undefined. Script numbers come in as Double,
        	// so the value is parsed as a double and truncated: 25.0 gives 25 and 25.9 gives 25. A
        	// non-numeric limit raises NumberFormatException, which none of the catches below
        	// handle.
        	long limitValue = -1;
        	if (limit != null && !(limit instanceof Undefined)) {
        		limitValue = (long)Double.parseDouble(limit.toString());
        	}
        	DunesQuery q = LdapHelper.createLdapGroupQuery(query,limitValue);
            DunesQueryResult ret = factory.searchLdapElements(q);
            
            List all = ret.getElements();
            JSLdapGroup[] result = new JSLdapGroup[all.size()];
            int i = 0;
            Iterator iter = all.iterator();
            while (iter.hasNext()) {
                LdapGroup ldapGroup = (LdapGroup)iter.next();
                result[i] = (JSLdapGroup)Definitions.newScriptableObject(this, ldapGroup);
                i++;
            }
            return Definitions.newScriptableObject(this, result);        
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
    }

    
    /**
     * Search LDAP Users that correspond with the supplied search expression.
     *        
     * @param query a String for querying
     * @param limit the maximum number of results (optional)
     * @return a <code>JSLdapUser[]</code>
     */
    public Object searchLdapUsers(String query, Object limit) {
        try {
        	// Same limit handling as searchLdapGroups: -1 when absent, otherwise the parsed double
        	// truncated to a long.
        	long limitValue = -1;
        	if (limit != null && !(limit instanceof Undefined)) {
        		limitValue = (long)Double.parseDouble(limit.toString());
        	}
        	DunesQuery q = LdapHelper.createLdapUserQuery(query,limitValue);
            DunesQueryResult ret = factory.searchLdapElements(q);
            
            List all = ret.getElements();
            JSLdapUser[] result = new JSLdapUser[all.size()];
            int i = 0;
            Iterator iter = all.iterator();
            while (iter.hasNext()) {
                LdapUser ldapGroup = (LdapUser)iter.next();
                result[i] = (JSLdapUser)Definitions.newScriptableObject(this, ldapGroup);
                i++;
            }
            return Definitions.newScriptableObject(this, result);        
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
    }


	/**
     * Get a Ldap Element with the given distinguished name
     * 
     * @param dn
     * 			the distinguished name of this ldap element
     * @return return a LdapElement (LdapGroup or LdapUser) corresponding to dn
     */
    public Object getLdapElement(String dn) {
        try {
        	Object result = factory.getLdapElement(dn);
        	return Definitions.newScriptableObject(this, result);        
        } catch (RemoteException e) {
			throw new EvaluatorException("Internal error : " + e.getMessage());
		} catch (DunesServerException e) {
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
    }

    /**
     * Return the LdapUser object corresponding to this current user
     * 
     * @return a <code>JSLdapUser</code> for this user
     */
    public JSLdapUser getCurrentLdapUser() {
    	// The LDAP user comes from the factory's current user, not from a new directory lookup.
    	LdapUser user = factory.getVSOUser().getLdapUser();    	
    	return (JSLdapUser)Definitions.newScriptableObject(this, user);
    }

    /**
     * Get all ROOT Worflow Categories on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>JSWorkflowCategory</code>
     */
    public Object getAllWorkflowCategories() {
    	Object[] result = null;
    	try {
	    	// get all the worflow categories at the root category level
    		Collection all = factory.getRootWorkflowCategorys();
    		// The array is sized from the collection, and each root category is wrapped
    		// separately.
    		result = new Object[all.size()];
    		int i = 0;
    		for (Iterator iter = all.iterator();iter.hasNext();) {
    			WorkflowCategory wc = (WorkflowCategory)iter.next();
    			result[i] = Definitions.newScriptableObject(this, wc);
    			i++;
    		}
    	} catch (Exception e) {
    		log.error("getAllWorkflowCategorys()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Get the Worflow Category on this server for given path
     * 
     * @return a <Code>JSWorkflowCategory</Code> for given path
     */
    public JSWorkflowCategory getWorkflowCategoryWithPath(String path) {
    	WorkflowCategory result = null;
    	try {
    		result = WorkflowCategoryHelper.getWorkflowCategoryForPath(path,factory);
    	} catch (Exception e) {
    		log.error(String.format("getWorkflowCategoryWithPath('%s')",path),e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return (JSWorkflowCategory)Definitions.newScriptableObject(this, result);
    }

    /**
     * Get the ConfigurationElement Category on this server for given path
     * 
     * @return a <Code>JSConfigurationElementCategory</Code> for given path
     */
    public JSConfigurationElementCategory getConfigurationElementCategoryWithPath(String path) {
    	ConfigurationElementCategory result = null;
    	try {
    		result = ConfigurationElementHelper.getConfigurationElementCategoryForPath(path,factory);
    	} catch (Exception e) {
    		log.error(String.format("getConfigurationElementCategory('%s')",path),e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return (JSConfigurationElementCategory)Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Get the ResourceElement Category on this server for given path
     * 
     * @return a <Code>JSResourceElementCategory</Code> for given path
     */
    public JSResourceElementCategory getResourceElementCategoryWithPath(String path) {
    	ResourceElementCategory result = null;
    	try {
    		result = ResourceElementHelper.getResourceElementCategoryForPath(path,factory);
    	} catch (Exception e) {
    		log.error(String.format("getResourceElementCategory('%s')",path),e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return (JSResourceElementCategory)Definitions.newScriptableObject(this, result);
    }
    
    /**
     * Get the PolicyTemplateCategory Category on this server for given path
     * 
     * @return a <Code>JSPolicyTemplateCategory</Code> for given path
     */
    public JSPolicyTemplateCategory getPolicyTemplateCategoryWithPath(String path) {
    	PolicyTemplateCategory result = null;
    	try {
    		result = PolicyTemplateCategoryHelper.getPolicyTemplateCategoryForPath(path,factory);
    	} catch (Exception e) {
    		log.error(String.format("getResourceElementCategory('%s')",path),e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return (JSPolicyTemplateCategory)Definitions.newScriptableObject(this, result);
    }    
    
    /**
     * Get all ROOT ScriptModule Categories on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>ScriptModule</code>
     */
    public Object getAllModules() {
    	Object[] result = null;
    	try {
	    	// get all the script module categories at the root category level
    		Collection all = factory.getRootScriptModuleCategorys();
    		result = new Object[all.size()];
    		int i = 0;
    		for (Iterator iter = all.iterator();iter.hasNext();) {
    			ScriptModuleCategory smc = (ScriptModuleCategory)iter.next();
    			// The module object is built from the "Module" script class and carries only the
    			// category name.
    			ActionModule am = (ActionModule)Definitions.createNewScriptableObject(this, "Module");
    			// call the constructor explicitly to initialize the module with its name
    			am.jsConstructor(smc.getName());
    			result[i] = am;
    			i++;
    		}
    	} catch (Exception e) {
    		log.error("getAllModules()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return Definitions.newScriptableObject(this, result);
    }
    

    /**
     * Get all ROOT PolicyTemplate Category on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>PolicyTemplateCategory</code>
     */
    public Object getAllPolicyTemplateCategories() {
    	Object[] result = null;
    	try {
	    	// get all the policy template categories at the root category level
    		Collection all = factory.getRootPolicyTemplateCategorys();
    		result = new Object[all.size()];
    		int i = 0;
    		for (Iterator iter = all.iterator();iter.hasNext();) {
    			PolicyTemplateCategory smc = (PolicyTemplateCategory)iter.next();
    			result[i] = Definitions.newScriptableObject(this, smc);
    			i++;
    		}
    	} catch (Exception e) {
    		log.error("getAllPolicyTemplateCategorys()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return Definitions.newScriptableObject(this, result);
    }
    
    
    /**
     * Get all information on all plugins (for easy inspection)
     * 
     * @return a <Code>Object</Code> which is an array of <code>JSSDKModuleDescription</code>
     */
    public Object getAllPluginInfo() {
    	JSSDKModuleDescription[] result = null;
    	try {
    		ModuleInfo[] infos = factory.getAllModuleInfo();
    		result = new JSSDKModuleDescription[infos.length];
    		for (int i = 0;i < infos.length;i++) {
    			ModuleInfo info = infos[i];
    			result[i] = (JSSDKModuleDescription)Definitions.newScriptableObject(this, info);
    		}
    	} catch (Exception e) {
    		log.error("getAllPluginInfo()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return Definitions.newScriptableObject(this, result);
    }
    


    /**
     * Get information on the given plugin type
     * 
     * @return a <code>JSSDKTypeDescription</code> for the type, or null if not found
     */
    public JSSDKTypeDescription getPluginTypeInfo(String type) {
    	try {
    		// get all infos on all modules
    		ModuleInfo[] infos = factory.getAllModuleInfo();
    		
    		for (int i = 0;i < infos.length;i++) {
    			ModuleInfo info = infos[i];
    			// get all infos on all SDKTypes for this module)
    			SDKTypeDescription[] types = info.getDeclaredSDKTypes();
    			for (int j = 0;j < types.length;j++) {
    				SDKTypeDescription td = types[j];
    				// is this type
    				if (td.getType().equalsIgnoreCase(type)) {
    					return (JSSDKTypeDescription)Definitions.newScriptableObject(this, td);
    				}
    			}
    		}
    	} catch (Exception e) {
    		log.error("getAllPluginInfo()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return null;
    }

    /**
     * Gets a package for the given name
     * 
     * @param name a String with the package name
     * @return a package for the given packageName (can be null)
     */
    public JSPackage getPackageWithName(String name) {
    	ch.dunes.model.pkg.Package p = null;
    	try {
    		p = factory.getPackageForName(name);
    	} catch (Exception e) {
    		log.error("getPackageWithName()",e);
 			throw new EvaluatorException("Server error : " + e.getMessage());    			
    	}
    	return (JSPackage)Definitions.newScriptableObject(this, p);
    }
      
    /**
     * Checks if the given credential is valid by attempting to log in with it.
     * 
     * @return true if the supplied credential represents a valid user
     */
    public boolean isValidLdapCredential(Object credential) {
		// Only JSCredential objects are accepted; anything else raises an error, not false. A
		// failed login shows up as DunesMBeanException and gives false.
		if (credential instanceof JSCredential) {
			JSCredential cred = (JSCredential)credential;
			UserToken ut = cred.getUserToken();
			LdapCenterInvoker invoker = new LdapCenterInvoker();
	        try {
	            invoker.loginUser(ut);
	            return true;
	        } catch (DunesMBeanException e) {
	        	return false;
	        }
		} 
		throw new EvaluatorException("Not a valid credential object");      
    }


    /**
     * Attach a custom property to the given DunesObject. 
     * 
     * @param target a Object (that holds a DunesObject)
     * @param key a String that represents the key of the property
     * @param value a Object that represents the value of the property.
     *  	The type of value is preserved, and the value type has to be supported
     *  	by Dunes (refer to Uri Schema)! 
     */
    public void setCustomProperty(Object target, String key, Object value) {
        try {
			Object javaValue = Definitions.toJavaObject(value);
			Object javaTarget = Definitions.toJavaObject(target);
			CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
			
			// will check that we can convert this object according Dunes type schema
			String valueType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(javaValue);
			// A value is stored only if the shared converter finds a type for it. Without one it
			// is rejected before any fetch or insert happens.
			if (valueType == null) throw new ConvertorException("Unconvertable object : "+javaValue);
			
			// There is at most one property per holder and key from this method's point of view.
			// An existing one has its content replaced, otherwise a new one is inserted for the
			// holder's id and type.
			CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory,holder,key);
    		if (cp == null) {
    			cp = new CustomProperty(null,null);
				cp.setOwnerId(holder.id);
				cp.setOwnerType(holder.type);
				cp.setKey(key);
				cp.setContent(javaValue);    			
				cp = factory.insertCustomProperty(cp);
    		} else {
    			cp.setContent(javaValue);
    			factory.updateCustomProperty(cp);
    		}
		} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException("Target object does not support custom property");				
		} catch (ConvertorException e) {
			throw new EvaluatorException("Value cannot be holded by custom property");				
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to set custom property, reason : "+ex.getMessage());				
		} 
    }
    
    /**
     * Get a custom property 
     * 
     * @param target a Object (that holds a DunesObject)
     * @param key a String that should represents the key of the property
     * @return the value of the property if found
     * 
     */
    public Object getCustomProperty(Object target, String key) {
        try {
			Object javaTarget = Definitions.toJavaObject(target);
			CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
			
			CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory,holder,key);
    		if (cp == null) return null;
			Object javaObject = cp.getContent();
			return Definitions.newScriptableObject(this, javaObject);
    	} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException("Target object does not support custom property");				
    	} catch (Exception ex) {
    		// Any failure other than an unsupported target is reported as a script error, so it
    		// stays distinct from a missing key, which returns null.
    		throw new EvaluatorException("Unable to get custom property, reason : "+ex.getMessage());
    	}
    }

    
    /**
     * Removes a custom property set on a DunesObject.
     * 
     * @param target a Object (that holds a DunesObject)
     * @param key a String that should represents the key of the property
     */
    public void removeCustomProperty(Object target, String key) {
        try {
			Object javaTarget = Definitions.toJavaObject(target);
			CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
    		CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory,holder,key);
    		if (cp != null) {
    			factory.deleteCustomProperty(cp);
    		}
		} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException("Target object does not support custom property");				
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to remove custom property, reason : "+ex.getMessage());				
		}
    }
    
    
    /**
     * Returns all property keys associated with a DunesObject
     * 
     * @param target a Object (that holds a DunesObject)
     * @return an array of string with property key
     */
    public Object getCustomPropertyKeys(Object target) {
        try {
 			Object javaTarget = Definitions.toJavaObject(target);
 			CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
			Object toReturn = CustomPropertyHelper.getAllKeys(factory,holder);
			return Definitions.newScriptableObject(this, toReturn);
		} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException("Target object does not support custom property");				
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to get all custom property keys, reason : "+ex.getMessage());				
		}
    }
    
    /**
     * Returns all object that have a custom property with the given key.
     * 
     * @param key a String with the property key
     * @return an array of objects
     */
    public Object getObjectsWithCustomPropertyKey(String key) {
        try {
			// Each returned object is wrapped on its own before the array itself is wrapped for
			// the script.
			Vector results = CustomPropertyHelper.getObjectsWithCustomPropertyKey(factory,key);
			// convert in js objects
			Object[] ret = new Object[results.size()];
			for (int i = 0; i < results.size(); i++) {
				Object r = results.get(i);
				ret[i] = Definitions.newScriptableObject(this, r);
			}
			return Definitions.newScriptableObject(this, ret);
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to get all objects, reason : "+ex.getMessage());				
		}
    }

    /**
     * Returns  the list of URI of objects that have a custom property with a particular key
     * 
     * @param key a String with the property key
     * @return a list of String
     */
    public Object getObjectsURIWithCustomPropertyKey(String key) {
        try {
			Object toReturn = CustomPropertyHelper.getObjectsURIWithCustomPropertyKey(factory,key);
			return Definitions.newScriptableObject(this, toReturn);
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to get all objects URIs, reason : "+ex.getMessage());				
		}
    }
    
    
    /**
     * Remove all property associates to the given object.
     * 
     * @param target a Object (that holds a DunesObject)
     */
    public void removeAllCustomPropertiesForObject(Object target) {
        try {
        	Object javaTarget = Definitions.toJavaObject(target);
        	CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
        	List results = CustomPropertyHelper.getAllCustomPropertyForObject(factory,holder);
			if (results != null) {
				// Properties are deleted one at a time. If a delete fails, the ones already
				// removed stay removed and the error is rethrown.
				for (Object property : results) {
					factory.deleteCustomProperty((CustomProperty)property);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException("Target object does not support custom property");				
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to remove all custom property keys, reason : "+ex.getMessage());				
		}
    }

    /**
     * Remove all property associates with the given type.
     * 
     * @param type a string that represents the object type
     */
    public void removeAllCustomPropertiesForType(String type) {
        try {
        	// Every custom property of the given type is deleted, whatever object owns it.
        	List results = CustomPropertyHelper.getAllCustomPropertyForType(factory,type);
			if (results != null) {
				for (Object property : results) {
					factory.deleteCustomProperty((CustomProperty)property);
				}
			}
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to remove all custom property for type, reason : "+ex.getMessage());				
		}
    }
    
    /**
     * Remove all property associates with specified type and key
     * 
     * @param type 
     * 				a string that represents the objet type
     * @param key
     * 				a string with the key to remove
     */
    public void removeAllCustomPropertiesForTypeAndKey(String type, String key) {
        try {
        	List results = CustomPropertyHelper.getAllCustomPropertyForType(factory,type);
			if (results != null) {
				for (Object property : results) {
					CustomProperty cp = (CustomProperty)property;
					// Properties of the type are filtered by exact key, and each match is deleted
					// separately.
					if (cp.getKey().equals(key)) {
						factory.deleteCustomProperty((CustomProperty)property);
					}
				}
			}
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to remove all custom property for type, reason : "+ex.getMessage());				
		}
    }

    /**
     * Find objects of specified type that match expression
     * See findAllForType but enables to set the max number of elements
     * 
     * Example of use (to get a list of only 10 tasks)
     * 	query('wf',"before 'now'",10)
     * @param type
     *            <Code>String</Code> the type of objects to find.
     * @param queryExp
     *            the query expression (optional)
     * @param max
     * 			  the max of elements to retrieve (optional)
     * 
     * @return a <code>Object[]</code> with all corresponding objects (an array)
     * 
     * @throws EvaluatorException in case of problems
     */
    public Object query(String type, Object queryExp, Object max) throws EvaluatorException {
    	// Types containing ':' are passed to findAllForType and max is ignored for them.
    	if (type.indexOf(':') != -1) {
    		return findAllForType(type,queryExp);
    	}
    	int maxCount = -1;
    	if (max != null && !(max instanceof Undefined)) {
    		try {
    			// Numbers from scripts usually arrive as Double, so "10.0" is parsed and
    			// truncated: 10.9 gives 10. A value that does not parse falls back to -1, the same
    			// as leaving max out.
    			maxCount = new Double(max.toString()).intValue();
    		} catch (NumberFormatException e) {
    			maxCount = -1;
    		}
    	}
    	QueryElement element = null;
    	if (queryExp != null && !(queryExp instanceof Undefined)) {
    		element = parseDunesQuery(queryExp.toString());
    	}
    	// maxCount is -1 when no usable max was given.
    	DunesQuery query = new DunesQuery(element,maxCount);
    	try {            
    		DunesQueryResult result = factory.findForQuery(type,query);
    		List list = null;
    		if (result != null && result.getElements() != null) {
    			list = result.getElements();
    		} else {
    			list = new Vector ();
    		}
    		return Definitions.newScriptableObject(this,list.toArray());            		
    	} catch (Exception e) {
    		log.debug("Unable to query",e);
    		throw new EvaluatorException("Unable to query, reason : "+e.getMessage());    		    			
    	}           
    }
    
    
    /**
     * Convert the given object into a String representation (StringRepresentation object that is augmented with type).
     * 
     * @param obj a Object (that holds a DunesObject)
     * @param type a String that should represents the type of the form (optional)
     * 		If not supplied or 'undefined' then the type is not set
     * @return an object that represents the string representation of this object
     */
    public Object toStringRepresentation(Object obj, String type) throws UnsupportedTypeException, ConvertorException {
    	Object realObject = Definitions.toJavaObject(obj);
    	StringRepresentation rep = null;
    	// Rhino turns a missing or undefined argument into the string "undefined" when the
    	// parameter is a String. That string is treated like null, so an untyped representation is
    	// built; a caller passing the literal text "undefined" gets the same result.
    	if (type != null && !type.equals("undefined")) {
    		rep = new StringRepresentation(type, TypeConverter.getSharedConverter().toString(type, realObject));
    	} else {
    		rep = new StringRepresentation(realObject);
    	}
    	return Definitions.newScriptableObject(this, rep);
    }
    
    /**
     * Convert the given String representation into a Dunes Object.
     * 
     * @param rep a Object (that holds a StringRepresentation object)
     * @return the object represented by this string representation
     */
    public Object fromStringRepresentation(Object rep) throws UnsupportedTypeException, ConvertorException {
    	Object realObject = Definitions.toJavaObject(rep);
    	// Anything other than a StringRepresentation, once unwrapped, is rejected. The object is
    	// rebuilt through the factory.
    	if (realObject instanceof StringRepresentation) {
    		StringRepresentation stringRep = (StringRepresentation)realObject;
    		Object obj = stringRep.getObjectValue(factory);
			return Definitions.newScriptableObject(this, obj);
    	}
    	throw new EvaluatorException("First parameter is not a StringRepresentation");
    }
	
    // conversion methods
    
    /**
     * Transform a DunesObject String Query into a Query Object
     * 
     * @param queryExp String representation
     * @return a QueryElement rep of it
     */
    private static QueryElement parseDunesQuery(String queryExp) {
    	return new QueryTelkel(queryExp);
    }
    
    /**
     * Get all ROOT ConfigurationElementCategories on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>ConfigurationElementCategory</code>
     */
    public Object getAllConfigurationElementCategories() {
    	
    	Object[] result = null;
    	try {
    		// Only root categories are returned. The array keeps the order of the factory's list.
    		List<ConfigurationElementCategory> all = factory.getRootConfigurationElementCategorys();
    		result = new Object[all.size()];
    		int ii = 0;
    		for (ConfigurationElementCategory category : all) {
    			result[ii++] = Definitions.newScriptableObject(this, category);
    		}
    	} catch (Exception ex) {
    		log.debug("getAllConfigurationElementCategories()", ex);
			throw new EvaluatorException("Server error : " + ex.getMessage());    			
    	}
        return Definitions.newScriptableObject(this, result);
    }
    /**
     * Get all ROOT ResourceElementCategories on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>JSResourceElementCategory</code>
     */
    public Object getAllResourceElementCategories() {
    	
    	Object[] result = null;
    	try {
    		// Only root categories are returned. The array keeps the order of the factory's list.
    		List<ResourceElementCategory> all = factory.getRootResourceElementCategorys();
    		result = new Object[all.size()];
    		int ii = 0;
    		for (ResourceElementCategory category : all) {
    			result[ii++] = Definitions.newScriptableObject(this, category);
    		}
    	} catch (Exception ex) {
    		log.debug("getAllResourceElementCategories()", ex);
			throw new EvaluatorException("Server error : " + ex.getMessage());    			
    	}
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Get all WebViews on this server
     * 
     * @return a <Code>Object</Code> which is an array of <code>WebView</code>
     */
    public Object getAllWebViews() {
    	
    	Object[] result = null;
    	try {
    		Collection<WebView> all  = factory.getAllWebViews();
    		// With no web views the array stays null, so scripts receive null here, not an empty
    		// array as the other getAll methods return.
    		if (all != null && all.size() > 0) {
    			result = new Object[all.size()];
    			int ii = 0;
    			for (WebView webView : all) {
    				result[ii++] = Definitions.newScriptableObject(this, webView);
    			}
    		}
    	} catch (Exception ex) {
    		log.debug("getAllWebViews()", ex);
			throw new EvaluatorException("Server error : " + ex.getMessage());    			
    	}
        return Definitions.newScriptableObject(this, result);
    }    
    
    /**
     * Retrieves an AuthorizationElement for the given name.
     * 
     * @param name
     * @return an AuthorizationElement (or null)
     */
    public Object getAuthorizationElementForName(Object name) {
    	if (name != null && !(name instanceof Undefined)) {
    		String theName = name.toString();
    		try {
    			DunesQuery query = new DunesQuery(new QueryExpressionEqual("name",theName));
    			DunesQueryResult ret = factory.findForQuery("AuthorizationElement",query);
    			// Only the first element with that name is returned. A null or undefined name
    			// gives null without a query.
    			if (ret != null && ret.getTotalCount() > 0) {
    				Object obj = ret.getElements().get(0);
    				return Definitions.newScriptableObject(this, obj);
    			}
    		} catch (Exception e) {
    			throw new EvaluatorException("Unable to get Authorization element with name '"+name+"' , reason : "+e.getMessage());
    		}
    	}
    	return null;
    }
    
    /**
     * Retrieves a list of AuthorizationElement for a given ldapElement
     * 
     * @param ldapElement
     * @return an array of AuthorizationElement (or null)
     */
    public Object getAuthorizationElementsForLdapElement(Object ldapElement) {
    	if (ldapElement != null && !(ldapElement instanceof Undefined)) {
    		ldapElement = Definitions.toJavaObject(ldapElement);
    		try {
    			DunesQuery query = new DunesQuery(new QueryExpressionEqual("ldapDn",((LdapElement)ldapElement).getDistinguishedName()));
    			DunesQueryResult ret = factory.findForQuery("AuthorizationElement",query);
    			// With no match this returns null, not an empty array.
    			if (ret != null && ret.getTotalCount() > 0) {
    				return Definitions.newScriptableObject(this, ret.getElements().toArray());
    			}
    		} catch (Exception e) {
    			throw new EvaluatorException("Unable to get Authorization element with name '"+(ldapElement instanceof LdapElement ? ((LdapElement)ldapElement).getDistinguishedName() : ldapElement)+"' , reason : "+e.getMessage());
    		}
    	}
    	return null;
    }

    
    /**
     * Creates an AuthorizationElement with the given name for the given ldapElement.
     * 
     * @param name
     * @param ldapElement
     * @param desc the description (optional)
     * @return the new AuthorizationElement
     */
    public Object createAuthorizationElement(Object name, Object ldapElement, Object desc) {
    	// The checks run in a fixed order: name first, then the LDAP element type, then whether
    	// the name is free. Only then is the element inserted.
    	ldapElement = Definitions.toJavaObject(ldapElement);
    	String authName = null;
    	String description = "";
    	if (name != null && !(name instanceof Undefined)) {
    		if (ldapElement instanceof LdapElement) {
	    		if (desc != null && !(desc instanceof Undefined)) {
	    			description = desc.toString();
	    		}
	    		// Names must be unique. The lookup gets the raw name argument, so it applies the
	    		// same null and undefined rules as getAuthorizationElementForName.
	    		Object already = getAuthorizationElementForName(name);
	    		if (already != null) {
	    			throw new EvaluatorException("Authorization with such name already exists");
	    		}
	    		authName = name.toString();
	    		try {
	    			AuthorizationElement newElement = new AuthorizationElement(null,null);
	    			newElement.setLdapDn(((LdapElement)ldapElement).getDistinguishedName());
	    			newElement.setName(authName);
	    			newElement.setDescription(description);
    				// The element is always inserted with status 1.
    				newElement.setStatus(1);
    				newElement = factory.insertAuthorizationElement(newElement);
   				
	        		return Definitions.newScriptableObject(this, newElement);
	        	} catch (Exception e) {
	        		throw new EvaluatorException("Unable to create AuthorizationElement, reason : "+e.getMessage());
	        	}
    		} else {
    			throw new EvaluatorException("ldapElement is not a LdapUser nor LdapGroup, or it is null");
    		}
    	} else {
    		throw new EvaluatorException("name cannot be null");
    	}
    }

    /**
     * Removes a AuthorizationElement from the server.
     * 
     * @param authorizationElement    the AuthorizationElement to remove from server.
     * @throws EvaluatorException on failure
     */
    public void removeAuthorizationElement(Object authorizationElement) {
        try {
        	AuthorizationElement javaAuthorizationElement = (AuthorizationElement)Definitions.toJavaObject(authorizationElement);
            factory.deleteAuthorizationElement(javaAuthorizationElement);            
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove authorization element, reason : "+ex.getMessage());
        }
    }

    /**
     * Creates a new ResourceElement on the server.
     * Content can be a String (interpreted as filename) or as a reference of a Dunes Mimetype object
     * @param category the ResourceElement's category
     * @param name the name of the resource to add to that category
     * @param fileNameOrMime
     * 		  Can be a file name (fully qualified file path), or a MimeAttachment object
     * @param mimeType the mimetype of this resource, will overide the mimetype detection mechanism 
     * @return a JSResourceElement
     * @throws EvaluatorException on failure
     */
    public Object createResourceElement(Object category, Object name, Object fileNameOrMime, Object mimeType) {
        try {
        	Object javaObj = Definitions.toJavaObject(category);
        	// The category is checked before anything is built, so a wrong type fails with no
        	// server call.
        	if (javaObj == null || !(javaObj instanceof ResourceElementCategory)) {
        		throw new EvaluatorException("Parameter 'category' must be of type 'ResourceElementCategory'");
        	}
        	ResourceElementCategory javaCat = (ResourceElementCategory)javaObj;
        	ResourceElement resElt = new ResourceElement(null,null);
			resElt.setResourceElementCategoryId(javaCat.getId());
			ResourceElementContent content = new ResourceElementContent(null,null);
			resElt.setName(name.toString());
        	Object javaFileOrMime = Definitions.toJavaObject(fileNameOrMime);
        	if (javaFileOrMime != null) {
        		MimeAttachment mimeAttachment = null;
        		// A String is taken as a file path and must pass the default file read-rights
        		// check before it is loaded. A MimeAttachment is used as given.
        		if (javaFileOrMime instanceof String) {
	        		File fileToLoad = new File ((String)javaFileOrMime);
		        	// check rights for this file
		            if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(fileToLoad,FileHandlerAccessRights.Rights.read)) {
		            	throw new EvaluatorException("Permission denied on file '"+fileToLoad.getAbsolutePath()+"' , read not allowed");
		            }
		            mimeAttachment = MimeAttachment.loadFromFile(fileToLoad);		            
	        	} else if (javaFileOrMime instanceof MimeAttachment) {
	        		mimeAttachment = (MimeAttachment)javaFileOrMime;
        		} else {
        			throw new EvaluatorException("Unsupported type for 'fileNameOrMine' parameter ('"+javaFileOrMime.getClass().getName()+"')");
        		}
    			content.setContent(mimeAttachment.getContent());
    			resElt.setMimeType(mimeAttachment.getMimeType());
    			// The content size is the byte length of the loaded content. It is left unset when
    			// no file or attachment was supplied.
    			resElt.setContentSize(content.getContent().length);
        	}
        	// An explicit mimeType always overrides the one taken from the attachment. When
        	// neither exists the MIME type is stored as an empty string, never null.
        	if (mimeType != null && !(mimeType instanceof Undefined)) {
        		resElt.setMimeType(mimeType.toString());
        	} else if (resElt.getMimeType() == null){
        		resElt.setMimeType("");
        	}
			resElt = factory.insertNewResourceElement(resElt,content, null);
			return Definitions.newScriptableObject(this, resElt);
        } catch (EvaluatorException ex) {
        	throw ex;
		} catch (Exception ex) {
            throw new EvaluatorException("Unable to create resource element, reason : "+ex.getMessage());
        }
    }
    /**
     * Removes a ResourceElement from the server.
     * 
     * @param resourceElement    the ResourceElement to remove from server.
     * @throws EvaluatorException on failure
     */
    public void removeResourceElement(Object resourceElement) {
        try {
        	ResourceElement javaObj = (ResourceElement)Definitions.toJavaObject(resourceElement);
            factory.deleteResourceElement(javaObj);            
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove resource element, reason : "+ex.getMessage());
        }
    }

    /**
     * Removes the access rights for the given object (dunesObject) and user.
     * 
     * @param owner
     * 			the dunesObject
     * @param user
     * 			to which removes access rights
     */
    public void removeAccessRights(Object owner, Object user) {
    	String ownerId = null;
    	String ldapDn = null;
    	try {
    		Object jObject = null;
    		if (owner instanceof Wrapper) {
    			jObject = ((Wrapper)owner).unwrap();
    		} else {
    			jObject = owner;
    		}
    		// server object is the container itself
    		if (jObject == null || (jObject instanceof Undefined)) {
    			jObject = factory.getServerObject();
    		}
    		// Only IAccessRightsOwner objects carry rights, and the caller must be able to
    		// administer the owner before anything is read or changed.
    		if (jObject instanceof IAccessRightsOwner) {
    			// can admin
    			boolean canAdmin = AccessRightsHelper.canAdmin((IAccessRightsOwner)jObject);
    			if (!canAdmin) {
    				throw new EvaluatorException("You are not authorized to remove access rights on this object.");
    			}
    			ownerId  = ((IAccessRightsOwner)jObject).getId();
    			// The user can be given as a JSLdapGroup, a JSLdapUser, a VSOUser or a DN string.
    			// All four are reduced to one DN, which is matched against the rights entries.
    			if (user instanceof JSLdapGroup) {
    				ldapDn = ((JSLdapGroup)user).jsGet_dn();
    			} else if (user instanceof JSLdapUser) {
    				ldapDn = ((JSLdapUser)user).jsGet_dn();
    			} else if (user instanceof VSOUser) {
    				ldapDn = ((VSOUser)user).getLdapUser().getDn();
    			} else if (user instanceof String) {
    				ldapDn = (String)user;
    			} else {
    				throw new EvaluatorException("Object '"+user+"' is not a valid user or group object");   				
    			}
    			AccessRights accessRight = null;
    			Collection accessRights = factory.getAccessRights(ownerId);
    			for (Object object : accessRights) {
    				AccessRights ar = (AccessRights)object;
    				// The match is an exact, case-sensitive string comparison, and only the first
    				// matching entry is removed. If nothing matches, the call does nothing.
    				if (ar.getLdapNamespace().equals(ldapDn)) {
    					accessRight = ar;
    					break;
    				}
    			}
    			if (accessRight != null) {
    				factory.deleteAccessRights(accessRight);
    			}
    		} else {
    			throw new EvaluatorException("Object '"+owner+"' does not support access rights");
    		}
    	} catch (Exception e) {
    		throw new EvaluatorException("Unable to remove access rights, reason : "+e.getMessage());
    	}
    }

    /**
     * Set the specified rights on the object for the given user.
     * 
     * @param owner
     * 			the dunesObject
     * @param user
     * 			to which set access rights
     * @param rights
     * 			the right (see AccessRightsHelper.isValidAccessRights())
     */
    public void setAccessRights(Object owner, Object user, String rights) {
    	String ownerId = null;
    	String ldapDn = null;
    	// The rights string is checked before the owner is resolved, so a bad string fails without
    	// touching the server.
    	if (!AccessRightsHelper.isValidAccessRights(rights)) {
    		throw new EvaluatorException("rights are not correct, must match the regexp (r|x|i|c|a)*");
    	}
    	try {
    		Object jObject = null;
    		if (owner instanceof Wrapper) {
    			jObject = ((Wrapper)owner).unwrap();
    		} else {
    			jObject = owner;
    		}
    		// server object is the container itself
    		if (jObject == null || (jObject instanceof Undefined)) {
    			jObject = factory.getServerObject();
    		}
    		if (jObject instanceof IAccessRightsOwner) {
    			// can admin
    			boolean canAdmin = AccessRightsHelper.canAdmin((IAccessRightsOwner)jObject);
    			if (!canAdmin) {
    				throw new EvaluatorException("You are not authorized to set access rights on this object.");
    			}
    			ownerId  = ((IAccessRightsOwner)jObject).getId();
    			if (user instanceof JSLdapGroup) {
    				ldapDn = ((JSLdapGroup)user).jsGet_dn();
    			} else if (user instanceof JSLdapUser) {
    				ldapDn = ((JSLdapUser)user).jsGet_dn();
    			} else if (user instanceof VSOUser) {
    				ldapDn = ((VSOUser)user).getLdapUser().getDn();
    			} else if (user instanceof String) {
    				ldapDn = (String)user;
    			} else {
    				throw new EvaluatorException("Object '"+user+"' is not a valid user or group object");   				
    			}
    			AccessRights accessRight = null;
    			Collection accessRights = factory.getAccessRights(ownerId);
    			for (Object object : accessRights) {
    				AccessRights ar = (AccessRights)object;
    				if (ar.getLdapNamespace().equals(ldapDn)) {
    					accessRight = ar;
    					break;
    				}
    			}
    			if (accessRight == null) {
    				accessRight = new AccessRights(null);
    				accessRight.setLdapNamespace(ldapDn);
    				accessRight.setOwnerId(ownerId);
    				accessRight.setRights(rights);
    				factory.insertAccessRights(accessRight);
    			} else {
    				// An existing entry has its rights string replaced completely, not merged.
    				// Setting "r" on a user who had "rx" leaves only "r".
    				accessRight.setRights(rights);
    				factory.updateAccessRights(accessRight);
    			}
    		} else {
    			throw new EvaluatorException("Object '"+owner+"' does not support access rights");
    		}
    	} catch (Exception e) {
    		throw new EvaluatorException("Unable to set access rights, reason : "+e.getMessage());
    	}
    }        
    
    /**
     * Gets the signature owner of a given content owner
     * 
     * @param element
     * 		the dunes element to get signature from
     * 		
     * @return a String with the signature owner common name, or an empty string if none could be read
     */
    public Object getSignatureOwner(Object element) {
    	String sigOwner = "";
    	if (element != null && !(element instanceof Undefined)) {
	    	try {
	        	Object javaObj = Definitions.toJavaObject(element);
	        	if (javaObj == null || !(javaObj instanceof IDunesObjectContentHolder)) {
	        		throw new EvaluatorException("Parameter 'element' can't be signed");	        		
	        	}
	        	IDunesObjectContent content = ((IDunesObjectContentHolder)javaObj).getDunesObjectContent();
	        	// Only IContentApproval content has a signature. For any other content the owner
	        	// stays the empty string.
	        	if (content instanceof IContentApproval) {
	        		IContentApproval contentApproval = (IContentApproval)content;
	        		contentApproval.loadContentSignature(factory);
	        		// If the owner name cannot be parsed as an X.500 name, the failure is only
	        		// logged and the empty string is returned.
	        		try {
		        		X500Name x500name = new X500Name(contentApproval.getContentSignature().getSignatureOwner());
		        		sigOwner = x500name.getCommonName();
	        		} catch (Exception ex) {
	        			log.warn("Unable to get the X500Name (Reason : "+ex.getMessage()+")");
	        			log.debug("Unable to get the X500Name",ex);
	        		}
	        	}
	        } catch (EvaluatorException ex) {
	        	// Keeps the "can't be signed" message from being wrapped by the generic catch
	        	// below.
	        	throw ex;
			} catch (Exception ex) {
	            throw new EvaluatorException("Unable to get signature owner, reason : "+ex.getMessage());
	        }
    	}
    	return sigOwner;
    }  
    
    /**
     * Gets the signature fingerprint of a given content owner
     * 
     * @param element
     * 		the dunes element to get signature from
     * 		
     * @return a String with the signature fingerprint or null
     */
    public Object getSignatureFingerPrint(Object element) {
    	String fingerPrint = null;
    	if (element != null && !(element instanceof Undefined)) {
	    	try {
	    		// The keystore manager is looked up through JNDI before the element is checked, so
	    		// a failed lookup is reported even for input that could not be signed.
	    		InitialContext context = new InitialContext();
	    		// get the keystoreManager 
	    		KeyStoreManager ksm = (KeyStoreManager)context.lookup("java:/dunes/KeystoreManager");

	    		Object javaObj = Definitions.toJavaObject(element);
	        	if (javaObj == null || !(javaObj instanceof IDunesObjectContentHolder)) {
	        		throw new EvaluatorException("Parameter 'element' can't be signed");	        		
	        	}
	        	IDunesObjectContent content = ((IDunesObjectContentHolder)javaObj).getDunesObjectContent();
	        	// Content that does not support approval leaves the fingerprint null, without an
	        	// error.
	        	if (content instanceof IContentApproval) {
	        		IContentApproval contentApproval = (IContentApproval)content;
	        		contentApproval.loadContentSignature(factory);
	        		String certName = contentApproval.getContentSignature().getSignatureOwner();
	        		X509Certificate cert = ksm.getCertificateWithName(certName);
	        		// The fingerprint is computed with the "MD5" digest of the certificate named
	        		// as signature owner.
	        		fingerPrint = KeyStoreManager.getCertFingerPrint("MD5",cert);
	        	}
	        } catch (EvaluatorException ex) {
	        	// Keeps the "can't be signed" message from being wrapped by the generic catch
	        	// below.
	        	throw ex;
			} catch (Exception ex) {
				log.warn("Unable to get signature finger print (Reason : "+ex.getMessage()+")");
				log.debug("Unable to get signature finger print",ex);
	            throw new EvaluatorException("Unable to get signature finger print, reason : "+ex.getMessage());
	        }
    	}
    	return fingerPrint;
    }
    /**
     * Get the matching log events for this log query
     * @param logQuery
     * 		the query to match events
     * @return an array of matched log events
     */
    public Object fetchLogEvents(Object logQuery) {
    	// Starts empty, so a null or undefined query, or a result without events, gives an empty
    	// script array.
    	List<LogEvent> logs = new Vector ();
    	if (logQuery != null && !(logQuery instanceof Undefined)) {
	    	try {
	    		Object javaObj = Definitions.toJavaObject(logQuery);
	        	if (javaObj instanceof LogQuery) {
	        		LogQueryResult result = factory.getLogFactory().fetchLogEvents((LogQuery)javaObj);
	        		if (result != null && result.getLogEvents() != null) {
	        			logs = result.getLogEvents();
	        		} 
	        	} else {
	        		throw new EvaluatorException("Parameter 'logQuery' is not a LogQuery");   
	        	}
	        } catch (EvaluatorException ex) {
	        	// Keeps the "not a LogQuery" message from being wrapped by the generic catch
	        	// below.
	        	throw ex;
			} catch (Exception ex) {
				log.warn("Unable to get log events for query (Reason : "+ex.getMessage()+")");
				log.debug("Unable to get log events for query",ex);
	            throw new EvaluatorException("Unable to get log events for query, reason : "+ex.getMessage());
	        }
    	}
    	return Definitions.newScriptableObject(this,logs.toArray());
    }
 }
