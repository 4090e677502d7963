package ch.dunes.model.client;

public class RemoteTopicSubscriber extends VSOTopicSubscriber {

	
	private String serverUrl ;
	
	/**
	 * Create a TopicSubscriber non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public RemoteTopicSubscriber(String serverUrl,String topicName,VSOTopicSubscriberDelegate  delegate) {
		super(topicName, delegate);
		this.serverUrl  = serverUrl ;
	}
	/**
	 * Create a TopicSubscriber durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public RemoteTopicSubscriber(String serverUrl,String topicName,VSOTopicSubscriberDelegate  delegate,String clientId,String subscriptionId) {
		super(topicName, delegate,clientId,subscriptionId);
		this.serverUrl  = serverUrl ;
	}
	protected String getTopicConnectionFactoryJndiName() {
		return "UIL2ConnectionFactory";
	}


	protected String getServerUrl() {
		return serverUrl;
	}
}
