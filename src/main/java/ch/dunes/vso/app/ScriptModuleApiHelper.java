/*
 * Registers scripting API metadata from the server factory into the shared default ApiDatasource.
 * SDK modules are built by parsing each module info's XML documentation. Script modules become one
 * ObjectDescription per root category, whose methods carry a generated autocompletion snippet,
 * parameter types and a return type. Exceptions are printed rather than thrown, so registration is
 * best effort and callers are never told of a failure.
 */
package ch.dunes.vso.app;

import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.ParameterDescription;
import ch.dunes.scripting.api.ReturnType;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.xml.ApiXmlReader;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.api.view.ApiDatasource;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ScriptModuleApiHelper {


    public static void defineDefaultSDKModuleInApi(IVSOFactory factory){
        try {
            // A RemoteException or DunesServerException from this call, or a null result, means
            // that no SDK module is registered at all.
            ModuleInfo[] mis = factory.getAllModuleInfo();
            if (mis != null){
                for (int i = 0; i < mis.length; i++) {
                    ModuleInfo mi = mis[i];
                    String xmlContent = mi.getXmlDocumentation();
                    // Module infos without XML documentation are skipped; a failure while parsing
                    // or registering one module is printed, and the loop moves on to the next.
                    if (xmlContent != null){
                        try {
                            SDKModule module  = ApiXmlReader.readSDKModule(mi.getModuleName(), xmlContent);
                            module.setDescrption(mi.getModuleDescription());
                            module.setVersion(mi.getModuleVersion());
                            module.setIcon(ModuleInfoHelper.getModuleIcon(mi));
                            ApiDatasource.getDefaultApiDatasource().addSDKModule(module);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        }
        
    }

    public static void defineDefaultScriptModuleInApi(IVSOFactory factory){
        // Delegates to the reader variant, with the default ApiDatasource as the target.
        defineScriptModuleInApiReader(factory, ApiDatasource.getDefaultApiDatasource());
    }

	private static void defineScriptModuleInApiReader(IVSOFactory factory, ApiDatasource reader) {
        try {
            // All descriptions are built before any is added, so a failure anywhere while building
            // leaves the reader unchanged.
            Collection<ObjectDescription> moduleDescriptions = getScriptModuleObjectDescription(factory);
            reader.addObjectDescriptions(moduleDescriptions);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    
    /**
     * Returns an empty Vector when the factory reports no root categories; categories whose module
     * collection is null are left out, while an empty collection still yields a module description
     * with no methods.
     */
    public static Collection<ObjectDescription> getScriptModuleObjectDescription(IVSOFactory factory) throws RemoteException, DunesServerException{

        Collection<ObjectDescription> actionsDescrption = new Vector<ObjectDescription>();
        Collection<ScriptModuleCategory> categories = factory.getRootScriptModuleCategorys();
        if (categories != null){
        	for (ScriptModuleCategory category: categories) {
            	String moduleName = category.getName();
                Collection all = category.getScriptModules();
                if (all != null){
                    ObjectDescription moduleDescription = new ObjectDescription(moduleName);
                    moduleDescription.setType(ObjectDescription.TYPE_MODULE);
                    moduleDescription.setDescrption("All Actions available in module : "+moduleName);
                    Iterator iter = all.iterator();
                    while (iter.hasNext()) {
                        StringBuffer sampleCode = new StringBuffer();
                        ScriptModule sm = (ScriptModule) iter.next();


                        // For example, category "util" with module "sum" taking a and b gives
                        // System.getModule("util").sum(<|>a,b); a comma is written only while
                        // another parameter follows, so a module without parameters gives
                        // sum(<|>).
                        sampleCode.append("System.getModule(\""+moduleName+"\")."+sm.getName()+"(<|>");
                        // The parameter collection must not be null; it is walked twice, first as
                        // IParameter for the snippet names and then as ScriptModuleParameter for
                        // the declared types.
                        Collection list = sm.getParameters();
                        Iterator iterList = list.iterator();
                        while (iterList.hasNext()) {
                            IParameter  par = (IParameter ) iterList.next();
                            sampleCode.append(""+par.getName());
                            if (iterList.hasNext()){
                                sampleCode.append(",");
                            }
                        }
                        sampleCode.append(")");

                        MethodDescription md = new MethodDescription(sm.getName());
                        md.setAutocompletionCode(sampleCode.toString());
                        ReturnType ret = new ReturnType();

                        ret.setType(sm.getResultType());
                        // The return type falls back to "No description" when the module has none,
                        // but the method description below receives the raw value, which may be
                        // null.
                        if (sm.getDescription() != null){
                            ret.setDescrption(sm.getDescription());
                        }else{
                            ret.setDescrption("No description");
                        }

                        md.setReturnType(ret);
                        md.setDescrption(sm.getDescription());
                        Collection params = sm.getParameters();
                        Iterator iterator = params.iterator();
                        while (iterator.hasNext()) {
                            ScriptModuleParameter param = (ScriptModuleParameter) iterator.next();
                            ParameterDescription pd = new ParameterDescription(param.getName());
                            pd.setType(param.getType());

                            md.addParameter(pd);
                        }
                        moduleDescription.addMethod(md);
                        
                    }
                    // Added once per category, after all of its modules have been turned into
                    // methods.
                    actionsDescrption.add(moduleDescription);
                }
			}
		}
		return actionsDescrption;
    }
}
