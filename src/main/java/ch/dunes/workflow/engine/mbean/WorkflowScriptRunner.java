/*
 * Runs the JavaScript of one workflow item, either a plain script or a condition, for a workflow
 * token. execute looks up the token's WorkflowHandler through JNDI, builds a child scope under the
 * handler's main scripting object and installs a debugger or a plain runner. It then nulls the
 * out-bound variables, loads the in-bound ones from the token's attributes (through the handler's
 * attribute cache), runs the script and writes the out-bound variables back into the attributes.
 * On failure the message goes to the exception-binding attribute and is rethrown as
 * ScriptExecutionException. In every case the finally block detaches and cleans the root scope.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.server.script.DebugVariable;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.scripting.server.script.ScriptingDebugger;
import ch.dunes.scripting.server.script.ScriptingRunner;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

public class WorkflowScriptRunner {

	private static final transient DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");


	private WorkflowItemRunnable m_workflowItemRunnable;
	private String m_scriptInfo;
	/**
	 * Filled by the first successful getWorkflowHandler call and reused after that; it is not
	 * keyed by token, so a later call with another token gets the same handler.
	 */
	private WorkflowHandler workflowHandler;
	protected Logger log = Logger.getLogger(getClass());

	public WorkflowScriptRunner(WorkflowItemRunnable wiRunnable, String info) {
		m_workflowItemRunnable = wiRunnable;
		m_scriptInfo = info;
	}

	public String getUnitInfo() {
		return m_scriptInfo;
	}

	public void callSimpleScript(MainScriptingObject root, String content) throws JavaScriptException {
		// Null or empty content runs nothing, and m_scriptInfo is passed as the script
		// description.
		if (content != null && content.length() > 0)
			root.executeScript(content, m_scriptInfo);
		else
			log.debug("Empty script, nothing to execute.");
	}

	public WorkflowHandler getWorkflowHandler(WorkflowToken token) throws ScriptExecutionException {
		// The lookup runs only while no handler is cached, so a failed lookup leaves the field
		// null and the next call tries again.
		if ( workflowHandler == null) {
			try {
				InitialContext ctx = new InitialContext();
				Object ref = ctx.lookup("java:/dunes/WorkflowEngine");
				IWorkflowEngine workflowEngine = (IWorkflowEngine) PortableRemoteObject.narrow(ref, IWorkflowEngine.class);
				workflowHandler = workflowEngine.getWorkflowHandler(token.getId());
				// A null handler from the engine counts as a failure, and nothing is cached.
				if ( workflowHandler == null)
					throw new ScriptExecutionException("Unable to find WorkflowHandler for this token");
			} catch (NamingException e) {
				log.error("Unable to get Context",e);
				// Only the NamingException's message is carried into the new exception; the cause
				// itself is logged here.
				throw new ScriptExecutionException("Unable to get Context: " + e.getMessage());
			}
		}
		return workflowHandler;
	}

	public boolean callConditionScript(MainScriptingObject root, String content) throws JavaScriptException {
		// Defaults to true, so empty content passes the condition.
		boolean result = true;
		if (content != null && content.length() > 0) {
			Object ret = root.executeConditionFunction(content, m_scriptInfo);
			// A non-Boolean return, such as null or a string, is only logged, and the condition
			// still counts as passed.
			if (ret instanceof Boolean) {
				result = ((Boolean) ret).booleanValue();
			} else
				log.debug("Condition RETURN  : " + ret);
		}
		return result;
	}

	/**
	 * Execution of script & condition.
	 * 
	 * @param token :
	 *            the workflow token the script runs for
	 * @return the boolean result of a condition, true for a plain script
	 * @exception ScriptExecutionException
	 *                if any exception occurred during the execution.
	 * @see ScriptableObject
	 */
	public boolean execute(WorkflowToken token) throws ScriptExecutionException {
		// Changed only by a condition item whose function returns a Boolean; plain scripts always
		// return true.
		boolean result = true;
		boolean shouldClear = false;
		// The caller must already have entered a Rhino Context on this thread, because the
		// debugger is installed on it below.
		if (Context.getCurrentContext() == null)
			throw new ScriptExecutionException("Current context no created by WorkflowHandler!");
		log.debug("Executing script : DESC : " + m_scriptInfo);

		String tokenId = token.getId();

		MainScriptingObject rootScriptingObject = getWorkflowHandler(token).getMainScriptingObject();
		// A fresh child scope for each run, named by the token id and parented to the handler's
		// shared root scope.
		MainScriptingObject localRootJS = new MainScriptingObject(rootScriptingObject.getFactory(), token.getId(), MainScriptingObject.MODE_WORKFLOW,
				rootScriptingObject);
		boolean inDebugMode = false;
		// Any failure while reading the debug flag is treated as not debugging.
		try {
			inDebugMode = getWorkflowHandler(token).getVSOFactory().isInDebugMode();
		} catch (Exception ex) {
			inDebugMode = false;
		}
		if (inDebugMode) {
			Context.getCurrentContext().setDebugger(new ScriptingDebugger(), tokenId);
		} else {
			Context.getCurrentContext().setDebugger(new ScriptingRunner(), tokenId);
		}
		localRootJS.setDunesObjectType("Workflow");
		localRootJS.setDunesObjectId(m_workflowItemRunnable.getWorkflow().getId());
		localRootJS.setElementName(m_workflowItemRunnable.getName());
		localRootJS.setWorkflowTokenId(tokenId);
		// In debug mode, the debug variables list every bound name: the in, out and exception
		// bindings plus "workflow".
		if (inDebugMode) {
			// Debug only
			localRootJS.setDebugVariables(retrieveBindings());
		}
		// The token goes on the shared root scope, not the local one, so scripts see it as the
		// variable "workflow".
		rootScriptingObject.setExternalProperty("workflow", token);
		rootScriptingObject.setEvaluatingScript(true);
		// This links the local scope into the root; the finally block undoes it together with the
		// evaluating flag.
		rootScriptingObject.setSubScope(localRootJS);
		localRootJS.setVSOFactoryClient(getWorkflowHandler(token).getVSOFactory());
		rootScriptingObject.setVSOFactoryClient(getWorkflowHandler(token).getVSOFactory());
		try {
			// An encoding failure is only logged, and the origin URI stays unset.
			localRootJS.setOriginUri(URIGenerator.toUri(token));
		} catch (UnsupportedEncodingException e) {
			log.debug("Execute exception (URIGenerator)", e);
		}

		
		IdStack wfStack = new IdStack(token.getWfExecutionStack());
		// Log lines from this run are tagged with the first id on the token's execution stack.
		localRootJS.setLogIdentifier(wfStack.getFirstStackId());

		String desc = m_scriptInfo;
		// Fallback label when no info was given, for example "Workflow:Backup / Copy files
		// (item3)".
		if (desc == null)
			desc = "Workflow:" + m_workflowItemRunnable.getWorkflow().getName() + " / " + m_workflowItemRunnable.getDisplayName() + " (" + m_workflowItemRunnable.getName() + ")";
		try {
			Object ret;
			// Outputs are nulled before inputs are loaded, so a local name bound both ways starts
			// with the input value.
			createOutputVariables(localRootJS, token);
	
			populateInputBinding(localRootJS, token);

			String script = m_workflowItemRunnable.getScriptContent();
			// Condition items run as a condition function; any other runnable runs as a plain
			// script.
			if (m_workflowItemRunnable instanceof WorkflowItemCondition) {
				ret = localRootJS.executeConditionFunction(script, desc );
				if (ret instanceof Boolean)
					result = ((Boolean) ret).booleanValue();
			} else
				localRootJS.executeScript(script, desc);
			// Reached only when the script completed, so a failed script writes none of its
			// outputs.
			populateOutputBinding(localRootJS, token);
			

		} catch (ScriptInterruptedException ex) {
			// Interruptions propagate unchanged, with no exception binding and no report.
			throw ex;
		} catch (Exception ex) {
			// Only an item that does not catch exceptions marks the token and reports the error;
			// the exception binding below is filled either way.
			if ( !m_workflowItemRunnable.isExceptionCatched()) {
				token.getAttributeStacks();
				token.setException(ex.getMessage()); 
				getWorkflowHandler(token).getMainScriptingObject().reportUncatchedException(desc,ex);
			}
			populateExceptionBinding(ex.getMessage(), token);
			log.debug("Execute exception", ex);
			// Only the message is kept; the original cause is logged just above.
			throw new ScriptExecutionException(ex.getMessage());
		} finally {
			// These steps run even on failure, so the shared root scope never keeps this run's
			// sub-scope or flag.
			rootScriptingObject.setSubScope(null);
			rootScriptingObject.setEvaluatingScript(false);
			rootScriptingObject.clean();
		}
		log.debug("Done executing script ");
		return result;
	}

	/**
	 * For each out binding that is not explicitly unbound and whose local name exists in the
	 * scope, the value goes into the handler cache under its export name. It is also converted to
	 * text for every attribute in the current stack with that name. The attributes are stored
	 * once, after the loop.
	 */
	private void populateOutputBinding(MainScriptingObject context, WorkflowToken token) throws ConvertorException {
		Collection attributes = token.getCurrentAttributeStack();
		if (m_workflowItemRunnable.getOutBinding() != null && attributes != null) {
			WorkflowHandler wfHandler = null;
			try {
				wfHandler = getWorkflowHandler(token);
			} catch (ScriptExecutionException see) {
				// A missing handler only disables the cache; attribute values are still written.
				log.warn("Unable to get Workflow Handler, Cache will be ignored");
				log.debug("Unable to get Workflow Handler, Cache will be ignored", see);
			}
			for (Iterator iterator = m_workflowItemRunnable.getOutBinding().iterator(); iterator.hasNext();) {
				BindingElement element = (BindingElement) iterator.next();
				if (!element.isExplicitlyNotBound() && ScriptableObject.hasProperty(context, element.getLocalName())) {
				    Object other = ScriptableObject.getProperty(context, element.getLocalName());
					ConvertorContext convertorCtx = new ConvertorContext(ConvertorContext.Mode.Server);
					if (wfHandler != null)
						wfHandler.setAttributeToCache(element.getExportName(), other);

					for (Iterator iter = attributes.iterator(); iter.hasNext();) {
						WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
						if (att.getName().equals(element.getExportName())) {
							String converted = AttributesConverterHelper.convertObjectToAttributeValue(other, att.getType(), convertorCtx);
							att.setValue(converted);
						}
					}
				}
			}
			token.storeAttributes();
		}
	}

	/**
	 * For each pair of attribute and out binding, the local name is nulled when the binding is
	 * unbound or exports to that attribute. The name is recorded for every pair, so 3 attributes
	 * and 2 bindings give 6 entries, with repeats. With no attributes, nothing is nulled.
	 */
	private String[] createOutputVariables(MainScriptingObject localContext, WorkflowToken token) throws ConvertorException {

		Collection attributes = token.getCurrentAttributeStack();
		if (m_workflowItemRunnable.getOutBinding() != null && attributes != null) {
			Vector<String> addedInput = new Vector<String>();
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();

				for (Iterator iterator = m_workflowItemRunnable.getOutBinding().iterator(); iterator.hasNext();) {
					BindingElement bindingElement = (BindingElement) iterator.next();
					String expName = bindingElement.getExportName();
					if (null == expName || bindingElement.isExplicitlyNotBound()) {
						localContext.setProperty(bindingElement.getLocalName(), null);
					} else if (expName.equals(att.getName())) {
						localContext.setProperty(bindingElement.getLocalName(), null);
					}
					addedInput.add(bindingElement.getLocalName());
				}
			}
			return addedInput.toArray( new String[0]);
		}
		return new String[0];
	}

	/**
	 * Each in binding that exports to an attribute takes that attribute's value: first from the
	 * handler cache, otherwise converted from its text and then cached. Unbound ones are set to
	 * null, and a null attribute value gives a null variable. Names are recorded per attribute and
	 * binding pair, as in createOutputVariables.
	 */
	private String[] populateInputBinding(MainScriptingObject context, WorkflowToken token) throws ConvertorException {

		Collection attributes = token.getCurrentAttributeStack();
		if (m_workflowItemRunnable.getInBinding() != null && attributes != null) {
			WorkflowHandler wfHandler = null;
			try {
				wfHandler = getWorkflowHandler(token);
			} catch (ScriptExecutionException see) {
				log.warn("Unable to get Workflow Handler, Cache will be ignored");
				log.debug("Unable to get Workflow Handler, Cache will be ignored", see);
			}
			Vector<String> addedInput = new Vector<String>();
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();

				for (Iterator iterator = m_workflowItemRunnable.getInBinding().iterator(); iterator.hasNext();) {
					BindingElement bindingElement = (BindingElement) iterator.next();
					String expName = bindingElement.getExportName();
					if (null == expName || bindingElement.isExplicitlyNotBound()) {
						context.setProperty(bindingElement.getLocalName(), null);
					} else if (expName.equals(att.getName())) {
						String sValue = att.getValue();
						if ( sValue != null) {
							Object value = null;
							try {
								if (wfHandler != null)
									value = wfHandler.getAttributeFromCache(att.getName());
								if (value == null) {
									log.debug("Fetching " + att.getName());
									// If no handler can be found, this call throws
									// ScriptExecutionException, which is caught below, so this
									// variable is skipped.
									value = AttributesConverterHelper.convertAttributeValueToObject(sValue, att.getType(), getWorkflowHandler(token).getVSOFactory());
									if (wfHandler != null)
										wfHandler.setAttributeToCache(att.getName(), value);
								}
								context.setExternalProperty(bindingElement.getLocalName(), value);
							} catch (ScriptExecutionException e) {
								// A failed load leaves the variable as it was and does not stop
								// the other bindings.
								log.warn("Unable to load object for " + att.getName(), e);
							}
						} else {
							context.setProperty(bindingElement.getLocalName(), null);
						}
					}
					addedInput.add(bindingElement.getLocalName());
				}
			}
			return addedInput.toArray(new String[0]);
		}
		return new String[0];
	}

	/**
	 * Writes the message into the first attribute whose name matches the exception binding, caches
	 * it and stores the attributes. When no attribute matches, nothing is stored.
	 */
	private void populateExceptionBinding(String exMessage, WorkflowToken token) {
		Collection attributes = token.getCurrentAttributeStack();
		if (m_workflowItemRunnable.getExceptionBindingName() != null && attributes != null) {
			WorkflowHandler wfHandler = null;
			try {
				wfHandler = getWorkflowHandler(token);
			} catch (ScriptExecutionException see) {
				log.warn("Unable to get Workflow Handler, Cache will be ignored");
				log.debug("Unable to get Workflow Handler, Cache will be ignored", see);
			}
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
				if (att.getName().equals(m_workflowItemRunnable.getExceptionBindingName())) {
					if (wfHandler != null)
						wfHandler.setAttributeToCache(att.getName(), exMessage);
					att.setValue(exMessage);
					token.storeAttributes();
					// Only the first match is written.
					return;
				}
			}
		}
	}

	/**
	 * Only used in debug mode.
	 * @return the in, out and exception bindings plus the "workflow" variable, as debug variables
	 */
	private List<DebugVariable> retrieveBindings() {
		// Entries are added in order (in bindings, out bindings, exception binding, then
		// "workflow"), and each group is tagged with its own integer code.
		List<DebugVariable> bindings = new Vector<DebugVariable>();
		if (m_workflowItemRunnable.getInBinding() != null) {
			for (Iterator iterator = m_workflowItemRunnable.getInBinding().iterator(); iterator.hasNext();) {
				BindingElement bindingElement = (BindingElement) iterator.next();
				bindings.add(new DebugVariable(bindingElement.getLocalName(), 1));
			}
		}
		if (m_workflowItemRunnable.getOutBinding() != null) {
			for (Iterator iterator = m_workflowItemRunnable.getOutBinding().iterator(); iterator.hasNext();) {
				BindingElement bindingElement = (BindingElement) iterator.next();
				bindings.add(new DebugVariable(bindingElement.getLocalName(), 2));
			}
		}
		if (m_workflowItemRunnable.getExceptionBindingName() != null)
			bindings.add(new DebugVariable(m_workflowItemRunnable.getExceptionBindingName(), 3));
		bindings.add(new DebugVariable("workflow", 5));
		return bindings;
	}

}
