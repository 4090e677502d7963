/*
 * Model object for a named, versioned configuration element in a category, whose attribute values
 * live in a separate XML content object. Reading content or attributes triggers loadContent, which
 * fetches the content through the factory cast to IConfigurationElementFactory and parses its XML
 * into the attributes; saveContent writes the attributes back to XML and sends element and content
 * to the factory. Category, version history and category path are cached in transient fields, and
 * invalidate clears them all so the next access reloads.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.Attribute;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;
import ch.dunes.util.UUID;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ConfigurationElement extends DunesObject implements IPackageable,
        IVersionable, IDunesObjectContentHolder, ICategoryPath {

    private static final long serialVersionUID = 2L;

    // Config status types
    public static final int CONFIG_STATUS_OK = 1;
    /**
     * Values for configStatus; ConfigurationElementHelper.mergeKeys sets NEED_CONFIG when it adds
     * attributes.
     */
    public static final int CONFIG_STATUS_NEED_CONFIG = 0;

    // Bean properties
    public String name;
    public String categoryId;
    public String version;
    public int configStatus;
    public String description;

    // n:1 association: content (no update!)
    protected transient ConfigurationElementContent content;

    // n:1 association: transient instance of category
    private transient ConfigurationElementCategory category;

    // 1:1 dependent object
    protected transient VersionHistory versionHistory;
    /**
     * A separate flag because a loaded history may be null; without it, a missing history would be
     * fetched again on every call.
     */
    protected transient boolean versionHistoryLoaded = false;

    // transient Attribute
    @SuppressWarnings("unchecked")
    private transient Collection<Attribute> attributes;
    /**
     * Cached result of ConfigurationElementHelper.getCategroyPath, cleared when the category
     * changes and on invalidate.
     */
    private transient String categoryPath;

    public ConfigurationElement(String id) {
        super(id);
    }

    public ConfigurationElement(IObjectFactory objFactory, String id) {
        super(objFactory, id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = StringTruncator.truncate(name, 100);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = StringTruncator.truncate(description, 1024);
    }

    public int getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(int configStatus) {
        this.configStatus = configStatus;
    }

    public String getConfigurationElementCategoryId() {
        return categoryId;
    }

    public void setConfigurationElementCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    // Instance of category
    public ConfigurationElementCategory getConfigurationElementCategory() {
        // Fetched once; if the call throws, the trace is printed and null comes back, so the next
        // call tries again.
        if (category == null) {
            try {
                category = ((IConfigurationElementFactory) getFactory())
                        .getConfigurationElementCategory(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return category;
    }

    public void setConfigurationElementCategory(
            ConfigurationElementCategory category) {
        this.category = category;
        if (category != null) {
            this.categoryId = category.getId();
        }
        // Resets the cached path so getCategoryPath recomputes it from the new category.
        this.categoryPath = null;
    }

    // instance of the content
    public ConfigurationElementContent getConfigurationElementContent() {
        loadContent(getFactory());
        return content;
    }

    public void setConfigurationElementContent(
            ConfigurationElementContent content) {
        this.content = content;
    }

    /**
     * Does nothing when content or its XML is null, which leaves the attributes as they were.
     */
    private void loadConfigurationElementModel() {
        if (content != null) {
            String xmlContent = content.getXmlContent();
            // loads ConfigurationElement from content
            if (xmlContent != null) {
                XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
                reader.fillConfigurationElement(this, xmlContent);
            }
        }
    }

    /**
     * Loads while content or the attributes are still null, so once both exist the attributes field
     * is returned as it stands; after such a load it is never null, because loadContent supplies an
     * empty Vector.
     */
    public synchronized Collection<Attribute> getAttributes() {
        if (content == null || attributes == null) {
            loadContent();
        }
        return attributes;
    }

    public void setAttributes(Collection<Attribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public IDunesObjectContent getDunesObjectContent() {
        return getConfigurationElementContent();
    }

    @Override
    public void loadContent(IObjectFactory objFactory) {
        // Fetches content once and parses its XML into attributes; a failing fetch is printed and
        // leaves content null for a later retry.
        if (content == null) {
            try {
                content = ((IConfigurationElementFactory) objFactory)
                        .getConfigurationElementContent(this);
                if (content != null) {
                    // initializes the attributes
                    loadConfigurationElementModel();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs even after a failed or empty fetch, so callers can iterate the attributes without a
        // null check.
        if (attributes == null) {
            attributes = new Vector<Attribute>();
        }
    }

    @Override
    public void setDunesObjectContent(IDunesObjectContent content) {
        setConfigurationElementContent((ConfigurationElementContent) content);
    }

    // Version
    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    // Packagable
    @Override
    public String getPackageableId() {
        return getId();
    }

    // Version history
    @Override
    public VersionHistory getVersionHistory() {
        loadVersionHistory(getFactory());
        return versionHistory;
    }

    @Override
    public void setVersionHistory(VersionHistory versionHistory) {
        this.versionHistory = versionHistory;
        // Tags the history with this element's id and marks it loaded, so loadVersionHistory will
        // not replace a history set here, even a null one.
        if (this.versionHistory != null) {
            this.versionHistory.setDunesObjectId(this.getId());
        }
        versionHistoryLoaded = true;
    }

    @Override
    public void loadVersionHistory(IObjectFactory objFactory) {
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) objFactory)
                        .getVersionHistory(this.getId());
                versionHistoryLoaded = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        attributes = null;
        content = null;
        category = null;
        // The old history is invalidated too, and the loaded flag is reset so the history is
        // fetched again on the next request.
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }

    @Override
    public String getDunesObjectName() {
        return "ConfigurationElement";
    }

    /*
     * writes the attributes to the content xml and saves it
     */
    public void saveContent() throws RemoteException, DunesServerException {
        // getConfigurationElementContent loads content first, so the content field passed to the
        // factory below is the object that just received the new XML.
        XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(
                true);
        String xmlContent = writer
                .getXmlContentFromConfigurationElement(this);
        this.getConfigurationElementContent().setXmlContent(xmlContent);
        ((IConfigurationElementFactory) getFactory())
                .updateConfigurationElementWithContent(this, content);
    }

    public void loadContent() {
        loadContent(getFactory());
    }

    public void initContent() {
        // Gives a new element an unsaved content object whose id is "pseudo:" plus a fresh unique
        // id and which has no XML; because content is then non-null, loadContent will not query
        // the factory for it.
        this.content = new ConfigurationElementContent(getFactory(),
                "pseudo:" + UUID.getDunesUniqueId());
        this.content.setXmlContent(null);
    }

    /**
     * Returns false when an attribute other than parameter (compared by reference) already has the
     * given name, otherwise true; skipping parameter lets an attribute keep its current name. May
     * load content through getAttributes.
     */
    public boolean checkDuplicateAttributeName(IParameter parameter, String name) {
        Iterator iter = getAttributes().iterator();
        while (iter.hasNext()) {
            IParameter param = (Attribute) iter.next();
            // ignore check against actual this object
            if (param != parameter) {
                if (param.getName().equals(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    public Attribute getAttributeWithKey(String key) {
        for (Attribute attr : this.getAttributes()) {
            if (attr.getName().equals(key)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Looks up the attribute by exact name and fetches its value through the factory in remote
     * convertor mode; an unknown key gives null rather than an exception.
     */
    public Object get(String key) throws ConvertorException {
        Attribute attr = getAttributeWithKey(key);
        if (attr != null) {
            return attr.fetchValue(getFactory(), new ConvertorContext(
                    ConvertorContext.Mode.Remote));
        } else {
            return null;
        }
    }

    /**
     * Computed once, e.g. "Root / Sub" for category Sub under Root, and cached until the category
     * changes or invalidate runs.
     */
    public synchronized String getCategoryPath() {
        if (this.categoryPath == null) {
            this.categoryPath = ConfigurationElementHelper
                    .getCategroyPath(this);
        }
        return this.categoryPath;
    }

}
