package ch.dunes.vso.sdk.xml;

import java.util.Vector;

/** The relations of a plug-in type whose targets are its children in the inventory, in declaration order. */
public class SDKInventoryChildren
{
	private final Vector<String> linkedRelations = new Vector<String>();

	public void addRelationLink(String relationName)
	{
		linkedRelations.add(relationName);
	}

	public Vector<String> getRlinkedRelations()
	{
		return linkedRelations;
	}
}
