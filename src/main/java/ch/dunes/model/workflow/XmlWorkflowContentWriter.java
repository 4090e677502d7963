/*
 * Turns a Workflow model into one XML document string and can store that string on the workflow's
 * content. getXmlContentFromWorkflow locks the workflow and calls loadContent first. It then
 * writes the root attributes and appends child sections in a fixed order: display name,
 * description, reference types, start position, input and output parameters, attributes, notes,
 * items and, last, the presentation. Each item goes through appendWorkflowItem, which picks a type
 * from the item's class and hands off to the binding, condition, sub-element, script and position
 * helpers. Free text goes into CDATA sections; other values are concatenated in their string form.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * The only field is the static logger, so an instance keeps no state between calls and one writer
 * can serve many workflows.
 */
public class XmlWorkflowContentWriter implements XmlModelWriter {

	protected static Logger s_log = Logger.getLogger(XmlWorkflowContentWriter.class);
	
	/**
	 * Any object that is not a Workflow yields null instead of an exception, so callers must check
	 * the result.
	 */
	public String writeAsXml(Object contentObject)
	{
		if (contentObject instanceof Workflow)
			return getXmlContentFromWorkflow((Workflow)contentObject);
		return null;
	}

	public String getXmlContentFromWorkflow(Workflow myWorkflow) {

		
		StringBuffer result = null;
		
		// Holding the workflow's monitor keeps other code that synchronizes on the same object
		// from changing it between loadContent and the closing tag.
		synchronized (myWorkflow) {
	
			// Content is loaded before any getter below is read, so every section reflects the
			// loaded content.
			myWorkflow.loadContent();	
				
			result = new StringBuffer();
			// The declared encoding only takes effect once the caller turns this String into
			// bytes.
			result.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
			result.append("<workflow ");
			if (myWorkflow.getRootItemName()!=null)
				result.append("root-name=\""+myWorkflow.getRootItemName()+"\" ");
			String tmpObjectName = myWorkflow.getObjectName();
			if (tmpObjectName!=null) {
				// strip characters that would break the XML attribute
				tmpObjectName = tmpObjectName.replaceAll("[\"'&<>]", "");
				// For example, the name Tom's <flow> is written as object-name="Toms flow".
				result.append("object-name=\""+tmpObjectName+"\" ");
			}		
			if (myWorkflow.getId()!=null)
				result.append("id=\""+myWorkflow.getId()+"\" ");
			if (myWorkflow.getVersion()!=null)
				result.append(" version=\""+myWorkflow.getVersion()+"\" ");
			// api-version and restartMode are written on every document, with no null check.
			result.append("api-version=\""+ScriptingConstants.getScriptingVersion()+"\" ");
			if (myWorkflow.getAllowedOperations()!=null)
				result.append("allowed-operations=\""+myWorkflow.getAllowedOperations()+"\" ");
			result.append("restartMode=\""+myWorkflow.getRestartMode()+"\" ");
			result.append(">\n");
			appendDisplayName(result, myWorkflow.getName());
			appendDescription(result, myWorkflow.getDescription());		
			appendReferenceTypes(result, myWorkflow.getReferenceTypes());
			appendPosition(result, myWorkflow.getStartX(), myWorkflow.getStartY());
			// A null list omits the element entirely, while an empty list still yields an empty
			// input pair; the same holds for output below.
			if (myWorkflow.getParameters()!=null) {
				result.append("<input>");
				for (ScriptModuleParameter param : myWorkflow.getParameters()) {
					appendParameter(result, param);
				}
				result.append("</input>");
			}
			if (myWorkflow.getOutParameters()!=null) {
				result.append("<output>");
				for (ScriptModuleParameter outParam : myWorkflow.getOutParameters()) {
					appendParameter(result, outParam);
				}
				result.append("</output>");
			}
			if (myWorkflow.getAttributes()!=null) {
				for (Attribute attribute: myWorkflow.getAttributes() ) {
					appendAttribute(result, attribute);
				}
			}
			if (myWorkflow.getWorkflowNotes()!=null) {
				// The raw collection is cast to Vector<WorkflowNote>, so any element of another
				// type throws ClassCastException when the loop reaches it.
				for (WorkflowNote note : (Vector<WorkflowNote>)myWorkflow.getWorkflowNotes()) {
					appendWorkflowNote(result, note);
				}
			}
			if (myWorkflow.getWorkflowItems()!=null) {
				// Items are written in list order, which is the order a reader will meet them.
				for (int i=0; i<myWorkflow.getWorkflowItems().size(); i++) {
					appendWorkflowItem(result, myWorkflow.getWorkflowItems().get(i));
				}
			}
			// The presentation goes just before the closing tag, written by XmlPresentationWriter.
			result.append(new XmlPresentationWriter().writePresentation(myWorkflow.getPresentation()));
			result.append("</workflow>");
		}
		// result is declared outside the block so it can be returned after the lock is released.
		return result.toString();
		
	}
	
