/*
 * Holds what is shown about one attribute of a type: name, display name, description, two display
 * flags, a kind and two relation-related strings. The only logic is in isShowInTable, which
 * reports false for anything that is not a plain attribute, whatever the stored flag says.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class FinderAttribute implements Serializable {
	private static final long serialVersionUID = 3L;

	public static final int TYPE_ATTRIBUTE = 0;
	public static final int TYPE_RELATION  = 1;

	private String  m_description;
	private String  m_displayName;
	private String  m_name;
    private boolean showInTable; // do we show it the equipements table?
    private boolean showInDescription; // do we show it in the equipement description?
    /**
     * Defaults to 0, which is TYPE_ATTRIBUTE; setType accepts any int without checking.
     */
    private int  type; // TYPE_ATTRIBUTE or TYPE_RELATION
    private String relationType;
    private String possibleResultType;
    
    public FinderAttribute() {
    }

    /**
     * Returns the value stored by setDescription.
     */
    public String getDdescription() {
        return m_description;
    }
    public void setDescription(String s) {
        this.m_description = s;
    }
    public String getDisplayName() {
        return m_displayName;
    }
    public void setDisplayName(String s) {
        this.m_displayName = s;
    }
    public String getName() {
        return m_name;
    }
    public void setName(String s) {
        this.m_name = s;
    }

    public boolean isShowInDescription()
	{
		return showInDescription;
	}
	public void setShowInDescription(boolean showInDescription)
	{
		this.showInDescription = showInDescription;
	}
	public boolean isShowInTable()
	{
		// A relation is never shown in the table even if setShowInTable(true) was called; a new
		// instance keeps the flag in effect until setType(TYPE_RELATION).
		if (type != TYPE_ATTRIBUTE) {
			return false;
		}
		return showInTable;
	}
	public void setShowInTable(boolean showInTable)
	{
		this.showInTable = showInTable;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public String getRelationType()
	{
		return relationType;
	}
	public void setRelationType(String relationType)
	{
		this.relationType = relationType;
	}
	public String getPossibleResultType()
	{
		return possibleResultType;
	}
	public void setPossibleResultType(String possibleResultType)
	{
		this.possibleResultType = possibleResultType;
	}
}
