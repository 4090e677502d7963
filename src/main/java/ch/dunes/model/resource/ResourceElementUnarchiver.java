/*
 * Rebuilds a ResourceElement from a zip archive held in a byte array. unarchiveResourceElement
 * first calls unarchive, which walks the zip entries. The "VSO-RESOURCE-INF/data" entry becomes
 * the raw content, and each "VSO-RESOURCE-INF/attribute_<key>" entry becomes a text property. Both
 * results are kept in instance fields between the two steps, so concurrent calls on one instance
 * would overwrite each other's state. An element is built only when an "id" attribute was found.
 */
package ch.dunes.model.resource;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceElementUnarchiver {

	private Properties resourceElementProperties;
	private byte[] resourceDatas;
	private byte[] datas;


	/**
	 * Returns null when datas is null or when the archive holds no "attribute_id" entry, since
	 * unarchive then leaves the property set empty of "id".
	 */
	public ResourceElement unarchiveResourceElement(byte[] datas) throws IOException
	{
		//accept this datas for unarchive it!
		unarchive(datas);
		
		//create new ResourceElement, if id != null
		ResourceElement element = null;
		
		// The id attribute is the only required one; name, description, version and mimetype are
		// passed on as found, possibly null.
		if (this.resourceElementProperties.getProperty("id") != null)
		{
			 element = new ResourceElement(resourceElementProperties.getProperty("id"));
			 // Runs before getResourceElementContent() is used at the end of this block.
			 element.initContent();
			 element.setName(resourceElementProperties.getProperty("name"));
			 element.setDescription(resourceElementProperties.getProperty("description"));
			 element.setVersion(resourceElementProperties.getProperty("version"));
			 element.setMimeType(resourceElementProperties.getProperty("mimetype"));
			 
			 //inject unarchived resourcedatas in ResourceElementContent
			 element.getResourceElementContent().setContent(resourceDatas);
		}
		
		return element;
	}


	private void unarchive(byte[] datas) throws IOException
	{
		//init resourceElementProperties
		resourceElementProperties = new Properties();
		resourceDatas = null;
		
        if (datas != null)
        {
        	ByteArrayInputStream bais = new ByteArrayInputStream(datas);
    		ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry entry = zis.getNextEntry();
            while (entry != null)
            {
            	// The match is exact, so an entry with any other name under VSO-RESOURCE-INF that
            	// lacks the attribute_ prefix is skipped.
            	if (entry.getName().equals("VSO-RESOURCE-INF/data")) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // After getNextEntry, reads on zis end at the end of the current entry, so
                    // only this entry's bytes are copied.
                    ByteArrayHelper.fillOutputStream(zis, os, 1024);
                    os.close();
                    resourceDatas = os.toByteArray();
            	}
            	else 
            	if (entry.getName().startsWith("VSO-RESOURCE-INF/attribute_")) {
            		// For the entry "VSO-RESOURCE-INF/attribute_name" the key is "name".
            		String attributeKey = entry.getName().substring("VSO-RESOURCE-INF/attribute_".length());
            		// ZipEntry.getSize() is -1 when the size is not known before reading;
            		// readAttribute handles that case.
            		String value = readAttribute(zis, (int) entry.getSize());
            		this.resourceElementProperties.setProperty(attributeKey, value);
            	}
                
                entry = zis.getNextEntry();
            }
            zis.close();
        }
	}

	/**
	 * read an attribute as string
	 * @param zis
	 * @param size
	 * @throws IOException
	 */
	private String readAttribute(ZipInputStream zis, int size) throws IOException
	{
        // The size is only the initial capacity of the buffer; the stream copy reads the whole
        // entry either way.
        if (size < 0)
        {
            size = 1024; // for unknown size
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(size);
        ByteArrayHelper.fillOutputStream(zis, os, 1024);
        // Attribute entries are decoded as UTF-8.
        return new String(os.toByteArray(), "UTF-8");
	}

}
