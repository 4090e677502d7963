/*
 * Runs a script action on the server. It converts the caller's string-form arguments into script
 * properties in the module's parameter order, executes the script as a function under the factory
 * user's input token, and turns the first returned property back into a StringRepresentation.
 */
package ch.dunes.model.util;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.scripting.common.ScriptLauncherHelper;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.DunesServerException;

import java.util.Iterator;

import org.jboss.logging.Logger;

public class ServerActionHelper {
	private static Logger log = Logger.getLogger( ServerActionHelper.class );
	
	private ServerActionHelper() {
		
	}
	
	public static StringRepresentation executeServerAction(IVSOFactory factory, ScriptModule sm, String script,  
			StringRepresentation[] args, int timeoutInSec, 
			boolean withAuthorization, 
			String actionFullName) throws Exception{

			StringRepresentation result = null;
			String functionName = "_f";

			String profiledName = String.valueOf(sm.getActionPurpose());
			
			try {
				// Conversion runs in server mode, restricted to authorized objects when
				// withAuthorization is true.
				ConvertorContext convertorCtx = new ConvertorContext(ConvertorContext.Mode.Server);
				convertorCtx.setAuthorizedOnly(withAuthorization);
				
				// Stays null when the module has no parameter list, and the script then gets no
				// arguments.
				ScriptProperty[] actionArgs = null;
				if (sm.getParameters() != null) {
					actionArgs = new ScriptProperty[sm.getParameters().size()];
					Iterator<ScriptModuleParameter> iter = sm.getParameters().iterator();
					int ii = 0;
					while (iter.hasNext()) {
						ScriptModuleParameter param = iter.next();
						Object val = null;
						// Arguments pair with parameters by position. With three parameters and
						// two arguments, the third parameter gets null; extra arguments are
						// ignored.
						if (args != null && ii < args.length) {
							val = args[ii].fetchObjectValue(factory, convertorCtx);
						} 
						// A module passed as an argument is registered with the factory; one that
						// is already registered is passed on as is.
						if (val instanceof ScriptModule) {
							try {
							    ((ScriptModule)val).register(factory);
							} catch (AlreadyRegisteredException ex) {
			
							}
						} 					
						actionArgs[ii] = ScriptProperty.createScriptProperty(param.getName(), 
								val
								);
						ii++;
					}
				}
				log.debug("Executing action '" + actionFullName + "'");
				ScriptProperty[] res = null; 
				// A void action asks for no outputs. Any other action asks for one named output,
				// which is read back at index 0.
				if ("void".equalsIgnoreCase(sm.getResultType())) {
					res = ScriptLauncherHelper.executeFunction(factory.getVSOUser().getInputUserToken(),
							script,
							actionArgs,
							null, functionName, actionFullName, sm.getId());
				} else {
					res = ScriptLauncherHelper.executeFunction(factory.getVSOUser().getInputUserToken(),
							script,
							actionArgs,
							new String[] {"_retVal"} , functionName, actionFullName, sm.getId());
				}
				
				// No outputs gives a null result, as does the marker value.
				if (res != null && res.length > 0) {
					if ("__NULL__".equals(res[0].value)) { // special value for a null result
						result = null;
					} else {
						result = new StringRepresentation(res[0].type, res[0].value);
					}
				}
				return result;
			} catch (DunesServerException ex) {
				throw ex;
			}	
	
	}
}
