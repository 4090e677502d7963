/*
 * Checks a workflow's attributes and reports problems. Each attribute value is resolved through
 * the workflow's factory. Values that fail conversion, point to a missing object, or belong to a
 * configured attribute but are empty become errors. The byte length of all MIME attachment
 * contents is added up and checked against two size limits. Findings go into a Vector of
 * ValidationElement through the inherited addError and addWarning. Some errors carry a
 * SetAttributeValueAction so the editor can offer a way to set the value. checkItem flags output
 * bindings that export to a read-only attribute.
 */
package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.BindVariableAction;
import ch.dunes.gui.workflow.validate.actions.SetAttributeValueAction;
import ch.dunes.model.Attribute;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.SizeHelper;
import ch.dunes.vso.script.ScriptModuleUsageFinder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Vector;

public class WRCheckAttribute extends ValidationRuleProcess {

	private ScriptModuleUsageFinder actionFinder;
	
	private boolean offline = true;
	
	@Override
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException {
		Vector<ValidationElement> errors = new Vector<ValidationElement>();
		

		long attachmentSize = 0;

		// Without a factory no attribute can be resolved, so the whole check is skipped and an
		// empty collection is returned.
		if (getWorkflow().getFactory() != null) {
			Vector<Attribute> readonlyAttributes = new Vector<Attribute>();

			Collection attributes = getWorkflow().getAttributes();
			if (attributes != null) {
				for (Attribute element : (Collection<Attribute>)attributes) {
					Attribute att = element;
					if (att.isReadOnly()){
						readonlyAttributes.add(att);
					}

					try {
						// The resolved value picks the branch: MimeAttachment, NotFoundObject or
						// anything else. A ConvertorException is reported as a bad value; any
						// other exception is printed and reported as an error, and the loop moves
						// on to the next attribute.
						Object value = att.getValue(getWorkflow().getFactory());
						
						if (value instanceof MimeAttachment) {
							MimeAttachment mimeAtachment = (MimeAttachment) value;
							// The total covers all attributes, so two attachments of 3 and 4 bytes
							// give 7, and that total is compared with the limits after the loop.
							attachmentSize += mimeAtachment.getContent().length;
						}
						else if ( value instanceof NotFoundObject ) {
							// A configured attribute gets no action (null), and its message points
							// to the server configuration instead of offering to set a value.
							if ( att.isUsingConfigurationElement() ) {
								addError(errors,"Attribute '"+att.getName()+"' bad configuration","Object referenced by this attribute using a configuration element is not found", "Workflow attribute (configured)",null);
							} else {
								SetAttributeValueAction action = new SetAttributeValueAction(this.getWorkflowEditorPanel(),this.getWorkflow(), att);
								addError(errors,"Attribute '"+att.getName()+"' missing object","Object referenced by this attribute is not found", "Workflow attribute",action);
							}
						}
						else {
							// A null value is an error only for configured attributes; a plain
							// attribute with a null value passes.
							if ( att.isUsingConfigurationElement() ) {
								if ( value == null )
									addError(errors,"Attribute '"+att.getName()+"' configuration no set","Configuration was not set for this attribute, check your server configuration", "Workflow attribute (configured)",null);
							}
						}
					}
					catch (ConvertorException e) {
						// The action lets the user enter a new value for the attribute whose value
						// could not be converted.
						SetAttributeValueAction action = new SetAttributeValueAction(this.getWorkflowEditorPanel(),this.getWorkflow(), att);
						addError(errors,"Attribute '"+att.getName()+"' has a bad value",e.getMessage(), "Workflow attribute",action);						
					} catch (Exception e) {
						System.out.println(e);
						addError(errors,"Attribute '"+att.getName()+"' value cannot be resolved",String.valueOf(e.getMessage()), "Workflow attribute",null);
					}
				}
			}
			for (WorkflowItem item : (Collection<WorkflowItem>)getWorkflow().getWorkflowItems()) {
				checkItem(errors, item, readonlyAttributes);
			}
			// Both limits give warnings, not errors. The error limit is tested first, and the
			// else-if makes a total above it report only that one warning.
			if ( attachmentSize > MimeAttachment.MAXIMUM_FILE_SIZE_ERROR ) {
				String fileFormattedSize = SizeHelper.formatBytesSize(new BigDecimal(attachmentSize));
				String max = SizeHelper.formatBytesSize(new BigDecimal(MimeAttachment.MAXIMUM_FILE_SIZE_ERROR));
				addWarning(errors,"Workflow '"+getWorkflow().getName()+"' has mime attachment that exceded the authorized size.","Attachment file too large ("+fileFormattedSize+" > "+max+") ", "Workflow",null);
			}
			else if ( attachmentSize > MimeAttachment.MAXIMUM_FILE_SIZE_WARNING ) {
				String fileFormattedSize = SizeHelper.formatBytesSize(new BigDecimal(attachmentSize));
				String max = SizeHelper.formatBytesSize(new BigDecimal(MimeAttachment.MAXIMUM_FILE_SIZE_WARNING));
				addWarning(errors,"Workflow '"+getWorkflow().getName()+"' has mime attachment that exceded the advise size.","Attachment file too large ("+fileFormattedSize+" > "+max+") ", "Workflow",null);				
			}
		}
		return errors;
	}

	/**
	 * Compares the export name of every output binding with the names of the read-only attributes.
	 * The break keeps it to at most one error per binding, and a null binding collection adds
	 * nothing.
	 */
	private void checkItem(Vector<ValidationElement> errors, WorkflowItem element, Vector<Attribute> readonlyAttributes) {
		Collection outBinding = element.getOutBinding();
		if ( outBinding != null ) {
			for (BindingElement bind : (Collection<BindingElement>)outBinding) {
				String exportAttName = bind.getExportName();
				for (Attribute att : readonlyAttributes) {
					if ( att.getName().equals(exportAttName) ) {
						BindVariableAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), element, bind, "out");
						addError(errors,"Output binding '"+bind.getLocalName()+"' is using a READ-ONLY attribute","READ ONLY attribute used by an workflow element output, this is not permited !",element, action);
						break;
					}
				}
			}
		}
	}

	@Override
	public String getRuleName() {
		// Label shown for this rule in the validation results.
		return "Attributes checking";
	}

}
