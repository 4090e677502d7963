/*
 * Holds a policy's header fields (name, description, type) and, apart from them, its content: a
 * PolicyContent fetched through the factory, plus the items, events and attributes that
 * XmlPolicyContentReader fills from it. Content loads lazily, because every collection accessor
 * and mutator first calls checkContentLoaded, which fetches and parses the content when none is
 * held. Mutations run under getAccessLock and set the touched flag, and items and events get a
 * back-reference to this policy. XmlPolicyContentWriter turns the object back into content on
 * save. invalidate drops all content so that the next access reloads it.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class PolicyGeneric extends DunesObject
        implements IPolicyContentHolder, IPolicyEventHolder, IDunesObjectContentHolder {

    private static final long serialVersionUID = 1L;

    /**
     * Default value for type: a new policy has type 0 until setType or reloadFrom changes it.
     */
    public static final int TYPE_ANY = 0;

    /**
     * Transient, like the collections below, so content is fetched through the factory and parsed
     * rather than serialized with the object; null means not loaded yet.
     */
    private transient PolicyContent policyContent;
    
    private transient Vector<PolicyItem> items = new Vector<PolicyItem>();

    private transient Vector events = new Vector();

    // attributes defined at policy level
    private transient Vector<Attribute> attributes = new Vector<Attribute>();

    /**
     * Set true by every mutator here and by attached items; it goes back to false only through
     * setTouched.
     */
    private transient boolean touched = false;

    // Properties
    public String name;

    public String description;

    public int type;

    public PolicyGeneric(String id) {
        super(id);
    }

    public PolicyGeneric(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Fetches the content once through the factory and then parses it. Remote or server failures
     * are printed and leave policyContent null, so the next call tries again.
     */
    public PolicyContent getPolicyContent() {
        if (policyContent == null) {
            try {
                policyContent = ((IDunesObjectFactory) getFactory()).getPolicyContent(this);
                if (policyContent != null) {
                    // loadPolicyContent now finds content held, skips its own fetch and only runs
                    // the XML reader to fill items, events and attributes.
                    loadPolicyContent();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
        return policyContent;
    }

    /**
     * Starts empty content for a new policy without reading any XML, so the collections keep
     * whatever they currently hold.
     */
    public void initPolicyContent() {
        policyContent = new PolicyContent(getFactory(), getId());
        policyContent.setXmlContent(null);
    }

    /**
     * @see ch.dunes.model.IModelObject#invalidate()
     */
    public synchronized void invalidate() {
        super.invalidate();
        // With the content nulled, checkContentLoaded fetches and parses again on the next
        // collection access; the item and event getters recreate empty vectors if they are still
        // null.
        policyContent = null;
        items = null;
        events = null;
        attributes = null;
    }

    public void setXmlContent(String xmlContent) {
        getPolicyContent().setXmlContent(xmlContent);
        // The collections are cleared after the XML is replaced and before reparsing, so the
        // reader fills fresh vectors; any load triggered by getPolicyContent above only filled the
        // old ones.
        items = new Vector<PolicyItem>();
        events = new Vector();
        attributes = new Vector<Attribute>();
        loadPolicyContent();
    }

    public abstract String getDunesObjectName();

    /**
     * Returns the live vector, not a copy, so changes made through it skip the touched flag and
     * the back-reference that addPolicyItem maintains.
     */
    public Collection<PolicyItem> getPolicyItems() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (items == null) {
                items = new Vector<PolicyItem>();
            }
            return items;
        }
    }

    /**
     * Copies the given collection, so later changes to the caller's collection do not reach the
     * policy; null gives an empty list. The items' policy back-references are left untouched.
     */
    public void setPolicyItems(Collection<PolicyItem> collection) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (collection != null) {
                items = new Vector<PolicyItem>(collection);
            } else {
                items = new Vector<PolicyItem>();
            }
            setTouched(true);
        }
    }

    /**
     * True once any PolicyContent is held, whether fetched, created by initPolicyContent or set
     * through setDunesObjectContent.
     */
    public boolean isContentLoaded() {
        return policyContent != null;
    }

    /**
     * Guard called first by every collection method; after invalidate it triggers one fetch and
     * parse.
     */
    protected void checkContentLoaded() {
        if (policyContent == null) {
            loadPolicyContent();
        }
    }

    public void loadContent() {
        loadContent(getFactory());
    }

    /**
     * Loads only when no content is held. The factory must be an IVSOFactory, otherwise the cast
     * fails.
     */
    public void loadContent(IObjectFactory factory) {
        if (policyContent == null) {
            loadPolicyContent((IVSOFactory) factory);
        }
    }

    public void loadPolicyContent() {
        loadPolicyContent((IVSOFactory) getFactory());
    }

    /**
     * Unlike loadContent, this always runs the XML reader, even when content was already held, so
     * calling it again parses the content once more into the current collections.
     */
    public void loadPolicyContent(IVSOFactory factory) {
        if (policyContent == null) {
            try {
                policyContent = factory.getPolicyContent(this);
            } catch (RemoteException e) {
                throw new IllegalStateException("Unable to load policy content", e);
            } catch (DunesServerException e) {
                throw new IllegalStateException("Unable to load policy content", e);
            }
        }
        (new XmlPolicyContentReader()).loadAndFillPolicyGeneric(this, true);
    }

    /**
     * Only prints a RemoteException; saveContent is the variant that lets the caller see failures.
     */
    public void savePolicyContent() {
        XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
        try {
            writer.savePolicyGeneric(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void saveContent() throws RemoteException, DunesServerException {
        new XmlPolicyContentWriter().savePolicyGeneric(this);
    }

    /**
     * Uses contains, that is equals on PolicyItem, so an item already present is neither added
     * twice nor marks the policy touched.
     */
    public void addPolicyItem(PolicyItem item) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (!getPolicyItems().contains(item)) {
                getPolicyItems().add(item);
                item.setPolicy(this);
                setTouched(true);
            }
        }
    }

    /**
     * The item is detached and the policy marked touched even when the item was not in the list.
     */
    public void removePolicyItem(PolicyItem item) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            getPolicyItems().remove(item);
            item.setPolicy(null);
            setTouched(true);
        }
    }

    public void removeEvent(PolicyEventDescriptor event) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            events.remove(event);
            event.setItemHolder(null);
            setTouched(true);
        }
    }

    /**
     * @param event
     */
    public void addEvent(PolicyEventDescriptor event) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            //---the same event name cannot be twice in the events
            PolicyEventDescriptor other = getEventForName(event.getName());
            if (other != null) {
                // removeEvent re-enters the same lock, clears the old event's holder and marks
                // touched before the new event is appended. For example, with events A and B,
                // adding a new B gives A followed by the new B.
                removeEvent(other);
            }
            getEvents().add(event);
            event.setItemHolder(this);
            setTouched(true);
        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match or null.
     */
    public PolicyEventDescriptor getEventForName(String name) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            Iterator iter = getEvents().iterator();
            while (iter.hasNext()) {
                PolicyEventDescriptor event = (PolicyEventDescriptor) iter.next();
                if (event.getName().equals(name)) {
                    return event;
                }
            }
            return null;
        }
    }

    public Collection getEvents() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (events == null) {
                events = new Vector();
            }
            return events;
        }
    }

    public void setEvents(Collection collection) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (collection != null) {
                events = new Vector(collection);
            } else {
                events = new Vector();
            }
            setTouched(true);
        }
    }

    /**
     * Returns the live vector. When attributes is null it hands back a fresh empty vector without
     * storing it.
     */
    public Collection<Attribute> getAttributes() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (this.attributes == null) {
                return new Vector<Attribute>();
            } else {
                return this.attributes;
            }
        }
    }

    public void setAttributes(Collection<Attribute> collection) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (collection != null) {
                this.attributes = new Vector<Attribute>(collection);
            } else {
                this.attributes = new Vector<Attribute>();
            }
            setTouched(true);
        }
    }

    public Attribute getAttributeForName(String name) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            Iterator iter = getAttributes().iterator();
            while (iter.hasNext()) {
                Attribute attribute = (Attribute) iter.next();
                if (attribute.getName().equals(name)) {
                    return attribute;
                }
            }
            return null;
        }
    }

    /**
     * Replaces any attribute with the same exact name, so the list keeps one entry per name, and
     * the new entry goes to the end.
     */
    public void addAttributes(Attribute attribute) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            Attribute otherAttribute = getAttributeForName(attribute.getName());
            if (otherAttribute != null) {
                attributes.remove(otherAttribute);
            }
            attributes.add(attribute);
            setTouched(true);
        }
    }

    /**
     * Marks the policy touched even when the attribute was not present.
     */
    public void removeAttributes(Attribute attribute) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            attributes.remove(attribute);
            setTouched(true);
        }
    }

    /**
     * @see ch.dunes.model.IModelObject#reloadFrom(ch.dunes.model.IModelObject)
     */
    public void reloadFrom(IModelObject object) {
        // Copies the header fields straight into the public fields, bypassing the setters, so no
        // truncation is applied and the touched flag is left as it was.
        super.reloadFrom(object);
        if (object instanceof PolicyGeneric) {
            this.name = ((PolicyGeneric) object).name;
            this.description = ((PolicyGeneric) object).description;
            this.type = ((PolicyGeneric) object).type;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * @param description
     */
    public void setDescription(String description) {
        // Compares against the argument before truncation; a description longer than 1024
        // characters is stored cut to that length.
        if (!ObjectCompare.equals(this.description, description)) {

            this.description =
                    StringTruncator.truncate(description, 1024);
            setTouched(true);
        }
    }

    /**
     * @param name
     */
    public void setName(String name) {
        if (!ObjectCompare.equals(this.name, name)) {
            // Names longer than 100 characters are stored cut to 100 by StringTruncator.
            this.name = StringTruncator.truncate(name, 100);
            setTouched(true);
        }
    }

    /**
     * @param type
     */
    public void setType(int type) {
        // Touches only on a real change; setting the current type again leaves the flag alone.
        if (this.type != type) {
            this.type = type;
            setTouched(true);
        }
    }

    /**
     * Returns the touched.
     * 
     * @return boolean
     */
    public boolean isTouched() {
        return touched;
    }

    /**
     * Sets the touched.
     * 
     * @param touched
     *                The touched to set
     */
    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public IDunesObjectContent getDunesObjectContent() {
        return getPolicyContent();
    }

    /**
     * Installs content without parsing it. Because policyContent is then non-null,
     * checkContentLoaded will not trigger a parse, and the collections stay as they are.
     */
    public void setDunesObjectContent(IDunesObjectContent content) {
        this.policyContent = (PolicyContent) content;
    }

    /**
     * Returns true when the name is free. It returns false as soon as an attribute other than this
     * parameter, compared by identity, has the name ignoring case. Example: with attributes Host
     * and Port, checking "host" for Port returns false, while checking it for Host itself returns
     * true. Reads the field directly, so it neither loads content nor locks. Unlike addAttributes,
     * the match here is case-insensitive.
     */
    public boolean checkDuplicateParameterName(IParameter parameter, String name) {
        if (attributes != null) {
            for (Iterator iter = attributes.iterator(); iter.hasNext();) {
                IParameter other = (Attribute) iter.next();
                if (other != parameter && other.getName().equalsIgnoreCase(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first item in list order whose tag equals the argument exactly, or null.
     * getPolicyItems loads content first and never returns null.
     */
    public PolicyItem forTag (String tag) {
        if (getPolicyItems() != null) {
            for (PolicyItem currentItem : getPolicyItems() ) {
                if (currentItem.getTag().equals(tag)) {
                    return currentItem;
                }
            }            
        }

        return null;
    }
    
}
