/*
 * Builds three nested graphs of Hashtables, Vectors and arrays and encodes each with the shared
 * TypeConverter under type "any", printing the encoded text or the caught exception. The first and
 * third graphs loop back to their root, so an exception there is reported as a found cycle. The
 * second graph only shares references, so an exception there is printed as an error with its stack
 * trace.
 */
package ch.dunes.model.type;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Exercises the cycle detection of the shared TypeConverter on nested collections.
 */
public class CycleTest
{
    public static void main(String[] args)
    {
        Hashtable dest = null;
        try
        {
            dest = new Hashtable();
            Hashtable child = new Hashtable();
            dest.put("h2", child);
            // Closes the loop dest -> child -> dest, so encoding cannot finish by plain recursion.
            child.put("h1", dest);

            String enc = TypeConverter.getSharedConverter().toString("any", dest, new ConvertorContext());
            System.out.println("processing..");
            System.out.println("RET : " + dest);
            System.out.println("ENCODED : " + enc);
        }
        catch (Exception e)
        {
            System.out.println("Cycle found ");
        }

        try
        {
            dest = new Hashtable();
            Hashtable child = new Hashtable();
            Hashtable double_ref = new Hashtable();
            Vector vector = new Vector();
            dest.put("h1", child);
            dest.put("v1", vector);
            // double_ref is reachable four times and child twice, but nothing points back to dest,
            // so repeated visits must not count as a cycle.
            dest.put("h3", double_ref);
            child.put("h3", double_ref);
            child.put("h3b", double_ref);

            vector.add(child);
            vector.add(double_ref);
            String enc = TypeConverter.getSharedConverter().toString("any", dest, new ConvertorContext());
            System.out.println("processing..");
            System.out.println("RET : " + dest);
            System.out.println("ENCODED : " + enc);
        }
        catch (Exception e)
        {
            System.err.println("(ERROR) Cycle found : " + e.getMessage());
            e.printStackTrace();
        }

        try
        {
            dest = new Hashtable();
            Hashtable child = new Hashtable();
            Vector vector = new Vector();
            Object[] array = { vector };

            dest.put("h2", child);
            child.put("v1", array);

            // The loop runs dest -> child -> array -> vector -> dest, through two container kinds.
            vector.add(dest);

            String enc = TypeConverter.getSharedConverter().toString("any", dest, new ConvertorContext());
            System.out.println("processing..");
            System.out.println("RET : " + dest);
            System.out.println("ENCODED : " + enc);

        }
        catch (Exception e)
        {
            System.out.println("Deep Cycle found ");
        }

    }
}
