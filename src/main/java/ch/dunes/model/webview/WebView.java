/*
 * Represents a stored web view. Plain fields hold the name, state, URL folder and serialized links
 * XML, while transient caches hold the content, the items unarchived from its bytes, the parsed
 * links and the version history. These caches are filled lazily through the owning factory on
 * first access and cleared by invalidate, so they are not part of the serialized form. Edits go to
 * the in-memory item and link collections. saveContent archives the items into the content bytes,
 * regenerates the links XML, then sends both the web view and its content to the factory in one
 * update. Most cache access is guarded by the object's access lock.
 */
package ch.dunes.model.webview;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class WebView extends DunesObject implements IPackageable, IVersionable,
        IDunesObjectContentHolder, IOperationsVerifier, ILockable {
    private static final long serialVersionUID = 0x7L;
    // ######### FIELDS USED FOR PROGRAMMING LOGIC ##################
    public static final int STATE_ACTIVE = 1; // STATE_ACTIVE:=WebView is locked
    public static final int STATE_NONACTIVE = 0;
    /**
     * Values for webViewVersion; new instances default to WEBVIEW_VERSION_3_1.
     */
    public static final int WEBVIEW_VERSION_3_0 = 0;
    public static final int WEBVIEW_VERSION_3_1 = 1;

    public String name = null; // the name of the webview, e.g. 'Full'
    public int state = STATE_NONACTIVE; // stateflag of the webview

    // ######### FIELDS USED FOR DESCRIBING THE OBJECT ###############
    public String description = null;

    public String version;
    public String allowedOperations;

    // ######### FIELDS USED FOR COMPATIBILITY
    // ##############
    public String urlFolder; // the url-folder which the view is published to
    public int webViewVersion = WEBVIEW_VERSION_3_1; // the webview version (to
    // recognize if it is

    // 3.0 or 3.1)

    // ########## FIELDS USED FOR XML LINKS #########################
    public String xmlLinks; // the xml storing the links
    // for this webview

    private transient WebViewContent webViewContent;
    /**
     * Transient caches, rebuilt lazily after deserialization or invalidate: items come from the
     * content bytes, and links come from xmlLinks.
     */
    private transient Collection<WebViewItem> webViewItems;
    private transient boolean webViewItemsUnreadable;
    private transient List<WebViewLink> links;
    protected transient VersionHistory versionHistory;
    /**
     * Kept separately because a loaded history may itself be null; the flag stops
     * loadVersionHistory from querying the factory again.
     */
    protected transient boolean versionHistoryLoaded = false;

    // #######################################################

    public WebView(String objectId) {
        super(objectId);
    }

    public WebView(IObjectFactory factory, String objectId) {
        super(factory, objectId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // StringTruncator cuts names longer than 100 characters; descriptions below are cut at
        // 1024.
        this.name = StringTruncator.truncate(name, 100);
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = StringTruncator.truncate(description, 1024);
    }

    @Override
    public String getDunesObjectName() {
        return "WebView";
    }

    /**
     * Invalidates the object.
     * 
     * @pre none
     * @post the object is invalidated.
     */
    @Override
    public synchronized void invalidate() {
        // Clears every cache under the access lock, so the next getter reloads from the factory;
        // the version history is invalidated before it is dropped, and its loaded flag is reset.
        synchronized (this.getAccessLock()) {
            this.webViewContent = null;
            this.links = null;
            this.webViewItems = null;
            // Invalidate the versionHistory.
            if (versionHistory != null)
                versionHistory.invalidate();
            versionHistory = null;
            versionHistoryLoaded = false;
        }
    }

    /**
     * Lazily fetches content from the factory. It still returns null if the factory returns none
     * or the fetch throws, because loadContent only prints those errors.
     */
    public WebViewContent getWebViewContent() {
        if (webViewContent == null)
            loadContent(this.getFactory());
        return webViewContent;
    }

    protected void loadWebViewContent() {
        // Called by loadContent right after the content is set, so the nested getWebViewContent in
        // loadWebViewItems returns that content without another fetch.
        synchronized (this.getAccessLock()) {
            this.loadWebViewItems();
        }
    }

    protected void loadWebViewItems() {
        try {
            // An IOException while unarchiving is printed and leaves webViewItems unchanged;
            // getWebViewItems substitutes an empty collection if it is still null, and
            // saveWebViewItems refuses to archive it over the unreadable items until they are set.
            this.webViewItems = new WebViewUnarchiver().unarchiveWebViewItems(this.getWebViewContent().getContent());
            this.webViewItemsUnreadable = false;
        } catch (IOException e) {
            e.printStackTrace();
            this.webViewItemsUnreadable = true;
        }
    }

    protected void loadWebViewLinks() {
        XmlWebViewLinksReader reader = new XmlWebViewLinksReader();
        String xmlLinks = getXmlLinks();
        // Without stored XML the links start as an empty list; otherwise the reader is given this
        // object and the XML.
        if (xmlLinks != null)
            reader.loadWebViewLinksFromDBContent(this, getXmlLinks());
        else
            this.links = new Vector<WebViewLink>();
    }

    protected void checkContentLoaded() {
        // Check that the content was loaded.
        if (this.webViewContent == null)
            this.getWebViewContent();
    }

    protected void checkXmlLinksLoaded() {
        // Check that the links were loaded.
        if (this.links == null)
            loadWebViewLinks();
    }

    public void loadContent() {
        this.loadContent(this.getFactory());
    }

    /**
     * Does nothing if content is already cached, so invalidate must run first to force a reload;
     * the factory is cast to IWebViewFactory.
     */
    public void loadContent(IObjectFactory factory) {
        if (this.webViewContent == null) {
            try {
                this.webViewContent = ((IWebViewFactory) factory).getWebViewContent(this);
                // Items are unarchived only when the factory actually returned content.
                if (this.webViewContent != null)
                    loadWebViewContent();
            } catch (java.rmi.RemoteException e) {
                e.printStackTrace();
            } catch (ch.dunes.util.DunesServerException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveContent() throws RemoteException, DunesServerException {
        // Order matters here: items are archived into the content bytes and links are written into
        // xmlLinks before the update call, so the factory receives the current items and links in
        // one request.
        synchronized (this.getAccessLock()) {
            saveWebViewItems();
            saveWebViewLinks();
            ((IWebViewFactory) this.getFactory()).updateWebViewWithContent(this, this.getWebViewContent());
        }
    }

    protected void saveWebViewItems() {
        try {
            // getWebViewItems may itself trigger a content fetch. Stored items that could not be
            // read, or an archiving failure, throw here, so saveContent sends nothing.
            Collection<WebViewItem> items = getWebViewItems();
            if (this.webViewItemsUnreadable)
                throw new IOException("Stored web view items could not be read");
            byte[] content = new WebViewArchiver().archiveWebViewItems(items);
            getWebViewContent().setContent(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void saveWebViewLinks() {
        setXmlLinks(new XmlWebViewLinksWriter().getXmlLinksFromWebView(this));
    }

    public boolean isContentLoaded() {
        return (this.webViewContent != null);
    }

    public Collection<WebViewItem> getWebViewItems() {
        // Never returns null: content is loaded first, and an empty Vector stands in when
        // unarchiving produced nothing. The live collection is returned, so a caller's changes are
        // included in the next save.
        synchronized (this.getAccessLock()) {
            // Check that the content was loaded.
            this.checkContentLoaded();
            if (this.webViewItems == null)
                this.webViewItems = new Vector<WebViewItem>();
            return this.webViewItems;
        }
    }

    public void addWebViewItem(WebViewItem item, boolean overwrite) {
        // Items are unique by path. When an item with a matching path exists, overwrite true
        // replaces it and overwrite false keeps it and drops the new item, leaving the collection
        // unchanged.
        synchronized (this.getAccessLock()) {
            WebViewItem other = this.getWebViewItemForPath(item.getPath());
            if (other != null) {
                if (overwrite == true)
                    this.getWebViewItems().remove(other);
                else
                    return; // Exit without inserting.
            }
            this.getWebViewItems().add(item);
        }
    }

    public void removeWebViewItem(WebViewItem item) {
        // Does not load content and takes no lock; if the items were never loaded, the call has no
        // effect.
        if (this.webViewItems != null)
            this.webViewItems.remove(item);
    }

    /**
     * Returns the first item whose isMatchingPath accepts the path, loading content first if
     * needed; returns null when none matches.
     */
    public WebViewItem getWebViewItemForPath(String path) {
        // Search the items collection for the given path.
        for (WebViewItem item : this.getWebViewItems())
            if (item.isMatchingPath(path) == true)
                return item; // OK.
        return null; // Not found.
    }

    public List<WebViewLink> getWebViewLinks() {
        synchronized (this.getAccessLock()) {
            // Check that the links were loaded.
            this.checkXmlLinksLoaded();
            // If the reader did not set the links, an empty list is used instead.
            if (this.links == null)
                this.links = new Vector<WebViewLink>();
            return this.links;
        }
    }

    public void setWebViewLinks(List<WebViewLink> links) {
        // A null list is replaced by an empty one. Each link gets this web view as its owner, and
        // xmlLinks is regenerated immediately to match the new list.
        this.links = links;
        if (this.links == null)
            this.links = new Vector<WebViewLink>();
        // Attach the new links to this local object.
        for (WebViewLink link : this.links)
            link.setWebView(this);
        // Save the links.
        saveWebViewLinks();
    }

    public void addWebViewLink(WebViewLink link, boolean overwrite) {
        // Links are unique by tag name as judged by isMatchingName, and overwrite false keeps the
        // existing link. Every successful add regenerates xmlLinks at once.
        synchronized (this.getAccessLock()) {
            WebViewLink other = this.getWebViewLinkForTagName(link.getName());
            if (other != null) {
                if (overwrite == true)
                    this.getWebViewLinks().remove(other);
                else
                    return; // Exit without inserting.
            }
            // Attach the new link to this local object.
            link.setWebView(this);
            this.getWebViewLinks().add(link);
            // Save the links.
            saveWebViewLinks();
        }
    }

    public void removeWebViewLink(WebViewLink link) {
        // Only a link actually removed from the loaded links is detached and triggers XML
        // regeneration; otherwise nothing changes.
        if (this.links != null)
            if (this.links.remove(link) == true) {
                link.setWebView(null);
                // Save the links.
                saveWebViewLinks();
            }
    }

    public WebViewLink getWebViewLinkForTagName(String tagName) {
        // Search the links collection for the given tag name.
        for (WebViewLink link : this.getWebViewLinks())
            if (link.isMatchingName(tagName) == true)
                return link; // OK.
        return null; // Not found.
    }

    public void initWebViewContent() {
        // Replaces any cached content with a fresh object for this id without contacting the
        // factory, then clears that content's web view id.
        webViewContent = new WebViewContent(this.getFactory(), this.getId());
        webViewContent.setWebViewId(null);
    }

    public void setWebViewItems(Collection<WebViewItem> items) {
        // Null becomes an empty collection, matching what getWebViewItems guarantees.
        this.webViewItems = items;
        this.webViewItemsUnreadable = false;
        if (this.webViewItems == null)
            this.webViewItems = new Vector<WebViewItem>();
    }

    /**
     * Gets the version attribute of the webview object
     * 
     * @return The version value
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the version attribute of the webview object
     * 
     * @param version The new version value
     */
    public void setVersion(String version) {
        this.version = version;
    }

    // ############## IPackageable Interface Methods ############

    /**
     * Gets the packageable Id to be used by the packageable object.
     * 
     * @return The packageable Id
     */
    public String getPackageableId() {
        return this.getId();
    }

    // ############## IVersionable Interface Methods ##########
    /**
     * Gets the versionHistory.
     * 
     * @pre none
     * @post the versionHistory is returned or null on any error.
     */
    public VersionHistory getVersionHistory() {
        // Queries the factory only once. If the query throws, the flag stays false so the next
        // call retries, and null is returned in the meantime.
        loadVersionHistory((IVSOFactory) this.getFactory());
        return this.versionHistory;
    }

    public void setVersionHistory(VersionHistory versionHistory) {
        // Marks the history as loaded so the factory is not queried, and stamps it with this
        // object's id; a null history is accepted and kept.
        this.versionHistory = versionHistory;
        if (versionHistory != null)
            this.versionHistory.setDunesObjectId(this.getId());
        this.versionHistoryLoaded = true;
    }

    public IDunesObjectContent getDunesObjectContent() {
        return getWebViewContent();
    }

    // //////////////////////////////////////
    public void loadVersionHistory(IObjectFactory factory) {
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(this.getId());
                versionHistoryLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDunesObjectContent(IDunesObjectContent content) {
        // Content of any other type throws ClassCastException.
        this.webViewContent = (WebViewContent) content;
    }

    // ////////////////////////////////
    // //// IOperationsVerifier interface
    // ////////////////////////////////

    public String getAllowedOperations() {
        return this.allowedOperations;
    }

    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    public void setLocked(boolean locked) {
        if (locked)
            this.state = STATE_ACTIVE;
        else
            this.state = STATE_NONACTIVE;
    }

    public boolean isLocked() {
        return this.state == STATE_ACTIVE;
    }

    // ///////////////////////////////////////////////////////////
    // METHODS FOR URL FOLDER ///////////////////
    // ///////////////////////////////////////////////////////////

    public String getUrlFolder() {
        return urlFolder;
    }

    public void setUrlFolder(String urlFolder) {
        this.urlFolder = urlFolder;
    }

    public int getWebViewVersion() {
        return webViewVersion;
    }

    public void setWebViewVersion(int version) {
        this.webViewVersion = version;
    }

    // ///////////////////////////////////////////////////////////
    // METHODS FOR XML LINKS ///////////////////
    // ///////////////////////////////////////////////////////////

    public String getXmlLinks() {
        return xmlLinks;
    }

    public void setXmlLinks(String xmlLinks) {
        // Overwritten by saveWebViewLinks whenever the links change through this class or the
        // content is saved.
        this.xmlLinks = xmlLinks;
    }
}
