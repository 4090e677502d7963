package ch.dunes.plugin.ssh.config.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Connection complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Connection", propOrder = {})
public class Connection
{

    // Maps the "host-name" child element. With propOrder empty, the children of a connection may
    // come in any order.
    @XmlElement(name = "host-name")
    protected String hostName;
    // The schema default only applies when the XML element is present but empty. A missing element
    // leaves this null, which getPort covers.
    @XmlElement(defaultValue = "22")
    protected Integer port;
    // Only the standard identity's user name feeds the connection id. A certificate identity
    // leaves the id as host and port.
    protected Identity identity;
    @XmlElement(name = "root-folders")
    protected Connection.RootFolders rootFolders;

    /**
     * Gets the value of the hostName property.
     *
     * @return possible object is {@link String }
     */
    public String getHostName()
    {
        return hostName;
    }

    /**
     * Sets the value of the hostName property.
     *
     * @param value allowed object is {@link String }
     */
    public void setHostName(String value)
    {
        this.hostName = value;
    }

    /**
     * Gets the value of the port property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getPort()
    {
        // Stores the default rather than just returning it, so after the first read the field is
        // non-null and is marshalled as 22.
        if (port == null)
        {
            port = new Integer(22);
        }
        return port;
    }

    /**
     * Sets the value of the port property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setPort(Integer value)
    {
        this.port = value;
    }

    /**
     * Gets the value of the identity property.
     *
     * @return possible object is {@link Identity }
     */
    public Identity getIdentity()
    {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     *
     * @param value allowed object is {@link Identity }
     */
    public void setIdentity(Identity value)
    {
        this.identity = value;
    }

    /**
     * Gets the value of the rootFolders property.
     *
     * @return possible object is {@link Connection.RootFolders }
     */
    public Connection.RootFolders getRootFolders()
    {
        return rootFolders;
    }

    /**
     * Sets the value of the rootFolders property.
     *
     * @param value allowed object is {@link Connection.RootFolders }
     */
    public void setRootFolders(Connection.RootFolders value)
    {
        this.rootFolders = value;
    }

    /**
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"rootFolder"})
    public static class RootFolders
    {

        @XmlElement(name = "root-folder")
        protected List<Folder> rootFolder;

        /**
         * Gets the value of the rootFolder property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the rootFolder property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getRootFolder().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link Folder }
         */
        public List<Folder> getRootFolder()
        {
            // Created lazily and kept, so callers can add to the returned list even when no
            // root-folder elements were read.
            if (rootFolder == null)
            {
                rootFolder = new ArrayList<Folder>();
            }
            return this.rootFolder;
        }

    }
    
    // The same id that ConnectionsHelper.getConnection matches against, so changing host, port or
    // user name changes how the connection is found.
    public String getId() {
    	return ConnectionHelper.getId(this);
    }

}