	/**
	 * Name and type go into single-quoted attributes; a description appears only when it is
	 * non-null and non-empty.
	 */
	private void appendParameter(StringBuffer output, ScriptModuleParameter param) {
		output.append("<param ");
		output.append("name='" + param.getName()+ "' ");
		output.append("type='" + param.getType()+ "' ");
		output.append(">\n");
		if (param.getDescription()!=null)
			appendDescription(output, param.getDescription());
		output.append("</param>\n");
	}
	
	/**
	 * conf-id and conf-key appear only when the attribute uses a configuration element; otherwise
	 * the attribute carries only its own value.
	 */
	private void appendAttribute(StringBuffer output, Attribute attribute) {
		output.append("<attrib ");
		output.append("name='" + attribute.getName() + "' ");
		output.append("type='" + attribute.getTypeAsString() + "' ");
		output.append("read-only='" + attribute.isReadOnly() + "' ");
		if (attribute.isUsingConfigurationElement())
		{
			output.append("conf-id=\"" + attribute.getConfigurationElementId() + "\" ");
			output.append("conf-key=\"" + attribute.getConfigurationElementKey() + "\" ");
		}
		output.append(">");
		// The literal text "null" counts as no value, so no value element is written for it.
		if ( attribute.getStringValue()!=null && ! attribute.getStringValue().equals("null") )
		{
			String value = attribute.getStringValue();
			// Text with special characters is encoded by UnicodeHelper first and marked
			// encoded='y' so it can be decoded on reading; plain text gets encoded='n'.
			boolean hasSpecialChars = UnicodeHelper.hasSpecialCharacters(value);
			if (hasSpecialChars)
				value = UnicodeHelper.encodeString(value);
			output.append("<value encoded='" + (hasSpecialChars?'y':'n') + "'>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, value);
			output.append("]]></value>\n");
		}
		if (attribute.getDescription()!=null)
			appendDescription(output, attribute.getDescription());
		output.append("</attrib>\n");
	}
	
	/**
	 * Geometry is always written, color only when set, and the note text goes into a description
	 * element, which is left out when the text is null or empty.
	 */
	private void appendWorkflowNote(StringBuffer output, WorkflowNote note) {
		output.append("<workflow-note ");
		output.append("x='" + note.getGraphX()+ "' ");
		output.append("y='" + note.getGraphY()+ "' ");
		output.append("w='" + note.getGraphWidth()+ "' ");
		output.append("h='" + note.getGraphHeight()+ "' ");
		if (note.getItemColor()!=null)
			output.append("color='" + note.getItemColor()+ "' ");
		output.append(">");
		if (note.getText()!=null)
			appendDescription(output, note.getText());
		output.append("</workflow-note>\n");
	}

	/**
	 * Common attributes come first, then a type attribute from an instanceof chain that stops at
	 * the first matching class; an item matching none of the listed classes gets no type
	 * attribute.
	 */
	private static void appendWorkflowItem(StringBuffer result, WorkflowItem myWorkflowItem) {
		result.append("<workflow-item ");
		result.append("name='" + myWorkflowItem.getName()+ "' ");
		if (myWorkflowItem.getItemColor()!=null)
			result.append("color='" + myWorkflowItem.getItemColor()+ "' ");
		if (myWorkflowItem.getOutName()!=null)
			result.append("out-name='" + myWorkflowItem.getOutName()+ "' ");
		if (myWorkflowItem.getCatchName()!=null)
			result.append("catch-name='" + myWorkflowItem.getCatchName()+ "' ");
		if (myWorkflowItem.getContentMode()!=null)
			result.append("content-mode='" + myWorkflowItem.getContentMode()+ "' ");
		if (myWorkflowItem.getBusinessStatusChange()!=null)
			result.append("business-status='" + myWorkflowItem.getBusinessStatusChange()+ "' ");
		if (myWorkflowItem.getExceptionBindingName()!=null)
			result.append("throw-bind-name='" + myWorkflowItem.getExceptionBindingName()+ "' ");
		if (myWorkflowItem instanceof WorkflowItemTask) {
			WorkflowItemTask theScriptTaskItem = (WorkflowItemTask)myWorkflowItem;
			result.append("type='task' ");
			if (theScriptTaskItem.getScriptModuleName()!=null)
				result.append("script-module='" + theScriptTaskItem.getScriptModuleName()+ "' ");
			if (theScriptTaskItem.getLaunchedWorkflowId()!=null)
				result.append("launched-workflow-id='" + theScriptTaskItem.getLaunchedWorkflowId()+ "' ");
			if (theScriptTaskItem.getInteraction()!=null)
				result.append("interaction='" + theScriptTaskItem.getInteraction()+ "' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemGenericCondition) {
			WorkflowItemGenericCondition theConditionItem = (WorkflowItemGenericCondition)myWorkflowItem;
			result.append("type='condition' ");
			if (theConditionItem.getAltOutName()!=null)
				result.append("alt-out-name='" + theConditionItem.getAltOutName()+ "' ");
			result.append("comparator='" + theConditionItem.getComparator()+ "' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemCustomCondition) {
			WorkflowItemCondition theWorkflowItemCondition = (WorkflowItemCondition)myWorkflowItem;
			result.append("type='custom-condition' ");
			if (theWorkflowItemCondition.getAltOutName()!=null)
				result.append("alt-out-name='" + theWorkflowItemCondition.getAltOutName()+ "' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemLink) {
			WorkflowItemLink theLinkItem = (WorkflowItemLink)myWorkflowItem;
			result.append("type='link' ");
			if (theLinkItem.getLinkedWorkflowId()!=null)
				result.append("linked-workflow-id='" + theLinkItem.getLinkedWorkflowId()+ "' ");
		}		
		else if (myWorkflowItem instanceof WorkflowItemSubElements) {
			result.append("type='multiple' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemInput) {
			result.append("type='input' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemEnd) {
			WorkflowItemEnd theEndItem = (WorkflowItemEnd)myWorkflowItem;
			result.append("type='end' ");
			result.append("end-mode='" + theEndItem.getEndMode() + "' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemWaitingTimer) {
			result.append("type='waiting-timer' ");
		}
		else if (myWorkflowItem instanceof WorkflowItemWaitingEvent) {
			result.append("type='waiting-event' ");
		}
		// The checks after the tag are separate ifs, not else-ifs, so one item can get several
		// sections, e.g. script, bindings and conditions.
		result.append(">\n");
		appendDisplayName(result, myWorkflowItem.getDisplayName());
		if (myWorkflowItem instanceof WorkflowItemRunnable)
			appendScriptContent(result, (WorkflowItemRunnable)myWorkflowItem);
		appendBindings(result, myWorkflowItem);
		if (myWorkflowItem instanceof WorkflowItemGenericCondition)
			appendConditions(result, (WorkflowItemGenericCondition)myWorkflowItem);
		if (myWorkflowItem instanceof WorkflowItemSubElements)
			appendSubElements(result, (WorkflowItemSubElements)myWorkflowItem);
		if (myWorkflowItem instanceof WorkflowItemInput) {
			WorkflowItemInput workflowItemInput = (WorkflowItemInput)myWorkflowItem;
			result.append(new XmlPresentationWriter().writePresentation(workflowItemInput.getPresentation()));
		}
		appendDescription(result, myWorkflowItem.getDescription());
		appendPosition(result, myWorkflowItem.getGraphX(), myWorkflowItem.getGraphY());
		result.append("</workflow-item>\n");		
	}

	/**
	 * Also used for sub-elements; a null binding list omits its wrapper, while an empty one writes
	 * an empty pair.
	 */
	private static void appendBindings(StringBuffer result, WorkflowItem myWorkflowItem) {
		// input binding
		if (myWorkflowItem.getInBinding()!=null) {
			result.append("<in-binding>");
			for (BindingElement binding : myWorkflowItem.getInBinding()) {
				appendBindingElement(result, binding);
			}
			result.append("</in-binding>");
		}			
		// output binding
		if (myWorkflowItem.getOutBinding()!=null) {
			result.append("<out-binding>");
			for (BindingElement binding : myWorkflowItem.getOutBinding()) {
				appendBindingElement(result, binding);
			}
			result.append("</out-binding>");
		}
	}
	
	private static void appendConditions(StringBuffer result, WorkflowItemGenericCondition theConditionItem) {
			// conditional transitions
			if (theConditionItem.getConditions()!=null) {
				for (ConditionElement transConds : theConditionItem.getConditions() ) {
					appendConditionElement( result, transConds );
				}
			}
	}
	
	/**
	 * The list wrapper is always written, even when there are no sub-elements.
	 */
	private static void appendSubElements(StringBuffer result, WorkflowItemSubElements theItem) {
		result.append("<workflow-subelements-list>\n");
		if (theItem.getWfItemSubElements()!=null) {
			for (WorkflowItemSubElement element : theItem.getWfItemSubElements()) {
				appendSubElement(result, element);
			}
		}
		result.append("</workflow-subelements-list>\n");
	}
	
	/**
	 * Name and linked-workflow-id are always present; server, user, password and credential
	 * attributes appear only when non-null.
	 */
	private static void appendSubElement(StringBuffer result, WorkflowItemSubElement element) {
		result.append("<workflow-subelement "
				+ "name='" + element.getName() + "' "
				+ "linked-workflow-id='" + element.getLinkedWorkflowId() + "' ");
		if (element.getServerUri()!=null)
			result.append("serverUri='" + element.getServerUri() + "' ");
		if (element.getRunningUserName()!=null)
			result.append("username='" + element.getRunningUserName() + "' ");
		if (element.getRunningPassword()!=null)
			result.append("password='" + element.getRunningPassword() + "' ");
		if (element.getLinkedCredentialParameterName()!=null)
			result.append("credential-parameter-name='" + element.getLinkedCredentialParameterName() + "' ");
		result.append(">\n");	
		appendDisplayName(result, element.getDisplayName());
		
		appendDescription(result, element.getDescription());
		
		appendBindings(result, element);
		
		result.append("</workflow-subelement>\n");
	}
	
	private static void appendConditionElement(StringBuffer output, ConditionElement condition) {
		
		// A condition whose variable is null is skipped entirely, with no empty element in its
		// place.
		if (condition.getVariable()!=null) {
			output.append("<condition "
					+ "name='" + condition.getVariable() + "' "
					+ "type='" + condition.getType() + "' "
					+ "comparator='" + condition.getComparator() + "'>" );
					if (condition.getComparison()!=null) {
						output.append("<![CDATA[");
						// The comparison goes through String.valueOf, so a non-string comparison
						// value is written via its toString.
						XmlEncodingHelper.appendValideCDATA(output, String.valueOf(condition.getComparison()));
						output.append("]]>");
					}
			output.append("</condition>\n");
		}
	}

	private static void appendBindingElement(StringBuffer output, BindingElement binding) {
		output.append("<bind "
				+ "name='" + binding.getLocalName() + "' "
				+ "type='" + binding.getType() + "' ");
		// The flag is written only when true; its absence stands for false.
		if (binding.isExplicitlyNotBound())
			output.append("explicitly-not-bound='true' ");
		if (binding.getExportName()!=null)
			output.append("export-name='" + binding.getExportName() + "' ");
		output.append(">");
		appendDescription(output, binding.getDescription());
		output.append("</bind>\n");
	}
	
	/**
	 * Same encoding step as attribute values, but the flag here is "true" or "false" rather than
	 * 'y' or 'n'; a null script writes nothing.
	 */
	private static void appendScriptContent(StringBuffer output, WorkflowItemRunnable runnableStep) {
		if ( runnableStep.getScriptContent()!=null )
		{
			String script = runnableStep.getScriptContent();
			boolean hasSpecialChars = UnicodeHelper.hasSpecialCharacters(script);
			if (hasSpecialChars)
				script = UnicodeHelper.encodeString(script);
			output.append("<script encoded='" + (hasSpecialChars?"true":"false") + "'>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, script);
			output.append("]]>");
			output.append("</script>\n");
		}
	}

	private static void appendDescription(StringBuffer output, String description)
	{
		// Null and empty descriptions both produce no element, so callers need not check first.
		if ( description!=null && description.length()>0 )
		{
			output.append("<description>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, description);
			output.append("]]>");
			output.append("</description>\n");
		}
	}
	
	private void appendReferenceTypes(StringBuffer output, String referenceTypes )
	{
		if ( referenceTypes!=null && referenceTypes.length()>0 )
		{
			output.append("<ref-types>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, referenceTypes);
			output.append("]]>");
			output.append("</ref-types>\n");
		}
	}

	private static void appendDisplayName(StringBuffer output, String displayName)
	{
		if (displayName!=null && displayName.length()>0) {
			output.append("<display-name>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, displayName);
			output.append("]]>");
			output.append("</display-name>\n");
		}
	}
	
	/**
	 * Coordinates use Java's double text form, so x of 120 becomes x='120.0'.
	 */
	private static void appendPosition(StringBuffer output, double x, double y) {
		output.append("<position x='"+x+"' y='"+y+"'/>\n");
	}

	private static String convertXmlString(String myAEeId) {
		// Text without & is returned as it is.
		if (myAEeId.indexOf("&") == -1) {
			return myAEeId;
		}
		StringBuffer sb = new StringBuffer("");
		// Each & between tokens becomes &#38;, so "a&b" gives "a&#38;b"; StringTokenizer drops
		// empty tokens, so "a&&b" also gives "a&#38;b" and a leading "&x" gives "x".
		for (StringTokenizer st = new StringTokenizer(myAEeId, "&"); st
				.hasMoreTokens();) {
			sb.append(st.nextToken());
			if (st.hasMoreTokens()) {
				sb.append("&#38;");
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Writes the workflow as XML into its content and stores it through the factory.
	 */
	public void saveWorkflow(Workflow workflow) throws RemoteException, DunesServerException
	{
		// The content object is read before serializing; the XML is then set through
		// getWorkflowContent() and the content object is passed to the factory.
		WorkflowContent content = workflow.getWorkflowContent();
		
		// Serializing also runs loadContent under the workflow lock.
		String wfXML = getXmlContentFromWorkflow(workflow);
		workflow.getWorkflowContent().setXmlContent(wfXML);

		// Without a factory, the XML is only set on the content object and no factory update is
		// made.
		if (workflow.getFactory()!=null) {
			IWorkflowFactory factory = (IWorkflowFactory)workflow.getFactory();
			factory.updateWorkflowWithContent(workflow, content);
		}	
	}
		
}
