/*
 * Builds the choices offered for a condition element, each pairing a comparator key with the text
 * shown in a list, since toString returns the display text. fromArray keys plain labels by their
 * position, while fromSDKype starts with an "is defined" entry keyed "0" and then adds one
 * "equals" entry per qualifying attribute, keyed by the attribute name. sameComparator matches a
 * stored key back to an entry.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ConditionElementComparator
{
    private String comparator;
    private String display;

    public ConditionElementComparator(String comparator,String display)
    {
        this.comparator = comparator;
        this.display = display;
    }

    /**
     * Keys are the array positions as strings, so {"a","b"} yields keys "0" and "1".
     */
    public static Vector<ConditionElementComparator> fromArray(String elements[])
    {
        Vector<ConditionElementComparator> vector = new Vector<ConditionElementComparator>();
        for(int i=0;i<elements.length;i++)
        {
            vector.add(new ConditionElementComparator("" + i,elements[i]));
        }
        return vector;
    }

    public String toString()
    {
        return display;
    }

    @SuppressWarnings("unchecked")
    public static Vector<ConditionElementComparator> fromSDKype(IVSOFactory sdk,String type)
    {
        Vector<ConditionElementComparator> vector = new Vector<ConditionElementComparator>();
        vector.add(new ConditionElementComparator("0","is defined"));
        // Any failure while reading attributes is printed and the vector is returned with whatever
        // was added so far, which is at least the "is defined" entry.
        try
        {
        	Collection<FinderAttribute> attributes = java.util.Arrays.asList(sdk.getAttributesForType(type));
        	Iterator<FinderAttribute> attributeIt = attributes.iterator();
        	while(attributeIt.hasNext())
            {
        		FinderAttribute attribute = attributeIt.next();
                // Only attributes whose getType is 0 are offered; for an attribute displayed as
                // Size the entry reads "Size equals " with a trailing space.
                if(attribute.getType() == 0)
                {
                    String display = "" + attribute.getDisplayName() + " equals " ;
                    vector.add(new ConditionElementComparator(attribute.getName(),display));
                }
            }
        }
        catch(Exception ex){ex.printStackTrace();}
        return vector ;
    }

    public String getComparator()
    {
        return comparator ;
    }

    public String getDisplay()
    {
        return display ;
    }

    public boolean sameComparator(String c)
    {
        return ObjectCompare.equals(c,getComparator());
    }

}
