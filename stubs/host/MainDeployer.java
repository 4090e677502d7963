/*
 * Stand-in for JBoss's MainDeployer (jboss.system:service=MainDeployer), which is not rebuilt: it
 * deploys what WebViewDeployer hands it into the web container of WebHost. An EAR (the web view's
 * WARs and the META-INF/application.xml that StatusToken writes) is unpacked beside itself and each
 * of its web modules is served at its context root; the EAR gets its deployment MBean
 * (jboss.j2ee:service=EARDeployment,url='<name>.ear') holding the web view's attributes
 * (addMetaData, resolveMetaData). Other archives (a plug-in's webview components library) are
 * refused: their classes would have to join the server's class loader.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.webapp.WebAppContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainDeployer implements MainDeployerMBean {

	public static final String NAME = "jboss.system:service=MainDeployer";

	/** The deployment MBean of an EAR: the attributes of its web view. */
	public interface EarDeployment {
		void addMetaData(Object key, Object value);

		Object resolveMetaData(Object key);
	}

	private final MBeanServer server;
	private final ContextHandlerCollection contexts;
	private final Map<String, List<WebAppContext>> deployed = new Hashtable<String, List<WebAppContext>>();

	public MainDeployer(MBeanServer server, ContextHandlerCollection contexts) {
		this.server = server;
		this.contexts = contexts;
	}

	/** Registers the deployer in the server's MBeanServer, serving into the given contexts. */
	public static void register(MBeanServer server, ContextHandlerCollection contexts) throws Exception {
		ObjectName name = new ObjectName(NAME);
		if (!server.isRegistered(name))
			server.registerMBean(new MainDeployer(server, contexts), name);
	}

	public synchronized void deploy(URL url) throws Exception {
		File ear = new File(url.getPath());
		if (!ear.getName().endsWith(".ear"))
			throw new IllegalArgumentException("Only EARs are deployed here: " + url);
		File dir = new File(ear.getPath() + ".d");
		List<WebAppContext> modules = new ArrayList<WebAppContext>();
		try (ZipFile zip = new ZipFile(ear)) {
			InputStream xml = zip.getInputStream(zip.getEntry("META-INF/application.xml"));
			NodeList webs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("web");
			for (int i = 0; i < webs.getLength(); i++) {
				Element web = (Element) webs.item(i);
				String uri = web.getElementsByTagName("web-uri").item(0).getTextContent().trim();
				String root = web.getElementsByTagName("context-root").item(0).getTextContent().trim();
				File war = new File(dir, uri);
				war.getParentFile().mkdirs();
				ZipEntry entry = zip.getEntry(uri);
				try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(war)) {
					in.transferTo(out);
				}
				WebAppContext module = new WebAppContext(war.getPath(), root);
				contexts.addHandler(module);
				if (contexts.isStarted())
					module.start();
				modules.add(module);
			}
		}
		deployed.put(url.getPath(), modules);
		ObjectName name = new ObjectName("jboss.j2ee:service=EARDeployment,url='" + ear.getName() + "'");
		if (!server.isRegistered(name))
			server.registerMBean(new StandardMBean(new Attributes(), EarDeployment.class), name);
	}

	public synchronized void undeploy(URL url) throws Exception {
		List<WebAppContext> modules = deployed.remove(url.getPath());
		if (modules != null) {
			for (WebAppContext module : modules) {
				module.stop();
				contexts.removeHandler(module);
			}
		}
		ObjectName name = new ObjectName("jboss.j2ee:service=EARDeployment,url='" + new File(url.getPath()).getName() + "'");
		if (server.isRegistered(name))
			server.unregisterMBean(name);
	}

	public synchronized void redeploy(URL url) throws Exception {
		undeploy(url);
		deploy(url);
	}

	private static class Attributes implements EarDeployment {
		private final Map<Object, Object> values = new Hashtable<Object, Object>();

		public void addMetaData(Object key, Object value) {
			values.put(key, value);
		}

		public Object resolveMetaData(Object key) {
			return values.get(key);
		}
	}
}
