package ch.dunes.model.client;

public class RemoteQueueReceiver extends VSOQueueReceiver {

	
	private String serverUrl ;
	
	/**
	 *  Create a RemoteQueueReceiver non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public RemoteQueueReceiver(String serverUrl,String queueName,VSOQueueReceiverDelegate  delegate) {
		super(queueName, delegate);
		this.serverUrl  = serverUrl ;
	}
	
	/**
	 *  Create a RemoteQueueReceiver non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public RemoteQueueReceiver(String serverUrl,String queueName,VSOQueueReceiverDelegate  delegate,String clientId) {
		super(queueName, delegate,clientId);
		this.serverUrl  = serverUrl ;
	}
	protected String getQueueConnectionFactoryJndiName() {
		return "UIL2ConnectionFactory";
	}


	protected String getServerUrl() {
		return serverUrl;
	}
}
