/*
 * Keeps, for one owner URI, the event consumers registered under each event name and delivers to
 * them the events that reach it on the "PolicyEventBusTopic" bus. start() subscribes with a
 * selector on the owner id and asks the ScriptingSDK MBean to watch the URI; stop() undoes both in
 * reverse order. onMessage turns each trigger or gauge message into an event object and hands it
 * to the consumer list filed under its name. eventTable is the shared state: add and remove calls
 * modify it, while dispatch and the two HTML views only read it. retain and release count the
 * users of the handler.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.scripting.handler.util.PolicyEventConsumerList;
import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;
import ch.dunes.util.URI;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.system.ServiceMBeanSupport;

/**
 * An occurrence of this Instance, uniquely defined by the owner URI,
 * records the event consumers registered for that owner and dispatches
 * the trigger and gauge events received from the event bus to them.
 */
public class PolicyItemHandler extends ServiceMBeanSupport implements PolicyItemHandlerMBean, MessageListener {
    /**
     * Created with this handler as listener; its selector is only set in connectJms, just before
     * connecting.
     */
    private LocalSubscriber eventBusSubscriber = new LocalSubscriber("PolicyEventBusTopic", this);
    /**
     * Changed by retain and release without a lock.
     */
    private int retainCount = 0;

    // Maps an event name to its list of consumers
    private final Hashtable<String, PolicyEventConsumerList> eventTable = new Hashtable<String, PolicyEventConsumerList>();
    /**
     * Set once by the constructor; it supplies the id for the JMS selector, the id and type for
     * the MBean name, and the URI passed to the watch calls.
     */
    private URI ownerUri;
    /**
     * Serializes addEventConsumer and removeEventConsumer; dispatch and the HTML views do not take
     * it and rely on the per-call locking of Hashtable.
     */
    private final Object addRemoveEventLock = new Object();

    public PolicyItemHandler(URI uri) {
        ownerUri = uri;
    }

    public void create() throws Exception {
    }

    /**
     * The subscription is connected before the URI is registered for watching.
     */
    public void start() throws Exception {
        log.debug("++start() - " + ownerUri);
        // start listening to the bus with a selector matching the owner id
        connectJms();
        registerNotification();
    }

    /**
     * Unregisters the watched URI first, then disconnects, which is the reverse of start().
     */
    public void stop() {
        log.debug("++stop() - " + ownerUri);
        unregisterNotification();
        disconnectJms();
    }

    /**
     * Ignores the proposed name and derives one from the owner type and id, so each owner gets its
     * own MBean name.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
            throws MalformedObjectNameException {
        return new ObjectName(PolicyCenter.computePolicyItemHandlerName(getOwnerType(), getOwnerId()));
    }

    // Implements PolicyItemHandlerMBean interface
    public String getOwnerId() {
        return ownerUri.getId();
    }

    public String getOwnerType() {
        return ownerUri.getDunesObjectName();
    }

    /**
     * Build the JMS selector string specific for this component
     */
    private String getJmsSelector() {
        StringBuffer buffer = new StringBuffer();
        // For an owner id of abc this produces ownerId='abc', so the subscriber only receives
        // messages tagged with this owner.
        buffer.append("ownerId='" + ownerUri.getId() + "'");
        return buffer.toString();
    }

    private void connectJms() {
        eventBusSubscriber.setMessageSelected(getJmsSelector());
        eventBusSubscriber.connect();
    }

    private void disconnectJms() {
        eventBusSubscriber.disconnect();

    }

    private void registerNotification() {
        // Failures are logged and swallowed so that start() still completes.
        try {
            ObjectName oName = getEventGeneratorObjectNameForUri(ownerUri);
            // The signature holds the parameter type name that addWatchedUri is looked up by, and
            // it matches the single URI argument.
            String[] sign = {"ch.dunes.util.URI"};
            Object[] args = {ownerUri};
            getServer().invoke(oName, "addWatchedUri", args, sign);
        } catch (Exception e) {
            log.error("Unable to register URI to watch ! ", e);
        }
    }

