package ch.dunes.cache;

import ch.dunes.messaging.MessagingConstants;
import ch.dunes.model.IModelObject;
import ch.dunes.model.cache.IGlobalCacheService;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.InternalUserToken;

import java.io.IOException;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Global Cache Service
 */
public class GlobalCacheService extends ServiceMBeanSupport implements 
GlobalCacheServiceMBean, IGlobalCacheService {
	
	/**
	 * VSO Factory instance that will be used to fetch objects 
	 * from the VMO server 
	 */
	private VSOFactoryClient factory;
	
	/**
	 * HashTable used to store entries for the Global cache
	 */
	private Map<String /*object id*/, Object /*VSO object*/> cacheMap;

	/**
	 * JMS connection used to register listener to Policy Change topic
	 */
	private Connection jmsConnection;
	
	//------------------------------------------------
	// MBEAN LIFECYCLE METHODS
	//------------------------------------------------

	protected void startService() throws Exception {
		try {
			init();
			connectFactory();
			bindMe();
			connectJmsTopic();
			
			log.debug(getName() + " started");
		}
		catch (Exception e) {
			log.error("Unable to initialize the GlobalCache MBean", e);
		}
	}

	protected void stopService() throws Exception {
		disconnectJms();
		
		try {
			unbindMe();
		}
		catch (NamingException e) {
			log.warn("Unable to unbind from JNDI");
		}
		
		disconnectFactory();
		
		release();
		
		log.debug(getName() + " stopped");
	}

	//------------------------------------------------
	// INTERNAL CLASS METHODS
	//------------------------------------------------

	/**
	 * Create the cache map
	 */
	private void init() {
		cacheMap = new Hashtable<String, Object>();
	}

	private void release() {
		if (cacheMap == null) {
			return;
		}
		
		synchronized (cacheMap) {
			cacheMap.clear();
			cacheMap = null;
		}
	}
	
	/**
	 * Bind ourselves in JNDI
	 */
	private void bindMe() throws NamingException  {
		InitialContext ctx = new InitialContext();
		try {
			NonSerializableFactory.rebind(
					ctx.getNameParser("").parse("java:/vmware/vmo/GlobalCacheService"), this, true);
		} 
		finally {
			ctx.close();
		}
	}

	/**
	 * Unbind ourselves from JNDI..
	 */
	private void unbindMe() throws NamingException  {
		InitialContext ctx = new InitialContext();
		try {
			ctx.unbind("java:/vmware/vmo/GlobalCacheService");
			NonSerializableFactory.unbind("java:/vmware/vmo/GlobalCacheService");
		} 
		finally {
			ctx.close();
		}
	}
	
	/**
	 * Connect to JMS topic to register listener 
	 */
	private void connectJmsTopic() throws NamingException, JMSException {
		
		InitialContext jndiContext = new InitialContext();
		TopicConnectionFactory connectionFactory;
		try {
			connectionFactory = 
				(TopicConnectionFactory)jndiContext.lookup("java:/ConnectionFactory");
		}
		finally {
			jndiContext.close();
		}
		
		TopicConnection connection = connectionFactory.createTopicConnection();
		jmsConnection = connection;
		connection.setExceptionListener(new ExceptionListener() {
			public void onException(JMSException jmse) {
				onJmsException(jmse);
			}
		});
		
		Session session = 
			connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		javax.jms.Topic topic = 
			session.createTopic("PolicyChangesTopic");

		// Create and (re)start the connection
		Topic pubsubTopic = null;
		MessageConsumer consumer = 
			session.createConsumer(topic);
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				onJmsMessage(message);
			}
		});

		connection.start();
	}
	
	
	/**
	 * Method called when we receive a message from the Policy Change JMS Topic
	 */
	protected void onJmsMessage(Message message) {
		try {
			if (!message.propertyExists("type") || 
					message.getIntProperty("type") != MessagingConstants.V_TYPE_OBJECT_CHANGED) {
				// Not a "model" message, no need to process it
				return;
			}
			IModelObject obj = (IModelObject)(
					(ObjectMessage)message).getObject();
			String changeType = 
				message.getStringProperty("changeType");
			String ownerId = 
				message.getStringProperty("ownerId");
		
			if (changeType.equals("del") || 
					changeType.equals("edit")) {
				
				// Get ID of deleted VSO object
				if (changeType.equals("edit") &&
						ownerId.equals("deallocated") && obj instanceof ScriptModule) {
					ownerId = ((ScriptModule)obj).getId();
				}
				if (changeType.equals("edit") &&
						ownerId.equals("deallocated") && obj instanceof Workflow) {
					ownerId = ((Workflow)obj).getId();
				}
				
				synchronized(cacheMap) {
					if (cacheMap.containsKey(ownerId)) {
						Object context = cacheMap.get(ownerId);
						if (context instanceof String) {
							String moduleName = 
								(String)cacheMap.get(ownerId);
							log.debug("Remove action path '" + ownerId 
									+ "'='" + moduleName + "' from global cache");
							cacheMap.remove(ownerId);
							
							log.debug("Remove action '" + moduleName + "' from global cache");
							cacheMap.remove(moduleName);
						} else {
							log.debug("Remove object " + context.toString() + " from global cache");
							cacheMap.remove(ownerId);
						}
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Messaging exception !", e);
		}
	}
	
	private void onJmsException(JMSException jmse) {
		log.warn("JMS Exception : " + jmse.getLocalizedMessage() + "\n" + 
				jmse.getCause());
		
		boolean disconnect = false;
		Throwable t = jmse.getCause();
		if (t instanceof SocketException) {
			disconnect = true;
		}
		else if (t instanceof IOException) {
			disconnect = true;
		}
		
		if (disconnect) {
			log.warn("JMS SocketException -> Disconnected !");
			try {
				disconnectJms();
				connectJmsTopic();
			}
			catch (Exception e) {
				// ignore
			}
		}

	}
	
	private void disconnectJms() {
		if (jmsConnection != null) {
			try {
				jmsConnection.stop();
				jmsConnection.close();
			}
			catch (JMSException jmse) {
				log.warn("Unable to disconnect JMS");
			}
			jmsConnection = null;
		}
	}
	
	
	private void connectFactory() {
		if (factory != null) {
			disconnectFactory();
		}

		try {
			// Connect to VSO factory, to fetch objects from the server
			factory = new VSOFactoryClient(false);
			factory.connectInternal(getVsoServerUrl(), new InternalUserToken());
		}
		catch (Exception e) {
			log.error("Cannot find shared factory", e);
		}
	}
	
	
	private String getVsoServerUrl() {
		String jbossHttpPort = System.getProperty(
			"ch.dunes.net.jboss-server.port");
		String jbossBindAddress = System.getProperty
			("jboss.bind.address");
		return jbossBindAddress + ":" + jbossHttpPort;
	}
	
	private void disconnectFactory() {
		if (factory != null) {
			try {
				factory.disconnect();
			}
			catch (Exception e) {
				// ignore
				log.warn("Unable to disconnect factory");
			}
			factory = null;
		}
	}
	
	
	/**
	 * Helper method that will get object with the provided ID, either from the
	 * local cache (if already in it) or it will be fetched from the server.
	 */
	protected <T> T getObject(String id, CallBack<T> cb) {
		// Lock the cache during this operation
		synchronized(cacheMap) {
			Object res = 
				cacheMap.get(id);
			if (res == null) {
				log.debug("DID NOT FIND action from GlobalCache: " 
						+ id
					);
				
				// Not in cache -> load from server
				try {
					res = cb.getFromServer();
				}
				catch (Exception e) {
					log.error("Error when getting object " + id, e);
				}
				
				if (res != null) {
					try {
						res = cb.cloneWithoutFactory(
								(T)res);
					}
					catch (Exception e) {
						log.error("Error when clonning object " + id, e);
						res = null;
					}
				}
				if (res != null) {
					// Add in cache
					cacheMap.put(id, res);
					
					if (res instanceof ScriptModule) {
						// store mapping between module name and action ID
						cacheMap.put(((ScriptModule)res).getId(), id);
					}
				}
				
			} else {
				log.debug("Found action from GlobalCache: " 
						+ id
					);
			}
			
			return (T)res;
		}
	}
	
	//------------------------------------------------
	// SERVICE METHODS
	//------------------------------------------------
	
	public void resetGlobalCache() {
		if (cacheMap == null) {
			init();
		} else {
			cacheMap.clear();
		}
	}
	
	/** 
	 * Get a ScriptModule 
	 */
	public ScriptModule getScriptModule(final String moduleName, final String actionName) {
		try {
			return getObject(moduleName + "/" + actionName, new CallBack<ScriptModule>() {
	
				public ScriptModule getFromServer() throws Exception {
						ScriptModule res = 
							factory.getScriptModule(moduleName, actionName);
						if (res != null) {
							// Force initialization of script content
							res.getScriptModuleContent();
						}
						else {
							log.warn("Cannot find action " 
									+ moduleName + "/" + actionName);
						}
					return res;
				}
	
				public ScriptModule cloneWithoutFactory(ScriptModule obj) throws Exception	{
	
						ScriptModule res = 
							new ScriptModule(null /*localfactory*/, 
									obj.getId());
						res.initScriptModuleContent();
						ScriptModuleHelper.cloneScriptModule(obj, res);
						res.setScriptModuleCategory(obj.getScriptModuleCategory());
	
					return res;
				}
				
			}); 
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/** 
	 * Get a Workflow (NOT IMPL)
	 */
	public Workflow getWorkflow(String workflowId) {
		log.error("getWorkflow not yet implemented");
		return null;
	}

	public String getCacheSize() {
		int size = 0;
		if (cacheMap != null) {
			size = cacheMap.size();
		}
		
		return "Number of entries: " + size;
	}
	
	public String displayKeyList() {
		StringBuilder sb = new StringBuilder();
		
		if (cacheMap != null) {
			synchronized (cacheMap) {
				for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
					String desc = "?";
					Object obj = entry.getValue();
					if (obj instanceof String) {
						desc = (String)obj;
					}
					else if (obj instanceof ScriptModule) {
						desc = "ScriptModule (" + ((ScriptModule)obj).getActionFullName() + ")";
					}
					sb.append(entry.getKey() + ": " + desc + "\n");
				}
			}
		}

		return sb.toString();
	}
	
	/**
	 * Rethrows the given throwable unchanged, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
	private interface CallBack<T> {
		
		/**
		 * Method that will be called to obtain the object from the server
		 */
		public T getFromServer() throws Exception;
		
		/**
		 * Method that is intended to perform a deep clone on the object
		 * retrieved from the server and to return the cloned object
		 * so that it is not attached to a factory.
		 */
		public T cloneWithoutFactory(T obj) throws Exception;
	}
}
