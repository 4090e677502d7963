/*
 * Copies a JMS message into a serializable snapshot. The snapshot keeps the message ID and all
 * message properties in a table, and the text or object body depending on the message type. Any
 * other message kind keeps only its properties and gets TYPE_ANY.
 */
package ch.dunes.model.client;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class VSOFactoryMessage implements Serializable  {
	private static final long serialVersionUID = 1;
	public static final int TYPE_ANY = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_OBJECT = 2;
	
	private int type;
	private Serializable objectValue;
	private String textValue;
	
	public final Hashtable<String, Object> table = new Hashtable<String, Object>();
	
	public VSOFactoryMessage(Message message) throws JMSException {
		Enumeration enu = message.getPropertyNames();
		
		if (message.getJMSMessageID() != null) {
			// The message ID is stored under the key JMSMessageID before the properties, so a
			// property with that same name replaces it.
			table.put("JMSMessageID", message.getJMSMessageID());
		}
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();

			Object value = message.getObjectProperty(key);
			table.put(key, value);
		}
		
		if (message instanceof TextMessage) {
			this.type = TYPE_TEXT;
			this.textValue = ((TextMessage) message).getText();
		}
		else if (message instanceof ObjectMessage) {
			this.type = TYPE_OBJECT;
			this.objectValue = ((ObjectMessage) message).getObject();
		}
		else {
			this.type = TYPE_ANY;
		}
		
	}
	
	/**
	 * Property getter
	 * 
	 *@param key
	 *            the property's name
	 *
	 */
	public Object getProperty(String key) {
		return table.get(key);
	}
	
	/**
	 * Convenience method
	 * 
	 *@param key
	 *            the property's name
	 *
	 */
	public String getStringProperty(String key) {
		// Throws ClassCastException if the stored value is not a String.
		return (String) table.get(key);
	}
	
	/**
	 * Convenience method
	 * 
	 *@param key
	 *            the property's name
	 *
	 */
	public int getIntProperty(String key) {
		// Parses the value's text, so both the Integer 5 and the String "5" return 5. A missing
		// key throws NullPointerException.
		return Integer.parseInt(table.get(key).toString());
	}
	
	/**
	 * Property exists test
	 * 
	 *@param key
	 *            the property's name
	 *
	 */
	public boolean properyExists(String key) {
		return (table.get(key) != null);
	}
	
	public Serializable getObjectValue() {
		return this.objectValue;
	}
	
	public String getTextValue() {
		return this.textValue;
	}
	
	public int getType() {
		return this.type;
	}
	
	/**
	 * Output follows Hashtable order, not insertion order. For example, one entry a=1 gives "<JMS
	 * Messagea='1' >".
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("<JMS Message");
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			result.append(key + "='" + table.get(key) + "' ");
		}
		result.append(">");
		return result.toString();
	}
}
