/*
 * Wraps an API description found by a search, for display. Its name combines the description's own
 * name with an optional category path built from the chain of descriptions that lead to it. Info,
 * icon and type come straight from the wrapped description.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.MemberDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.vso.api.view.ApiIcons;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

public class ApiFound
{
	private String categoryName;
	
	private BrowsableDescription source;
	
	public ApiFound(BrowsableDescription desc)
	{
		source = desc;				
	}
	
	
	public String getName()
	{
		// With no category, or an empty one, only the bare name is returned. A member is joined to
		// its category with a dot and anything else with " / "; for example, category Net and
		// member connect give Net.connect.
		if (categoryName!=null && categoryName.length()!=0)
		{
			if (source instanceof MemberDescription)
			{
				return categoryName+"."+source.getInfoName();
			}
			else
				return categoryName+" / "+source.getInfoName();
		}
		else
		{
			return source.getInfoName();
		}
	}
	
	public String getInfo()
	{
		return source.getDescrption();
	}
	
	public Icon getIcon()
	{
		return ApiIcons.getDescriptionIcon(source);
	}
	
	public String getType()
	{
		return source.getTypeInfo();
	}
	
	/**
	 * Joins the names in stack order and puts " / " after an SDKModule and "." after anything
	 * else, with nothing after the last name. An empty stack gives an empty category.
	 */
	public void setStack(Vector<BrowsableDescription> stack)
	{
		StringBuffer buff = new StringBuffer();
		Iterator iter = stack.iterator();
		while(iter.hasNext())
		{
			BrowsableDescription desc = (BrowsableDescription)iter.next();
			buff.append(desc.getInfoName());
			if (iter.hasNext())
			{
				if (desc instanceof SDKModule)
					buff.append(" / ");
				else
					buff.append(".");
			}
		}
		categoryName = buff.toString();
	}


	public String getCategoryName()
	{
		return categoryName;
	}


	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}


	public Object getSource()
	{
		return source;
	}	
}
