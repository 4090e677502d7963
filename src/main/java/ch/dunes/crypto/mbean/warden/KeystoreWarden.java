/*
 * Runs as a JBoss service that opens a datasource connection, builds a KeyStoreManager over a
 * JDBC-backed keystore, and publishes it in JNDI under JNDI_KEYSTOREMANAGER_NAME. Starting
 * connects and then binds; stopping unbinds and then closes the connection. The password is kept
 * in a field and read only when the manager is built, so a change while started rebuilds and
 * re-binds the manager.
 */
package ch.dunes.crypto.mbean.warden;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.mbean.util.DatasourceConnectionInternal;
import ch.dunes.util.UUID;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.net.InetAddress;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.bouncycastle.asn1.x509.X509Name;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;

public class KeystoreWarden extends ServiceMBeanSupport implements KeystoreWardenMBean
{

	private DatasourceConnection	dsConnection;
	private String					keystorePassword;
	/**
	 * Set only after a start that threw nothing; it decides whether a password change re-binds.
	 */
	private boolean					started	= false;

	@Override
	protected void startService() throws Exception
	{
		// A failure here is logged, not thrown, so started stays false and nothing is bound.
		try
		{
			connectDatasource();
			bind();
			log.debug("KeystoreWarden started");
			// Also reached when bind only logged a keystore failure, in which case no manager is
			// bound.
			started = true;
		}
		catch (Exception ex)
		{
			log.error("Unable to initialize the KeystoreWarden MBean", ex);
		}
	}

	@Override
	protected void stopService() throws Exception
	{
		// Unbinding comes before closing the datasource because the bound manager works through
		// dsConnection.
		started = false;
		unbind();
		disconnectDatasource();
		log.debug("KeystoreWarden stopped");
	}

	public String getKeystorePassword()
	{
		// Always returns a fixed mask; the stored password is never returned through this
		// attribute.
		return "**************";
	}

	public void setKeystorePassword(String value)
	{
		keystorePassword = value;
		// Before start the value is only stored for startService to use; afterwards the manager is
		// rebuilt with it and replaces the bound one.
		if (started)
		{
			unbind();
			try
			{
				bind();
			}
			catch (NamingException e)
			{
				log.error("Fail to re-bind KeystoreManager", e);
			}
		}
	}

	public String getName()
	{
		return "KeystoreWarden";
	}

	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException
	{
		// Falls back to the fixed name from KeystoreWardenMBean when registration supplies none.
		return name == null ? OBJECT_NAME : name;
	}

	private void bind() throws NamingException
	{

		InitialContext rootCtx = new InitialContext();
		Name fullName = rootCtx.getNameParser("").parse(JNDI_KEYSTOREMANAGER_NAME);

		try
		{
			KeyStoreManager ksm = initializeJdbcKeystore();
			// The manager is kept in the factory's in-memory map behind a JNDI reference; true
			// creates missing subcontexts.
			NonSerializableFactory.rebind(fullName, ksm, true);
		}
		catch (NamingException e)
		{
			// Naming errors reach the caller; any other failure while loading or creating the
			// keystore is only logged, leaving nothing newly bound.
			throw e;
		}
		catch (Exception e)
		{
			log.error("Fail to initialize keystore manager, reason : " + e.getMessage(), e);
		}
		finally
		{
			rootCtx.close();
		}
	}

	private void unbind()
	{
		try
		{
			InitialContext rootCtx = new InitialContext();
			try
			{
				// Removes both the JNDI entry and the factory's map entry; if the first throws,
				// the second is skipped and the error only logged.
				rootCtx.unbind(JNDI_KEYSTOREMANAGER_NAME);
				NonSerializableFactory.unbind(JNDI_KEYSTOREMANAGER_NAME);
			}
			finally
			{
				rootCtx.close();
			}

		}
		catch (NamingException ex)
		{
			log.error("Failed to unbind", ex);
		}
	}

	private void registerEndDeployementNotification()
	{

		try
		{
			ObjectName deployer = new ObjectName("jboss.system:type=Server");
			ObjectName target = getServiceName();
			getServer().addNotificationListener(deployer, target, null, this.getClass().getName() + "-listener");
		}
		catch (Exception ex)
		{
			log.error("Unable to add a notification listener");
		}
	}

	private void unregisterEndDeployementNotification()
	{

		try
		{
			ObjectName deployer = new ObjectName("jboss.system:type=Server");
			ObjectName target = getServiceName();
			getServer().removeNotificationListener(deployer, target, null,
					this.getClass().getName() + "-listener");
		}
		catch (Exception ex)
		{
			log.error("Unable to remove a notification listener");
		}
	}

	private void disconnectDatasource()
	{
		if (dsConnection != null)
		{
			dsConnection.close();
		}
	}

	private void connectDatasource() throws Exception
	{
		// Each start creates a fresh connection and replaces any earlier reference.
		dsConnection = new DatasourceConnectionInternal();
	}

	private KeyStoreManager initializeJdbcKeystore() throws Exception
	{
		// Reads and writes through the shared dsConnection, so connectDatasource must have run
		// first.
		JdbcKeystore jdbcKeystore = new JdbcKeystore(dsConnection);
		KeyStoreManager ksm = new KeyStoreManager(new SimplePasswordSource(keystorePassword), jdbcKeystore);

		// KeyStore does not exist -> create one
		if (!jdbcKeystore.keyStoreExists())
		{
			log.warn("KeyStore Certificate Management NOT YET IMPLEMENTED !!!!!");
			// On first use a keystore is created whose subject name combines the local host name
			// and a generated unique id.
			String hname = InetAddress.getLocalHost().getHostName();

			X509Name x500Name = new X509Name("CN=Test vCO Server on " + hname + " "
					+ UUID.getDunesUniqueId() + ",ou=Developement,o=ExampleOrg");
			log.info("***\n" + "* Server Certificate Initialization\n\n" + "* X500 name : " + x500Name.toString()
					+ "\n***");
			ksm.create(x500Name);
		}
		else
		{
			// KeyStore exists -> retrieve it for future use
			ksm.load();
			log.info("KeyStore loaded");
		}

		// Returned already created or loaded, ready to bind.
		return ksm;
	}
}
