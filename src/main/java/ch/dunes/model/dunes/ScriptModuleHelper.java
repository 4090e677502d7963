/*
 * Gathers static helpers for script modules: registering type names for URI conversion, writing a
 * parameter collection to a small XML form and reading it back, checking for name clashes inside a
 * category, copying one module into another, and splitting a full module name. Parameters travel
 * as <parameters><param n="name" t="type">description</param>...</parameters>.
 * getXmlParameterFromString parses that form with ParameterReader, which numbers parameters by
 * their order in the document. Type registration happens once, when the class is first
 * initialized.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.CollectionCopyHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.xml.BasicXmlReader;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>
 * Util for script modules.
 * </p>
 * 
 */
public class ScriptModuleHelper {

    /**
	 * Task.
	 */
	public static final String TYPE_TASK = "Task";   
	
	/**
	 * Policy.
	 */
	public static final String TYPE_POLICY = "Policy";

	/**
	 * Workflow.
	 */
	public static final String TYPE_WORKFLOW = "Workflow";
	
	/**
	 * Action.
	 */
	public static final String TYPE_ACTION = "Action";   
	
	/**
	 * Module.
	 */
	public static final String TYPE_MODULE = "Module";
	

	/**
	 * Void.
	 */
	public static final String TYPE_VOID = "void";
	
