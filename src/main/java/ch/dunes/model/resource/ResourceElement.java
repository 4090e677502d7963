/*
 * Holds the metadata of one stored resource, such as name, MIME type, version and content size,
 * plus the id of its category. Related objects are fetched through the factory the element was
 * built with. Content, category, version history and category path live in transient fields, so
 * they are not serialized and are loaded on first use, with null meaning not yet loaded. A failed
 * load prints its stack trace and leaves the field empty, so the next call tries again. invalidate
 * clears all of these caches, and saveContent writes metadata and content together.
 */
package ch.dunes.model.resource;

import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

public class ResourceElement extends DunesObject implements IPackageable,IVersionable, IDunesObjectContentHolder, ICategoryPath {
	private static final long serialVersionUID = 2L;

	public String name;
	public String categoryId;
	public String mimeType;
	public String version;
	public String description;
	
	/**
	 * Kept apart from the content bytes; nothing in this class derives it from the content, so
	 * callers must keep it in step.
	 */
	public long contentSize;

	protected transient ResourceElementContent content;
	private transient ResourceElementCategory category;
	protected transient VersionHistory versionHistory;
	/**
	 * A separate flag is needed because a history that loaded as null still counts as loaded; only
	 * a failed load leaves this false.
	 */
	protected transient boolean versionHistoryLoaded = false;
	
	private transient String categoryPath;
	
	public ResourceElement(String id) {
		super(id);
	}

	public ResourceElement(IObjectFactory factory, String id) {
		super(factory, id);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Passed through StringTruncator with a limit of 100; setDescription uses a limit of 1024
		// and setMimeType a limit of 100.
		this.name = StringTruncator.truncate(name, 100);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = StringTruncator.truncate(description, 1024);
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = StringTruncator.truncate(mimeType, 100);
	}

	public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public String getResourceElementCategoryId() {
		return categoryId;
	}

	public void setResourceElementCategoryId(String catId) {
		this.categoryId = catId;
	}

	public ResourceElementCategory getResourceElementCategory() {
		// Loaded on first access. On any exception the stack trace is printed and null is
		// returned, and the next call tries again.
		if(category == null) {
			try {
				this.category = ((IResourceElementFactory) getFactory()).getResourceElementCategory(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return category;
	}
	
	public void setResourceElementCategory(ResourceElementCategory category) {
		this.category = category;
		// A null category clears only the object reference and keeps the previous categoryId.
		if(category != null) {
			this.categoryId = category.getId();
		}
		// Cleared so that getCategoryPath rebuilds the path from the new category.
		categoryPath = null;
	}

	public ResourceElementContent getResourceElementContent() {
		// Same lazy load as the category: a failed fetch returns null and is retried on the next
		// call.
		if(content == null) {
			try {
				this.content = ((IResourceElementFactory) getFactory()).getResourceElementContent(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return this.content;
	}

	public void setResourceElementContent (ResourceElementContent content) {
		this.content = content;
	}
	
	@Override
	public IDunesObjectContent getDunesObjectContent() {
		return getResourceElementContent();
	}
	
	@Override
	public void loadContent(IObjectFactory factory) {
		// Same load as getResourceElementContent, but it goes through the given factory instead of
		// this object's own.
		if(content == null) {
			try {
				this.content = ((IResourceElementFactory)factory).getResourceElementContent(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setDunesObjectContent(IDunesObjectContent content) {
		this.setResourceElementContent((ResourceElementContent)content);
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPackageableId() {
		return getId();
	}
	
	/**
	 * Returns the version history of this object
	 * If the version history is not yet loaded, it is loaded from the dunes server
	 */
	public VersionHistory getVersionHistory() {
		loadVersionHistory(this.getFactory());
		return versionHistory;
	}
	
	/**
	 * Explicitly sets the version history for this object
	 */
	public void setVersionHistory(VersionHistory versionHistory) {
		this.versionHistory = versionHistory;
		// Stamps the history with this element's id. The flag is set even when the history is
		// null, so getVersionHistory will not query the server afterwards.
		if (this.versionHistory != null) this.versionHistory.setDunesObjectId(getId());
		versionHistoryLoaded = true;
	}
	
	/**
	 * Loads (but does not reload) the version history
	 */
	public void loadVersionHistory(IObjectFactory factory) {
		// The flag is set only after a successful fetch, so a failed fetch is retried on the next
		// call.
		if(!versionHistoryLoaded) {
			try {
				this.versionHistory = ((IDunesObjectFactory)factory).getVersionHistory(getId());
				versionHistoryLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void invalidate() {
		super.invalidate();

		content = null;
		category = null;
		// The old history is invalidated before the reference is dropped.
		if(versionHistory != null) versionHistory.invalidate();
		versionHistory = null;
		versionHistoryLoaded = false;
		categoryPath = null;
	}
	
	@Override
	public String getDunesObjectName() {
		return "ResourceElement";
	}

	public void store(OutputStream pOutputStream) throws IOException {
		// Writes only the raw content bytes. The content may first be loaded from the server, and
		// nothing is written when the bytes are null.
		ResourceElementContent elementContent = getResourceElementContent();
		if(elementContent == null) {
			throw new IOException("Could not load resource element content");
		}
		if(elementContent.getContent()!=null) pOutputStream.write(elementContent.getContent());
	}

	public boolean isContentLoaded() {
		// Only tells whether a content object is cached; it does not check that the object's bytes
		// are set.
		return this.content != null;
	}

	public void initContent() {
		// Replaces any cached content with a new content object whose bytes are unset, so a later
		// getResourceElementContent returns it without calling the server.
		this.content = new ResourceElementContent("");
	}

	public void loadContent() {
		loadContent(this.getFactory());
	}

	/**
	 * Sends the cached content field as it stands, without loading it first, together with the
	 * element's own fields.
	 */
	public void saveContent() throws RemoteException, DunesServerException {
		((IResourceElementFactory) getFactory()).updateResourceElementWithContent(this, this.content);
	}

	/**
	 * Synchronized so that concurrent callers build and cache the path once. The path comes from
	 * ResourceElementHelper.getCategroyPath and stays cached until the category is set or the
	 * object is invalidated.
	 */
	public synchronized String getCategoryPath() {
		if(categoryPath == null) {
			categoryPath = ResourceElementHelper.getCategroyPath(this);
		}
		return categoryPath;
	}
}
