/*
 * Stand-in for the part of the JBoss 4 host's remote naming that handed JMS objects to remote clients
 * (the host program is not rebuilt; see ServerHost). A client names this class as its
 * java.naming.factory.initial: names are looked up on the server through OpenEJB's remote naming,
 * which hands out no JMS objects, so the JBossMQ names are answered here for the server's ActiveMQ
 * broker: UIL2ConnectionFactory becomes a connection factory on tcp://<server host>:<vso.jms.port>
 * (by default the server's port + 1, as ServerHost listens), topic/<name> and queue/<name> the
 * destinations of that name.
 */
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ClientContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		final Context remote = ((InitialContextFactory) create("org.apache.openejb.client.RemoteInitialContextFactory")).getInitialContext(environment);
		final String broker = brokerUrl((String) environment.get(Context.PROVIDER_URL));
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
			if (method.getName().equals("lookup") && args[0] instanceof String) {
				String name = (String) args[0];
				if (name.equals("UIL2ConnectionFactory")) {
					Object factory = create("org.apache.activemq.ActiveMQConnectionFactory", broker);
					// JBossMQ carried any serializable object in an ObjectMessage
					factory.getClass().getMethod("setTrustAllPackages", boolean.class).invoke(factory, true);
					return factory;
				}
				if (name.startsWith("topic/"))
					return create("org.apache.activemq.command.ActiveMQTopic", name.substring(6));
				if (name.startsWith("queue/"))
					return create("org.apache.activemq.command.ActiveMQQueue", name.substring(6));
			}
			try {
				return method.invoke(remote, args);
			}
			catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		});
	}

	/** A new instance of the named class (the client libraries are on the class path at run time only). */
	private static Object create(String className, String... args) throws NamingException {
		try {
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return Class.forName(className).getConstructor(types).newInstance((Object[]) args);
		}
		catch (ReflectiveOperationException ex) {
			NamingException failure = new NamingException("Cannot create " + className);
			failure.setRootCause(ex);
			throw failure;
		}
	}

	/** The broker beside the server of the provider URL (host:port, with or without ejbd://). */
	static String brokerUrl(String providerUrl) {
		URI server = URI.create(providerUrl == null ? "ejbd://localhost:4201" : providerUrl.contains("://") ? providerUrl : "ejbd://" + providerUrl);
		String port = System.getProperty("vso.jms.port", String.valueOf(server.getPort() + 1));
		return "tcp://" + server.getHost() + ":" + port;
	}
}
