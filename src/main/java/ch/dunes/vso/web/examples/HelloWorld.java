/*
 * Abstract Tapestry component that gives its template a fixed greeting through the helloWorld
 * property.
 */
package ch.dunes.vso.web.examples;

import org.apache.tapestry.BaseComponent;
import org.jboss.logging.Logger;

/**
 * Example of a Tapestry component class.
 */
public abstract class HelloWorld extends BaseComponent
{
	@SuppressWarnings("unused")
	private final static Logger log = Logger.getLogger(HelloWorld.class);
	
	public String getHelloWorld()
	{
		return "Hello World !";
	}
}
