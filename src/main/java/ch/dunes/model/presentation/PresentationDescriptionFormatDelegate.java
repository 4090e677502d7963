package ch.dunes.model.presentation;

/**
 * Gives PresentationDescriptionFormat the text that replaces an argument (a parameter reference)
 * of a presentation description.
 */
public interface PresentationDescriptionFormatDelegate {

	public String convertTextArgument(String value);
}
