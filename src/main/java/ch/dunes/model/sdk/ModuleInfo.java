/*
 * Describes one plugin module: name, version, description, display name, XML documentation and
 * workflow palette strings, declared types and an inventory flag. Keyed binary blobs are held as
 * ModuleInfoData entries in a Vector, one per key, with every access locked on that Vector; the
 * module image is the blob under "icon:moduleImage". A transient Hashtable serves as a local
 * object cache that does not travel with serialization, so getCache returns null after
 * deserialization until setCache is called again.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ModuleInfo implements Serializable
{
	private static final long serialVersionUID = 7L;
	
	private String m_xmlDocumentation;
    private String m_xmlWorkflowPalette;
	private String m_moduleName;
	private String m_moduleVersion;
	private String m_moduleDescription;
	/**
	 * Lookups by key are a linear scan; setData keeps at most one entry per key.
	 */
	private Vector<ModuleInfoData> m_datas = new Vector<ModuleInfoData>();
	private SDKTypeDescription [] m_declaredTypes;
	private boolean hasInventory;

    /**
     * Hashtable rejects null keys and values, so setCache throws NullPointerException on either.
     */
    private transient Hashtable m_cache = new Hashtable();

	private String moduleDisplayName;

	public ModuleInfo()
	{
	}

    public String getXmlDocumentation()
    {
        return m_xmlDocumentation;
    }

    public void setXmlDocumentation(String xmlDocumentation)
    {
        m_xmlDocumentation = xmlDocumentation;
    }

    public String getXmlWorkflowPalette()
    {
        return m_xmlWorkflowPalette;
    }

    public void setXmlWorkflowPalette(String xmlWorkflowPalette)
    {
        this.m_xmlWorkflowPalette = xmlWorkflowPalette;
    }

	public String getModuleName()
	{
		return m_moduleName;
	}
	
	public void setModuleName(String _moduleName)
	{
		this.m_moduleName = _moduleName;
	}
	
	public String getModuleVersion()
	{
		return m_moduleVersion;
	}
	
	public void setModuleVersion(String _moduleVersion)
	{
		this.m_moduleVersion = _moduleVersion;
	}

	public String getModuleDescription()
	{
		return m_moduleDescription;
	}
	
	public void setModuleDescription(String _moduleDescription)
	{
		this.m_moduleDescription = _moduleDescription;
	}

	public byte[] getModuleImageData()
	{
		return getData("icon:moduleImage");
	}

	public void setModuleImageData(byte[] _moduleImageData)
	{
		// A null image is ignored, so an image stored earlier stays in place.
		if (_moduleImageData != null) {
			setData("icon:moduleImage", _moduleImageData);
		}
	}

	/**
	 * Returns null when no types are set, and an empty array for an empty one; each name comes
	 * from SDKTypeDescription.getType().
	 */
	public String [] getDeclaredTypes() 
	{
		String [] ret = null;
		if (m_declaredTypes != null) {
			ret = new String [m_declaredTypes.length];
			for (int i=0 ; i<m_declaredTypes.length ; i++) {
				ret [i] = m_declaredTypes [i].getType();
			}
		}
		return ret;
	}

	public SDKTypeDescription [] getDeclaredSDKTypes() 
	{
		// Returns the stored array itself, so edits to it change this object.
		return m_declaredTypes;
	}
	
	public void setDeclaredSDKTypes(SDKTypeDescription [] _declaredTypes) 
	{
		this.m_declaredTypes = _declaredTypes;
	}
	
	public void setCache(String key, Object value)
	{
		// the cache is transient and is null after deserialization
		if (m_cache == null) {
			m_cache = new Hashtable();
		}
		m_cache.put(key, value);
	}
	
	/**
	 * Returns null for an unknown key and whenever the cache is absent.
	 */
	public Object getCache(String key)
	{
		Object ret = null;
		if (m_cache != null) {
			ret = m_cache.get(key);
		}
		return ret;
	}

	/**
	 * @param hasInventory the hasInventory to set
	 */
	public void setHasInventory(boolean hasInventory) {
		this.hasInventory = hasInventory;
	}

	/**
	 * @return Returns the hasInventory.
	 */
	public boolean hasInventory() {
		return hasInventory;
	}

	public void setData(String key, byte[] value)
	{
		// Replacing a key removes the old entry and appends a new one, so the replaced key moves
		// to the end of the Vector; ModuleInfoData copies the given bytes.
		synchronized(m_datas) {
			ModuleInfoData mid = getModuleInfoData(key);
			if (mid != null) {
				// ModuleInfoData does not override equals, so this removes the exact entry found
				// above.
				m_datas.remove(mid);
			}
			m_datas.add(new ModuleInfoData(key, value));
		}
	}
	
	public byte[] getData(String key)
	{
		byte[] ret = null;
		synchronized(m_datas) {
			ModuleInfoData mid = getModuleInfoData(key);
			if (mid != null) {
				// The stored array is returned as is, not copied.
				ret = mid.getDatas();
			}
		}
		return ret;
	}

	protected ModuleInfoData getModuleInfoData(String key)
	{
		ModuleInfoData ret = null;
		// Taking the same lock that setData and getData already hold is allowed because Java
		// monitors are reentrant.
		synchronized(m_datas) {
			Iterator it = m_datas.iterator();
			while(it.hasNext()) {
				ret = (ModuleInfoData)it.next();
				if (ret.getKey().equals(key)) {
					break;
				}
				// Reset on each mismatch so that a scan ending without a match returns null.
				ret = null;
			}
		}
		return ret;
	}

	public String getModuleDisplayName()
	{
		return moduleDisplayName;
	}

	public void setModuleDisplayName(String moduleDisplayName)
	{
		this.moduleDisplayName = moduleDisplayName;
	}

	public void dumpDatas()
	{
		synchronized(m_datas) {
			Iterator it = m_datas.iterator();
			while(it.hasNext()) {
				ModuleInfoData mid = (ModuleInfoData)it.next();
				// Prints each entry's toString, that is its key and byte count, to standard
				// output.
				System.out.println(mid);
			}
		}

	}

	public void clearCache()
	{
		// Empties the cache without replacing the table; does nothing when the cache is absent.
		if (m_cache != null) {
			m_cache.clear();
		}
	}
	
}
