package ch.dunes.model.client;

public class LocalTopicSubscriber extends VSOTopicSubscriber {

	/**
	 * Create a TopicSubscriber non durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public LocalTopicSubscriber(String topicName,VSOTopicSubscriberDelegate  delegate) {
		super(topicName, delegate);
	}
	/**
	 * Create a TopicSubscriber durable, the class must be overriden in order to insure uniqueness of durable client id 
	 */
	public LocalTopicSubscriber(String topicName,VSOTopicSubscriberDelegate  delegate,String clientId,String subscriptionId) {
		super(topicName, delegate,clientId,subscriptionId);
	}
	protected String getTopicConnectionFactoryJndiName() {
		return "java:/ConnectionFactory" ;
	}


	protected String getServerUrl() {
		return null;
	}

}
