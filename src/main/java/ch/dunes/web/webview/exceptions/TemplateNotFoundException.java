/*
 * Unchecked HiveMind runtime exception for a missing template, so callers need not declare or
 * catch it.
 */
package ch.dunes.web.webview.exceptions;

import org.apache.hivemind.ApplicationRuntimeException;

/**
 * This exception should be thrown when a requested
 * template cannot be found
 */
public class TemplateNotFoundException extends ApplicationRuntimeException {

	private static final long serialVersionUID = 1L;

	public TemplateNotFoundException(String message) {
		super(message);
	}
}
