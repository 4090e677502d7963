/*
 * Stand-in for the web container of the JBoss 4 host (its embedded Tomcat), which is not rebuilt: a
 * Jetty 6 server in the server's JVM that serves the webviews and web forms web application
 * (deploy/vmo.war) at /vmo, on localhost at the port of the system property vso.web.port (default
 * 8280). The web application reaches the server as it did inside JBoss, through the server's MBeans
 * (SharedVSOFactoryClient); the web applications of web views (their WARs) are added by the
 * MainDeployer stand-in. main starts the server the way ServerHost does, then the web container.
 */
package host;

import java.lang.management.ManagementFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

public class WebHost {

	/** The web application's folder, relative to the checkout, unless vso.web.war names another. */
	public static final String WAR = "src/main/install/app-server/server/vmo/deploy/vmo.war";

	/** The web applications; MainDeployer adds those of the web views. */
	private static final ContextHandlerCollection APPS = new ContextHandlerCollection();

	public static void main(String[] args) throws Exception {
		// as ServerHost: without a log4j.configuration, log INFO to the console
		if (System.getProperty("log4j.configuration") == null) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		ServerHost host = new ServerHost();
		host.boot();
		// the web views that the services deploy when they start are served too
		MainDeployer.register(ManagementFactory.getPlatformMBeanServer(), APPS);
		host.deployServices();
		start();
		host.started();
		Thread.currentThread().join();
	}

	/** Starts Jetty with the web application at /vmo; the server's services must be started. */
	public static Server start() throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.getInteger("vso.web.port", 8280));
		// the port the server's code builds its web URLs with (web operator, custom events), JBoss's connector
		if (System.getProperty("ch.dunes.http-server.port") == null)
			System.setProperty("ch.dunes.http-server.port", String.valueOf(connector.getPort()));
		server.addConnector(connector);
		WebAppContext vmo = new WebAppContext(System.getProperty("vso.web.war", WAR), "/vmo");
		// the classes are the server's own: one WebApplication, one set of MBeans
		vmo.setParentLoaderPriority(true);
		// the web service VSOWebControl (Axis) at /vmware-vmo-webcontrol, from the war beside vmo.war
		WebAppContext webControl = new WebAppContext(WAR.replace("vmo.war", "vmware-vmo-webcontrol.war"), "/vmware-vmo-webcontrol");
		webControl.setParentLoaderPriority(true);
		APPS.addHandler(vmo);
		APPS.addHandler(webControl);
		MainDeployer.register(ManagementFactory.getPlatformMBeanServer(), APPS);
		server.setHandler(APPS);
		server.start();
		return server;
	}
}
