/*
 * Base for the entries of a policy: each item has a tag, a description and its own list of events,
 * and keeps a back-reference to the PolicyGeneric that holds it. Every change to these fields is
 * reported to the owning policy through setPolicyTouched, which sets that policy's touched flag.
 * Event access is guarded by a per-item lock instead of the policy's lock.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

public abstract class PolicyItem implements IPolicyEventHolder {

    /**
     * Per-item lock; holding it does not hold the owning policy's access lock.
     */
    protected transient Object accessLock = new Object();

    protected Logger log = Logger.getLogger(this.getClass());

    /**
     * Set by PolicyGeneric.addPolicyItem and cleared by removePolicyItem; while it is null,
     * changes are reported nowhere.
     */
    private transient PolicyGeneric policyGeneric;

    private String tag;

    private String description;

    private Vector<PolicyEventDescriptor> events = new Vector<PolicyEventDescriptor>();

    public PolicyItem(String tag) {
        this.tag = tag;
    }

    /**
     * @param tag
     */
    public void setTag(String tag) {
        if (!ObjectCompare.equals(this.tag, tag)) {
            this.tag = tag;
            setPolicyTouched(true);
        }
    }

    public String getTag() {
        return tag;
    }

    public abstract String getDisplayName();

    public String getDescription() {
        return description;
    }

    /**
     * @param str
     */
    public void setDescription(String str) {
        if (!ObjectCompare.equals(this.description, str)) {
            this.description = str;
            setPolicyTouched(true);
        }
    }

    /**
     * The argument is ignored: the owner is always marked touched, and nothing happens for a
     * detached item.
     */
    public void setPolicyTouched(boolean touched) {
        if (policyGeneric != null) {
            policyGeneric.setTouched(true);
        }
    }

    public void removeEvent(PolicyEventDescriptor event) {
        synchronized (accessLock) {
            events.remove(event);
            event.setItemHolder(null);
            setPolicyTouched(true);
        }
    }

    /**
     * @param event
     */
    public void addEvent(PolicyEventDescriptor event) {
        synchronized (accessLock) {
            // Unlike the policy-level addEvent, this does not replace an event with the same name,
            // so getEventForName then returns the earlier one.
            events.add(event);
            event.setItemHolder(this);
            setPolicyTouched(true);
        }
    }

    /**
     * @param eventName - the name of the requested event
     * @return PolicyEventDescriptor if there is found a event, <code>null</code> otherwise
     */
    public PolicyEventDescriptor getEventForName(String eventName) {
        synchronized (accessLock) {
            Iterator iter = events.iterator();
            while (iter.hasNext()) {
                PolicyEventDescriptor event = (PolicyEventDescriptor) iter.next();
                if (event.getName().equals(eventName)) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * @return a new collection of PolicyEventDescriptor which is a shallow copy of the policy
     *         events
     */
    public Collection<PolicyEventDescriptor> getEvents() {
        synchronized (accessLock) {
            if (events == null) {
                return new Vector<PolicyEventDescriptor>();
            } else {
                return new Vector<PolicyEventDescriptor>(events);
            }
        }
    }

    /**
     * Copies the collection, so the caller keeps its own list; null gives an empty list.
     */
    public void setEvents(Collection collection) {
        synchronized (accessLock) {
            if (collection != null) {
                events = new Vector<PolicyEventDescriptor>(collection);
            } else {
                events = new Vector<PolicyEventDescriptor>();
            }
            setPolicyTouched(true);
        }
    }

    /**
     * @return Returns the policyGeneric.
     */
    public PolicyGeneric getPolicyGeneric() {
        return policyGeneric;
    }

    /**
     * @param newPolicyGeneric the policyGeneric to set.
     */
    public void setPolicy(PolicyGeneric newPolicyGeneric) {
        // Only sets the reference; it neither marks the policy touched nor adds this item to the
        // policy's list.
        this.policyGeneric = newPolicyGeneric;
    }
}
