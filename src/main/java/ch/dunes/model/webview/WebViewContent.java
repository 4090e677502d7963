/*
 * Holds a web view's raw content bytes and the id of its web view, and caches a content signature
 * that is fetched lazily from the object factory by this object's id. invalidate drops the cached
 * signature so the next getContentSignature call fetches it again. The signature field is
 * transient, so it is not serialized and must be fetched again after deserialization.
 * getDataToSign hands the content array itself to signing.
 */
package ch.dunes.model.webview;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

public class WebViewContent extends DunesObject implements IDunesObjectContent, IContentApproval {

    private static final long serialVersionUID = 5;

    public String webViewId;
    public byte[] content;

    protected transient ContentSignature contentSignature;

    public WebViewContent(final String oId) {
        super(oId);
    }

    public WebViewContent(IObjectFactory objectFactory, final String oId) {
        super(objectFactory, oId);
    }

    public String getWebViewId() {
        return webViewId;
    }

    public void setWebViewId(String webViewId) {
        this.webViewId = webViewId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public String getDunesObjectName() {
        return "WebViewContent";
    }

    @Override
    public void invalidate() {
        contentSignature = null;
    }

    public ContentSignature getContentSignature() {
        if (contentSignature == null) {
            try {
                // A failed lookup is only printed; the cache stays null and the next call tries
                // again.
                contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(
                        getId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return contentSignature;
    }

    public void setContentSignature(ContentSignature signature) {
        this.contentSignature = signature;
        if (contentSignature != null) {
            // Stamps this object's id on the signature so the signature points back to this
            // content.
            this.contentSignature.setDunesObjectId(getId());
        }
    }

    public void loadContentSignature(IObjectFactory factory) {
        if (contentSignature == null) {
            try {
                // Same lookup as getContentSignature, but through the given factory instead of
                // getFactory(); it does nothing if a signature is already cached.
                contentSignature = ((IDunesObjectFactory) factory).getContentSignature(
                        getId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean hasContentSignature() {
        // Only checks the cache; it never triggers a lookup.
        return contentSignature != null;
    }

    public byte[] getDataToSign() {
        return content;
    }

}
