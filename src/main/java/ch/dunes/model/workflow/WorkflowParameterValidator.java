/*
 * Checks the values a user entered for a workflow by walking the workflow's presentation tree and
 * asking each visible parameter to validate its own value. The public entry point loads the
 * workflow content and syncs the presentation with the parameter list. It then builds a
 * name-to-attribute context from the entered attributes and recurses from the presentation root,
 * sharing one problem list across the whole walk. Visibility qualifiers are evaluated against that
 * context, and a hidden element is skipped together with its whole subtree. A separate helper
 * resolves the delegate values of type qualifiers against the same entered inputs.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.LinkedPresentationParameterHelper;
import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQEditableEditor;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class is responsible of interpreting the presentation tree and giving the appropriate input attributes to each parameter.
 * 
 * By this way, it allows to validate if the input values are valid.
 */
public class WorkflowParameterValidator {

	/**
	 * Source of the presentation tree, the parameter list and the object factory used both for
	 * validation and for resolving delegate values.
	 */
	private Workflow workflow;

	/**
	 * The entered workflow input values
	 */
	private Collection<WorkflowTokenAttribute> attributes;

	/**
	 * The attribute collection is kept by reference, so every lookup made later sees its current
	 * contents.
	 */
	public WorkflowParameterValidator(Workflow workflow, Collection<WorkflowTokenAttribute> attr) {
		this.workflow = workflow;
		this.attributes = attr;
	}

	/**
	 * Validates the input parameters.
	 * 
	 * @return Each of the parameter that is in error
	 */
	public Collection<ParameterValidationProblem> validateInputParameters() {
		// force to load the content of the workflow
		this.workflow.loadContent();

		// in case there were any problems, add them to the list
		Vector<ParameterValidationProblem> problems = new Vector<ParameterValidationProblem>();

		//check first whether there are modifications
		this.workflow.getPresentation().synchronizeWithParameterList(this.workflow.getParameters());

		// build the context for the validation
		Map<String, Object> ctx = new Hashtable<String, Object>();
		// Hashtable replaces on a duplicate key, so when two attributes share a name the later one
		// in iteration order is the one seen by qualifiers. A null name or a null converted
		// attribute makes Hashtable.put throw.
		for (WorkflowTokenAttribute element : attributes) {
			ctx.put(element.getName(), element.toAttribute());
		}

		// Must run after the synchronization above, so the walk covers the parameters as they are
		// now rather than a stale presentation.
		this.validateInputParameters(problems, this.workflow.getPresentation(), this.workflow.getFactory(), ctx);
		return problems;
	}

