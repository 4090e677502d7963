package ch.dunes.plugin.ssh.config.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"connection"})
@XmlRootElement(name = "connections")
public class Connections {

    // Bound to repeated "connection" elements under the root "connections" element, taking the
    // field name as the element name.
    protected List<Connection> connection;

    /**
     * Gets the value of the connection property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the connection property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConnection().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Connection }
     */
    public List<Connection> getConnection() {
        // Lazy creation means a document with no connection elements yields an empty list, never
        // null.
        if (connection == null) {
            connection = new ArrayList<Connection>();
        }
        return this.connection;
    }

}