	static {
		// Each call maps a type name to a model class in the shared TypeConverter. The block runs
		// once at class initialization, so these mappings exist only after something has touched
		// this class; calling the empty init() is enough to trigger it.
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_TASK, Task.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_POLICY, Policy.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_WORKFLOW, Workflow.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_MODULE, ScriptModuleCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_ACTION, ScriptModule.class);		
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowCategory", WorkflowCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplate", PolicyTemplate.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplateCategory", PolicyTemplateCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Package", ch.dunes.model.pkg.Package.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WebView", WebView.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowToken", WorkflowToken.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElementCategory", ConfigurationElementCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElement", ConfigurationElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ResourceElementCategory", ResourceElementCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ResourceElement", ResourceElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationElement", AuthorizationElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationReference", AuthorizationReference.class);
		TypeConverter.getSharedConverter().registerForURIConversion("LogEvent", LogEvent.class);
	}

    /**
     * static init that should be called at least once, to make sure that the type mapping is initialized.
     */
    public static void init() {
        // nothing to do...
    }
	
	/**
	 * util has only static methods.
	 */
	private ScriptModuleHelper() {
	}

    /**
     * Method isolating the xml format for parameters
     * @param parameters
     * 		Collection of ScriptModuleParameter
     * @return
     * 		String version of ScriptModuleParameter
     */
    public static String getXmlStringForParameters(Collection parameters) {
        // A null collection gives "<parameters></parameters>"; each element must be a
        // ScriptModuleParameter or the cast throws ClassCastException.
        StringBuffer xmlBuffer = new StringBuffer();
        xmlBuffer.append("<parameters>");
        if (parameters != null) {
            Iterator itParams = parameters.iterator();
            while (itParams.hasNext()) {
                ScriptModuleParameter oParam = (ScriptModuleParameter) itParams.next();
                xmlBuffer.append(getXmlParameter(oParam));
            }
        }

        xmlBuffer.append("</parameters>");
        return xmlBuffer.toString();
    }

    /**
     * Method isolating the xml format for a ScriptModuleParameter
     * @param oParam
     *      A ScriptModuleParameter to convert to string
     * @return
     *      The ScriptModuleParameter as a String
     */
    public static String getXmlParameter(ScriptModuleParameter oParam) {
        StringBuffer xmlBuffer = new StringBuffer();
        // Name and type are escaped for double quoted attributes; a null name or type is written
        // as the text "null" because escapeAttribute goes through String.valueOf.
        xmlBuffer.append("<param n=\"" + escapeAttribute(oParam.getName()) + "\" t=\"" + escapeAttribute(oParam.getType()) + "\">");
        // A null description writes no CDATA section, so on reading back the parameter's
        // description becomes an empty string rather than null.
        if (oParam.getDescription() != null) {
            xmlBuffer.append("<![CDATA[");
            // a "]]>" inside the description would end the CDATA section early
            xmlBuffer.append(oParam.getDescription().replace("]]>", "]]]]><![CDATA[>"));
            xmlBuffer.append("]]>");
        }
        xmlBuffer.append("</param>");
        return xmlBuffer.toString();
    }

    /**
     * Escape a value for use inside a double quoted xml attribute.
     */
    private static String escapeAttribute(String value) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time; for example a"b&c becomes a&quot;b&amp;c.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Method convert a string containing some parameters in xml to a Collection of ScriptModuleParameter
     * @param xmlStringParam
     *      String containing parameter stored in xml
     * @return
     *      A Vector of ScriptModuleParameter
     */
    public static Vector getXmlParameterFromString(String xmlStringParam) {
        // A new reader per call keeps the parsing state of one call apart from any other.
        ParameterReader parserHandler = new ParameterReader();
        return parserHandler.parseString(xmlStringParam);
    }
    
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, ScriptModule oSM) throws RemoteException, DunesServerException {
    	
    	// Returns true only when the module's category already holds a module with this name whose
    	// id differs from oSM's by ObjectCompare.equals; a match with the same id is oSM itself.
    	int sameName = -1;
    	
    	ScriptModuleCategory omyCat = oSM.getScriptModuleCategory();
    	ScriptModule scriptModule = null;
    	// Without a category there is nothing to search, so the result stays false.
    	if (omyCat != null) scriptModule = omyCat.getScriptModuleWithName(name);
    	
    	if (scriptModule != null) {
    		if (oSM == null) sameName = 1;
    		if (!ObjectCompare.equals(scriptModule.getId(), oSM.getId())) {
    			sameName = 1;
    		}
    	}
    	
    	return (sameName == 1);
    	
    }
    
    /**
     * Method clone a Script Module
     * @param sModToClone
     *  	Script module to clone
     * @param newName
     * 		New script module name
     * @return
     * 		A ScriptModule
     */
    public static ScriptModule cloneScriptModule(ScriptModule sModToClone, String newName) {
    	
        ScriptModule oNewScriptModule = new ScriptModule(null, null); 
            
        oNewScriptModule.initScriptModuleContent();
        
    	cloneScriptModule(sModToClone, oNewScriptModule);
    	
    	// Set after the copy, since the copy overwrites the target's name with the source's.
    	oNewScriptModule.setName(newName);

        return oNewScriptModule;
        
    }
    
	/**
	 * Method clone a Script Module
	 * 
	 * @param sModToClone
	 *            Source script module
	 * @param targetModule
	 *            Target Script module
	 */
	public static void cloneScriptModule(ScriptModule sModToClone, ScriptModule targetModule) {

		
	
		targetModule.setName(sModToClone.getName());
		targetModule.setDescription(sModToClone.getDescription());
		targetModule.setMode(sModToClone.getMode());
		
		// Parameters pass through CollectionCopyHelper.deepCopy, while the other values below are
		// handed over as the source's getters return them.
		Collection params = CollectionCopyHelper.deepCopy(sModToClone.getParameters());
		targetModule.setParameters(params);

		targetModule.setResultType(sModToClone.getResultType());
		targetModule.getScriptModuleContent().setObfuscationOwner(sModToClone.getScriptModuleContent().getObfuscationOwner());
		targetModule.getScriptModuleContent().setScript(sModToClone.getScriptModuleContent().getScript());
		targetModule.setVersion(sModToClone.getVersion());
		targetModule.setAllowedOperations(sModToClone.getAllowedOperations());

		// The history is rebuilt from the source's XML into a new VersionHistory with a null id,
		// so the target never shares the source's history object; the source must have a history,
		// or this line throws NullPointerException.
		VersionHistory versionHistory = VersionHistory.newWithXmlContent(sModToClone.getVersionHistory().getXmlContent());
		targetModule.setVersionHistory(versionHistory);

	}

	/**
	 * Find a script module for a given category name and task name
	 * 
	 * @param finder finder
	 * @param categoryName category name
	 * @param taskName task name
	 * @return script module object returned by the finder
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public static Object findScriptModule(IDunesObjectFinder finder, String categoryName, String taskName) 
													throws RemoteException, DunesServerException {		
		// Passes the arguments straight to the finder; no lookup or caching happens here.
		return  finder.getScriptModule(categoryName, taskName);		
	}
	
	/**
	 * Split a full script module name at its last dot
	 * 
	 * @param fullScriptModuleName
	 * 		full script module name
	 * @return String array containing the script module and the action names.
	 */
	public static String[] extractModuleAndAction(String fullScriptModuleName) {

		// Splits at the last dot, so "a.b.c" gives {"a.b", "c"}; a name without a dot makes pos
		// -1, and substring then throws.
		int pos = fullScriptModuleName.lastIndexOf('.');
		String moduleName = fullScriptModuleName.substring(0, pos);
		String action = fullScriptModuleName.substring(pos+1);
		return new String[]{moduleName, action};
	}

    /**
     * Reader use to read a Vector of ScriptModuleParameter form an xml
     */
    private static class ParameterReader extends BasicXmlReader {
        /**
         * currentParameter and currentDesc are non-null only between a param's start and end tags,
         * which is how characters knows whether to keep text.
         */
        ScriptModuleParameter currentParameter;
        Vector currentVector;
        /**
         * Zero-based index handed to each new parameter and advanced after each completed param,
         * so document order becomes parameter order.
         */
        int pos = 0;
        StringBuffer currentDesc;

        public Vector parseString(String xmlStringParam) {
            if (xmlStringParam == null)
                throw new NullPointerException("xml string is null");
            // An empty string returns an empty Vector without parsing, while null throws; anything
            // else is parsed and the Vector filled by the callbacks is returned.
            if (xmlStringParam.length() == 0) {
                Logger.getLogger(ScriptModuleHelper.class).debug("Empty xml String : ScriptModuleHelper.ParameterReader.parseString()");
                return new Vector();
            }
            parseWithContent(xmlStringParam);
            return currentVector;
        }

        protected void processStartElement(String name, Attributes atts) throws SAXException {
            if (name.equals("param")) {
                String sParamName = atts.getValue("n");
                String sParamType = atts.getValue("t");
                // A missing n or t attribute leaves the name or type null.
                currentParameter = new ScriptModuleParameter(pos, sParamName, sParamType);
                currentDesc = new StringBuffer();
            }
        }

        protected void processEndElement(String name) throws SAXException {
            if (name.equals("param")) {
                // All character data seen inside the param becomes the description, whitespace
                // included; a param with no content gets "".
                currentParameter.setDescription(currentDesc.toString());
                currentVector.add(currentParameter);
                currentParameter = null;
                pos++;
                currentDesc = null;
            }
        }

        protected void postProcessDocument() throws SAXException {
            currentParameter = null;
        }

        protected void preProcessDocument() throws SAXException {
            // Resets the result and the position at the start of each document, so parameters from
            // an earlier parse are never carried over.
            currentVector = new Vector();
            pos = 0;
        }

        public void characters(char[] chars, int start, int length) throws SAXException {
            if (currentDesc != null) {
                // SAX may deliver one run of text in several chunks, so the chunks are appended
                // rather than assigned.
                currentDesc.append(chars, start, length);
            }
        }
    }
}
