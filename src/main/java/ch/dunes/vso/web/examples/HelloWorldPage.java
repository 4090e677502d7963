/*
 * Abstract Tapestry page with only a logger of its own; all behaviour comes from BasePage.
 */
package ch.dunes.vso.web.examples;

import org.apache.tapestry.html.BasePage;
import org.jboss.logging.Logger;

/**
 * Example of a Tapestry page class.
 */
public abstract class HelloWorldPage extends BasePage
{
	private final static Logger log = Logger.getLogger(HelloWorldPage.class);


}
