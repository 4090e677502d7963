package ch.dunes.model.client;

public class LocalQueueReceiver extends VSOQueueReceiver {

	/**
	 *  Create a VSOQueueReceiver non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public LocalQueueReceiver(String queueName,VSOQueueReceiverDelegate delegate) {
		super(queueName, delegate);
	}
	
	/**
	 *  Create a VSOQueueReceiver non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public LocalQueueReceiver(String queueName,VSOQueueReceiverDelegate delegate,String clientId,String subscriptionId) {
		super(queueName, delegate,clientId);
	}
	protected String getQueueConnectionFactoryJndiName() {
		return "java:/ConnectionFactory" ;
	}


	protected String getServerUrl() {
		return null;
	}

}
