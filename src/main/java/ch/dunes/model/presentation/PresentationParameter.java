/*
 * Binds one presentation entry to a parameter by name, optionally holding the resolved IParameter,
 * and derives its title, description and presentation type from that binding. validate runs each
 * attached qualifier against a value and gathers the failures. parameterHasChanged keeps the name
 * and qualifiers in step when the bound parameter is renamed or retyped.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.OgnlParameterChangeHelper;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierFactory;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.jboss.logging.Logger;

public class PresentationParameter extends PresentationElement implements
		Cloneable {

	private String parameterName;

	private String descrption;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	private IParameter m_parameter;

	/**
	 * Example: a bound parameter of type Number named arg2a gives "(Number) arg2a"; an unbound
	 * entry named arg2a gives "<arg2a>".
	 */
	public String getTitle() {
		if (m_parameter != null) {
			return "(" + m_parameter.getType() + ") " + m_parameter.getName();
		} else {
			return "<" + getParameterName() + ">";
		}
	}

	/**
	 * Fallback chain in which null and empty both count as missing: the entry's own text first,
	 * then the bound parameter's description, then the parameter name.
	 */
	public String getDescription() {
		String s = descrption;
		if ((s == null) || (s.length() == 0)) {
			if (m_parameter != null) {
				s = m_parameter.getDescription();
			}
			if ((s == null) || (s.length() == 0)) {
				s = getParameterName();
			}
		}
		return s;
	}

	public void setDescription(String descrption) {
		this.descrption = descrption;
	}

	public IParameter getParameter() {
		return m_parameter;
	}

	public void setParameter(IParameter p) {
		m_parameter = p;
	}

	public boolean isParameterNamed(String customName) {
		return ObjectCompare.equals(this.parameterName, customName);
	}

	public Object clone() {
		PresentationParameter i = new PresentationParameter();
		i.parameterName = this.parameterName;
		i.descrption = this.descrption;
		// The clone holds the same IParameter reference as the original.
		i.m_parameter = this.m_parameter;
		i.copyQualifierFrom(this);
		return i;
	}

	/**
	 * Qualifier names the default factory does not know are logged and skipped. Any exception from
	 * validateObject becomes a problem tagged with the parameter name and qualifier name. Returns
	 * null, not an empty collection, when nothing failed, so callers must test for null.
	 */
	public Collection<ParameterValidationProblem> validate(Object obj,
			IObjectFactory factory, Map<String, ?> extrasParameters) {
		Vector<ParameterValidationProblem> validationProblems = new Vector<ParameterValidationProblem>();
		for (TypeQualifierValue tqv : getTypeQualifierValues()) {
			TypeQualifierFactory fact = TypeQualifierFactory.getDefaultFactory();
			TypeQualifier tq = fact.getTypeQualifier(tqv.getName());
			if (tq != null) {
				try {
					tq.validateObject(tqv, m_parameter, obj, factory,
							extrasParameters);
				} catch (TypeQualifierValidationException tqve) {
					String desc = tqve.getText();
					String i18n = tqve.getDescription();
					ParameterValidationProblem p = new ParameterValidationProblem(
							desc, i18n, parameterName, tq.getName());
					validationProblems.add(p);
				} catch (Exception e) {
					String desc = e.getMessage();
					String i18n = e.getMessage();
					ParameterValidationProblem p = new ParameterValidationProblem(
							desc, i18n, parameterName, tq.getName());
					validationProblems.add(p);
				}
			} else {
				Logger
						.getLogger(getClass())
						.warn(
								"Qualifier '"
										+ tqv.getName()
										+ "' not installed in the system, you may be using an old server version.");
			}
		}
		if (validationProblems.size() == 0) {
			return null;
		}
		return validationProblems;
	}

	public String getPresentationType() {
		if (getParameter() != null) {
			return getParameter().getType();
		}
		return null;
	}

	public void parameterHasChanged(IParameter oldParam, IParameter newParam) {
		// handling of parameter's renaming
		if (newParam.equals(getParameter())) {
			setParameterName(newParam.getName());
			// handling of parameter's change of type
			Iterator iterator = getTypeQualifierValues().iterator();
			while (iterator.hasNext()) {
				TypeQualifierValue qualifierValue = (TypeQualifierValue) iterator
						.next();
				TypeQualifier q = qualifierValue.getTypeQualifier();
				TypeQualifier[] typeQualifiers = TypeConverter
						.getSharedConverter()
						.getAvailableTypeQualifierForType(newParam.getType());
				// foundQ stays true when the new type offers no qualifier with this name, and that
				// qualifier value is then removed; the ones that stay get the editor type for the
				// new type.
				boolean foundQ = true;
				for (TypeQualifier qualifier : typeQualifiers) {
					if (qualifier.getName().equals(q.getName())) {
						foundQ = false;
						break;
					}
				}
				if (foundQ) {
					iterator.remove();
				} else {
					qualifierValue.setType(q.getEditorType(newParam.getType()));
				}
			}
		}
		// handling of parameter's renaming in qualifiers
		for (TypeQualifierValue qualifier : getTypeQualifierValues()) {
			if (("ognl".equals(qualifier.getKind()))) {
				String txt = OgnlParameterChangeHelper
						.computeStringForParameterChange(qualifier
								.getContentValue(), oldParam, newParam, true);
				qualifier.setContentValue(txt);
			}
		}
	}
}
