/*
 * Manual driver for the shared TypeConverter: each scenario picks the best matching type for a
 * sample value's class, converts the value to a string, prints it, and converts the string back
 * with a null factory and a fresh context. main covers a list of maps holding lists of maps, a
 * timed round trip of 1000 Properties objects, and an empty array. main2 covers Properties
 * carrying "$type$" and "$plugin$" entries with an array of such Properties nested inside.
 * dumpObject prints each rebuilt value recursively.
 */
package ch.dunes.model.type;

import ch.dunes.util.CallTimer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ConvertionTest {
	public static void main2(String args[]) {
		Properties e = new Properties();
		e.put("name", "Superman");

		Properties id = new Properties();
		id.put("id", "007");

        Properties b2Props = new Properties();
        b2Props.put("test-b2", "My B2");

		Object[] data = { "test", id, new Double(133.0), b2Props };

		// data is rebound so the first array becomes an element of the second.
		data = new Object[] { "one", "two", "tree", new Double(1.0), data, e, "lastone !!!" };

		Properties b = new Properties();

		b.put("$type$", "Example");
		b.put("$plugin$", "Sample");
		b.put("test", "Hello !");

        Properties b1 = new Properties();
        b1.put("$type$", "Other");
		b1.put("$plugin$", "Sample");
		b1.put("name", "P2");

        Properties b2 = new Properties();
        b2.put("$type$", "Other");
		b2.put("$plugin$", "Sample");
		b2.put("name", "P3");

		Object[] subs = { b1, b2 };
		// The nested array sits under the key "subs", so b is serialised together with b1 and b2.
		b.put("subs", subs);

		try {
			String defType = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(b.getClass());
			String result = TypeConverter.getSharedConverter().toString(defType, b, new ConvertorContext());

			System.out.println("STR : \n" + result);

			dumpObject(TypeConverter.getSharedConverter().toObject(defType, result, null, new ConvertorContext()));

			System.out.println("");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }

	/**
	 * Arrays print as (a,b), maps as {key = value ; }, and anything else through toString, so a
	 * null value throws NullPointerException.
	 */
	public static void dumpObject(Object o) {
		if (o instanceof Object[]) {
			Object[] array = (Object[]) o;
		    System.out.print("(");
			for (int i = 0; i < array.length; i++) {
				dumpObject(array[i]);
				if (i < array.length - 1) {
					System.out.print(",");
				}
			}
			System.out.print(")");
		} else{
			if(o instanceof Map){
				Map ht = (Map)o;
				System.out.print("{");
				for(Iterator iter = ht.keySet().iterator();iter.hasNext();){
					Object key  = iter.next();
					Object value = ht.get(key);
					dumpObject(key);
					System.out.print(" = ");
					dumpObject(value);
					System.out.print(" ; ");
				}
				System.out.print("}");
			} else {
				System.out.print(o.toString());
			}
		}
	}

    /**
     * @param args:
     *            String[]
     */
    public static void main(String[] args) {
    	// try a simple object
		Vector dd = new Vector();
		// Each of three maps gets keys A and B with text values plus a key C holding a Vector of
		// three Hashtables.
		for(int z = 0;z < 3 ; z++){
	    	Map pp = new Hashtable();
	    	pp.put("A" + z , "Hello" + z);
	    	pp.put("B" + z, "World" + z);

	    	Vector cc = new Vector();
	    	for(int cz=0; cz < 3 ; cz++){
	    		Hashtable cpp = new Hashtable();
	    		cpp.put("D" + cz ,"Hello" + z + cz );
	    		cpp.put("E" + cz ,"World" + z + cz );
	    		cc.add(cpp);
	    	}

	    	pp.put("C" + z ,cc );

			dd.add(pp);
	    	Vector myArray = dd;
		}

		// dd2 refers to the same Vector as dd, not a copy.
		Vector dd2 = dd;

    	Vector myArray = new Vector();
    	myArray.add("one");
    	myArray.add("two");
    	Hashtable myNestedHt = new Hashtable();
    	myNestedHt.put("c","cvalue");
    	Object[] arr1 = { "alpha", "beta" };
    	myNestedHt.put("arr", arr1);

    	Object[] arr2 = { "alpha2", "beta2" };
    	myNestedHt.put("arr2", arr2);

    	Hashtable myTest = new Hashtable();
    	myTest.put("in2", myNestedHt );
    	myTest.put("in", myArray);

    	for (int i = 0; i < dd.size(); i++) {
    		System.out.println("myArray["+i+"]: "+dd.get(i));
    	}

		try {
			// The type is chosen from Vector's class, so this round trip uses the converter's best
			// match for Vector.
			String defType = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(dd2.getClass());
			String result = TypeConverter.getSharedConverter().toString(defType, dd2, new ConvertorContext());

			System.out.println("STR : \n" + result);

			dumpObject(TypeConverter.getSharedConverter().toObject(defType, result, null, new ConvertorContext()));

			System.out.println("");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			CallTimer t = new CallTimer();
			// 1000 Properties of 12 entries each become the last element of a five-element array,
			// so the timing covers a large nested payload.
			Object data1[] = new Object[1000];
			for (int i = 0; i < data1.length; i++) {
				 data1[i] = new Properties();
				 for (int j = 0; j < 12; j++) {
					 ((Properties)data1[i]).put ("key" + i + "-" + j,  "value:" + i + "_" + j);
				 }
			}

			data1 = new Object[] { "One", "Two", "Tree", new Object[] { "four" }, data1 };

			// markStart and markEnd bracket each direction of conversion, and the printed total is
			// labelled in milliseconds.
			t.markStart();

			String defType = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(data1.getClass());
			String result2 = TypeConverter.getSharedConverter().toString(defType, data1, new ConvertorContext());

			t.markEnd();

			System.out.println("To STR length: \n" + result2.length() + "\nTime : " + t.getTotalTime() + "ms");

			t.markStart();

			TypeConverter.getSharedConverter().toObject(defType, result2, null, new ConvertorContext());

			t.markEnd();

			System.out.println("Back to object time : \n" + t.getTotalTime() + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Round-trips a zero-length array to cover the empty case.
			Object[] data2 = new Object[0];
			String defType = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(data2.getClass());
			String result = TypeConverter.getSharedConverter().toString(defType, data2, new ConvertorContext());

			System.out.println("STR : \n" + result);

			dumpObject(TypeConverter.getSharedConverter().toObject(defType, result, null, new ConvertorContext()));
			System.out.println("");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }
}
