/*
 * Round-trips a small object graph through the shared converter's POJO type, printing the produced
 * text and the rebuilt object; any failure prints its stack trace.
 */
package ch.dunes.model.type;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class TestXml {
	
	public static void main(String[] args) {
		try{
			Object obj = createSample();
			String xml = TypeConverter.getSharedConverter().toString("POJO",obj,new ConvertorContext());
			System.out.println("1:"+xml);
			Object obj2 = TypeConverter.getSharedConverter().toObject("POJO",xml,null,new ConvertorContext());
			System.out.println("1:"+obj2);
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds an acyclic graph with shared references: c2 is reached from a.elements, b.uniqueC and
	 * a2.uniqueC, and b2 from b.map, c.uniqueB and a2.elements. Values also include a Double, a
	 * Boolean and a string holding XML markup with a CDATA section.
	 */
	public static Object createSample(){
		TestXml.TestA a = new TestXml.TestA("a1");
		TestXml.TestB b = new TestXml.TestB("b1");
		TestXml.TestC c = new TestXml.TestC("c1");
		TestXml.TestA a2 = new TestXml.TestA("a2");
		TestXml.TestB b2 = new TestXml.TestB("b2");
		TestXml.TestC c2 = new TestXml.TestC("c2");
		
		
		a.elements.add(b);
		a.elements.add(c2);
		a.uniqueC = c;
		b.map.put("objectB2",b2);
		b.map.put("myNumber",230.1);
		b.uniqueC = c2;
		c.arrayOfA = new TestXml.TestA[]{a2};
		c.uniqueB = b2;
		a2.elements.add(b2);
		a2.elements.add(Boolean.valueOf(true));
		a2.uniqueC = c2;
		
		b2.map.put("myString","a simple string");
		b2.map.put("myXml","<test><![CDATA[Hello workld]]></test>");
		
		return a;		
	}

	public static class TestA extends TestXml.Base{
		public Vector elements = new Vector();
		public TestXml.TestC uniqueC;

		public TestA(){
			super();
		}
		
		public TestA(String id) {
			super(id);
		}
		
	}
	public static class TestB extends TestXml.Base{
		public TestXml.TestC uniqueC;
		public Hashtable map = new Hashtable();
		

		public TestB(){
			super();
		}
		
		public TestB(String id) {
			super(id);
		}
	}
	public static class TestC extends TestXml.Base{
		public TestXml.TestB uniqueB;
		public TestXml.TestA[] arrayOfA;


		public TestC(){
			super();
		}
		
		public TestC(String id) {
			super(id);
		}
	}
	
	/**
	 * Every sample class inherits the public identity field and Serializable from here.
	 */
	public static class Base implements Serializable{
		public String identity;
		
		public Base(){
			super();
		}
		
		public Base(String id){
			this.identity=id;
		}
	}

}