    private void unregisterNotification() {
        // As with registration, failures are only logged so that stop() still disconnects JMS.
        try {
            ObjectName oName = getEventGeneratorObjectNameForUri(ownerUri);
            String[] sign = {"ch.dunes.util.URI"};
            Object[] args = {ownerUri};
            getServer().invoke(oName, "removeWatchedUri", args, sign);
        } catch (Exception e) {
            log.error("Unable to unregister URI to watch ! ", e);
        }
    }

    /**
     * Always builds the ScriptingSDK name, whatever URI is passed; if building the name fails it
     * returns null and the invoke that follows fails inside the caller's catch.
     */
    private ObjectName getEventGeneratorObjectNameForUri(URI uri) {
        ObjectName oName = null;
        try {
            oName = new ObjectName("dunes:name=ScriptingSDK");
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        return oName;
    }

    public void addEventConsumer(PolicyEventConsumer consumer) {
        synchronized (addRemoveEventLock) {
            log.debug("--addEventConsumer()");
            // The consumer is filed under its own event name, and the list is created on first
            // use.
            PolicyEventConsumerList consumerList = getOrCreateConsumerList(consumer.getEventName());
            consumerList.add(consumer);
        }
    }

    /**
     * Finds the consumer by policy id and tag within the named list; does nothing if the list or
     * the consumer is missing.
     */
    public void removeEventConsumer(String policyId, String tag, String eventName) {
        synchronized (addRemoveEventLock) {
            log.debug("--removeEventConsumer(" + policyId + "," + tag + "," + eventName + ")");
            PolicyEventConsumerList consumerList = getConsumerList(eventName);
            PolicyEventConsumer pec = consumerList != null ? consumerList.getEventConsumer(policyId, tag) : null;
            if (pec != null) {
                consumerList.remove(pec);
                // Dropping an emptied list makes later dispatch for that name take the "no
                // consumer list" path rather than iterating an empty list.
                if (consumerList.isEmpty()) {
                    log.debug("Remove consumer List : " + eventName);
                    eventTable.remove(eventName);
                }
            }
        }
    }

    public void retain() {
        retainCount++;
    }

    /**
     * Returns true once the count reaches 0 or below: one retain and then one release gives 0 and
     * true, and a release with no retain gives -1 and also true.
     */
    public boolean release() {
        retainCount--;
        if (retainCount <= 0) {
            return true;
        }
        return false;
    }

    public String displayRegistered() {
        StringBuffer buffer = new StringBuffer("<title>Registered Events<title></p>");
        buffer.append("<table>");
        Enumeration loop = eventTable.keys();
        while (loop.hasMoreElements()) {
            String key = (String) loop.nextElement();
            // The list can be removed between reading the keys and this lookup, so missing entries
            // are skipped.
            PolicyEventConsumerList consumerList = getConsumerList(key);
            if (consumerList == null) {
                continue;
            }
            buffer.append("<tr><td colspan=4><b>" + key + "</b></td></tr>");
            Iterator iter = consumerList.iterator();
            while (iter.hasNext()) {
                PolicyEventConsumer pec = (PolicyEventConsumer) iter.next();
                String trigged = "never";
                // A value of -1 means the consumer has never fired; any other value is taken as
                // epoch milliseconds and shown with Date.toString.
                if (pec.getLastTrigged() != (long) -1) {
                    Date last = new Date();
                    last.setTime(pec.getLastTrigged());
                    trigged = last.toString();
                }
                buffer.append("<tr><td> </td><td>" + pec.getTag() + "</td><td>" + pec.getDescription() + "</td><td>" + trigged + "</td></tr>");
            }
        }
        buffer.append("</table>");
        return buffer.toString();
    }

    protected void executeTrigger(String triggerName, Properties values) {
        log.debug("--executeTrigger(" + triggerName + "," + values.size() + ")");
        // Triggers are looked up by their bare name, unlike gauges.
        PolicyEventConsumerList consumerList = getConsumerList(triggerName);
        if (consumerList != null) {
            PolicyEventTrigger event = new PolicyEventTrigger(triggerName, values);
            consumerList.executeEvent(event);
            if (!event.isConsumed()) {
            }
        } else {
            log.debug("--executeTrigger, no consumer list for this trigger found !");

        }
    }

    protected void executeGauge(String key, String device, double value) {
        log.debug("--executeGauge(" + key + "," + +value + ")");
        // Gauge consumers are registered under a prefixed name: key cpu is looked up as
        // Threshold.cpu.
        String gauge = "Threshold." + key;
        PolicyEventConsumerList consumerList = getConsumerList(gauge);
        if (consumerList != null) {
            log.debug("--executeGauge - list exists !");
            PolicyEventGauge event = new PolicyEventGauge();
            event.key = key;
            event.value = value;
            event.device = device;
            consumerList.executeEvent(event);
            if (!event.isConsumed()) {

            }
        }
    }

    private PolicyEventConsumerList getOrCreateConsumerList(String eventName) {
        // Locks on the table so that the lookup and the put happen together; without the lock two
        // callers could each create a list and one of them would be lost.
        synchronized (eventTable) {
            PolicyEventConsumerList consumerList = getConsumerList(eventName);
            if (consumerList == null) {
                log.debug("Create consumer List : " + eventName);
                consumerList = new PolicyEventConsumerList();
                eventTable.put(eventName, consumerList);
            }
            return consumerList;
        }
    }

    private PolicyEventConsumerList getConsumerList(String eventName) {
        return eventTable.get(eventName);
    }

    public void onMessage(Message mess) {
        try {
            // The type property decides the path: 3 is a trigger, 5 is a gauge, and any other
            // value is ignored.
            int type = mess.getIntProperty("type");

            if (type == 3) {
                // Trigger properties are extracted from the message by the helper, and the trigger
                // name comes from a separate string property.
                Properties properties = SDKTriggerPropertiesHelper.extractProperties(mess);
                String triggerName = mess.getStringProperty("triggerName");
                executeTrigger(triggerName, properties);
            } else if (type == 5) {
                mess.getStringProperty("ownerId");
                String gaugeName = mess.getStringProperty("gaugeName");
                mess.getLongProperty("gaugeTime");
                String gaugeDevice = mess.getStringProperty("gaugeDevice");
                double gaugeValue = mess.getDoubleProperty("gaugeValue");
                executeGauge(gaugeName, gaugeDevice, gaugeValue);
            }
        } catch (JMSException e) {
            // JMS failures are logged, not rethrown, so the listener keeps running.
            log.error("JMS Error", e);
        }
    }

    /**
     * Renders one row per event name, with a nested table of that name's consumers built by
     * displayListAsHTML.
     */
    public String debugEnventHandlerHTML() {
        StringBuffer buffer = new StringBuffer("Event for : " + getOwnerType() + " - " + getOwnerId());
        buffer.append("\n");
        buffer.append("<TABLE>");
        Enumeration keys = eventTable.keys();
        while (keys.hasMoreElements()) {
            buffer.append("<TR>");
            buffer.append("<TD>");
            String k = (String) keys.nextElement();
            buffer.append(k);
            buffer.append("</TD>");
            buffer.append("<TD>");
            PolicyEventConsumerList list = eventTable.get(k);
            if (list != null) {
                displayListAsHTML(buffer, list);
            }
            buffer.append("</TD>");
            buffer.append("</TR>");
        }
        buffer.append("</TABLE>");
        return buffer.toString();
    }

    /**
     * Appends one row per consumer with its tag, priority, owner URI and description, in list
     * iteration order.
     */
    private void displayListAsHTML(StringBuffer buffer, PolicyEventConsumerList list) {
        buffer.append("<TABLE>");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            buffer.append("<TR>");
            PolicyEventConsumer c = (PolicyEventConsumer) iter.next();
            buffer.append("<TD>" + c.getTag() + "</TD>");
            buffer.append("<TD>" + c.getPriority() + "</TD>");
            buffer.append("<TD>" + c.getOwnerUri() + "</TD>");
            buffer.append("<TD>" + c.getDescription() + "</TD>");
            buffer.append("</TR>");
        }
        buffer.append("</TABLE>");
    }
}
