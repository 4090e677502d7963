/*
 * Holds the XML text of one configuration element with that element's id, and lazily fetches a
 * content signature for it through the factory cast to IDunesObjectFactory. The bytes offered for
 * signing are exactly the XML string's bytes, so any change to xmlContent changes what a signature
 * covers.
 */
package ch.dunes.model.configuration;

import java.nio.charset.StandardCharsets;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

public class ConfigurationElementContent extends DunesObject implements
        IDunesObjectContent, IContentApproval {

    private static final long serialVersionUID = 1L;

    // Bean properties
    public String configurationElementId;
    public String xmlContent;

    protected transient ContentSignature contentSignature;

    public ConfigurationElementContent(String id) {
        super(id);
    }

    public ConfigurationElementContent(IObjectFactory objFactory, String id) {
        super(objFactory, id);
    }

    public String getConfigurationElementId() {
        return configurationElementId;
    }

    public void setConfigurationElementId(String configurationElementId) {
        this.configurationElementId = configurationElementId;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xml) {
        this.xmlContent = xml;
    }

    @Override
    public String getDunesObjectName() {
        return "ConfigurationElementContent";
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public ContentSignature getContentSignature() {
        if (contentSignature == null) {
            try {
                contentSignature = ((IDunesObjectFactory) getFactory())
                        .getContentSignature(this.getId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return contentSignature;
    }

    @Override
    public void setContentSignature(ContentSignature contentSignature) {
        this.contentSignature = contentSignature;
        // Stamps the signature with this content's id so it stays tied to this object.
        if (this.contentSignature != null) {
            this.contentSignature.setDunesObjectId(this.getId());
        }
    }

    // Initializes the instance of ContentSignature
    @Override
    public void loadContentSignature(IObjectFactory objFactory) {
        // Unlike getContentSignature, uses the factory passed in rather than this object's own;
        // both fetch only while the field is null and leave it null on failure.
        if (contentSignature == null) {
            try {
                contentSignature = ((IDunesObjectFactory) objFactory)
                        .getContentSignature(this.getId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasContentSignature() {
        // True only once a signature is cached here; it never triggers a fetch.
        return (contentSignature != null);
    }

    @Override
    public byte[] getDataToSign() {
        // Encoded as UTF-8; null XML gives null rather than an empty
        // array.
        if (xmlContent != null) {
            return xmlContent.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

}