	/**
	 * Validates the input parameters.
	 * 
	 * @param problems Each parameter that is not valid will be added to this array
	 * @param presentationElement Recurrent walk through the tree
	 * @param factory The object which will allows to load the needed objects for further validation
	 * @param enteredInputs Current (partial) values entered by the user
	 */
	public void validateInputParameters(Vector<ParameterValidationProblem> problems, PresentationElement presentationElement, IObjectFactory factory, Map<String, Object> enteredInputs) {

		// Qualifiers are applied in array order and each one overwrites the flag, so the last
		// visibility qualifier wins: a visible qualifier that evaluates to true followed by a
		// not-visible qualifier that also evaluates to true leaves the element hidden.
		TypeQualifierValue[] tqvs = presentationElement.getTypeQualifierValuesAsArray();
		boolean visible = true;
		boolean editable = true;

		for (int i = 0; i < tqvs.length; i++) {
			TypeQualifierValue tqv = tqvs[i];
			if (tqv.getTypeQualifier() instanceof TQVisibleEditor) {
				try {
					// A failed evaluation, a result that is not a Boolean, or a null result all
					// land in the catch below, and the element is hidden.
					Boolean value = (Boolean) tqv.getValue(factory, enteredInputs, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					visible = value.booleanValue();
				} catch (Exception e) {
					visible = false;
				}
			} else if (tqv.getTypeQualifier() instanceof TQNotVisibleEditor) {
				try {
					Boolean value = (Boolean) tqv.getValue(factory, enteredInputs, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					visible = !value.booleanValue();
				} catch (Exception e) {
					// Here the failure defaults the other way, so an unevaluable not-visible
					// condition keeps the element shown.
					visible = true;
				}
			} else if (tqv.getTypeQualifier() instanceof TQEditableEditor) {
				try {
					Boolean value = (Boolean) tqv.getValue(factory, enteredInputs, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					editable = !value.booleanValue();
				} catch (Exception e) {
					editable = true;
				}
			}
		}

		// A hidden element produces no problems, and for a group none of its descendants are
		// visited either.
		if (visible) {
			if (presentationElement instanceof PresentationParameter) {
				String pres = ((PresentationParameter) presentationElement).getParameterName();
				// The value is looked up in the original attribute collection and converted from
				// its string form, not taken from the context map; a parameter with no entered
				// attribute is validated with null.
				Object value = findParameterValue(pres, this.attributes, factory, enteredInputs);

				// A null result is treated as no problems.
				Collection newProblems = ((PresentationParameter) presentationElement).validate(value, factory, enteredInputs);
				if (newProblems != null) {
					problems.addAll(newProblems);
				}
			} else if (presentationElement instanceof PresentationGroup) {
				// browse the list of children of this group and call the validation process recursively
				List elems = ((PresentationGroup) presentationElement).getElements();
				if (elems != null) {
					// Iterates while holding the list's monitor, so other code that locks the same
					// list cannot change it mid-walk.
					synchronized (elems) {
						for (Iterator iter = elems.iterator(); iter.hasNext();) {
							// Recursion depth follows group nesting, and every level appends to
							// the same problems vector.
							validateInputParameters(problems, (PresentationElement) iter.next(), factory, enteredInputs);
						}
					}
				}
			}

		}

	}

	/**
	 * Resolve the input value for the specific parameter and convert it to the appropriate type/value
	 */
	private Object findParameterValue(String paramName, Collection<WorkflowTokenAttribute> inputs, IObjectFactory factory, Map<String, Object> enteredInputs) {

		// Names match case-insensitively and the first attribute that converts wins; a conversion
		// failure is printed and the loop moves on to any later match, and null is returned when
		// nothing converts.
		for (WorkflowTokenAttribute attribute : inputs) {
			if (attribute.getName().equalsIgnoreCase(paramName)) {
				try {
					return TypeConverter.getSharedConverter().toObject(attribute.getType(), attribute.getStringValue(), factory);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private PresentationParameter findPresentationParameter(IParameter param) {
		// Looks the parameter up by its exact name in the workflow's presentation and returns
		// whatever that lookup yields.
		return this.workflow.getPresentation().getPresentationParameterNamed(param.getName());
	}

	/**
	 * Simple way to validate a workflow input. Call validateInputParameters of this class after having instantiate it.
	 * 
	 * Returns a list of ParameterValidationProblem for each of the parameter that is in error. The resulting object of this method can be tested via the size() method.
	 * 
	 */
	public static Collection<ParameterValidationProblem> validateWorkflowInputs(Workflow workflow, Collection<WorkflowTokenAttribute> attr) {
		// A fresh validator is built per call, so nothing carries over between validations.
		WorkflowParameterValidator ctxValidator = new WorkflowParameterValidator(workflow, attr);
		return ctxValidator.validateInputParameters();

	}

	/**
	 * Resolves the delegate value of a type qualifier: dynamic linked parameters are resolved against the entered inputs, caller parameters
	 * against the :caller input. Otherwise the delegate value is returned as is.
	 */
	public Object getTypeQualifierDelegateValue(final TypeQualifierValue tqValue, final Object delegateValue) {

		// A linked parameter is resolved against a newly built map of entered inputs and returned
		// as an array. A RuntimeException is printed and null is returned.
		if (delegateValue instanceof DynamicLinkedParameter) {
			// we have to find the appropriate value..
			try {

				DynamicLinkedParameter dLp = (DynamicLinkedParameter) delegateValue;
				if (dLp == null) {
					return null;
				}

				// now that we are certain that we have our dynamic linked parameter, look at
				// the input parameters and return it's value as array
				return LinkedPresentationParameterHelper.getLinkedValueAsArray(dLp, this.workflow.getFactory(), this.getEnteredInputValues());

			} catch (RuntimeException ex) {
				ex.printStackTrace();
				return null;
			}

		}
		// The ":caller" key is matched exactly, unlike the case-insensitive lookup in
		// findParameterValue. If that attribute is missing or fails to convert, the delegate value
		// is returned unchanged.
		if (tqValue.getTypeQualifier() instanceof TQCallerParameter) {
			// look up for the value :caller in the entered inputs
			Attribute att = this.getEnteredInputValues().get(":caller");
			if (att != null) {
				try {
					return att.getValue(this.workflow.getFactory());
				} catch (ConvertorException e) {
					e.printStackTrace();
					return delegateValue;
				}
			}
		}
		return delegateValue;
	}

	/**
	 * Returns all the entered input values and returns them in a structure which will allow fast access
	 */
	public Hashtable<String, Attribute> getEnteredInputValues() {
		// A new table is built on every call, so callers may modify it without affecting the
		// validator; with duplicate names the last attribute wins.
		Hashtable<String, Attribute> hWorkflowTokenInputAttributes = new Hashtable<String, Attribute>();
		if (this.attributes != null) {
			for (Iterator iter = this.attributes.iterator(); iter.hasNext();) {
				WorkflowTokenAttribute wta = (WorkflowTokenAttribute) iter.next();
				// Built from the attribute's value, not from its string form as findParameterValue
				// does.
				Attribute a = new Attribute(wta.getName(), wta.getType(), wta.getValue());
				hWorkflowTokenInputAttributes.put(a.getName(), a);
			}
		}
		return hWorkflowTokenInputAttributes;
	}
}
