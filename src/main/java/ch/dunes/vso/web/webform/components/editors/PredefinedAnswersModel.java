package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.vso.web.webform.WebformParameter;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * The options of a select for a web form parameter with predefined answers: one option a value
 * of the parameter's enumeration, its value and label the value as text.
 */
public class PredefinedAnswersModel implements IPropertySelectionModel {

	private final Object[] answers;

	public PredefinedAnswersModel(WebformParameter parameter) {
		Object[] enumeration = parameter.getPredefinedEnumeration();
		this.answers = enumeration != null ? enumeration : new Object[0];
	}

	public int getOptionCount() {
		return answers.length;
	}

	public Object getOption(int index) {
		return answers[index];
	}

	public String getLabel(int index) {
		return getValue(index);
	}

	/**
	 * The answer as text; never null.
	 */
	public String getValue(int index) {
		return answers[index] == null ? "" : String.valueOf(answers[index]);
	}

	public boolean isDisabled(int index) {
		return false;
	}

	public Object translateValue(String value) {
		for (int i = 0; i < answers.length; i++) {
			if (getValue(i).equals(value))
				return answers[i];
		}
		return null;
	}
}
