/*
 * Pairs a key with a byte array. The constructor copies the given array, so later changes by the
 * caller do not reach the stored bytes, while getDatas hands out the stored copy directly.
 * toString reports only the key and the byte count, never the contents.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class ModuleInfoData implements Serializable
{
	private static final long serialVersionUID = 3L;
	
	private String key;
	private byte[] datas;
	
	public ModuleInfoData() {
	}

	public ModuleInfoData(String key, byte[] datas) 
	{
		this.key = key;
		if (datas != null) {
			// A null array stays null, and toString then reports "[no datas]".
			this.datas = new byte [datas.length];
			System.arraycopy(datas, 0, this.datas, 0, datas.length);
		}
	}

	/**
	 * @return Returns the datas.
	 */
	public byte[] getDatas()
	{
		return datas;
	}

	/* 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		if (datas == null) {
			return "ModuleInfoData:" + key + ":[no datas]";
		}
		else {
			return "ModuleInfoData:" + key + ":[" + datas.length + " bytes]";
		}
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey()
	{
		return key;
	}

}
